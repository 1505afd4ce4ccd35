/*
 * Stacks a country view and a country data overlay from one layout, and fades the whole container
 * in and out. The listener given to setListener goes straight to the inner CountryView. It can
 * therefore only be set after construction, once createView has looked up that child.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class CountryOverlayDropdown extends LinearLayout
	{
	static final String TAG = "PB-CountryOverlayDropdown";
	private Context context;
	private Animation inAnimation;
	private Animation outAnimation;
	
	private CountryView countryView = null;
	private CountryDataOverlay countryViewData = null;
	
	public CountryOverlayDropdown(Context context)
		{
		super(context);
		createView(context);
		}

	public CountryOverlayDropdown(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		createView(context);
		}

	private void createAnimations(Context context)
		{
		inAnimation  = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		outAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		}

	private void createView(Context context)
		{
		this.context = context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.country_overlay_dropdown, this);
                
                // Children inflated into this container are laid out top to bottom, set in code
                // after inflation.
                setOrientation(VERTICAL);
                
                countryView = (CountryView) this.findViewById(R.id.country_overlay);
		countryViewData = (CountryDataOverlay) this.findViewById(R.id.country_data_overlay);
		createAnimations(context);
		}

	public void setCenterPosition(float x, float y)
            {
            }
        
	public void setListener(CountryView.CountryViewListener listener)
		{
		countryView.setListener(listener);
		}

	@Override
	public void setVisibility(int visibility)
		{
		// This container uses plain fades, unlike the bottom fades of CountryDataOverlay. A fade
		// starts only when the visibility actually changes, and super is always called.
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
