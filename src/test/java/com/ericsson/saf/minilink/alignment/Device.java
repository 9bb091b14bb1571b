/*
 * Static test helpers that play the device's side. They set Robolectric shadow state for Wi-Fi,
 * scan results, connectivity and the codec list, send the broadcast Android would send, and run
 * the main looper so receivers react before the test goes on. idleUntil waits for results that
 * come from background threads.
 */
package com.ericsson.saf.minilink.alignment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowScanResult;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The device's part in tests: Wi-Fi, scans and their broadcasts, the video decoder; and waiting. */
final class Device {

    private Device() {
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static void wifiOn() {
        wifi().setWifiEnabled(true);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> launcherActivity(Intent launch) throws ClassNotFoundException {
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        return (Class<? extends Activity>) Class.forName(name);
    }

    static ScanResult accessPoint(String ssid, int level) {
        // The last BSSID group comes from the level's magnitude, so level -45 gives
        // 00:11:22:33:44:45 and points with different levels differ. 2412 is the frequency in MHz.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:" + Math.abs(level), "[WPA2-PSK]", level, 2412);
    }

    /** The scan finds these access points, then Android broadcasts SCAN_RESULTS_AVAILABLE. */
    static void scan(Activity activity, ScanResult... results) {
        // These are what getScanResults returns when the receiver handles the broadcast.
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    /** The device joins (or leaves) the network and broadcasts the network state. */
    static void networkState(Activity activity, String ssid, int networkId, NetworkInfo.DetailedState state) {
        // The receiver will read this connection info: the SSID as UTF-8 bytes, the network id and
        // an RSSI of -50. NetworkInfo is CONNECTED only for DetailedState CONNECTED and
        // DISCONNECTED for every other state.
        shadowOf(wifi()).setConnectionInfo(new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8)).setNetworkId(networkId).setRssi(-50).build());
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Cleared first, so this network is the only one the connectivity manager knows.
        connectivity.clearAllNetworks();
        connectivity.addNetwork(ShadowNetwork.newInstance(networkId), info);
        connectivity.setActiveNetworkInfo(info);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    /** Wi-Fi goes on or off and Android broadcasts the new state. */
    static void wifiState(Activity activity, boolean enabled) {
        wifi().setWifiEnabled(enabled);
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
    }

    /** The device has an H.264 decoder, as the camera's stream needs. */
    static void videoDecoder() {
        // An H.264 decoder for 640x360 in the flexible YUV420 colour format.
        // ShadowMediaCodecList.reset removes it again.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.decoder")
                .setCapabilities(capabilities).build());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds while background work goes on. */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of wall-clock time. Each round advances the looper clock 20 ms,
        // runs what is due and checks the condition. It then sleeps 20 ms of real time so
        // background threads can finish and post. fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
