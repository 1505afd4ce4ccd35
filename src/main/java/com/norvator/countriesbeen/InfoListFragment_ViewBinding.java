/*
 * Finds the RecyclerView with id info_card_recycleview in the source view, assigns it to the
 * fragment's cardListRecyclerView, and clears that field again on unbind.
 */
package com.norvator.countriesbeen;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class InfoListFragment_ViewBinding implements Unbinder {
  private InfoListFragment target;

  public InfoListFragment_ViewBinding(InfoListFragment target, View source) {
    this.target = target;

    target.cardListRecyclerView = Utils.findRequiredViewAsType(source, R.id.info_card_recycleview, "field 'cardListRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    InfoListFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cardListRecyclerView = null;
  }
}
