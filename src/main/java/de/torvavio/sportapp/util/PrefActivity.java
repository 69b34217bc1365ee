package de.torvavio.sportapp.util;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.view.SportActivity;

/**
 * The settings screen: theme, landing screen, number of courts and currency, as defined in
 * res/xml/preferences.xml and stored in the default SharedPreferences.
 */
public class PrefActivity extends SportActivity {

    private static final String TAG = "# PrefActivity";

    /**
     * Stores the defaults of preferences.xml for every key not set yet.
     */
    public static void initPreferences(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }

    /**
     * Reads a number stored as text; a value that is no number gives the default.
     */
    public static int getIntPreference(Context context, String key, String defaultValue) {
        final String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return Integer.parseInt(defaultValue);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initToolbar(true);
        initFloatingButton(false);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.detail_container, new PrefFragment()).commit();
        }
    }

    public static class PrefFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
