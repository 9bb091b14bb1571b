/*
 * Stand-in for the device's mapping of a Wi-Fi signal (RSSI) to a level, a Robolectric shadow:
 * Robolectric's own WifiManager shadow gives one fixed level whatever the signal. This one maps
 * -100 dBm and below to the lowest level and -55 dBm and above to the highest, linearly between,
 * and keeps everything else of Robolectric's shadow.
 */
package stubs;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowWifiSignal extends ShadowWifiManager {

    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -55;

    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= MIN_RSSI) {
            return 0;
        }
        if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        }
        return (rssi - MIN_RSSI) * (numLevels - 1) / (MAX_RSSI - MIN_RSSI);
    }
}
