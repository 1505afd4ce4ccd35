/*
 * Binds the toolbar and adView fields of PlacesListActivity to views found by id under the given
 * root, which defaults to the window's decor view. unbind nulls both fields and the target.
 */
package com.norvator.countriesbeen;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;

public class PlacesListActivity_ViewBinding implements Unbinder {
  private PlacesListActivity target;

  public PlacesListActivity_ViewBinding(PlacesListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PlacesListActivity_ViewBinding(PlacesListActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.adView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'adView'", AdView.class);
  }

  @Override
  public void unbind() {
    PlacesListActivity target = this.target;
    // The target is nulled below, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.adView = null;
  }
}
