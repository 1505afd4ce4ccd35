/*
 * Robolectric tests that drive the app's screens and helpers for downloadable state data,
 * suggestions, the remove-ads purchase, the places cache and the credits and rate-app drawer
 * items. Most tests start as a guest through the login screen, which also captures the app's
 * UnionDataHelper, then act through views and dialogs and poll with AppTestUtils.waitFor until
 * background work shows up in the country data, files, preferences or views. Each test starts
 * signed out with a reset database, and ends by resetting sign-in and the database; tests that
 * repoint a URL system property restore it in a finally block. Private fields, methods and
 * constructors are reached through ReflectionHelpers.
 */
package com.norvator.countriesbeen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.norvator.countriesbeen.IabHelper.TestStoreIabHelper;
import com.sun.net.httpserver.HttpServer;
import io.reactivex.disposables.Disposable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static com.norvator.countriesbeen.AppTestUtils.answerNextDialog;
import static com.norvator.countriesbeen.AppTestUtils.drawer;
import static com.norvator.countriesbeen.AppTestUtils.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Data and store jobs: state data, suggestions, remove ads, place cache, credits and rating. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreJobsTest {
    /**
     * Local copy of the served state list; its directory also holds the per-country .bin files, so
     * it is both the byte reference for downloads and the source for the chunked server.
     */
    private static final File SERVER_JSON = new File("stubs/server/files/country-states/country_states.json");
    private PlacesBeenApp app;
    private SharedPreferences prefs;
    /**
     * Null until startAsGuest runs or the signed-in test assigns it, so any test reading union
     * must go through one of those first.
     */
    private UnionDataHelper union;

    @Before
    public void setUp() {
        AppTestUtils.installApp();
        app = PlacesBeenApp.getInstance();
        // The package-named private preferences file, where the app's pref_states_* flags and
        // pref_last_modified_date are checked.
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.resetForTests();
        // Called before each test on the shared PlacesDataHolder instance that the place-cache
        // tests read.
        PlacesDataHolder.getInstance().onDestroy();
    }

    @After
    public void tearDown() {
        FirebaseAuth.resetForTests(); // also drops the sign-in listeners of this test's login screens
        FirebaseDatabase.resetForTests();
    }

    // ---- helpers ----

    /** Guest path through the login screen; returns the map's intent once the state list is loaded. */
    private Intent startAsGuest() {
        // login waits for countriesReady and skipLogin confirms the guest dialog; union is read
        // afterwards so it is the helper of this run.
        Intent next = AppTestUtils.skipLogin(AppTestUtils.login(null));
        union = app.getUnionDataHelper();
        return next;
    }

    private GLMapActivity guestMap() {
        return Robolectric.buildActivity(GLMapActivity.class, startAsGuest()).setup().get();
    }

    private static int iconOf(View parent, int id) {
        // Gives the resource id the button's drawable was created from, so tests compare the shown
        // icon directly with R.drawable ids.
        return shadowOf(((ImageButton) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private File file(String name) {
        return app.getFileStreamPath(name);
    }

    private int nrStates(int country) {
        // A country with no states loaded has one sub-unit, so this yields 0 then; United States
        // with its downloaded states reads 10.
        return app.getCountries()[country].getNrSubUnits() - 1;
    }

    private List<String> unionNames() {
        List<String> names = new ArrayList<>();
        // Kept in list order, since tests assert the order with "World" first.
        for (UnionDataHelper.UnionData data : union.unionData) names.add(data.unitName);
        return names;
    }

    private void writeLocalList(String json) throws Exception {
        // Overwrites the app's cached list in its private files directory, which updateData reads
        // when it does not download a new one.
        Files.write(file("country_states.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the stand-in's state files without a Content-Length (chunked), as some file hosts do. */
    private static HttpServer chunkedStateFiles() throws IOException {
        // Port 0 picks a free loopback port; the caller reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the last path segment is used, so /any/prefix/united_states.bin serves
            // united_states.bin from SERVER_JSON's directory.
            byte[] body = Files.readAllBytes(new File(SERVER_JSON.getParentFile(), new File(exchange.getRequestURI().getPath()).getName()).toPath());
            // With the JDK HttpServer a response length of 0 selects chunked transfer encoding, so
            // no Content-Length header is sent.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    private static Button buyButton(View view) {
        // The first Button with no id in depth-first order; AlertDialog's own buttons carry
        // android ids, so they are passed over.
        if (view instanceof Button && view.getId() == View.NO_ID) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = buyButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    // ---- state data ----

    @Test
    public void j20_stateListRowsDownloadAndRemoveStatesAndRefreshTheList() throws Exception {
        // Loads the state list and sets union before the list screen opens.
        startAsGuest();
        ActivityController<CountryStateChoiseList> controller = Robolectric.buildActivity(CountryStateChoiseList.class).setup();
        CountryStateChoiseList screen = controller.get();
        AppTestUtils.idle();
        ListView rows = screen.findViewById(R.id.country_state_list);
        // The served list has two countries, United States first.
        assertEquals(2, rows.getAdapter().getCount());
        View us = rows.getChildAt(0);
        assertEquals("United States", text(us, R.id.country_state_name));
        assertEquals("Online:", text(us, R.id.country_file_location));

        us.findViewById(R.id.state_action_button).performClick();
        AppTestUtils.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for both the 10 United States states and the row's label switching to Device:,
        // since the download runs in the background.
        AppTestUtils.waitFor(() -> nrStates(0) == 10 && "Device:".equals(text(rows.getChildAt(0), R.id.country_file_location)));
        assertEquals("Texas", app.getCountries()[0].getSubUnit(8).getName());
        assertTrue(file("united_states.bin").exists());
        assertTrue(prefs.getBoolean("pref_states_united_states", false));
        assertEquals("Remove", text(rows.getChildAt(0), R.id.state_action_text));

        // With the data on the device, tapping the row and confirming deletes the file, resets the
        // states to 0 and flips the label back.
        rows.getChildAt(0).performClick();
        AppTestUtils.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestUtils.waitFor(() -> nrStates(0) == 0 && "Online:".equals(text(rows.getChildAt(0), R.id.country_file_location)));
        assertFalse(file("united_states.bin").exists());
        // Default true makes this pass only if false was actually written.
        assertFalse(prefs.getBoolean("pref_states_united_states", true));

        // With the cached list deleted, the toolbar refresh must fetch it again; the toast marks
        // the end of the download.
        assertTrue(file("country_states.json").delete());
        View refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh).getActionView();
        refresh.performClick();
        AppTestUtils.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.downloading_old)));
        assertArrayEquals(Files.readAllBytes(SERVER_JSON.toPath()), Files.readAllBytes(file("country_states.json").toPath()));
        assertEquals(2, rows.getAdapter().getCount());

        // The user leaves the screen while a refresh runs; the refresh ends quietly.
        refresh.performClick();
        controller.pause().stop().destroy();
        boolean[] refreshed = {false};
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> refreshed[0] = true); // runs after the refresh's background part
        AppTestUtils.waitFor(() -> refreshed[0]);
        // Delivers the cancelled refresh's main-thread result after the screen is destroyed; the
        // test only needs this not to throw.
        AppTestUtils.idle();
    }

    @Test
    public void j20_mapOverlayRowChangesStateDataToo() {
        startAsGuest();
        // Focusing the map on United States with highlight shows the row that offers its state
        // data.
        Intent open = new Intent(app, GLMapActivity.class)
                .putExtra(GLMapFragment.MAP_FOCUS_PLACE, new SubUnitSearchData("United States", 0, 0, 0L))
                .putExtra(GLMapFragment.MAP_FOCUS_HIGHLIGHT, true);
        GLMapActivity map = Robolectric.buildActivity(GLMapActivity.class, open).setup().get();
        View row = map.findViewById(R.id.download_state_layout);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(R.drawable.ic_file_download_24dp, iconOf(map.getWindow().getDecorView(), R.id.download_state_button));
        // Remembered so answerNextDialog waits for a dialog shown after it.
        Dialog before = ShadowDialog.getLatestDialog();
        row.performClick();
        // The inner call says yes to the first dialog and returns it; the outer then waits for the
        // next one and answers it negative.
        answerNextDialog(answerNextDialog(before, DialogInterface.BUTTON_POSITIVE), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(10, nrStates(0));
        assertEquals(R.drawable.ic_check_box_24dp, iconOf(map.getWindow().getDecorView(), R.id.download_state_button));
        before = ShadowDialog.getLatestDialog();
        // The check-box button now removes the data after one confirmation.
        map.findViewById(R.id.download_state_button).performClick();
        answerNextDialog(before, DialogInterface.BUTTON_POSITIVE);
        AppTestUtils.waitFor(() -> nrStates(0) == 0
                && iconOf(map.getWindow().getDecorView(), R.id.download_state_button) == R.drawable.ic_file_download_24dp);
        assertFalse(union.isActive(0));
    }

    @Test
    public void j20_subUnitRecordsAreReadWholeFromAStreamGivingShortReads() {
        // Two sub-unit records, 68 bytes each (14 header bytes with a one-byte name, four floats,
        // a count plus six floats, a count plus three shorts), so 136 of the 200 bytes are used.
        ByteBuffer file = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        for (String name : new String[] {"A", "B"}) {
            file.putInt(0).putInt(1).put(name.getBytes(StandardCharsets.UTF_8)).putInt(1).put((byte) 1);
            file.putFloat(0).putFloat(10).putFloat(0).putFloat(10);
            file.putInt(3).putFloat(10).putFloat(0).putFloat(0).putFloat(10).putFloat(0).putFloat(0);
            file.putInt(3).putShort((short) 0).putShort((short) 1).putShort((short) 2);
        }
        // Caps every read at 16 bytes, so one 68-byte record needs at least five reads and
        // readSubUnit must keep reading until it has the whole record.
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(file.array(), 0, file.position())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        });
        for (int i = 1; i <= 2; i++) {
            // Both records are read back-to-back from one stream, so "B" only comes out right if
            // the first call consumed exactly 68 bytes.
            SubUnit subUnit = ReflectionHelpers.callInstanceMethod(app, "readSubUnit", ClassParameter.from(DataInputStream.class, in),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, i));
            assertEquals(i == 1 ? "A" : "B", subUnit.getName());
            assertEquals(1, subUnit.getSubAreas().size());
            // Index 3 of the point buffer is the fourth float written after the count of 3, which
            // is 10.
            assertEquals(10f, subUnit.getPointBuffer(0).get(3), 0f);
        }
    }

    @Test
    public void j21_newStateDataIsFlaggedUntilTheListIsSeen() {
        GLMapActivity map = guestMap();
        // The first guest start downloads the list and marks it as new.
        assertTrue(file("country_states.json").exists());
        assertTrue(union.hasNew());
        drawer(map, R.id.nav_stats);
        // Opens the stats screen from the intent the drawer item started.
        ActivityController<MainActivity> stats = Robolectric.buildActivity(MainActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        AppTestUtils.idle();
        View banner = stats.get().findViewById(R.id.main_new_states_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent listIntent = shadowOf(stats.get()).getNextStartedActivity();
        // Stats is paused and stopped, as when the user leaves it for the list.
        stats.pause().stop();
        ActivityController<CountryStateChoiseList> list = Robolectric.buildActivity(CountryStateChoiseList.class, listIntent).setup();
        AppTestUtils.idle();
        ListView rows = list.get().findViewById(R.id.country_state_list);
        // The second row is flagged new on its first showing.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.country_state_new).getVisibility());
        list.pause().stop().destroy();
        // Restarting stats re-checks the flag, so the banner hides once the list has been seen,
        // and Australia's new flag is written as false.
        stats.restart().resume();
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(prefs.getBoolean("pref_states_australia_new", true));
        // A reread of the list keeps the seen state.
        union.updateData();
        assertFalse(union.hasNew());
    }

    @Test
    public void j21_signedInUsersStatesFollowTheDatabase() {
        // A nanoTime-based email keeps each run's user distinct.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("states" + System.nanoTime() + "@example.com", "secret1");
        AppTestUtils.idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference states = FirebaseDatabase.getInstance().getReference().child("users_state_data/" + uid);
        // Set before the login screen opens, so the app finds an active country under the user's
        // node when it starts.
        states.child("pref_states_united_states").setValue("active");
        Robolectric.buildActivity(LoginActivity.class).setup();
        // With a user already signed in the login screen starts the next activity on its own.
        AppTestUtils.waitForStartedActivity();
        union = app.getUnionDataHelper();
        AppTestUtils.waitFor(() -> nrStates(0) == 10);
        assertTrue(file("united_states.bin").exists());

        // Changes under the user's node are followed live: active downloads Australia's 7 states,
        // inactive drops them and the file, and removing United States' key deactivates it.
        states.child("pref_states_australia").setValue("active");
        AppTestUtils.waitFor(() -> nrStates(11) == 7 && union.isActive(11));
        states.child("pref_states_australia").setValue("inactive");
        AppTestUtils.waitFor(() -> nrStates(11) == 0 && !file("australia.bin").exists());
        states.child("pref_states_united_states").setValue(null);
        AppTestUtils.waitFor(() -> nrStates(0) == 0 && !union.isActive(0));
        assertFalse(file("united_states.bin").exists());
    }

    @Test
    public void stateListIsDownloadedOnlyWhenLastModifiedChanged() throws Exception {
        startAsGuest();
        // Cuts to whole seconds, e.g. 1700000123456 becomes 1700000123000, the precision the
        // stored date is compared at.
        long serverDate = SERVER_JSON.lastModified() / 1000 * 1000;
        assertEquals(serverDate, prefs.getLong("pref_last_modified_date", 0));
        String australia = "[{\"unitname\": \"Australia\", \"filename\": \"australia.bin\", \"filesize\": \"1 KB\", \"index\": \"11\","
                + " \"subunitname\": \"states\", \"preposition\": \"of\", \"prefname\": \"pref_states_australia\"}]";
        writeLocalList(australia);
        // The stored date equals the server's, so the cached Australia-only list is used as is.
        union.updateData();
        assertEquals(List.of("World", "Australia"), unionNames());

        // One second older than the server's date forces a download, which replaces the list and
        // stores the server's date.
        prefs.edit().putLong("pref_last_modified_date", serverDate - 1000).commit();
        union.updateData();
        assertEquals(List.of("World", "United States", "Australia"), unionNames());
        assertEquals(serverDate, prefs.getLong("pref_last_modified_date", 0));

        // A missing cached list is fetched even when the dates match.
        assertTrue(file("country_states.json").delete());
        union.updateData();
        assertEquals(3, unionNames().size());
        assertTrue(file("country_states.json").exists());

        String states = System.getProperty("countriesbeen.states.url");
        // Nothing listens on this port, so the request fails and the cached list from the earlier
        // download stays in use.
        System.setProperty("countriesbeen.states.url", "http://127.0.0.1:" + AppTestUtils.closedPort() + "/");
        try {
            union.updateData(); // the server can't be reached: the cached list is used
            assertEquals(List.of("World", "United States", "Australia"), unionNames());
        } finally {
            System.setProperty("countriesbeen.states.url", states);
        }
    }

    @Test
    public void j20_stateListAndStateDataWithoutContentLengthAreDownloaded() throws Exception {
        startAsGuest();
        String states = System.getProperty("countriesbeen.states.url");
        HttpServer chunked = chunkedStateFiles();
        System.setProperty("countriesbeen.states.url", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/");
        try {
            // Deleting the cached list forces updateData to fetch it from the chunked server.
            assertTrue(file("country_states.json").delete());
            union.updateData();
            assertEquals(List.of("World", "United States", "Australia"), unionNames());
            assertArrayEquals(Files.readAllBytes(SERVER_JSON.toPath()), Files.readAllBytes(file("country_states.json").toPath()));
            // setActivity reports true and starts the download, which the wait then follows to 10
            // states.
            assertTrue(union.setActivity(0, true));
            AppTestUtils.waitFor(() -> nrStates(0) == 10);
            assertArrayEquals(Files.readAllBytes(new File(SERVER_JSON.getParentFile(), "united_states.bin").toPath()),
                    Files.readAllBytes(file("united_states.bin").toPath()));
        } finally {
            System.setProperty("countriesbeen.states.url", states);
            chunked.stop(0);
        }
    }

    @Test
    public void unionListParsingKeepsWorldFirstAndStopsAtABadEntry() throws Exception {
        startAsGuest();
        // The second entry lacks filename and the other fields, so parsing stops there and keeps
        // only United States.
        writeLocalList("[{\"unitname\": \"United States\", \"filename\": \"united_states.bin\", \"filesize\": \"1 KB\", \"index\": \"0\","
                + " \"subunitname\": \"states\", \"preposition\": \"of the\", \"prefname\": \"pref_states_united_states\"},"
                + " {\"unitname\": \"Australia\", \"index\": \"11\"}]");
        union.updateData();
        assertEquals(List.of("World", "United States"), unionNames());
        assertEquals(-1, union.unionData.get(0).index);
        // This is the country index 0, not United States' position 1 in unionData.
        assertEquals(0, union.getCountryIndex("United States"));
        assertTrue(union.hasSubUnits(0));
        // Australia was in the dropped entry, so index 11 has no sub-units.
        assertFalse(union.hasSubUnits(11));

        // Text that is not JSON leaves just World.
        writeLocalList("not json");
        union.updateData();
        assertEquals(List.of("World"), unionNames());
    }

    // ---- suggestions ----

    @Test
    public void j22_sendASuggestion() {
        ActivityController<SuggestionActivity> controller = Robolectric.buildActivity(SuggestionActivity.class,
                new Intent(app, SuggestionActivity.class).putExtra(SuggestionActivity.KIND, SuggestionActivity.KIND_PLACE)).setup();
        SuggestionActivity screen = controller.get();
        TextView message = screen.findViewById(R.id.suggestion_message);
        Button submit = screen.findViewById(R.id.submit_suggestion_button);
        View progress = screen.findViewById(R.id.progress_layout);

        // An empty message shows a dialog and the progress view stays hidden.
        submit.performClick();
        Dialog empty = ShadowDialog.getLatestDialog();
        assertTrue(empty.isShowing());
        AppTestUtils.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        ((Spinner) screen.findViewById(R.id.message_type_spinner)).setSelection(SuggestionActivity.KIND_URL);
        AppTestUtils.idle();
        assertTrue(message.getHint().toString().contains("URL"));
        // A whitespace-only message also gets a dialog and the screen stays open.
        message.setText("   ");
        submit.performClick();
        Dialog failed = answerNextDialog(empty, DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.isFinishing());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // Sending prints the suggestion to System.out, so output is captured and restored in
        // finally even if the dialog wait times out.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            message.setText("https://example.com/cairo for Cairo");
            submit.performClick();
            answerNextDialog(failed, DialogInterface.BUTTON_POSITIVE);
        } finally {
            System.setOut(out);
        }
        // The line names the sender as Guest and the kind as URL before the message.
        assertTrue(printed.toString(), printed.toString().contains("suggestion from Guest (URL): https://example.com/cairo for Cairo"));
        assertTrue(screen.isFinishing());
    }

    // ---- remove ads ----

    @Test
    public void j23_removeAdsAgainstTheBillingStandIn() {
        ActivityController<GLMapActivity> controller = Robolectric.buildActivity(GLMapActivity.class, startAsGuest()).setup();
        GLMapActivity map = controller.get();
        AppTestUtils.idle();
        // Ads show until a purchase succeeds.
        View banner = map.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The stand-in store lists the product; its purchase flow ends without a purchase, unless test code makes it paid.
        for (boolean paid : new boolean[] {false, true}) {
            // Only the second pass swaps in TestStoreIabHelper, whose purchase completes.
            if (paid) ReflectionHelpers.setField(map.getInAppPurchaseUtil(), "iabHelper", new TestStoreIabHelper(map));
            drawer(map, R.id.nav_remove_ads);
            Button priced = buyButton(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // The price loads in the background, so the wait covers the product query.
            AppTestUtils.waitFor(() -> "US$1.99".equals(priced.getText().toString()));
            priced.performClick();
            AppTestUtils.idle();
            assertEquals(paid ? "Removing Ads Successful!" : "Removing Ads Failed!", ShadowToast.getTextOfLatestToast());
            assertEquals(paid ? View.GONE : View.VISIBLE, banner.getVisibility());
        }
        // Pausing and resuming re-checks the purchase, and the banner stays hidden.
        controller.pause().resume();
        AppTestUtils.idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ---- place cache ----

    @Test
    public void j24_unknownPlacesAreFetchedInBatchesAndKeptInThePrivateFile() {
        PlacesDataHolder holder = PlacesDataHolder.getInstance();
        List<Long> ids = new ArrayList<>();
        for (long id = 1001; id <= 1023; id++) ids.add(id);
        // 1001 to 1023 give 23 known ids; with this one the request covers 24.
        ids.add(999999L); // unknown to the server: asked once, then dropped
        ShadowLog.clear();
        holder.loadPlacesById(ids);
        AppTestUtils.waitFor(() -> holder.getAllPlaces().size() >= 23 && !(boolean) ReflectionHelpers.getField(holder, "runningIdsSearch"));
        List<String> batches = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PB-ApiHelper"))
            if (item.msg.startsWith("performing getPlacesByIds: ")) batches.add(item.msg.substring(27));
        // The 24 ids go out in batches of at most 10: 10, 10 and 4.
        assertEquals(List.of("10", "10", "4"), batches);
        assertEquals("Seattle", holder.getPlaceById(1023).getName());

        // Waits out any backup already running, since backupData is then started and awaited.
        AppTestUtils.waitFor(() -> !(boolean) ReflectionHelpers.getField(holder, "backupRunning"));
        holder.backupData();
        AppTestUtils.waitFor(() -> !(boolean) ReflectionHelpers.getField(holder, "backupRunning"));
        // A fresh instance from the private constructor reads the saved file on setContext,
        // proving the places were written.
        PlacesDataHolder restarted = ReflectionHelpers.callConstructor(PlacesDataHolder.class);
        restarted.setContext(app);
        assertEquals(holder.getAllPlaces().size(), restarted.getAllPlaces().size());
        assertNotNull(restarted.getPlaceById(1017));
    }

    @Test
    public void j24_anUnreachableServerEndsTheIdsRequestWithAnError() throws Exception {
        String api = System.getProperty("countriesbeen.api.url");
        System.setProperty("countriesbeen.api.url", "http://127.0.0.1:" + AppTestUtils.closedPort() + "/_ah/api/");
        try {
            ApiHelper offline = ReflectionHelpers.callConstructor(ApiHelper.class);
            // With nothing listening the observable ends with an IOException within 10 seconds.
            offline.getSearchDataObservable(List.of(1001L)).test().awaitDone(10, TimeUnit.SECONDS).assertError(IOException.class);
        } finally {
            System.setProperty("countriesbeen.api.url", api);
        }
    }

    @Test
    public void placeCacheKeepsAtMostTwentyCellsAndMarkedPlaces() {
        PlacesDataHolder holder = PlacesDataHolder.getInstance();
        LocationQueryGrid grid = ReflectionHelpers.getField(holder, "locationQueryGrid");
        List<PlaceSearchData> places = new ArrayList<>();
        for (int cell = 0; cell < 21; cell++) {
            // 21 cells on a 45-degree grid, eight per row, e.g. cell 9 is lon -125, lat -35; ids
            // 5000 to 5020.
            float lon = -170 + 45 * (cell % 8), lat = -80 + 45 * (cell / 8);
            grid.setQuery(0, lon, lat, 1);
            places.add(new PlaceSearchData(5000L + cell, "P" + cell, 1, "Canada", 0, "", lon, lat, 1, 0));
            // Advancing the clock a second per cell gives each query a later time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Placed in cell 0's spot and marked through PlaceActivityData.
        places.add(new PlaceSearchData(5100L, "Marked", 1, "Canada", 0, "", -170, -80, 1, 0));
        holder.addPlaces(places);
        PlacesActivityList.getInstance().updatePlaceActivity(new PlaceActivityData(101, 1, 0, 5100L));

        holder.backupData();
        AppTestUtils.waitFor(() -> !(boolean) ReflectionHelpers.getField(holder, "backupRunning"));
        // Backup keeps 17 queries, dropping the four oldest cells 5000 to 5003; the 17 remaining
        // places plus the marked 5100 make 18.
        assertEquals(17, grid.countQueries());
        PlacesDataHolder restarted = ReflectionHelpers.callConstructor(PlacesDataHolder.class);
        restarted.setContext(app);
        for (long id = 5000; id < 5004; id++) assertNull(find(restarted, id));
        assertNotNull(find(restarted, 5004));
        assertNotNull(find(restarted, 5100));
        assertEquals(18, restarted.getAllPlaces().size());

        // With the file deleted, this backup does not write it again.
        assertTrue(file("placesdata").delete());
        holder.backupData();
        AppTestUtils.waitFor(() -> !(boolean) ReflectionHelpers.getField(holder, "backupRunning"));
        assertFalse(file("placesdata").exists());
    }

    @Test
    public void placeCacheClearedOnTheFirstStartOfANewVersionStaysCleared() {
        PlacesDataHolder before = ReflectionHelpers.callConstructor(PlacesDataHolder.class);
        before.setContext(app);
        // Waits for the new instance's startup backup work before adding places.
        AppTestUtils.waitFor(() -> !(boolean) ReflectionHelpers.getField(before, "backupRunning"));
        List<PlaceSearchData> places = new ArrayList<>();
        for (long id = 6000; id < 6005; id++) places.add(new PlaceSearchData(id, "P" + id, 1, "Canada", 0, "", -100, 50, 1, 0));
        before.addPlaces(places);
        before.backupData();
        AppTestUtils.waitFor(() -> !(boolean) ReflectionHelpers.getField(before, "backupRunning"));

        // Without firstnewclear the next instance acts as the first start of a new version and
        // starts empty.
        assertTrue(prefs.edit().remove("firstnewclear").commit());
        PlacesDataHolder updated = ReflectionHelpers.callConstructor(PlacesDataHolder.class);
        updated.setContext(app);
        assertEquals(0, updated.getAllPlaces().size());
        AppTestUtils.waitFor(() -> !(boolean) ReflectionHelpers.getField(updated, "backupRunning"));
        updated.addPlace(new PlaceSearchData(6100L, "New", 1, "Canada", 0, "", -100, 50, 1, 0));
        updated.backupData();
        AppTestUtils.waitFor(() -> !(boolean) ReflectionHelpers.getField(updated, "backupRunning"));
        // Only the place added after the clear comes back, not the five from before it.
        PlacesDataHolder restarted = ReflectionHelpers.callConstructor(PlacesDataHolder.class);
        restarted.setContext(app);
        assertEquals(1, restarted.getAllPlaces().size());
        assertNotNull(find(restarted, 6100));
    }

    @Test
    public void popularPlacesOfASubUnitAreMarkedFetchedUnderTheirKey() {
        PlacesDataHolder holder = PlacesDataHolder.getInstance();
        // The key is 3 * 1000000000 + 2 = 3000000002 for these arguments.
        holder.fetchPopularPlacesOfSubUnit(3, 2, 10);
        // A disposed subscription means the fetch finished.
        AppTestUtils.waitFor(() -> ((Disposable) ReflectionHelpers.getField(holder, "fromSubUnitObserverDisposable")).isDisposed());
        HashMap<Long, Boolean> fetched = ReflectionHelpers.getField(holder, "fetchQueries");
        assertTrue(fetched.containsKey(3000000002L));
    }

    private static PlaceSearchData find(PlacesDataHolder holder, long id) {
        // Linear scan; null when no place has the id.
        for (PlaceSearchData place : holder.getAllPlaces()) if (place.placeID == id) return place;
        return null;
    }

    // ---- credits and rating ----

    @Test
    public void j26_creditsAndRateAppFromTheDrawer() {
        GLMapActivity map = guestMap();
        drawer(map, R.id.nav_credits);
        Intent credits = shadowOf(map).getNextStartedActivity();
        assertEquals(Credits.class.getName(), credits.getComponent().getClassName());
        Credits screen = Robolectric.buildActivity(Credits.class, credits).setup().get();
        assertEquals(app.getString(R.string.nav_credits), screen.getTitle().toString());

        drawer(map, R.id.nav_rate_app);
        // Neutral on the rate dialog starts nothing.
        AppTestUtils.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(map).getNextStartedActivity());
        drawer(map, R.id.nav_rate_app);
        // Positive opens the store page for this package via ACTION_VIEW.
        AppTestUtils.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }
}
