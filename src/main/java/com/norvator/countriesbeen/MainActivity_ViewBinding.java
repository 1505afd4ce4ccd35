/*
 * Looks up the required Toolbar with id toolbar, in the window's decor view unless another root is
 * given, and stores it in the activity's toolbar field, which unbind sets back to null.
 */
package com.norvator.countriesbeen;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target here makes any second unbind call throw.
    this.target = null;

    target.toolbar = null;
  }
}
