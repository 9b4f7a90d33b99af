/*
 * Checks the speed test tab, page 0, against the local HTTP server from SpeedTestServer: on Wi-Fi
 * the test runs and shows Mbps values, with no connection only a toast appears, and on mobile a
 * confirmation dialog comes first, after which a refused connection ends in a dash. setUp starts a
 * server on a free port for each test and points the app at it through the speedtest.server and
 * ping.host properties, and tearDown stops it. The start button is disabled while a test runs, so
 * its being enabled again marks the end.
 */
package com.alreria.wifidetective.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alreria.wifidetective.Device;
import com.alreria.wifidetective.R;
import com.alreria.wifidetective.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.net.ServerSocket;

import stubs.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestFragmentTest {

    private HttpServer server;
    private MainActivity activity;
    private View page;
    private Button startButton;

    @Before
    public void setUp() throws Exception {
        server = SpeedTestServer.start(0);
        System.setProperty("speedtest.server", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("ping.host", "127.0.0.1");
        Device.scanResults();
    }

    @After
    public void tearDown() {
        // Stopped with no delay so each test's server is released before the next test starts
        // another.
        server.stop(0);
    }

    private void showSpeedTestTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        page = Device.page(activity, 0);
        startButton = page.findViewById(R.id.button_startTest);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void onWifiRunsPingDownloadAndUploadAndShowsMbps() throws Exception {
        Device.wifi("HomeNetwork", 72, -60, 0.8f);
        showSpeedTestTab();

        startButton.performClick();
        assertFalse(startButton.isEnabled());
        Device.waitFor(startButton::isEnabled, 60);

        assertEquals("-", text(R.id.textView_ping));
        assertTrue(text(R.id.textView_download), text(R.id.textView_download).matches("\\d+\\.\\d\\d"));
        assertTrue(text(R.id.textView_upload), text(R.id.textView_upload).matches("\\d+\\.\\d\\d"));
    }

    @Test
    public void withoutConnectionOnlyShowsTheToast() {
        Device.noConnection();
        showSpeedTestTab();

        startButton.performClick();

        assertEquals(activity.getString(R.string.toast_dont_have_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(startButton.isEnabled());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void onMobileAsksFirstAndAfterOkEndsWithDashWhenTheServerRefuses() throws Exception {
        // Opening and closing a ServerSocket on port 0 leaves a local port with nothing listening
        // on it, so the app's connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("speedtest.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        Device.mobile();
        showSpeedTestTab();

        startButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel closes the dialog and leaves the tab as it was, with the button enabled and the
        // progress invisible.
        dialog.findViewById(R.id.button_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(startButton.isEnabled());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.linearLayout_progress).getVisibility());

        startButton.performClick();
        // OK starts the test; with the connection refused, download ends as a dash once the button
        // is enabled again.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertFalse(startButton.isEnabled());
        Device.waitFor(startButton::isEnabled, 60);
        assertEquals("-", text(R.id.textView_download));
    }

    @Test
    public void aStageWhoseFragmentIsGoneEndsQuietly() {
        // A reference holding null is the state after the fragment is gone; each stage must still
        // end without an exception: ping's result goes straight to onPostExecute, while download
        // and upload return null.
        WeakReference<SpeedTestFragment> gone = new WeakReference<>(null);
        SpeedTestFragment.PingTask ping = new SpeedTestFragment.PingTask(gone);
        ping.onPostExecute(ping.doInBackground());
        assertNull(new SpeedTestFragment.DownloadTask(gone).doInBackground());
        assertNull(new SpeedTestFragment.UploadTask(gone).doInBackground());
    }
}
