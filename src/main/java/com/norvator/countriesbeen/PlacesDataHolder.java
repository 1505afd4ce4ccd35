/*
 * Keeps one process-wide cache of places in memory and saves it, together with a LocationQueryGrid
 * of already-queried map areas, to an app-private file. setContext must be called first: it loads
 * the file, builds the render snapshot, starts a backup and runs updateQueries. Network work goes
 * through RxJava on the io scheduler, with callbacks on the Android main thread. One grid request
 * and one id batch run at a time; a later map request is kept as a single pending query, and each
 * error grows a shared backoff that blocks new requests. Observers get a Boolean through
 * java.util.Observable, and readers get a copied list that is swapped between two slots.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

/**
 * Observers registered on this java.util.Observable receive a Boolean argument from tellObservers;
 * every call in this class except the grid callbacks passes false.
 */
public class PlacesDataHolder extends java.util.Observable {
    static final String TAG = "PB-PlacesDataHolder";
    /**
     * Created eagerly when the class loads, while context is still null, so file and preference
     * access (loadData, backups, updateQueries) works only after setContext.
     */
    private static PlacesDataHolder ourInstance = new PlacesDataHolder();
    private Context context;

    private static String ANALYTICS_CATEGORY = "PlacesDataHolder";

    /**
     * Size of places after the last write attempt, kept even when that write threw;
     * backupDataInternal compares against it to skip writes when the list has not grown.
     */
    private int lastBackUpSize = 0;

    //
    // to prevent rendering while updating places
    //
    private List<PlaceSearchData>[] renderingPlaces = new List[2];
    /**
     * Index, 0 or 1, of the slot that getAllPlaces returns; prepareRenderingData fills the other
     * slot with a fresh copy and then flips this index.
     */
    private int presentRendering = 0;
    /**
     * Last place passed to addForcedRenderPlace; nothing in this class resets it to null.
     */
    private PlaceSearchData forcedRenderPlace = null;

    private final int MAX_PLACES_SIZE = 2000;
    /**
     * pruneData drops grid queries once the count is above this value; below it,
     * backupDataInternal may skip writing altogether.
     */
    private final int MAX_QUERIES_SIZE = 20;
    private final int MIN_LEVEL_TO_PRUNE = 3;
    private final int DEFAULT_LAST_COUNT = 20;

    private final int GRID_LEVELS = 7;   //7
    private final int GRID_LEVEL_WIDTH = 8;  //8
    private final int GRID_LEVEL_HEIGHT = 4;    //4

    private LocationQueryGrid locationQueryGrid = new LocationQueryGrid();
    /**
     * Newest map request that arrived while a grid search was running or the backoff was active.
     * Only one is kept, so each new one overwrites the last; every access locks
     * neededGridQuerySync.
     */
    private PlaceGridQuery neededGridQuery = null;

    private Object neededGridQuerySync = new Object();

    /**
     * Count reported by the last successful grid request, exposed through getLastCount; before any
     * success it is DEFAULT_LAST_COUNT.
     */
    private int lastCount = DEFAULT_LAST_COUNT;

    /**
     * Wall-clock time in ms of the last error; inTimeOut is true while now is before lastErrorTime
     * + lastErrorTimeOut, so with both at zero it is false.
     */
    private long lastErrorTime = 0;

    private final long INITIAL_TIME_OUT = (1000);
    private final long MAX_TIME_OUT = (5 * 1000);
    private long lastErrorTimeOut = 0;
    /**
     * Called after a success, so the next error starts again at INITIAL_TIME_OUT instead of the
     * grown value.
     */
    private void resetErrorTime() {
        lastErrorTime = 0;
        lastErrorTimeOut = 0;
    }
    /**
     * Doubles the backoff on each consecutive error and caps it: 0 becomes 1000 ms, then 2000,
     * 4000, then 8000 capped to 5000, and it stays at 5000 after that.
     */
    private void updateErrorTime() {
        lastErrorTime = (new Date()).getTime();
        lastErrorTimeOut = lastErrorTimeOut==0 ? INITIAL_TIME_OUT : (lastErrorTimeOut*2)  ;
        if( lastErrorTimeOut > MAX_TIME_OUT )
            lastErrorTimeOut = MAX_TIME_OUT;
    }

    //
    // map queries
    //
    private boolean runningGridLocationSearch = false;
    /**
     * Kept so onDestroy can dispose an in-flight grid request. The flag declared just above is
     * true from the moment a grid request starts until runNeededQuery finds no pending query, or
     * an error or a fully covered view clears it.
     */
    private Disposable fromGridLocationObserverDisposable = null;

    /**
     * True while an id batch is in flight; startIdsSearch starts no second batch until a callback
     * clears it.
     */
    private boolean runningIdsSearch = false;
    private Disposable searchDataObserverDisposable = null;

    private Disposable fromSubUnitObserverDisposable = null;

