/*
 * Keeps the list of regions that have sub-unit (state) data and tracks which of them the user has
 * switched on. A JSON list is fetched into app storage and parsed into a shared vector whose entry
 * 0 is a synthetic World item. Per-region data files are downloaded when needed. Active flags live
 * either in SharedPreferences or under the user's node in Firebase Realtime Database, and Firebase
 * child events come back through background tasks that update the vector and notify observers. The
 * expected order is createNewestData (through updateData or the load task) to build the vector,
 * then populateStateData or the Firebase listener to mark entries active and fetch their files.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Observable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Observable, but notifyObservers is called only from
 * FirebaseUpdateDataTask.onPostExecute. setActivity calls setChanged without notifying, so its
 * change reaches observers on the next notification.
 */
public class UnionDataHelper extends Observable {
    private final static String ANALYTICS_CATEGORY = "UnionDataHelper";
    static final String TAG = "PB-UnionDataHelper";
    /**
     * Used both as the suffix of the remote URL and as the local file name in the app's private
     * files, so the download and the later read agree.
     */
    private static String UNION_DATA_FILE_NAME = "country_states.json";
    /**
     * JSON keys every list entry must carry as strings. Entries lacking any of them make
     * createUnionData stop and return false.
     */
    private static final String JSON_UNITNAME_TAG = "unitname";
    private static final String JSON_FILENAME_TAG = "filename";
    private static final String JSON_FILESIZE_TAG = "filesize";
    private static final String JSON_INDEX_TAG = "index";
    private static final String JSON_SUBUNITNAME_TAG = "subunitname";
    private static final String JSON_PREPOSITION_TAG = "preposition";
    private static final String JSON_PREFNAME_TAG = "prefname";
    /**
     * Server Last-Modified time, in milliseconds, of the list last written successfully. With the
     * default of 0, any server time above 0 counts as newer.
     */
    private static final String PREF_LAST_MODIFIED_DATE = "pref_last_modified_date";

    /**
     * Shared vector guarded by synchronizing on itself. createNewestData assigns a new vector
     * instead of clearing this one, so a reference taken earlier keeps pointing at the old
     * entries, which updateCountryStateList relies on.
     */
    Vector<UnionData> unionData = new Vector<>();
    /**
     * Set false by the load task before it starts, and true after updateData, populateStateData or
     * the load task's onPostExecute. isDataReady reports it.
     */
    private boolean unionDataLoaded = false;
    private boolean populatedData = false;
    /**
     * Set true at the start of populateStateData's file pass and cleared whenever an active
     * entry's file can be neither found nor downloaded.
     */
    private boolean allActiveDataAvail = false;
    private Context context;
    /**
     * Both are kept so that clearLocal can detach the listener later.
     */
    private DatabaseReference userRef = null;
    private ChildEventListener userEventListener = null;

    public UnionDataHelper(Context context) {
        super();
        this.context = context;
    }

