/*
 * A card that shows the climate chart for one place, with a title, a loading indicator and an info
 * button. It inflates its own layout, and setData pushes the card data into the embedded
 * WeatherView. The info button opens a centered square popup whose buttons either close it or open
 * the settings screen.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class WeatherCardView extends CardView {
    final static String TAG = "PB-WeatherCardView";
    private static String ANALYTICS_CATEGORY = "WeatherCardView";

    private WeatherView weatherDataView;
    private TextView titleView;
    private ImageView backgroundView;
    private ProgressBar progressBar;
    /**
     * Kept from construction so the popup and the settings launch can inflate views and start
     * activities later.
     */
    private Context context;

    /**
     * Reassigned on each info click; the popup's listeners dismiss whatever popup this field holds
     * when they run.
     */
    private PopupWindow weatherInfoPopup = null;

    public WeatherCardView(Context context) {
        super(context);
        createView(context);
    }

    public WeatherCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context);
    }

    public WeatherCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createView(context);
    }

    /**
     * Every constructor ends here. Inflating with this as the root attaches the card layout's
     * children directly to the card, so the findViewById calls below work on them.
     */
    protected void createView(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.weather_card_view, this);

        weatherDataView = findViewById(R.id.weather_data);
        titleView = findViewById(R.id.weather_card_title);
        progressBar = findViewById(R.id.waiting_bar);

        ImageButton infoButton = findViewById(R.id.info_button);
        infoButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RLLogger.d(TAG, "infoClicked");

                showInfoPopup();
            }
        });

    }
    /**
     * Sets the title, passes the data to the chart, and shows the progress bar only while the
     * loading flag is true, so the card can be drawn before the data arrives and redrawn once it
     * is complete.
     */
    public void setData(InfoListFragment.WeatherCardData infoData) {
        titleView.setText("Weather in " + infoData.name);

        weatherDataView.setData(infoData);

        if (infoData.loading)
            progressBar.setVisibility(VISIBLE);
        else
            progressBar.setVisibility(GONE);
    }


    private void showInfoPopup() {
        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.weather_info_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            // The popup is square and based on the shorter screen side.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Depending on the portrait/Landscape mode the width is relative to the width or height. We need to make sure that width and height is the same
            int popupWidth = dm.widthPixels;
            if (dm.widthPixels > dm.heightPixels)
                popupWidth = dm.heightPixels;

            // Eighty percent of the shorter side, capped at 1152 px: 1080x2340 gives 864, and a
            // shorter side of 1600 gives 1280, which is cut to 1152.
            popupWidth = (int) (popupWidth * 0.8);

            if (popupWidth > 1152)
                popupWidth = 1152;

            // The last argument makes the popup focusable, so it takes input and can be closed
            // with back.
            weatherInfoPopup = new PopupWindow(layout, popupWidth, popupWidth, true);
            // display the popup in the center
            weatherInfoPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);

            Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RLLogger.d(TAG, "cancelButton pressed");
                    weatherInfoPopup.dismiss();
                }
            });

            Button settingsbutton = (Button) layout.findViewById(R.id.settings_button);
            settingsbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RLLogger.d(TAG, "settings clicked");
                    Intent settingsIntent = new Intent(context, SettingsActivity.class);
                    // NEW_TASK is needed when the stored context is not an Activity, since a plain
                    // context cannot start an activity without it.
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(settingsIntent);
                    weatherInfoPopup.dismiss();
                }
            });
        } catch (Exception e) {
            // Any inflation or display failure is printed and swallowed, so a click never crashes
            // the card.
            e.printStackTrace();
        }
    }



}
