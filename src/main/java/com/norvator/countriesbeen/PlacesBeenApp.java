/*
 * Acts as the process-wide application object. onCreate sets up login, place buffers and the
 * visited list, then starts a background task that reads a bundled little-endian border file into
 * a static Country array. Other code reaches this object through getInstance. getCountries polls
 * every 300 ms until the task's completion flag is set, and only then returns the array. State and
 * province borders are read with the same record reader from app-private files and appended to a
 * country. The remaining methods turn visited counts into share images, share text, wallpaper and
 * PNG files, and send events, timings and exceptions to one analytics tracker.
 */
package com.norvator.countriesbeen;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Most fields are static, so the state they hold is shared across the process and reached either
 * directly or through getInstance.
 */
public class PlacesBeenApp extends Application {

    static final String TAG = "PB-PlacesBeenApp";

    /**
     * Assigned in onCreate, so getInstance returns null until then; every helper here reaches
     * shared state through it.
     */
    private static PlacesBeenApp singleton;

    /**
     * Holds the absolute path chosen by the last getShareMapURI call and starts empty; it is set
     * even when writing that file later fails.
     */
    public String imageURL= "";

    /**
     * Created in onCreate from the application context.
     */
    private static PlaceInfoBuffer placeInfoBuffer;

    /**
     * Created in prepareMapData, so it stays null until that runs; unionDataReady and
     * updateAllSubUnitData dereference it without a check.
     */
    private static UnionDataHelper unionDataHelper = null;

    /**
     * getMapImage creates a new instance, then releases and nulls it after each image, so no
     * creator is held between calls.
     */
    private static MapImageCreator mapImageCreator = null;

    private static FirebaseLogin firebaseLogin;

    private TravelQuotes travelQuotes = null;

    //Vars for file names
    private static String WORLD_MAP_FILE_NAME = "countries.bin";
    private static String MAP_FILE_NAME = "map.png";
    /**
     * Written inside a "shared" folder under the app's internal files directory by getShareMapURI.
     */
    private static String SHARE_MAP_FILE_NAME = "sharemap.png";

    private LoadBinaryFileTask fileTask;

    /**
     * Replaced by a new object each time loadVisitedList runs.
     */
    private CountriesVisitedList visitedList;

    /**
     * Indexed by country index; in each Country, sub-unit 0 is the whole-country outline from the
     * asset, and later entries are states or provinces appended from other files; the loader skips
     * reading when this is already non-null.
     */
    private static Country[] countries;

    /**
     * Set on the main thread by the load task and polled from other threads by
     * waitForCountriesLoaded; volatile makes the write visible to those polling threads without
     * locking.
     */
    private static volatile boolean countriesLoaded = false;

    public static boolean evaluatedLaunch = false;

    private static boolean doSilentLogin = true;
    /**
     * Set through loggedIn and read through usedLogin(); it starts true.
     */
    private static boolean usedLogin = true;

    public static final String ANALYTICS_NEGATIVE_PLACE_ID = "ERROR: negative placeId";
    private final boolean useTracker = true;
    private static final String PARTNER_ID = "1438197";

    /**
     * Lazily filled cache of trackers keyed by name; access goes through the synchronized
     * getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Event and label strings passed to sendEvent and sendTiming; the string value, not the
     * constant's name, is what gets sent, so editing a value changes what is recorded.
     */
    public static final String ANALYTICS_EVENT_SET_WALLPAPER = "Set Wallpaper";

    public static final String ANALYTICS_EVENT_START_INFO = "Start Info";
    public static final String ANALYTICS_EVENT_SEARCH_PLACE = "Search Place";
    public static final String ANALYTICS_EVENT_SEARCH_COUNTRY = "Search Country";
    public static final String ANALYTICS_EVENT_SEARCH_MISSING = "Search Missing";

    public static final String ANALYTICS_EVENT_SETTINGS = "Settings";

    public static final String ANALYTICS_EVENT_RENDER_MAP = "Render Map";
    public static final String ANALYTICS_EVENT_UPDATE_PLACES = "Update Places";
    public static final String ANALYTICS_EVENT_EXPLORE_RANDOM = "Explore Map";
    public static final String ANALYTICS_EVENT_DOUBLETAP_ZOOM_IN = "Double Tab Zoom In";
    public static final String ANALYTICS_EVENT_DOUBLETAP_ZOOM_OUT = "Double Tab Zoom Out";

    public static final String ANALYTICS_EVENT_PLACE_VISITED = "Place Visited";
    public static final String ANALYTICS_EVENT_PLACE_WANT = "Place Want";
    public static final String ANALYTICS_EVENT_PLACE_LIVED = "Place Lived";
    public static final String ANALYTICS_EVENT_REMOVE_PLACE = "Remove Place";
    public static final String ANALYTICS_EVENT_COUNTRY_VISITED = "Country Visited";
    public static final String ANALYTICS_EVENT_COUNTRY_WANT = "Country Want";
    public static final String ANALYTICS_EVENT_COUNTRY_LIVED = "Country Lived";
    public static final String ANALYTICS_EVENT_REMOVE_COUNTRY = "Remove Country";

    public static final String ANALYTICS_EVENT_SUBUNITS_ADDED = "SubUnits Added";
    public static final String ANALYTICS_EVENT_SUBUNITS_REMOVED = "SubUnits Removed";
    public static final String ANALYTICS_EVENT_COUNTRY_SELECTION = "Country Selected";

    public static final String ANALYTICS_EVENT_HIGHLIGHT_PLACE = "Highlight Place";
    public static final String ANALYTICS_EVENT_HIGHLIGHT_COUNTRY = "Highlight Country";

