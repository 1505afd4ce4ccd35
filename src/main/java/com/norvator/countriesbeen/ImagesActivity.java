package com.norvator.countriesbeen;

import android.net.Uri;

/**
 * Builds the URL of the web image search page shown in the info screen's "Images" tab. The search
 * page is set by the system property countriesbeen.images.url.
 */
public class ImagesActivity {

    public static String getURL(String first, String second) {
        return getURL(first, second, "");
    }

    // Joins the non-empty terms into one search query.
    public static String getURL(String first, String second, String third) {
        StringBuilder query = new StringBuilder();
        for (String term : new String[]{first, second, third}) {
            if (term != null && !term.isEmpty())
                query.append(query.length() > 0 ? " " : "").append(term);
        }
        return System.getProperty("countriesbeen.images.url", "https://www.google.com/search?tbm=isch&q=") + Uri.encode(query.toString());
    }
}
