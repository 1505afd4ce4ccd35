package com.norvator.countriesbeen;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.navigation.NavigationView;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: run the main looper while background tasks (AsyncTask, Rx, stand-in servers) do their work. */
public final class AppTestUtils {
    private AppTestUtils() {}

    /** What a device gives an installed app and Robolectric leaves out: the package's signature. */
    public static void installApp() {
        android.content.pm.PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0102")};
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    public static void clickDialogButton(int which) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    public static Intent waitForStartedActivity() {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Answers the next dialog that shows after previous (null: any showing dialog). */
    public static Dialog answerNextDialog(Dialog previous, int button) {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickDialogButton(button);
        return dialog;
    }

    /** The login screen, once the countries are loaded. */
    public static LoginActivity login(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        waitFor(PlacesBeenApp.getInstance()::countriesReady);
        return login;
    }

    /** Skip on the login screen and yes to going on as a guest; returns the Intent that opens the map. */
    public static Intent skipLogin(Activity login) {
        login.findViewById(R.id.skip_login).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return waitForStartedActivity();
    }

    public static void drawer(Activity activity, int item) {
        assertTrue(((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0));
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
