package com.alreria.wifidetective.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.alreria.wifidetective.R;
import com.alreria.wifidetective.common.SharedCounter;
import com.alreria.wifidetective.fragment.ConnectedFragment;
import com.alreria.wifidetective.fragment.NetworksFragment;
import com.alreria.wifidetective.fragment.SpeedTestFragment;
import com.alreria.wifidetective.util.LocaleContextWrapper;

import java.util.Locale;

/**
 * This is the MainActivity, it will manage the tab layout. On its own it
 * doesn't do much more.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The ViewPager instance of the MainActivity
     */
    public ViewPager viewPager;

    /**
     * Override of Activity's onCreate() method. It sets the used
     * layout.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default preferences hold the settings screen values; the language code lives in the
        // separate "ayarlar" file.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
        }

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);
        // The two listeners keep pager and tabs in step both ways: swiping moves the tab indicator
        // and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        // The list preference stores the refresh time as a string of milliseconds, "5000" (5
        // seconds) when unset. NetworksFragment uses SharedCounter.networksRefreshTime as its rescan
        // delay. A stored value that is not an integer throws NumberFormatException here.
        SharedCounter.networksRefreshTime = Integer.parseInt(sharedPreferences.getString("list_preference_networks_refresh_time", "5000"));
        // Page 1 is ConnectedFragment, so the app opens on the middle tab.
        viewPager.setCurrentItem(1);
    }

    /**
     * Override of Activity's attachBaseContext(Context newBase) method.
     * It wraps the context with the language selected by the user, which
     * is stored in SharedPreferences. Without a stored value the system
     * language decides the default.
     *
     * @param newBase The base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        // Stays 0 unless the system language is German or Turkish.
        int defaultLanguage = 0;

        // Load the language selected by the user from SharedPreferences. The default
        // comes from the system language and is saved when it is used.
        SharedPreferences sharedPreferences = newBase.getSharedPreferences("ayarlar", MODE_PRIVATE);

        if (ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).size() >= 1) {
            // Only the first system locale and only its language code count, so "de_AT" is treated
            // as German.
            String systemLanguage = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
            if (systemLanguage.equals("de"))
                defaultLanguage = 1;
            else if (systemLanguage.equals("tr"))
                defaultLanguage = 2;
        }

        // A missing key yields defaultLanguage, which then equals itself and is written back.
        // Example: German system with nothing stored gives 1, saved as 1, so AboutActivity and
        // SettingsActivity, which default to 0, also use German. A stored code that differs from
        // the system default is left as it is.
        int language = sharedPreferences.getInt("language", defaultLanguage);
        if (language == defaultLanguage) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("language", language);
            editor.apply();
        }

        // This will attach a context with new locale settings. There are 3 different
        // cases, the stored number decides how to set up the locale.
        if(language==1){
            // Same code mapping as the other activities: 1 German, 2 Turkish, anything else the
            // empty locale.
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase,new Locale("de")));
        } else if (language==2){
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase,new Locale("tr")));
        }
        else{
            // default
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase,new Locale("")));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    /**
     * Override of Activity's onOptionsItemSelected(MenuItem item) method. It
     * handles the toolbar/menu items (Settings and About).
     *
     * @param item MenuItem from the layout.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
            return true;
        } else if (id == R.id.settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            return true;
        }

        // Items other than About and Settings go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * PlaceholderFragment class, creates the fragment shown on each tab
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Position 0 is the speed test, 1 the connected network, 2 the networks list; any other
         * position falls back to ConnectedFragment. Each call builds a new fragment instance.
         */
        static Fragment getFragmentForPosition(int position) {
            switch (position) {
                case 0:
                    return new SpeedTestFragment();
                case 1:
                    return new ConnectedFragment();
                case 2:
                    return new NetworksFragment();
                default:
                    return new ConnectedFragment();
            }

        }

        /**
         * Override of Fragment's onCreateView(LayoutInflater inflater, ViewGroup container,
         * Bundle savedInstanceState) method.
         *
         * @param inflater           Layout Inflater
         * @param container          ViewGroup Container
         * @param savedInstanceState The saved instance state.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated
            // properly.
            return inflater
                    .inflate(R.layout.activity_main, container, false);
        }
    }

    /**
     * SectionsPagerAdapter uses fragments to manage tab layout
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns the fragment for the given page
        @Override
        public Fragment getItem(int position) {
            // The page count of 3 returned below must match the cases handled in
            // getFragmentForPosition.
            return PlaceholderFragment.getFragmentForPosition(position);
        }

        // Returns the number of pages
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

    }
}
