/*
 * Wraps a generated client for a remote places API in one eagerly created instance and exposes
 * each endpoint as an RxJava Observable, plus one blocking name search. Each observable builds a
 * request from the shared cbAPI client and runs it synchronously with execute() inside subscribe,
 * so the network work happens on whatever scheduler the caller subscribes on. Responses are merged
 * into a caller-supplied PlaceInfoData or SubUnitInfoData, converted into PlaceSearchData lists,
 * added to the shared PlacesDataHolder, or reduced to a count, a confirmation flag or
 * id/popularity pairs. Failures are logged and, depending on the method, end the stream empty,
 * with onError, or with a false value. The observables are cold: nothing is sent until
 * subscription, and each new subscription repeats the request.
 */
package com.norvator.countriesbeen;

import android.util.Pair;

import com.google.api.client.extensions.android.http.AndroidHttp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import none.countriesbeenapi.Countriesbeenapi;
import none.countriesbeenapi.model.CountriesBeenApiConfirmData;
import none.countriesbeenapi.model.CountriesBeenApiPlaceData;
import none.countriesbeenapi.model.CountriesBeenApiPlacesUpdateData;
import none.countriesbeenapi.model.CountriesBeenApiPlacesUpdateDataCollection;
import none.countriesbeenapi.model.CountriesBeenApiSubUnitData;
import none.countriesbeenapi.model.CountriesBeenApiWeatherData;
import none.countriesbeenapi.model.PlacesSearchDataPlaceSearchDataCollection;
import none.countriesbeenapi.model.PlacesSearchDataPlacesSearchData;

/**
 * Holds one shared client, cbAPI, built once in the private constructor; every request method goes
 * through it, and the methods keep no other state of their own between calls.
 */
public class ApiHelper
{
    /**
     * Log tag passed to every RLLogger call in this class; it is package-private, so other classes
     * in the package can read it too.
     */
    static final String TAG = "PB-ApiHelper";

    /**
     * Event category sent with PlacesBeenApp.sendEvent when the level-based location query fails
     * with an IOException.
     */
    private static String ANALYTICS_CATEGORY = "ApiHelper";

    /**
     * Created during class initialisation, so the constructor, and with it the system-property
     * lookup, runs once per process before getInstance first returns.
     */
    private static ApiHelper ourInstance = new ApiHelper();

    /**
     * Generated API client shared by all requests; it is assigned only in the constructor, so it
     * is already built whenever getInstance hands out the instance.
     */
    private Countriesbeenapi cbAPI = null;

    private ApiHelper()
    {
        // The root URL can be overridden through the countriesbeen.api.url system property; it
        // must be set before this class is first loaded, because the lookup happens only in the
        // constructor of the eager singleton.
        String rootUrl = System.getProperty("countriesbeen.api.url", "https://api.example/_ah/api/");

        RLLogger.d(TAG, "rootURL: " + rootUrl);

        // Builds the client with the Android-compatible HTTP transport and JSON factory; the third
        // argument, the request initializer, is null, so no per-request initializer is applied to
        // outgoing requests.
        cbAPI = new Countriesbeenapi.Builder(AndroidHttp.newCompatibleTransport(), new com.google.api.client.extensions.android.json.AndroidJsonFactory(), null)
            .setRootUrl(rootUrl)
            .build();
    }

    /**
     * Returns the single instance; no lazy creation or locking is needed because the field is set
     * during class initialisation.
     */
    public static ApiHelper getInstance()
    {
        return ourInstance;
    }

