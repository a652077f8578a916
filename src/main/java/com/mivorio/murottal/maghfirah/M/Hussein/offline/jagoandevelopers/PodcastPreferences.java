/*
 * Settings screen for podcast playback that hosts PodcastPreferencesFragment under the app
 * toolbar, plus a static reader for the stored default play mode. Stopping the screen notifies
 * AdLifecycle.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    public static PlayMode getPlayMode(Context context) {
        // STREAM is the result when no preferences object is available or no value has been
        // stored.
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            String modeName = pref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            // The stored string must exactly match a PlayMode constant name, since Enum.valueOf
            // throws on any other value.
            mode = PlayMode.valueOf(modeName);
        }
        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out whatever fragment the container already holds, such as one restored
        // after recreation, instead of stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = findViewById(R.id.toolbar);
        // The layout may lack a toolbar; then whatever action bar the activity already has, if
        // any, is configured below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.options_menu_preferences);
            }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // No break: after finishing, the item still falls through to the superclass
                // handler, whose result is returned.
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLifecycle.onActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
