package com.ericsson.saf.minilink.alignment.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ericsson.saf.minilink.alignment.R;
import com.ericsson.saf.minilink.alignment.util.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Used to show wifi access points
 *
 */

public class ScanResultAdapter extends ArrayAdapter {

    private SharedPreferences sharedPref;
    private List<ScanResult> scanResults;

    /**
     * Resource id 0 is passed because getView inflates its own row layout. The same list backs
     * ArrayAdapter, so its count and getView always agree.
     */
    public ScanResultAdapter(Context context, List<ScanResult> scanResults, SharedPreferences sharedPref) {
        super(context, 0, scanResults);
        this.sharedPref = sharedPref;
        this.scanResults = scanResults;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ScanResult result = scanResults.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.wifi_item, parent, false);
        }
        TextView nameTextView = (TextView) convertView.findViewById(R.id.tViewName);
        TextView strength = (TextView) convertView.findViewById(R.id.tViewWifiStrengh);

        nameTextView.setText(result.SSID);
        // if password is saved for name, show the unlocked icon
        if (sharedPref.contains(result.SSID)) {
            // If the row has no unlocked image view, this call throws and the name is coloured
            // green instead.
            try {
                ImageView icon = (ImageView) convertView.findViewById(R.id.unlocked);
                icon.setImageResource(R.drawable.unlocked);
            }
            catch (Exception e) {
                // The getColor overload that takes a theme exists only from API 23. Older releases
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    nameTextView.setTextColor(convertView.getResources().getColor(R.color.green,getContext().getTheme()));
                }
                else {
                    nameTextView.setTextColor(convertView.getResources().getColor(R.color.green));
                }
            }
        } else {
            // A reused row may still show the unlocked icon of the network it showed before.
            ImageView icon = (ImageView) convertView.findViewById(R.id.unlocked);
            if (icon != null) {
                icon.setImageDrawable(null);
            }
        }

        // Same fallback: without an icon view, the signal is shown as text out of 4.
        try {
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(Utils.signalIcon(result.level));
        } catch (Exception e) {
            strength.setText(String.format(Locale.US, "%d/4", Utils.signalStrength(result.level)));
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
