/*
 * Builds a list row that shows a place's name and icon, plus an info button. setData has to come
 * before any click, because onClick passes the stored place on. A click on the name or icon opens
 * the map, either through the supplied listener or, without one, by starting GLMapActivity focused
 * on the place in globe mode. The info button starts SubUnitInfo with the place's data. Both
 * activity paths send an analytics event first.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CountryInfoView extends RelativeLayout implements View.OnClickListener
	{
	static final String 					TAG = "PB-CountryInfoView";
	private static String                   ANALYTICS_CATEGORY = "CountryInfoView Interaction";
	private int                             flagViewWidth      = -1;
	private int                             flagViewHeight     = -1;
	private boolean                         flagBitmapSet      = false;

	private Context                         context;
	private LinearLayout 					layoutBackground;
	private TextView 						countryNameText;
	private PlaceIcon                       placeIcon;
	private ImageButton         			infoButton;
	private ListData 						place;
	private CountryInfoViewListener         listener			 = null;

	public CountryInfoView(Context context)
		{
		super(context);
		createView(context);
		}

	public CountryInfoView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		createView(context);
		}

	private void createView(Context context)
		{
		this.context = context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.country_info_row, this);
		countryNameText = (TextView) this.findViewById(R.id.country_name_view);
		countryNameText.setOnClickListener(this);
		placeIcon = (PlaceIcon) this.findViewById(R.id.place_icon_view);
        placeIcon.setOnClickListener(this);
		layoutBackground = (LinearLayout) this.findViewById(R.id.country_info_layout);
		infoButton = (ImageButton) findViewById(R.id.info_button);
		infoButton.setOnClickListener(this);
		}

	/**
	 * With a listener set, opening the map is handed over entirely and no analytics event is sent
	 * here.
	 */
	private void openGLMap(ListData country)
		{
		if (listener != null)
			{
			listener.onOpenMap(country);
			}
        else
            {
            PlacesBeenApp plb = PlacesBeenApp.getInstance();
            plb.sendEvent(ANALYTICS_CATEGORY, "Open Map");
            Intent stIntent = new Intent(getContext(), GLMapActivity.class);
            // The map screen gets the place's data plus flags asking for highlight, animation and
            // globe mode, all under keys defined by GLMapFragment.
            stIntent.putExtra(GLMapFragment.MAP_FOCUS_PLACE, country.data);
            stIntent.putExtra(GLMapFragment.MAP_FOCUS_HIGHLIGHT, true);
            stIntent.putExtra(GLMapFragment.MAP_FOCUS_ANIMATION, true);
            stIntent.putExtra(GLMapFragment.MAP_GLOBE_MODE, true);
            getContext().startActivity(stIntent);
            }
		}

    private void startInfoActivity(ListData data)
        {
        PlacesBeenApp plb = PlacesBeenApp.getInstance();
        plb.sendEvent(ANALYTICS_CATEGORY, "Start Info", data.getName());
        Intent stIntent = new Intent(getContext(), SubUnitInfo.class);
        // The data travels under the plain string key "Input_Data", so the receiving screen has to
        // read it back with the same string.
        stIntent.putExtra("Input_Data", data.data);
        getContext().startActivity(stIntent);
        
        }

	@Override
	public void onClick(View v)
		{
		// The name text and the icon share the map branch; clicks from any other id fall through
		// and do nothing.
		switch (v.getId())
			{
            case R.id.info_button:
                startInfoActivity(place);
                break;
			case R.id.country_name_view:
			case R.id.place_icon_view:
				openGLMap(place);
				break;
			}
		}

	private void setViewSize(int layoutWidth, int layoutHeight)
			{
	}

	public void setData(ListData data, CountryInfoViewListener layoutListener)
		{
		place = data;
		countryNameText.setText(data.getName());
        placeIcon.setSubUnit(data.data);
		// The listener is replaced on every call, so passing null makes this row start
		// GLMapActivity itself again.
		listener = layoutListener;
		}

	/**
	 * Implemented by a host that wants to handle map opening itself instead of the default
	 * activity launch.
	 */
	public interface CountryInfoViewListener
		{
		public void onOpenMap(ListData place);
		}
	}
