/*
 * Binds the country overlay, loading layout and loading text of a GLMapFragment to its fields from
 * the given root view, and unbind nulls them again. Each lookup is required, so the fragment's
 * layout must hold all three ids.
 */
package com.norvator.countriesbeen;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class GLMapFragment_ViewBinding implements Unbinder {
  private GLMapFragment target;

  @UiThread
  public GLMapFragment_ViewBinding(GLMapFragment target, View source) {
    this.target = target;

    target.countryView = Utils.findRequiredViewAsType(source, R.id.country_overlay_dropdown, "field 'countryView'", CountryViewOverlay.class);
    target.loadingCitiesView = Utils.findRequiredViewAsType(source, R.id.loading_cities_view, "field 'loadingCitiesView'", LinearLayout.class);
    target.loadingCitiesText = Utils.findRequiredViewAsType(source, R.id.loading_cities_text, "field 'loadingCitiesText'", TextView.class);
  }

  @Override
  public void unbind() {
    GLMapFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call throw.
    this.target = null;

    target.countryView = null;
    target.loadingCitiesView = null;
    target.loadingCitiesText = null;
  }
}
