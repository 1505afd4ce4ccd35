package com.norvator.countriesbeen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

/**
 * Activity of every marked country and sub unit, one CountryVisitedData per country. A guest's records are kept in
 * the private file "countriesvisitedlist", a signed-in user's under users_travel_data/<uid>, one child
 * "<countryIndex>_<subUnitIndex>" per record. Only records other than 104 are stored. Observers are told on the
 * main thread after each change.
 */
public class CountriesVisitedList extends Observable {
    private static final String TAG = "PB-CountriesVisitedList";

    private static final String VISITED_LIST_FILE = "countriesvisitedlist";
    private static final String FIREBASE_USER_PATH = "users_travel_data/";

    // Static, so loading a new list detaches the listener of the one it replaces
    private static DatabaseReference userRef = null;
    private static ChildEventListener userEventListener = null;

    // Guarded by itself
    private final HashMap<Integer, CountryVisitedData> countries = new HashMap<>();

    private Context context = null;

    /**
     * Signed in: attaches the Firebase listener, which fills the list later. Guest: reads the private file.
     */
    public void loadData(Context context) {
        this.context = context.getApplicationContext();
        clearLocal();
        if (PlacesBeenApp.getInstance().useFirebase()) {
            userRef = getUserRef();
            userEventListener = new UserChildEventListener();
            userRef.addChildEventListener(userEventListener);
        } else {
            ArrayList<SubUnitActivityData> records = readFile(context);
            if (records != null) {
                synchronized (countries) {
                    for (SubUnitActivityData record : records) {
                        setRecord(record);
                    }
                }
            }
            tellObservers();
        }
    }

    public static boolean localFileAvailable(Context context) {
        return context.getFileStreamPath(VISITED_LIST_FILE).exists();
    }

    /**
     * Moves the guest file's records under the signed-in user's node and follows that node from then on. The file
     * is kept.
     */
    public void loadLocalToFirebase(Context context) {
        ArrayList<SubUnitActivityData> records = readFile(context);
        loadData(context);
        if (records == null || !PlacesBeenApp.getInstance().useFirebase()) {
            return;
        }
        synchronized (countries) {
            for (SubUnitActivityData record : records) {
                setRecord(record);
            }
        }
        DatabaseReference ref = getUserRef();
        for (SubUnitActivityData record : records) {
            ref.child(getKey(record.getCountryIndex(), record.getSubUnitIndex())).setValue(record);
        }
        tellObservers();
    }

    /**
     * Removes only the file.
     */
    public void deleteLocalSaveData(Context context) {
        context.getFileStreamPath(VISITED_LIST_FILE).delete();
    }

    /**
     * Removes the signed-in user's node; the list and the file are left as they are.
     */
    public void deleteAllDataEverywhere() {
        if (PlacesBeenApp.getInstance().useFirebase()) {
            getUserRef().setValue(null);
        }
    }

    /**
     * Empties the list and detaches the Firebase listener; stored data is left as it is.
     */
    public void clearLocal() {
        synchronized (countries) {
            countries.clear();
        }
        if (userRef != null) {
            userRef.removeEventListener(userEventListener);
            userRef = null;
            userEventListener = null;
        }
        tellObservers();
    }

    /**
     * 104 when there is no entry.
     */
    int getSubUnitActivity(int countryIndex, int subUnitIndex) {
        synchronized (countries) {
            CountryVisitedData data = countries.get(countryIndex);
            return data == null ? 104 : data.getSubUnitActivity(subUnitIndex);
        }
    }

    /**
     * Countries whose activity is the given one; 105 counts been and lived together.
     */
    int getNumberOfCountries(int activity) {
        return getCountries(activity).length;
    }

    /**
     * Sub units 1..n of the country with the given activity; 105 counts been and lived together.
     */
    int getNumberOfSubUnits(int countryIndex, int activity) {
        SubUnitActivityData[] subUnits = getSubUnitsOfActivity(countryIndex, activity);
        return subUnits == null ? 0 : subUnits.length;
    }