    public static final String ANALYTICS_EVENT_MAP_PUBLISH = "Published Map";
    public static final String ANALYTICS_EVENT_MAP_CHANGE_TITLE = "Change Title";

    public static final String ANALYTICS_EVENT_COLLAPSING_LIST = "Collapsing List";
    public static final String ANALYTICS_EVENT_EXPANDING_LIST = "Expanding List";
    public static final String ANALYTICS_EVENT_QUERIES_COUNT = "Queries Count";
    public static final String ANALYTICS_EVENT_UPDATE_COUNT = "Update Count";

    public static final String ANALYTICS_EVENT_PLACE_FROM_LOCATION = "Search by location";
    public static final String ANALYTICS_EVENT_PLACE_BY_NAME = "Search by Name";
    public static final String ANALYTICS_EVENT_PLACE_BY_IDS = "Search by Id";
    public static final String ANALYTICS_EVENT_FETCH_POPULAR = "Search by popular";
    public static final String ANALYTICS_EVENT_PLACE_FROM_LOCATION_V2 = "SBL";
    public static final String ANALYTICS_EVENT_PLACE_FROM_LOCATION_V2_SUCCESS = "SBL success";
    public static final String ANALYTICS_EVENT_PLACE_FROM_LOCATION_V2_FAILED = "SBL failed";
    public static final String ANALYTICS_EVENT_PLACE_FROM_LOCATION_V2_ERROR = "SBL error";

    public static final String ANALYTICS_EVENT_SUGGESTIONS = "Suggestions Opened";
    public static final String ANALYTICS_EVENT_SUGGESTIONS_FAILED = "Suggestion Failed";
    public static final String ANALYTICS_EVENT_SUGGESTIONS_SUCCESS = "Suggestion Success";
    public static final String ANALYTICS_EVENT_SUGGESTIONS_SEND = "Suggestion Send";

    public static final String ANALYTICS_EVENT_CREDITS = "Credits";

    public static final String ANALYTICS_EVENT_OPEN_STATS = "Open Stats";
    public static final String ANALYTICS_EVENT_OPEN_MAP = "Open Map";
    public static final String ANALYTICS_EVENT_OPEN_LIST = "Open List";

    public static final String ANALYTICS_EVENT_TOGGLE_PRECIP = "Toggle Precip";
    public static final String ANALYTICS_EVENT_TOGGLE_TEMP = "Toggle Temperature";

    public static final String ANALYTICS_EVENT_SKIP_LOGIN = "Skip Login";
    public static final String ANALYTICS_EVENT_AUTO_SKIP_LOGIN = "Skip Login Auto";
    public static final String ANALYTICS_EVENT_POS_SKIP_LOGIN = "Skip Login Pos";
    public static final String ANALYTICS_EVENT_NEG_SKIP_LOGIN = "Skip Login Neg";

    public static final String ANALYTICS_EVENT_PRESSED_LOGIN = "Pressed Login";
    public static final String ANALYTICS_EVENT_PRESSED_LOGOUT = "Pressed Logout";

    public static final String ANALYTICS_EVENT_USE_LOCAL_DATA = "Use Local Data";
    public static final String ANALYTICS_EVENT_POS_USE_LOCAL_DATA = "Use Local Data Pos";
    public static final String ANALYTICS_EVENT_NEG_USE_LOCAL_DATA = "Use Local Data Neg";

    public static final String ANALYTICS_EVENT_LOAD_COUNTRY_FILE = "Load Country File";
    public static final String ANALYTICS_EVENT_LOAD_UNION_DATA_FILE = "Load Uniont Data File";

    public static final String ANALYTICS_EVENT_LOCATION_SET_QUERY = "LQG set";
    public static final String ANALYTICS_EVENT_LOCATION_OVERRIDE_QUERY = "LQG override";
    public static final String ANALYTICS_EVENT_LOCATION_REMOVE_QUERY = "LQG remove";

    public static final String ANALYTICS_EVENT_OPEN_UNION_LIST = "Open Union List";
    public static final String ANALYTICS_EVENT_OPEN_UNION_UPDATE = "Union Update";
    public static final String ANALYTICS_EVENT_OPEN_UNION_NEGATIVE = "Negative Union Update";

    public static final String ANALYTICS_EVENT_DOWNLOAD_DATA_POS = "Download data retry";
    public static final String ANALYTICS_EVENT_DOWNLOAD_DATA_NEG = "Download data later";
    public static final String ANALYTICS_EVENT_DOWNLOAD_STATES_SUCCESS = "Download States Success";
    public static final String ANALYTICS_EVENT_DOWNLOAD_STATES_FAIL = "Download States Fail";

    public static final String ANALYTICS_EVENT_PRUNE_DATA_PLACES = "Prune data places";
    public static final String ANALYTICS_EVENT_PRUNE_DATA_QUERIES = "Prune data queries";

    public static final String ANALYTICS_EVENT_INVITE_FRIENDS = "Invite Friends";
    public static final String ANALYTICS_EVENT_INVITE_FRIENDS_REQUEST = "Invite Friends Request";
    public static final String ANALYTICS_EVENT_INVITE_FRIENDS_EMAIL = "Invite Friends Email";
    public static final String ANALYTICS_EVENT_INVITE_FRIENDS_EMAIL_SUCCESS = "Invite Friends Email Success";
    public static final String ANALYTICS_EVENT_INVITE_FRIENDS_FACEBOOK = "Invite Friends Facebook";

