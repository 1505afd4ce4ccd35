/*
 * Binds the fragment's ad banner from the inflated layout into its adView field, throwing if that
 * view is missing or of the wrong type, and clears the field again on unbind.
 */
package com.norvator.countriesbeen;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;

public class SubUnitInfo$PlaceholderFragment_ViewBinding implements Unbinder {
  private SubUnitInfo.PlaceholderFragment target;

  public SubUnitInfo$PlaceholderFragment_ViewBinding(SubUnitInfo.PlaceholderFragment target,
      View source) {
    this.target = target;

    target.adView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'adView'", AdView.class);
  }

  @Override
  public void unbind() {
    SubUnitInfo.PlaceholderFragment target = this.target;
    // Unbinding works once only: the first call nulls the target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.adView = null;
  }
}