    /**
     * Returns whether a usable copy of the list is stored locally after trying to refresh it. When
     * online, it compares the server's Last-Modified time with the stored one and downloads when
     * the server is newer or no file exists. When offline, it returns true only if the file
     * already exists.
     */
    private boolean acquireCountryStateJSON() {
        RLLogger.d(TAG, "acquireCountryStateJSON");
        if (Utils.deviceConnected(context)) {
            RLLogger.d(TAG, "Downloading data");
            SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            Long lastModifiedPref = pref.getLong(PREF_LAST_MODIFIED_DATE, 0);

            boolean writeNewFile = false;
            Long lastModified = 0L;
            byte[] data = null;
            String stringFromUrl = null;
            try {
                // The base address comes from a system property with a built-in default, and the
                // list name is appended to it.
                URL url = new URL(System.getProperty("countriesbeen.states.url", "https://storage.example/country-states/") + UNION_DATA_FILE_NAME);
                URLConnection ucon = url.openConnection();
                // Caches are off so that the Last-Modified value comes from the server rather than
                // a cached response.
                ucon.setUseCaches(false);
                ucon.connect();
                // getLastModified returns 0 when the header is missing. With a stored time of 0
                // and a local file present, that gives 0 > 0, which is false, so nothing is
                // downloaded.
                lastModified = ucon.getLastModified();
                Date date = new Date(lastModified);
                int length = ucon.getContentLength();

                RLLogger.d(TAG, "lastModified: " + lastModified.toString() + " " + lastModifiedPref.toString());
                // Example: with a stored time of 1000 and a server time of 2000, the list
                // downloads. With both at 2000 and the file present, it doesn't, and the method
                // returns true further down.
                if ((lastModified > lastModifiedPref) || !haveJSONFileLocally()) {
                    writeNewFile = true;
                    length = ucon.getContentLength();
                    // The body comes from the same connection as the length. Without a
                    // Content-Length (chunked) the length is -1 and the body is read to its end.
                    try (InputStream is = new BufferedInputStream(ucon.getInputStream())) {
                        // With a known length the array is filled by the loop below. After
                        // readToEnd the loop condition is 0 < -1, which is false, so the loop is
                        // skipped.
                        data = length < 0 ? readToEnd(is) : new byte[length];
                        int offset = 0;
                        int count = 0;
                        // A single read may return fewer bytes than asked for, so reading repeats
                        // until the array is full or the stream ends.
                        while ((offset < length) && ((count = is.read(data, offset, length - offset)) > 0)) {
                            offset += count;
                        }
                    }
                    // The decoded text only marks that a body was read. The raw bytes are what get
                    // written to the file.
                    stringFromUrl = new String(data, "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
                //something went wrong here.
                PlacesBeenApp.getInstance().sendException(e, false);
                // The server could not be reached or read, so the cached copy is used if there is one.
                return haveJSONFileLocally();
            }
            // The timestamp is stored only after the file is written. If the write fails, the next
            // call still sees the server as newer and downloads again.
            if (writeNewFile) {
                if (stringFromUrl != null) {
                    RLLogger.d(TAG, "write new file");
                    if (writeCountryStateJSONToFile(data)) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putLong(PREF_LAST_MODIFIED_DATE, lastModified);
                        editor.commit();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            // Reached when the server copy isn't newer, so the existing file decides the result.
            if (haveJSONFileLocally()) {
                return true;
            }
            return false;
        }
        // Offline case: the previously saved list, if there is one, is used as is.
        if (haveJSONFileLocally()) {
            return true;
        }
        return false;
    }

    /**
     * Marks the entry active and records that either in Firebase or in preferences, depending on
     * the app's mode. It then loads the region's file into the matching country object.
     * setActivity calls it while holding the vector lock.
     */
    private void addCountrySubUnits(int subUnitIndex, UnionData data) {
        data.active = true;
        if (PlacesBeenApp.getInstance().useFirebase()) {
            addStateToFirebase(data.prefName, true);
        } else {
            setPref(data.prefName, true);
        }
        addSubUnits(subUnitIndex, data.fileName);
    }

    /**
     * Writes "active" under users_state_data/<uid>/<prefName>, or removes that child when the
     * entry is switched off. Nothing is written unless a user is authenticated. A removal fires
     * onChildRemoved on an attached listener, which runs FirebaseUpdateDataTask with active set to
     * false.
     */
    private void addStateToFirebase(final String prefName, final boolean active) {
        if (PlacesBeenApp.getInstance().getFirebaseLogin().isAuthenticated()) {
            FirebaseUser authData = PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData();
            String userFrag = "users_state_data/" + authData.getUid();
            final DatabaseReference states = FirebaseDatabase.getInstance().getReference().child(userFrag);

            // The completion callback is empty, so the outcome of the write isn't checked.
            DatabaseReference.CompletionListener completionListener = new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref) {

                }
            };

            if (active) {
                states.child(prefName).setValue("active", completionListener);
            } else {
                states.child(prefName).setValue(null);
            }
        }
    }

    /**
     * subUnitIndex is the country index from the JSON list, and it is used directly as a position
     * in the app's country array. The index is removed from the visited list first, if present,
     * before the sub-unit file is attached.
     */
    private void addSubUnits(int subUnitIndex, String fileName) {
        CountriesVisitedList countriesVisitedList = PlacesBeenApp.getInstance().getVisitedList();
        if (countriesVisitedList.contains(subUnitIndex)) {
            countriesVisitedList.remove(subUnitIndex);
        }
        PlacesBeenApp.getInstance().getCountries()[subUnitIndex].addSubUnits(fileName);
    }

    private boolean checkFile(String fileName) {
        return fileExists(context, fileName);
    }

    /**
     * When the file is already stored, this returns true with no side effects. A fresh download
     * also raises the change flags and starts a backup.
     */
    private boolean checkOrDownloadFile(String fileName) {
        if (checkFile(fileName)) {
            return true;
        }
        if (downloadDataFile(fileName)) {
            communicateAndUpdateChange();
            return true;
        }
        return false;
    }

    /**
     * Each flag is committed on its own so that a failure writing either one is logged separately.
     * A backup of the app's data follows.
     */
    private void communicateAndUpdateChange() {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(MyAppPreferences.CHANGED_UNION_DATA_LIST_MAIN, true);
        if (!editor.commit()) {
            Log.e(TAG, "failed writing:  " + MyAppPreferences.CHANGED_UNION_DATA_LIST_MAIN);
        }
        editor.putBoolean(MyAppPreferences.CHANGED_UNION_DATA_LIST_ADD_COUNTRIES, true);
        if (!editor.commit()) {
            Log.e(TAG, "failed writing:  " + MyAppPreferences.CHANGED_UNION_DATA_LIST_ADD_COUNTRIES);
        }
        PlacesBeenApp.getInstance().backupData();
    }

    /**
     * Starts with a new vector that holds only World, so a failed refresh still leaves the spinner
     * with one item. On success the list file is parsed into the vector and new entries are
     * flagged.
     */
    private boolean createNewestData() {
        unionData = new Vector<UnionData>();
        loadWorld();
        boolean success = acquireCountryStateJSON();
        if (success) {
            // Parsing clears the vector and adds World again, so World doesn't end up listed
            // twice.
            loadCountryStateList(unionData);
            // Runs right after parsing, when only World is active. World is therefore never
            // flagged, and each other entry depends only on its "_new" preference.
            evaluateNewData(unionData);
        }
        RLLogger.d(TAG, "acqureCountryStateJSON success " + String.valueOf(success));
        return success;
    }

    /**
     * Returns false without touching the vector when the text is null. Otherwise it clears the
     * vector and adds World, then appends one entry per array element. A malformed element stops
     * parsing and returns false, leaving World plus the entries before it. For example, if the
     * third element lacks "prefname", the vector ends with World and two regions.
     */
    private boolean createUnionData(String JSONString, Vector<UnionData> data) {
        if (JSONString != null) {

            synchronized (data) {
                data.clear(); // clear union data to make it empty
            }

            // loadWorld adds to the unionData field, not to data. They are the same vector only
            // because every caller here passes the field.
            loadWorld(); // add the 'World' item to the spinner whether we have state data or not.
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(JSONString);
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    UnionData tempData = new UnionData();

                    try {
                        tempData.unitName = jsonObject.getString(JSON_UNITNAME_TAG);
                        tempData.spinnerText = tempData.unitName;
                        tempData.fileName = jsonObject.getString(JSON_FILENAME_TAG);
                        tempData.fileSize = jsonObject.getString(JSON_FILESIZE_TAG);
                        // The index is stored as a string in the JSON and converted here.
                        tempData.index = Integer.valueOf(jsonObject.getString(JSON_INDEX_TAG));
                        tempData.subUnitName = jsonObject.getString(JSON_SUBUNITNAME_TAG);
                        tempData.prepositionName = jsonObject.getString(JSON_PREPOSITION_TAG);
                        tempData.prefName = jsonObject.getString(JSON_PREFNAME_TAG);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                        PlacesBeenApp.getInstance().sendException(e, false);
                        return false; // means there is a problem with our list.  Not much to do now
                    }
                    synchronized (data) {
                        RLLogger.d(TAG, "Adding: " + tempData.unitName);
                        data.add(tempData);
                    }
                }
            } catch (JSONException e) {
                // if there is a JSONOBJECT exception.
                Log.e(TAG, "JSONException: " + e.toString());
                PlacesBeenApp.getInstance().sendException(e, false);
                return false;
            }
            RLLogger.d(TAG, "createUnionData true");
            return true;
        }
        RLLogger.d(TAG, "createUnionData false");
        return false;
    }