    public static final String ANALYTICS_EVENT_EMAIL_LOGIN_FAIL = "Email Login Fail";
    public static final String ANALYTICS_EVENT_FACEBOOK_LOGIN_FAIL = "Facebook Login Fail";
    public static final String ANALYTICS_EVENT_GOOGLE_LOGIN_FAIL = "Google Login Fail";
    public static final String ANALYTICS_EVENT_EMAIL_LOGIN_SUCCESS = "Email Login Success";
    public static final String ANALYTICS_EVENT_FACEBOOK_LOGIN_SUCCESS = "Facebook Login Success";
    public static final String ANALYTICS_EVENT_GOOGLE_LOGIN_SUCCESS = "Google Login Success";
    public static final String ANALYTICS_EVENT_OPEN_EMAIL_LOGIN = "Open Email Login";

    public static final String ANALYTICS_EVENT_START_CHANGE_STATE_WORK_FLOW = "Start ChangeStatesWorkFlow";
    public static final String ANALYTICS_EVENT_DELETE_USER = "Delete User";
    public static final String ANALYTICS_EVENT_DELETE_USER_POSITIVE = "Delete User Positive";
    public static final String ANALYTICS_EVENT_DELETE_USER_NEGATIVE = "Delete User Negative";

    public static final String ANALYTICS_EVENT_INAPPPURCHASE_START = "InAppPurchase Flow Start";
    public static final String ANALYTICS_EVENT_INAPPPURCHASE_SUCCESS = "InAppPurchase Flow Success";
    public static final String ANALYTICS_EVENT_INAPPPURCHASE_FAIL= "InAppPurchase Flow Fail";

    public static final String ANALYTICS_EVENT_RATE_APP = "Rate App";
    public static final String ANALYTICS_EVENT_RATE_APP_REQUEST = "Rate App Request";
    public static final String ANALYTICS_EVENT_RATE_APP_POS = "Rate App Pos";
    public static final String ANALYTICS_EVENT_RATE_APP_NEU = "Rate App Neu";
    public static final String ANALYTICS_EVENT_RATE_APP_NEG = "Rate App Neg";
    public static final String ANALYTICS_EVENT_OPEN_REMOVE_ADS= "Open Remove Ads";

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static PlacesBeenApp getInstance() {
        return singleton;
    }

    private float readFloat(MappedByteBuffer buffer) {
        return Float.intBitsToFloat(Integer.reverseBytes(buffer.getInt()));
    }

    private int readInt(MappedByteBuffer buffer) {
        return Integer.reverseBytes(buffer.getInt());
    }

    private short readShort(MappedByteBuffer buffer) {
        return Short.reverseBytes(buffer.getShort());
    }

    //Values in the map files are stored little endian
    private float readFloat(DataInputStream is) {
        // DataInputStream reads big-endian, so the int is byte-reversed before its bits become a
        // float; stored bytes 00 00 80 3F read as 0x0000803F, reverse to 0x3F800000 and give 1.0f.
        // On an IOException it reports and returns 0.0f, so a truncated stream gives zeros rather
        // than stopping the caller.
        try {
            return Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
        } catch (IOException e) {
            Log.e(TAG, "Exception reading float: " + e.toString());
            PlacesBeenApp.getInstance().sendException(e, false);
            return 0.0f;
        }
    }

    /**
     * Same swap for ints: stored bytes 03 00 00 00 read as 0x03000000 and reverse to 3. On failure
     * it returns 0, so a count read past the end acts as zero and the caller's loop over it does
     * not run.
     */
    private int readInt(DataInputStream is) {
        try {
            return Integer.reverseBytes(is.readInt());
        } catch (IOException e) {
            Log.e(TAG, "Exception reading float: " + e.toString());
            PlacesBeenApp.getInstance().sendException(e, false);
            return 0;
        }
    }

    /**
     * Reverses the two bytes of a 16-bit value, used for triangle indices; returns 0 after
     * reporting a read error.
     */
    private short readShort(DataInputStream is) {
        try {
            return Short.reverseBytes(is.readShort());
        } catch (IOException e) {
            Log.e(TAG, "Exception reading float: " + e.toString());
            PlacesBeenApp.getInstance().sendException(e, false);
            return 0;
        }
    }

