/*
 * Checks that the app boots under Robolectric and that a guest can get from the login screen to
 * the map. After the app is installed, it logs in with no account, checks the loaded country list
 * and the four sign-in buttons, then skips login and builds the map activity from the intent that
 * the skip produced.
 */
package com.norvator.countriesbeen;

import android.content.Intent;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppTestUtils.installApp();
    }

    @Test
    public void appStartsAndGuestReachesTheMap() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PlacesBeenApp);
        LoginActivity login = AppTestUtils.login(null);
        assertEquals(12, PlacesBeenApp.getInstance().getCountries().length);
        assertEquals("France", PlacesBeenApp.getInstance().getCountries()[5].getSubUnit(0).getName());
        for (int id : new int[] {R.id.sign_in_button, R.id.facebook_login_button, R.id.email_login_button, R.id.skip_login})
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());

        Intent next = AppTestUtils.skipLogin(login);
        assertEquals(GLMapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertFalse(PlacesBeenApp.getInstance().getFirebaseLogin().isLoggedIn());
        // Built from the skip intent itself, so the map receives exactly what login handed on.
        GLMapActivity map = Robolectric.buildActivity(GLMapActivity.class, next).setup().get();
        assertNotNull(map.findViewById(R.id.gl_map_surface));
    }
}
