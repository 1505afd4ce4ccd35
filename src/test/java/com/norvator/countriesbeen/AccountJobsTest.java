/*
 * Drives the app's account flows under Robolectric and checks what each leaves behind in
 * FirebaseAuth, in the Realtime Database nodes and in the app's local lists and preferences. The
 * flows covered are the login screen, the Google, Facebook and email sign-in screens, guest mode,
 * moving guest data to an account, logging out and deleting user data. Each test starts from a
 * freshly installed app with nobody signed in, and resets the database, Google sign-in and
 * Facebook token state both before and after. The helpers answer the sign-in screens by handing a
 * result back for the intent the login screen started. value reads a node synchronously by waiting
 * on a one-shot listener.
 */
package com.norvator.countriesbeen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.test.platform.app.InstrumentationRegistry;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.norvator.countriesbeen.AppTestUtils.answerNextDialog;
import static com.norvator.countriesbeen.AppTestUtils.drawer;
import static com.norvator.countriesbeen.AppTestUtils.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: sign-in, guest mode, moving guest data, log out, delete user data. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private PlacesBeenApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppTestUtils.installApp();
        app = PlacesBeenApp.getInstance();
        // The package-named private preferences hold the flags the tests check, such as the guest
        // do-not-ask flag, the logout flag and the per-region state keys.
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        FirebaseAuth.getInstance().signOut(); // not resetForTests: that would drop the app's own auth-state listener
        // Clears the database, Google sign-in and Facebook token state, so nodes and tokens
        // written by one test do not show up in the next.
        resetStandIns();
    }

    @After
    public void tearDown() {
        // The full auth reset is used here because the test is over and the next setUp installs
        // the app again.
        FirebaseAuth.resetForTests();
        resetStandIns();
    }

    /**
     * Shared by setUp and tearDown, so each test both begins and ends with empty database, sign-in
     * and token state.
     */
    private static void resetStandIns() {
        FirebaseDatabase.resetForTests();
        GoogleSignInApi.resetForTests();
        AccessToken.resetForTests();
    }

    // ---- helpers ----

    private static void googleSignIn(Activity login, String email) {
        // The click must start the Google sign-in screen; the test never shows that screen and
        // answers its intent directly.
        login.findViewById(R.id.sign_in_button).performClick();
        Intent screen = AppTestUtils.waitForStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, screen.getAction());
        // RESULT_OK with an email, id and display name plays a successful Google sign-in. The id
        // is the email prefixed with g-, which is why j2 expects provider_id to be g- followed by
        // the address.
        shadowOf(login).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInApi.EXTRA_ID, "g-" + email).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ann"));
    }

    private static void facebookSignIn(Activity login, String userId, String email) {
        login.findViewById(R.id.facebook_login_button).performClick();
        Intent screen = AppTestUtils.waitForStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());
        // The user id, name and email extras form the answer of the Facebook login screen. A null
        // email is passed on unchanged, which the refusal test uses to sign in without an email.
        shadowOf(login).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, userId)
                .putExtra(LoginManager.EXTRA_NAME, "Bob").putExtra(LoginManager.EXTRA_EMAIL, email));
    }

    /** Fills in EmailLoginActivity opened from the login screen; its answer comes back as the platform delivers it. */
    private static void emailSignIn(ActivityController<LoginActivity> login, boolean newUser, String address, String pwd) {
        login.get().findViewById(R.id.email_login_button).performClick();
        Intent screen = AppTestUtils.waitForStartedActivity();
        // The email screen is built from the intent the login screen started, so its result
        // answers that same request.
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class, screen).setup().get();
        // The login screen is paused and stopped while the email screen is in front, as the
        // platform would do, and is restarted before it receives the result.
        login.pause().stop();
        // Choosing new user switches the screen from logging in to creating an account. The
        // confirm field is filled in both modes, because logging in only needs a well-formed
        // email.
        if (newUser) email.findViewById(R.id.radio_new_user).performClick();
        ((EditText) email.findViewById(R.id.email_input)).setText(address);
        ((EditText) email.findViewById(R.id.pwd_input)).setText(pwd);
        ((EditText) email.findViewById(R.id.confirm_pwd_input)).setText(pwd);
        email.findViewById(R.id.login_button).performClick();
        // A valid form finishes the email screen at once. Whether sign-in worked shows up only
        // after the login screen handles the result, which is what the error test checks.
        assertTrue(email.isFinishing());
        login.restart();
        // The result code and intent are copied from the finished email screen, matching what the
        // platform would deliver to the login screen.
        shadowOf(login.get()).receiveResult(screen, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        login.resume();
    }

    /**
     * Expects the next started activity to be the map and builds it from that intent, so a flow
     * that went anywhere else fails here.
     */
    private static GLMapActivity map() {
        Intent next = AppTestUtils.waitForStartedActivity();
        assertEquals(GLMapActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GLMapActivity.class, next).setup().get();
    }

    /**
     * Opens the stats screen from the map's drawer and returns its region spinner; j8 sets this
     * spinner's position and later checks it.
     */
    private static Spinner stats(GLMapActivity map) {
        drawer(map, R.id.nav_stats);
        Intent next = AppTestUtils.waitForStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get().findViewById(R.id.main_state_spinner);
    }

    /**
     * Throws if nobody is signed in, so calling it also asserts that a user exists.
     */
    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The value at path in the Database stand-in (null = no node). */
    private static Object value(String path) {
        // Slot 0 holds the value and slot 1 marks that an answer came, so a missing node (null
        // value) can be told apart from no answer yet.
        final Object[] result = {null, null};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot.getValue();
                result[1] = true;
            }

            // A cancelled read leaves slot 1 unset, so the wait below never sees an answer for it.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Blocks until onDataChange has run; the single-event listener makes the result a snapshot
        // taken at that moment.
        AppTestUtils.waitFor(() -> result[1] != null);
        return result[0];
    }

    /**
     * Builds a map from alternating keys and values: map("a", 1L, "b", 2L) gives {a=1, b=2}, and
     * an odd count throws on the missing last value. Numbers are written as longs because whole
     * numbers read back from the database compare as Long.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /**
     * Passes once any toast shown since the last reset had exactly this text, not only the latest
     * toast.
     */
    private static void waitForToast(String text) {
        AppTestUtils.waitFor(() -> ShadowToast.showedToast(text));
    }

    /** What a guest leaves on the device: France and Marseille visited. */
    private void guestData() {
        // Waits for the country data before marking anything, since the marks go into the app's
        // visited list.
        AppTestUtils.waitFor(app::countriesReady);
        app.getVisitedList().updateVisitedCountry(5, 0, 101, false);
        // The arguments are activity, country index, sub unit index and place id, in the order j7
        // reads them back from the database: activity 101, country 5, sub unit 0, place 1044.
        PlacesActivityList.getInstance().updatePlaceActivity(new PlaceActivityData(101, 5, 0, 1044));
        // With nobody signed in, both marks count as device-only data; later tests offer this data
        // to a new account.
        assertTrue(app.hasLocalOnlyData());
    }

    // ---- jobs ----

    @Test
    public void j1_signedInUserGoesStraightToTheMapWithTheirData() {
        // Signs in through FirebaseAuth before any screen exists, so the login screen opens with a
        // user already present.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                GoogleSignInApi.makeIdToken("g-j1", "j1@example.com", "Ann"), null));
        AppTestUtils.idle();
        // Writes a mark for country 5 with activity 102 under the user's travel node, which the
        // map is then expected to load.
        FirebaseDatabase.getInstance().getReference().child("users_travel_data/" + uid() + "/5_0")
                .setValue(new SubUnitActivityData(5, 0, 102));

        LoginActivity login = login(null);
        GLMapActivity map = map();
        assertTrue(login.isFinishing());
        // The mark reaches the list through the database, so the test polls for it instead of
        // reading it once.
        AppTestUtils.waitFor(() -> app.getVisitedList().getSubUnitActivity(5, 0) == 102);
        NavigationView navigation = map.findViewById(R.id.navigation);
        // For a signed-in user, the drawer's login item reads Log out.
        assertEquals(app.getString(R.string.nav_logout), navigation.getMenu().findItem(R.id.nav_login).getTitle().toString());
    }

    @Test
    public void j2_googleSignIn() {
        LoginActivity login = login(null);
        login.findViewById(R.id.sign_in_button).performClick();
        // A cancelled Google screen must report the failure in a toast and leave the login buttons
        // visible.
        shadowOf(login).receiveResult(AppTestUtils.waitForStartedActivity(), Activity.RESULT_CANCELED, null);
        waitForToast("Google login failed!");
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());

        googleSignIn(login, "j2@example.com");
        map();
        assertTrue(app.useFirebase());
        // The user node records provider, provider id, display name and email. The email_lookup
        // key is the address with its dot written as a comma, because Realtime Database keys
        // cannot contain dots.
        assertEquals(map("provider", "google.com", "provider_id", "g-j2@example.com", "displayName", "Ann", "email", "j2@example.com"),
                value("users/" + uid()));
        assertEquals(uid(), value("email_lookup/j2@example,com"));
    }

    @Test
    public void j3_facebookSignIn() {
        LoginActivity login = login(null);
        facebookSignIn(login, "fb-j3", "j3@example.com");
        map();
        // For Facebook, provider_id is the user id from the login screen, not anything derived
        // from the email.
        assertEquals(map("provider", "facebook.com", "provider_id", "fb-j3", "displayName", "Bob", "email", "j3@example.com"),
                value("users/" + uid()));
        assertEquals(uid(), value("email_lookup/j3@example,com"));
    }

    @Test
    public void j4_createEmailAccountThenLogIn() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        AppTestUtils.waitFor(app::countriesReady);
        // The address is typed with capitals, and the user node and the email_lookup key below are
        // expected in lower case.
        emailSignIn(login, true, "J4@Example.com", "secret7");
        login.pause().resume(); // resumed again while the sign-in runs: it is not started twice
        map();
        String uid = uid();
        assertEquals(map("provider", "password", "provider_id", "j4@example.com", "email", "j4@example.com"), value("users/" + uid));
        assertEquals(uid, value("email_lookup/j4@example,com"));

        // the same account logs in again on a new login screen, after signing out
        app.getFirebaseLogin().logout();
        // A new login screen with the lower-case address and the same password must reach the same
        // uid as before.
        emailSignIn(Robolectric.buildActivity(LoginActivity.class).setup(), false, "j4@example.com", "secret7");
        map();
        assertEquals(uid, uid());
    }

    @Test
    public void j5_passwordResetMail() {
        // Creates the account directly, so the reset mail has an existing address to go to.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("j5@example.com", "secret7");
        AppTestUtils.idle();
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        email.findViewById(R.id.reset_pwd).performClick();
        // Reset mode hides the password field, so the email alone is enough.
        assertEquals(View.INVISIBLE, email.findViewById(R.id.pwd_input).getVisibility());
        ((EditText) email.findViewById(R.id.email_input)).setText("j5@example.com");
        email.findViewById(R.id.login_button).performClick();
        waitForToast(app.getString(R.string.reset_send_text));
        // The screen stays open after the mail is sent, so the second reset below runs on the same
        // screen.
        assertFalse(email.isFinishing());

        email.findViewById(R.id.reset_pwd).performClick();
        ((EditText) email.findViewById(R.id.email_input)).setText("nobody@example.com");
        email.findViewById(R.id.login_button).performClick();
        // An address with no account shows the failure text instead.
        waitForToast(app.getString(R.string.reset_send_failed_text));
    }

    @Test
    public void j6_guestWithDoNotAskAgain() {
        guestData();
        LoginActivity login = login(null);
        login.findViewById(R.id.skip_login).performClick();
        // Ticking do-not-ask before accepting guest mode must store the flag checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.do_not_ask_checkbox).performClick();
        AppTestUtils.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        GLMapActivity map = map();
        assertTrue(prefs.getBoolean(MyAppPreferences.GUEST_LOGIN_DO_NOT_ASK, false));
        assertFalse(app.useFirebase());
        assertEquals(101, app.getVisitedList().getSubUnitActivity(5, 0));
        // The root path reads as null: a guest writes nothing to the database.
        assertNull(value(""));
        NavigationView navigation = map.findViewById(R.id.navigation);
        assertEquals(app.getString(R.string.nav_login), navigation.getMenu().findItem(R.id.nav_login).getTitle().toString());

        // "Log in" from the drawer; skipping again asks nothing and returns to the map
        drawer(map, R.id.nav_login);
        Intent next = AppTestUtils.waitForStartedActivity();
        // Opened from the drawer, the login screen is told not to start another activity, so
        // skipping only closes it.
        assertFalse(next.getBooleanExtra(LoginActivity.ACTION_START_ACTIVITY, true));
        // Dialog count before skipping, used to prove the stored do-not-ask flag suppresses the
        // guest question.
        int dialogs = ShadowDialog.getShownDialogs().size();
        LoginActivity again = login(next);
        again.findViewById(R.id.skip_login).performClick();
        AppTestUtils.waitFor(again::isFinishing);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Nothing new is started; closing the login screen reveals the map already beneath it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The platform destroys a finished screen, which stops its Facebook token tracker; Robolectric leaves that to the test. */
    private static void destroyed(Activity finished) {
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(finished);
    }

    @Test
    public void j7_newAccountTakesGuestDataOrStartsFromItsOwn() {
        LoginActivity login = login(null);
        login.findViewById(R.id.skip_login).performClick();
        // The first skip asks whether to go on as a guest, and the positive button accepts.
        AppTestUtils.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        GLMapActivity map = map();
        destroyed(login);
        guestData();
        assertTrue(app.getUnionDataHelper().setActivity(11, true)); // Australia's states chosen
        // As a guest the union choice is a true preference; after sign-in, the same key shows up
        // as the string active under the user's state node.
        assertTrue(prefs.getBoolean("pref_states_australia", false));

        drawer(map, R.id.nav_login);
        login = login(AppTestUtils.waitForStartedActivity());
        googleSignIn(login, "j7@example.com");
        // Answering yes to the question after sign-in moves the guest data into the new account.
        answerNextDialog(null, DialogInterface.BUTTON_POSITIVE);
        AppTestUtils.waitFor(login::isFinishing); // back to the map
        destroyed(login);
        String uid = uid();
        assertEquals(map("activity", 101L, "countryIndex", 5L, "subUnitIndex", 0L), value("users_travel_data/" + uid + "/5_0"));
        assertEquals("active", value("users_state_data/" + uid + "/pref_states_australia"));
        // Places are stored under generated keys, so the test checks the count and the single
        // value rather than a key.
        Map<?, ?> places = (Map<?, ?>) value("users_places_travel_data/" + uid);
        assertEquals(1, places.size());
        assertEquals(map("activity", 101L, "countryIndex", 5L, "subUnitIndex", 0L, "placeId", 1044L), places.values().iterator().next());
        // The local lists are filled again from the account, so the test waits until both marks
        // are back.
        AppTestUtils.waitFor(() -> app.getVisitedList().getSubUnitActivity(5, 0) == 101 && PlacesActivityList.getInstance().getPlaceActivity(1044) != null);

        // "no": after logging out, another new account starts from its own, empty data; the guest data stays on the device
        drawer(map, R.id.nav_login);
        login = login(AppTestUtils.waitForStartedActivity());
        googleSignIn(login, "j7b@example.com");
        // Answering no leaves the new account with its own, empty data.
        answerNextDialog(null, DialogInterface.BUTTON_NEGATIVE);
        AppTestUtils.waitFor(login::isFinishing);
        destroyed(login);
        assertNotEquals(uid, uid());
        assertNull(value("users_travel_data/" + uid()));
        assertNull(value("users_places_travel_data/" + uid()));
        assertNull(value("users_state_data/" + uid()));
        // 104 for country 5 and no place 1044 show that the local lists now follow the empty
        // account, while the guest data still counts as device-only.
        assertEquals(104, app.getVisitedList().getSubUnitActivity(5, 0));
        assertNull(PlacesActivityList.getInstance().getPlaceActivity(1044));
        assertTrue(app.hasLocalOnlyData());

        // "yes" for a new Facebook account: the guest data goes with it, and the account's place marks are followed
        drawer(map, R.id.nav_login);
        login = login(AppTestUtils.waitForStartedActivity());
        facebookSignIn(login, "fb-j7c", "j7c@example.com");
        answerNextDialog(null, DialogInterface.BUTTON_POSITIVE);
        AppTestUtils.waitFor(login::isFinishing);
        assertEquals(map("activity", 101L, "countryIndex", 5L, "subUnitIndex", 0L), value("users_travel_data/" + uid() + "/5_0"));
        AppTestUtils.waitFor(() -> app.getVisitedList().getSubUnitActivity(5, 0) == 101 && PlacesActivityList.getInstance().getPlaceActivity(1044) != null);
        FirebaseDatabase.getInstance().getReference().child("users_places_travel_data/" + uid() + "/from-another-device")
                .setValue(new PlaceActivityData(102, 6, 0, 1048));
        AppTestUtils.waitFor(() -> PlacesActivityList.getInstance().getPlaceActivity(1048) != null);
    }

    @Test
    public void j8_logOutFromTheDrawer() {
        googleSignIn(login(null), "j8@example.com");
        GLMapActivity map = map();
        String uid = uid();
        app.getVisitedList().updateVisitedCountry(5, 0, 101, false);
        Spinner region = stats(map);
        region.setSelection(2); // the stats screen shows Australia
        AppTestUtils.idle();

        drawer(map, R.id.nav_login);
        Intent next = AppTestUtils.waitForStartedActivity();
        // For a signed-in user, the drawer item logs out: the login screen gets the logout extra,
        // and the logout flag is set before that screen opens.
        assertTrue(next.getBooleanExtra(LoginActivity.ACTION_LOGOUT, false));
        assertTrue(prefs.getBoolean(MyAppPreferences.DID_LOGOUT, false));
        LoginActivity login = login(next);
        // Logging out clears the user, Firebase use, the local country mark and the union choices.
        // The check below shows the database still holds the user's data.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(app.useFirebase());
        assertEquals(104, app.getVisitedList().getSubUnitActivity(5, 0));
        assertEquals(0, app.getUnionDataHelper().unionData.size());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        assertEquals(map("activity", 101L, "countryIndex", 5L, "subUnitIndex", 0L), value("users_travel_data/" + uid + "/5_0"));

        // going on as a guest returns to the map; the stats screen starts from World again
        login.findViewById(R.id.skip_login).performClick();
        // Skipping after a logout asks the guest question again, and going on as a guest clears
        // the logout flag.
        AppTestUtils.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestUtils.waitFor(login::isFinishing);
        // The spinner is back at position 0 after having been set to 2.
        assertEquals(0, stats(map).getSelectedItemPosition());
        assertFalse(prefs.getBoolean(MyAppPreferences.DID_LOGOUT, true));
    }

    @Test
    public void j9_deleteUserDataFromTheDrawer() {
        guestData();
        // Set directly as a guest preference, so its removal by the delete can be checked.
        prefs.edit().putBoolean("pref_states_australia", true).commit();
        googleSignIn(login(null), "j9@example.com");
        // Answering no keeps the guest data on the device, where the delete below must also remove
        // it.
        answerNextDialog(null, DialogInterface.BUTTON_NEGATIVE);
        GLMapActivity map = map();
        String uid = uid();
        app.getVisitedList().updateVisitedCountry(6, 0, 101, false);
        PlacesActivityList.getInstance().updatePlaceActivity(new PlaceActivityData(101, 6, 0, 1048));
        assertTrue(app.getUnionDataHelper().setActivity(11, true));
        // Every node the account has written: user record, email lookup, and the travel, state and
        // place data.
        String[] nodes = {"users/" + uid, "email_lookup/j9@example,com", "users_travel_data/" + uid,
                "users_state_data/" + uid, "users_places_travel_data/" + uid};
        for (String node : nodes) assertNotNull(node, value(node));

        drawer(map, R.id.nav_delete_user);
        AppTestUtils.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = AppTestUtils.waitForStartedActivity();
        assertTrue(next.getBooleanExtra(LoginActivity.ACTION_LOGOUT, false));
        // Every node is gone, and so are the device copies: the local-only data, the places file
        // and the state preference.
        for (String node : nodes) assertNull(node, value(node));
        assertFalse(app.hasLocalOnlyData());
        assertFalse(app.getFileStreamPath("placesactivitylist").exists());
        assertFalse(prefs.contains("pref_states_australia"));

        // The account is gone too: signing in again makes a new one, which may take the email back.
        googleSignIn(login(next), "j9@example.com");
        // Waits for the sign-in itself, since no map is built here.
        AppTestUtils.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        // A new uid, with the email lookup now pointing to it, shows that the old account's claim
        // on the address was released.
        assertNotEquals(uid, uid());
        assertEquals(uid(), value("email_lookup/j9@example,com"));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void emailScreenChecksEmailAndPasswords() {
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        EditText address = email.findViewById(R.id.email_input), pwd = email.findViewById(R.id.pwd_input),
                confirm = email.findViewById(R.id.confirm_pwd_input);
        View button = email.findViewById(R.id.login_button);
        // The button follows the fields as they change, so no click is needed to test each rule.
        address.setText("not-an-email");
        assertFalse(button.isEnabled());
        address.setText("a@example.com");
        assertTrue(button.isEnabled()); // logging in needs only a well-formed email
        assertEquals(View.INVISIBLE, confirm.getVisibility());

        email.findViewById(R.id.radio_new_user).performClick();
        assertEquals(View.VISIBLE, confirm.getVisibility());
        pwd.setText("abcd");
        confirm.setText("abcd");
        assertFalse(button.isEnabled()); // under 5 characters
        pwd.setText("abcde");
        confirm.setText("abcdf");
        assertFalse(button.isEnabled()); // not the same
        confirm.setText("abcde");
        assertTrue(button.isEnabled());
        pwd.setText("abcdef"); // a changed password empties the confirm field
        assertEquals("", confirm.getText().toString());
        assertFalse(button.isEnabled());
        // A click with the confirm field emptied must not finish the screen.
        button.performClick();
        assertFalse(email.isFinishing());
    }

    @Test
    public void emailSignInErrorsEndSignedOutWithTheirMessage() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("taken@example.com", "secret7");
        AppTestUtils.idle();
        // The account exists only so that an address is taken; signing out leaves the login screen
        // with nobody signed in.
        FirebaseAuth.getInstance().signOut();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        AppTestUtils.waitFor(app::countriesReady);
        // Each case is the new-user flag (empty means log in), the address, the password and the
        // specific message expected.
        String[][] cases = {{"", "taken@example.com", "wrong7", "Failed, Email or Password wrong."},
                {"new", "taken@example.com", "secret7", "Email already in use, please try again."},
                {"new", "new@example.com", "five5", "Weak password, please try again."}}; // 5 passes the screen, not Auth
        for (String[] c : cases) {
            // Toasts are reset for each case, so a message from an earlier case cannot satisfy
            // this one.
            ShadowToast.reset();
            emailSignIn(login, !c[0].isEmpty(), c[1], c[2]);
            // Each failure shows the general toast and also its specific message.
            waitForToast("Email login failed!");
            assertTrue(c[3], ShadowToast.showedToast(c[3]));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertEquals(View.VISIBLE, login.get().findViewById(R.id.login_layout).getVisibility());
        }
        // No failed attempt writes a user node.
        assertNull(value("users"));
    }

    @Test
    public void signInRefusedForAnEmailUsedWithAnotherMethodOrWithoutEmail() {
        // Claims the address for another uid before any sign-in, so both providers must be refused
        // for it.
        FirebaseDatabase.getInstance().getReference().child("email_lookup/same@example,com").setValue("uid-of-other-account");
        LoginActivity login = login(null);
        facebookSignIn(login, "fb-same", "same@example.com");
        waitForToast("Facebook login failed!");
        // The message names the providers other than the one tried: a Facebook attempt suggests
        // Google or Email, and a Google attempt suggests Facebook or Email.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.email_claim_error_first) + " same@example.com "
                + app.getString(R.string.email_claim_error_second) + " Google or Email before?"));
        googleSignIn(login, "same@example.com");
        waitForToast("Google login failed!");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.email_claim_error_first) + " same@example.com "
                + app.getString(R.string.email_claim_error_second) + " Facebook or Email before?"));
        // The claim stays with the other account, and no user node is written.
        assertEquals("uid-of-other-account", value("email_lookup/same@example,com"));
        assertNull(value("users"));

        // A Facebook answer without an email is refused too, and the Facebook token is dropped
        // along with the Firebase user.
        facebookSignIn(login, "fb-no-email", null);
        waitForToast(app.getString(R.string.no_email_error));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void guestMarksReloadedFromTheFileKeepOtherThreadsOutOfTheMap() {
        guestData();
        PlacesActivityList list = PlacesActivityList.getInstance();
        boolean[] readerKeptOut = new boolean[1];
        // Runs while the list notifies its observers during loading. A reader thread started at
        // that point is expected to block on the list, seen as BLOCKED while it is still alive.
        Observer whileLoading = (o, arg) -> {
            Thread reader = new Thread(() -> list.getPlaceActivity(1044));
            reader.start();
            while (reader.isAlive() && reader.getState() != Thread.State.BLOCKED) Thread.yield();
            // Still alive after the wait means the reader blocked; a reader that had already
            // finished leaves the flag false.
            readerKeptOut[0] = reader.isAlive();
        };
        list.addObserver(whileLoading);
        list.loadDataFromFile(true);
        list.deleteObserver(whileLoading);
        assertTrue(readerKeptOut[0]);
        // After loading, the mark from the file is back with activity 101.
        assertEquals(101, list.getPlaceActivity(1044).getActivity());
    }

    @Test
    public void marksStayOnTheDeviceForAGuestAndGoToTheUsersNodesWhenSignedIn() {
        guestData();
        // Guest marks leave the whole database empty.
        assertNull(value(""));
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                GoogleSignInApi.makeIdToken("g-switch", "switch@example.com", "Ann"), null));
        AppTestUtils.idle();
        assertTrue(app.useFirebase());
        String uid = uid();
        app.getVisitedList().updateVisitedCountry(6, 0, 102, false);
        PlacesActivityList.getInstance().updatePlaceActivity(new PlaceActivityData(103, 6, 0, 1048));
        // Once signed in, the same update calls write under the user's nodes, with numbers read
        // back as Long.
        assertEquals(map("activity", 102L, "countryIndex", 6L, "subUnitIndex", 0L), value("users_travel_data/" + uid + "/6_0"));
        Map<?, ?> places = (Map<?, ?>) value("users_places_travel_data/" + uid);
        assertEquals(1, places.size());
        assertEquals(map("activity", 103L, "countryIndex", 6L, "subUnitIndex", 0L, "placeId", 1048L), places.values().iterator().next());

        FirebaseAuth.getInstance().signOut();
        AppTestUtils.idle();
        app.loadVisitedList(); // the guest's file holds France only
        assertEquals(101, app.getVisitedList().getSubUnitActivity(5, 0));
        // Country 6 was marked only while signed in, so after the guest file is reloaded it reads
        // 104.
        assertEquals(104, app.getVisitedList().getSubUnitActivity(6, 0));
    }
}
