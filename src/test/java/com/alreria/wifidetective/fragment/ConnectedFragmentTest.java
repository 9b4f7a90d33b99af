/*
 * Checks the connected tab, page 1 of MainActivity's pager: the summary of the Wi-Fi or mobile
 * connection, the signal strength and its icon, the periodic refresh, the subnet scan behind the
 * find-devices button, and how lost connections and destroyed fragments are handled. Each test
 * sets the device state through Device before building the activity, and showConnectedTab then
 * gives the main looper 1.5 s so the first update has run before anything is read.
 */
package com.alreria.wifidetective.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreria.wifidetective.Device;
import com.alreria.wifidetective.R;
import com.alreria.wifidetective.activity.MainActivity;
import com.alreria.wifidetective.util.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectedFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View page;

    @Before
    public void setUp() {
        Device.scanResults();
    }

    private void showConnectedTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = Device.page(activity, 1);
        // 1500 ms of looper time lets the page's first timed update run; the text views are read
        // only after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheWifiEveryUpdateAndDashesWithoutConnection() throws Exception {
        Device.wifi("HomeNetwork", 72, -64, 0.6f);
        showConnectedTab();

        // The SSID is shown in quotes, as WifiInfo.getSSID returns names that decode as UTF-8.
        assertEquals("Network name: \"HomeNetwork\"\nType: Wifi\nLink speed: 72 Mbps\nIP address: 127.0.0.1\n", text(R.id.textView_wifiInfo));
        // The number shown comes from the shadow's signal level, set to 0.6 of the top level, and
        // not from the RSSI of -64; it maps to the wifi_signal_level_3 icon.
        assertEquals("59", text(R.id.textView_wifiStrength));
        ImageView signalImage = page.findViewById(R.id.imageView_wifiStrength);
        assertEquals(R.drawable.wifi_signal_level_3, shadowOf(signalImage.getDrawable()).getCreatedFromResId());

        Device.noConnection();
        // The next periodic update after the drop replaces the values with dashes and 0 Mbps; the
        // IP line is left unchecked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(text(R.id.textView_wifiInfo), text(R.id.textView_wifiInfo).startsWith("Network name: -\nType: -\nLink speed: 0 Mbps\n"));
    }

    @Test
    public void findsTheAnsweringHostsOfTheSubnetAndTheirTotal() throws Exception {
        Device.wifi("HomeNetwork", 72, -64, 0.6f);
        showConnectedTab();
        View button = page.findViewById(R.id.button_findConnectedDevices);

        button.performClick();
        // The button hides at once while the scan runs and comes back only when the result is
        // shown.
        assertEquals(View.GONE, button.getVisibility());
        Device.waitFor(() -> text(R.id.textView_connectedDevices).contains("127.0.0.2\n"), 20);
        // The result waits 7.5 s of real time: give it up to 20 s before failing.
        for (int tries = 0; tries < 200 && button.getVisibility() != View.VISIBLE; tries++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(View.VISIBLE, button.getVisibility());

        String[] lines = text(R.id.textView_connectedDevices).split("\n");
        // The text is host lines, an empty line and then the total, so the host count is
        // lines.length - 2; five lines, for example, mean three hosts and Total number of devices:
        // 3.
        int hosts = lines.length - 2;
        for (int i = 0; i < hosts; i++) {
            assertTrue(lines[i], lines[i].matches("127\\.0\\.0\\.\\d+"));
        }
        assertEquals("", lines[hosts]);
        assertEquals("Total number of devices: " + hosts, lines[hosts + 1]);
    }

    @Test
    public void leavingStopsTheUpdatesAndAScanWhoseFragmentIsGoneEndsQuietly() throws Exception {
        Device.wifi("HomeNetwork", 72, -64, 0.6f);
        showConnectedTab();
        WeakReference<ConnectedFragment> fragment = new WeakReference<>((ConnectedFragment) Device.fragment(activity, 1));
        // The task gets only a weak reference to the fragment, created while the fragment still
        // exists.
        ConnectedFragment.ScanDevicesTask scan = new ConnectedFragment.ScanDevicesTask(fragment);

        controller.pause().stop().destroy();
        // Destroying the activity and clearing the reference leaves the task with no fragment, and
        // showResult must then end without an exception.
        fragment.clear();
        scan.showResult(null);
        // A different Wi-Fi and 10 s of looper time: the old text still reads HomeNetwork, which
        // shows that the destroyed fragment's updates stopped.
        Device.wifi("CafeNetwork", 54, -70, 0.4f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(text(R.id.textView_wifiInfo).startsWith("Network name: \"HomeNetwork\""));
    }

    @Test
    public void namesTheMobileNetworkOnlyWhileItIsConnected() {
        Device.mobile();
        showConnectedTab();
        // An LTE connection is reported as the type 4G.
        assertTrue(text(R.id.textView_wifiInfo), text(R.id.textView_wifiInfo).contains("\nType: 4G\n"));

        Device.noConnection();
        assertEquals(activity.getString(R.string.no_internet_connection), NetworkUtils.getConnectionType(activity));
    }

    @Test
    public void findDevicesNeedsAWifiConnection() throws Exception {
        Device.noConnection();
        showConnectedTab();
        page.findViewById(R.id.button_findConnectedDevices).performClick();
        assertEquals(activity.getString(R.string.toast_dont_have_connection), ShadowToast.getTextOfLatestToast());

        Device.mobile();
        // Mobile data alone is not enough for the scan: a different toast appears, and the button
        // is never hidden.
        page.findViewById(R.id.button_findConnectedDevices).performClick();
        assertEquals(activity.getString(R.string.toast_dont_have_wifi_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_findConnectedDevices).getVisibility());
    }
}
