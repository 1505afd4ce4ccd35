/*
 * Fills and clears CountryView's placeIcon field: the constructor looks up the view with id
 * country_flag_view in the source as a PlaceIcon, and unbind nulls it, throwing
 * IllegalStateException on a second call.
 */
package com.norvator.countriesbeen;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CountryView_ViewBinding implements Unbinder {
  private CountryView target;

  public CountryView_ViewBinding(CountryView target) {
    this(target, target);
  }

  public CountryView_ViewBinding(CountryView target, View source) {
    this.target = target;

    target.placeIcon = Utils.findRequiredViewAsType(source, R.id.country_flag_view, "field 'placeIcon'", PlaceIcon.class);
  }

  @Override
  public void unbind() {
    CountryView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.placeIcon = null;
  }
}
