/*
 * Launches the app under Robolectric with native graphics, opens the login screen once the
 * countries are loaded, prints its visible view tree and saves a PNG of it under target. Only when
 * the system property countriesbeen.signin is "guest" does it go on: it skips login as a guest,
 * opens the map with the resulting intent, dumps and saves that screen the same way, and prints
 * each navigation drawer item's title.
 */
package com.norvator.countriesbeen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** Robolectric host for StartApp (named so that Surefire skips it): opens LoginActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        PlacesBeenApp app = PlacesBeenApp.getInstance();
        AppTestUtils.installApp();
        Activity login = AppTestUtils.login(null);
        // AppTestUtils.login has already waited for countriesReady, so the countries array is
        // filled when its length is printed.
        System.out.println(app.getClass().getSimpleName() + ": " + app.getCountries().length + " countries loaded from countries.bin");
        show(login, "login");
        // Any other value, including an unset property, ends the run after the login screen.
        if (!"guest".equals(System.getProperty("countriesbeen.signin"))) return;
        Activity map = Robolectric.buildActivity(GLMapActivity.class, AppTestUtils.skipLogin(login)).setup().get();
        show(map, "map");
        android.view.Menu drawer = ((com.google.android.material.navigation.NavigationView) map.findViewById(R.id.navigation)).getMenu();
        for (int i = 0; i < drawer.size(); i++) System.out.println("drawer: " + drawer.getItem(i).getTitle());
    }

    /**
     * Idles the main looper first so posted layout and startup work have run before the tree is
     * printed and drawn; the output path is relative to the working directory, so a missing target
     * directory makes FileOutputStream throw.
     */
    static void show(Activity activity, String name) throws Exception {
        AppTestUtils.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root, "");
        // createBitmap rejects a zero width or height, so a view not yet laid out still gets a 1x1
        // bitmap instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(written target/screen-" + name + ".png)");
    }

    /**
     * Depth-first dump, two spaces of indent per level; an INVISIBLE or GONE view is skipped along
     * with its whole subtree, and views with no id (NO_ID is -1) or empty text print just their
     * class name.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
