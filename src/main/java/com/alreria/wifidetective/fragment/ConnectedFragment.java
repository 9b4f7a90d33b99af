/*
 * Shows the current WiFi link's name, type, speed, IP address and signal level, refreshed every
 * 1500 ms by a main-thread Handler loop, and on request looks for other reachable hosts that share
 * the first three parts of the device's address. The button handler checks connectivity, refreshes
 * ipAddress through updateWifiInfo, then starts ScanDevicesTask, which probes each host number
 * from 2 to 254 on its own thread and appends each responder to devicesText on the UI thread.
 * Completion is judged by time alone: showResult advances the progress bar once a second, and
 * after 7500 ms, the same as the probe timeout, it shows the button again and appends the device
 * total.
 */
package com.alreria.wifidetective.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alreria.wifidetective.R;
import com.alreria.wifidetective.util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.net.InetAddress;

/**
 * Shows information about the connected WiFi and finds the devices on it.
 */
public class ConnectedFragment extends Fragment {

    /**
     * Last known address in dotted form, "-" until updateWifiInfo sees a connection; it is not
     * reset on disconnect, so the info text keeps the last address, and scanNetwork derives its
     * prefix from it.
     */
    private String ipAddress = "-";
    private Activity activity;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView signalText, infoText, devicesText;
    private ImageView signalImage;
    private WifiManager wifiManager;
    private Button findDevicesButton;
    /**
     * Drives the 1500 ms refresh loop and is kept as a field so onDestroyView can remove its
     * pending callbacks.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_connected, container, false);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_connectedDevice);
        signalImage = (ImageView) rootView.findViewById(R.id.imageView_wifiStrength);
        infoText = (TextView) rootView.findViewById(R.id.textView_wifiInfo);
        signalText = (TextView) rootView.findViewById(R.id.textView_wifiStrength);
        devicesText = (TextView) rootView.findViewById(R.id.textView_connectedDevices);
        findDevicesButton = (Button) rootView.findViewById(R.id.button_findConnectedDevices);

        // Without an activity there is no context for the WiFi service, toasts or strings, so the
        // view is returned with no button listener and no refresh loop.
        activity = getActivity();
        if (activity == null) {
            return rootView;
        }
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        findDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are two checks before scanning: no network at all, then a network that
                // NetworkUtils does not report as "Wifi". Each shows its own toast and starts
                // nothing.
                if (!NetworkUtils.isConnected(activity)) {
                    Toast.makeText(activity, activity.getString(R.string.toast_dont_have_connection), Toast.LENGTH_LONG).show();
                } else {
                    String connection = NetworkUtils.getConnectionType(activity);
                    if (!connection.equals("Wifi")) {
                        Toast.makeText(activity, activity.getString(R.string.toast_dont_have_wifi_connection), Toast.LENGTH_LONG).show();
                    } else {
                        // The scan's subnet comes from ipAddress, so it is read fresh first.
                        updateWifiInfo();
                        // The task holds the fragment only weakly, so a running scan does not keep
                        // it alive; its constructor changes the fragment's views right away.
                        WeakReference<ConnectedFragment> connectedFragmentWeakReference = new WeakReference<>(ConnectedFragment.this);
                        new ScanDevicesTask(connectedFragmentWeakReference).execute();
                    }
                }
            }
        });
        // If the WiFi service is unavailable, no updates are scheduled, since updateWifiInfo
        // dereferences wifiManager.
        if (wifiManager != null) {
            startUpdates();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts the updates again for a new view.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void startUpdates() {
        try {
            // The Handler is created on the thread running onCreateView, the main thread, so
            // updateWifiInfo may touch views. The runnable reposts itself every 1500 ms until
            // onDestroyView removes it.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateWifiInfo();
                    handler.postDelayed(this, 1500);
                }
            }, 1500);
        } catch (Exception e) {
            NetworkUtils.logError(true, "while in startUpdates(): " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the connection info once per call and fills the signal text, the signal icon and the
     * info text; it runs on the main thread from both the refresh loop and the button handler.
     */
    private void updateWifiInfo() {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        int level = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 100);
        signalText.setText(String.valueOf(level));
        // calculateSignalLevel with 100 levels gives 0 to 99, and quarters of that range pick the
        // icon: 10 gives level 1, 60 gives level 3 and 80 gives level 4, so the last branch takes
        // all the rest.
        if (level < 25)
            signalImage.setImageResource(R.drawable.wifi_signal_level_1);
        else if (level < 50)
            signalImage.setImageResource(R.drawable.wifi_signal_level_2);
        else if (level < 75)
            signalImage.setImageResource(R.drawable.wifi_signal_level_3);
        else if (level <= 100)
            signalImage.setImageResource(R.drawable.wifi_signal_level_4);

        // Placeholders shown while disconnected; ipAddress is left as it was.
        String wifiSSID = "-";
        String connectionType = "-";
        int linkSpeed = 0;
        if (NetworkUtils.isConnected(activity)) {
            wifiSSID = connectionInfo.getSSID();
            connectionType = NetworkUtils.getConnectionType(activity);
            linkSpeed = connectionInfo.getLinkSpeed();
            // getIpAddress returns the address packed in an int, which formatIpAddress turns into
            // dotted form such as 192.168.1.37.
            ipAddress = Formatter.formatIpAddress(connectionInfo.getIpAddress());
        }

