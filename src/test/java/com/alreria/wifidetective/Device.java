/*
 * Sets what the system services report to the app through Robolectric's shadows: the active
 * connection and per-type NetworkInfo in ConnectivityManager, and the connection info, signal
 * level and scan results in WifiManager. wifi, mobile and noConnection each rewrite the active
 * network and both the Wi-Fi and mobile entries, so the last call decides what the app sees, and
 * tests call them again mid-run to change the state. fragment and page reach MainActivity's pager
 * pages by tag, and waitFor lets background threads finish while main-looper work runs.
 */
package com.alreria.wifidetective;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;

import com.alreria.wifidetective.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device's part in tests and the start: connections and Wi-Fi scans set through Robolectric's shadows. */
public final class Device {

    private Device() {
    }

    /**
     * A connected Wi-Fi on 127.0.0.1, never another address: the device scan probes its whole
     * subnet. Robolectric's WifiManager takes the signal level as a fraction of the top level.
     */
    public static void wifi(String ssid, int linkSpeed, int rssi, float signalLevelInPercent) throws Exception {
        // A static setting, so it stays in force for later WifiManager queries until another call
        // changes it.
        ShadowWifiManager.setSignalLevelInPercent(signalLevelInPercent);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setLinkSpeed(linkSpeed);
        shadowOf(wifiInfo).setRssi(rssi);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager()).setConnectionInfo(wifiInfo);
        // Subtype 0 because a Wi-Fi connection has no mobile network subtype; the mobile entry is
        // marked disconnected so only Wi-Fi appears connected.
        connect(ConnectivityManager.TYPE_WIFI, 0, ConnectivityManager.TYPE_MOBILE);
    }

    /** Connected over LTE with Wi-Fi off. */
    public static void mobile() {
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, ConnectivityManager.TYPE_WIFI);
    }

    /** Wi-Fi and mobile data both disconnected. */
    public static void noConnection() {
        ConnectivityManager connectivityManager = connectivityManager();
        // A null active network is how ConnectivityManager reports no connection at all; the
        // per-type entries are set as well because code can query Wi-Fi and mobile by type.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, disconnected(ConnectivityManager.TYPE_WIFI));
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, disconnected(ConnectivityManager.TYPE_MOBILE));
    }

    /** Scan results given as SSID, level pairs. */
    public static void scanResults(Object... ssidsAndLevels) {
        List<ScanResult> results = new ArrayList<>();
        // The arguments are walked in pairs, even indexes as SSIDs and odd ones as levels, so
        // scanResults("Cafe", -70) gives one result. An odd count throws
        // ArrayIndexOutOfBoundsException on the missing level, a wrong type fails the cast, and no
        // arguments give an empty list.
        for (int i = 0; i < ssidsAndLevels.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = (String) ssidsAndLevels[i];
            result.level = (Integer) ssidsAndLevels[i + 1];
            results.add(result);
        }
        // Replaces the whole list the shadow hands out, so earlier results do not carry over.
        shadowOf(wifiManager()).setScanResults(results);
    }

    /** The fragment of the page at the given position of MainActivity's pager. */
    public static Fragment fragment(MainActivity activity, int position) {
        // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager id>:<item id>,
        // the item id being the position by default, so this finds a page only after the pager has
        // created it and returns null before that.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }

    /** The view of the page at the given position of MainActivity's pager. */
    public static View page(MainActivity activity, int position) {
        // Throws NullPointerException when the pager has not yet created the fragment at that
        // position.
        return fragment(activity, position).getView();
    }

    /** Runs the main looper while the app's background threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline uses nanoTime, which only moves forward; the long literal keeps the product
        // from overflowing int, since 60 seconds is 60000000000 ns.
        long end = System.nanoTime() + seconds * 1000000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("still waiting after " + seconds + " s");
            }
            // The sleep gives background threads real time to work; idle then runs whatever they
            // posted to the main looper, such as results sent back to the UI, which is what can
            // make the condition true.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void connect(int connectedType, int subtype, int otherType) {
        // One NetworkInfo object serves as both the active network and its type's entry, so both
        // queries report the same connection.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, connectedType, subtype, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivityManager = connectivityManager();
        shadowOf(connectivityManager).setActiveNetworkInfo(connected);
        shadowOf(connectivityManager).setNetworkInfo(connectedType, connected);
        shadowOf(connectivityManager).setNetworkInfo(otherType, disconnected(otherType));
    }

    private static NetworkInfo disconnected(int type) {
        // Subtype 0, with both the state and the detailed state DISCONNECTED, so this type reads
        // as down whichever of the two the app checks.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED);
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
