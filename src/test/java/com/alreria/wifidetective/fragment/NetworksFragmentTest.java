/*
 * Checks the networks tab, page 2: its list mirrors WifiManager's scan results and refreshes every
 * SharedCounter.networksRefreshTime milliseconds only while its view exists, location permission
 * is asked for when the tab shows and a refusal moves the pager to the connected tab, and with no
 * results and GPS off a dialog offers the location settings each time the tab is shown.
 */
package com.alreria.wifidetective.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alreria.wifidetective.Device;
import com.alreria.wifidetective.R;
import com.alreria.wifidetective.activity.MainActivity;
import com.alreria.wifidetective.common.SharedCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworksFragmentTest {

    private MainActivity activity;

    private void grantLocation() {
        // Granted to the application before any activity is built, so the tab finds the
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void showNetworksTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rows() {
        ListView list = activity.findViewById(R.id.listView_networks);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so the rows show what the ListView displays, not
        // everything its adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textView_ssid)).getText() + " " + ((TextView) row.findViewById(R.id.textView_level)).getText());
        }
        return rows;
    }

    @Test
    public void listsTheScanResultsAndRescansWhileTheListIsShown() {
        grantLocation();
        Device.scanResults("HomeNetwork", -55, "Cafe", -70);
        showNetworksTab();
        // The refresh period in force here, 5000 ms, sets the timing of the steps below.
        assertEquals(5000, SharedCounter.networksRefreshTime);
        assertEquals(Arrays.asList("HomeNetwork -55 dBm", "Cafe -70 dBm"), rows());

        Device.scanResults("Library", -60, "Station", -80, "Bakery", -90);
        // 4000 ms falls short of the 5000 ms period, so the list is unchanged; one more second
        // reaches it and the three new results appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(Arrays.asList("HomeNetwork -55 dBm", "Cafe -70 dBm"), rows());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("Library -60 dBm", "Station -80 dBm", "Bakery -90 dBm"), rows());

        // Page 0 is two pages away, so the pager destroys this list's view.
        ListView shownList = activity.findViewById(R.id.listView_networks);
        // The old ListView is kept to show it no longer updates: after a full period it still
        // holds three rows although only one result is now reported.
        activity.viewPager.setCurrentItem(0, false);
        Device.scanResults("Cafe", -70);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(3, shownList.getAdapter().getCount());
        // Back on page 2 the list is rebuilt, and the next refresh shows the single current
        // result.
        activity.viewPager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(Arrays.asList("Cafe -70 dBm"), rows());
    }

    @Test
    public void asksForLocationWhenShownAndADenialGoesToTheConnectedTab() {
        Device.scanResults("HomeNetwork", -55);
        showNetworksTab();

        // The permission request shows up as an activity started for a result, whose intent
        // carries the requested names.
        ShadowActivity.IntentForResult coarseRequest = shadowOf(activity).getNextStartedActivityForResult();
        String[] coarse = {Manifest.permission.ACCESS_COARSE_LOCATION};
        assertArrayEquals(coarse, coarseRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Fine location is asked for in a separate request, which is the last one made.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, activity.viewPager.getCurrentItem());

        // Refusing coarse location moves the pager from page 2 to page 1.
        activity.onRequestPermissionsResult(coarseRequest.requestCode, coarse, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, activity.viewPager.getCurrentItem());
    }

    @Test
    public void anEmptyListWithGpsOffOpensTheGpsDialog() {
        grantLocation();
        Device.scanResults();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each context has its own LocationManager here, where a device has one for all.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS is turned off on the activity's own LocationManager before the tab is shown, so the
        // empty list leads to the dialog.
        activity.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.open_gps), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Yes opens the system location settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Leaving and coming back shows a new dialog rather than reusing the old one, so the check
        // runs each time the tab appears; No then closes it.
        activity.viewPager.setCurrentItem(1);
        activity.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, second);
        assertTrue(second.isShowing());
        ((AlertDialog) second).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
    }
}