        // Each line is a localized label, a space and the value, in the order name, type, speed,
        // IP.
        String infoString = "";
        infoString += activity.getString(R.string.network_name) + " " + wifiSSID + "\n";
        infoString += activity.getString(R.string.network_type) + " " + connectionType + "\n";
        infoString += activity.getString(R.string.network_speed) + " " + linkSpeed + " Mbps" + "\n";
        infoString += activity.getString(R.string.ip_address) + " " + ipAddress + "\n";

        infoText.setText(infoString);
    }

    /**
     * Runs the host scan; being static, it holds no implicit reference to the fragment and reaches
     * its private views through fragmentRef instead.
     */
    static class ScanDevicesTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<ConnectedFragment> fragmentRef;

        ScanDevicesTask(WeakReference<ConnectedFragment> connectedFragmentWeakReference) {

            fragmentRef = connectedFragmentWeakReference;

            // The constructor runs on the UI thread from the click handler, so views can be
            // changed here. Hiding the button prevents a second scan until showResult shows it
            // again. The previous scan's hosts and total are cleared.
            fragmentRef.get().devicesText.setText("");
            fragmentRef.get().progressLayout.setVisibility(View.VISIBLE);
            fragmentRef.get().progressBar.setProgress(0);
            fragmentRef.get().findDevicesButton.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return scanNetwork(params);
        }

        /**
         * Returns at once, because it only starts the probe threads and does not wait for them;
         * onPostExecute therefore follows almost immediately, and the waiting happens in
         * showResult.
         */
        protected String scanNetwork( Void... params) {
            StringBuilder devices = new StringBuilder();

            final String prefix = fragmentRef.get().ipAddress.substring(0, fragmentRef.get().ipAddress.lastIndexOf(".") + 1);

            // Looking for reachable devices in the same subnet
            for (int i = 2; i < 255; i++) {
                final int hostNumber = i;
                // One thread per host, 253 in all, so the probes run in parallel and each
                // reachability check waits at most 7500 ms for a reply.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String host = prefix + hostNumber;
                            if (InetAddress.getByName(host).isReachable(7500)) {

                                // The StringBuilder and TextView are touched only inside this
                                // UI-thread runnable, so appends happen one at a time; hosts
                                // appear in the order they answer, not by number.
                                fragmentRef.get().activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConnectedFragment fragment = fragmentRef.get();
                                        if (fragment == null) {
                                            return;
                                        }
                                        devices.append(host).append("\n");
                                        fragment.devicesText.setText(devices.toString());
                                    }
                                });
                            }
                        }
                        catch (Exception e) {
                            // A failed probe is logged and that host is left out; Error is caught
                            // as well, so a failure in one thread is only logged.
                            Log.e("EXCEPTION: ", "while in scanNetwork(): " + e.getMessage());
                        }
                        catch (Error e) {
                            Log.e("ERROR: ", "while in scanNetwork(): " + e.getMessage());
                        }
                    }
                }).start();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Polls once a second from the main thread until more than 7500 ms have passed since the
         * first post, then writes the final list with its total.
         */
        protected void showResult( final String result) {
            super.onPostExecute(result);
            ConnectedFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Here we are waiting until the scan network task finishes and in the meantime
                    // the progressbar is set to its progress
                    final Handler handler = new Handler();
                    final long startTime = System.currentTimeMillis();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ConnectedFragment fragment = fragmentRef.get();
                            if (fragment == null) {
                                return;
                            }
                            long elapsedTime = System.currentTimeMillis() - startTime;

                            // Checking if the scan task has finished or not, if not, posting this
                            // runnable again
                            if (elapsedTime > 7500) {
                                fragment.progressBar.setProgress(100);
                                fragment.progressLayout.setVisibility(View.GONE);
                                fragment.findDevicesButton.setVisibility(View.VISIBLE);
                                String connectedDevices = fragment.devicesText.getText().toString();
                                // split drops trailing empty strings, so "a\nb\n" counts 2; empty
                                // text yields one empty element, which counts 0.
                                String[] lines = connectedDevices.split("\r\n|\r|\n");
                                String devicesWithTotal = connectedDevices + "\n" + fragment.activity.getString(R.string.total_number_of_devices) + " " + (connectedDevices.isEmpty() ? 0 : lines.length);
                                Spannable spannable = new SpannableString(devicesWithTotal);
                                // Colours only the count: the span starts after the last space,
                                // which is the one placed before the number, so for a total of 12
                                // it covers just "12".
                                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(fragment.activity, R.color.dark_blue)), devicesWithTotal.lastIndexOf(" ") + 1, devicesWithTotal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                fragment.devicesText.setText(spannable);
                            }
                            else {
                                // Progress is elapsed time over 7500 ms, for example 3000 ms gives
                                // 40 and 5000 ms gives 66; the runnable then reposts itself.
                                fragment.progressBar.setProgress((int)((elapsedTime / 7500.0) * 100.0));
                                handler.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);
                }
            });
        }
    }
}
