/*
 * Lists nearby WiFi networks from WifiManager scan results in a ListView, building a new
 * NetworkListAdapter at each refresh interval on a main-thread Handler until onDestroyView clears
 * it. When the ViewPager makes the page visible, it asks for the location permissions on Android
 * 6.0 and later. If the list is then empty and GPS is off, it offers to open the location
 * settings. A denied permission moves MainActivity's pager back to page 1.
 */
package com.alreria.wifidetective.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.alreria.wifidetective.R;
import com.alreria.wifidetective.activity.MainActivity;
import com.alreria.wifidetective.adapter.NetworkListAdapter;
import com.alreria.wifidetective.common.SharedCounter;

import java.util.List;

/**
 * Lists the WiFi networks around and refreshes the list periodically.
 */
public class NetworksFragment extends Fragment {

    private Activity activity;
    private ListView networkList;
    private WifiManager wifiManager;
    /**
     * Runs the rescan loop and is kept so onDestroyView can remove it.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_networks, container, false);
        activity = getActivity();
        // Without an activity networkList stays null; the null check in setUserVisibleHint() covers that.
        if (activity == null) {
            return rootView;
        }
        networkList = (ListView) rootView.findViewById(R.id.listView_networks);
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Any exception from startScanning is reported as the open-GPS toast; if it is thrown
        // before the handler is created, no refresh loop runs for this view.
        try {
            startScanning();
        } catch (Exception e) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_open_gps), Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts the refresh again for a new view.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called by the pager when the page's visibility changes, possibly before onCreateView has set
     * activity, which is why activity is checked first.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (activity != null && isVisibleToUser) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check Permissions Now
                if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // ask for permission
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 87);
                }
                // Each permission is requested separately with its own code, 87 or 90, so two
                // requests can be issued in one call.
                if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 90);
                }
            }
            // The GPS prompt appears only when the list has been built and is still empty.
            if(networkList!=null && networkList.getAdapter()!=null && networkList.getAdapter().getCount()==0)
                checkGpsEnabled();
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, for either request code, since each request carries
        // one permission; the cast assumes the host is MainActivity.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            ((MainActivity) activity).viewPager.setCurrentItem(1);
        }
    }

    private void startScanning() {
        // The first fill uses the results the system already holds, without starting a new scan.
        List<ScanResult> neighbours = wifiManager.getScanResults();

        NetworkListAdapter networkListAdapter = new NetworkListAdapter(activity, neighbours);
        networkList.setAdapter(networkListAdapter);

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // startScan only requests a scan, so the results read right after it are the
                // latest completed ones, and a new scan shows up on a later tick.
                wifiManager.startScan();
                List<ScanResult> neighbours = wifiManager.getScanResults();
                NetworkListAdapter networkListAdapter = new NetworkListAdapter(activity, neighbours);
                networkList.setAdapter(networkListAdapter);
                // The interval is read on every repost, so when SettingsActivity changes it, for
                // example from 5000 to 10000 ms, the new value applies from the next tick.
                handler.postDelayed(this, SharedCounter.networksRefreshTime);
            }
        }, SharedCounter.networksRefreshTime);
    }

    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // The dialog is shown only when a LocationManager exists and its GPS provider is off.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showGpsDialog();
            }
        }
    }

    private void showGpsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog cannot be dismissed by back or outside taps, so the user must choose: Yes
        // opens the system location settings, No just closes it.
        builder
                .setMessage(activity.getString(R.string.open_gps))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
