/*
 * Helper routines shared across the app: object serialization to and from private app files, day
 * counts between timestamps, a connectivity check, keyboard hiding, flag image loading through
 * Glide, ASCII folding of text and a numeric location key. Every method is static and holds no
 * state, so any of them can be called in any order from any component that has a Context or
 * Activity at hand.
 */
package com.norvator.countriesbeen;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.Normalizer;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utils {
    final static String TAG = "PB-Utils";

    public Utils() {
    }

    // BACKUP a bufferToSave to a named file
    public static void backupData(Context context, Serializable bufferToSave, String filename) {

        // Both streams start null so the finally block can tell how far setup got before a
        // failure.
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any earlier file of the same name, so each backup overwrites
            // the last one rather than appending.
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(bufferToSave);
        } catch (Exception e) {
            // Failures are only logged, so callers get no signal that the write did not happen.
            RLLogger.e(TAG, "backupData: Failed to write buffer: " + e.getLocalizedMessage());
        }
        finally {
            // Cleanup
            try {
                if (fos != null)
                    fos.close();
                if (oos != null)
                    oos.close();
            } catch(Exception ex){
            }
        }
    }

    public static int daysDiff(long ts1, long ts2) {
        // toDays truncates toward zero: a gap of 36 hours gives 1, and ts2 earlier than ts1 gives
        // a negative count.
        return (int)(TimeUnit.MILLISECONDS.toDays(ts2-ts1));
    }

    public static int daysSinceDate(Date first) {
        Date today = new Date();
        // Uses the current clock, so a date 47 hours ago gives 1, and a future date gives a
        // negative number.
        return (int)(TimeUnit.MILLISECONDS.toDays(today.getTime() - first.getTime()));
    }

    // Check for connectivity
    public static boolean deviceConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        return (activeNetwork != null) && (activeNetwork.isConnected());

    }

    public static void hideKeyboard(Activity activity) {
        // Does nothing when there is no activity or no focused view, because the window token
        // comes from the focused view.
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    // LOAD a bufferSaved from a named file
    public static Object loadData(Context context, String filename) {

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        // Stays null unless readObject succeeds, so a missing file, an unreadable file or a class
        // mismatch all come back as null.
        Object dataLoaded = null;

        try {
            fis = context.openFileInput(filename);
            ois = new ObjectInputStream(fis);
            dataLoaded = ois.readObject();
        } catch (Exception e) {
            RLLogger.e(TAG, "loadData: Failed reading buffer: " + e.getLocalizedMessage());
        }
        finally {
            // Cleanup
            try {
                if (fis != null)
                    fis.close();
                if (ois != null)
                    ois.close();
            } catch(Exception ex){
            }
        }
        // Callers must cast the result to the type that backupData wrote under the same filename.
        return dataLoaded;
    }

    public static void loadFlagImage(Context appContext, ImageView flagImage, float dp2px, int countryHash, int flagNumber) {
        String imageURL;
        // Flag number 0 selects the world image "world/<hash>.jpg"; any other number n selects
        // "<hash>/<n-1>.png", so hash 12345 with flag 3 loads "12345/2.png". The base URL can be
        // overridden through a system property.
        if (flagNumber == 0)
            imageURL = System.getProperty("countriesbeen.flags.url", "https://storage.googleapis.com/countriesbeen-flags/") + "world/" + countryHash + ".jpg";
        else
            imageURL = System.getProperty("countriesbeen.flags.url", "https://storage.googleapis.com/countriesbeen-flags/") + countryHash + "/" + (flagNumber-1) + ".png";

        // The placeholder drawable shows while the image loads and stays if the load fails;
        // centerCrop fills the ImageView.
        Glide.with(appContext)
                .load(Uri.parse(imageURL))
                .placeholder(R.drawable.un)
                .dontAnimate()
                .centerCrop()
                .into(flagImage);
    }

    public static String normalizeString(String nrmstring) {
        // NFD splits accented letters into a base letter plus combining marks, and the regex then
        // drops every non-ASCII char, so "Côte" becomes "Cote". Letters with no ASCII base are
        // removed entirely.
        return Normalizer.normalize(nrmstring, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    public static long getHash(int continent, int locationInContinent) {
        long locationHash;
        // A negative part maps to Long.MAX_VALUE. Otherwise continent 3 and location 42 give
        // 3000000042, which stays unique while the location is below one billion.
        if ((continent<0) || (locationInContinent<0))
            locationHash = Long.MAX_VALUE;
        else
            locationHash = continent*1000000000L + locationInContinent;

        return locationHash;
    }
}
