/*
 * Fills and clears the toolbar field of Credits: the one-argument constructor searches the
 * window's decor view for the view with id toolbar, and unbind nulls it, throwing
 * IllegalStateException on a second call.
 */
package com.norvator.countriesbeen;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class Credits_ViewBinding implements Unbinder {
  private Credits target;

  public Credits_ViewBinding(Credits target) {
    this(target, target.getWindow().getDecorView());
  }

  public Credits_ViewBinding(Credits target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    Credits target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
