package com.norvator.countriesbeen;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Flag of a country or sub unit; a place shows the flag of the sub unit or country it lies in.
 */
public class PlaceIcon extends AppCompatImageView {

    public PlaceIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sub unit 0 is the whole country and loads the world flag; sub unit n loads flag n of the
     * country. Without a country index only the placeholder is shown.
     */
    public void setSubUnit(SearchData data) {
        if (data == null || data.getCountryIdx() < 0) {
            setImageResource(R.drawable.un);
            return;
        }
        Utils.loadFlagImage(getContext().getApplicationContext(), this, getResources().getDisplayMetrics().density,
                data.getCountryIdx(), Math.max(data.getSubUnitIdx(), 0));
    }
}