    private Disposable fromUpdatePlacesObserverDisposable = null;

    /**
     * Queue of place ids still to fetch, locked on itself; loadPlacesById and getPlaceById add
     * only ids not already queued.
     */
    private List<Long> idsToSearch = new ArrayList<>();


    /**
     * Allows one backup at a time; a backupData call made while one runs is dropped, not queued,
     * and the flag clears only in the error or complete callback.
     */
    private boolean backupRunning = false;
    private Disposable backupObserverDisposable = null;

    //
    // back up
    //
    private final String PLACES_DATA_FILE = "placesdata";
    /**
     * PLACES_UPDATE_DATE_PREF holds a ms timestamp; FIRST_NEW_CLEAR defaults to true, and
     * updateQueries sets it to false after wiping cached data once.
     */
    private final String PLACES_UPDATE_DATE_PREF = "placesupdatepref";
    private final String QUERIES_UPDATE_DATE_PREF = "queriesupdatepref";
    private final String FIRST_NEW_CLEAR = "firstnewclear";

    //data
    private List<PlaceSearchData> places = new ArrayList<>();
    /**
     * Key is Utils.getHash(countryIdx, subUnitIdx); a present key means that sub-unit's popular
     * places were received. Lives only in memory and is not written to the data file, so a new
     * process fetches again.
     */
    private HashMap<Long, Boolean> fetchQueries = new HashMap<>();


    /**
     * Both slots start as empty lists, so getAllPlaces never returns null, even before loadData
     * runs.
     */
    private PlacesDataHolder() {
        renderingPlaces[0] = new ArrayList<>();
        renderingPlaces[1] = new ArrayList<>();

    }

    public static PlacesDataHolder getInstance() {
        return ourInstance;
    }

    //
    // returns false if already in there, and replace item with newer
    //
    private boolean addPlaceInternal(PlaceSearchData place) {
        // Linear scan by placeID, so merging k places into n costs about n·k comparisons. A match
        // is replaced at its own index, which keeps the list order.
        boolean done = false;
        synchronized (places) {
            for (int i = 0; i < places.size(); ++i) {
                if (places.get(i).placeID.equals(place.placeID)) {
                    places.set(i, place);
                    done = true;
                    break;
                }
            }
            if (!done) {
                places.add(place);
            }
        }
        return !done;
    }

    /**
     * The grid returns the level to request for this view, or -1 when it already covers it; note
     * the longitude-first argument order.
     */
    private int needsQuery(PlaceGridQuery query) {
        return locationQueryGrid.needsQuery(query.longitude, query.latitude, query.viewWidth, query.viewHeight);
    }

    /**
     * Copying under the places lock into a new list means a list handed out earlier by
     * getAllPlaces is never modified by this swap.
     */
    private void prepareRenderingData() {

        final long startTime = System.nanoTime();

        synchronized (places) {
            final int backRendering = (presentRendering + 1) % 2;

            renderingPlaces[backRendering] = new ArrayList<>(places);

            presentRendering = backRendering;
        }

        final long endTime = System.nanoTime();

        final long duration = endTime - startTime; //divide by 1000000 to get milliseconds.
        RLLogger.d(TAG, "RENDERLOAD: " + (duration / 1000000.0f));

    }

    /**
     * Called from the grid request's onComplete. If a request was stored meanwhile it starts a
     * copy of it and clears the field; otherwise it marks grid search idle. Holding
     * neededGridQuerySync across the start makes a concurrent requestPlacesFromLocationGrid wait
     * before storing its query.
     */
    private void runNeededQuery() {

        synchronized (neededGridQuerySync) {

            RLLogger.d(TAG, "TESTIOS: runNeededQuery in sync");

            if (neededGridQuery != null) {

                RLLogger.d(TAG, "TESTIOS: runNeededQuery in != null");

                runningGridLocationSearch = true;
                startGridPlaceQuery(new PlaceGridQuery(neededGridQuery));

                RLLogger.d(TAG, "TESTIOS: runNeededQuery in set null");
                neededGridQuery = null;
            }
            else {
                runningGridLocationSearch = false;
            }
        }
    }

