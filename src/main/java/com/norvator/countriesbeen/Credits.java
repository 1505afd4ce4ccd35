/*
 * A screen showing the credits layout under a toolbar whose up arrow closes it, reporting each
 * time it is shown as the "Credits" screen view.
 */
package com.norvator.countriesbeen;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Static screen naming the libraries the app is built with.
 */
public class Credits extends AppCompatActivity {
    @BindView(R.id.toolbar) Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        // Bound after setContentView, as the binding looks in the decor view.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // Not null here, since the toolbar was installed as the action bar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.nav_credits);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlacesBeenApp.getInstance().sendScreenView("Credits");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this screen instead of going to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
