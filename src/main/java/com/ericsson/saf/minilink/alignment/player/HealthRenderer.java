package com.ericsson.saf.minilink.alignment.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.ericsson.saf.minilink.alignment.R;
import com.ericsson.saf.minilink.alignment.util.Utils;
import com.google.android.exoplayer.upstream.BandwidthMeter;

/**
 * Performance monitoring class. Create instance and call start.
 * To stop monitoring, call stop.
 */

public class HealthRenderer implements Runnable {
    /**
     * Stats and icons refresh once per second.
     */
    private static final int REFRESH_INTERVAL_MS = 1000;
    private final Handler handler;
    private final ImageView wifiImageView;
    private final ImageView speedImageView;
    VideoPlayer player;
    Context ctx;
    TextView textView;
    private float currentBandwidth;
    int speedIcon;

    /**
     * Creates a new HealthRenderer
     *
     * @param player     VideoPlayer object that manages video showing and stats collection
     * @param context    Context
     * @param txtView    Bandwidth TextView
     * @param imgView    WiFi ImageView
     * @param speedIcon  Speedometer ImageView
     * @param handler    Automatic runner class
     */
    public HealthRenderer(VideoPlayer player,
                          Context context,
                          final TextView txtView,
                          final ImageView imgView,
                          final ImageView speedIcon,
                          final Handler handler) {
        this.player = player;
        ctx = context;

        textView = txtView;
        wifiImageView = imgView;
        speedImageView = speedIcon;
        this.handler = handler;
    }

    @Override
    public void run() {
        currentBandwidth = this.getBandwidth();
        wifiImageView.setImageResource(Utils.signalIconWhite(getConnectionStrength()));
        // Thresholds are in kb/s. Above 1800 shows green, above 1000 up to 1800 shows yellow, and
        // anything else shows red, including 0 when no estimate exists.
        if (currentBandwidth > 1800)
            speedIcon = R.drawable.connection_green;
        else if (currentBandwidth > 1000)
            speedIcon = R.drawable.connection_yellow;
        else
            speedIcon = R.drawable.connection_red;
        speedImageView.setImageResource(speedIcon);

        textView.setText(getRenderString());
        handler.postDelayed(this, REFRESH_INTERVAL_MS);
    }

    /**
     * Starts collection
     */
    public void start() {
        // Stopping first keeps a second start from leaving two loops posting.
        stop();
        run();
    }

    /**
     * Stops collection.
     */
    public void stop() {
        // A null token removes every callback and message on this handler, including ones posted
        // by other code sharing it.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds the text showing play time and bandwidth
     *
     * @return String with the performance information
     */
    private String getRenderString() {
        // The cast drops the fraction, so 1843.7 is shown as 1843.
        return getTimeString() + ", VideoPlayer Bandwidth: " + (int) currentBandwidth + "kb/s";
    }

    /**
     * Collects the current play position of the video player
     *
     * @return String containing the time played in milliseconds
     */
    private String getTimeString() {
        return "Time played: " + player.getCurrentPosition() + "ms";
    }

    /**
     * Returns the bandwidth bitrate estimation meter from the video player for display
     *
     * @return bandwidth estimate in kb/s, or 0 if unknown
     */
    private float getBandwidth() {
        BandwidthMeter bandwidthMeter = player.getBandwidthMeter();
        if (bandwidthMeter != null && bandwidthMeter.getBitrateEstimate() != BandwidthMeter.NO_ESTIMATE) {
            // Bits per second divided by 1000 gives kb/s. Integer division drops the remainder, so
            // 2,499,999 becomes 2499.
            return bandwidthMeter.getBitrateEstimate() / 1000;
        } else {
            return 0;
        }
    }

    /**
     * Returns connection network connection strength.
     *
     * @return rssi value.
     */
    private int getConnectionStrength() {
        // -1 means no WifiInfo and -2 means no connected network. Both reach signalIconWhite like
        // any other RSSI value.
        int rssi;
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null)
                rssi = wifiInfo.getRssi();
            else
                rssi = -1;
        } else {
            rssi = -2;
        }
        return rssi;
    }

}
