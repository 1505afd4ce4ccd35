package com.norvator.countriesbeen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Card of a sub-unit's capital: a background image, the capital's name and its local time, which
 * ticks every minute until destroy. A tap opens the capital's info screen once it is known.
 */
public class CapitalCardView extends CardView {
    private static String ANALYTICS_CATEGORY = "CapitalCardView";

    private ImageView backgroundView;
    private TextView titleView;
    private TextView categoryView;
    private TextView timeView;
    private ProgressBar progressBar;
    private InfoListFragment.CapitalCardData data = null;

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            showTime();
            long now = System.currentTimeMillis();
            handler.postDelayed(this, 60000 - now % 60000);
        }
    };

    public CapitalCardView(Context context) {
        super(context);
        createView(context);
    }

    protected void createView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.capital_card_view, this);
        // Full width as a list item; a layout's own params replace these.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        backgroundView = findViewById(R.id.capital_card_image);
        titleView = findViewById(R.id.capital_card_title);
        categoryView = findViewById(R.id.capital_card_category);
        timeView = findViewById(R.id.capital_card_time);
        progressBar = findViewById(R.id.waiting_bar);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openCapital();
            }
        });
    }

    /**
     * The drawable is the background, or the placeholder while data.imageUrl loads.
     */
    public void setData(int backgroundId, InfoListFragment.CapitalCardData data) {
        this.data = data;
        titleView.setText(data.title);
        categoryView.setText(data.category);
        if (data.imageUrl == null || data.imageUrl.isEmpty()) {
            backgroundView.setImageResource(backgroundId);
        } else {
            Glide.with(getContext())
                    .load(Uri.parse(data.imageUrl))
                    .placeholder(backgroundId)
                    .centerCrop()
                    .into(backgroundView);
        }
        progressBar.setVisibility(data.loading ? VISIBLE : GONE);
        handler.removeCallbacks(clockTick);
        clockTick.run();
    }

    public void destroy() {
        handler.removeCallbacks(clockTick);
    }

    /**
     * An unknown zone id gives GMT in TimeZone.getTimeZone; then no time is shown.
     */
    private void showTime() {
        String zoneId = data == null ? null : data.timeZone;
        TimeZone zone = (zoneId == null || zoneId.isEmpty()) ? null : TimeZone.getTimeZone(zoneId);
        if (zone == null || (zone.getID().equals("GMT") && !zoneId.equals("GMT"))) {
            timeView.setText("");
            return;
        }
        DateFormat format = android.text.format.DateFormat.getTimeFormat(getContext());
        format.setTimeZone(zone);
        timeView.setText(getResources().getString(R.string.capital_local_time, format.format(new Date())));
    }

    /**
     * Only a capital found with its coordinates is opened. The placeholder made while it is looked
     * up has 0,0; the lookup by id has mostly ended by the time of a tap, so it is asked again.
     */
    private void openCapital() {
        PlaceSearchData capital = data == null ? null : data.capitalData;
        if (capital != null && capital.latitude == 0.0 && capital.longitude == 0.0) {
            capital = PlacesDataHolder.getInstance().getPlaceById(capital.placeID);
        }
        if (capital == null) {
            return;
        }
        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Open Capital", data.title);
        Intent infoIntent = new Intent(getContext(), SubUnitInfo.class);
        infoIntent.putExtra(SubUnitInfo.INPUT_DATA, capital);
        getContext().startActivity(infoIntent);
    }
}
