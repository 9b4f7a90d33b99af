/*
 * Checks MainActivity's three tabs: it opens on the middle one, TabLayout and ViewPager follow
 * each other both ways, the menu opens the about and settings screens, and on a German system with
 * nothing stored the language is picked, stored and applied.
 */
package com.alreria.wifidetective.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.alreria.wifidetective.Device;
import com.alreria.wifidetective.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnTheConnectedTabAndKeepsTabsAndPagerInStepAndOpensTheMenuScreens() {
        Device.scanResults();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);

        assertEquals(3, tabs.getTabCount());
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());

        tabs.getTabAt(0).select();
        // Pending main-looper work runs so the tab selection has reached the pager before its
        // position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.viewPager.getCurrentItem());

        activity.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tabs.getSelectedTabPosition());

        // Each menu item starts its screen by explicit class; getNextStartedActivity removes the
        // intent it returns, so the second check sees only the settings intent.
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "de")
    public void onAGermanSystemWithNothingStoredPicksAndStoresGerman() {
        Device.scanResults();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The default of -1 would show that nothing was stored; German is stored as 1, while the
        // settings list offers it as the value 2.
        assertEquals(1, activity.getSharedPreferences("ayarlar", Context.MODE_PRIVATE).getInt("language", -1));
        assertEquals("Verbunden", ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).getText().toString());
    }
}