    /**
     * Fills the caller's PlaceInfoData in place from the place endpoint and emits that same
     * object, so the subscriber and any other holder of tmpData see the merged values. Each
     * subscription resets tmpData and repeats the request.
     */
    Observable<PlaceInfoData> createPlaceDownloadObservable(final PlaceInfoData tmpData)
    {
        return Observable.create(new ObservableOnSubscribe<PlaceInfoData>()
        {
            @Override
            public void subscribe(ObservableEmitter<PlaceInfoData> emitter) throws Exception
            {
                RLLogger.d(TAG,"in subscribe");
                // Runs before the local copies below are taken, so any remote field that comes
                // back empty falls back to whatever value tmpData holds after this call.
                tmpData.setDefaultValues();

                try
                {
                    Countriesbeenapi.GetPlaceDataById getPlaceData = cbAPI.getPlaceDataById();

                    RLLogger.d(TAG, "PlaceId: " + tmpData.placeId);

                    getPlaceData.setPlaceID(tmpData.placeId);

                    // execute() blocks the subscribing thread until the response arrives or an
                    // IOException is thrown.
                    final CountriesBeenApiPlaceData remotePlace = getPlaceData.execute();

                    RLLogger.d(TAG, remotePlace.getName() + " " + remotePlace.getTimeZone() +
                            " " + remotePlace.getSubUnitIdx() + " " + remotePlace.getIconURL() +
                                " " + remotePlace.getWikipediaURL() + " " + remotePlace.getWikivoyageURL());

                    // The local copies start from tmpData's current values and each is replaced
                    // below only when the server sends a non-empty string, so an empty remote
                    // field never overwrites a value; a remote time zone of "" leaves timeZone as
                    // tmpData.timeZone.
                    String placeName = tmpData.placeName;
                    String imageURL = tmpData.subUnitImageURL;
                    String iconURL = tmpData.flagImageURL;
                    String wikipediaURL = tmpData.wikipediaURL;
                    String wikivoyageURL = tmpData.wikivoyageURL;

                    String timeZone = tmpData.timeZone;

                    if(!remotePlace.getName().equals(""))
                    {
                        placeName = remotePlace.getName();
                    }

                    // The server marks a missing index with -1; any other value replaces the local
                    // index. The Long is narrowed with intValue(), which keeps only the low 32
                    // bits of a value outside int range.
                    int countryIdx = tmpData.countryIdx;
                    if(remotePlace.getCountryIdx() != -1L)
                    {
                        countryIdx = remotePlace.getCountryIdx().intValue();
                    }

                    // Same -1 rule as countryIdx: a remote subunit index of 3 replaces the local
                    // one, while -1 keeps tmpData.subUnitIdx.
                    int subUnitIdx = tmpData.subUnitIdx;
                    if(remotePlace.getSubUnitIdx() != -1L)
                    {
                        subUnitIdx = remotePlace.getSubUnitIdx().intValue();
                    }

                    if(!remotePlace.getImageURL().equals(""))
                    {
                        imageURL = remotePlace.getImageURL();
                    }
                    if(!remotePlace.getIconURL().equals(""))
                    {
                        iconURL = remotePlace.getIconURL();
                    }
                    if(!remotePlace.getWikipediaURL().equals(""))
                    {
                        wikipediaURL = remotePlace.getWikipediaURL();
                    }
                    if(!remotePlace.getWikivoyageURL().equals(""))
                    {
                        wikivoyageURL = remotePlace.getWikivoyageURL();
                    }
                    if(!remotePlace.getTimeZone().equals(""))
                    {
                        timeZone = remotePlace.getTimeZone();
                    }

                    // A mismatching id from the server is only logged; processing continues, and
                    // setBaseData below is still given tmpData's own placeId.
                    long placeId = tmpData.placeId;
                    if(remotePlace.getPlaceID() != placeId)
                    {
                        RLLogger.e(TAG, "placeIds are not the same FAILED");
                    }

                    // Names come from the app's local country table indexed by the merged
                    // countryIdx, so that index must lie within the array. A subunit name is
                    // looked up only when the country has more than one subunit; a country with
                    // exactly one leaves subUnitName empty.
                    String subUnitName = "";
                    if(PlacesBeenApp.getInstance().getCountries()[countryIdx].getNrSubUnits() > 1)
                    {
                        subUnitName = PlacesBeenApp.getInstance().getCountries()[countryIdx].getSubUnit(subUnitIdx).getName();
                    }
                    // The name of subunit 0 is taken as the country name, whatever subUnitIdx is.
                    String countryName = PlacesBeenApp.getInstance().getCountries()[countryIdx].getSubUnit(0).getName();

                    // The next line reads tmpData.placeName, subUnitName and countryName rather
                    // than the local variables, so the background image URL depends on what
                    // setBaseData stores from the merged names passed here; swapping the two calls
                    // would change which names the URL is built from.
                    tmpData.setBaseData(tmpData.placeId, countryIdx, subUnitIdx, placeName, countryName, subUnitName);
                    tmpData.setOnlineData(imageURL, iconURL, wikipediaURL, wikivoyageURL, ImagesActivity.getURL(tmpData.placeName, tmpData.subUnitName, tmpData.countryName), timeZone);

                    // load weather data
                    if(remotePlace.getHasWeather())
                    {
                        CountriesBeenApiWeatherData weatherData = remotePlace.getWeatherData();
                        // Weather is applied only when the server flags it and all four series are
                        // non-null with exactly 12 entries each; a response with, say, 11 maximum
                        // temperatures skips setWeather rather than storing a partial set.
                        if(weatherData.getMaxTemperatureData() != null && weatherData.getMaxTemperatureData().size() == 12 &&
                            weatherData.getMinTemperatureData() != null && weatherData.getMinTemperatureData().size() == 12 &&
                                weatherData.getPrecipitationData() != null && weatherData.getPrecipitationData().size() == 12 &&
                                    weatherData.getPrecipProbData() != null && weatherData.getPrecipProbData().size() == 12)
                        {
                            tmpData.setWeather(weatherData.getMaxTemperatureData(), weatherData.getMinTemperatureData(), weatherData.getPrecipitationData(), weatherData.getPrecipProbData());
                        }
                    }
                    // Cleared only on the success path; when execute() throws an IOException this
                    // line is not reached.
                    tmpData.setLoadingData(false);

                    // The disposal check keeps items away from a subscriber that has already
                    // disposed; on success exactly one item is emitted, followed by completion.
                    if(!emitter.isDisposed())
                    {
                        emitter.onNext(tmpData);
                        emitter.onComplete();
                    }
                }
                catch (IOException e)
                {
                    // On an IOException the stream completes without emitting, so a subscriber
                    // sees neither the filled object nor an error. Exceptions other than
                    // IOException escape subscribe, Observable.create delivers them as onError,
                    // and the cancellable below is then never registered.
                    RLLogger.e(TAG, e.getMessage());
                    if(!emitter.isDisposed())
                    {
                        emitter.onComplete();
                    }
                }

                // Registered only after the request has finished, so it cannot stop a running
                // execute(); here it only logs.
                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                    }
                });
            }
        });
    }

    /**
     * Fills the caller's SubUnitInfoData in place from the subunit endpoint, addressed by country
     * and subunit index, and emits that same object; like the place download, it resets tmpData on
     * each subscription and merges only non-empty remote values.
     */
    Observable<SubUnitInfoData> createSubUnitDownloadObservable(final SubUnitInfoData tmpData)
    {
        return Observable.create(new ObservableOnSubscribe<SubUnitInfoData>()
        {
            @Override
            public void subscribe(ObservableEmitter<SubUnitInfoData> emitter) throws Exception
            {
                RLLogger.d(TAG,"in subscribe");
                tmpData.setDefaultValues();

                try
                {
                    Countriesbeenapi.GetSubUnitData getSubUnitData = cbAPI.getSubUnitData();

                    RLLogger.d(TAG, "INDEX: " + tmpData.countryIdx + " " + tmpData.subUnitIdx);

                    getSubUnitData.setSubUnitIdx(new Long(tmpData.subUnitIdx));
                    getSubUnitData.setCountryIdx(new Long(tmpData.countryIdx));

                    final CountriesBeenApiSubUnitData remoteSubUnit = getSubUnitData.execute();

                    RLLogger.d(TAG, remoteSubUnit.getCapital() + " " + remoteSubUnit.getCapitalTimeZone() + " " +
                            remoteSubUnit.getSubUnitImageURL() + " " + remoteSubUnit.getSubUnitFlagURL() +
                                " " + remoteSubUnit.getWikipediaURL() + " " + remoteSubUnit.getWikivoyageURL());

                    // As in the place download, these copies are replaced only by non-empty remote
                    // strings.
                    String capitalName = tmpData.capitalName;
                    String imageURL = tmpData.subUnitImageURL;
                    String iconURL = tmpData.flagImageURL;
                    String wikipediaURL = tmpData.wikipediaURL;
                    String wikivoyageURL = tmpData.wikivoyageURL;

                    String timeZone = tmpData.timeZone;

                    // Capital name and time zone are merged first because setCapital below takes
                    // both; a remote time zone of "" leaves the capital with tmpData.timeZone.
                    if(!remoteSubUnit.getCapital().equals(""))
                    {
                        capitalName = remoteSubUnit.getCapital();
                    }

                    if(!remoteSubUnit.getCapitalTimeZone().equals(""))
                    {
                        timeZone = remoteSubUnit.getCapitalTimeZone();
                    }

                    // A capital is stored only when the server sends an id of 0 or more; with -1
                    // setCapital is skipped, so the merged capitalName is not stored at all, while
                    // the merged time zone still reaches setOnlineData below.
                    if(remoteSubUnit.getCapitalID() > -1L)
                    {
                        long capitalID = remoteSubUnit.getCapitalID();
                        tmpData.setCapital(capitalID, capitalName, timeZone);
                    }

                    if(!remoteSubUnit.getSubUnitImageURL().equals(""))
                    {
                        imageURL = remoteSubUnit.getSubUnitImageURL();
                    }
                    if(!remoteSubUnit.getSubUnitFlagURL().equals(""))
                    {
                        iconURL = remoteSubUnit.getSubUnitFlagURL();
                    }
                    if(!remoteSubUnit.getWikipediaURL().equals(""))
                    {
                        wikipediaURL = remoteSubUnit.getWikipediaURL();
                    }
                    if(!remoteSubUnit.getWikivoyageURL().equals(""))
                    {
                        wikivoyageURL = remoteSubUnit.getWikivoyageURL();
                    }

                    // Index 0 is treated as the country level: for subUnitIdx 0 the image URL is
                    // built from an empty subunit name and the country name, and for 2 from the
                    // subunit and country names already held by tmpData.
                    String backgroundImageUrl = tmpData.subUnitIdx > 0 ?
                            ImagesActivity.getURL(tmpData.subUnitName, tmpData.countryName) : ImagesActivity.getURL("", tmpData.countryName);

                    tmpData.setOnlineData(imageURL, iconURL, wikipediaURL, wikivoyageURL, backgroundImageUrl, timeZone);

                    // load weather data
                    if(remoteSubUnit.getHasWeather())
                    {
                        CountriesBeenApiWeatherData weatherData = remoteSubUnit.getWeatherData();
                        // Same rule as for places: all four weather series must be non-null with
                        // exactly 12 entries before setWeather is called.
                        if(weatherData.getMaxTemperatureData() != null && weatherData.getMaxTemperatureData().size() == 12 &&
                                weatherData.getMinTemperatureData() != null && weatherData.getMinTemperatureData().size() == 12 &&
                                    weatherData.getPrecipitationData() != null && weatherData.getPrecipitationData().size() == 12 &&
                                        weatherData.getPrecipProbData() != null && weatherData.getPrecipProbData().size() == 12)
                        {
                            tmpData.setWeather(weatherData.getMaxTemperatureData(), weatherData.getMinTemperatureData(), weatherData.getPrecipitationData(), weatherData.getPrecipProbData());
                        }
                    }
                    // Not reached on IOException, as in the place download.
                    tmpData.setLoadingData(false);

                    if(!emitter.isDisposed())
                    {
                        emitter.onNext(tmpData);
                        emitter.onComplete();
                    }
                }
                catch (IOException e)
                {
                    RLLogger.e(TAG, e.getMessage());
                    if(!emitter.isDisposed())
                    {
                        // Unlike the other download methods, this one passes the IOException to
                        // emitter.onError() before completing.
                        emitter.onError(e);
                        emitter.onComplete();
                    }
                }

                // Registered after the work has finished; it only logs and does not touch the
                // request.
                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                    }
                });
            }
        });
    }

    /**
     * This loads the popular places online for the specified subUnit Idx
     */
    Observable<List<PlaceSearchData>> createPlaceForSubUnitObservable(final int countryIdx, final int subUnitIdx)
    {
        // The list is built locally and emitted whole; when the server returns no place list, an
        // empty list is still emitted, so a missing result and a subunit without popular places
        // look the same to the subscriber.
        return Observable.create(new ObservableOnSubscribe<List<PlaceSearchData>>()
        {
            @Override
            public void subscribe(ObservableEmitter<List<PlaceSearchData>> emitter)
            throws Exception
            {
                List<PlaceSearchData> remoteData = new ArrayList<>();

                try
                {
                    Countriesbeenapi.GetPopularPlacesPerSubUnit getPopularPlacesLocal =
                            cbAPI.getPopularPlacesPerSubUnit();

                    getPopularPlacesLocal.setCountryIdx(new Long(countryIdx));

                    getPopularPlacesLocal.setSubUnitIdx(new Long(subUnitIdx));

                    RLLogger.d(TAG, "getPopularPlacesPerSubUnit execute");
                    PlacesSearchDataPlaceSearchDataCollection result = getPopularPlacesLocal.execute();

                    final List<PlacesSearchDataPlacesSearchData> remotePlaces = result.getPlaces();

                    if(remotePlaces != null)
                    {
                        RLLogger.d(TAG, "getPopularPlacesPerSubUnit remotePlaces size: " + remotePlaces.size());
                        // Each remote entry is copied into a PlaceSearchData with level -1, and
                        // the Long indices are narrowed with intValue().
                        for(PlacesSearchDataPlacesSearchData tmpPlace : remotePlaces)
                        {
                            PlaceSearchData tmpEntry = new PlaceSearchData(tmpPlace.getPlaceID(), tmpPlace.getPlaceName(),
                                    tmpPlace.getCountryIdx().intValue(), tmpPlace.getCountryName(), tmpPlace.getSubUnitIdx().intValue(),
                                    tmpPlace.getSubUnitName(), tmpPlace.getLongitude(), tmpPlace.getLatitude(), tmpPlace.getPopularity(), -1);
                            remoteData.add(tmpEntry);
                        }
                    }

                    if(!emitter.isDisposed())
                    {
                        emitter.onNext(remoteData);
                        emitter.onComplete();
                    }

                }
                catch (IOException e)
                {
                    // On IOException the stream completes without a list, which a subscriber can
                    // tell apart from the empty list sent for a missing result.
                    RLLogger.e(TAG, "Error getPopularPlacesPerSubUnit: " + e.getMessage());
                    if(!emitter.isDisposed())
                    {
                        emitter.onComplete();
                    }
                }

                // Besides logging, this cancellable calls onComplete, but only while the emitter
                // is not yet disposed.
                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                        if(!emitter.isDisposed())
                        {
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * This loads the places online around the given location and adds them to the PlacesDataHolder
     */
    Observable<Integer> createPlaceFromLocationObservable(final float latitude, final float longitude, final Long radius)
    {
        // Unlike the subunit query, this stores the places in the shared PlacesDataHolder itself
        // and emits only how many were handed over, so subscribers read the places from the holder
        // after receiving the count.
        return Observable.create(new ObservableOnSubscribe<Integer>()
        {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter)
            throws Exception
            {
                List<PlaceSearchData> remoteData = new ArrayList<>();

                try
                {
                    Countriesbeenapi.GetPlacesFromLocation getPlacesFromLocationLocal =
                        cbAPI.getPlacesFromLocation();
                    // The float coordinates are widened to double exactly, so 0.1f goes out as
                    // 0.10000000149011612, the float's own value, not 0.1.
                    getPlacesFromLocationLocal.setLatitude(new Float(latitude).doubleValue());
                    getPlacesFromLocationLocal.setLongitude(new Float(longitude).doubleValue());

                    // radius is passed through as the boxed Long the caller supplied, with no
                    // conversion or range check here.
                    getPlacesFromLocationLocal.setRadius(radius);

                    PlacesSearchDataPlaceSearchDataCollection result = getPlacesFromLocationLocal.execute();

                    RLLogger.d(TAG, "TEST ADDING running getPlacesFromLocation: " + latitude + " " + longitude + " " + radius);

                    final List<PlacesSearchDataPlacesSearchData> remotePlaces = result.getPlaces();

                    // nrPlaces stays 0 when the server sends no list; nothing is added to the
                    // holder in that case and 0 is emitted.
                    int nrPlaces = 0;
                    if(remotePlaces != null)
                    {
                        RLLogger.d(TAG, "TEST ADDING getPlacesFromLocation remotePlaces size: " + remotePlaces.size());
                        for(PlacesSearchDataPlacesSearchData tmpPlace : remotePlaces)
                        {
                            PlaceSearchData tmpEntry = new PlaceSearchData(tmpPlace.getPlaceID(), tmpPlace.getPlaceName(),
                                    tmpPlace.getCountryIdx().intValue(), tmpPlace.getCountryName(), tmpPlace.getSubUnitIdx().intValue(),
                                    tmpPlace.getSubUnitName(), tmpPlace.getLongitude(), tmpPlace.getLatitude(), tmpPlace.getPopularity(), -1);
                            remoteData.add(tmpEntry);
                        }
                        // The count is the size of the converted list handed to addPlaces, not a
                        // figure reported back by the holder.
                        nrPlaces = remoteData.size();

                        // addPlaces runs before onNext, so by the time the subscriber receives the
                        // count the places are already in the holder.
                        PlacesDataHolder.getInstance().addPlaces(remoteData);
                    }

                    if(!emitter.isDisposed())
                    {
                        emitter.onNext(nrPlaces);
                        emitter.onComplete();
                    }
                }
                catch (IOException e)
                {
                    // On IOException the stream completes without a count.
                    RLLogger.e(TAG, "ERRER: " + e.getMessage());
                    if(!emitter.isDisposed())
                    {
                        emitter.onComplete();
                    }
                }

                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                        if(!emitter.isDisposed())
                        {
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * This loads the places online for the given level and location and adds them to the PlacesDataHolder
     */
    Observable<Integer> createPlaceFromLocationObservableV2(final int level, final float latitude, final float longitude)
    {
        // Level-based variant of the location query: the request carries a level instead of a
        // radius, and every entry created here records that level rather than -1 before going into
        // the holder.
        return Observable.create(new ObservableOnSubscribe<Integer>()
        {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter)
                    throws Exception
            {
                List<PlaceSearchData> remoteData = new ArrayList<>();

                try
                {
                    Countriesbeenapi.GetPlacesFromLocationV2 getPlacesFromLocationLocal =
                            cbAPI.getPlacesFromLocationV2();
                    getPlacesFromLocationLocal.setLatitude(new Float(latitude).doubleValue());
                    getPlacesFromLocationLocal.setLongitude(new Float(longitude).doubleValue());

                    // level is widened from int to long for the request.
                    getPlacesFromLocationLocal.setLevel((long) level);

                    PlacesSearchDataPlaceSearchDataCollection result = getPlacesFromLocationLocal.execute();

                    final List<PlacesSearchDataPlacesSearchData> remotePlaces = result.getPlaces();

                    int nrPlaces = 0;
                    if(remotePlaces != null)
                    {
                        RLLogger.d(TAG, "TEST ADDING getPlacesFromLocation remotePlaces size: " + remotePlaces.size());
                        for(PlacesSearchDataPlacesSearchData tmpPlace : remotePlaces)
                        {
                            PlaceSearchData tmpEntry = new PlaceSearchData(tmpPlace.getPlaceID(), tmpPlace.getPlaceName(),
                                    tmpPlace.getCountryIdx().intValue(), tmpPlace.getCountryName(), tmpPlace.getSubUnitIdx().intValue(),
                                    tmpPlace.getSubUnitName(), tmpPlace.getLongitude(), tmpPlace.getLatitude(), tmpPlace.getPopularity(), level);
                            remoteData.add(tmpEntry);
                        }
                        nrPlaces = remoteData.size();

                        PlacesDataHolder.getInstance().addPlaces(remoteData);
                    }

                    if(!emitter.isDisposed())
                    {
                        emitter.onNext(nrPlaces);
                        emitter.onComplete();
                    }
                }
                catch (IOException e)
                {
                    RLLogger.e(TAG, "ERROR: " + e.getMessage());
                    // Besides the log entry, the failure is reported as an analytics event under
                    // ANALYTICS_CATEGORY with the exception's localized message.
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "SBL error", e.getLocalizedMessage());
                    if(!emitter.isDisposed())
                    {
                        // The IOException is passed to emitter.onError(), and onComplete() is not called
                        // here, unlike the other catch blocks in this class.
                        emitter.onError(e);
                    }

                }

                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                        if(!emitter.isDisposed())
                        {
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * This sets the visited status of a given placeId online
     */
    Observable<Boolean> setPlaceActivityObservable(final long placeId, final int newVisitedStatus, final int previousVisitedStatus)
    {
        // Sends a place's new and previous visited status, both cast from int to long, and emits
        // the server's confirmation flag; the previous value travels with the new one, so callers
        // pass the status the place had before the change.
        return Observable.create(new ObservableOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter)
                    throws Exception
            {
                try
                {
                    Countriesbeenapi.SetPlaceActivity setUpdatedValue = cbAPI.setPlaceActivity();
                    setUpdatedValue.setPlaceId(placeId);
                    setUpdatedValue.setNewValue((long)newVisitedStatus);

                    setUpdatedValue.setPreviousValue((long)previousVisitedStatus);

                    CountriesBeenApiConfirmData result = setUpdatedValue.execute();

                    // The emitted value is the server's added flag exactly as returned.
                    boolean confirmSetValue = result.getAdded();

                    if(!emitter.isDisposed())
                    {
                        emitter.onNext(confirmSetValue);
                        emitter.onComplete();
                    }
                }
                catch (IOException e)
                {
                    // On IOException nothing is emitted and the stream completes, so a subscriber
                    // waiting for true or false receives neither.
                    RLLogger.e(TAG, "ERRER: " + e.getMessage());
                    if(!emitter.isDisposed())
                    {
                        emitter.onComplete();
                    }
                }

                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                        if(!emitter.isDisposed())
                        {
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * This sets the visited status of a given subunit online
     */
    Observable<Boolean> setSubUnitActivityObservable(final int countryIdx, final int subUnitIdx,
                                                    final int newVisitedStatus, final int previousVisitedStatus)
    {
        // Subunit counterpart of setPlaceActivityObservable: the target is addressed by countryIdx
        // and subUnitIdx instead of a place id, with the same new/previous status pair and the
        // same emission rules.
        return Observable.create(new ObservableOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter)
                    throws Exception
            {
                try
                {
                    Countriesbeenapi.SetSubUnitActivity setUpdatedValue = cbAPI.setSubUnitActivity();
                    setUpdatedValue.setCountryIdx(new Long(countryIdx));
                    setUpdatedValue.setSubUnitIdx(new Long(subUnitIdx));
                    setUpdatedValue.setNewValue((long)newVisitedStatus);

                    setUpdatedValue.setPreviousValue((long)previousVisitedStatus);

                    CountriesBeenApiConfirmData result = setUpdatedValue.execute();

                    boolean confirmSetValue = result.getAdded();

                    if(!emitter.isDisposed())
                    {
                        emitter.onNext(confirmSetValue);
                        emitter.onComplete();
                    }
                }
                catch (IOException e)
                {
                    RLLogger.e(TAG, "ERRER: " + e.getMessage());
                    if(!emitter.isDisposed())
                    {
                        emitter.onComplete();
                    }
                }

                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                        if(!emitter.isDisposed())
                        {
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocking, non-Rx search by name that runs on the caller's thread and returns only after the
     * request finishes or fails. The result is never null: an IOException or a missing place list
     * gives an empty list, so the caller cannot tell a failure from no matches.
     */
    List<PlaceSearchData> getSearchData(String requestString, int countryIdx, int subUnitIdx, String searchMode)
    {
        List<PlaceSearchData> searchData = new ArrayList<>();
        try
        {
            // Timing logs divide elapsed nanoseconds by 1000*1000 to print whole milliseconds,
            // truncating, so 2,700,000 ns is logged as 2.
            long start = System.nanoTime();

            // perform remote query
            Countriesbeenapi.GetPlacesFromName getPlacesOnline = cbAPI.getPlacesFromName();

            RLLogger.d(TAG, "remoteData size: " + getPlacesOnline.size());

            // searchMode is sent as the request's kind and both indices are boxed to Long; none of
            // these values is checked here.
            getPlacesOnline.setKind(searchMode);
            getPlacesOnline.setName(requestString);
            getPlacesOnline.setCountryIdx(new Long(countryIdx));
            getPlacesOnline.setSubUnitIdx(new Long(subUnitIdx));

            RLLogger.d(TAG, "TESTTIME: setup online: " + ((System.nanoTime() - start) / (1000 * 1000)));

            // start is reset before each phase, so each TESTTIME line measures only setup, the
            // query, or the conversion.
            start = System.nanoTime();

            PlacesSearchDataPlaceSearchDataCollection result = getPlacesOnline.execute();

            RLLogger.d(TAG, "TESTTIME: query: " + ((System.nanoTime() - start) / (1000 * 1000)));

            start = System.nanoTime();

            final List<PlacesSearchDataPlacesSearchData> remotePlaces = result.getPlaces();

            if(remotePlaces != null)
            {
                RLLogger.d(TAG, "getPlacesFromName: remotePlaces size: " + remotePlaces.size());
                for(PlacesSearchDataPlacesSearchData tmpPlace : remotePlaces)
                {
                    // Each entry is converted with level -1, the same mapping the popular-place
                    // and id queries use.
                    PlaceSearchData tmpEntry = new PlaceSearchData(tmpPlace.getPlaceID(), tmpPlace.getPlaceName(),
                            tmpPlace.getCountryIdx().intValue(), tmpPlace.getCountryName(), tmpPlace.getSubUnitIdx().intValue(),
                            tmpPlace.getSubUnitName(), tmpPlace.getLongitude(), tmpPlace.getLatitude(), tmpPlace.getPopularity(), -1);
                    searchData.add(tmpEntry);
                }
            }

            RLLogger.d(TAG, "TESTTIME: post process: " + ((System.nanoTime() - start) / (1000 * 1000)));

        }
        catch (IOException e)
        {
            RLLogger.e(TAG, "Error getPlacesFromName: " + e.getMessage());
        }

        return searchData;
    }

    /**
     * This queries the server for the given place ids and stores the result in the
     * PlacesDataHolder
     */
    Observable<Integer> getSearchDataObservable(final List<Long> placeIds)
    {
        // Fetches the given place ids, converts the result, stores it in PlacesDataHolder and
        // emits how many entries were handed over; the id list is passed to the request as given.
        return Observable.create(new ObservableOnSubscribe<Integer>()
        {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter)
                    throws Exception
            {
                try
                {
                    // do query online for the ids specified
                    Countriesbeenapi.GetPlacesByIds getPlacesData =
                            cbAPI.getPlacesByIds();

                    getPlacesData.setPlaceIds(placeIds);

                    RLLogger.d(TAG, "performing getPlacesByIds: " + placeIds.size());

                    PlacesSearchDataPlaceSearchDataCollection result = getPlacesData.execute();
                    // A value is emitted only when both the response and its place list are
                    // non-null; without them the stream completes with no value.
                    if(result != null)
                    {
                        final List<PlacesSearchDataPlacesSearchData> remoteResult = result.getPlaces();

                        if(remoteResult != null)
                        {
                            // create the list of places and add it to the PlacesDataHolder
                            final List<PlaceSearchData> supportSearchData = new ArrayList<>();

                            for(PlacesSearchDataPlacesSearchData tmpPlace : remoteResult)
                            {
                                PlaceSearchData addSearchData = new PlaceSearchData(tmpPlace.getPlaceID(), tmpPlace.getPlaceName(),
                                        tmpPlace.getCountryIdx().intValue(), tmpPlace.getCountryName(), tmpPlace.getSubUnitIdx().intValue(),
                                            tmpPlace.getSubUnitName(), tmpPlace.getLongitude(), tmpPlace.getLatitude(), tmpPlace.getPopularity(), -1);

                                RLLogger.d(TAG, "TESTIDX adding: " + addSearchData.toString());

                                supportSearchData.add(addSearchData);
                            }

                            final int nrAdded = supportSearchData.size();

                            // The holder is updated before the count is emitted, so a subscriber
                            // reacting to onNext already finds these places there.
                            PlacesDataHolder.getInstance().addPlaces(supportSearchData);

                            if(!emitter.isDisposed())
                            {
                                emitter.onNext(nrAdded);
                                emitter.onComplete();
                            }
                        }
                    }
                    // After a successful emission the emitter has completed and counts as
                    // disposed, so this check skips a second onComplete; it only completes the
                    // stream when the result or its list was null.
                    if(!emitter.isDisposed())
                    {
                        emitter.onComplete();
                    }
                }
                catch (IOException e)
                {
                    RLLogger.e(TAG, "Error getPlacesByIds: " + e.getMessage());
                    if(!emitter.isDisposed())
                    {
                        // The IOException is forwarded as an error here, so subscribers need an
                        // error handler; RxJava treats an error without one as
                        // OnErrorNotImplementedException.
                        emitter.onError(e);
                    }
                }

                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                        if(!emitter.isDisposed())
                        {
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server for current data on the given place ids and emits one (placeID, popularity)
     * pair per updated place, in response order. An empty list is emitted when no place came back;
     * an IOException completes the stream without a list.
     */
    Observable<List<Pair<Long, Long>>> updatePlacesObservable(final List<Long> placeIds)
    {
        return Observable.create(new ObservableOnSubscribe<List<Pair<Long, Long>>>()
        {
            @Override
            public void subscribe(ObservableEmitter<List<Pair<Long, Long>>> emitter)
                    throws Exception
            {
                final List<Pair<Long, Long>> popularities = new ArrayList<>();
                try
                {
                    // do query online for the ids specified
                    Countriesbeenapi.GetPlacesUpdate getUpdateData =
                            cbAPI.getPlacesUpdate();

                    getUpdateData.setCountriesBeenIds(placeIds);

                    CountriesBeenApiPlacesUpdateDataCollection data = getUpdateData.execute();
                    List<CountriesBeenApiPlacesUpdateData> updatedPlaces = data.getUpdatedPlaces();

                    if(updatedPlaces != null)
                    {
                        for(CountriesBeenApiPlacesUpdateData tmpData : updatedPlaces)
                        {
                            // The pair holds the boxed Longs from the response: first is the place
                            // id, second its popularity.
                            Pair<Long, Long> tmpPair = new Pair<>(tmpData.getPlaceID(), tmpData.getPopularity());
                            popularities.add(tmpPair);
                        }
                    }
                    if(!emitter.isDisposed())
                    {
                        emitter.onNext(popularities);
                        emitter.onComplete();
                    }
                }
                catch (IOException e)
                {
                    RLLogger.e(TAG, "ERRER: " + e.getMessage());
                    if(!emitter.isDisposed())
                    {
                        emitter.onComplete();
                    }
                }

                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                        if(!emitter.isDisposed())
                        {
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Submits a suggestion with the caller's uid, type and message; on IOException it emits false
     * instead of ending empty or with an error.
     */
    Observable<Boolean> createSubmitSuggestionObservable(final String uid, final String type, final String message)
    {
        return Observable.create(new ObservableOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter)
                    throws Exception
            {
                try
                {
                    Countriesbeenapi.AddSuggestion addSuggestion = cbAPI.addSuggestion();

                    addSuggestion.setUid(uid);
                    addSuggestion.setType(type);
                    addSuggestion.setMessage(message);

                    CountriesBeenApiConfirmData result = addSuggestion.execute();
                    boolean confirmSetValue = result.getAdded();

                    // A suggestion the server did not add emits false, as a failed request does.
                    if(!emitter.isDisposed())
                    {
                        emitter.onNext(confirmSetValue);
                        emitter.onComplete();
                    }

                }
                catch (IOException e)
                {
                    RLLogger.e(TAG, e.getMessage());
                    if(!emitter.isDisposed())
                    {
                        // Turning the IOException into false lets subscribers handle success and
                        // failure in the one onNext path without an error handler.
                        emitter.onNext(false);
                        emitter.onComplete();
                    }
                }

                emitter.setCancellable(new io.reactivex.functions.Cancellable()
                {
                    @Override
                    public void cancel() throws Exception
                    {
                        RLLogger.d(TAG, "Cancelled");
                        // When the emitter is still live at this point, the cancellable also emits
                        // false before completing, matching the IOException path.
                        if(!emitter.isDisposed())
                        {
                            emitter.onNext(false);
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }


}
