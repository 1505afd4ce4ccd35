/*
 * Shows information about one place or subunit, passed as serialized search data under INPUT_DATA;
 * the activity supplies a PlaceholderFragment as its main fragment. The fragment takes fresh info
 * data from the app-wide buffer, or else starts from a loading placeholder and an RxJava download
 * whose result replaces the field, goes back into the buffer and is redrawn. showSubUnitData fills
 * the header views and creates the pager adapter once, after which it pushes new data into the
 * existing tabs. The adapter lays out Info, an optional Places tab, Images, WikiVoyage and
 * Wikipedia. The info data is saved across re-creation, and the pending download is disposed when
 * the fragment is destroyed.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class SubUnitInfo extends BaseActivity {

	static final String TAG = "PB-SubUnitInfo";
	/**
	 * Key for the serialized SearchData: the fragment reads it from its arguments, and the header
	 * click handlers use it to open a new SubUnitInfo for a country or subunit.
	 */
	public static final String INPUT_DATA = "Input_Data";


	@Override
	protected Fragment getMainFragment() {
		return new PlaceholderFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_sub_unit_info;
		super.onCreate(savedInstanceState);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		// getSupportActionBar is usable here because setSupportActionBar was just given the
		// toolbar; the up arrow it enables is handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The up arrow finishes this activity rather than navigating to a declared parent.
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Header views above a ViewPager of tabs, plus an ad banner; infoData holds the data currently
	 * shown and is replaced whenever a download delivers.
	 */
	public static class PlaceholderFragment extends Fragment {

		final static String TAG = "PB-SubUnitInfoFragment";
		private SmartBannerAdsHelper adHelper;

		private List<ListData> placesListData = new ArrayList<ListData>();
		private MyAdapter mAdapter = null;


		private BaseInfoData infoData;
		private int INFO_DATA_SHOWCASE = 2001;
		/**
		 * Bundle key under which infoData is saved and restored.
		 */
		private String INFO_DATA_NAME = "info_data_name";
		View rootView;
		@BindView(R.id.adView)
		AdView adView;
		/**
		 * Holds only the latest download subscription; each fetch method overwrites it, and
		 * onDestroy disposes it.
		 */
		private Disposable observerDisposable;

		/**
		 * Returns buffered place data when it has valid indices and is not due for update,
		 * refreshing its used date; otherwise returns a new loading placeholder and starts a
		 * download.
		 */
		private BaseInfoData getPlaceInfoData (PlaceSearchData input) {
			BaseInfoData tmpData = PlacesBeenApp.getInstance().getPlaceInfoBuffer().getData(input.placeID);

			// Create and download new data when there is nothing usable in the buffer
			if (tmpData == null || tmpData.countryIdx == -1 || tmpData.subUnitIdx == -1 || tmpData.needsUpdate()) {

				PlaceInfoData placeInfoData;
				placeInfoData = new PlaceInfoData();
				// The latitude is negated before the lookup, and both coordinates are narrowed to
				// float; the pair's first and second values become the country and subunit
				// indices.
				Pair<Integer, Integer> idx = MapDataHelper.getSubUnitLatLon((float) -input.latitude, (float) input.longitude, true, true);
				placeInfoData.setBaseData(input.placeID, idx.first, idx.second,
						input.name, input.countryName, input.subUnitName);

				// Flagged as loading and given defaults so it can be drawn at once while the
				// download runs; the pager hands the flag to its web tabs.
				placeInfoData.setLoadingData(true);
				placeInfoData.setDefaultValues();
				// The download runs on the io scheduler and is delivered on the main thread,
				// because the callbacks update views.
				observerDisposable = ApiHelper.getInstance().createPlaceDownloadObservable(placeInfoData)
						.subscribeOn(io.reactivex.schedulers.Schedulers.io())
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new io.reactivex.functions.Consumer<PlaceInfoData>() {
							@Override
							public void accept(PlaceInfoData filledPlaceInfoData) throws Exception {
								// Order: the field first, so saved state reflects the download;
								// then the buffer, so later visits reuse it; then the redraw,
								// which updates the existing adapter.
								setInfoData(filledPlaceInfoData);
								setInfoDataToBuffer(filledPlaceInfoData);
								showSubUnitData(filledPlaceInfoData);
							}
						}, new io.reactivex.functions.Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								// The loading placeholder stays on screen.
								RLLogger.d(TAG, "place download failed: " + throwable.getMessage());
							}
						});
				// Returned right away, so onCreateView shows the placeholder before the download
				// finishes.
				return placeInfoData;
			}
			else {
				tmpData.updateUsedDate();
				return tmpData;
			}
		}

		/**
		 * Same pattern for a subunit keyed by country and subunit index. A stale buffered entry is
		 * reused as the download input and is the fallback shown on failure; a missing one is
		 * replaced by a new loading placeholder.
		 */
		private SubUnitInfoData getSubUnitInfoData(int countryIdx, int subUnitIdx) {
			final SubUnitInfoData tmpData = PlacesBeenApp.getInstance().getPlaceInfoBuffer().getData(countryIdx, subUnitIdx);

			if (tmpData == null || tmpData.needsUpdate()) {
				RLLogger.d(TAG, "needsUpdate");
				SubUnitInfoData actualTmpData;

				if (tmpData == null) {
					RLLogger.d(TAG,"Its new!");
					actualTmpData = new SubUnitInfoData();
					Country[] countries = PlacesBeenApp.getInstance().getCountries();
					// Subunit 0 of a country is the country itself, so its name becomes
					// countryName. For example, countryIdx 5 and subUnitIdx 3 take the names of
					// subunits 3 and 0 of country 5. An out-of-range countryIdx throws.
					String name = countries[countryIdx].getSubUnit(subUnitIdx).getName();
					String countryName = countries[countryIdx].getSubUnit(0).getName();

					RLLogger.d(TAG, "INDEX BEFORE: " + countryIdx +" " + subUnitIdx);
					// A subunit has no place id, so -1 is used, and its own name serves as both
					// the place name and the subunit name.
					actualTmpData.setBaseData(-1L, countryIdx, subUnitIdx, name, countryName, name);

					actualTmpData.setLoadingData(true);
					actualTmpData.setDefaultValues();
				}
				else {
					// The stale entry is both sent to the download and returned, so it stays on
					// screen while the refresh runs.
					actualTmpData = tmpData;
				}
				observerDisposable = ApiHelper.getInstance().createSubUnitDownloadObservable(actualTmpData)
						.subscribeOn(io.reactivex.schedulers.Schedulers.io())
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new io.reactivex.functions.Consumer<SubUnitInfoData>() {
							@Override
							public void accept(SubUnitInfoData filledSubUnitInfoData) throws Exception {
								// Fall back to the buffered data if the download returned nothing
								BaseInfoData tmpData2;
								if (filledSubUnitInfoData != null)
									tmpData2 = filledSubUnitInfoData;
								else
									tmpData2 = tmpData;

								// tmpData2 only decides whether anything is applied; with no
								// result and no buffered entry, nothing changes.
								if (tmpData2 != null) {
									tmpData2.updateUsedDate();
									setInfoData(filledSubUnitInfoData);
									setInfoDataToBuffer(filledSubUnitInfoData);
									showSubUnitData(filledSubUnitInfoData);
								}
							}
						}, new io.reactivex.functions.Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								RLLogger.d(TAG, "RQTEST observerDisposable resetting search: (onError): " + throwable.getMessage());

								//Showing the old data
								if (tmpData!=null) {
									// On failure a previously buffered entry is stored again and
									// shown; for a brand-new subunit (tmpData null) the loading
									// placeholder simply stays.
									tmpData.updateUsedDate();
									setInfoData(tmpData);
									setInfoDataToBuffer(tmpData);
									showSubUnitData(tmpData);
								}
							}
						}, new io.reactivex.functions.Action() {
							@Override
							public void run() throws Exception {
								// Completion only logs; all handling happens in the success and
								// error consumers.
								RLLogger.d(TAG, " RQTEST observerDisposable resetting search (onComplete)");
							}
						});
				// Returned before the download finishes, as in getPlaceInfoData.
				return actualTmpData;
			}
			else {
				// Fresh buffered data is used as is, with no download; only its used date is
				// refreshed.
				tmpData.updateUsedDate();
				return tmpData;
			}
		}


		/**
		 * The fragment framework needs a public no-argument constructor to re-create the fragment;
		 * the input arrives through arguments instead.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_sub_unit_info, container, false);
			ButterKnife.bind(this, rootView);
			// The arguments must carry a SearchData under INPUT_DATA, because the log lines below
			// dereference it straight away.
			SearchData inputData = (SearchData) getArguments().getSerializable(INPUT_DATA);
			RLLogger.d(TAG, "TESTIDX: inputData: "+inputData.countryIdx + " " + inputData.subUnitIdx + " " + inputData.name);

			RLLogger.d(TAG, "INDEX: in bundle: "+ inputData.getCountryIdx() + " " + inputData.getSubUnitIdx());
			RLLogger.d(TAG, "INDEX: inputData: " + inputData.toDebugString());

			// On re-creation the saved infoData is used as is, with no buffer lookup and no
			// download.
			if (savedInstanceState != null) {
				infoData = (BaseInfoData) savedInstanceState.getSerializable(INFO_DATA_NAME);
			}
			else {
				if (inputData instanceof PlaceSearchData) {
					// Either fetch may start a download whose callback later replaces infoData and
					// calls showSubUnitData again.
					infoData = getPlaceInfoData((PlaceSearchData) inputData);
				}
				else if (inputData instanceof  SubUnitSearchData) {
					SubUnitInfoData tmpData = getSubUnitInfoData(inputData.getCountryIdx(), inputData.getSubUnitIdx());
					infoData = tmpData;
					if (!tmpData.getLoadingData())
						setInfoData(tmpData);
				}
				else {
					RLLogger.e(TAG, "THIS SHOULD NOT HAPPEN, SHOULD EITHER BE PLACESEARCHDATA or SUBUNITSEARCHDATA");
				}

			}

			RLLogger.d(TAG, "TESTIDX: infoData: "+infoData.countryIdx + " " + infoData.subUnitIdx);
			// The first draw of the header; when mAdapter is still null, this call also creates
			// the adapter and attaches it to the pager.
			showSubUnitData(infoData);

	        // The preferences file is named after the package, and the flag in it records whether
	        // the swipe hint was shown.
	        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
			//  Check if the swipe hint was already showcased
	        if (!sharedPref.getBoolean(MyAppPreferences.INFO_SWIPE_SHOWCASE_SHOWED,false)) {
                // A tutorial overlay with no target, pointing at the swipe gestures; the flag is
                // written as soon as it is built, so the hint counts as shown however the user
                // leaves it.
                ShowcaseView sequence = new ShowcaseView.Builder(getActivity()).withMaterialShowcase().setTarget(com.github.amlcurran.showcaseview.targets.Target.NONE)
                        .setStyle(R.style.RLShowCaseTheme)
						.setContentTitle("Browse information")
                        .setContentText("Swipe left, right, up and down to see more information about this place.")
                        .build();
                sequence.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
                sequence.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
                sequence.setShouldCentreText(true);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(MyAppPreferences.INFO_SWIPE_SHOWCASE_SHOWED,true);
                // commit writes synchronously and returns false on failure; the failure is only
                // logged, so the hint may appear again next time.
                if (!editor.commit()) {
                	RLLogger.e(TAG,"failed writing:  "+MyAppPreferences.INFO_SWIPE_SHOWCASE_SHOWED);
                }
			}

			// The host activity must be a BaseActivity. adView is filled by ButterKnife.bind
			// above, so the helper has to be created after that call.
			InAppPurchaseUtil inAppPurchaseUtil = ((BaseActivity)getActivity()).getInAppPurchaseUtil();
			adHelper = new SmartBannerAdsHelper(getActivity(), adView, inAppPurchaseUtil);
			return rootView;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Disposing stops a pending download from calling back into the fragment after
			// destruction; only the most recent subscription is held.
			if (observerDisposable != null && !observerDisposable.isDisposed()) {
				observerDisposable.dispose();
			}
		}

		@Override
		public void onPause() {

			super.onPause();

			RLLogger.d(TAG, "removing observer to PlacesDataHolder");
		}

		@Override
		public void onResume() {

			super.onResume();
			// adHelper is created in onCreateView, which runs before the fragment resumes.
			adHelper.onResume();

			RLLogger.d(TAG, "adding observer to PlacesDataHolder");
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// infoData may still be a loading placeholder; saving it lets re-creation skip the
			// fetch.
			outState.putSerializable(INFO_DATA_NAME, infoData);
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onStop() {
			super.onStop();

			// Each stop of the fragment triggers the app-wide data backup.
			PlacesBeenApp.getInstance().backupData();
		}

		void setInfoData(BaseInfoData data) {
			this.infoData = data;

		}
		void setInfoDataToBuffer(BaseInfoData data) {
			// The buffer is what both fetch methods consult first, so stored data is reused on the
			// next visit.
			PlacesBeenApp.getInstance().getPlaceInfoBuffer().addData(data);
		}


		/**
		 * Tab adapter with four fixed tabs, plus a Places tab when the data is a SubUnitInfoData.
		 * Positions live in the actual*Idx fields. getItem creates fragments, and instantiateItem,
		 * which also receives fragments restored by the FragmentManager, pushes the current data
		 * into them.
		 */
		public class MyAdapter extends FragmentPagerAdapter {
			private final int BASE_NUM_ITEMS = 4;
			private int NUM_ITEMS = BASE_NUM_ITEMS;
			private final String [] fixedTitles = {"Info", "Images", "WikiVoyage", "Wikipedia"};
			private final String cityTitle = "Places";
			/**
			 * PLACES_IDX shares slot 1 with IMAGES_IDX because, when present, Places takes that
			 * slot and pushes the later tabs back by one.
			 */
			private final int INFO_IDX = 0, IMAGES_IDX = 1, WIKIVOYAGE_IDX = 2, WIKIPEDIA_IDX = 3, PLACES_IDX = 1;
			private int actualInfoIdx = INFO_IDX, actualImagesIdx = IMAGES_IDX, actualWikivoyageIdx = WIKIVOYAGE_IDX, actualWikipediaIdx = WIKIPEDIA_IDX, actualPlacesIdx = PLACES_IDX;

			private InfoListFragment infoListFragment = null;
			private PlaceListFragment placeListFragment = null;
			private MyWebViewFragment imageFragment = null;
			private MyWebViewFragment wikipediaFragment = null;
			private MyWebViewFragment wikivoyageFragment = null;
			private BaseInfoData data;

			String pageTitles [];
			boolean hasPlaces;

			/**
			 * Assigns consecutive positions in tab order. With places: Info 0, Places 1, Images 2,
			 * WikiVoyage 3, Wikipedia 4. Without: Info 0, Images 1, WikiVoyage 2, Wikipedia 3, and
			 * actualPlacesIdx is -1, so it never matches a position.
			 */
			private void calculateIdx() {
				int tmpIdx = 0;

				actualInfoIdx = tmpIdx++;
				if (hasPlaces)
					actualPlacesIdx = tmpIdx++;
				else
					actualPlacesIdx = -1;

				actualImagesIdx = tmpIdx++;
				actualWikivoyageIdx = tmpIdx++;
				actualWikipediaIdx = tmpIdx++;

			}
			public MyAdapter(FragmentManager fm, BaseInfoData infoData) {
				super(fm);
				this.data = infoData;
				// Any other data type, or null, leaves hasPlaces false and the default of four
				// tabs.
				if (data instanceof SubUnitInfoData) {
					hasPlaces = true;
					NUM_ITEMS = BASE_NUM_ITEMS + 1;
				}
				else if (data instanceof PlaceInfoData) {
					hasPlaces = false;
					NUM_ITEMS =BASE_NUM_ITEMS;
				}
				pageTitles = new String[NUM_ITEMS];

				// With places, i = 1 gets the Places title without advancing j, giving Info,
				// Places, Images, WikiVoyage, Wikipedia; the j check keeps fixedTitles from being
				// overrun.
				int j=0;
				for (int i = 0; i < pageTitles.length; i++) {
					if (j<fixedTitles.length) {
						if (hasPlaces && (PLACES_IDX == i) ) {
							pageTitles[i] = cityTitle;
						} else {
							pageTitles[i] = fixedTitles[j++];
						}
					}
				}

				calculateIdx();
			}

			/**
			 * Each web tab is a new fragment given a name and its URL; the loading flag travels
			 * with the URL.
			 */
			private MyWebViewFragment getWebFragment(final String url, final String fragmentName, final boolean loadingData) {
				MyWebViewFragment fragment = new MyWebViewFragment();
				fragment.setFragmentName(fragmentName);
				fragment.setURL(url,loadingData);
				return fragment;
			}

			@Override
			public int getCount() {
				return NUM_ITEMS;
			}

			@Override
			public Fragment getItem(int position) {
				RLLogger.d(TAG, "getItem: " + position);
				if (position == actualInfoIdx) {
					return new InfoListFragment();
				}
				if (position == actualPlacesIdx) {
					return new PlaceListFragment();
				}
				else if (position == actualWikipediaIdx) {
						// FragmentPagerAdapter calls getItem only when no fragment exists yet for
						// the position; the references setData relies on are assigned in
						// instantiateItem.
						wikipediaFragment = getWebFragment(data.wikipediaURL, "WikipediaFragment", data.getLoadingData());
						return wikipediaFragment;
				}
				else if (position == actualWikivoyageIdx) {
						return getWebFragment(data.wikivoyageURL,"WikiVoyageFragment", data.getLoadingData());
				}
				else if (position == actualImagesIdx) {
					final String url = data.googleImagesURL;
					RLLogger.d(TAG, "calling getWebFragment: "+url+" GoogleImagesFragment " + data.googleImagesURL);
						return getWebFragment(url, "GoogleImagesFragment", data.getLoadingData());
				}
				// Reached only for a position outside the computed layout.
				return null;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return pageTitles[position];
			}

			@Override
			public int getItemPosition(Object object) {
				// Every item is reported as changed whenever the pager re-checks item positions.
				return POSITION_NONE;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The superclass returns the existing fragment if the FragmentManager already has
				// one, for example after re-creation, so data is pushed here rather than in
				// getItem. The casts assume each position holds the fragment type getItem creates
				// for it.
				Object result = super.instantiateItem(container, position);
				RLLogger.d(TAG, "instantiateItem: " + position);
				if (position == actualInfoIdx) {
					RLLogger.d(TAG, "instantiateItem infoListFragment: " + position);
					infoListFragment = (InfoListFragment) result;
					infoListFragment.setInfoData(data);
				}
				else if (position == actualWikivoyageIdx) {
					RLLogger.d(TAG, "instantiateItem wikivoyageFragment: " + position);
					wikivoyageFragment = (MyWebViewFragment) result;
					wikivoyageFragment.setURL(data.wikivoyageURL, data.getLoadingData());
				}
				else if (position == actualImagesIdx) {
					RLLogger.d(TAG, "instantiateItem imageFragment: " + position);
					imageFragment = (MyWebViewFragment) result;
					imageFragment.setURL(data.googleImagesURL, data.getLoadingData());
				}
				else if (position == actualWikipediaIdx) {
					RLLogger.d(TAG, "instantiateItem wikipediaFragment: " + position);
					wikipediaFragment = (MyWebViewFragment) result;
					wikipediaFragment.setURL(data.wikipediaURL, data.getLoadingData());
				}
				else if (position == actualPlacesIdx) {
					RLLogger.d(TAG, "instantiateItem PlaceListFragment: " + position);
					placeListFragment = (PlaceListFragment) result;
					// The indices come from the enclosing fragment's infoData, not from this
					// adapter's data.
					placeListFragment.setSubUnitIdx(PlaceholderFragment.this.infoData.countryIdx, PlaceholderFragment.this.infoData.subUnitIdx);
				}
				return result;
			}

			/**
			 * Only tabs already instantiated are updated here; the rest receive the new data from
			 * instantiateItem when they are created.
			 */
			public void setData(BaseInfoData infoData) {
				this.data = infoData;
				if (infoListFragment!=null)
					infoListFragment.setInfoData(infoData);
				if (wikivoyageFragment!=null)
					wikivoyageFragment.setURL(infoData.wikivoyageURL, infoData.getLoadingData());
				if (imageFragment!=null)
					imageFragment.setURL(infoData.googleImagesURL,infoData.getLoadingData());
				if (wikipediaFragment!=null)
					wikipediaFragment.setURL(infoData.wikipediaURL,infoData.getLoadingData());
				if (placeListFragment!=null)
					placeListFragment.setSubUnitIdx(infoData.countryIdx, infoData.subUnitIdx);

			}
		}


		/**
		 * Redraws the header from data and creates or updates the adapter. Views are looked up
		 * from rootView on every call, so this must run after onCreateView has inflated it.
		 */
		protected void showSubUnitData(final BaseInfoData data) {
			ImageView titleImageView = (ImageView) rootView.findViewById(R.id.info_title_image);
			TextView titleTextView = (TextView) rootView.findViewById(R.id.info_title);
			TextView countryTextView = (TextView) rootView.findViewById(R.id.info_country_subtitle);
			TextView subUnitTextView = (TextView) rootView.findViewById(R.id.info_subunit_subtitle);
			TextView countryAndUnionTextViewSeparator = (TextView) rootView.findViewById(R.id.info_subtitle_separator);

			titleTextView.setText(data.placeName);

			// Country and subunit are only shown for places and for subunits below country level
			// that have valid indices; a country is also a subunit (index 0)
			if ((data instanceof PlaceInfoData || data instanceof SubUnitInfoData && data.subUnitIdx > 0)
					&& data.countryIdx != -1 && data.subUnitIdx != -1) {

				// Reached for a place with valid indices, or for a subunit whose subUnitIdx is
				// above 0. Because && binds tighter than ||, a country (SubUnitInfoData with
				// subUnitIdx 0) takes the else branch and gets no country link.
				RLLogger.d(TAG, "INDEX in data.subUnitIdx>0");
				SpannableString content = new SpannableString(data.countryName);
				content.setSpan(new UnderlineSpan(), 0, data.countryName.length(), 0);
				countryTextView.setText(content);
				countryTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RLLogger.d(TAG, "INDEX in CountryView: " +data.countryIdx + " " + data.subUnitIdx);
						Intent intent = new Intent(getActivity().getApplicationContext(), SubUnitInfo.class);
						// The link opens the country itself: subunit index 0 and id 0L.
						SubUnitSearchData localInputData = new SubUnitSearchData(data.countryName,data.countryIdx, 0, 0L);
						intent.putExtra(INPUT_DATA, localInputData);
						startActivity(intent);
					}});

				//if it's a place within a subunit
				if (data instanceof PlaceInfoData && data.subUnitIdx > 0) {

					RLLogger.d(TAG, "INDEX in data instanceof PlaceInfoData");
					//the subunit is only displayed if the country's unions are active

					if (PlacesBeenApp.getInstance().getUnionDataHelper().isActive(data.countryIdx)) {

						RLLogger.d(TAG, "INDEX in data isActive");

						if (data.subUnitName.isEmpty()) {
							// An empty subunit name is filled from the country table and written
							// back into data, so the click handler below and later draws reuse it.
							data.subUnitName = PlacesBeenApp.getInstance().getCountries()[data.countryIdx].getSubUnit(data.subUnitIdx).getName();
						}
						SpannableString content2 = new SpannableString(data.subUnitName);
						content2.setSpan(new UnderlineSpan(), 0, data.subUnitName.length(), 0);
						countryAndUnionTextViewSeparator.setVisibility(View.VISIBLE);
						subUnitTextView.setText(content2);
						subUnitTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								RLLogger.d(TAG, "INDEX in CountryView: " +data.countryIdx + " " + data.subUnitIdx);
								Intent intent = new Intent(getActivity().getApplicationContext(), SubUnitInfo.class);
								// The link opens the subunit the place lies in, under the same
								// country index.
								SubUnitSearchData localInputData = new SubUnitSearchData(data.subUnitName,data.countryIdx, data.subUnitIdx, 0L);
								intent.putExtra(INPUT_DATA, localInputData);
								startActivity(intent);

							}
						});
					} else {
						RLLogger.d(TAG, "INDEX in data not isActive");
						// INVISIBLE hides the separator but keeps its layout space.
						countryAndUnionTextViewSeparator.setVisibility(View.INVISIBLE);
						subUnitTextView.setText("");
						subUnitTextView.setOnClickListener(null);
					}


				} else {
					RLLogger.d(TAG, "INDEX in not data instanceof PlaceInfoData");
					//if it's not a place within a subunit then data.subUnitIdx is not bound
					countryAndUnionTextViewSeparator.setVisibility(View.INVISIBLE);
					subUnitTextView.setText("");
					subUnitTextView.setOnClickListener(null);
				}
			} else {
				//without valid information about the place nothing can be shown
				RLLogger.d(TAG, "INDEX in data.subUnitIdx<0");
				countryTextView.setText("");
				countryTextView.setOnClickListener(null);
				countryAndUnionTextViewSeparator.setVisibility(View.INVISIBLE);
				subUnitTextView.setText("");
				subUnitTextView.setOnClickListener(null);
			}
			// The image is loaded only when a URL is set; otherwise the image view keeps what it
			// showed before.
			if (!"".equals(data.subUnitImageURL)) {

				com.bumptech.glide.Glide.
						with(this)
						.load(Uri.parse(data.subUnitImageURL))
						.placeholder(R.drawable.subunitbackground)
						.dontAnimate()
						.centerCrop()
						.into(titleImageView);
			}

			PlaceIcon placeIcon = (PlaceIcon) rootView.findViewById(R.id.place_icon_view);
			placeIcon.setSubUnit(data.getSearchData());
			// The adapter is created once per fragment instance, with the activity's support
			// FragmentManager; later calls only push new data into it.
			if (mAdapter == null) {
				RLLogger.d(TAG, "create MyAdapter");
				mAdapter = new MyAdapter(((BaseActivity)getActivity()).getSupportFragmentManager(), data);
				final ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
				pager.setAdapter(mAdapter);
			}
			else {
				RLLogger.d(TAG, "update MyAdapter");
				mAdapter.setData(data);
			}
		}


	}
}
