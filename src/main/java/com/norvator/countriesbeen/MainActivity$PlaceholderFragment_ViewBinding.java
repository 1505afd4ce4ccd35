/*
 * Connects the fragment's views to its fields and click handlers. The constructor finds each
 * required view in the inflated layout, casts it into the matching fragment field, and attaches
 * debounced click listeners that call the fragment's onMapClick and toggle methods. Views that
 * carry listeners are also kept in this object's own fields so that unbind can detach them. unbind
 * must run after the constructor and only once; it nulls every fragment view field and every
 * stored listener view, and a second call throws IllegalStateException because target is already
 * cleared.
 */
package com.norvator.countriesbeen;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity$PlaceholderFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled in. unbind sets it to null, which is how a repeated
   * unbind is detected.
   */
  private MainActivity.PlaceholderFragment target;

  /**
   * Kept only so unbind can remove the click listener from the map image view; the other
   * view2131... fields do the same for the four bars.
   */
  private View view2131296605;

  private View view2131296908;

  private View view2131296586;

  private View view2131296914;

  private View view2131296701;

  public MainActivity$PlaceholderFragment_ViewBinding(final MainActivity.PlaceholderFragment target,
      View source) {
    this.target = target;

    View view;
    // The map image is looked up once and used twice, as the mapView field and as the click source
    // for onMapClick. The description string is what Utils puts into its error if the id is
    // missing.
    view = Utils.findRequiredView(source, R.id.main_map_image, "field 'mapView' and method 'onMapClick'");
    target.mapView = Utils.castView(view, R.id.main_map_image, "field 'mapView'", AsyncBitmapView.class);
    view2131296605 = view;
    // DebouncingOnClickListener sends the click through doClick, which forwards it to the
    // fragment's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMapClick();
      }
    });
    // findRequiredViewAsType finds and casts in one step, so a missing id or a wrong view type
    // fails here during binding rather than later inside the fragment.
    target.listVisited = Utils.findRequiredViewAsType(source, R.id.visited_list, "field 'listVisited'", LinearLayout.class);
    target.expandIconVisited = Utils.findRequiredViewAsType(source, R.id.visited_expand_icon, "field 'expandIconVisited'", ImageView.class);
    target.listLived = Utils.findRequiredViewAsType(source, R.id.lived_list, "field 'listLived'", LinearLayout.class);
    target.expandIconLived = Utils.findRequiredViewAsType(source, R.id.lived_expand_icon, "field 'expandIconLived'", ImageView.class);
    target.listWant = Utils.findRequiredViewAsType(source, R.id.want_list, "field 'listWant'", LinearLayout.class);
    target.expandIconWant = Utils.findRequiredViewAsType(source, R.id.want_expand_icon, "field 'expandIconWant'", ImageView.class);
    target.listOther = Utils.findRequiredViewAsType(source, R.id.other_list, "field 'listOther'", LinearLayout.class);
    target.expandIconOther = Utils.findRequiredViewAsType(source, R.id.other_expand_icon, "field 'expandIconOther'", ImageView.class);
    target.subUnitTabView = Utils.findRequiredViewAsType(source, R.id.subunit_tab, "field 'subUnitTabView'", TextView.class);
    target.citiesTabView = Utils.findRequiredViewAsType(source, R.id.cities_tab, "field 'citiesTabView'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBarLayout, "field 'progressBar'", RelativeLayout.class);
    // The bar views are only click sources and not fragment fields, so the only references to them
    // are held in this object.
    view = Utils.findRequiredView(source, R.id.visited_bar, "method 'toggleVisited'");
    view2131296908 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleVisited();
      }
    });
    view = Utils.findRequiredView(source, R.id.lived_bar, "method 'toggleLived'");
    view2131296586 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleLived();
      }
    });
    view = Utils.findRequiredView(source, R.id.want_bar, "method 'toggleWant'");
    view2131296914 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleWant();
      }
    });
    view = Utils.findRequiredView(source, R.id.other_bar, "method 'toggleOther'");
    view2131296701 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleOther();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity.PlaceholderFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before anything else makes any later unbind call hit the exception above.
    this.target = null;

    target.mapView = null;
    target.listVisited = null;
    target.expandIconVisited = null;
    target.listLived = null;
    target.expandIconLived = null;
    target.listWant = null;
    target.expandIconWant = null;
    target.listOther = null;
    target.expandIconOther = null;
    target.subUnitTabView = null;
    target.citiesTabView = null;
    target.progressBar = null;

    // Listeners are removed before the references are dropped, so the views stop holding anonymous
    // listeners that capture the fragment.
    view2131296605.setOnClickListener(null);
    view2131296605 = null;
    view2131296908.setOnClickListener(null);
    view2131296908 = null;
    view2131296586.setOnClickListener(null);
    view2131296586 = null;
    view2131296914.setOnClickListener(null);
    view2131296914 = null;
    view2131296701.setOnClickListener(null);
    view2131296701 = null;
  }
}
