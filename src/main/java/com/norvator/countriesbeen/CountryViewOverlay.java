package com.norvator.countriesbeen;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

/**
 * The map's overlay for the selected sub unit or place: the fading CountryOverlayDropdown, passing
 * the shown place and the showcases on to its CountryView.
 */
public class CountryViewOverlay extends CountryOverlayDropdown
	{
	private CountryView countryView;

	public CountryViewOverlay(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		countryView = (CountryView) findViewById(R.id.country_overlay);
		}

	public void setInfo(SearchData place, int activity)
		{
		// The view hides itself when the state list is opened from it.
		countryView.setVisibility(VISIBLE);
		countryView.setInfo(place, activity);
		}

	public void highlightInfo(Activity activity)
		{
		countryView.highlightInfo(activity);
		}

	public void highlightStates(Activity activity)
		{
		countryView.highlightStates(activity);
		}
	}
