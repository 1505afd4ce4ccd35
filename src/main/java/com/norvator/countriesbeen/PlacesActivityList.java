/*
 * Keeps the user's activity record for each place in one process-wide map keyed by place id, and
 * tells java.util.Observable observers whenever it changes. Records come either from a serialized
 * private file or, when the app uses Firebase, from child events under the signed-in user's node.
 * Updates pass through updatePlaceActivityInternal, which changes the map, reports the old and new
 * activity to ApiHelper and mirrors the record to Firebase; the outer update methods then back up
 * to the file and notify. All map access locks on the map itself, and setContext must come before
 * any file access.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.util.Log;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

public class PlacesActivityList extends Observable
{
    private static final String TAG = "PlacesActivityList";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PlacesActivityList ourInstance = new PlacesActivityList();

    /**
     * backupData writes the same name as a literal, so both methods use one file.
     */
    private final String PLACES_ACTIVITY_LIST_FILE = "placesactivitylist";

    /**
     * Holds the subscription from the latest updateDatastoreActivity call; each call replaces it.
     */
    private Disposable setActivityObserverDisposable = null;

    public static PlacesActivityList getInstance()
    {
      return ourInstance;
    }

    // data
    private final HashMap<Long, PlaceActivityData> places;

    // android specifics
    private Context context = null;

    /**
     * Private, so instances come only from getInstance; 50 is just the map's starting capacity.
     */
    private PlacesActivityList()
    {
      places = new HashMap<>(50);
    }

    /**
     * Needed by backupData and loadDataFromFile to open the private file; until it is set, both
     * fail inside their catch blocks and only log.
     */
    public void setContext(Context context)
    {
      this.context = context;
    }

    /**
     * Only attaches a child listener to users_places_travel_data/<uid>, so the map fills
     * asynchronously after this returns. True means the listener was attached, not that data
     * arrived; without a login it logs and returns false.
     */
    private boolean loadFirebase()
    {
      if(PlacesBeenApp.getInstance().getFirebaseLogin().isAuthenticated())
      {
        FirebaseUser auth = PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData();
        String uid = auth.getUid();

        DatabaseReference userDataRef = FirebaseDatabase.getInstance().getReference().child("users_places_travel_data/" + uid);

        UserChildEventListener userChildEventListener = new UserChildEventListener();
        userDataRef.addChildEventListener(userChildEventListener);

        return true;
      }
      else
      {
        RLLogger.e(TAG, "not logged in, have to do this first!");
        return false;
      }
    }

    private void tellObservers()
    {
      // Observable.notifyObservers does nothing unless the changed flag is set, and it clears the
      // flag again, so both calls are needed each time.
      setChanged();
      notifyObservers();
    }

    /**
     * Reports the transition from old to new activity for one place through ApiHelper. The work
     * runs on the io scheduler and the callbacks on the main thread, and they only log, so callers
     * never see success or failure.
     */
    private void updateDatastoreActivity(long placeId, int oldActivity, int newActivity)
    {
      setActivityObserverDisposable = ApiHelper.getInstance().setPlaceActivityObservable(placeId, newActivity, oldActivity)
              .subscribeOn(io.reactivex.schedulers.Schedulers.io())
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(
                      new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean b) throws Exception
                        {
                          RLLogger.d(TAG, "Received confirmation: " + b);
                        }
                      } ,
                      new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception
                        {
                          RLLogger.d(TAG, "Error fromSubUnitObserverDisposable: " + throwable.getMessage());
                        }
                      } ,
                      new Action() {
                        @Override
                        public void run() throws Exception
                        {
                          RLLogger.d(TAG, "fromSubUnitObserverDisposable done");
                        }
                      }
              );
    }

    /**
     * Turns each child under the user's node into a PlaceActivityData and keeps the child's key as
     * firebaseId, so that updateInFirebase can address that child later.
     */
    private class UserChildEventListener implements com.google.firebase.database.ChildEventListener
    {
      @Override
      public void onChildAdded(DataSnapshot dataSnapshot, String s)
      {
        PlaceActivityData place = dataSnapshot.getValue(PlaceActivityData.class);
        place.firebaseId = dataSnapshot.getKey();
        synchronized (places)
        {
          // Keyed by place id, so a second child for the same place replaces the first in the map.
          places.put(place.getPlaceId(), place);
        }

        // TODO: sync whit local data?
        // do we need to verify in placesholder that the activity also exists there?

        // TODO: only notify users of the changed place
        // TODO: create new data object and get by place id
        PlacesDataHolder.getInstance().getPlaceById(place.getPlaceId());

        // Fires once per child, so the first load notifies once for every stored record.
        tellObservers();
      }

      @Override
      public void onChildChanged(DataSnapshot dataSnapshot, String s)
      {
        PlaceActivityData place = dataSnapshot.getValue(PlaceActivityData.class);
        place.firebaseId = dataSnapshot.getKey();
        synchronized (places)
        {
          places.put(place.getPlaceId(), place);
        }

        // TODO: only notify users of the changed place
        // TODO: create new data object and get by place id
        PlacesDataHolder.getInstance().getPlaceById(place.getPlaceId());

        tellObservers();
      }

      @Override
      public void onChildRemoved(DataSnapshot dataSnapshot)
      {
        // The entry is found by the place id inside the removed child's value, not by its Firebase
        // key.
        PlaceActivityData place = dataSnapshot.getValue(PlaceActivityData.class);
        synchronized (places)
        {
          places.remove(place.getPlaceId());
        }

        // TODO: only notify users of the changed place
        // TODO: create new data object and get by place id
        PlacesDataHolder.getInstance().getPlaceById(place.getPlaceId());

        tellObservers();
      }

      /**
       * The map has no order, so a moved child needs no handling.
       */
      @Override
      public void onChildMoved(DataSnapshot dataSnapshot, String s)
      {

      }

      @Override
      public void onCancelled(DatabaseError e)
      {
        // A failed read is only printed; the map keeps whatever it already held.
        System.out.println("The read failed: " + e.getMessage());
      }
    }

    /**
     * With a known firebaseId, reads that child once and then either writes only the changed
     * fields or deletes the child when the activity is the no-activity value. Without a
     * firebaseId, pushes a new child and records its key, or only logs when there is nothing to
     * remove. Without a login it only logs.
     */
    private void updateInFirebase(PlaceActivityData updatedPlace)
    {
      if(PlacesBeenApp.getInstance().getFirebaseLogin().isAuthenticated())
      {
        // 104 means the place has no activity
        boolean isUserPlaceData = updatedPlace.getActivity() != 104;

        FirebaseUser auth = PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData();
        String uid = auth.getUid();

        // TODO: MODEL WHAT DATA THAT IS STORED? Use firebase Point?
        DatabaseReference userDataRef = FirebaseDatabase.getInstance().getReference().child("users_places_travel_data/" + uid);

        if(updatedPlace.firebaseId != null)
        {
          // we know about this place, so this is an update. If we are adding the activity or upating an existing or
          // removing it.
          DatabaseReference tmpChildRef = userDataRef.child(updatedPlace.firebaseId);
          tmpChildRef.addListenerForSingleValueEvent(new ValueEventListener()
          {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
              // A null value means the child no longer exists on the server; this only logs and
              // writes nothing.
              if(dataSnapshot.getValue() != null)
              {
                if (isUserPlaceData)
                {
                  // add existing
                  PlaceActivityData existingData = dataSnapshot.getValue(PlaceActivityData.class);
                  // Each differing field gets its own setValue, so unchanged fields cause no
                  // writes.
                  if(existingData.getActivity() != updatedPlace.getActivity())
                  {
                    tmpChildRef.child("activity").setValue(updatedPlace.getActivity());
                  }
                  if(existingData.getCountryIndex() != updatedPlace.getCountryIndex())
                  {
                    tmpChildRef.child("countryIndex").setValue(updatedPlace.getCountryIndex());
                  }
                  if(existingData.getSubUnitIndex() != updatedPlace.getSubUnitIndex())
                  {
                    tmpChildRef.child("subUnitIndex").setValue(updatedPlace.getSubUnitIndex());
                  }
                }
                else
                {
                  // remove existing
                  tmpChildRef.setValue(null);
                }
              }
              else
              {
                Log.e(TAG, "snapshot empty why?");
              }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {

            }
          });
        }
        else
        {
          // new place
          if(isUserPlaceData)
          {
            // push makes a unique key on the client, so getKey works at once, before the write
            // completes.
            DatabaseReference tmpChildRef = userDataRef.push();
            tmpChildRef.setValue(updatedPlace, new DatabaseReference.CompletionListener() {
              @Override
              public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
              {
                if (databaseError != null) {
                  Log.d(TAG, "Data could not be saved. " + databaseError.getMessage() + " details: " + databaseError.getDetails());
                }
              }
            });

            // On the path from updatePlaceActivityInternal the place was just put into the map, so
            // this lookup returns updatedPlace itself; storing the key on it lets later updates
            // copy the firebaseId and take the update branch.
            PlaceActivityData existingPlace = getInstance().getPlaceActivity(updatedPlace.getPlaceId());
            existingPlace.firebaseId = tmpChildRef.getKey();
          }
          else
          {
            // removing a non existing place, bad!
            Log.e(TAG, "No firebaseId, how do we remove this?");
          }
        }
      }
      else
      {
        Log.e(TAG, "Not logged int, what to do? Force login?");
      }
    }

    /**
     * Synchronized on the instance so two backups never write the file at once. The map is copied
     * under its own lock and then serialized outside that lock, and each call replaces the
     * previous file contents.
     */
    synchronized void backupData()
    {
      FileOutputStream fos = null;
      ObjectOutputStream oos = null;
      try
      {
        fos = context.openFileOutput("placesactivitylist", Context.MODE_PRIVATE);
        oos = new ObjectOutputStream(fos);

        RLLogger.d(TAG, "TESTIO: write places");
        HashMap<Long, PlaceActivityData> placesCopy;
        synchronized (places)
        {
          placesCopy = new HashMap<>(places);
        }
        oos.writeObject(placesCopy);
        RLLogger.d(TAG, "TESTIO: write done");
      }
      catch (Exception e)
      {
        RLLogger.e(TAG, "TESTIOFailed to write buffer: " + e.toString() + " messges: " + e.getMessage());
        e.printStackTrace();
      }
      finally
      {
        try
        {
          // Closing the object stream flushes it and closes the file stream beneath it, so the
          // second close adds nothing.
          if (oos != null)
          {
            oos.close();
          }
          if (fos != null)
          {
            fos.close();
          }
        }
        catch (Exception e)
        {

        }
      }
    }

    /**
     * Clears the map first so the two sources never mix. The file path fills the map at once
     * without notifying, while the Firebase path fills it later through UserChildEventListener,
     * which notifies for each child.
     */
    public void loadData()
    {
      synchronized (places)
      {
        places.clear();
      }

      if(!PlacesBeenApp.getInstance().useFirebase())
      {
        loadDataFromFile(false);
      }
      else
      {
        loadFirebase();
      }
    }

    /**
     * Removes only the file; the in-memory map and Firebase are left unchanged.
     */
    public void deleteLocalSaveData(Context context)
    {
      context.getFileStreamPath(PLACES_ACTIVITY_LIST_FILE).delete();
    }

    /**
     * Deletes the user's whole node by writing null to it; this does nothing when not logged in.
     */
    public void deleteAllDataEverywhere()
    {
      if(PlacesBeenApp.getInstance().getFirebaseLogin().isAuthenticated())
      {
        FirebaseUser auth = PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData();
        String uid = auth.getUid();

        DatabaseReference userDataRef = FirebaseDatabase.getInstance().getReference().child("users_places_travel_data/" + uid);

        userDataRef.setValue(null);
      }
    }

    /**
     * When writeAndNotify is false the map is just replaced by the file's contents. When it is
     * true, every record is replayed through updatePlaceActivityInternal, which reports it to
     * ApiHelper and to Firebase when enabled, and observers are notified once. A missing or
     * unreadable file is only logged.
     */
    void loadDataFromFile(boolean writeAndNotify)
    {
      FileInputStream fis = null;
      ObjectInputStream ois = null;
      try
      {
        fis = context.openFileInput(PLACES_ACTIVITY_LIST_FILE);
        ois = new ObjectInputStream(fis);

        // TODO: verify data?
        RLLogger.d(TAG, "TESTIO: read prevQueries");
        // enter the lock to prevent IO while reading
        synchronized(places)
        {
          // The map is filled in place, so every thread keeps locking the same object.
          HashMap<Long, PlaceActivityData> loaded = (HashMap<Long, PlaceActivityData>) ois.readObject();
          // readObject runs before clear, so a failed read leaves the map as it was.
          places.clear();
          places.putAll(loaded);
          if(writeAndNotify)
          {
            // reevaluate all places to seek for other mistakes that may have been made
            // this will rewrite as long?
            ArrayList<PlaceActivityData> tmpPlaces = new ArrayList<>(places.values());
            // After this clear each replayed record looks new, so it is reported with the
            // no-activity value as its old activity, keeps its own stored firebaseId, and is
            // dropped if its activity is the no-activity value.
            places.clear();
            for(PlaceActivityData data : tmpPlaces)
            {
              updatePlaceActivityInternal(data);
            }
            tellObservers();
          }
        }
        // The ids are collected under the lock and passed to PlacesDataHolder after the lock is
        // released.
        ArrayList<Long> placeIds = new ArrayList<>();
        synchronized(places)
        {
          for(HashMap.Entry<Long, PlaceActivityData> entry : places.entrySet())
          {
            placeIds.add(entry.getValue().getPlaceId());
          }
        }
        PlacesDataHolder.getInstance().loadPlacesById(placeIds);

        // do we need to resave if modified? Who do we notify?
      }
      catch (Exception e)
      {
        RLLogger.e(TAG, "TESTIO: " + "Failed reading buffer: "+e.getLocalizedMessage());
      }
      finally
      {
        try
        {
          if(fis != null)
          {
            fis.close();
          }
          if(ois != null)
          {
            ois.close();
          }
        }
        catch(Exception e)
        {

        }
      }
    }

    void updatePlaceActivity(PlaceActivityData place)
    {
      // The map changes first, then the file is written, then observers are told, so the file and
      // the notification both reflect the update.
      updatePlaceActivityInternal(place);
      backupData();
      tellObservers();
    }

    /**
     * For example, if place 7 is stored with activity A and firebaseId k, and a record arrives for
     * 7 with the no-activity value, the record gets k, 7 leaves the map, ApiHelper hears of A to
     * no-activity, and updateInFirebase deletes child k. The Firebase call runs after the lock is
     * released.
     */
    void updatePlaceActivityInternal(PlaceActivityData place)
    {
      synchronized (places)
      {
        // find existing places
        PlaceActivityData existingPlace = places.get(place.getPlaceId());

        // 104 means no activity
        int existingActivity = 104;
        if(existingPlace != null)
        {
          // we have already got data, update
          existingActivity = existingPlace.getActivity();

          // use existing id
          place.firebaseId = existingPlace.firebaseId;
        }

        // update local
        if(place.getActivity() == 104)
        {
          // place is removed or place is nonexisting
          places.remove(place.getPlaceId());
        }
        else
        {
          // place exists
          places.put(place.getPlaceId(), place);
        }

        // update the activity count in the datastore
        updateDatastoreActivity(place.getPlaceId(), existingActivity, place.getActivity());
      }
      if(PlacesBeenApp.getInstance().useFirebase())
      {
        updateInFirebase(place);
      }
    }

    /**
     * A countryIndex of -1 counts matching activity across all countries; otherwise both the
     * country and the activity must match.
     */
    int getNrPlaces(int countryIndex, int activity)
    {
      int nrPlaces = 0;
      synchronized (places)
      {
        for (HashMap.Entry<Long, PlaceActivityData> entry : places.entrySet())
        {
          PlaceActivityData data = entry.getValue();
          if(countryIndex == -1)
          {
            // count all places
            if (activity == data.getActivity())
            {
              nrPlaces++;
            }
          }
          else
          {
            // country
            if ((countryIndex == data.getCountryIndex()) && (activity == data.getActivity()))
            {
              nrPlaces++;
            }
          }
        }
      }
      return nrPlaces;
    }

    /**
     * Uses the same filter as getNrPlaces but returns the stored records themselves, in the map's
     * iteration order.
     */
    Vector<PlaceActivityData> getPlaces(int countryIndex, int activity)
    {
      Vector<PlaceActivityData> values = new Vector<>();
      synchronized (places)
      {
        for (HashMap.Entry<Long, PlaceActivityData> entry : places.entrySet())
        {
          PlaceActivityData data = entry.getValue();
          RLLogger.d(TAG, "TESTIDX: getPlaces: place: " + data.getPlaceId() + " " + data.getCountryIndex() + " " + data.getSubUnitIndex() + " " + data.getActivity());
          if(countryIndex == -1)
          {
            // all places
            if (activity == data.getActivity())
            {
              values.add(data);
            }
          }
          else
          {
            // country
            if ((countryIndex == data.getCountryIndex()) && (activity == data.getActivity()))
            {
              RLLogger.d(TAG, "TESTIDX: getPlaces: place found: " + data.getPlaceId());
              values.add(data);
            }
          }
        }
      }
      return values;
    }

    /**
     * Starts from the no-activity value and folds in every record for this country and subunit
     * with ActivityData.getDominantActivity; with no match the start value is returned.
     */
    int getSubUnitActivityFromPlaces(int countryIndex, int subUnitIndex)
    {
      int activity = 104;
      synchronized (places)
      {
        for (HashMap.Entry<Long, PlaceActivityData> entry : places.entrySet())
        {
          PlaceActivityData data = entry.getValue();
          if ((countryIndex == data.getCountryIndex()) && (subUnitIndex == data.getSubUnitIndex()))
          {
            activity = ActivityData.getDominantActivity(activity, data.getActivity());
          }
        }
      }
      return activity;
    }

    /**
     * Returns null for a place with no record.
     */
    PlaceActivityData getPlaceActivity(long placeId)
    {
      PlaceActivityData activity = null;
      synchronized (places)
      {
        activity = places.get(placeId);
      }
      return activity;
    }

    /**
     * Rebuilds records of this country that have subunit 0 from the indices PlacesDataHolder gives
     * for the place. The new records are collected first so the map is not changed while it is
     * iterated, and are applied afterwards.
     */
    void distributeToSubUnits(int countryIndex)
    {
      List<PlaceActivityData> addToMeCollapse = new ArrayList<>();
      synchronized (places)
      {
        for (HashMap.Entry<Long, PlaceActivityData> entry : places.entrySet())
        {
          PlaceActivityData data = entry.getValue();

          // only do this for items where countryIdx is right but subunit index is 0
          if((countryIndex == data.getCountryIndex()) && (data.getSubUnitIndex() == 0))
          {
            // get real SubUnit index!
            SearchData foundPlace = PlacesDataHolder.getInstance().getPlaceById(data.getPlaceId());
            // Places PlacesDataHolder cannot resolve keep their current record.
            if(foundPlace != null)
            {
              int countryIdx = foundPlace.getCountryIdx();
              int subUnitIdx = PlaceActivityData.getSubUnitIndex(foundPlace.getCountryIdx(), foundPlace.getSubUnitIdx());

              // -1 marks an index that could not be found; such records are left unchanged.
              if (countryIdx != -1 && subUnitIdx != -1)
              {
                addToMeCollapse.add(new PlaceActivityData(data.getActivity(), countryIdx, subUnitIdx, data.getPlaceId()));
              }
            }
          }
        }
      }
      // update activities
      for(PlaceActivityData data : addToMeCollapse)
      {
        updatePlaceActivityInternal(data);
      }
      // Backs up and notifies once for the whole batch, not once per record.
      backupData();
      tellObservers();
    }

    /**
     * Applies the same lookup and rebuild as distributeToSubUnits, but to records of this country
     * whose subunit index is above 0.
     */
    void collapseToCountry(int countryIndex)
    {
      List<PlaceActivityData> addToMeCollapse = new ArrayList<>();
      synchronized (places)
      {
        for (HashMap.Entry<Long, PlaceActivityData> entry : places.entrySet())
        {
          PlaceActivityData data = entry.getValue();

          // only do this for items where countryIdx is right and a subunit index is set
          if((countryIndex == data.getCountryIndex()) && (data.getSubUnitIndex() > 0))
          {
            // get real SubUnit index!
            SearchData foundPlace = PlacesDataHolder.getInstance().getPlaceById(data.getPlaceId());
            if(foundPlace != null)
            {
              int countryIdx = foundPlace.getCountryIdx();
              int subUnitIdx = PlaceActivityData.getSubUnitIndex(foundPlace.getCountryIdx(), foundPlace.getSubUnitIdx());

              if (countryIdx != -1 && subUnitIdx != -1)
              {
                addToMeCollapse.add(new PlaceActivityData(data.getActivity(), countryIdx, subUnitIdx, data.getPlaceId()));
              }
            }
          }
        }
      }
      // update activities
      for(PlaceActivityData data : addToMeCollapse)
      {
        updatePlaceActivityInternal(data);
      }
      backupData();
      tellObservers();
    }
}