    /**
     * Never null; may be empty.
     */
    CountryVisitedData[] getCountries(int activity) {
        ArrayList<CountryVisitedData> list = new ArrayList<>();
        synchronized (countries) {
            for (CountryVisitedData data : countries.values()) {
                if (matches(data.getCountryActivity(), activity)) {
                    list.add(data);
                }
            }
        }
        return list.toArray(new CountryVisitedData[0]);
    }

    /**
     * Sub units 1..n of the country with the given activity, or null when none matches.
     */
    SubUnitActivityData[] getSubUnitsOfActivity(int countryIndex, int activity) {
        ArrayList<SubUnitActivityData> list = new ArrayList<>();
        synchronized (countries) {
            CountryVisitedData data = countries.get(countryIndex);
            if (data != null) {
                for (SubUnitActivityData record : data.subUnitActivities.values()) {
                    if (record.getSubUnitIndex() > 0 && matches(record.getActivity(), activity)) {
                        list.add(record);
                    }
                }
            }
        }
        return list.isEmpty() ? null : list.toArray(new SubUnitActivityData[0]);
    }

    boolean contains(int countryIndex) {
        synchronized (countries) {
            return countries.containsKey(countryIndex);
        }
    }

    /**
     * True when a sub unit of the country has an activity, so its union's sub units are needed.
     */
    boolean isMarked(int countryIndex) {
        synchronized (countries) {
            CountryVisitedData data = countries.get(countryIndex);
            return data != null && hasActivity(data, 1);
        }
    }

    /**
     * Drops the country's sub unit records; the country keeps the activity they gave it. Without a sub unit
     * activity the whole entry is dropped.
     */
    void remove(int countryIndex) {
        ArrayList<SubUnitActivityData> dropped = new ArrayList<>();
        synchronized (countries) {
            CountryVisitedData data = countries.get(countryIndex);
            if (data == null) {
                return;
            }
            boolean whole = !hasActivity(data, 1);
            for (SubUnitActivityData record : data.subUnitActivities.values()) {
                if (whole || record.getSubUnitIndex() > 0) {
                    dropped.add(record);
                }
            }
            if (whole) {
                countries.remove(countryIndex);
            } else {
                data.removeSubUnits();
            }
        }
        if (PlacesBeenApp.getInstance().useFirebase()) {
            DatabaseReference ref = getUserRef();
            for (SubUnitActivityData record : dropped) {
                ref.child(getKey(record.getCountryIndex(), record.getSubUnitIndex())).setValue(null);
            }
        } else {
            backupData();
        }
        tellObservers();
    }

    /**
     * Sets one country (subUnitIndex 0) or sub unit. A sub unit change also sets the country's activity by the
     * rule of CountryVisitedData. Stores the change, sends it to the API when sendToServer is set, and tells the
     * observers.
     */
    void updateVisitedCountry(int countryIndex, int subUnitIndex, int activity, boolean sendToServer) {
        int previous;
        int previousCountry;
        int newCountry;
        synchronized (countries) {
            CountryVisitedData data = countries.get(countryIndex);
            previous = data == null ? 104 : data.getSubUnitActivity(subUnitIndex);
            previousCountry = data == null ? 104 : data.getCountryActivity();
            if (data == null) {
                data = new CountryVisitedData(countryIndex, subUnitIndex, activity);
                countries.put(countryIndex, data);
            } else {
                data.setSubUnitActivity(subUnitIndex, activity);
            }
            newCountry = data.getCountryActivity();
            if (!hasActivity(data, 0)) {
                countries.remove(countryIndex);
            }
        }
        if (PlacesBeenApp.getInstance().useFirebase()) {
            DatabaseReference ref = getUserRef();
            ref.child(getKey(countryIndex, subUnitIndex)).setValue(activity == 104 ? null : new SubUnitActivityData(countryIndex, subUnitIndex, activity));
            if (subUnitIndex > 0) {
                ref.child(getKey(countryIndex, 0)).setValue(newCountry == 104 ? null : new SubUnitActivityData(countryIndex, 0, newCountry));
            }
        } else {
            backupData();
        }
        if (sendToServer) {
            if (activity != previous) {
                sendActivity(countryIndex, subUnitIndex, activity, previous);
            }
            if (subUnitIndex > 0 && newCountry != previousCountry) {
                sendActivity(countryIndex, 0, newCountry, previousCountry);
            }
        }
        tellObservers();
    }

