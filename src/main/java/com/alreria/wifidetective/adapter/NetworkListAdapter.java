/*
 * Binds each ScanResult in the list to a list_item_network row, showing the SSID in one text view
 * and the level with " dBm" appended in the other, and reuses a recycled row whenever the ListView
 * passes one in.
 */
package com.alreria.wifidetective.adapter;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alreria.wifidetective.R;

import java.util.List;

/**
 * Shows one row per WiFi scan result: its SSID and its signal level in dBm.
 */
public class NetworkListAdapter extends ArrayAdapter<ScanResult> {

    /**
     * Kept so its LayoutInflater can build a row when the list has no recycled one to offer.
     */
    private final Activity activity;

    public NetworkListAdapter(Activity activity, List<ScanResult> scanResults) {
        super(activity, R.layout.list_item_network, scanResults);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the ListView adds the returned row itself; the parent
            // is passed only so the row's layout parameters are resolved against it.
            row = activity.getLayoutInflater().inflate(R.layout.list_item_network, parent, false);
        }
        ScanResult scanResult = getItem(position);
        ((TextView) row.findViewById(R.id.textView_ssid)).setText(scanResult.SSID);
        ((TextView) row.findViewById(R.id.textView_level)).setText(scanResult.level + " dBm");
        return row;
    }
}
