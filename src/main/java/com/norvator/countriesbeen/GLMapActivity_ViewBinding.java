/*
 * Binds the drawer layout, toolbar and navigation view of a GLMapActivity to its fields by view
 * id, and unbind clears them again. findRequiredViewAsType fails when a view is missing or has
 * another type, so the layout must contain all three.
 */
package com.norvator.countriesbeen;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.navigation.NavigationView;

public class GLMapActivity_ViewBinding implements Unbinder {
  private GLMapActivity target;

  @UiThread
  public GLMapActivity_ViewBinding(GLMapActivity target) {
    // Uses the window's decor view as the root for the view lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GLMapActivity_ViewBinding(GLMapActivity target, View source) {
    this.target = target;

    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout_test, "field 'drawerLayout'", DrawerLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.navigation, "field 'navigationView'", NavigationView.class);
  }

  @Override
  public void unbind() {
    GLMapActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawerLayout = null;
    target.toolbar = null;
    target.navigationView = null;
  }
}