    private static boolean matches(int activity, int wanted) {
        return activity == wanted || (wanted == 105 && (activity == 101 || activity == 102));
    }

    private static boolean hasActivity(CountryVisitedData data, int fromSubUnit) {
        for (SubUnitActivityData record : data.subUnitActivities.values()) {
            if (record.getSubUnitIndex() >= fromSubUnit && record.getActivity() != 104) {
                return true;
            }
        }
        return false;
    }

    private static String getKey(int countryIndex, int subUnitIndex) {
        return countryIndex + "_" + subUnitIndex;
    }

    private static DatabaseReference getUserRef() {
        FirebaseUser user = PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData();
        return FirebaseDatabase.getInstance().getReference().child(FIREBASE_USER_PATH + user.getUid());
    }

    /**
     * Call while holding the lock. The record is stored itself, replacing the one with the same indices.
     */
    private void setRecord(SubUnitActivityData record) {
        CountryVisitedData data = countries.get(record.getCountryIndex());
        if (data == null) {
            countries.put(record.getCountryIndex(), new CountryVisitedData(record));
        } else {
            data.setSubUnitActivity(record);
        }
    }

    private static ArrayList<SubUnitActivityData> readFile(Context context) {
        if (!localFileAvailable(context)) {
            return null;
        }
        Object records = Utils.loadData(context, VISITED_LIST_FILE);
        return records instanceof ArrayList ? (ArrayList<SubUnitActivityData>) records : null;
    }

    /**
     * Writes copies of the records other than 104; with none left, the file is deleted.
     */
    private void backupData() {
        if (context == null) {
            return;
        }
        ArrayList<SubUnitActivityData> records = new ArrayList<>();
        synchronized (countries) {
            for (CountryVisitedData data : countries.values()) {
                for (SubUnitActivityData record : data.subUnitActivities.values()) {
                    if (record.getActivity() != 104) {
                        records.add(new SubUnitActivityData(record.getCountryIndex(), record.getSubUnitIndex(), record.getActivity()));
                    }
                }
            }
        }
        if (records.isEmpty()) {
            deleteLocalSaveData(context);
        } else {
            Utils.backupData(context, records, VISITED_LIST_FILE);
        }
    }

    private void sendActivity(int countryIndex, int subUnitIndex, int activity, int previous) {
        ApiHelper.getInstance().setSubUnitActivityObservable(countryIndex, subUnitIndex, activity, previous)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean b) throws Exception {
                                RLLogger.d(TAG, "Received confirmation: " + b);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                RLLogger.e(TAG, "setSubUnitActivity failed: " + throwable.getMessage());
                            }
                        });
    }

    /**
     * Observable only delivers after setChanged; observers update views, so both run on the main thread.
     */
    private void tellObservers() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setChanged();
            notifyObservers();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tellObservers();
                }
            });
        }
    }

    private class UserChildEventListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            onChildChanged(dataSnapshot, s);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            SubUnitActivityData record = dataSnapshot.getValue(SubUnitActivityData.class);
            if (record == null) return;
            synchronized (countries) {
                setRecord(record);
            }
            tellObservers();
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            SubUnitActivityData record = dataSnapshot.getValue(SubUnitActivityData.class);
            if (record == null) return;
            synchronized (countries) {
                CountryVisitedData data = countries.get(record.getCountryIndex());
                if (data != null && record.getSubUnitIndex() == 0) {
                    countries.remove(record.getCountryIndex());
                } else if (data != null) {
                    data.subUnitActivities.remove(record.getSubUnitIndex());
                }
            }
            tellObservers();
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError error) {
            RLLogger.e(TAG, "The read failed: " + error.getMessage());
        }
    }
}
