/*
 * Shows the details of one place or sub-unit as a vertical list of cards in a RecyclerView.
 * setInfoData copies the incoming data into infoData. getDataCards turns that data into an array
 * of card models: a marking card, then an optional capital card and an optional weather card.
 * CardListAdapter creates one card view per card kind and binds each model to it. infoData
 * survives recreation through the saved-instance bundle. While the fragment is resumed it observes
 * the visited list and the place activity list, and redraws the card at position 0 when either one
 * changes.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class InfoListFragment extends Fragment implements Observer{
    public static String INFO_DATA = "info_data";
    public static String LIST_TYPE = "list_type";

    /**
     * Card kinds; each card model stores one in cardKind, and the adapter uses that value directly
     * as the RecyclerView view type.
     */
    public static int FULL_IMAGE = 0;
    public static int MARKING = 1;
    public static int WEATHER = 2;

    /**
     * Common part of every card model; getDataCards fills loading from getLoadingData for the
     * capital and weather cards and always passes false for the marking card.
     */
    public class CardDataBase{
        public int cardKind;
        public boolean loading;
        CardDataBase(int kind, boolean loading){
            cardKind = kind;
            this.loading = loading;
        }
    }

    public class CapitalCardData extends CardDataBase{
        public String imageUrl;
        public String title;
        public String category;
        public String timeZone;
        public PlaceSearchData capitalData;
        CapitalCardData(String imageUrl, String category, PlaceSearchData capital,
                        String timeZone, boolean loading){
            super(FULL_IMAGE, loading);
            capitalData = capital;
            this.imageUrl = imageUrl;
            this.category = category;
            title = capital.name;
            this.timeZone = timeZone;

        }
    }

    /**
     * Holds the daily weather series exactly as given by the info data; the lists are assigned by
     * reference.
     */
    public class WeatherCardData extends CardDataBase{
        public List<Long> maxTemp;
        public List<Long> minTemp;
        public List<Double> percipitation;
        public List<Long> precipProb;
        public String name;
        WeatherCardData(String name, List<Long> maxTemp, List<Long> minTemp,
                        List<Double> percipitation, List<Long> precipProb, boolean loading){
            super(WEATHER, loading);
            this.name = name;
            this.maxTemp = maxTemp;
            this.minTemp = minTemp;
            this.percipitation = percipitation;
            this.precipProb = precipProb;
        }

    }

    /**
     * Wraps the info data for the marking card and reads or writes the user's activity for it;
     * sub-units go through the visited list, places through PlacesActivityList.
     */
    public class MarkingCardData extends CardDataBase{

        MarkingCardData(BaseInfoData info, boolean loading){
            super(MARKING, loading);
            data = info;
        }

        private BaseInfoData data;

         String getName(){
            return data.placeName;
        }
         int getCountryIdx(){
            return data.countryIdx;
        }
         int getActivity(){
            if(data instanceof SubUnitInfoData){
                return PlacesBeenApp.getInstance().getVisitedList().getSubUnitActivity(
                        data.countryIdx, data.subUnitIdx);
            }
            else if(data instanceof PlaceInfoData){
                ActivityData activity = PlacesActivityList.getInstance().getPlaceActivity(data.placeId);
                if(activity != null){
                    return activity.getActivity();
                }
                else{
                    // A place with no stored activity, and data of any other type, both yield 104.
                    return 104;
                }
            }
            return 104;
        }
         boolean isChangeable(){
            if(data instanceof SubUnitInfoData){
                Country[] countries = PlacesBeenApp.getInstance().getCountries
                        ();
                // Only the first sub-unit of a country with more than one sub-unit is fixed: with
                // 3 sub-units, subUnitIdx 0 gives false and subUnitIdx 2 gives true, while a
                // country with one sub-unit is always changeable.
                if(countries[data.countryIdx].getNrSubUnits() > 1 && data
                        .subUnitIdx == 0){
                    return false;
                }
                else{
                    return true;
                }
            }
            else if(data instanceof PlaceInfoData){
                return true;
            }
            return true;
        }

         /**
          * Writes to the same store that getActivity reads, so the next bind shows the new value.
          * For places, the sub-unit index is first converted with
          * PlaceActivityData.getSubUnitIndex before the record is built. Data of other types is
          * ignored.
          */
         void updateActivity(int newActivity){
            if(data instanceof SubUnitInfoData){
                PlacesBeenApp.getInstance().getVisitedList().updateVisitedCountry
                        (data.countryIdx, data.subUnitIdx, newActivity, true);
            }
            else if(data instanceof PlaceInfoData){
                int subUnitIndex = PlaceActivityData.getSubUnitIndex(
                        data.countryIdx, data.subUnitIdx);
                PlaceActivityData newData = new  PlaceActivityData(newActivity,
                        data.countryIdx, subUnitIndex, data.placeId);
                        PlacesActivityList.getInstance().updatePlaceActivity(newData);
            }
        }
    }

    /**
     * setCardData must be called before the adapter is attached, because getItemCount reads
     * dataSet.length without a null check.
     */
    public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public View cardView;
            public ViewHolder(View item) {
                super(item);
                cardView = item;
            }
        }

        private Context context;
        private CardDataBase[] dataSet;

        /**
         * Only the most recently created holder of each kind is kept, and destroy uses only the
         * capital one.
         */
        private ViewHolder markingCardHolder = null;
        private ViewHolder capitalsCardHolder = null;
        private ViewHolder weatherCardHolder = null;

        public CardListAdapter(Context c) {
            context = c;
        }

        public void destroy(){
            if(capitalsCardHolder != null) {
                ((CapitalCardView) capitalsCardHolder.cardView).destroy();
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.length;
        }

        @Override
        public int getItemViewType(int position) {
            return dataSet[position].cardKind;
        }
        
        public void setCardData(CardDataBase[] data){
            dataSet = data;
        }
        
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position){
            // Each cast must match the view class that onCreateViewHolder built for the same view
            // type, or binding throws ClassCastException.
            if(dataSet[position].cardKind == MARKING){
                final MarkingCardData data = (MarkingCardData) dataSet[position];
                final MarkingCardView view = (MarkingCardView)holder.cardView;
                view.setData(data);
            }
            else if(dataSet[position].cardKind == FULL_IMAGE){
                final CapitalCardData data = (CapitalCardData) dataSet[position];
                ((CapitalCardView)holder.cardView).setData(R.drawable.capitalbackground,
                        data);
            }
            else if(dataSet[position].cardKind == WEATHER){
                final WeatherCardData data = (WeatherCardData) dataSet[position];
                ((WeatherCardView)holder.cardView).setData(data);
            }
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == MARKING) {
                MarkingCardView v =
                        new MarkingCardView(context);
                markingCardHolder = new ViewHolder(v);
                return markingCardHolder;
            }

            else if(viewType == FULL_IMAGE){
                CapitalCardView v =
                        new CapitalCardView(context);
                capitalsCardHolder = new ViewHolder(v);
                return capitalsCardHolder;
            }

            else if(viewType == WEATHER){
                WeatherCardView v = new WeatherCardView(context);
                weatherCardHolder = new ViewHolder(v);
                return weatherCardHolder;
            }
            // Unknown view types give null; every card built by getDataCards uses one of the three
            // kinds handled above.
            return null;
        }

    }

    static final String TAG = "PB-InfoListFragment";
    /**
     * Bundle key under which infoData is saved and restored.
     */
    private String INFO_DATA_NAME = "info_data_name";
    @BindView(R.id.info_card_recycleview) RecyclerView cardListRecyclerView;
    private BaseInfoData infoData = null;
    private CardListAdapter cardListAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
        View view = inflater.inflate(R.layout.fragment_info_list, container, false);
        ButterKnife.bind(this, view);

        cardListRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        cardListRecyclerView.setLayoutManager(linearLayoutManager);

        RLLogger.d(TAG, "onCreateView");
        // A recreated fragment takes the data saved in onSaveInstanceState, unless setInfoData
        // has already given it newer data.
        if(infoData == null && bundle != null){
            infoData = (BaseInfoData) bundle.getSerializable(INFO_DATA_NAME);
        }
        createCards(infoData);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisible){
        super.setUserVisibleHint( isVisible );

        if(isVisible){
            publishScreenViewEvent();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        publishScreenViewEvent();
        // Observers are added here and removed in onPause, so update runs only while resumed;
        // position 0 is refreshed now too, because activities may have changed while paused.
        PlacesBeenApp.getInstance().getVisitedList().addObserver(this);
        PlacesActivityList.getInstance().addObserver(this);
        if(cardListAdapter != null){
            RLLogger.d(TAG, " onREsume calls notifyItemChanged");
            cardListAdapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        PlacesBeenApp.getInstance().getVisitedList().deleteObserver(this);
        PlacesActivityList.getInstance().deleteObserver(this);
    }

    private void publishScreenViewEvent() {
        // Only report the screen view if the fragment is visible and resumed
        if(getUserVisibleHint() && isResumed()) {
            PlacesBeenApp.getInstance().sendScreenView("InfoListFragment");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle bundle){
        RLLogger.d(TAG, "OnSaveINstanceState: "+infoData);
        // Saved so that a recreated fragment can restore it in onCreateView.
        bundle.putSerializable(INFO_DATA_NAME, infoData);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Builds the cards in a fixed order: marking, then capital, then weather. The size is counted
     * with the same two conditions used to fill the slots, so those conditions must stay
     * identical, or a slot stays null or the index runs past the end. E.g. a SubUnitInfoData with
     * capitalAvail true, weatherAvail false and not loading gives marking then capital; a loading
     * PlaceInfoData gives marking then weather. data must be non-null, since its fields are read
     * without a check.
     */
    private CardDataBase[] getDataCards(BaseInfoData data){
        int cardInProcess = 1;
        int countCards = 1;
        if(data instanceof SubUnitInfoData && (((SubUnitInfoData)data).capitalAvail
                || data.getLoadingData())){
            countCards += 1;
        }
        if(data.weatherAvail || data.getLoadingData()){
            countCards += 1;
        }
        RLLogger.d(TAG, "Count Cards: "+countCards);
        CardDataBase allCards[] = new CardDataBase[countCards];

        allCards[0] = new MarkingCardData(data, false);

        if(data instanceof SubUnitInfoData && (((SubUnitInfoData)data).capitalAvail
                || data.getLoadingData())) {
            PlaceSearchData capitalData;
            PlaceSearchData findCapitalData = PlacesDataHolder.getInstance().getPlaceById(
                    ((SubUnitInfoData) data).capitalId);

            // When the places holder does not know the capital id, a minimal PlaceSearchData is
            // built from the names and indices in data, with the fixed values 0.0, 0.0, 0L and -1
            // for the remaining fields.
            if(findCapitalData != null){
                capitalData = findCapitalData;
            }
            else {
                capitalData = new PlaceSearchData(Long.valueOf(((SubUnitInfoData) data).capitalId),
                        ((SubUnitInfoData) data).capitalName,
                        data.countryIdx, data.countryName,
                        data.subUnitIdx, data.subUnitName,
                        0.0, 0.0, 0L, -1);
            }
            allCards[cardInProcess++] = new CapitalCardData("", "Capital", capitalData,
                    data.timeZone, data.getLoadingData());
        }
        if(data.weatherAvail || data.getLoadingData()) {
            RLLogger.d(TAG, "data: "+data.toString());
            String dataString = data.placeName;
            // The weather card takes the capital's name when the sub-unit has a capital, and
            // otherwise the place name, including while loading without a capital.
            if(data instanceof SubUnitInfoData && ((SubUnitInfoData) data).capitalAvail){
                dataString = ((SubUnitInfoData) data).capitalName;
            }

            allCards[cardInProcess++] = new WeatherCardData(dataString,
                    data.maxTemp, data.minTemp,
                    data.percipitation, data.precipProb, data.getLoadingData());
        }
        RLLogger.d(TAG, "cardInProcess: "+cardInProcess);
        return allCards;
    }

    /**
     * Builds the cards from the infoData field, not from the parameter. Before onCreateView has
     * made the adapter, new data is only kept in infoData and is shown later by createCards.
     */
    private void  updateCards(BaseInfoData data){
        RLLogger.d(TAG, "updateCards");
        CardDataBase allCards[] = getDataCards(infoData);
        if(cardListAdapter != null) {
            cardListAdapter.setCardData(allCards);
            cardListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reuses the adapter across view recreation and attaches it to the newly inflated
     * RecyclerView; card data is set before setAdapter because getItemCount reads it.
     */
    private void createCards(BaseInfoData data){
        RLLogger.d(TAG, "createCards: "+data);
        CardDataBase allCards[] = getDataCards(data);

        if(cardListAdapter == null) {
            cardListAdapter = new CardListAdapter(getActivity());
        }
        RLLogger.d(TAG, "1");
        cardListAdapter.setCardData(allCards);
        RLLogger.d(TAG, "2");
        cardListAdapter.notifyDataSetChanged();
        RLLogger.d(TAG, "3");
        cardListRecyclerView.setAdapter(cardListAdapter);
        RLLogger.d(TAG, "4");
    }

    /**
     * Stores a new object built by the copy constructor of the matching subclass; data of any
     * other type leaves infoData unchanged, but the cards are still rebuilt from it.
     */
    public void setInfoData(BaseInfoData data){
        RLLogger.d(TAG, "setInfoData: "+data);
        if(data instanceof PlaceInfoData){
            infoData = new PlaceInfoData((PlaceInfoData)data);
        }
        else if(data instanceof SubUnitInfoData){
            infoData = new SubUnitInfoData((SubUnitInfoData)data);
        }
        updateCards(infoData);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Calls destroy on the capital card view if the adapter ever created one.
        if(cardListAdapter != null){
            cardListAdapter.destroy();
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        if(cardListAdapter != null) {
            RLLogger.d(TAG, " onREsume calls notifyItemChanged");
            cardListAdapter.notifyItemChanged(0);
        }
    }
}
