package com.norvator.countriesbeen;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Banner telling that new state data is available. A tap opens the state list, which clears the
 * "new" flags when it is left.
 */
public class NewStatesView extends FrameLayout {
    private static String ANALYTICS_CATEGORY = "NewStatesView";

    public NewStatesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context);
    }

    private void createView(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.new_states_view, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Open Union List");
                context.startActivity(new Intent(context, CountryStateChoiseList.class));
            }
        });
    }
}
