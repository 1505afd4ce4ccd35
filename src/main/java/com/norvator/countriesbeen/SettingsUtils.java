package com.norvator.countriesbeen;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Unit settings written by SettingsActivity into the default SharedPreferences. Temperature is
 * "tempC" or "tempF", precipitation "precipCM" or "precipInch".
 */
public class SettingsUtils {
    static final String TEMP_UNIT_KEY = "temp_unit";
    static final String PRECIP_UNIT_KEY = "precip_unit";

    public static String getTempUnit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(TEMP_UNIT_KEY, "tempC");
    }

    public static String getPrecipUnit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PRECIP_UNIT_KEY, "precipCM");
    }
}
