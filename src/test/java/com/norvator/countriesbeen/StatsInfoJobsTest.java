package com.norvator.countriesbeen;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;
import io.reactivex.plugins.RxJavaPlugins;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import static com.norvator.countriesbeen.AppTestUtils.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Stats and info jobs: stats screen, wallpaper, share image, info screen, weather units. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatsInfoJobsTest.WallpaperShadow.class)
public class StatsInfoJobsTest {
    /** Robolectric 4.18.1's own WallpaperManager shadow does not load at SDK 35 (it names the SDK 36 WallpaperDescription); this one keeps the bitmap. */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static, because the test reads it after the menu action has run; j16 sets it to null
         * first, so a bitmap left by an earlier call can't satisfy the asserts.
         */
        static Bitmap bitmap;

        /**
         * Matches the four-argument setBitmap; only the full image is kept, and the crop hint,
         * backup flag and target are ignored.
         */
        @Implementation
        protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
            bitmap = fullImage;
            return 1;
        }
    }

    private PlacesBeenApp app;
    /**
     * Set by openMapAsGuest; drawer and openStats use it, so any test that calls them must open
     * the map first.
     */
    private GLMapActivity map;

    @Before
    public void setUp() {
        AppTestUtils.installApp();
        // Resets the Firebase database and signs out, so marks and the login from an earlier test
        // don't carry over.
        FirebaseDatabase.resetForTests();
        FirebaseAuth.getInstance().signOut();
        // Tears down the shared places holder before its fetch cache is cleared below, so popular
        // places are fetched again from nothing.
        PlacesDataHolder.getInstance().onDestroy();
        // As in a new process: the popular places are not fetched yet.
        ReflectionHelpers.<java.util.Map<?, ?>>getField(PlacesDataHolder.getInstance(), "fetchQueries").clear();
        // Runs the work the resets queued on the main looper before the app instance is read.
        AppTestUtils.idle();
        app = PlacesBeenApp.getInstance();
    }

    /**
     * Logs in with no account, skips login and builds the map from the resulting intent, then
     * blocks until the union data is ready; the marking and stats calls rely on that data.
     */
    private void openMapAsGuest() {
        map = Robolectric.buildActivity(GLMapActivity.class, AppTestUtils.skipLogin(AppTestUtils.login(null))).setup().get();
        AppTestUtils.waitFor(app::unionDataReady);
    }

    /**
     * Picks a navigation drawer item on the map and returns the next activity the map started;
     * this is null if the item started none.
     */
    private Intent drawer(int item) {
        AppTestUtils.drawer(map, item);
        return shadowOf(map).getNextStartedActivity();
    }

    /**
     * Asserts that the drawer intent targets MainActivity, builds that activity from it and idles,
     * so its first data pass has finished before any reads.
     */
    private MainActivity openStats() {
        Intent open = drawer(R.id.nav_stats);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity stats = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        AppTestUtils.idle();
        return stats;
    }

    /** Been Egypt, lived France, United States (states on) been in Texas and want New York, lived in Buffalo. */
    private void markSome() {
        // Turns on sub-unit data for country 0; the call must return true, or the state-level
        // marks below would not apply.
        assertTrue(app.getUnionDataHelper().setActivity(0, true));
        AppTestUtils.idle();
        CountriesVisitedList marks = app.getVisitedList();
        // In the order of the javadoc: 101 marks been, 102 lived and 103 want; 9/0 is Egypt, 5/0
        // is France, 0/8 is Texas and 0/7 is New York.
        marks.updateVisitedCountry(9, 0, 101, false);
        marks.updateVisitedCountry(5, 0, 102, false);
        marks.updateVisitedCountry(0, 8, 101, false);
        marks.updateVisitedCountry(0, 7, 103, false);
        // Buffalo is recorded as a place activity (place 1002, lived, sub-unit 7 of country 0),
        // not as a country mark, so it counts only in city figures.
        PlacesActivityList.getInstance().updatePlaceActivity(new PlaceActivityData(102, 0, 7, 1002L));
        AppTestUtils.idle();
    }

    /** Bars been|lived|want|other. */
    private static String bars(View root) {
        // An empty bar text leaves an empty segment, so "2 (0%)|1 (0%)|0 (0%)|" means the other
        // bar shows no value.
        return text(root, R.id.visited_bar_values) + "|" + text(root, R.id.lived_bar_values) + "|"
                + text(root, R.id.want_bar_values) + "|" + text(root, R.id.other_bar_values);
    }

    /** ButterKnife drops a second click before the main looper has run. */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppTestUtils.idle();
    }

    /**
     * Reads each row's country name; a list that isn't VISIBLE fails the loop test at once, so a
     * collapsed list reads as an empty list.
     */
    private static List<String> rows(View root, int listId) {
        List<String> names = new ArrayList<>();
        LinearLayout list = root.findViewById(listId);
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
            names.add(text(list.getChildAt(i), R.id.country_name_view));
        return names;
    }

    /**
     * Idling after setSelection lets the selection take effect before the screen is read.
     */
    private static void select(Spinner spinner, int pos) {
        spinner.setSelection(pos);
        AppTestUtils.idle();
    }

    /**
     * Walks the stats screen over markSome's marks: spinner entries, the new-states banner, world
     * bars and lists, the cities tab with popular places from the API, a region's state bars, the
     * edit-list entry, and the tab kept on reopening.
     */
    @Test
    public void j15StatsScreen() {
        openMapAsGuest();
        markSome();
        MainActivity stats = openStats();
        View root = stats.findViewById(R.id.container);
        Spinner spinner = root.findViewById(R.id.main_state_spinner);
        // World and the sub-unit tab are chosen first, because the screen reopens on whatever tab
        // it was last left on.
        select(spinner, 0);
        click(root, R.id.subunit_tab);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) entries.add(spinner.getItemAtPosition(i).toString());
        // United States appears because its states were turned on; Australia appears without any
        // mark made here; the edit-list entry comes last.
        assertEquals(Arrays.asList("World", "United States", "Australia", stats.getString(R.string.edit_list_text)), entries);
        // Australia's state data is new: the banner opens the state list.
        click(root, R.id.main_new_states_view);
        assertEquals(CountryStateChoiseList.class.getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());

        // World: countries, percentages of 250.
        assertEquals("Countries", text(root, R.id.subunit_tab));
        // The percentage is truncated: 2 of 250 is 0.8% and shows as 0%, and 1 of 250 is 0.4%. The
        // other bar's text is empty.
        assertEquals("2 (0%)|1 (0%)|0 (0%)|", bars(root));
        // Each tap on a bar expands its list of countries.
        click(root, R.id.visited_bar);
        click(root, R.id.other_bar);
        // United States counts as visited with only a state-level been mark.
        assertEquals(Arrays.asList("Egypt", "United States"), rows(root, R.id.visited_list));
        // 12 countries minus Egypt and United States (visited) and France (lived) leaves these 9.
        assertEquals(Arrays.asList("Australia", "Brazil", "Canada", "Germany", "India", "Italy", "Mexico", "Spain", "United Kingdom"),
                rows(root, R.id.other_list));
        LinearLayout visited = root.findViewById(R.id.visited_list);
        // A tap on a row's name opens the map focused on that country; the row's info button opens
        // that country's info screen.
        click(visited.getChildAt(0), R.id.country_name_view);
        Intent focus = shadowOf(stats).getNextStartedActivity();
        assertEquals(GLMapActivity.class.getName(), focus.getComponent().getClassName());
        assertEquals("Egypt", ((SearchData) focus.getSerializableExtra(GLMapFragment.MAP_FOCUS_PLACE)).getName());
        click(visited.getChildAt(1), R.id.info_button);
        Intent info = shadowOf(stats).getNextStartedActivity();
        assertEquals(SubUnitInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("United States", ((SearchData) info.getSerializableExtra(SubUnitInfo.INPUT_DATA)).getName());
        // A second tap on the visited bar collapses its list again.
        click(root, R.id.visited_bar);
        assertEquals(View.GONE, visited.getVisibility());

        // Cities: counts only; the user's place comes by id from the API, "other" = popular unmarked places.
        click(root, R.id.cities_tab);
        click(root, R.id.lived_bar);
        // Only Buffalo, the one place activity, counts as a city; the country and state marks add
        // nothing to the city bars.
        assertEquals("0|1|0|", bars(root));
        AppTestUtils.waitFor(() -> rows(root, R.id.lived_list).equals(Arrays.asList("Buffalo")) && rows(root, R.id.other_list).size() == 10);
        List<String> popular = new ArrayList<>();
        // The expected other list is taken from the holder's recommended places, limited to 10.
        for (PlaceSearchData place : PlacesDataHolder.getInstance().getRecommendedPlaces(-1, -1, 10, false)) popular.add(place.name);
        assertEquals("New York City", popular.get(0));
        assertEquals(popular, rows(root, R.id.other_list));

        // A region: its sub-units, percentages of its 10 states.
        select(spinner, 1);
        // With United States chosen, the other list switches to that region's popular places.
        assertTrue(rows(root, R.id.other_list).contains("Chicago"));
        click(root, R.id.subunit_tab);
        assertEquals("States", text(root, R.id.subunit_tab));
        // Of 10 states, 1 is been (Texas) and 1 is want (New York), so each shows 10%; Buffalo is
        // a city, so lived is 0.
        assertEquals("1 (10%)|0 (0%)|1 (10%)|", bars(root));
        // The 8 states left of 10 once Texas and New York are taken out.
        assertEquals(Arrays.asList("California", "Colorado", "Florida", "Illinois", "Kansas", "New Mexico", "Utah", "Wyoming"),
                rows(root, R.id.other_list));
        AsyncBitmapView image = root.findViewById(R.id.main_map_image);
        // The region map renders asynchronously; it is clicked only once it is ready.
        AppTestUtils.waitFor(image::isReady);
        click(root, R.id.main_map_image);
        focus = shadowOf(stats).getNextStartedActivity();
        assertEquals(GLMapActivity.class.getName(), focus.getComponent().getClassName());
        assertEquals("United States", ((SearchData) focus.getSerializableExtra(GLMapFragment.MAP_FOCUS_PLACE)).getName());

        // Position 3 is the edit-list entry: it opens the state choice list, and the spinner goes
        // back to the previous selection, United States at 1.
        select(spinner, 3);
        assertEquals(CountryStateChoiseList.class.getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, spinner.getSelectedItemPosition());
        select(spinner, 0);
        click(root, R.id.lived_bar);
        click(root, R.id.other_bar);

        // Opened again, the screen shows the tab it was left on, highlighted.
        click(root, R.id.cities_tab);
        View again = openStats().findViewById(R.id.container);
        assertEquals(stats.getColor(R.color.other_color), ((ColorDrawable) again.findViewById(R.id.cities_tab).getBackground()).getColor());
        assertEquals("0|1|0|", bars(again));
        click(again, R.id.subunit_tab);
    }

    @Test
    public void j16SetMapAsWallpaper() {
        openMapAsGuest();
        MainActivity stats = openStats();
        // Cleared so that the asserts see only the bitmap set by this action.
        WallpaperShadow.bitmap = null;
        ((Toolbar) stats.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_set_wallpaper, 0);
        DisplayMetrics dm = stats.getResources().getDisplayMetrics();
        // The longer screen side rounded down to an even number (& ~1 clears bit 0, so 1921
        // becomes 1920); the wallpaper is that wide and half as tall, a 2:1 image.
        int width = Math.max(dm.widthPixels, dm.heightPixels) & ~1;
        assertEquals(width, WallpaperShadow.bitmap.getWidth());
        assertEquals(width / 2, WallpaperShadow.bitmap.getHeight());
    }

    @Test
    public void j17ShareMapImage() {
        openMapAsGuest();
        // Been Egypt and lived France only, with none of markSome's state marks.
        app.getVisitedList().updateVisitedCountry(9, 0, 101, false);
        app.getVisitedList().updateVisitedCountry(5, 0, 102, false);
        Intent chooser = drawer(R.id.nav_share_map);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // Both countries count as been: 2 of 12 loaded countries is 16.7%, truncated to 16.
        assertEquals("I have been to 2 (16%) of the countries #world! #CountriesBeen @CountriesBeen", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norvator.countriesbeen.fileprovider", uri.getAuthority());
        // The shared Uri points at this file; its side is the longer screen side rounded to even,
        // and the image is square.
        File file = new File(new File(app.getFilesDir(), "shared"), "sharemap.png");
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        DisplayMetrics dm = map.getResources().getDisplayMetrics();
        assertEquals(Math.max(dm.widthPixels, dm.heightPixels) & ~1, image.getWidth());
        assertEquals(image.getWidth(), image.getHeight());
    }

    @Test
    public void statsRulesPercentagesShareTextsAndPhrase() {
        openMapAsGuest();
        markSome();
        // Country 0 scope: 1 of its 10 states been (Texas) gives 10%.
        assertEquals("I have been to 1 (10%) of the states #United States! #CountriesBeen",
                app.getVisitedPhrase(0, "of the", "states", false));
        View view = map.getLayoutInflater().inflate(R.layout.share_map_image, null);
        // A 400×200 map comes back as 400×400, a square as wide as the map.
        Bitmap image = app.createShareImage(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), view, "My states", 0);
        assertEquals(400, image.getWidth());
        assertEquals(400, image.getHeight());
        assertEquals("My states", text(view, R.id.share_image_title));
        // Country 0 counts: Texas visited, New York wanted, and no lived state, since Buffalo is a
        // city.
        assertEquals(Arrays.asList("Visited   1", "Lived   0", "Want to go   1"),
                Arrays.asList(text(view, R.id.been_text), text(view, R.id.lived_text), text(view, R.id.want_text)));
        // Scope -1 is the world: Egypt and United States visited, France lived.
        app.createShareImage(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), view, "World", -1);
        assertEquals(Arrays.asList("Visited   2", "Lived   1", "Want to go   0"),
                Arrays.asList(text(view, R.id.been_text), text(view, R.id.lived_text), text(view, R.id.want_text)));
    }

    // --- info screen ---

    private static final PlaceSearchData PARIS = new PlaceSearchData(1043L, "Paris", 5, "France", 0, "", 2.35, 48.86, 0L, -1);
    /**
     * Country 5, sub-unit 0; the same indices that StartTest reads as France.
     */
    private static final SubUnitSearchData FRANCE = new SubUnitSearchData("France", 5, 0, 0L);

    /**
     * Downloads may still be running when this returns; callers poll loaded().
     */
    private SubUnitInfo openInfo(SearchData input) {
        SubUnitInfo info = Robolectric.buildActivity(SubUnitInfo.class, new Intent().putExtra(SubUnitInfo.INPUT_DATA, input)).setup().get();
        AppTestUtils.idle();
        return info;
    }

    /**
     * This fragment holds the info data and the download handle that the helpers below read by
     * reflection.
     */
    private static SubUnitInfo.PlaceholderFragment screen(SubUnitInfo info) {
        return (SubUnitInfo.PlaceholderFragment) info.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static BaseInfoData infoData(SubUnitInfo info) {
        return ReflectionHelpers.getField(screen(info), "infoData");
    }

    /**
     * Loaded when no download was started (the field is null, as for a fresh cache hit) or when
     * the one started has been disposed.
     */
    private static boolean loaded(SubUnitInfo info) {
        io.reactivex.disposables.Disposable download = ReflectionHelpers.getField(screen(info), "observerDisposable");
        return download == null || download.isDisposed();
    }

    private static List<String> pageTitles(SubUnitInfo info) {
        ViewPager pager = info.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    /** The cards of the Info page, laid out. */
    private static List<View> cards(SubUnitInfo info) {
        RecyclerView list = info.findViewById(R.id.info_card_recycleview);
        // RecyclerView attaches its children only in layout, so the list is measured and laid out
        // at 480×4000, tall enough for every card.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) cards.add(list.getChildAt(i));
        return cards;
    }

    /** The page at position, shown. */
    private static View page(SubUnitInfo info, int position) {
        ((ViewPager) info.findViewById(R.id.pager)).setCurrentItem(position, false);
        AppTestUtils.idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; switching
        // without a smooth scroll and then idling attaches the page, so its view is non-null.
        return info.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static String webUrl(SubUnitInfo info, int position) {
        return shadowOf((WebView) page(info, position).findViewById(R.id.web_view_page)).getLastLoadedUrl();
    }

    /** Labels the weather chart draws (12 month letters, then temperatures). */
    private static List<String> chart(View weatherView) {
        List<String> labels = new ArrayList<>();
        // Records each drawText string instead of drawing it, so the chart's labels can be
        // compared; all other drawing goes to the real bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        };
        weatherView.draw(canvas);
        return labels;
    }

    /** The capital card's text for now and a minute ago. */
    private static List<String> localTimes(String zone) {
        // Uses the user's time format in the given zone; the value a minute earlier is also
        // accepted, in case the minute turns between the card's render and this call.
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication());
        format.setTimeZone(TimeZone.getTimeZone(zone));
        long now = System.currentTimeMillis();
        return Arrays.asList("Local time " + format.format(new Date(now)), "Local time " + format.format(new Date(now - 60000)));
    }

    @Test
    public void j18InfoScreenForACityAndACountry() {
        openMapAsGuest();
        // States on for the United States, as in markSome.
        assertTrue(app.getUnionDataHelper().setActivity(0, true));
        SubUnitInfo city = openInfo(new PlaceSearchData(1001L, "New York City", 0, "United States", 7, "", -74.0, 40.71, 0L, -1));
        AppTestUtils.waitFor(() -> loaded(city));
        assertEquals(Arrays.asList("New York City", "United States", "New York"), Arrays.asList(header(city, R.id.info_title),
                header(city, R.id.info_country_subtitle), header(city, R.id.info_subunit_subtitle)));
        // A city has four pages; the country opened below adds a Places page.
        assertEquals(Arrays.asList("Info", "Images", "WikiVoyage", "Wikipedia"), pageTitles(city));
        List<View> cards = cards(city);
        assertEquals(2, cards.size());
        assertEquals("New York City", text(cards.get(0), R.id.marking_card_title));
        assertEquals("Weather in New York City", text(cards.get(1), R.id.weather_card_title));
        assertEquals(View.GONE, cards.get(1).findViewById(R.id.waiting_bar).getVisibility());
        // 12 months × 3 labels (max, min, month letter) plus the 100 % mark gives 37.
        assertEquals(12 * 3 + 1, chart(cards.get(1).findViewById(R.id.weather_data)).size());
        assertEquals("http://en.wikipedia.org/wiki/New York City", webUrl(city, 3));
        assertEquals("https://en.wikivoyage.org/wiki/New York City", webUrl(city, 2));
        // The images page is the images root followed by city, state and country, separated by
        // spaces encoded as %20.
        assertEquals(System.getProperty("countriesbeen.images.url") + "New%20York%20City%20New%20York%20United%20States", webUrl(city, 1));
        // The fetched info is written to the placeinfobuffer file, and its buffered entry counts
        // as fresh.
        assertTrue(city.getFileStreamPath("placeinfobuffer").exists());
        assertFalse(app.getPlaceInfoBuffer().getData(1001L).needsUpdate());
        city.findViewById(R.id.info_subunit_subtitle).performClick();
        SearchData state = (SearchData) shadowOf(city).getNextStartedActivity().getSerializableExtra(SubUnitInfo.INPUT_DATA);
        // The state subtitle opens New York (country 0, sub-unit 7); the country subtitle opens
        // sub-unit 0 of country 0.
        assertEquals(Arrays.asList("New York", 0, 7), Arrays.asList(state.getName(), state.getCountryIdx(), state.getSubUnitIdx()));
        city.findViewById(R.id.info_country_subtitle).performClick();
        SearchData country = (SearchData) shadowOf(city).getNextStartedActivity().getSerializableExtra(SubUnitInfo.INPUT_DATA);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(country.getCountryIdx(), country.getSubUnitIdx()));

        SubUnitInfo us = openInfo(country);
        AppTestUtils.waitFor(() -> loaded(us));
        // A country has no country subtitle, so that text is empty.
        assertEquals(Arrays.asList("United States", ""), Arrays.asList(header(us, R.id.info_title), header(us, R.id.info_country_subtitle)));
        assertEquals(Arrays.asList("Info", "Places", "Images", "WikiVoyage", "Wikipedia"), pageTitles(us));
        cards = cards(us);
        assertEquals(3, cards.size());
        assertEquals("United States", text(cards.get(0), R.id.marking_card_title));
        assertEquals("Washington", text(cards.get(1), R.id.capital_card_title));
        // The capital card shows the local time in America/New_York.
        assertTrue(localTimes("America/New_York").contains(text(cards.get(1), R.id.capital_card_time)));
        assertEquals("Weather in Washington", text(cards.get(2), R.id.weather_card_title));
        ListView places = page(us, 1).findViewById(R.id.place_list);
        // The Places page fills asynchronously; wait for more than one place, with New York City
        // first.
        AppTestUtils.waitFor(() -> places.getAdapter().getCount() > 1 && ((ListData) places.getAdapter().getItem(0)).getName().equals("New York City"));
        // The capital arrived by id meanwhile; a tap on its card opens its info screen.
        cards.get(1).performClick();
        SearchData capital = (SearchData) shadowOf(us).getNextStartedActivity().getSerializableExtra(SubUnitInfo.INPUT_DATA);
        assertEquals(Arrays.asList("Washington", 0), Arrays.asList(capital.getName(), capital.getSubUnitIdx()));
        assertEquals("http://en.wikipedia.org/wiki/United States", webUrl(us, 4));
    }

    @Test
    public void j18InfoScreenRecreatedKeepsItsCards() {
        openMapAsGuest();
        ActivityController<SubUnitInfo> france = Robolectric.buildActivity(SubUnitInfo.class,
                new Intent().putExtra(SubUnitInfo.INPUT_DATA, FRANCE)).setup();
        AppTestUtils.waitFor(() -> loaded(france.get()));
        france.recreate(); // as after a rotation
        AppTestUtils.idle();
        // Right after recreate, with no wait, the capital card still shows Paris: the data
        // survives the restart.
        assertEquals("Paris", text(cards(france.get()).get(1), R.id.capital_card_title));
    }

    /** Points the app's API client at root (a stand-in of the test's own, or a closed port) and returns the present root. */
    private static String useApi(String root) {
        String present = System.getProperty("countriesbeen.api.url");
        System.setProperty("countriesbeen.api.url", root);
        try {
            // The property is read when an ApiHelper is constructed, so a new instance is built
            // and stored in the ourInstance static while the property holds root.
            ReflectionHelpers.setStaticField(ApiHelper.class, "ourInstance", ReflectionHelpers.callConstructor(ApiHelper.class));
        } finally {
            System.setProperty("countriesbeen.api.url", present);
        }
        return present;
    }

    private static String header(SubUnitInfo info, int id) {
        return text(info.findViewById(R.id.container), id);
    }

    @Test
    public void infoCacheAndOfflineDefaults() throws Exception {
        openMapAsGuest();
        // An id the server doesn't know: the screen keeps the defaults and goes on loading.
        SubUnitInfo unknown = openInfo(new PlaceSearchData(999999L, "Atlantis", -1, "", -1, "", 31.24, 30.04, 0L, -1));
        AppTestUtils.waitFor(() -> loaded(unknown));
        BaseInfoData data = infoData(unknown);
        assertEquals("Atlantis", header(unknown, R.id.info_title));
        // The input carried -1 and -1, yet the data holds 9 and 0; the Wikipedia and Wikivoyage
        // URLs are built from the name.
        assertEquals(Arrays.asList(9, 0), Arrays.asList(data.countryIdx, data.subUnitIdx));
        assertEquals("http://en.wikipedia.org/wiki/Atlantis", data.wikipediaURL);
        assertEquals("https://en.wikivoyage.org/wiki/Atlantis", data.wikivoyageURL);
        // Still loading: the weather card's waiting bar stays visible, and nothing is buffered
        // under 999999.
        assertTrue(data.getLoadingData());
        assertEquals(View.VISIBLE, cards(unknown).get(1).findViewById(R.id.waiting_bar).getVisibility());
        assertNull(app.getPlaceInfoBuffer().getData(999999L));

        // Fetched once, then a fresh entry is shown from the cache without a download.
        SubUnitInfo first = openInfo(FRANCE);
        AppTestUtils.waitFor(() -> loaded(first));
        SubUnitInfoData cached = app.getPlaceInfoBuffer().getData(5, 0);
        assertEquals("Paris", cached.capitalName);
        SubUnitInfo again = openInfo(FRANCE);
        // A fresh cache hit starts no download, so observerDisposable stays null and the same
        // buffered object is shown.
        assertNull(ReflectionHelpers.getField(screen(again), "observerDisposable"));
        assertSame(cached, infoData(again));
        assertEquals("Paris", text(cards(again).get(1), R.id.capital_card_title));

        // A stale entry with the server unreachable: the buffered entry is shown; a sub-unit never fetched keeps loading.
        ReflectionHelpers.setField(BaseInfoData.class, cached, "updateDate", new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        // No server listens on the closed port, so every API call fails.
        String online = useApi("http://127.0.0.1:" + AppTestUtils.closedPort() + "/_ah/api/");
        try {
            SubUnitInfo offline = openInfo(FRANCE);
            AppTestUtils.waitFor(() -> loaded(offline));
            assertSame(cached, infoData(offline));
            // When the refresh fails, the stale entry is shown and is not left marked as loading.
            assertFalse(cached.getLoadingData());
            assertEquals("France", header(offline, R.id.info_title));
            SubUnitInfo germany = openInfo(new SubUnitSearchData("Germany", 6, 0, 0L));
            AppTestUtils.waitFor(() -> loaded(germany));
            assertTrue(infoData(germany).getLoadingData());
            assertEquals("http://en.wikipedia.org/wiki/Germany", infoData(germany).wikipediaURL);
            // Built without the server: the flags root plus world/<country index>.jpg, here
            // world/6.jpg; nothing is buffered for Germany.
            assertEquals(System.getProperty("countriesbeen.flags.url") + "world/6.jpg", infoData(germany).flagImageURL);
            assertNull(app.getPlaceInfoBuffer().getData(6, 0));
        } finally {
            useApi(online);
        }
        // Online again: the stale entry is fetched anew.
        assertTrue(cached.needsUpdate());
        SubUnitInfo refreshed = openInfo(FRANCE);
        AppTestUtils.waitFor(() -> loaded(refreshed));
        // A successful refresh makes the entry fresh again.
        assertFalse(app.getPlaceInfoBuffer().getData(5, 0).needsUpdate());
        assertEquals("Paris", text(cards(refreshed).get(1), R.id.capital_card_title));
    }

    /**
     * Formats values as a JSON array of strings; list("1", "2") gives ["1", "2"].
     */
    private static String list(String... values) {
        return "[\"" + String.join("\", \"", values) + "\"]";
    }

    /**
     * Builds the weather part of a JSON body, with months entries in each list: max 60+i, min
     * 40+i, probability 30, and precipitation 1.5 with its quotes removed, so it is a number
     * array. It starts with ", " to follow other fields; with 12 months, the last max is 71.
     */
    private static String weather(int months) {
        String[] max = new String[months], min = new String[months], prob = new String[months], rain = new String[months];
        for (int i = 0; i < months; i++) {
            max[i] = "" + (60 + i);
            min[i] = "" + (40 + i);
            prob[i] = "30";
            rain[i] = "1.5";
        }
        return ", \"hasWeather\": true, \"weatherData\": {\"maxTemperatureData\": " + list(max) + ", \"minTemperatureData\": " + list(min)
                + ", \"precipitationData\": " + list(rain).replace("\"", "") + ", \"precipProbData\": " + list(prob) + "}";
    }

    @Test
    public void infoRulesCacheKeepsTheFiftyLastUsed() {
        // Entries 0 to 50 make 51 places; usedDate is 1000000 + id × 1000 ms, except id 0, which
        // gets 99 s and so counts as used more recently than most.
        PlaceInfoBuffer buffer = new PlaceInfoBuffer(RuntimeEnvironment.getApplication());
        for (long id = 0; id <= 50; id++) {
            PlaceInfoData data = new PlaceInfoData();
            data.setBaseData(id, 9, 0, "P" + id, "Egypt", "");
            data.usedDate = new Date(1000000 + (id == 0 ? 99 : id) * 1000);
            buffer.addData(data);
        }
        PlaceInfoData again = new PlaceInfoData();
        again.setBaseData(2L, 9, 0, "Q", "Egypt", "");
        // Added again under id 2, with the name Q.
        buffer.addData(again);
        // A new buffer on the same context reads what was stored: id 1, the oldest used, was
        // dropped to keep 50; P0 and P50 remain, and id 2 now holds Q.
        PlaceInfoBuffer reloaded = new PlaceInfoBuffer(RuntimeEnvironment.getApplication());
        assertNull(reloaded.getData(1L));
        assertEquals(Arrays.asList("P0", "Q", "P50"), Arrays.asList(reloaded.getData(0L).placeName, reloaded.getData(2L).placeName, reloaded.getData(50L).placeName));
    }

    @Test
    public void infoRulesMergeOfServerValues() throws Exception {
        AppTestUtils.waitFor(app::countriesReady);
        // A one-element array, so the handler lambda sees whatever body the test sets before each
        // request.
        String[] body = {""};
        // Answers every path on a free local port with the current body as JSON and status 200.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String online = useApi("http://127.0.0.1:" + server.getAddress().getPort() + "/_ah/api/");
        try {
            // "" and -1 keep the app's values; weather only with 12 months in all four lists.
            String place = "{\"placeID\": \"42\", \"name\": \"%s\", \"countryIdx\": \"%s\", \"subUnitIdx\": \"-1\", \"imageURL\": \"http://img/cairo.jpg\", "
                    + "\"iconURL\": \"\", \"wikipediaURL\": \"\", \"wikivoyageURL\": \"https://voyage/Cairo\", \"timeZone\": \"%s\"";
            // Empty name, country -1, empty time zone, and only 11 months of weather.
            body[0] = String.format(place, "", "-1", "") + weather(11) + "}";
            PlaceInfoData cairo = new PlaceInfoData();
            cairo.setBaseData(42L, 9, 0, "Cairo", "Egypt", "");
            cairo.setLoadingData(true);
            assertSame(cairo, ApiHelper.getInstance().createPlaceDownloadObservable(cairo).blockingFirst());
            // "" and -1 keep Cairo, 9 and 0; the server's imageURL and wikivoyageURL are taken;
            // the empty wikipediaURL becomes the built en.wikipedia URL.
            assertEquals(Arrays.asList("Cairo", 9, 0, "http://img/cairo.jpg", "http://en.wikipedia.org/wiki/Cairo", "https://voyage/Cairo", ""),
                    Arrays.asList(cairo.placeName, cairo.countryIdx, cairo.subUnitIdx, cairo.subUnitImageURL, cairo.wikipediaURL, cairo.wikivoyageURL, cairo.timeZone));
            // 11 months gives no weather, and loading is cleared when the download ends.
            assertFalse(cairo.weatherAvail);
            assertFalse(cairo.getLoadingData());
            body[0] = String.format(place, "Al Qahira", "10", "Africa/Cairo") + weather(12) + "}";
            ApiHelper.getInstance().createPlaceDownloadObservable(cairo).blockingFirst();
            // Country 10 also changes countryName, to India.
            assertEquals(Arrays.asList("Al Qahira", 10, "India", "Africa/Cairo"), Arrays.asList(cairo.placeName, cairo.countryIdx, cairo.countryName, cairo.timeZone));
            assertTrue(cairo.weatherAvail);
            assertEquals(Long.valueOf(71), cairo.maxTemp.get(11));
            // The precipitation is parsed as 1.5 from the unquoted number.
            assertEquals(1.5, cairo.percipitation.get(0), 1e-9);

            // An answer without a time zone fails the download: the info screen keeps loading, and the error is
            // handled (an error nobody handles ends up in RxJavaPlugins, and on a device ends the app).
            body[0] = String.format(place, "", "-1", "").replace(", \"timeZone\": \"\"", "") + "}";
            List<Throwable> unhandled = new ArrayList<>();
            // Errors Rx can't deliver are collected rather than sent to the default handler; the
            // list must stay empty.
            RxJavaPlugins.setErrorHandler(unhandled::add);
            AppTestUtils.waitFor(app::countriesReady);
            // The download for PARIS fails on the missing time zone, so the screen stays loading.
            SubUnitInfo paris = openInfo(PARIS);
            AppTestUtils.waitFor(() -> loaded(paris));
            assertTrue(infoData(paris).getLoadingData());
            assertEquals(new ArrayList<Throwable>(), unhandled);

            // A capital only with an id; its time zone becomes the sub-unit's.
            String subUnit = "{\"capital\": \"Cairo\", \"capitalTimeZone\": \"Africa/Cairo\", \"capitalID\": \"%s\", \"subUnitImageURL\": \"\", "
                    + "\"subUnitFlagURL\": \"http://flag/9.jpg\", \"wikipediaURL\": \"https://wiki/Egypt\", \"wikivoyageURL\": \"\", \"hasWeather\": false}";
            // capitalID -1: no capital is available, though a name and a time zone are sent; the
            // time zone still becomes the sub-unit's.
            body[0] = String.format(subUnit, "-1");
            SubUnitInfoData egypt = new SubUnitInfoData();
            egypt.setBaseData(-1L, 9, 0, "Egypt", "Egypt", "Egypt");
            ApiHelper.getInstance().createSubUnitDownloadObservable(egypt).blockingFirst();
            assertFalse(egypt.capitalAvail);
            // The empty wikivoyageURL becomes the built en.wikivoyage URL; the flag comes from
            // subUnitFlagURL.
            assertEquals(Arrays.asList("https://wiki/Egypt", "https://en.wikivoyage.org/wiki/Egypt", "http://flag/9.jpg", "Africa/Cairo"),
                    Arrays.asList(egypt.wikipediaURL, egypt.wikivoyageURL, egypt.flagImageURL, egypt.timeZone));
            body[0] = String.format(subUnit, "1063");
            ApiHelper.getInstance().createSubUnitDownloadObservable(egypt).blockingFirst();
            // With id 1063, the capital becomes available with that id and name.
            assertTrue(egypt.capitalAvail);
            assertEquals(Arrays.asList(1063L, "Cairo"), Arrays.asList(egypt.capitalId, egypt.capitalName));
        } finally {
            useApi(online);
            server.stop(0);
            // Restores Rx's default error handling for later tests.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void j19WeatherUnitsFromTheWeatherCard() {
        openMapAsGuest();
        SubUnitInfo city = openInfo(PARIS);
        AppTestUtils.waitFor(() -> loaded(city));
        View card = cards(city).get(1);
        // Index 1 is the first month's maximum, after the 100 % mark, shown in Celsius by default.
        assertEquals("7 C", chart(card.findViewById(R.id.weather_data)).get(1));
        click(card, R.id.info_button);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Cancel closes the popup without opening anything.
        click(popup.getContentView(), R.id.cancel_button);
        assertFalse(popup.isShowing());
        click(card, R.id.info_button);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Settings closes the popup and opens SettingsActivity.
        click(popup.getContentView(), R.id.settings_button);
        assertFalse(popup.isShowing());
        Intent open = shadowOf(city).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.settings_temp_c)).isChecked());
        click(settings.findViewById(android.R.id.content), R.id.settings_temp_f);
        click(settings.findViewById(android.R.id.content), R.id.settings_precip_inch);
        // The radio taps store tempF and precipInch.
        assertEquals(Arrays.asList("tempF", "precipInch"), Arrays.asList(SettingsUtils.getTempUnit(city), SettingsUtils.getPrecipUnit(city)));
        // The same card redraws in Fahrenheit: 7 C is about 44.6 F, and the label shows 45 F.
        assertEquals("45 F", chart(card.findViewById(R.id.weather_data)).get(1));
    }

    @Test
    public void weatherRulesUnitConversionAndMissingMonths() {
        List<Long> max = new ArrayList<>(), min = new ArrayList<>(), prob = new ArrayList<>();
        List<Double> rain = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // A max of -1000 in month 3 (April) marks a missing value; January's min is -4.
            max.add(i == 3 ? -1000L : 75L);
            min.add(i == 0 ? -4L : 32L);
            prob.add(50L);
            rain.add(2.0);
        }
        WeatherView view = new WeatherView(RuntimeEnvironment.getApplication());
        view.setData(new InfoListFragment().new WeatherCardData("Here", max, min, rain, prob, false));
        List<String> labels = chart(view);
        // 100 % mark, then per month max, min, letter; April has no maximum and is left out.
        assertEquals(Arrays.asList("100 %", "23 C", "-20 C", "J", "23 C", "0 C", "F"), labels.subList(0, 7));
        // The mark plus 11 months × 3 labels.
        assertEquals(1 + 11 * 3, labels.size());
        // Without precipInch, 2.0 × 2.54 gives 5.08.
        assertEquals(5.08, ReflectionHelpers.<List<Double>>getField(view, "percipitation").get(0), 1e-9);
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("temp_unit", "tempF").putString("precip_unit", "precipInch").commit();
        view.setData(new InfoListFragment().new WeatherCardData("Here", max, min, rain, prob, false));
        // With tempF and precipInch stored, a second setData keeps the precipitation at 2.0.
        assertEquals(2.0, ReflectionHelpers.<List<Double>>getField(view, "percipitation").get(0), 1e-9);
    }
}