    /**
     * Callers set runningGridLocationSearch to true beforehand. When the grid reports full
     * coverage it clears the flag and returns false without notifying observers; otherwise it
     * subscribes to one level request and returns true before any result arrives.
     */
    private boolean startGridPlaceQuery(final PlaceGridQuery query ) {

        final long startTime = System.nanoTime();

        // Example: a view the grid already covers gives -1, so no network request and no analytics
        // event are made.
        final int neededLevel = needsQuery(query);
        if (neededLevel == -1) {
            runningGridLocationSearch = false;

            final long endTime = System.nanoTime();
            final long duration = endTime - startTime; //divide by 1000000 to get milliseconds.
            RLLogger.d(TAG, "TIMING REQUEST needsQuery (false) " + duration / 1000000.0f + " " + Thread.currentThread().getName());

            return false;
        }

        final long endTime = System.nanoTime();
        final long duration = endTime - startTime; //divide by 1000000 to get milliseconds.
        RLLogger.d(TAG, "TIMING REQUEST needsQuery (true) "+duration/1000000.0f+" "+Thread.currentThread().getName());

        final long startTime2 = System.nanoTime();
        Observable<Integer> fromLocationObservable =
                ApiHelper.getInstance().createPlaceFromLocationObservableV2(
                        neededLevel,
                        query.latitude,
                        query.longitude);

        RLLogger.d(TAG, "TESTIOS: requesting level: " + neededLevel);

        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "SBL", Integer.toString(neededLevel));

        fromGridLocationObserverDisposable = fromLocationObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                               @Override
                               public void accept(Integer newCount) throws Exception {

                                   lastCount = newCount;
                                   RLLogger.d(TAG, "TEST ADDING: " + newCount);

                                   PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "SBL success", Integer.toString(neededLevel));

                                   final long startTime3 = System.nanoTime();
                                   // Records this level and position with the returned count in
                                   // the grid, so a later needsQuery for the same area can return
                                   // -1.
                                   locationQueryGrid.setQuery(neededLevel, query.longitude, query.latitude, newCount);

                                   final long endTime3 = System.nanoTime();
                                   final long duration3 = endTime3 - startTime3; //divide by 1000000 to get milliseconds.
                                   RLLogger.d(TAG, "TIMING REQUEST update Query " + duration3 / 1000000.0f + " " + Thread.currentThread().getName());

                                   RLLogger.d(TAG, "TESTIOS: received level: " + neededLevel);


