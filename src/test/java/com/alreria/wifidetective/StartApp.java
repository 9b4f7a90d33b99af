/*
 * Drives the whole app once for a look at its screens: the HTTP server from SpeedTestServer starts
 * on a free port and the app is pointed at it through system properties, then the Wi-Fi, scan
 * results and location permissions are set before MainActivity is built. Each of the three tabs
 * gets 1.6 s of main-looper time to settle; only tab 0 also runs the speed test and waits for its
 * end. The visible text of each page is then printed depth-first and the window is drawn into a
 * PNG.
 */
package com.alreria.wifidetective;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alreria.wifidetective.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.SpeedTestServer;
import java.time.Duration;

/**
 * The start: runs the real MainActivity under Robolectric, with the device's part played by its
 * shadows (a Wi-Fi on 127.0.0.1 and a few scan results) and the speed test server by
 * stubs/SpeedTestServer, runs the speed test once, prints what each tab shows and saves
 * target/start-tab-N.png. Run as the README says; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick any free port, which is read back from its bound address so
        // no fixed port is needed.
        System.setProperty("speedtest.server", "http://127.0.0.1:" + SpeedTestServer.start(0).getAddress().getPort());
        System.setProperty("ping.host", "127.0.0.1");
        // A 72 Mbps link at -70 dBm RSSI with the level at 66% of the top level.
        Device.wifi("HomeNetwork", 72, -70, 0.66f);
        Device.scanResults("HomeNetwork", -55, "Cafe", -70, "Neighbour", -85);
        // Granted before the activity exists so the networks tab can list the scan results without
        // asking first.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tab = 0; tab < 3; tab++) {
            activity.viewPager.setCurrentItem(tab);
            // idleFor moves the main looper's clock forward by 1600 ms and runs every post due
            // within it, so delayed updates on the page have run before its text is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            if (tab == 0) {
                Button startButton = activity.findViewById(R.id.button_startTest);
                startButton.performClick();
                // The start button is disabled while the test runs, so its being enabled again
                // marks the end; this gives up after 60 s.
                Device.waitFor(startButton::isEnabled, 60);
            }
            System.out.println("== tab " + tab + ": " + activity.getTitle());
            print(Device.page(activity, tab));
            View root = activity.getWindow().getDecorView();
            // The qualifiers give a 360 by 640 dp screen, which at xhdpi's scale of 2 is 720 by
            // 1280 pixels; the native graphics mode makes the draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a missing target directory makes
            // FileOutputStream throw; PNG is lossless and ignores the quality of 100.
            try (FileOutputStream out = new FileOutputStream("target/start-tab-" + tab + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void print(View view) {
        // Hidden and gone views are skipped along with all their children, so only what the page
        // shows is printed.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print here and they are not descended into.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
