/*
 * Wi-Fi helpers bound to one WifiActivity, whose managers, context and views they read and change
 * directly. isConnectedToAWifi checks the current SSID against an optional target and reports the
 * detailed state of the Wi-Fi network, and from API 23 it also binds the process to that network.
 * convertDetailedStateToReadableString turns such a state into a localised label.
 * triggerWifiSearch switches the activity to its scanning view and starts a scan, while enableWifi
 * sets a message chosen from the hotspot state and then turns Wi-Fi on.
 */
package com.ericsson.saf.minilink.alignment.util;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.ericsson.saf.minilink.alignment.R;
import com.ericsson.saf.minilink.alignment.activites.WifiActivity;
import com.google.android.exoplayer.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WifiUtils {

    private WifiActivity wifiActivity;

    public WifiUtils(WifiActivity wifiActivity) {
        this.wifiActivity = wifiActivity;
    }

    /**
     * Returns the detailed state of the current Wi-Fi connection, or FAILED
     * when the device is not connected to the given SSID (if one is given)
     * or no Wi-Fi network is found.
     */
    public NetworkInfo.DetailedState isConnectedToAWifi(String thiswifi) {

        // An empty SSID skips the name check, so any Wi-Fi network goes on to step 2.
        if (!thiswifi.equals("")) {
            // 1. is connected to the network we need
            String ssid = wifiActivity.wifiManager.getConnectionInfo().getSSID();
            // getSSID wraps names that decode as UTF-8 in double quotes, so "\"Link\"" becomes
            // Link before the comparison.
            ssid = ssid.replace("\"", "");

            if (!ssid.equals(thiswifi)) {
                return NetworkInfo.DetailedState.FAILED;
            }
        }

        NetworkInfo currentWifi = null;

        // 2. find the Wi-Fi network
        if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The first network whose type name is WIFI is taken, and no later networks are
            // checked.
            for (Network network : wifiActivity.connManager.getAllNetworks()) {
                NetworkInfo networkInfo = wifiActivity.connManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getTypeName().equals("WIFI")) {
                    currentWifi = networkInfo;
                    // route this process's traffic over the Wi-Fi network
                    if (Util.SDK_INT >= Build.VERSION_CODES.M) {
                        // The binding outlasts this method and applies to connections opened later
                        // in the process, such as the one in Utils.getUrl.
                        wifiActivity.connManager.bindProcessToNetwork(network);
                    }
                    break;
                }
            }
            // Finding no Wi-Fi network returns FAILED, the same value as an SSID mismatch.
            if (currentWifi == null) {
                return NetworkInfo.DetailedState.FAILED;
            }
        } else {
            // Before Lollipop, the legacy per-type lookup is used instead of enumerating networks.
            currentWifi = wifiActivity.connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }

        return currentWifi.getDetailedState();

    }

    /**
     * Each listed state maps to a string resource. CAPTIVE_PORTAL_CHECK is compared only from API
     * 17, where the constant exists, and any state not matched returns the enum constant's name.
     */
    public String convertDetailedStateToReadableString(NetworkInfo.DetailedState aState) {
        if (aState == NetworkInfo.DetailedState.SCANNING)
            return wifiActivity.context.getString(R.string.SCANNING);
        if (aState == NetworkInfo.DetailedState.CONNECTING)
            return wifiActivity.context.getString(R.string.CONNECTING);
        if (aState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
            return wifiActivity.context.getString(R.string.OBTAINING_IPADDR) ;
        if (aState == NetworkInfo.DetailedState.CONNECTED)
            return wifiActivity.context.getString(R.string.CONNECTED);
        if (aState == NetworkInfo.DetailedState.DISCONNECTING)
            return wifiActivity.context.getString(R.string.DISCONNECTING);
        if (aState == NetworkInfo.DetailedState.DISCONNECTED)
            return wifiActivity.context.getString(R.string.DISCONNECTED);
        if (aState == NetworkInfo.DetailedState.SUSPENDED)
            return wifiActivity.context.getString(R.string.SUSPENDED);
        if (aState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK)
            return wifiActivity.context.getString(R.string.VERIFYING_POOR_LINK);
        if (aState == NetworkInfo.DetailedState.IDLE)
            return wifiActivity.context.getString(R.string.IDLE);
        if (aState == NetworkInfo.DetailedState.FAILED)
            return wifiActivity.context.getString(R.string.FAILED);
        if (aState == NetworkInfo.DetailedState.BLOCKED)
            return wifiActivity.context.getString(R.string.BLOCKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && aState == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK)
            return wifiActivity.context.getString(R.string.CAPTIVE_PORTAL_CHECK);

        return aState.toString();

    }

    /*
     * triggers a wifi search
     */
    public void triggerWifiSearch() {

        // start scanning and update list item
        wifiActivity.filteredwifiList = new ArrayList<>();
        // enable loading view
        wifiActivity.setAllViewsGone();
        // Set after setAllViewsGone so that the call ends with the scanning view visible, whatever
        // that method hides.
        wifiActivity.scanningView.setVisibility(View.VISIBLE);
        // start scanning
        wifiActivity.wifiManager.startScan();

    }


    public void enableWifi() {
        //check wifi state
        try {
            // Does nothing when Wi-Fi is already on; otherwise it reads the hotspot state through
            // the hidden getWifiApState method by reflection.
            if (!wifiActivity.wifiManager.isWifiEnabled()) {
                // If any reflection step throws, the catch blocks only print the stack trace, and
                // both the snackbar and setWifiEnabled are skipped.
                Method method = wifiActivity.wifiManager.getClass().getDeclaredMethod("getWifiApState");
                method.setAccessible(true);
                int actualState = (Integer) method.invoke(wifiActivity.wifiManager);

                // 13: Wi-Fi hotspot (tethering) is enabled
                if (13 == actualState)  wifiActivity.disconnectedtext.setText(wifiActivity.context.getString(R.string.Tethering));
                else wifiActivity.disconnectedtext.setText(wifiActivity.context.getString(R.string.Wifi_Lost_Message));

                Snackbar snackbar = Snackbar.make(wifiActivity.context.findViewById(android.R.id.content),wifiActivity.context.getString(R.string.wifi_enabling), Snackbar.LENGTH_LONG);

                snackbar.show();

                // setWifiEnabled only requests the change, and the radio comes up asynchronously
                // after this method returns.
                wifiActivity.wifiManager.setWifiEnabled(true);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