                                   final long startTime4 = System.nanoTime();
                                   backupData();
                                   final long endTime4 = System.nanoTime();
                                   final long duration4 = endTime4 - startTime4; //divide by 1000000 to get milliseconds.
                                   RLLogger.d(TAG, "TIMING REQUEST backup" + duration4 / 1000000.0f + " " + Thread.currentThread().getName());


                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   RLLogger.d(TAG, "RQTEST fromLocationObserverDisposable resetting search: (onError): " + throwable.getMessage());
                                   PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "SBL failed", Integer.toString(neededLevel));
                                   RLLogger.d(TAG, "TESTIOS: error: " + lastErrorTimeOut);

                                   // Drops the pending request as well, so after a failure nothing
                                   // is retried until the map asks again and the backoff has
                                   // ended.
                                   clearNeededQuery();
                                   updateErrorTime();

                                   synchronized (neededGridQuerySync) {
                                       // Observers learn whether a request is still pending at
                                       // this moment, read under the same lock that guards it.
                                       tellObservers(neededGridQuery != null);
                                   }

                               }
                           }, new Action() {
                               @Override
                               public void run() throws Exception {
                                   RLLogger.d(TAG, " RQTEST fromLocationObserverDisposable resetting search (onComplete)");

                                   RLLogger.d(TAG, "TESTIOS: runNeededQuery: ");
                                   // The pending query starts before the backoff is reset;
                                   // runNeededQuery does not check inTimeOut itself.
                                   runNeededQuery();

                                   resetErrorTime();

                                   synchronized (neededGridQuerySync) {
                                       tellObservers(neededGridQuery != null);
                                   }

                               }
                           }

        );

        final long endTime2 = System.nanoTime();

        RLLogger.d(TAG, "TIMING requesting "+Thread.currentThread().getName()+" " + (endTime2-startTime2)/1000000.0f);

        return true;
    }

    /**
     * Runs backupDataInternal on the io scheduler; the completion and error callbacks arrive on
     * the main thread and clear backupRunning, allowing the next backup.
     */
    void backupData() {
        if (!backupRunning) {
            Observable<Boolean> backupObservable = createBackupDataObservable();

            backupRunning = true;
            backupObserverDisposable = backupObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                                   @Override
                                   public void accept(Boolean backupSuccessful) throws Exception {

                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) throws Exception {
                                       backupRunning = false;
                                   }
                               }, new Action() {
                                   @Override
                                   public void run() throws Exception {
                                       backupRunning = false;
                                   }
                               }
                    );

        }
    }

    /**
     * Runs on the io thread, from createBackupDataObservable. It writes the grid and then the
     * places list into one object stream; loadData reads them back in that same order, so the two
     * must stay matched.
     */
    void backupDataInternal() {


        //
        // prune data
        //
        RLLogger.d(TAG, "TESTPRUNE: before prune: " + places.size() + " " + lastBackUpSize);

        // Example: 15 queries, 300 places and lastBackUpSize 300 returns without writing; 310
        // places, or 20 or more queries, goes on to prune and write. Removals alone do not cause a
        // write while fewer than 20 queries exist.
        if ((locationQueryGrid.countQueries() < MAX_QUERIES_SIZE) &&
                (lastBackUpSize >= places.size()))
            return;


        RLLogger.d(TAG, "TESTIO start prune");
        pruneData();


        FileOutputStream fileStream = null;
        ObjectOutputStream objectStream = null;
        try {
            // MODE_PRIVATE replaces the file's previous contents instead of appending to them.
            fileStream = context.openFileOutput(PLACES_DATA_FILE, Context.MODE_PRIVATE);
            objectStream = new ObjectOutputStream(fileStream);
            LocationQueryGrid savedQuery = null;

            RLLogger.d(TAG, "TESTIO: write prevQueries");
            synchronized (locationQueryGrid) {
                // A copy is taken under the lock so serialization works on a fixed object while
                // the grid may change on other threads.
                savedQuery = new LocationQueryGrid(locationQueryGrid);
            }

            objectStream.writeObject(savedQuery);

            RLLogger.d(TAG, "TESTIO: write places: " + places.size());
            List<PlaceSearchData> placesCopy;
            synchronized (places) {
                // Same reasoning for places: the lock is held only for the copy, not during the
                // slower writeObject.
                placesCopy = new ArrayList<>(places);
            }

            objectStream.writeObject(placesCopy);

            RLLogger.d(TAG, "TESTIO: write done: " + placesCopy.size());

        } catch (Exception e) {
            RLLogger.e(TAG, "TESTIOFailed to write buffer: " + e.toString() + " messges: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (objectStream != null) {
                    objectStream.close();
                }
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (Exception ex) {

            }
        }

        // Set even when the write threw, so a failed write is not retried until the list grows or
        // the query limit is reached.
        lastBackUpSize = places.size();
    }

    /**
     * Called from setContext on the caller's thread, so it does file I/O there. A missing file, an
     * incompatible class or a failed cast all lead to the catch, which starts from an empty grid
     * and an empty list.
     */
    void loadData() {

        FileInputStream fileStream = null;
        ObjectInputStream objectStream = null;
        try {
            fileStream = context.openFileInput(PLACES_DATA_FILE);
            objectStream = new ObjectInputStream(fileStream);

            RLLogger.d(TAG, "TESTIO: read prevQueries");
            synchronized (locationQueryGrid) {
                locationQueryGrid = (LocationQueryGrid) objectStream.readObject();

                int count = locationQueryGrid.countQueries();
                if( count > 0 )
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Queries Count", Integer.toString(count));

                RLLogger.d(TAG, "TESTIO: queries read: " + count);
            }
            RLLogger.d(TAG, "TESTIO: read places");

            synchronized (places) {
                places = (ArrayList<PlaceSearchData>) objectStream.readObject();
                RLLogger.d(TAG, "TESTIO: places read: " + places.size());
            }

        } catch (Exception e) {
            RLLogger.e(TAG, "TESTIO: Failed reading buffer: " + e.getLocalizedMessage());
            // The grid and the places are cleared together, so no half-read state is kept when
            // either read fails.
            locationQueryGrid.clear();
            synchronized (places) {
                places.clear();
            }
            synchronized (renderingPlaces) {
                renderingPlaces[0].clear();
                renderingPlaces[1].clear();
            }

            RLLogger.d(TAG, "TESTIO: Failed reading reset queries and places");
        } finally {
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
                if (objectStream != null) {
                    objectStream.close();
                }
            } catch (Exception e) {

            }
        }

        // Counts what was just read as already saved, so the backup started below writes only if
        // queries reach the limit.
        lastBackUpSize = places.size();

        prepareRenderingData();
        backupData();
        updateQueries();
    }

    /**
     * Skips the request when this sub-unit is already recorded, but only notifies observers with
     * false. The key is stored in onNext, so two calls made before the first response both reach
     * the network. On success observers are told twice, once in onNext and once in onComplete.
     */
    public void fetchPopularPlacesOfSubUnit(final int countryIdx, final int subUnitIdx, int count) {

        if (fetchQueries.get(Utils.getHash(countryIdx, subUnitIdx)) != null) {
            RLLogger.d(TAG, "Already fetched: " + countryIdx + " " + subUnitIdx);

            tellObservers(false);

            return;
        }

        Observable<List<PlaceSearchData>> fromLocationObservable =
                ApiHelper.getInstance().createPlaceForSubUnitObservable(countryIdx, subUnitIdx);

        RLLogger.d(TAG, "Requesting new places (for subUnit): " + countryIdx + " " + subUnitIdx);

        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Search by popular");

        fromSubUnitObserverDisposable = fromLocationObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<PlaceSearchData>>() {
                               @Override
                               public void accept(List<PlaceSearchData> newPlacesList) throws Exception {


                                   RLLogger.d(TAG, "Received data: " + newPlacesList.size());

                                   // Each place is merged by id, so places already cached are
                                   // replaced, not duplicated.
                                   for (PlaceSearchData place : newPlacesList) {
                                       addPlaceInternal(place);
                                   }

                                   prepareRenderingData();
                                   tellObservers(false);

                                   backupData();

                                   fetchQueries.put(Utils.getHash(countryIdx, subUnitIdx), true);

                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   tellObservers(false);
                                   RLLogger.d(TAG, "Error createPlaceForSubUnitObservable: " + throwable.getMessage());
                               }
                           }, new Action() {
                               @Override
                               public void run() throws Exception {
                                   RLLogger.d(TAG, "createPlaceForSubUnitObservable done");
                                   tellObservers(false);
                               }
                           }

        );

    }

    /**
     * Must run before any other use of the holder, since loadData and all later backups read this
     * context.
     */
    public void setContext(Context context) {
        this.context = context;

        loadData();
    }

    //
    // Returns false if no need for any query
    //
    public boolean requestPlacesFromLocationGrid(float longitude, float latitude, float viewWidth, float viewHeight) {

        // Starts at once only when no grid search runs and no backoff is active, and returns
        // startGridPlaceQuery's answer, false for a covered view. Otherwise the request is stored,
        // overwriting any earlier one, and false is returned. A stored request starts only from
        // runNeededQuery after a running request completes, not when a backoff ends.
        if (!runningGridLocationSearch && !inTimeOut()) {

            runningGridLocationSearch = true;

            // PlaceGridQuery takes latitude first, the reverse of this method's parameter order.
            return startGridPlaceQuery(new PlaceGridQuery(latitude, longitude, viewWidth, viewHeight));
        }
        else {

            synchronized (neededGridQuerySync) {
                neededGridQuery = new PlaceGridQuery(latitude, longitude, viewWidth, viewHeight);
            }

            return false;
        }

    }

    public List<PlaceQuery> getPlaceQueries() {
        return new ArrayList<PlaceQuery>();

    }

    private boolean hasEnoughPlaces(int places, int desiredPlaces, int viewCount) {
        return viewCount > desiredPlaces && places > desiredPlaces * 0.6f;
    }

    /**
     * Sorts the shared list in place with the popularity comparator, so this call reorders places
     * for every other reader of it. A value of -1 means no limit for maxCount and any value for
     * countryIdx or subUnitIdx. Example: (3, -1, 5, true) returns the first five places of country
     * 3 in comparator order.
     */
    public List<PlaceSearchData> getRecommendedPlaces(int countryIdx, int subUnitIdx, int maxCount, boolean all) {
        List<PlaceSearchData> places = new ArrayList<>();


        synchronized (this.places) {
            Collections.sort(this.places, SearchData.getPopularityComparator());


            if (maxCount == -1)
                maxCount = this.places.size();

            for (int i = 0; i < this.places.size() && places.size() < maxCount; ++i) {

                final PlaceSearchData itemData = this.places.get(i);

                if ((countryIdx == -1 || countryIdx == itemData.countryIdx) &&
                        (subUnitIdx == -1 || subUnitIdx == itemData.subUnitIdx)) {
                    if (all) {
                        places.add(this.places.get(i));
                    } else if ((PlacesActivityList.getInstance().getPlaceActivity(itemData.placeID) == null || PlacesActivityList.getInstance().getPlaceActivity(itemData.placeID).getActivity() == 104)) {
                        places.add(this.places.get(i));
                    }
                }
            }
        }

        return places;
    }

    /**
     * Returns the snapshot list itself, not a copy. Later snapshots replace it without touching
     * it, but loadData's failure path and updateQueries' first clear empty both slots in place.
     */
    public List<PlaceSearchData> getAllPlaces() {
        return renderingPlaces[presentRendering];

    }

    public PlaceSearchData getForcedRenderPlace() {
        return forcedRenderPlace;
    }

    /**
     * Busy also covers the backoff period, in which no new grid request would start anyway.
     */
    public boolean isBusyWithLocationSearch() {
        boolean inTimeout = inTimeOut();

        return runningGridLocationSearch || inTimeout;
    }

    public boolean inTimeOut() {
        final Date curTime = new Date();
        final long curTimeInMSecs = curTime.getTime();

        // Uses the wall clock through Date, so a change of device time shortens or lengthens the
        // remaining backoff.
        return (curTimeInMSecs < (lastErrorTime + lastErrorTimeOut));
    }

    /**
     * Fetches missing places by id, one batch at a time, and only while no batch is running and no
     * error backoff is active. A batch's ids leave idsToSearch once its request has completed,
     * found or not; the cleanup loop below drops ids that reached places otherwise. After an error the
     * backoff makes the recursive call return at once, so the remaining ids wait for the next
     * loadPlacesById or getPlaceById call.
     */
    private void startIdsSearch() {
        if (!runningIdsSearch && !inTimeOut()) {
            runningIdsSearch = true;

            synchronized (idsToSearch) {

                // cleanup for searches
                List<Long> searchedPrevious = new ArrayList<Long> ();
                // Checks every queued id against every cached place, so the cost is queue length
                // times cache size.
                for(Long idToSearch:idsToSearch) {
                    synchronized (places) {
                        for (final PlaceSearchData place : places) {
                            if (place.placeID.equals(idToSearch)) {
                                searchedPrevious.add(idToSearch);
                            }
                        }
                    }
                }
                idsToSearch.removeAll(searchedPrevious);

                if( idsToSearch.size()>0 ) {
                    // Batches hold at most 10 ids; 23 queued ids go out as 10, 10 and 3 over three
                    // successive completions.
                    final int idsSize = idsToSearch.size() < 10 ? idsToSearch.size() : 10;
                    // subList is only a view of the queue, so the batch is copied before the queue
                    // changes in later callbacks.
                    List<Long> curIds = new ArrayList<Long>(idsToSearch.subList(0, idsSize));

                    final Observable<Integer> idsObservable = ApiHelper.getInstance().getSearchDataObservable(curIds);

                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Search by Id");

                    searchDataObserverDisposable = idsObservable.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Integer>() {
                                           @Override
                                           public void accept(Integer count) throws Exception {

                                               // The count is not used here; each received result
                                               // only triggers a backup.
                                               backupData();

                                           }
                                       }, new Consumer<Throwable>() {
                                           @Override
                                           public void accept(Throwable throwable) throws Exception {
                                               RLLogger.d(TAG, "searchDataObserverDisposable resetting search: (onError): " + throwable.getMessage());
                                               // The flag is cleared and the backoff set before the
                                               // recursive call, so that call returns at once
                                               // without starting a batch.
                                               runningIdsSearch = false;

                                               updateErrorTime();

                                               startIdsSearch();

                                           }
                                       }, new Action() {
                                           @Override
                                           public void run() throws Exception {
                                               RLLogger.d(TAG, "searchDataObserverDisposable resetting search (onComplete)");
                                               runningIdsSearch = false;
                                               synchronized (idsToSearch) { idsToSearch.removeAll(curIds); }

                                               // The backoff is reset before recursing, so the next
                                               // batch can start immediately.
                                               resetErrorTime();
                                               startIdsSearch();

                                               tellObservers(false);
                                           }
                                       }
                            );
                }
                else {
                    runningIdsSearch = false;
                }
            }
        }
    }

    /**
     * Only ids that are not cached, not negative and not already queued are added. Example: input
     * [5, -1, 7, 9] with 7 cached and 9 queued adds only 5.
     */
    public void loadPlacesById(List<Long> ids) {
        List<Long> placesToLoad = new ArrayList<Long>();
        synchronized (places) {
            for (Long id : ids) {
                boolean doLoad = true;
                for (PlaceSearchData place : places) {
                    if (id.equals(place.placeID))
                        doLoad = false;
                }
                if (doLoad && (id >= 0))
                    placesToLoad.add(id);
            }
        }

        synchronized (idsToSearch) {
            placesToLoad.removeAll(idsToSearch);
            idsToSearch.addAll(placesToLoad);
        }

        startIdsSearch();
    }

    /**
     * Returns the cached place, or null. A negative id returns null without queueing anything. On
     * a miss the id is queued once and a fetch starts, so the caller gets null now and observers
     * are told with false when that batch completes.
     */
    public PlaceSearchData getPlaceById(long placeID) {
        if( placeID < 0 ) {
            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "ERROR: negative placeId");
            return null;
        }

        synchronized (places) {
            for (final PlaceSearchData place : places) {
                if (place.placeID.equals(placeID)) {
                    return place;
                }
            }
        }

        synchronized (idsToSearch) {
            boolean find = false;
            for(Long id:idsToSearch) {
                if( id.equals(placeID) )
                    find = true;
            }
            if( !find )
                idsToSearch.add(placeID);
        }

        startIdsSearch();

        return null;
    }

    /**
     * Unlike addPlaces, this also notifies observers; neither method starts a backup.
     */
    public void addPlace(PlaceSearchData place) {
        addPlaceInternal(place);

        prepareRenderingData();
        tellObservers(false);
    }

    /**
     * Merges under one lock and returns the net growth in size, so replacements count as zero.
     * Example: 100 cached, 5 given of which 2 are already cached gives 3. Two entries with the
     * same id in placesToAdd count once; the later one wins.
     */
    public int addPlaces(List<PlaceSearchData> placesToAdd) {
        int addedPlaces = 0;
        synchronized (places) {

            final int oldSize = places.size();

            RLLogger.d(TAG, "TESTIOS ADDING: " + oldSize+" "+placesToAdd.size());
            for (final PlaceSearchData newPlace : placesToAdd) {
                boolean existing = false;
                for (int i = 0; i < places.size(); ++i) {
                    if (places.get(i).placeID.equals(newPlace.placeID)) {
                        existing = true;

                        // A replacement with locationLevel -1 takes over the cached entry's known
                        // level instead of losing it.
                        if( places.get(i).locationLevel!=-1 && newPlace.locationLevel==-1)
                            newPlace.locationLevel = places.get(i).locationLevel;

                        places.set(i, newPlace);
                        break;
                    }
                }
                if (!existing) {
                    places.add(newPlace);
                }
            }

            addedPlaces = places.size() - oldSize;

            RLLogger.d(TAG, "TESTIOS ADDING done: " + addedPlaces+" "+places.size()+" "+placesToAdd.size());
        }

        RLLogger.d(TAG, "TEST ADDING: start prepareRenderingData ");
        prepareRenderingData();
        RLLogger.d(TAG, "TEST ADDING: end prepareRenderingData ");

        return addedPlaces;
    }

    public int getLastCount() {
        return lastCount;
    }

    /**
     * Merges the place and rebuilds the snapshot but does not notify observers.
     */
    public void addForcedRenderPlace(PlaceSearchData forcedRenderPlace) {
        addPlaceInternal(forcedRenderPlace);
        this.forcedRenderPlace = forcedRenderPlace;
        prepareRenderingData();
    }

    /**
     * java.util.Observable.notifyObservers does nothing unless setChanged was called first; the
     * changed flag is cleared again by that notify.
     */
    private void tellObservers(boolean newPlacesToLoad) {
        setChanged();
        RLLogger.d(TAG, "TESTIOS: call notify: "+newPlacesToLoad);
        notifyObservers(new Boolean(newPlacesToLoad));
    }

    private void updatePlaces() {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        long updateTime = preferences.getLong(PLACES_UPDATE_DATE_PREF,0);
        Date prevUpdate = new Date(updateTime);
        int days = (int)((new Date().getTime() -(prevUpdate.getTime()) )/ (1000*60*60*24));
        if( days > 3 && places.size()>0 ) {


            List<Long> ids = new ArrayList<>();
            synchronized (places) {
                for (PlaceSearchData place : places) {
                    ids.add(place.placeID);
                }
            }

            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Update Count", Integer.toString(ids.size()));

            Observable<List<Pair<Long,Long>>> fromUpdatePlacesObservable = ApiHelper.getInstance().updatePlacesObservable(ids);

            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Update Places");

            fromSubUnitObserverDisposable = fromUpdatePlacesObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<Pair<Long,Long>>>() {
                                   @Override
                                   public void accept(List<Pair<Long, Long>> newPopularityData) throws Exception {


                                       RLLogger.d(TAG, "Received update places data: " + newPopularityData.size());

                                       synchronized (places) {
                                           for (Pair<Long, Long> pair : newPopularityData) {
                                               for (PlaceSearchData place : places) {
                                                   if (pair.first.equals(place.placeID)) {
                                                       place.popularity = pair.second;
                                                       break;
                                                   }
                                               }
                                           }
                                       }
                                       backupData();
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) throws Exception {
                                       tellObservers(false);
                                       RLLogger.d(TAG, "Error fromSubUnitObserverDisposable: " + throwable.getMessage());
                                   }
                               }, new Action() {
                                   @Override
                                   public void run() throws Exception {
                                       RLLogger.d(TAG, "fromSubUnitObserverDisposable done");
                                       tellObservers(false);
                                   }
                               }

                    );

            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(PLACES_UPDATE_DATE_PREF, (new Date()).getTime());
            if (!editor.commit())
                RLLogger.e(TAG, "failed writing:  "+PLACES_UPDATE_DATE_PREF );

        }

    }

    /**
     * Runs from loadData. The first run after installation wipes the grid, the places and both
     * snapshot slots once, then records that in preferences. When the device is connected, queries
     * the grid marks for replacement are dropped together with their places; when offline, nothing
     * is removed here.
     */
    private void updateQueries() {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean firstClear = preferences.getBoolean(FIRST_NEW_CLEAR, true);

        if( firstClear ) {

            RLLogger.d(TAG, "TESTCLEAR: running first clear");

            locationQueryGrid.clear();
            synchronized (places) {
                places.clear();
            }
            synchronized (renderingPlaces) {
                renderingPlaces[0].clear();
                renderingPlaces[1].clear();
            }
            // Below any list size, so the next backup writes the cleared list even when it is
            // still empty, and the old file gets replaced.
            lastBackUpSize = -1;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FIRST_NEW_CLEAR, false);
            if (!editor.commit())
                RLLogger.e(TAG, "failed writing:  "+PLACES_UPDATE_DATE_PREF );
        }

        if( Utils.deviceConnected(context) ) {

            List<Long> queriesToReplace = locationQueryGrid.queriesToReplace();

            if (queriesToReplace.size() > 0 ) {
                // Places go first, while the query list still names their cells; the queries are
                // then removed from the grid and the snapshot is rebuilt.
                removePlaces(queriesToReplace);
                locationQueryGrid.removeQueries(queriesToReplace);
                prepareRenderingData();
            }

        }
    }

    /**
     * A place goes only when its cell index is in the given list and it has no activity entry, so
     * places with activity stay cached even after their cell is dropped. The HashSet makes each
     * cell check constant time.
     */
    private void removePlaces(List<Long> queriesToReplace) {
        HashSet<Long> queriesHash = new HashSet<>(queriesToReplace);

        synchronized (places) {

            int total = places.size();

            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the list.
            ListIterator<PlaceSearchData> iteratorPlaces = places.listIterator();
            while( iteratorPlaces.hasNext() ) {

                PlaceSearchData place = iteratorPlaces.next(); // must be called before you can call iteratorPlaces.remove()

                long locIndex = place.getCellIdx();

                if (PlacesActivityList.getInstance().getPlaceActivity(place.placeID) == null && queriesHash.contains(locIndex)) {
                    iteratorPlaces.remove();
                }

            }

            RLLogger.d(TAG, "TESTIOS: removePlaces: "+total+" "+places.size());

        }
    }

    public interface DataReceivedListener {
        void received(List<PlaceSearchData> newPlaces);
    }

    /**
     * On subscribe, the write runs synchronously on the subscribing thread, the io scheduler in
     * backupData. Disposing cannot stop a write already under way; it only suppresses the true
     * value and the completion.
     */
    private Observable<Boolean> createBackupDataObservable() {
        Observable<Boolean> observable =
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(final @NonNull ObservableEmitter<Boolean> emitter) throws Exception {

                        backupDataInternal();

                        if (!emitter.isDisposed()) {
                            emitter.onNext(true);
                            emitter.onComplete();
                        }

                        emitter.setCancellable( new Cancellable() {
                            @Override
                            public void cancel() throws Exception {
                                RLLogger.d(TAG,"Cancelled");
                                if (!emitter.isDisposed())
                                    emitter.onComplete();
                            }
                        });
                    }
                });

        return observable;
    }

    /**
     * Runs on the backup's io thread. Above MAX_QUERIES_SIZE queries, the grid picks prunable ones
     * for argument 4; their places, except those with activity, and the queries themselves are
     * removed. The render snapshot is left as it is until the next prepareRenderingData.
     */
    void pruneData() {
        RLLogger.d(TAG, "TESTIOS: prepare prune: "+places.size()+" "+locationQueryGrid.countQueries());

        if( locationQueryGrid.countQueries() > MAX_QUERIES_SIZE ) {
            List<Long> queriesToReplace = locationQueryGrid.prunableQueries(4);
            removePlaces(queriesToReplace);
            locationQueryGrid.removeQueries(queriesToReplace);

            RLLogger.d(TAG, "TESTPRUNE: start removing queries done");
        }

    }

    /**
     * Both fields change under one lock, so runNeededQuery cannot start the pending query between
     * the two writes.
     */
    private void clearNeededQuery()
    {
        RLLogger.d(TAG, "TESTIOS: clearNeededQuery");

        synchronized (neededGridQuerySync) {
            neededGridQuery = null;
            runningGridLocationSearch = false;
        }

    }

    /**
     * Asks for popular places with no country or sub-unit filter, and only when the cache is
     * empty.
     */
    public void loadMinimum() {
        if( places.size() == 0) {
            fetchPopularPlacesOfSubUnit(-1, -1, 10);
        }
    }

    /**
     * Disposing stops a subscription's callbacks, and those callbacks are what clear the busy
     * flags, so each flag is reset here; otherwise later searches and backups would never start. A
     * pending grid query and queued ids are kept.
     */
    public void onDestroy() {
        //
        // unsub from existing requests
        //
        if (fromGridLocationObserverDisposable != null && !fromGridLocationObserverDisposable.isDisposed()) {
            fromGridLocationObserverDisposable.dispose();
            runningGridLocationSearch = false;
        }

        if (searchDataObserverDisposable != null && !searchDataObserverDisposable.isDisposed()) {
            searchDataObserverDisposable.dispose();
            runningIdsSearch = false;
        }

        if (fromSubUnitObserverDisposable != null && !fromSubUnitObserverDisposable.isDisposed())
            fromSubUnitObserverDisposable.dispose();

        if (fromUpdatePlacesObserverDisposable != null && !fromUpdatePlacesObserverDisposable.isDisposed())
            fromUpdatePlacesObserverDisposable.dispose();

        if (backupObserverDisposable != null && !backupObserverDisposable.isDisposed()) {
            backupObserverDisposable.dispose();
            backupRunning = false;
        }
    }
}
