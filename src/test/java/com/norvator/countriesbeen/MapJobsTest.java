/*
 * Robolectric tests that drive the map screen end to end. A guest opens the screen, and the test
 * calls the GL renderer's surface and frame callbacks by hand. It then taps, pinches, drags and
 * searches, and checks the overlay, the markers, the saved files and the visited lists. The
 * helpers share the controller, activity, view and renderer fields that openMap sets, so openMap
 * must run before any helper that uses them. The last four tests check the grid, precedence and
 * hit-test logic directly, without opening the map.
 */
package com.norvator.countriesbeen;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import app.text.Font;
import app.text.Text;
import app.text.TextLayout;
import app.text.TextManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Map jobs on GLMapActivity, with the renderer driven as the GL thread would. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    private PlacesBeenApp app;
    private ActivityController<GLMapActivity> controller;
    private GLMapActivity map;
    private GLMapSurfaceView view;
    private GLGlobeRenderer renderer;

    @Before
    public void setUp() {
        AppTestUtils.installApp();
        // Each test starts from a fresh database, no signed-in user and an emptied place holder,
        // so a test never sees the places or marks another test left behind.
        FirebaseDatabase.resetForTests();
        FirebaseAuth.getInstance().signOut();
        PlacesDataHolder.getInstance().onDestroy();
        AppTestUtils.idle();
        app = PlacesBeenApp.getInstance();
        // The countries are static: drop the state data an earlier test loaded in this process.
        AppTestUtils.waitFor(app::countriesReady);
        for (Country country : app.getCountries()) country.removeSubUnits();
    }

    /** The guest path to the map, then the surface and a first frame. */
    private void openMap() {
        // login(null) followed by skipLogin gives the guest intent. setup() takes the activity
        // from create to resume and makes it visible, so the surface view has its laid-out size
        // when the renderer is told about it.
        controller = Robolectric.buildActivity(GLMapActivity.class, AppTestUtils.skipLogin(AppTestUtils.login(null))).setup();
        map = controller.get();
        view = map.findViewById(R.id.gl_map_surface);
        // The renderer is read from the view by reflection. Its callbacks are then called in the
        // order the GL thread uses: created, changed to the view's size, then a first frame.
        renderer = ReflectionHelpers.getField(view, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        frame();
    }

    /** One frame, then what it started: the view's place request, an animation. */
    private void frame() {
        // The first draw may start an animation or a place request. The wait lets both finish, and
        // the second draw then shows their result, such as markers for places that have just
        // arrived.
        renderer.onDrawFrame(null);
        AppTestUtils.waitFor(() -> !view.runningAnimation() && !PlacesDataHolder.getInstance().isBusyWithLocationSearch());
        renderer.onDrawFrame(null);
        AppTestUtils.idle();
    }

    private void lookAt(double lon, double lat, double distance) {
        // The renderer's y is the negated latitude, so Cairo at 30.04 N is set as y -30.04, the
        // value j14 reads back after a search.
        renderer.setPosition(new PointF((float) lon, (float) -lat), distance);
        frame();
    }

    private void touch(long down, int action, float... xy) {
        // xy holds one x,y pair per pointer, so n is half its length. Pointer ids equal their
        // indices 0..n-1, which is what the pointer-index bits the callers put in the action refer
        // to.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // All events of one gesture share the down time. The arguments after the coords are meta
        // state 0, buttons 0, precision 1 and 1, device 0, edge flags 0, the touchscreen source
        // and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Idling the main looper for 50 ms advances the clock, so each event's time is later than
        // the last, and it runs whatever the event posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A tap is confirmed once the double-tap timeout has passed; a second tap within it is a double tap. */
    private void tap(float x, float y, int taps) {
        for (int i = 0; i < taps; i++) {
            long down = SystemClock.uptimeMillis();
            touch(down, MotionEvent.ACTION_DOWN, x, y);
            touch(down, MotionEvent.ACTION_UP, x, y);
        }
        // With taps 2 the second down comes two 50 ms idles after the first, which falls inside
        // the timeout. After the last tap the looper idles for the whole timeout, so a single tap
        // is reported before the frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        frame();
    }

    /** A drag to the side; the map drifts on until the clock has run on. */
    private void drag(float dx) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, cx, cy);
        // The halfway move gives the gesture a velocity. A negative dx drags leftwards, and j10
        // expects that to raise the position's x.
        touch(down, MotionEvent.ACTION_MOVE, cx + dx / 2, cy);
        touch(down, MotionEvent.ACTION_MOVE, cx + dx, cy);
        touch(down, MotionEvent.ACTION_UP, cx + dx, cy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame();
    }

    private void tapCentre() {
        tap(view.getWidth() / 2f, view.getHeight() / 2f, 1);
    }

    private String overlayTitle() {
        // The result is null whenever the drop-down is hidden, which is how the tests check that a
        // tap or drag closed the overlay.
        return map.findViewById(R.id.country_overlay_dropdown).getVisibility() == View.VISIBLE ? text(map, R.id.country_name) : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        map.findViewById(id).performClick();
        AppTestUtils.idle();
    }

    /** Types into the toolbar's search bar and picks the entry named name from its drop-down, as a tap on it would. */
    private void search(String typed, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The search bar is the action view of the toolbar's search item, so the toolbar must
        // already be inflated, as it is after openMap.
        SearchBarView bar = (SearchBarView) ((Toolbar) map.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        bar.setText(typed);
        // The adapter must be filled, and its last entry must have kind 11103, before the
        // drop-down is opened; an earlier open could show a partial list.
        AppTestUtils.waitFor(() -> bar.getAdapter().getCount() > 0
                && ((SearchData) bar.getAdapter().getItem(bar.getAdapter().getCount() - 1)).kind == 11103);
        bar.showDropDown();
        // The popup's list view is read by reflection so that the chosen row can be clicked with
        // its own view, position and id.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(bar, "mPopup")).getListView();
        for (int i = 0; i < bar.getAdapter().getCount(); i++) {
            // The first entry whose text starts with name wins, so a longer name that begins the
            // same way and comes earlier in the list would be picked instead.
            if (bar.getAdapter().getItem(i).toString().startsWith(name)) {
                list.performItemClick(bar.getAdapter().getView(i, null, list), i, i);
                frame();
                return;
            }
        }
        // This is reached only when no entry starts with name.
        fail(name + " not offered for " + typed);
    }

    /** The stand-in API's answer to a GET, e.g. a place with its popularity from the name search. */
    private static String api(String call) throws Exception {
        // The base URL comes from the countriesbeen.api.url system property, and the call is
        // appended after the versioned path.
        try (InputStream in = new URL(System.getProperty("countriesbeen.api.url") + "countriesbeenapi/v1.2/" + call).openStream()) {
            // With the \A delimiter, next() returns the whole body as one token; an empty body
            // makes it throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static long popularity(String city) {
        try {
            // Takes the first quoted run of digits after "popularity": with exactly one space
            // after the colon, as the JSON text is laid out.
            Matcher m = Pattern.compile("\"popularity\": \"(\\d+)\"").matcher(api("getPlacesFromName?kind=city&name=" + city));
            assertTrue(m.find());
            return Long.parseLong(m.group(1));
        } catch (Exception e) {
            // The checked exception is wrapped so that this method can be called from the waitFor
            // lambdas in j13.
            throw new AssertionError(e);
        }
    }

    private String legend(int id) {
        // Only the digits are kept, so a label such as "Visited 1" gives "1".
        return text(map, id).replaceAll("\\D", "");
    }

    private void activateUsStates() {
        // setActivity must report success. The tests that follow rely on it to be able to hit
        // Texas as sub-unit (0, 8).
        assertTrue(app.getUnionDataHelper().setActivity(0, true));
        AppTestUtils.idle();
    }

    @Test
    public void j10BrowseTheGlobeAndLoadThePlacesInView() {
        openMap();
        assertEquals(map.getString(R.string.first_map_start_text), ShadowToast.getTextOfLatestToast());
        PlacesDataHolder holder = PlacesDataHolder.getInstance();
        LocationQueryGrid grid = ReflectionHelpers.getField(holder, "locationQueryGrid");
        List<PlaceSearchData> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "mapRenderer"), "renderPlaces");
        // The whole globe: one level-0 request for the cell under the centre (0, 0), drawn as markers, backed up.
        assertEquals(1, grid.countQueries());
        assertTrue(holder.getAllPlaces().size() > 5);
        for (PlaceSearchData place : holder.getAllPlaces())
            assertTrue(place.locationLevel == 0 && place.longitude >= 0 && place.longitude < 45 && place.latitude >= 0 && place.latitude < 45);
        assertTrue(markers.stream().anyMatch(p -> p.name.equals("Rome")));
        // Once the places are saved to the placesdata file, a further frame must not issue a
        // second request, because this cell is already covered.
        AppTestUtils.waitFor(() -> map.getFileStreamPath("placesdata").exists());
        frame();
        assertEquals(1, grid.countQueries());

        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // A double tap 40 px right of centre zooms in to distance 0.4 and moves the centre east.
        // The zoomed view is still inside the covered cell, so there is still only one request.
        tap(cx + 40, cy, 2);
        assertEquals(0.4, renderer.getDistance(), 1e-6);
        assertTrue(renderer.getPosition().x > 5);
        assertEquals(1, grid.countQueries());
        tap(cx, cy, 2);
        assertEquals(2.0, renderer.getDistance(), 1e-6);

        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, cx - 60, cy);
        // The second finger goes down as pointer index 1, shifted into the action's index bits.
        // The fingers then spread from 120 px apart to 240 px apart, which takes the distance from
        // 2.0 to 1.5.
        touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 60, cy, cx + 60, cy);
        touch(down, MotionEvent.ACTION_MOVE, cx - 90, cy, cx + 90, cy);
        touch(down, MotionEvent.ACTION_MOVE, cx - 120, cy, cx + 120, cy);
        touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 120, cy, cx + 120, cy);
        touch(down, MotionEvent.ACTION_UP, cx - 120, cy);
        assertEquals(1.5, renderer.getDistance(), 1e-6);
        assertEquals(map.getString(R.string.first_zoom_text), ShadowToast.getTextOfLatestToast());

        float x = renderer.getPosition().x;
        drag(-80);
        assertTrue(renderer.getPosition().x > x + 10);

        // Looking at North America crosses into an uncovered cell, so a second request runs and
        // brings Denver.
        lookAt(-100, 40, 0.5);
        assertEquals(2, grid.countQueries());
        assertTrue(holder.getAllPlaces().stream().anyMatch(p -> p.name.equals("Denver")));

        // With no active network, moving to an uncovered area shows the offline text in the
        // loading view.
        shadowOf(map.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        lookAt(135, -25, 0.5);
        assertEquals(View.VISIBLE, map.findViewById(R.id.loading_cities_view).getVisibility());
        assertEquals(map.getString(R.string.offline_text), text(map, R.id.loading_cities_text));
    }

    @Test
    public void j10ExploreFocusesARandomSubUnit() {
        openMap();
        ((Toolbar) map.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_explore, 0);
        frame();
        // highlightIndex holds the picked country and sub-unit indices. Both the overlay title and
        // the hit test at the screen centre must agree with it.
        Object highlight = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "mapRenderer"), "highlightIndex");
        SubUnit picked = app.getCountries()[(int) ReflectionHelpers.getField(highlight, "countryIdx")]
                .getSubUnit(ReflectionHelpers.getField(highlight, "subUnitIdx"));
        assertEquals(picked.getName(), overlayTitle());
        assertEquals(Pair.create(picked.getCountryIndex(), picked.getSubUnitIndex()), renderer.getSubUnit(view.getWidth() / 2f, view.getHeight() / 2f));
    }

    /** Labels keep their size and buffers, a far globe and a flat map past the date line give the right areas, an animation set as the last one ends plays, and the animation thread ends with the view. */
    @Test
    public void j10DrawingLabelsAndViewAreas() {
        openMap();
        Object mapRenderer = ReflectionHelpers.getField(renderer, "mapRenderer");
        Font font = ReflectionHelpers.getField(mapRenderer, "font");
        Text label = new Text("Cairo");
        TextLayout.fitText(label, font, new RectF(0, 0, 50, 10));
        // Fitting the same label twice must keep its width at the box's 50.
        TextLayout.fitText(label, font, new RectF(0, 0, 50, 10));
        assertEquals(50, TextLayout.measureWidth(label, font), 0.01);
        TextManager texts = new TextManager(font);
        texts.addText(new Text("Rome"));
        texts.rebuild();
        texts.draw(new float[16]);
        // A label is added after a first rebuild and draw. After the second rebuild and draw,
        // positions[1] must still equal the font's cell height.
        texts.addText(label);
        texts.rebuild();
        texts.draw(new float[16]);
        assertEquals(font.getCellHeight(), ((float[]) ReflectionHelpers.getField(texts, "positions"))[1], 1e-3);

        // Far out the corners miss the globe; the area around a centre at 120 runs from 30 to 210.
        lookAt(120, 0, 3);
        RectF area = ((Globe) ReflectionHelpers.getField(renderer, "globe")).getVisibleArea();
        assertEquals(30, area.left, 0.5);
        assertEquals(210, area.right, 0.5);

        // A 1000x500 flat map moved 60 degrees east shows 300 of its 360 degrees left of the date line.
        GLMapRenderer flat = new GLMapRenderer(true, view, new Point(1000, 500));
        flat.onSurfaceCreated(null, null);
        flat.onSurfaceChanged(null, 1000, 500);
        // The translation is set by reflection to 60 degrees east. The frame then splits into two
        // viewports, and the first ends at 1000 * 300 / 360, about 833.3 px.
        ReflectionHelpers.setField(flat, "translation", new PointF(60, 0));
        flat.onDrawFrame(null);
        assertEquals(2, flat.viewInfoVector.size());
        assertEquals(1000 * 300 / 360f, ((RectF) ReflectionHelpers.getField(flat.viewInfoVector.get(0), "viewPort")).right, 0.5);

        // An animation set while the thread, its last one just ended, waits for its lock to park still plays.
        Thread animations = ReflectionHelpers.getField(view, "animationThread");
        PointF at = renderer.getPosition();
        animate(animations, new DragAnimation(at, new PointF(0, 0), renderer.getDistance()));
        // TIMED_WAITING shows that the thread is timing the first animation.
        AppTestUtils.waitFor(() -> animations.getState() == Thread.State.TIMED_WAITING);
        // Holding the thread's own monitor leaves it BLOCKED once its animation ends, so the
        // second animation is set inside that window.
        synchronized (animations) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first one's 500 ms pass
            AppTestUtils.waitFor(() -> animations.getState() == Thread.State.BLOCKED);
            animate(animations, new DragAnimation(renderer.getPosition(), new PointF(2, 0), renderer.getDistance()));
        }
        AppTestUtils.waitFor(() -> renderer.getPosition().x > at.x + 1);
        // Destroying the activity must also end the animation thread.
        controller.pause().stop().destroy();
        AppTestUtils.waitFor(() -> !animations.isAlive());
    }

    private static void animate(Thread animations, MapAnimation animation) {
        // setAnimation is called by reflection. The parameter type is given as MapAnimation so
        // that the method's declared signature is found, not one for DragAnimation.
        ReflectionHelpers.callInstanceMethod(animations, "setAnimation", ReflectionHelpers.ClassParameter.from(MapAnimation.class, animation));
    }

    @Test
    public void j11TapSelectsACountrySubUnitOrCity() {
        openMap();
        activateUsStates();
        // At distance 0.2 a tap on Cairo selects the city, with its country as the subtitle and
        // the state download row hidden.
        lookAt(31.24, 30.04, 0.2);
        tapCentre();
        assertEquals("Cairo", overlayTitle());
        assertEquals("Egypt", text(map, R.id.subtitle_name));
        assertEquals(View.GONE, map.findViewById(R.id.download_state_layout).getVisibility());
        lookAt(-99, 31, 0.5);
        tapCentre();
        assertEquals("Texas", overlayTitle());
        assertEquals("United States", text(map, R.id.subtitle_name));
        assertEquals(View.VISIBLE, map.findViewById(R.id.download_state_layout).getVisibility());
        // A second tap on the same place closes the overlay.
        tapCentre();
        assertNull(overlayTitle());
        // Downloading states from the overlay and opening their list hides the country view; the next tap shows it again.
        lookAt(134, -25, 0.5);
        tapCentre();
        assertEquals("Australia", overlayTitle());
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.download_state_layout);
        // The inner call confirms the first dialog shown after before, and the outer call confirms
        // the one after that. Only then is the state choice list started.
        AppTestUtils.answerNextDialog(AppTestUtils.answerNextDialog(before, DialogInterface.BUTTON_POSITIVE), DialogInterface.BUTTON_POSITIVE);
        assertEquals(CountryStateChoiseList.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        lookAt(25, 25, 0.5);
        tapCentre();
        assertEquals("Egypt", overlayTitle());
        assertEquals(View.VISIBLE, map.findViewById(R.id.country_overlay).getVisibility());
        assertNotNull(((ImageView) map.findViewById(R.id.country_flag_view)).getDrawable());
        click(R.id.info_button);
        Intent info = shadowOf(map).getNextStartedActivity();
        assertEquals(SubUnitInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("Egypt", ((SearchData) info.getSerializableExtra("Input_Data")).getName());
        // A drag closes the overlay, and the next tap opens it again.
        drag(-20);
        assertNull(overlayTitle());
        tapCentre();
        assertNotNull(overlayTitle());
        // From distance 2 the centre is (0, 0), which the hit test reports as ocean, so the tap
        // selects nothing.
        lookAt(0, 0, 2);
        tapCentre();
        assertNull(overlayTitle());
    }

    @Test
    public void j12MarkACountryOrSubUnit() {
        openMap();
        lookAt(25, 25, 0.5);
        tapCentre();
        click(R.id.been_checkBox);
        // The been box stores 101 for Egypt, which is country 9, sub-unit 0, the same pair j14's
        // hit test returns.
        assertEquals(101, app.getVisitedList().getSubUnitActivity(9, 0));
        assertTrue(map.getFileStreamPath("countriesvisitedlist").exists());
        assertEquals("1", legend(R.id.been_text));
        assertNull(overlayTitle());
        // The marked sub-unit must be drawn in exactly visitedColor, with a delta of 0.
        assertArrayEquals(SubUnit.visitedColor, ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(renderer, "mapRenderer"),
                "getSubUnitColor", ReflectionHelpers.ClassParameter.from(SubUnit.class, app.getCountries()[9].getSubUnit(0))), 0);
        // The save counts as done only once the PB-CountriesVisitedList log reports its
        // confirmation.
        AppTestUtils.waitFor(() -> ShadowLog.getLogsForTag("PB-CountriesVisitedList").stream().anyMatch(l -> l.msg.contains("confirmation: true")));

        // With its states active, the United States is marked through them; the country entry is read-only.
        activateUsStates();
        lookAt(-77.04, 38.9, 0.5);
        tapCentre();
        assertEquals("United States", overlayTitle());
        click(R.id.lived_checkBox);
        // With its states active, ticking lived on the country only shows the use-sub-units toast.
        // The box stays unchecked and the country entry stays at 104.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(map.getString(R.string.use_sub_units_start)));
        assertFalse(((CheckBox) map.findViewById(R.id.lived_checkBox)).isChecked());
        assertEquals(104, app.getVisitedList().getSubUnitActivity(0, 0));
        lookAt(-99, 31, 0.5);
        tapCentre();
        click(R.id.lived_checkBox_text);
        // Marking Texas, sub-unit (0, 8), as lived also raises the country entry (0, 0) to 102,
        // and the lived legend counts one.
        assertEquals(102, app.getVisitedList().getSubUnitActivity(0, 8));
        assertEquals(102, app.getVisitedList().getSubUnitActivity(0, 0));
        assertEquals("1", legend(R.id.lived_text));
    }

    @Test
    public void j13MarkACity() throws Exception {
        openMap();
        // The server's count is read before marking, so the test can wait for it to grow by one
        // and then drop back.
        long popularity = popularity("Cairo");
        lookAt(31.24, 30.04, 0.2);
        tapCentre();
        assertEquals("Cairo", overlayTitle());
        click(R.id.lived_checkBox);
        // Place 1063 is the one marked here, and its entry now holds 102.
        assertEquals(102, PlacesActivityList.getInstance().getPlaceActivity(1063).getActivity());
        assertTrue(map.getFileStreamPath("placesactivitylist").exists());
        assertEquals("1", legend(R.id.cities_lived_text));
        AppTestUtils.waitFor(() -> popularity("Cairo") == popularity + 1);
        tapCentre();
        click(R.id.lived_checkBox);
        // Unticking removes the entry altogether instead of keeping an inactive value.
        assertNull(PlacesActivityList.getInstance().getPlaceActivity(1063));
        assertEquals("0", legend(R.id.cities_lived_text));
        AppTestUtils.waitFor(() -> popularity("Cairo") == popularity);
    }

    @Test
    public void j14SearchByName() {
        openMap();
        search("Egy", "Egypt");
        assertEquals("Egypt", overlayTitle());
        assertEquals(Pair.create(9, 0), renderer.getSubUnit(view.getWidth() / 2f, view.getHeight() / 2f));
        search("Cair", "Cairo");
        assertEquals(31.24, renderer.getPosition().x, 0.01);
        assertEquals(-30.04, renderer.getPosition().y, 0.01);
        assertEquals("Cairo", overlayTitle());
        search("sao", "São Paulo"); // not cached yet: the server's name search ignores accents, as the local one does
        // Offline only the known places are searched: those cached when the screen (re)started.
        controller.pause().stop().restart().start().resume();
        shadowOf(map.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The offline search ignores case. "rOM" finds Rome and centres at y -41.9, its negated
        // latitude.
        search("rOM", "Rome");
        assertEquals(-41.9, renderer.getPosition().y, 0.01);
        // An unmatched search offers the missing entry, and picking it opens the suggestion screen
        // with kind 0.
        search("zzz", map.getString(R.string.search_missing_text));
        Intent suggest = shadowOf(map).getNextStartedActivity();
        assertEquals(SuggestionActivity.class.getName(), suggest.getComponent().getClassName());
        assertEquals(0, suggest.getIntExtra("kind", -1));
    }

    @Test
    public void activityPrecedenceAndVisitedCounts() {
        // These pairs give the order 102 over 101 over 103 over 104.
        assertEquals(101, ActivityData.getDominantActivity(103, 101));
        assertEquals(102, ActivityData.getDominantActivity(101, 102));
        assertEquals(103, ActivityData.getDominantActivity(104, 103));
        CountriesVisitedList list = app.getVisitedList();
        // Each step sets sub-unit step[0] of country 0 to step[1] and expects the country entry to
        // become step[2], the dominant value over sub-units 1 to 3. For example, with 101, 101 and
        // 104 the entry is 101; with 104, 103 and 104 it is 103.
        int[][] steps = {{1, 103, 103}, {2, 101, 101}, {3, 102, 102}, {1, 101, 102}, {3, 104, 101}, {2, 103, 101}, {1, 104, 103}};
        for (int[] step : steps) {
            list.updateVisitedCountry(0, step[0], step[1], false);
            assertEquals(step[2], list.getSubUnitActivity(0, 0));
        }
        // Once every sub-unit holds 104, country 0 leaves the list.
        list.updateVisitedCountry(0, 2, 104, false);
        assertFalse(list.contains(0));
        list.updateVisitedCountry(0, 1, 101, false);
        list.updateVisitedCountry(0, 2, 102, false);
        list.updateVisitedCountry(0, 3, 103, false);
        list.updateVisitedCountry(5, 0, 101, false);
        list.updateVisitedCountry(6, 0, 103, false);
        assertEquals(1, list.getNumberOfCountries(101));
        assertEquals(1, list.getNumberOfCountries(102));
        assertEquals(1, list.getNumberOfCountries(103));
        // The 105 counts match the entries at 101 or 102: countries 0 and 5, and sub-units 1 and 2
        // of country 0.
        assertEquals(2, list.getNumberOfCountries(105));
        assertEquals(2, list.getNumberOfSubUnits(0, 105));
        assertEquals(1, list.getNumberOfSubUnits(0, 103));
        // Country 5 is marked only at sub-unit 0, which these sub-unit counts leave out.
        assertEquals(0, list.getNumberOfSubUnits(5, 101));
        // A guest's list is read back from its file.
        app.loadVisitedList();
        assertEquals(102, app.getVisitedList().getSubUnitActivity(0, 0));
        assertEquals(103, app.getVisitedList().getSubUnitActivity(0, 3));
    }

    @Test
    public void placesGridCellAndLevel() {
        // For lon 0 and lat 0 the column is (0 + 180) / 45 = 4 and the row is (0 + 90) / 45 = 2,
        // so the index is 2 * 8 + 4. Lon 190 wraps to -170, lat 90 stays in the top row 3, and
        // level 7 gives -1.
        assertEquals(2 * 8 + 4, LocationQueryGrid.getCellIdx(0, 0, 0));
        assertEquals(131072, LocationQueryGrid.getCellIdx(1, -180, -90));
        assertEquals(LocationQueryGrid.getCellIdx(0, -170, 10), LocationQueryGrid.getCellIdx(0, 190, 10));
        assertEquals(3 * 8 + 4, LocationQueryGrid.getCellIdx(0, 0, 90));
        assertEquals(-1, LocationQueryGrid.getCellIdx(7, 0, 0));

        LocationQueryGrid grid = new LocationQueryGrid();
        // needsQuery picks a level from the view's size: large views stay at 0, a 10 by 20 view
        // needs level 1, and a 0.1 view needs level 6.
        assertEquals(0, grid.needsQuery(0, 0, 100, 50));
        assertEquals(0, grid.needsQuery(0, 0, 30, 10));
        assertEquals(1, grid.needsQuery(0, 0, 10, 20));
        assertEquals(6, grid.needsQuery(0, 0, 0.1f, 0.1f));
        grid.setQuery(0, 10, 10, 12);
        // After a level-0 query at (10, 10), views inside that cell, even the 0.1 view, need
        // nothing more.
        assertEquals(-1, grid.needsQuery(40, 40, 100, 50));
        assertEquals(-1, grid.needsQuery(1, 1, 0.1f, 0.1f));
        // (-10, 10) lies in the neighbouring cell, so it still needs level 0 until a query is set
        // there.
        assertEquals(0, grid.needsQuery(-10, 10, 100, 50));
        grid.setQuery(0, -10, 10, 100);
        assertEquals(-1, grid.needsQuery(-10, 10, 100, 50));
        assertEquals(1, grid.needsQuery(-10, 10, 20, 20));

        // One request at a time: a view asked for meanwhile waits, then runs.
        PlacesDataHolder holder = PlacesDataHolder.getInstance();
        // Paris is asked for first, so New York's request is refused with false while Paris's
        // runs; both cells are still queried in the end.
        assertTrue(holder.requestPlacesFromLocationGrid(2.35f, 48.86f, 5, 5));
        assertFalse(holder.requestPlacesFromLocationGrid(-74f, 40.7f, 5, 5));
        AppTestUtils.waitFor(() -> !holder.isBusyWithLocationSearch());
        LocationQueryGrid holderGrid = ReflectionHelpers.getField(holder, "locationQueryGrid");
        assertEquals(2, holderGrid.countQueries());
        assertTrue(holder.getAllPlaces().stream().anyMatch(p -> p.name.equals("Paris")));
        assertTrue(holder.getAllPlaces().stream().anyMatch(p -> p.name.equals("New York City")));
    }

    @Test
    public void placeQueryOfATopRowCellMeasuresItsRadiusAwayFromThePole() {
        // 45 degrees of latitude from the cell centre at 67.5 N: about 5000 km
        assertEquals(5.0e6, new PlaceQueryGrid(1, 8, 4).needsQuery(80, 10, 0).meterRadius, 0.1e6);
    }

    @Test
    public void hitTestFindsCountrySubUnitOrOcean() {
        // The first argument is the negated latitude and the second the longitude, so (-30, 31) is
        // 30 N, 31 E in Egypt, while (0, 0) is ocean and gives (-1, -1).
        assertEquals(Pair.create(9, 0), MapDataHelper.getSubUnitLatLon(-30, 31, true, true));
        assertEquals(Pair.create(-1, -1), MapDataHelper.getSubUnitLatLon(0, 0, true, true));
        assertEquals(Pair.create(0, 0), MapDataHelper.getSubUnitLatLon(-31, -99, true, true));
        app.getUnionDataHelper().updateData();
        activateUsStates();
        assertEquals(Pair.create(0, 8), MapDataHelper.getSubUnitLatLon(-31, -99, true, true));
        // With the third argument false the country entry is returned even while the states are
        // active.
        assertEquals(Pair.create(0, 0), MapDataHelper.getSubUnitLatLon(-31, -99, false, true));
        // This point gives the country entry (0, 0) even with the states on, as j12's tap there
        // shows.
        assertEquals(Pair.create(0, 0), MapDataHelper.getSubUnitLatLon(-38.9f, -77.04f, true, true));
        app.getCountries()[0].setSubUnitsActive(false);
        // With the states turned off and the last argument false, the Texas point falls back to
        // the country entry.
        assertEquals(Pair.create(0, 0), MapDataHelper.getSubUnitLatLon(-31, -99, true, false));
    }
}
