/*
 * The preference list shown by PodcastPreferences: the default play mode, stored by name under
 * DEFAULT_PLAY_MODE in the default shared preferences.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        ListPreference playMode = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
        PlayMode[] modes = PlayMode.values();
        String[] names = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            names[i] = modes[i].name();
        }
        playMode.setEntries(names);
        playMode.setEntryValues(names);
    }
}
