/*
 * Feeds UnionData entries into a list. Row views are reused through a holder kept in the view tag,
 * and each row's CountryStateChoiceView is filled with its entry and with whether the app's
 * UnionDataHelper reports that index as active. getCount and getItem read the data field, so after
 * setData the replacement list is what the list shows once the caller notifies a change.
 */
package com.norvator.countriesbeen;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norvator.countriesbeen.UnionDataHelper.UnionData;

import java.util.List;

public class CountryStateChoiceListAdapter extends ArrayAdapter<UnionData>
	{
	static final String TAG = "PB-CSCListAdapter";

	Context                   context;
	int                       layoutResourceId;
	List<UnionData> data = null;

	public CountryStateChoiceListAdapter(Context context, int layoutResourceId, List<UnionData> data)
		{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context          = context;
		this.data             = data;
		
		}

	@Override
	public int getCount()
		{
		return data.size();
		}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		View       row    = convertView;
		
		CountryStateChoice holder = null;

		// A row is inflated only when no recycled view is offered; the context has to be an
		// Activity, since the inflater is taken from it.
		if (row == null)
			{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new CountryStateChoice();
			holder.countryChoiceView = (CountryStateChoiceView) row.findViewById(R.id.country_state_choice_view);

			row.setTag(holder);
			}
		else
			{
			holder = (CountryStateChoice)row.getTag();
			}

		UnionData unionData = getItem(position);
		
		// The checked state is looked up live on each bind rather than stored in the item, so
		// changes in UnionDataHelper show on the next redraw.
		boolean checked = PlacesBeenApp.getInstance().getUnionDataHelper().isActive(unionData.index);
		
		holder.countryChoiceView.init(unionData, checked);
		return row;
		}
	
	public void setData(List<UnionData> data)
		{
		this.data.clear();
		this.data = data;
		}

	private static class CountryStateChoice
		{
		private CountryStateChoiceView countryChoiceView;
		}

	@Override
	public UnionData getItem(int position)
		{
		return data.get(position);
		}

	@Override
	public long getItemId(int position)
		{
		return position;
		}
	}