    /**
     * If the file already exists, this returns true without using the network. If the device is
     * offline, it sends a failure event and returns false. Otherwise it fetches the base address
     * plus fileName and saves the bytes under the same name in private storage. Any exception
     * returns false.
     */
    private boolean downloadDataFile(String fileName) {
        if (checkFile(fileName)) {
            return true;
        }
        if (!Utils.deviceConnected(context)) {
            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Download States Fail", fileName);
            return false;
        }

        try {
            URL url = new URL(System.getProperty("countriesbeen.states.url", "https://storage.example/country-states/") + fileName);
            URLConnection ucon = url.openConnection();
            ucon.connect();

            int length = ucon.getContentLength();

            byte[] data;
            // Without a Content-Length (chunked) the length is -1 and the body is read to its end.
            try (InputStream is = new BufferedInputStream(ucon.getInputStream())) {
                data = length < 0 ? readToEnd(is) : new byte[length];
                int offset = 0;
                int count = 0;
                while ((offset < length) && ((count = is.read(data, offset, length - offset)) > 0)) {
                    offset += count;
                }
            }

            // The file is opened only after the whole body is in memory, so a failed download
            // doesn't truncate an earlier copy with the same name.
            try (FileOutputStream mOutput = context.openFileOutput(fileName, context.MODE_PRIVATE)) {
                mOutput.write(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PlacesBeenApp.getInstance().sendException(e, false);
            return false;
        }
        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Download States Success", fileName);
        return true;
    }

    /**
     * Copies the stream in chunks of 8192 bytes until read returns no more data. It is used when
     * the server sends no Content-Length.
     */
    private static byte[] readToEnd(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * An entry is flagged new when its "<prefName>_new" preference is true and the entry isn't
     * active. A missing preference counts as true, so an entry that hasn't been seen before and is
     * inactive is flagged. The result is true if at least one entry was flagged.
     */
    private boolean evaluateNewData(Vector<UnionData> unionData) {
        boolean hasNew = false;
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        for (int i = 0; i < unionData.size(); i++) {
            boolean isNew = pref.getBoolean(unionData.elementAt(i).prefName+"_new", true);
            Log.d(TAG, unionData.elementAt(i).prefName+"_new is: "+isNew);
            if (isNew && !unionData.elementAt(i).active) {
                unionData.elementAt(i).newData = true;
                hasNew = true;
            } else {
                unionData.elementAt(i).newData = false;
            }
        }

        return hasNew;
    }

    private boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if (file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Reads the whole list in one call, sized by available(). It returns null on any IOException,
     * including when the file is missing.
     */
    private String getCoutryStateJSONStringFromFile() {
        String responseString = null;
        try {
            FileInputStream fis = context.openFileInput(UNION_DATA_FILE_NAME);
            byte[] jsonData = new byte[fis.available()];
            fis.read(jsonData);
            fis.close();
            responseString = new String(jsonData, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            responseString = null;
        }
        return responseString;
    }

    /**
     * Checks for the list in the files directory under the app's data directory, using the name
     * the list is written with.
     */
    private boolean haveJSONFileLocally() {
        String path = context.getApplicationInfo().dataDir + "/files/" + UNION_DATA_FILE_NAME;
        File file = new File(path);
        return file.exists();
    }

    /**
     * An entry is active when its country is marked visited or its preference is true. The result
     * is also stored in data.active. Example: not visited with the preference false gives false;
     * visited with the preference false gives true.
     */
    private boolean isActive(UnionData data, boolean pref, CountriesVisitedList visitedData) {
        if (!visitedData.isMarked(data.index)) {
            if (!pref) {
                data.active = false;
                return false;
            }
        }
        data.active = true;
        return true;
    }

    /**
     * Returns false when the file can't be read or doesn't parse, and true only when
     * createUnionData succeeds.
     */
    private boolean loadCountryStateList(Vector<UnionData> unionData) {
        String JSONDataStr = getCoutryStateJSONStringFromFile();
        if (JSONDataStr == null) {
            return false;
        } else if (createUnionData(JSONDataStr, unionData)) {
            return true;
        }
        return false;
    }

    /**
     * World refers to the base countries file. checked is set so that stateDataLoaded never waits
     * on it, and active is set so that evaluateNewData never flags it.
     */
    private void loadWorld() {
        UnionData country = new UnionData();
        country.fileName = "countries.bin";
        country.index = -1;
        country.subUnitName = "countries / territories";
        country.unitName = "World";
        country.spinnerText = "World";
        country.prepositionName = "of the";
        country.active = true;
        country.checked = true;
        synchronized (unionData) {
            unionData.add(country);
        }
    }

    /**
     * Finds the entry by prefName, skipping World, and sets its active flag. An active entry then
     * has its file found or downloaded (when network use is allowed), and its availability is set
     * from that. An inactive entry is marked unavailable. The return value is the entry's position
     * in the vector, or -1, and not the country index. The download runs outside the lock.
     */
    private int manageStatePref(String prefName, boolean active, boolean useNetworkIfDeviceConnected) {
        String fileName = "";
        int i = 1;
        synchronized (unionData) {
            // entry 0 is the 'World' item, so the search starts at 1
            for (i = 1; i < unionData.size(); i++) {
                if (unionData.elementAt(i).prefName.equals(prefName)) {
                    fileName = unionData.elementAt(i).fileName;
                    break;
                }
            }
            // The loop reached the end without a match, so the position is replaced by -1.
            if (i >= unionData.size()) {
                i = -1;
            }
        }

        if (i != -1) {
            if (active) {
                if (useNetworkIfDeviceConnected) {
                    if (checkOrDownloadFile(fileName)) {
                        synchronized (unionData) {
                            unionData.elementAt(i).active = active;
                            unionData.elementAt(i).setAvailable(true);
                        }
                    } else {
                        synchronized (unionData) {
                            unionData.elementAt(i).active = active;
                            unionData.elementAt(i).setAvailable(false);

                        }
                        allActiveDataAvail = false;
                    }
                } else {
                    if (checkFile(fileName)) {
                        synchronized (unionData) {
                            unionData.elementAt(i).active = active;
                            unionData.elementAt(i).setAvailable(true);
                        }
                    } else {
                        synchronized (unionData) {
                            unionData.elementAt(i).active = active;
                            unionData.elementAt(i).setAvailable(false);
                        }
                        allActiveDataAvail = false;
                    }
                }
            } else {
                synchronized (unionData) {
                    unionData.elementAt(i).active = active;
                    unionData.elementAt(i).setAvailable(false);

                }
            }
            return i;
        }

        return -1;
    }

    /**
     * Works in two passes. The first derives each region's active state from its preference and
     * the visited list. It pushes active entries to Firebase when in Firebase mode and
     * transferToFirebase is set, and otherwise writes the state back to preferences. The second
     * pass makes sure every active region's file is present, downloading if needed while holding
     * the vector lock.
     */
    private void populateStateData(boolean transferToFirebase) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        CountriesVisitedList countriesVisitedList = PlacesBeenApp.getInstance().getVisitedList();
        boolean active;
        boolean prefActive;
        RLLogger.d(TAG, "countriesVisitedList: ");
        synchronized (unionData) {

            RLLogger.d(TAG, "unionData.size(): " + String.valueOf(unionData.size()));
            for (int i = 1; i < unionData.size(); i++) {
                prefActive = pref.getBoolean(unionData.elementAt(i).prefName, false);
                RLLogger.d(TAG, unionData.elementAt(i).prefName + " " + String.valueOf(prefActive));
                active = isActive(unionData.elementAt(i), prefActive, countriesVisitedList);
                RLLogger.d(TAG, "isActive: " + unionData.elementAt(i).prefName + " " + String.valueOf(active));
                // In transfer mode, inactive entries are written nowhere, so children already in
                // Firebase aren't removed here.
                if (PlacesBeenApp.getInstance().useFirebase() && transferToFirebase) {
                    RLLogger.d(TAG, "In transferToFirebase");
                    if (active) {
                        RLLogger.d(TAG, "addSTateToFirebase: " + unionData.elementAt(i).prefName + " " + String.valueOf(active));
                        addStateToFirebase(unionData.elementAt(i).prefName, active);
                    }
                } else {
                    RLLogger.d(TAG, "Not in transferToFirebase");
                    setPref(unionData.elementAt(i).prefName, active);
                }
            }
        }

        // Reset before the file pass so that it stays true only if every active entry's file was
        // found or downloaded.
        allActiveDataAvail = true;
        synchronized (unionData) {
            for (int i = 1; i < unionData.size(); i++) {
                if (unionData.elementAt(i).active) {
                    if (checkOrDownloadFile(unionData.elementAt(i).fileName)) {
                        unionData.elementAt(i).setAvailable(true);
                    } else {
                        unionData.elementAt(i).setAvailable(false);
                        allActiveDataAvail = false;
                    }
                }
            }
        }
        unionDataLoaded = true;
    }

    /**
     * Attaches a child listener at the user's node. Firebase then reports each existing child
     * through onChildAdded, so the stored state arrives as a series of update tasks. Without an
     * authenticated user, nothing is attached.
     */
    private void populateStateDataFirebase() {
        if (PlacesBeenApp.getInstance().getFirebaseLogin().isAuthenticated()) {
            FirebaseUser authData = PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData();
            String userFrag = "users_state_data/" + authData.getUid();
            userRef = FirebaseDatabase.getInstance().getReference().child(userFrag);
            userEventListener = new UserChildEventListener();
            userRef.addChildEventListener(userEventListener);
        }
    }

    /**
     * Mirrors addCountrySubUnits. It clears the flag, records the change in Firebase or
     * preferences, and detaches the sub-units from the country.
     */
    private void removeCountrySubUnits(int subUnitIndex, UnionData data) {
        data.active = false;
        if (PlacesBeenApp.getInstance().useFirebase()) {
            addStateToFirebase(data.prefName, false);
        } else {
            setPref(data.prefName, false);
        }
        removeSubUnits(subUnitIndex);
    }

    private boolean removeCountrySubUnitsFile(String fileName) {
        return context.deleteFile(fileName);
    }

    private void removeSubUnits(int subUnitIndex) {
        CountriesVisitedList countriesVisitedList = PlacesBeenApp.getInstance().getVisitedList();
        if (countriesVisitedList.contains(subUnitIndex)) {
            countriesVisitedList.remove(subUnitIndex);
        }
        PlacesBeenApp.getInstance().getCountries()[subUnitIndex].removeSubUnits();
    }

    /**
     * commit writes synchronously, so the value is on disk when this returns, unless the failure
     * below is logged.
     */
    private void setPref(String prefName, boolean active) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(prefName, active);
        if (!editor.commit()) {
            Log.e(TAG, "failed writing:  " + prefName + " to:" + active);
        }
    }

    /**
     * Null data counts as success with nothing written. acquireCountryStateJSON only calls this
     * after reading a body.
     */
    private boolean writeCountryStateJSONToFile(byte[] data) {
        if (data == null) {
            return true;
        }
        try {
            FileOutputStream mOutput = context.openFileOutput(UNION_DATA_FILE_NAME, Context.MODE_PRIVATE);
            mOutput.write(data, 0, data.length);
            mOutput.close();
        } catch (FileNotFoundException e) {
            PlacesBeenApp.getInstance().sendException(e, false);
            return false;
        } catch (IOException e) {
            PlacesBeenApp.getInstance().sendException(e, false);
            return false;
        }
        return true;
    }

    /**
     * Empties the vector. In Firebase mode it also detaches the listener so that later events
     * can't fill the vector again. The listener is removed before the reference is dropped because
     * removal needs it.
     */
    public void clearLocal() {
        unionData.clear();
        if (PlacesBeenApp.getInstance().useFirebase()) {
            if (userRef != null) {
                userRef.removeEventListener(userEventListener);
                userRef = null;
            }
            if (userEventListener != null) {
                userEventListener = null;
            }
        }
    }

    /**
     * Removes the user's whole node in Firebase. Local preferences and files are left unchanged.
     */
    public void deleteAllDataEverywhere() {
        if (PlacesBeenApp.getInstance().getFirebaseLogin().isAuthenticated()) {
            FirebaseUser authData = PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData();
            String userFrag = "users_state_data/" + authData.getUid();
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(userFrag);
            ref.setValue(null);
        }
    }

    /**
     * Removes each entry's active preference in one commit. The "_new" keys are kept.
     */
    public void deleteLocalSaveData(Context _context) {
        SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        synchronized (unionData) {
            for (int i = 0; i < unionData.size(); i++) {
                editor.remove(unionData.elementAt(i).prefName);
            }
        }
        if (!editor.commit()) {
            Log.e(TAG, "failed deleting preferences");
        }
    }

    /**
     * Matches on unitName and returns the entry's country index. "World" yields -1, which is also
     * the not-found value.
     */
    public int getCountryIndex(String countryName) {
        synchronized (unionData) {
            for (int i = 0; i < unionData.size(); i++) {
                if (unionData.elementAt(i).unitName.equals(countryName)) {
                    return unionData.elementAt(i).index;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first entry whose country index matches, or null. An index of -1 returns World.
     */
    public UnionData getSubUnit(int index) {
        synchronized (unionData) {
            for (int i = 0; i < unionData.size(); i++) {
                if (unionData.elementAt(i).index == index) {
                    return unionData.elementAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Reports whether any entry other than World is currently flagged as new.
     */
    public boolean hasNew() {
        synchronized (unionData) {
            for (UnionData data : unionData) {
                if ((data.unitName != "World") && (data.newData)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSubUnits(int index) {
        synchronized (unionData) {
            for (int i = 0; i < unionData.size(); i++) {
                if (unionData.elementAt(i).index == index) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires at least one region besides World. If the list couldn't be loaded and only World is
     * present, the result is false whatever the flag says.
     */
    public boolean isAllActiveDataAvail() {
        if (unionData == null)
            return false;
        if ((unionData.size() > 1) && allActiveDataAvail)
            return true;
        return false;
    }

    public boolean isDataReady() {
        return unionDataLoaded;
    }

    /**
     * Runs the population step on the calling thread and needs the vector to be built first. In
     * local mode it derives states and fetches files; in Firebase mode it only attaches the
     * listener.
     */
    public void populateData() {
        if (!PlacesBeenApp.getInstance().useFirebase()) {
            RLLogger.d(TAG, "starting populateData in doBackground");
            populateStateData(false);
            PlacesBeenApp.getInstance().updateAllSubUnitData();
        } else {
            RLLogger.d(TAG, "starting populateData in populateStateDataFirebase");
            populateStateDataFirebase();
        }
        populatedData = true;
    }

    /**
     * Finds the entry by country index. Activating downloads the file if it isn't available yet;
     * if that fails, it returns false without activating or calling setChanged. Deactivating
     * records the change and deletes the region's file. The download runs while holding the vector
     * lock. Returns false when no entry has that index.
     */
    public boolean setActivity(int index, boolean active) {

        boolean updatedData = false;
        synchronized (unionData) {
            for (int i = 0; i < unionData.size(); i++) {
                UnionData data = unionData.elementAt(i);
                if (data.index == index) {
                    if (active) {
                        // available starts false and becomes true only through setAvailable, so a
                        // region's first activation always goes through downloadDataFile, which
                        // returns at once if the file exists.
                        if (!data.available) {
                            if (downloadDataFile(data.fileName)) {
                                data.setAvailable(true);
                            } else {
                                data.setAvailable(false);
                                return false;
                            }
                        }
                        addCountrySubUnits(index, data);
                    } else {
                        removeCountrySubUnits(index, data);
                        removeCountrySubUnitsFile(data.fileName);
                        data.setAvailable(false);
                    }
                    updatedData = true;
                    break;
                }
            }
        }
        if (updatedData) {
            setChanged();
            communicateAndUpdateChange();
        }
        return updatedData;
    }

    /**
     * Stores hasNew in every entry's "_new" preference but always clears the in-memory flag. With
     * true, nothing shows as new now, but inactive entries are flagged again by the next
     * evaluateNewData.
     */
    public void setAllNew(boolean hasNew) {
        synchronized (unionData) {
            for (UnionData data : unionData) {
                SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(data.prefName + "_new", hasNew);
                if (!editor.commit()) {
                    Log.e(TAG, "failed writing:  " + data.prefName + "_new");
                }
                data.newData = false;
            }
        }
    }

    /**
     * Same as setAllNew, but only for entries with the given country index.
     */
    public void setNew(int index, boolean hasNew) {
        synchronized (unionData) {
            for (UnionData data : unionData) {
                if (data.index == index) {
                    SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(data.prefName + "_new", hasNew);
                    if (!editor.commit()) {
                        Log.e(TAG, "failed writing:  " + data.prefName + "_new");
                    }
                    data.newData = false;
                }
            }
        }
    }

    /**
     * True once every active entry has been checked, meaning setAvailable was called on it.
     * Example: an active region whose file hasn't been looked at yet keeps this false, while World
     * is checked from the start.
     */
    public boolean stateDataLoaded() {
        for (int i = 0; i < unionData.size(); i++) {
            if (unionData.elementAt(i).active && !unionData.elementAt(i).getChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds on to the old vector, because createNewestData replaces the field. It then copies
     * active, available and checked from old entries into new entries with the same country index.
     * Regions that are no longer listed are dropped, and new ones keep their defaults. The result
     * is true even if the refresh failed and only World remains.
     */
    public boolean updateCountryStateList() {
        Vector<UnionData> tempUnionData = unionData;
        createNewestData();
        for (int i = 0; i < unionData.size(); i++) {
            for (int j = 0; j < tempUnionData.size(); j++) {
                if (unionData.elementAt(i).index == tempUnionData.elementAt(j).index) {
                    unionData.elementAt(i).active = tempUnionData.elementAt(j).active;
                    unionData.elementAt(i).available = tempUnionData.elementAt(j).available;
                    unionData.elementAt(i).checked = tempUnionData.elementAt(j).checked;
                }
            }
        }
        return true;
    }

    /**
     * Builds the vector on the calling thread and reports how long it took. It doesn't derive
     * active states; populateData does that.
     */
    public void updateData() {
        RLLogger.d(TAG, "doInBackground");

        long timeStart = SystemClock.elapsedRealtime();
        createNewestData();
        RLLogger.d(TAG, "createNewestData done");
        long timeEnd = SystemClock.elapsedRealtime();
        long millis = timeEnd - timeStart;
        PlacesBeenApp.getInstance().sendTiming(ANALYTICS_CATEGORY, millis, "Load Uniont Data File");

        unionDataLoaded = true;
    }

    /**
     * Uses the thread pool so the load doesn't queue behind other tasks on AsyncTask's serial
     * executor.
     */
    public void updateDataInThread() {
        new UnionDataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Re-parses the stored list into the vector, then pushes the locally active regions to
     * Firebase. It needs the list file to be present already.
     */
    public void updateDataToFirebase() {
        loadCountryStateList(unionData);
        populateStateData(true);
    }

    /**
     * Blocks the calling thread, polling every 10 ms, until stateDataLoaded is true. There is no
     * timeout, and an interruption is logged and polling continues.
     */
    public boolean waitForStateDataLoaded() {
        while (!stateDataLoaded()) {
            try {
                Thread.sleep(10, 0);
            } catch (Exception e) {
                Log.e(TAG, "Task to Loading UnionData failed " + e.toString());
                PlacesBeenApp.getInstance().sendException(e, false);
            }
        }
        return true;
    }

    /**
     * Looks up by country index. An index that isn't found gives false.
     */
    public boolean isActive(int index) {
        synchronized (unionData) {
            for (int i = 0; i < unionData.size(); i++) {
                if (unionData.elementAt(i).index == index) {
                    return unionData.elementAt(i).active;
                }
            }
        }
        return false;
    }

    /**
     * One region of the list. available and checked change only through setAvailable, and any call
     * to it marks the entry checked. newData starts true until evaluateNewData or setNew changes
     * it.
     */
    public class UnionData {
        int index = -1;
        String fileName = new String();
        String unitName = new String();
        String subUnitName = new String();
        String spinnerText = new String();
        String prefName = new String();
        String prepositionName = new String();
        String fileSize = new String();
        boolean active = false;
        private boolean available = false;
        private boolean checked = false;
        boolean newData = true;

        UnionData() {
            super();
        }

        boolean getAvailable() {
            return available;
        }

        boolean getChecked() {
            return checked;
        }

        void setAvailable(boolean availableVal) {
            available = availableVal;
            checked = true;
        }
    }
    /**
     * Asynchronous form of updateData and populateData. The result of doInBackground isn't used.
     */
    private class UnionDataLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final String ANALYTICS_CATEGORY = "UnionDataLoadTask";

        /**
         * Before starting background thread
         * Mark the union data as not loaded
         */
        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the background work, so isDataReady reports false for
            // the whole load.
            unionDataLoaded = false;
        }

        protected Boolean doInBackground(Void... args) {
            long timeStart = SystemClock.elapsedRealtime();
            boolean success = createNewestData();
            long timeEnd = SystemClock.elapsedRealtime();
            long millis = timeEnd - timeStart;
            PlacesBeenApp.getInstance().sendTiming(ANALYTICS_CATEGORY, millis, "Load Uniont Data File");

            // In Firebase mode, states come from the listener attached in onPostExecute, so they
            // aren't derived here.
            if (!PlacesBeenApp.getInstance().useFirebase()) {
                populateStateData(false);
                PlacesBeenApp.getInstance().updateAllSubUnitData();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Set even when loading failed, because readiness here means the attempt has finished.
            unionDataLoaded = true;
            if (PlacesBeenApp.getInstance().useFirebase()) {
                RLLogger.d(TAG, "starting populateData in populateStateDataFirebase");
                populateStateDataFirebase();
            }
        }
    }

    /**
     * Turns each child add, change or remove under the user's node into a FirebaseUpdateDataTask.
     * Any value other than the string "active" means inactive.
     */
    private class UserChildEventListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            String pref_name = dataSnapshot.getKey();

            boolean active = ((String) dataSnapshot.getValue()).equals("active");
            FirebaseUpdateDataTask updateTask = new FirebaseUpdateDataTask(pref_name, active);
            // execute uses AsyncTask's serial executor, so the children reported on attach are
            // handled one at a time, in order.
            updateTask.execute();
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            String pref_name = dataSnapshot.getKey();

            boolean active = ((String) dataSnapshot.getValue()).equals("active");
            FirebaseUpdateDataTask updateTask = new FirebaseUpdateDataTask(pref_name, active);
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // A removal always means inactive, whatever the removed value was.
            String value = (String) dataSnapshot.getValue();
            String pref_name = dataSnapshot.getKey();
            boolean active = false;
            FirebaseUpdateDataTask updateTask = new FirebaseUpdateDataTask(pref_name, active);
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError error) {
            FirebaseUser authData = PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData();
        }
    }

    /**
     * Applies one Firebase state change to the vector in the background and notifies observers on
     * the UI thread when the change matched a region.
     */
    private class FirebaseUpdateDataTask extends AsyncTask<Void, Void, Boolean> {
        static final String TAG = "PB-FirebaseUDTask";
        private String prefName;
        private boolean active;

        public FirebaseUpdateDataTask(String prefName, boolean active) {
            super();
            this.prefName = prefName;
            this.active = active;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Network downloads are allowed here. A result above 0 means a region entry was found,
            // since position 0 is World and -1 means no match.
            int subUnitIndex = manageStatePref(prefName, active, true);
            if (subUnitIndex > 0) {
                if (active) {
                    PlacesBeenApp.getInstance().updateSubUnitData(subUnitIndex);
                } else {
                    // Converts the vector position to the country index for removeSubUnits and
                    // then deletes the region's file.
                    removeSubUnits(unionData.elementAt(subUnitIndex).index);
                    removeCountrySubUnitsFile(unionData.elementAt(subUnitIndex).fileName);
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Observers are notified only when a matching region was updated.
            if (result) {
                setChanged();
                notifyObservers();
            }
        }
    }
}
