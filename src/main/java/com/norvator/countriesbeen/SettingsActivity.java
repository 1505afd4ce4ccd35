/*
 * Shows two radio groups for the weather units and checks the buttons from the values
 * SettingsUtils returns. Each new choice is written to the default shared preferences under
 * SettingsUtils' keys and sent as an analytics event. Up navigation simply closes the screen.
 */
package com.norvator.countriesbeen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The weather units: temperature in Celsius or Fahrenheit, precipitation in cm or inches. Each
 * choice is saved at once where SettingsUtils reads it.
 */
public class SettingsActivity extends AppCompatActivity {
    static final String TAG = "PB-SettingsActivity";
    private static String ANALYTICS_CATEGORY = "Settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_text);

        RadioGroup tempGroup = (RadioGroup) findViewById(R.id.settings_temp_group);
        // Any stored value other than tempC checks Fahrenheit. The check runs before the listener
        // is set, so showing the saved value neither rewrites it nor sends an event.
        tempGroup.check("tempC".equals(SettingsUtils.getTempUnit(this)) ? R.id.settings_temp_c : R.id.settings_temp_f);
        tempGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every button but Celsius maps to tempF.
                String unit = (checkedId == R.id.settings_temp_c) ? "tempC" : "tempF";
                saveUnit(SettingsUtils.TEMP_UNIT_KEY, unit);
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Toggle Temperature", unit);
            }
        });

        RadioGroup precipGroup = (RadioGroup) findViewById(R.id.settings_precip_group);
        // Same scheme: only precipCM checks centimetres, anything else checks inches.
        precipGroup.check("precipCM".equals(SettingsUtils.getPrecipUnit(this)) ? R.id.settings_precip_cm : R.id.settings_precip_inch);
        precipGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String unit = (checkedId == R.id.settings_precip_cm) ? "precipCM" : "precipInch";
                saveUnit(SettingsUtils.PRECIP_UNIT_KEY, unit);
                PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Toggle Precip", unit);
            }
        });
    }

    /**
     * commit writes at once and reports failure, which is only logged; the button stays checked
     * even if the value was not saved.
     */
    private void saveUnit(String key, String unit) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(key, unit);
        if (!editor.commit()) {
            RLLogger.e(TAG, "failed writing:  " + key);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counted on every start, under the tag rather than the analytics category.
        PlacesBeenApp.getInstance().sendScreenView(TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes, returning to whatever screen lies below in the
        // back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
