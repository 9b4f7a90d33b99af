package com.alreria.wifidetective.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.alreria.wifidetective.R;
import com.alreria.wifidetective.common.SharedCounter;
import com.alreria.wifidetective.util.LocaleContextWrapper;

import java.util.Locale;

/**
 * This Activity shows user options and will modify the application.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Override of Activity's onCreate() method. It sets up the Toolbar and starts
     * a new PreferenceFragment.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Go back when the navigation button of the toolbar is pressed
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Set up the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Title shown in the toolbar
        TextView toolbarTitle = (TextView) findViewById(R.id.textView_toolbarTitle);
        toolbarTitle.setText(R.string.menu_settings);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment())
                .commit();
    }

    /**
     * Override of Activity's attachBaseContext(Context newBase) method.
     * It wraps the context with the language selected by the user, which
     * is stored in SharedPreferences.
     *
     * @param newBase The base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        // Load the language selected by the user from SharedPreferences.
        // 0 is the default value.
        SharedPreferences sharedPreferences = newBase.getSharedPreferences("ayarlar", MODE_PRIVATE);
        // Same code mapping as the other activities, with 0 when nothing is stored.
        int language = sharedPreferences.getInt("language", 0);

        // This will attach a context with new locale settings. There are 3 different
        // cases, the stored number decides how to set up the locale.
        if(language==1){
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase,new Locale("de")));
        } else if (language==2){
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase,new Locale("tr")));
        }
        else{
            // default
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase,new Locale("")));
        }

    }

    /**
     * This class will store and load options to user
     */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Override of PreferenceFragment's onCreate(Bundle savedInstanceState)
         * method. It watches for user actions and then stores the action/option.
         *
         * @param savedInstanceState The saved instance state.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // With readAgain false the XML defaults are written only if they were never applied
            // before, so earlier user choices are kept.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

            // This will apply the user's refresh time option (in ms)
            Preference networkRefreshTime = findPreference("list_preference_networks_refresh_time");
            networkRefreshTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // NetworksFragment reads the new delay at its next rescheduling, so no restart
                    // is needed. Entry values must be integer strings in milliseconds, or parseInt
                    // throws.
                    SharedCounter.networksRefreshTime = Integer.parseInt(o.toString());
                    return true;
                }
            });

            // This will store the language the user selects and it will open the MainActivity again.
            Preference language = findPreference("list_preference_language");
            language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ayarlar", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // List values are one higher than the stored code: "1" to 0 (empty locale),
                    // "2" to 1 (German), "3" to 2 (Turkish). Any other value leaves the stored
                    // code untouched, yet MainActivity is still started.
                    if (o.equals("1")) {
                        editor.putInt("language", 0);
                    } else if (o.equals("2")) {
                        editor.putInt("language", 1);
                    } else if (o.equals("3")) {
                        editor.putInt("language", 2);
                    }

                    // apply() updates the in-memory preferences at once, so the MainActivity
                    // started next already reads the new code in attachBaseContext.
                    editor.apply();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // A locale is only applied when a context is attached, so a fresh MainActivity
                    // is started to show the new language, in place of the screens in the old one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    // Returning true lets the list preference also save its own value in the
                    // default preferences.
                    return true;
                }
            });
        }
    }
}
