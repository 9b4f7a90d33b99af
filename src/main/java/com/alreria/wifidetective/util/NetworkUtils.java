/*
 * Reads connection state from the ConnectivityManager of an activity and logs errors under a fixed
 * tag. isConnected answers yes or no; getConnectionType returns a label, checking Wi-Fi first,
 * then mobile, then WiMAX, and otherwise a localized string.
 */
package com.alreria.wifidetective.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alreria.wifidetective.R;

public class NetworkUtils {

    /**
     * Only an active network that reports connected counts; a missing service or a missing active
     * network gives false, and connecting is not enough here.
     */
    public static boolean isConnected(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Callers compare the result with equals, so the exact spelling of "Wifi" matters; "" means no
     * ConnectivityManager was available.
     */
    public static String getConnectionType(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return "";
        }

        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Unlike isConnected, Wi-Fi that is still connecting already counts, as long as it is
        // available.
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {
            return "Wifi";
        }

        // A connected mobile network returns here: GPRS or EDGE give "2G", LTE "4G", every other
        // subtype "3G". WiMAX is reached only when mobile is not connected.
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            if (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
                return "2G";
            } else if (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
                return "4G";
            }
            return "3G";
        }

        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {
            return "4G";
        }

        // The fallback comes from string resources, so its text depends on the locale and is not a
        // fixed label.
        return activity.getString(R.string.no_internet_connection);
    }

    /**
     * Both branches log at error level; the flag only picks the tag.
     */
    public static void logError(boolean isException, String message){
        if(isException){
            Log.e("EXCEPTION: ", message);
        } else{
            Log.e("ERROR: ", message);
        }
    }
}
