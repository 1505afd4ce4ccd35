/*
 * Treats an array of views as tabs, with the active one in other_color and the rest in black.
 * Clicks are matched to an array index by view id, and the listener receives that index.
 * setHighlight recolours the tabs without calling the listener, for changes made in code.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.view.View;

public class TabManager implements View.OnClickListener {
    static final String TAG = "PB-TabManager";
    private View[] views =  null;
    private TabClickListener listener = null;
    private Context context = null;


    public interface TabClickListener {
        void tabClicked(int idx);
    }

    /**
     * activeButton must be a valid index into views, or the recolouring after the loop throws.
     */
    TabManager(View[] views, int activeButton, TabClickListener tabClickListener) {
        this.views = views;
        this.listener = tabClickListener;

        for (int i = 0; i < views.length; i++) {
            if (i == activeButton) {
                views[i].setBackgroundColor(views[i].getResources().getColor(R.color.other_color));
            } else {
                views[i].setBackgroundColor(views[i].getResources().getColor(R.color.black));
            }

            views[i].setOnClickListener(this);
        }

        views[activeButton].setBackgroundColor(views[activeButton].getResources().getColor(R.color.other_color));

    }

    @Override
    public void onClick(View view) {
        RLLogger.d(TAG,"onClick: " + view.getId());
        for (int i = 0; i < views.length; i++) {
            // Matching is by id, so the views need distinct ids; with duplicates every match would
            // be highlighted and reported.
            if (views[i].getId() == view.getId()) {
                if (listener != null){
                    listener.tabClicked(i);
                }
                RLLogger.d(TAG,"" + i + " clicked");
                // set color
                views[i].setBackgroundColor(view.getResources().getColor(R.color.other_color));
            } else {
                RLLogger.d(TAG,"" + i + " not clicked");
                views[i].setBackgroundColor(view.getResources().getColor(R.color.black));
            }
        }
    }

    public void setHighlight(int aktiv){
        for (int i = 0; i < views.length; i++){
            if (i == aktiv) {
                views[i].setBackgroundColor(views[i].getResources().getColor(R.color.other_color));
            } else  {
                views[i].setBackgroundColor(views[i].getResources().getColor(R.color.black));
            }
        }
    }
}
