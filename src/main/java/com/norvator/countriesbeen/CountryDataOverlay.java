/*
 * Inflates an overlay panel with two image buttons, loads bottom-fade animations and keeps the
 * name strings for a selected sub-unit. setCountryInfo resolves those names from the app's country
 * table. The overridden setVisibility plays the matching fade only when the visibility really
 * changes, then applies it.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class CountryDataOverlay extends LinearLayout implements View.OnClickListener
	{
	static final String TAG = "PB-CountryViewOverlayData";
	private static String ANALYTICS_CATEGORY = "CountryDataOverlay Interaction";
	private String subUnitName = "";
	private String parentName  = "";
	private Animation inAnimation;
	private Animation outAnimation;
	
	public CountryDataOverlay(Context context)
		{
		super(context);
		createView(context);
		}

	public CountryDataOverlay(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		createView(context);
		}

	private void createAnimations(Context context)
		{
		inAnimation  = AnimationUtils.loadAnimation(context, R.anim.fade_in_bottom);
		outAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_bottom);
		}

	private void createView(Context context)
		{
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.country_data_overlay, this);
		ImageButton wikipediaButton = (ImageButton) this.findViewById(R.id.wikipedia_button);
		wikipediaButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.images_button);
		imageButton.setOnClickListener(this);
		
		// Animations are loaded after inflation; setVisibility checks both for null, so a
		// visibility change made before this point just skips the fade.
		createAnimations(context);
		}
	
	@Override
	public void onClick(View v)
		{
		v.getId();
		}
	
	public void setCountryInfo(String unitName, int unionIndex, int subUnitIndexI, int subUnitUid)
		{
		PlacesBeenApp plb = PlacesBeenApp.getInstance();
		Country[] countries = plb.getCountries();
		// The sub-unit at position 0 gives the default name; when subUnitIndexI is 0 or below it
		// stays the shown name and parentName stays empty.
		subUnitName = countries[unionIndex].getSubUnit(0).getName();
		parentName  = "";

		// For a positive index, e.g. 2, the name of entry 0 moves to parentName and sub-unit 2
		// becomes subUnitName.
		if (subUnitIndexI > 0)
			{
			parentName  = subUnitName;
			subUnitName = countries[unionIndex].getSubUnit(subUnitIndexI).getName();
			}
		}

	@Override
	public void setVisibility(int visibility)
		{
		// The fade runs only on a real change, so calling setVisibility(VISIBLE) on an already
		// visible overlay does not replay it; super is called in every case.
		if (getVisibility() != visibility)
			{
			if (visibility == View.VISIBLE)
				{
				if (inAnimation != null) startAnimation(inAnimation);
				}
			else
			if (visibility == View.INVISIBLE || visibility == View.GONE)
				{
				if (outAnimation != null) startAnimation(outAnimation);
				}
			}

		super.setVisibility(visibility);
		}
	}
