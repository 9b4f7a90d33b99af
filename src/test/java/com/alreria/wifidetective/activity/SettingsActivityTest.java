/*
 * Checks that settings choices reach the app: a refresh time picked in the list goes into
 * SharedCounter at once and is read back when MainActivity starts, and picking German stores it,
 * restarts MainActivity and makes the main, about and settings screens German. choose mimics the
 * list dialog by asking the preference's change listener first and storing the value only if it
 * agrees.
 */
package com.alreria.wifidetective.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.alreria.wifidetective.Device;
import com.alreria.wifidetective.R;
import com.alreria.wifidetective.common.SharedCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The latest SettingsActivity, kept so a test can read the intents it started.
     */
    private SettingsActivity settings;

    /** Picks a value in one of the settings' lists, as its dialog does. */
    private void choose(String key, String value) {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs pending main-looper work so the preference fragment is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        ListPreference preference = (ListPreference) fragment.findPreference(key);
        // The same order the list dialog follows: the listener may refuse the value, and only an
        // accepted value is passed to setValue, which persists it.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void theRefreshTimeAppliesAtOnceAndAtTheNextStart() {
        choose("list_preference_networks_refresh_time", "1000");
        assertEquals(1000, SharedCounter.networksRefreshTime);

        // Reset to 0 so the 1000 seen afterwards can only come from MainActivity reading the
        // stored choice as it starts.
        SharedCounter.networksRefreshTime = 0;
        Device.scanResults();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1000, SharedCounter.networksRefreshTime);
    }

    @Test
    public void choosingDeutschStoresItAndRestartsMainActivityInGerman() {
        Device.scanResults();
        // Picking list value 2 is expected to store language 1 and start MainActivity again.
        choose("list_preference_language", "2");

        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("ayarlar", Context.MODE_PRIVATE).getInt("language", -1));
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // The restart is replayed by building MainActivity from the started intent; the about and
        // settings screens are then built fresh to show they also come up in German.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals("Verbunden", ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).getText().toString());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Über", ((TextView) about.findViewById(R.id.textView_toolbarTitle)).getText().toString());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Einstellungen", ((TextView) settings.findViewById(R.id.textView_toolbarTitle)).getText().toString());
    }
}