    /**
     * Reads one border record: an ignored int, a UTF-8 name as length plus bytes, an area count,
     * then for each area a flag byte, four bound floats, a vertex count with that many x,y float
     * pairs, and an index count with that many 16-bit indices. It returns null only for an
     * IOException raised directly here (readByte, readBoolean, readFully, charset lookup), because
     * the read helpers catch their own errors.
     */
    private SubUnit readSubUnit(DataInputStream is, int countryIndex, int subUnitIndex) {
        try {
            //First value is not used
            readInt(is);

            int nameLength = readInt(is);
            byte[] nameBytes = new byte[nameLength];
            for (int i = 0; i < nameLength; i++) {
                nameBytes[i] = is.readByte();
            }
            // The charset-name constructor declares UnsupportedEncodingException, an IOException,
            // so that case also lands in the catch below.
            String name = new String(nameBytes, "UTF-8");

            // Index 0 is the outline of the whole country; sub-unit records read from other files
            // are numbered from 1 by the caller.
            SubUnit subUnit = new SubUnit(countryIndex, subUnitIndex, name, SubUnit.countryColor);

            // Parallel lists with one entry per kept area, in the same order as the addArea calls,
            // handed together to createRenderData.
            Vector<FloatBuffer> vertexBuffers = new Vector<>();
            Vector<short[]> indexArrays = new Vector<>();
            Vector<Integer> vertexSizes = new Vector<>();

            int nrAreas = readInt(is);
            // Sums index counts over kept areas only, for example 30 and 12 indices give 42.
            int totalIndices = 0;
            for (int area = 0; area < nrAreas; area++) {
                // readBoolean consumes exactly one byte and is true for any non-zero value.
                boolean areaFlag = is.readBoolean();

                //Bounds are stored as left, right, bottom, top
                RectF bounds = new RectF();
                float left = readFloat(is);
                float right = readFloat(is);
                float bottom = readFloat(is);
                // The fourth float read is top, so RectF receives (left, top, right, bottom); the
                // four reads must stay in stored order to keep the stream aligned with later
                // fields.
                bounds.set(left, readFloat(is), right, bottom);

                int nrVertices = readInt(is);
                FloatBuffer vertices;
                if (nrVertices > 0) {
                    //Two floats per vertex
                    byte[] vertexBytes = new byte[nrVertices * 2 * 4];
                    is.readFully(vertexBytes);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(vertexBytes);
                    // A wrapped ByteBuffer starts big-endian; switching to little-endian before
                    // asFloatBuffer makes the float view decode the file's byte order, and the
                    // view reads the same array without copying it.
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    vertices = byteBuffer.asFloatBuffer();
                } else {
                    vertices = null;
                }

                int nrIndices = readInt(is);
                // Only areas with both vertices and indices are added to the lists and to the
                // sub-unit; vertexSizes stores a float count, so 10 vertices store 20.
                if (nrIndices > 0 && nrVertices > 0) {
                    vertexSizes.add(nrVertices * 2);
                    totalIndices += nrIndices;
                    short[] indices = new short[nrIndices];
                    for (int i = 0; i < nrIndices; i++) {
                        indices[i] = readShort(is);
                    }
                    vertexBuffers.add(vertices);
                    indexArrays.add(indices);
                    subUnit.addArea(areaFlag, bounds, nrVertices, nrIndices);
                }
            }

            subUnit.getMaxAreaDimension();
            subUnit.createRenderData(vertexBuffers, vertexSizes, indexArrays, totalIndices);
            vertexBuffers.clear();
            indexArrays.clear();
            return subUnit;
        } catch (IOException e) {
            Log.e(TAG, "Exception reading subUnit: " + e.toString());
            PlacesBeenApp.getInstance().sendException(e, false);
            return null;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Clears local visited and union data, then calls removeSubUnits on each country holding more
     * than its outline entry. It reads countries without waiting, so it should run only after
     * loading has finished.
     */
    void clearUserData() {
        getVisitedList().clearLocal();
        getUnionDataHelper().clearLocal();
        for (int i = 0; i < countries.length; i++) {
            if (countries[i] != null) {
                if (countries[i].getNrSubUnits() > 1) {
                    countries[i].removeSubUnits();
                }
            }
        }
    }

    /**
     * Reflects only the asset load; state borders added later do not affect it.
     */
    boolean countriesReady() {
        return countriesLoaded;
    }

    /**
     * Fills the share layout with the map, title and three counts, lays it out as a square of the
     * map's width, and draws it into a new ARGB bitmap of that size. Text scales with the map
     * height: a 1000 px high map gives dim 10, a 120 px title with 60 px padding above and below,
     * and 60 px bottom labels.
     */
    Bitmap createShareImage(Bitmap map, View v, String mapTitle, int countryIndex) {
        ((ImageView) v.findViewById(R.id.publish_map_image)).setImageBitmap(map);

        //Don't want to fetch display parameters here.  Use the bitmap size as that is what's compressed/saved
        //Title text size is 12% of the bitmap height
        float textPercent = 12.0f;


        float titlePercent = textPercent;
        //The texts on the bottom are half the size of the title
        float bottomPercent = textPercent /2.0f;

        float dim = map.getHeight() / 100.0f;

        float textSize = dim * titlePercent;
        float bottomSize = dim * bottomPercent;

        TextView title = (TextView) v.findViewById(R.id.share_image_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int pad = (int) (textSize / 2.0f);
        title.setPadding(0,pad,0,pad);
        title.setText(mapTitle);

        int beenSize = 0;
        int livedSize = 0;
        int wantSize = 0;

        CountriesVisitedList visitedList = PlacesBeenApp.getInstance().getVisitedList();

        // -1 selects world counts; otherwise the counts are for that country's sub-units. Codes
        // 101, 102 and 103 feed the visited, lived and want labels below, in that order.
        if(countryIndex == -1){
            beenSize = visitedList.getNumberOfCountries(101);
            livedSize = visitedList.getNumberOfCountries(102);
            wantSize = visitedList.getNumberOfCountries(103);
        } else {
            beenSize = visitedList.getNumberOfSubUnits(countryIndex, 101);
            livedSize = visitedList.getNumberOfSubUnits(countryIndex, 102);
            wantSize = visitedList.getNumberOfSubUnits(countryIndex, 103);
        }

        TextView been = (TextView) v.findViewById(R.id.been_text);
        been.setText(getResources().getString(R.string.visited_text) + "   " + beenSize);
        been.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomSize);
        TextView lived = (TextView) v.findViewById(R.id.lived_text);
        lived.setText(getResources().getString(R.string.lived_text) + "   " + livedSize);
        lived.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomSize);
        TextView want = (TextView) v.findViewById(R.id.want_text);
        want.setText(getResources().getString(R.string.want_text) + "   " + wantSize);
        want.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomSize);

        TextView watermark = (TextView) v.findViewById(R.id.add_text);
        watermark.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomSize);

