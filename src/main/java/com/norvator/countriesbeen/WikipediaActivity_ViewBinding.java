/*
 * A ButterKnife binder that finds the required toolbar view in the activity's window and assigns
 * it to the activity's field. unbind clears that field, and calling unbind a second time throws an
 * exception.
 */
package com.norvator.countriesbeen;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

public class WikipediaActivity_ViewBinding implements Unbinder {
  private WikipediaActivity target;

  public WikipediaActivity_ViewBinding(WikipediaActivity target) {
    // Without an explicit root, views are looked up from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public WikipediaActivity_ViewBinding(WikipediaActivity target, View source) {
    this.target = target;

    target.toolbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    WikipediaActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind hit the exception above.
    this.target = null;

    target.toolbar = null;
  }
}
