/*
 * Hosts a screen that lists the downloadable sets in a fragment, with a toolbar and a banner ad.
 * The fragment builds the list from the UnionDataHelper entries that have a valid index. It
 * rebuilds that list whenever the helper notifies observers while the fragment is resumed. A
 * refresh action re-downloads the state list on a background task and reports the outcome in a
 * toast. On pause all "new" flags are cleared, and on stop the app's data is backed up.
 */
package com.norvator.countriesbeen;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;
import com.norvator.countriesbeen.UnionDataHelper.UnionData;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class CountryStateChoiseList extends BaseActivity
	{
	static final String TAG = "PB-CSCList";

	@BindView(R.id.toolbar)
	Toolbar toolbar;

	@Override
	protected Fragment getMainFragment()
		{
		return new PlaceholderFragment();
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		// layoutId is assigned before super.onCreate runs; ButterKnife binding and the toolbar
		// setup come after it, once the content is in place.
		layoutId = R.layout.activity_country_state_choise;
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch (item.getItemId())
			{
			// The toolbar's up arrow simply finishes this activity.
			case android.R.id.home:
				finish();
				return true;
			}

		return super.onOptionsItemSelected(item);
		}

	@Override
	public void onResume()
		{
		super.onResume();
		}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements Observer
		{
		private View rootView;
		private SmartBannerAdsHelper adHelper;
		private Menu optionsMenu;

		private ListView listView    = null;
		private CountryStateChoiceListAdapter adapter     = null;

		public PlaceholderFragment()
			{
			}

		class CountryStateChoise
			{
			boolean available;
			String countryName;
			String spinnerName;
			String subUnitName;
			String fileSize;
			int    index;
			boolean newData;
			}

		/**
		 * Entries with index -1 are skipped; e.g. indexes 3, -1, 5 give a two-row list. The first
		 * call creates and attaches the adapter, and later calls hand the new list to the same
		 * adapter and notify it.
		 */
		private boolean setCountryStateChoiceList()
			{
			UnionDataHelper unionDataHelper = PlacesBeenApp.getInstance().getUnionDataHelper();


			List<UnionData> data = new Vector<UnionData>();

			for (int i = 0; i < unionDataHelper.unionData.size(); i++)
				{
				if (unionDataHelper.unionData.elementAt(i).index != -1)
					data.add(unionDataHelper.unionData.elementAt(i));
				}

			if (adapter == null)
				{
				RLLogger.d(TAG, "notifyChanged");
				adapter = new CountryStateChoiceListAdapter(getActivity(), R.layout.state_choice_row, data);
				listView.setAdapter(adapter);
				}
			else
				{
				adapter.setData(data);
				RLLogger.d(TAG, "notifyChanged");
				adapter.notifyDataSetChanged();
				}

			return true;
			}


		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
			{
			super.onCreateOptionsMenu(menu, inflater);

			inflater.inflate(R.menu.country_state_choise_list, menu);

			optionsMenu = menu;
			// Refresh is wired through the item's action view; if the item has no action view, no
			// click handler is attached here.
			MenuItem item = menu.findItem(R.id.menu_refresh);
			if (item != null)
				{
				View view = item.getActionView();
				if (view != null)
					view.setOnClickListener(new OnRefreshClick(item));
				}
			}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			{
			rootView = inflater.inflate(R.layout.fragment_country_state_choise_list, container, false);

			listView = (ListView) rootView.findViewById(R.id.country_state_list);

			// Shown by the list view whenever no entry with a valid index is present.
			TextView emptyText = new TextView(getActivity());
			emptyText.setText("No data connection!");
			emptyText.setGravity(Gravity.CENTER);
			listView.setEmptyView(emptyText);
			// The list is filled before the ad helper is created; onResume calls adHelper, so it
			// relies on onCreateView having run first.
			setCountryStateChoiceList();

			InAppPurchaseUtil inAppPurchaseUtil = ((BaseActivity) getActivity()).getInAppPurchaseUtil();
			adHelper = new SmartBannerAdsHelper(getActivity(), (AdView) rootView.findViewById(R.id.adView), inAppPurchaseUtil);

			setHasOptionsMenu(true);

			return rootView;
			}

		@Override
		public void onDestroy()
			{
			super.onDestroy();
			}

		@Override
		public void onPause()
			{
			super.onPause();
			// Leaving the screen marks every set as seen and stops observing, so update can only
			// rebuild the list between onResume and onPause.
			PlacesBeenApp.getInstance().getUnionDataHelper().setAllNew(false);
			PlacesBeenApp.getInstance().getUnionDataHelper().deleteObserver(this);
			}

		@Override
		public void onResume()
			{
			super.onResume();
			adHelper.onResume();
			PlacesBeenApp.getInstance().getUnionDataHelper().addObserver(this);

			}

		@Override
		public void onStop()
			{
			super.onStop();
			// Backs up the app's data each time the fragment stops, which covers downloads and
			// removals made on this screen.
			PlacesBeenApp.getInstance().backupData();
			}

		@Override
		public void update(Observable observable, Object object)
			{
			RLLogger.d(TAG, "update called");
			// Only UnionDataHelper notifications rebuild the list; any other observable is just
			// logged.
			if (observable instanceof UnionDataHelper)
				{
				RLLogger.d(TAG, "update fomr UnionDataHelper");
				setCountryStateChoiceList();
				}
			else
				RLLogger.d(TAG, "This Observable is not supported: " + observable.getClass().toString());
			}

		private class OnRefreshClick implements View.OnClickListener
			{
			MenuItem refreshItem;

			public OnRefreshClick(MenuItem item)
				{
				refreshItem = item;
				}

			/**
			 * The toast is posted to the UI thread, and it is skipped when the fragment is no
			 * longer attached to an activity.
			 */
			private void postMessage(final String message)
				{
				final Activity activity = getActivity();
				if (activity != null)
					activity.runOnUiThread(new Runnable()
						{
						public void run()
							{
							Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							}
						});
				}

			private void startSpinning()
				{
				if (refreshItem != null)
					{
					Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_360);
					View      view     = refreshItem.getActionView();
					if (view != null)
						view.startAnimation(rotation);
					}
				}

			private void stopSpinning()
				{
				if (refreshItem != null)
					{
					View view = refreshItem.getActionView();
					if (view != null)
						{
						Animation animation = view.getAnimation();
						if (animation != null)
							{
							// Rather than cancelling, the repeat count is set to 0 so the current
							// turn finishes and the spin stops.
							animation.setRepeatCount(0);
							}
						}
					}
				}

			private class RefreshTask extends AsyncTask<String, Void, Boolean>
				{
				@Override
				protected void onPreExecute()
					{
					super.onPreExecute();
					}

				@Override
				protected Boolean doInBackground(String... things)
					{
					// Runs off the UI thread and performs both the list update and the sub-unit
					// data update; only the list update's result decides the message.
					boolean updated = PlacesBeenApp.getInstance().getUnionDataHelper().updateCountryStateList();
					PlacesBeenApp.getInstance().updateAllSubUnitData();
					return updated;
					}

				@Override
				protected void onPostExecute(Boolean updated)
					{
					// Once the fragment is detached there is no screen left to update, as in
					// postMessage.
					if (getActivity() == null)
						return;
					String message;
					// On failure the list is left as it was. On success it is rebuilt, and hasNew
					// chooses between the "new" and "old" messages.
					if (updated == false)
						{
						message = getResources().getString(R.string.downloading_failed);
						}
					else
						{
						setCountryStateChoiceList();
						if (PlacesBeenApp.getInstance().getUnionDataHelper().hasNew())
							{
							message = getResources().getString(R.string.downloading_new);
							}
						else
							{
							message = getResources().getString(R.string.downloading_old);
							}
						}

					postMessage(message);
					stopSpinning();
					}
				}

			@Override
			public void onClick(View view)
				{
				startSpinning();
				// Clear the "new" flags before refreshing
				PlacesBeenApp.getInstance().getUnionDataHelper().setAllNew(false);
				// The flags were cleared just before this, so hasNew in onPostExecute reflects
				// only the entries marked new by this refresh.
				new RefreshTask().execute();
				}
			}
		}
	}