        // Both measure specs use the map width, so the view is laid out square; the bitmap below
        // uses the view width for both sides to match.
        v.measure(View.MeasureSpec.makeMeasureSpec(map.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(map.getWidth(), View.MeasureSpec.EXACTLY));
        v.layout(0, 0, map.getWidth(), map.getWidth());
        Bitmap tmpImage = Bitmap.createBitmap(v.getWidth(), v.getWidth(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpImage);
        canvas.save();
        // Shifting by the negative scroll offset draws the view's content from its scroll origin
        // into the bitmap's top-left corner.
        canvas.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(canvas);
        canvas.restore();

        return tmpImage;
    }

    /**
     * Needs onCreate and prepareMapData to have run, since visitedList and unionDataHelper are
     * dereferenced without checks.
     */
    public void deleteLocalSavedData() {
        visitedList.deleteLocalSaveData(this);
        unionDataHelper.deleteLocalSaveData(this);
        PlacesActivityList.getInstance().deleteLocalSaveData(this);
    }

    /**
     * mkdirs returns false when the folder already exists as well as when it fails, and the File
     * is returned in both cases, so a real failure only surfaces when a caller creates a file
     * inside it.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            if(file.isDirectory()){
                Log.d(TAG, "is already directory!");
            }
            Log.e(TAG, "Directory not created");
        }
        return file;
    }

    /**
     * Blocks the calling thread until countriesLoaded is true. The flag is set in onPostExecute,
     * which runs on the main thread, so a main-thread caller that waits before loading ends keeps
     * the main thread from ever setting it.
     */
    Country[] getCountries() {
        //Block until the country data has been loaded
        waitForCountriesLoaded();

        return countries;
    }


    /**
     * Code 104 is resolved by scanning sub-unit 0's activity for every country. Other codes map
     * the visited list's records for that activity back into the country array through each
     * record's countryIndex, keeping the list's order.
     */
    Country[] getCountriesOfActivity(int activityId) {
        if (activityId == 104) {
            CountriesVisitedList visitedList = PlacesBeenApp.getInstance().getVisitedList();

            Vector<Integer> countryIndexVector = new Vector<>();
            Country[] countries = PlacesBeenApp.getInstance().getCountries();
            for (int i = 0; i < countries.length; i++) {
                if (visitedList.getSubUnitActivity(i, 0) == 104) {
                    countryIndexVector.add(i);
                }
            }
            // Returns the same static array as the earlier call, so the entries picked here are
            // the ones the scan examined.
            Country[] tmpcountries = PlacesBeenApp.getInstance().getCountries();
            Country[] stateList = new Country[countryIndexVector.size()];
            for(int i = 0; i < countryIndexVector.size(); i++){
                stateList[i] = tmpcountries[countryIndexVector.elementAt(i)];
            }

            return stateList;

        }

        CountriesVisitedList visitedList = PlacesBeenApp.getInstance().getVisitedList();
        CountryVisitedData[] countryVisitedDatas = visitedList.getCountries(activityId);

        Country[] countries = PlacesBeenApp.getInstance().getCountries();
        Country[] tmpcountries = new Country[countryVisitedDatas.length];
        for(int i = 0; i < countryVisitedDatas.length; i++){
            tmpcountries[i] = countries[countryVisitedDatas[i].countryIndex];
        }
        return tmpcountries;
    }

    FirebaseLogin getFirebaseLogin() {
        return firebaseLogin;
    }

    /**
     * Builds a fresh creator for each image and releases it right after, so render resources are
     * not held between calls; rendering runs on the calling thread.
     */
    Bitmap getMapImage(int countryIndex) {
        if(mapImageCreator == null) {
            mapImageCreator = new MapImageCreator(this, true, false);
        }
        Bitmap tmpImage = mapImageCreator.createMap(countryIndex);
        mapImageCreator.release();
        mapImageCreator = null;
        return tmpImage;
    }

    /**
     * Subtracts one for the outline at index 0: an outline plus 50 states gives 50, and a country
     * with only its outline gives 0. A countryIndex of -1 returns -1 without touching the array,
     * though it still waits for loading first.
     */
    public int getNumberOfTotalSubUnits(int countryIndex) {
        Country[] allCountries = PlacesBeenApp.getInstance().getCountries();
        if (countryIndex != -1){
            return allCountries[countryIndex].getNrSubUnits()-1;
        }
        return -1;
    }

    PlaceInfoBuffer getPlaceInfoBuffer() {
        return placeInfoBuffer;
    }

    /**
     * Writes the PNG to a "shared" folder under internal files, deleting the previous file first
     * so stale bytes are never served. It returns a content Uri from the support FileProvider,
     * whose authority string must match the provider declared for the app, or null if the file
     * cannot be created or written.
     */
    Uri getShareMapURI(Bitmap tmpImage) {
        File shareFileDir = new File(getFilesDir(), "shared");
        if (!shareFileDir.exists()) {
            shareFileDir.mkdir();
        }
        File shareFile = new File(shareFileDir, SHARE_MAP_FILE_NAME);
        PlacesBeenApp.getInstance().imageURL = shareFile.getAbsolutePath();
        shareFile.delete();

        try {
            shareFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            PlacesBeenApp.getInstance().sendException(e, false);
            return null;
        }

        if (writeMapToFile(tmpImage, shareFile)) {
            return androidx.core.content.FileProvider.getUriForFile(getBaseContext(), "com.norvator.countriesbeen.fileprovider", shareFile);
        }
        return null;
    }


    /**
     * Code 104 scans sub-units from 1 upward, skipping the outline at 0. Other codes map the
     * visited list's records to SubUnit objects. Either path returns null rather than an empty
     * array when nothing matches.
     */
    SubUnit[] getSubUnitsOfActivity(int countryIndex, int activityId) {
        if(activityId == 104){
            CountriesVisitedList visitedList = PlacesBeenApp.getInstance().getVisitedList();
            Vector<Integer> subunitIndexVector = new Vector<>();
            Country country = PlacesBeenApp.getInstance().getCountries()[countryIndex];
            for(int i = 1; i < country.getNrSubUnits(); i++){
                if(visitedList.getSubUnitActivity(countryIndex, i) == 104){
                    subunitIndexVector.add(i);
                }
            }
            if(subunitIndexVector.size() > 0) {
                SubUnit[] subUnitList = new SubUnit[subunitIndexVector.size()];
                for (int i = 0; i < subunitIndexVector.size(); i++) {
                    subUnitList[i] = country.getSubUnit(subunitIndexVector.elementAt(i));
                }
                return subUnitList;
            }
            return null;
        }

        SubUnitActivityData[] tmpList = PlacesBeenApp.getInstance().getVisitedList().getSubUnitsOfActivity(countryIndex, activityId);
        if (tmpList != null) {
            SubUnit[] subUnitList = new SubUnit[tmpList.length];
            for (int i = 0; i < tmpList.length; i++) {
                //Index 0 is whole country, all others significant
                subUnitList[i] = PlacesBeenApp.countries[countryIndex].getSubUnit(tmpList[i].getSubUnitIndex());
                Log.d(TAG, "subUnitList i: " + i + " length: " + tmpList.length + " " + subUnitList[i]);
            }
            return subUnitList;
        }
        return null;
    }

    /**
     * Gets the tracker for the given name, creating it on first use.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        // synchronized, so two threads cannot both create and store a tracker for the same name.
        // Every name is built from the same configuration resource, so the names only separate
        // instances.
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.norvator_global_tracker);
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    /**
     * Creates the quote helper on first use. isRND true asks for a random quote; false returns
     * getQuote's result.
     */
    public TravelQuotes.Quote getTravelQuote(boolean isRND) {
        if(travelQuotes == null){
            travelQuotes = new TravelQuotes(getBaseContext());
        }

        if(isRND) {
            return travelQuotes.generateRndQuote();
        }
        return travelQuotes.getQuote();
    }

    UnionDataHelper getUnionDataHelper() {
        return unionDataHelper;
    }

    CountriesVisitedList getVisitedList() {
        return visitedList;
    }

    /**
     * Counts entries with code 105 for the world or one country, sets that against all countries
     * or the country's sub-units through StatsHelper.getPercentage, and builds share text ending
     * in a hashtag of the country's outline name. addMention only appends the extra trailing
     * mention.
     */
    String getVisitedPhrase(int countryIndex, String visitedText, String type, boolean addMention) {
        int visited = 0;

        if(countryIndex == -1){
            visited = PlacesBeenApp.getInstance().getVisitedList().getNumberOfCountries(105);
        } else {
            visited =  PlacesBeenApp.getInstance().getVisitedList().getNumberOfSubUnits(countryIndex, 105);
        }
        // For the world the total is every loaded country; for one country it excludes the outline
        // entry, so with 50 states and 10 counted, 10 is set against 50.
        int overallSize = countryIndex == -1 ? PlacesBeenApp.getInstance().getCountries().length : PlacesBeenApp.getInstance().getNumberOfTotalSubUnits(countryIndex);
        int percentage = StatsHelper.getPercentage(visited, overallSize);

        // Falls back to "world" for -1, and also when the country has no outline entry.
        String name = "world";
        if(countryIndex != -1) {
            SubUnit subUnit = PlacesBeenApp.getInstance().getCountries()[countryIndex].getSubUnit(0);
            if (subUnit != null) {
                name = subUnit.getName();
            }
        }
        String text = "";
        if(addMention) {
            text= "I have been to " + visited + " (" + percentage + "%) " + visitedText + " " + type + " #" + name + "! #CountriesBeen @CountriesBeen";
        } else{
            text= "I have been to " + visited + " (" + percentage + "%) " + visitedText + " " + type + " #" + name + "! #CountriesBeen";

        }
        return text;
    }

    public boolean hasLocalOnlyData() {
        return CountriesVisitedList.localFileAvailable(getApplicationContext());
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Creates a new list object on every call and loads it from storage; getVisitedList returns
     * the newest object.
     */
    public void loadVisitedList() {
        visitedList = new CountriesVisitedList();
        visitedList.loadData(this);
    }

    /**
     * The parameter hides the static field of the same name, so the class-qualified assignment is
     * needed to store the value.
     */
    public void loggedIn(boolean usedLogin) {
        PlacesBeenApp.usedLogin = usedLogin;
    }

    /**
     * Runs in sequence: union data goes up first, then borders load for each active union, then
     * the visited list moves over, then the place list reloads. updateAllSubUnitData quietly skips
     * every entry while countries or union data are still loading.
     */
    public void moveLocalToFirebase() {
        unionDataHelper.updateDataToFirebase();
        PlacesBeenApp.getInstance().updateAllSubUnitData();
        visitedList.loadLocalToFirebase(this);
        PlacesActivityList.getInstance().loadDataFromFile(true);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Setup FirebaseLogin
        firebaseLogin = new FirebaseLogin(getApplicationContext());

        singleton = this;

        //Setup queue
        placeInfoBuffer = new PlaceInfoBuffer(getApplicationContext());

        //Setup Places DataHolder
        PlacesDataHolder.getInstance().setContext(getApplicationContext());

        //Setup Places Activity List
        PlacesActivityList.getInstance().setContext(getApplicationContext());

        //Load the map data
        prepareMapData();

        //Setup Countries Visited list
        loadVisitedList();

        //Init Facebook
        FacebookSdk.sdkInitialize(getApplicationContext());

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * AsyncTask.execute must be called on the main thread, as it is from onCreate; countriesLoaded
     * is false from onPreExecute until a successful onPostExecute.
     */
    void prepareMapData() {
        unionDataHelper = new UnionDataHelper(this);

        fileTask = new LoadBinaryFileTask();
        fileTask.execute();
    }

    /**
     * Reads a record count, then that many border records from an app-private file, numbering them
     * from 1 because 0 is the outline. On the first unreadable record it returns false and leaves
     * the records already added on the country. cleanData runs only after every record has been
     * added.
     */
    boolean replaceCountryWithSubUnits(int countryIndex, String fileName){
        try {
            FileInputStream fin = openFileInput(fileName);
            BufferedInputStream buff = new BufferedInputStream(fin);
            DataInputStream is = new DataInputStream(buff);

            int nrSubUnits = readInt(is);
            RLLogger.d(TAG, "nrSubUnits: " + nrSubUnits);

            for(int i = 0; i < nrSubUnits; i++) {
                SubUnit subUnit = readSubUnit(is, countryIndex, i+1);
                if (subUnit == null) {
                    fin.close();
                    return false;
                }

                countries[countryIndex].addSubUnit(subUnit);
            }

            // Closing the file stream releases the descriptor under the buffered and data
            // wrappers.
            fin.close();

            countries[countryIndex].cleanData();

            return true;
        } catch (IOException e) {
            Log.e(TAG, "Exception reading capitals.json: " + e.toString());
            PlacesBeenApp.getInstance().sendException(e, false);
        }

        return false;
    }

    /**
     * Sends on the shared app tracker; category and action are required, and the overload below
     * adds a label.
     */
    public void sendEvent(final String category, final String action) {
        PlacesBeenApp.getInstance().getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    public void sendEvent(final String category, final String action, final String label) {
        PlacesBeenApp.getInstance().getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    //Analytics Methods
    public void sendException(Exception e, boolean fatal) {
        // StandardExceptionParser builds the description from the current thread's name and the
        // exception; fatal marks whether the hit counts as a crash.
        PlacesBeenApp.getInstance().getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.ExceptionBuilder()
                        .setDescription(
                                new StandardExceptionParser(this, null)
                                        .getDescription(Thread.currentThread().getName(), e))
                        .setFatal(fatal)
                        .build()
        );
    }

    /**
     * setScreenName stays on the shared tracker, so later hits from it carry this screen name
     * until another call replaces it.
     */
    public void sendScreenView(final String screenName){
        Tracker appTracker = PlacesBeenApp.getInstance().getTracker(TrackerName.APP_TRACKER);
        appTracker.setScreenName(screenName);

        appTracker.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * The load task passes elapsed milliseconds from SystemClock.elapsedRealtime; the label is
     * sent as the timing variable.
     */
    public void sendTiming(String category, long time, String label) {
        PlacesBeenApp.getInstance().getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.TimingBuilder().setCategory(category).setValue(time).setVariable(label).build());
    }

    /**
     * Renders the map on the calling thread, then passes it to WallpaperManager; an IOException is
     * reported rather than thrown.
     */
    public void setMapAsWallpaper(int countryIndex) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        try {
            wallpaperManager.setBitmap(PlacesBeenApp.getInstance().getMapImage(countryIndex));
        } catch (IOException e) {
            e.printStackTrace();
            PlacesBeenApp.getInstance().sendException(e, false);
        }
    }

    /**
     * Depends on unionDataHelper, so prepareMapData must have run first.
     */
    boolean unionDataReady() {
        return unionDataHelper.isDataReady();
    }

    /**
     * Starts at 1, so element 0 of the union list is never processed; it returns true whatever the
     * individual updates do.
     */
    public boolean updateAllSubUnitData(){
        for(int index = 1; index < unionDataHelper.unionData.size(); index++){
            updateSubUnitData(index);
        }
        return true;
    }

    /**
     * Loads borders for one union entry only when both loads have finished, the entry is active
     * and available, and its country still holds just the outline. The last check means repeated
     * calls never add a second set.
     */
    public void updateSubUnitData(int index){

        //If data is ready
        if(!countriesReady() || !unionDataReady()){
            return;
        }

        if(unionDataHelper.unionData.elementAt(index).active
            && unionDataHelper.unionData.elementAt(index).getAvailable() //Check if we have local/sync access to data
            && countries[unionDataHelper.unionData.elementAt(index).index].getNrSubUnits() == 1){ //Check if we already have subunits
            countries[unionDataHelper.unionData.elementAt(index).index].addSubUnits(unionDataHelper.unionData.elementAt(index).fileName);
        }
    }

    public boolean useFirebase() {
        return getFirebaseLogin().isAuthenticated();
    }

    public boolean usedLogin() {
        return usedLogin;
    }

    /**
     * Polls every 300 ms with no timeout; if the load task fails the flag stays false and this
     * keeps polling. Interruptions are reported and polling continues, and the method only ever
     * returns true.
     */
    boolean waitForCountriesLoaded() {
        while(!countriesReady()){
            //Just wait
            try {
                Thread.sleep(300, 0);
            } catch (Exception e) {
                Log.e(TAG, "Did not load countries right (not done? and can't wait?): " + e.toString());
                PlacesBeenApp.getInstance().sendException(e, false);
            }
        }
        return true;
    }


    /**
     * Same polling loop for union data, with the same lack of a timeout and the same handling of
     * interruptions.
     */
    boolean waitForUnionDataHelperLoaded() {
        while(!unionDataReady()){
            //Just wait
            try {
                Thread.sleep(300, 0);
            } catch (Exception e) {
                Log.e(TAG, "Task to Loading UnionData failed " + e.toString());
                PlacesBeenApp.getInstance().sendException(e, false);
            }
        }
        return true;
    }

    /**
     * Saves into an album folder under the public Pictures directory, named by shareTitle and
     * replacing any earlier file. It returns a file Uri, or null when storage isn't mounted for
     * writing or the write fails.
     */
    Uri writeMapToExternal(Bitmap tmpImage, String shareTitle) {
        //Write the image
        if (isExternalStorageWritable()) {
            File file = new File(getAlbumStorageDir("CountriesBeen"), shareTitle);
            file.delete();
            try {
                file.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
                PlacesBeenApp.getInstance().sendException(e, false);
                return null;
            }
            //Write to the file
            if(writeMapToFile(tmpImage, file)){
                return Uri.fromFile(file);
            }
        }
        return null;
    }

    /**
     * The stream is opened, which truncates the file, before the null check, so a null bitmap
     * leaves an empty file and returns false. PNG is lossless, so the quality of 100 has no
     * effect. try-with-resources flushes and closes the stream on every path.
     */
    boolean writeMapToFile(Bitmap tmpImage, File file){
        try (BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file))) {
            if(tmpImage == null){
                Log.e(TAG, "writeMapToFile, tmpImage == null");
                return false;
            }
            tmpImage.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (Exception e) {
            e.printStackTrace();
            PlacesBeenApp.getInstance().sendException(e, false);
            return false;
        }
        return true;
    }

    private class BackupDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute(){

        }

        @Override
        protected Boolean doInBackground(Void... argument) {
            PlacesDataHolder.getInstance().backupData();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

    }

    /**
     * Reads the bundled border asset off the main thread; onPreExecute and onPostExecute run on
     * the main thread and bracket the countriesLoaded flag.
     */
    private class LoadBinaryFileTask extends AsyncTask<Void, Void, Boolean> {

        private final String TAG = "LoadBinaryFileTask";
        private final String ANALYTICS_CATEGORY = "LoadBinaryFileTask";

        @Override
        public void onPreExecute(){
            countriesLoaded = false;
        }

        /**
         * Skips reading and reports success when countries already exists, so a second
         * prepareMapData does not reload. The asset starts with the country count, followed by one
         * record per country read as sub-unit 0.
         */
        private boolean loadFromBinaryFile(){
            if(countries == null){
                //Read the binary map data for getting states, province borders
                AssetManager am = getAssets();
                try {
                    InputStream is = am.open(WORLD_MAP_FILE_NAME);

                    BufferedInputStream buff = new BufferedInputStream(is);
                    DataInputStream data = new DataInputStream(buff);

                    int nrCountries = readInt(data);
                    // The array is assigned before its entries are filled; readers that wait on
                    // countriesLoaded only see it once every entry is set.
                    countries = new Country[nrCountries];

                    for(int i = 0; i < countries.length; i++) {
                        countries[i] = new Country(i);
                        SubUnit subUnit = readSubUnit(data, i, 0);

                        countries[i].addSubUnit(subUnit);
                    }

                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception reading capitals.json: " + e.toString());
                    PlacesBeenApp.getInstance().sendException(e, false);
                    return false;
                }
            }

            return true;
        }

        @Override
        protected Boolean doInBackground(Void... argument) {
            // elapsedRealtime is monotonic, so the reported load time is not affected by
            // wall-clock changes.
            long start =  SystemClock.elapsedRealtime();

            boolean ret = loadFromBinaryFile();

            long totalTime = SystemClock.elapsedRealtime() - start;

            PlacesBeenApp.getInstance().sendTiming(ANALYTICS_CATEGORY, totalTime, ANALYTICS_EVENT_LOAD_COUNTRY_FILE);

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // Only a successful load sets the flag, so after a failure waitForCountriesLoaded
            // keeps polling.
            if(res) {
                countriesLoaded = true;
            }
        }

    }

    /**
     * Only APP_TRACKER is requested in this class; each name maps to its own cached tracker in
     * getTracker.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    /**
     * Wraps the support FileProvider's query so every result cursor also lists a _data column,
     * appended when the base provider leaves it out.
     */
    public class FileProvider extends androidx.core.content.FileProvider {
        /**
         * Returns the same array if it already names _data; otherwise a copy one longer with _data
         * last, so [_display_name, _size] becomes [_display_name, _size, _data].
         */
        private String[] columnNamesWithData(String[] projection) {
            for (String column : projection) {
                if ("_data".equals(column)) {
                    return projection;
                }
            }

            String[] alteredProjection = Arrays.copyOf(
                    projection, projection.length + 1);
            alteredProjection[alteredProjection.length - 1] = "_data";
            return alteredProjection;
        }

        /**
         * Copies each row into a MatrixCursor as strings, so numeric columns such as size come
         * back as text. Only the original columns are filled, which leaves the appended _data
         * value null in every row. The base cursor is closed here and the copy is returned.
         */
        @Override
        public Cursor query(
                Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(
                    uri, projection, selection, selectionArgs, sortOrder);

            String[] columnNames = cursor.getColumnNames();
            String[] alteredProjection = columnNamesWithData(columnNames);

            MatrixCursor alteredCursor = new MatrixCursor(
                    alteredProjection, cursor.getCount());
            // Resetting to before the first row makes the first moveToNext land on row 0 whatever
            // position the base cursor had.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                MatrixCursor.RowBuilder row = alteredCursor.newRow();
                for (int i = 0; i < columnNames.length; i++) {
                    row.add(cursor.getString(i));
                }
            }
            cursor.close();

            return alteredCursor;
        }
    }

    public void backupData() {

    }

}
