/*
 * Drives WifiActivity under Robolectric through scanning, password entry, connection checks and
 * Wi-Fi state changes, using Device helpers to feed scans and network events. Tests share state
 * through two preference files, named by R.string.preference_settings and
 * R.string.preference_wifi. The first holds the "dontShowAtStartUp" flag, and the second maps an
 * SSID to its saved password. Tests that need camera HTTP replies open a CameraStandIn into the
 * camera field, which stopCamera closes after each test. Work that finishes later is awaited with
 * Device.idleUntil and a condition rather than a single idle.
 */
package com.ericsson.saf.minilink.alignment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ericsson.saf.minilink.alignment.activites.PlayerActivity;
import com.ericsson.saf.minilink.alignment.activites.WifiActivity;
import com.ericsson.saf.minilink.alignment.camera.CameraResponse;
import com.ericsson.saf.minilink.alignment.fragments.InputPassword;
import com.ericsson.saf.minilink.alignment.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stubs.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

    /**
     * Only the tests that need a camera set this field, so it is null in the others and stopCamera
     * skips it.
     */
    private CameraStandIn camera;

    @After
    public void stopCamera() {
        if (camera != null) {
            camera.close();
        }
    }

    /**
     * The file name comes from a string resource. Mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences prefs(int name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(name), 0);
    }

    /** Starts the Wi-Fi screen with Wi-Fi on and the about dialog switched off at start-up. */
    private static ActivityController<WifiActivity> start() {
        // commit() writes synchronously, so the flag is stored before setup() creates the activity
        // and decides whether to show the about dialog.
        prefs(R.string.preference_settings).edit().putString("dontShowAtStartUp", "true").commit();
        Device.wifiOn();
        return Robolectric.buildActivity(WifiActivity.class).setup();
    }

    /**
     * Returns the first of the five state views that is VISIBLE, checked in array order, or 0 if
     * none is. If two were visible, the earlier id would win.
     */
    private static int visible(WifiActivity activity) {
        for (int id : new int[]{R.id.scanning, R.id.scanResults, R.id.scanEmpty, R.id.connectedView, R.id.disconnected}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                return id;
            }
        }
        return 0;
    }

    private static ListView list(WifiActivity activity) {
        return activity.findViewById(R.id.listViewWifi);
    }

    /** A scan finds the network "Camera" and the user taps it. */
    private static InputPassword tapNewNetwork(WifiActivity activity) {
        Device.scan(activity, Device.accessPoint("Camera", -50));
        // Position 0 is the only row, because the scan holds a single named network.
        list(activity).performItemClick(null, 0, 0);
        Device.idle();
        // The password dialog is registered under the tag "PasswordInput". The result is null if
        // the tap did not open it.
        return (InputPassword) activity.getSupportFragmentManager().findFragmentByTag("PasswordInput");
    }

    /**
     * While the dialog shows, the shadow reports its message. Once the dialog is dismissed,
     * ProgressDialog's private mMessage field still holds the last text set, so tests can check it
     * either way. String.valueOf turns a null message into "null".
     */
    private static String progressMessage(WifiActivity activity) {
        return String.valueOf(activity.progressDialog.isShowing() ? shadowOf(activity.progressDialog).getMessage()
                : ReflectionHelpers.getField(activity.progressDialog, "mMessage"));
    }

    @Test
    public void aboutDialogSavesDontShowAndReopensWithItChecked() throws Exception {
        // No dontShowAtStartUp flag is stored, so the about dialog appears at start-up. Here it is
        // found under the fragment tag "PasswordInput".
        Device.wifiOn();
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        AppCompatDialogFragment about = (AppCompatDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PasswordInput");
        ((CheckBox) about.getDialog().findViewById(R.id.chk)).setChecked(true);
        about.getDialog().findViewById(R.id.appdescclosebtn).performClick();
        Device.idle();
        // The flag is stored as the string "true", not as a boolean.
        assertEquals("true", prefs(R.string.preference_settings).getString("dontShowAtStartUp", null));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PasswordInput"));

        // A second activity reads the same preference file, so the saved flag keeps the dialog
        // closed at its start.
        WifiActivity again = Robolectric.buildActivity(WifiActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("PasswordInput"));
        again.findViewById(R.id.appdescbutton).performClick();
        Device.idle();
        about = (AppCompatDialogFragment) again.getSupportFragmentManager().findFragmentByTag("PasswordInput");
        // When the dialog is reopened from the button, its checkbox reflects the stored flag.
        assertTrue(((CheckBox) about.getDialog().findViewById(R.id.chk)).isChecked());
    }

    @Test
    public void scanListsNamedNetworksOnceStrongestFirstWithIcons() throws Exception {
        // Office has a saved password, so its row is expected to show the unlocked icon.
        prefs(R.string.preference_wifi).edit().putString("Office", "officepass").commit();
        WifiActivity activity = start().get();
        assertEquals(R.id.scanning, visible(activity));
        // Four results go in: Camera at -85, Office at -70, an empty name at -30 and Camera again
        // at -40. Two rows are expected: the empty name is dropped, the two Camera entries merge
        // into one, and Camera (wifi_4 icon) comes ahead of Office at -70.
        Device.scan(activity, Device.accessPoint("Camera", -85), Device.accessPoint("Office", -70),
                Device.accessPoint("", -30), Device.accessPoint("Camera", -40));

        assertEquals(R.id.scanResults, visible(activity));
        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Camera", ((TextView) first.findViewById(R.id.tViewName)).getText().toString());
        assertEquals(R.drawable.wifi_4, shadowOf(((ImageView) first.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) first.findViewById(R.id.unlocked)).getDrawable());
        assertEquals("Office", ((TextView) second.findViewById(R.id.tViewName)).getText().toString());
        assertEquals(R.drawable.unlocked, shadowOf(((ImageView) second.findViewById(R.id.unlocked)).getDrawable()).getCreatedFromResId());
        // Office's row is passed back as convertView for Camera's row. This checks that the
        // recycled view's unlocked icon is cleared rather than carried over.
        View reused = list.getAdapter().getView(0, second, list);
        assertNull(((ImageView) reused.findViewById(R.id.unlocked)).getDrawable());
    }

    @Test
    public void emptyScanShowsEmptyViewAndRetryScansAgain() throws Exception {
        WifiActivity activity = start().get();
        // A scan with no results should show the empty view.
        Device.scan(activity);
        assertEquals(R.id.scanEmpty, visible(activity));

        // Results are set on the shadow before the retry, so the scan that the retry button starts
        // finds one network.
        shadowOf(Device.wifi()).setScanResults(java.util.Collections.singletonList(Device.accessPoint("Camera", -50)));
        activity.findViewById(R.id.retry_button).performClick();
        Device.idle();
        assertEquals(R.id.scanResults, visible(activity));
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void tappingANewNetworkAsksItsPasswordThenAddsAndEnablesIt() throws Exception {
        WifiActivity activity = start().get();
        InputPassword dialog = tapNewNetwork(activity);
        dialog.passEditText.setText("secret");
        // The Enter key submits the dialog without using its positive button.
        dialog.passEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // The password is saved under the SSID key before the network is added.
        assertEquals("secret", prefs(R.string.preference_wifi).getString("Camera", null));
        // The network is added later, so the test polls instead of asserting at once.
        Device.idleUntil("the network to be added", () -> !Device.wifi().getConfiguredNetworks().isEmpty());
        WifiConfiguration added = Device.wifi().getConfiguredNetworks().get(0);
        // WifiConfiguration expects the SSID and pre-shared key wrapped in double quotes.
        assertEquals("\"Camera\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        Device.idleUntil("the network to be enabled", () -> shadowOf(Device.wifi()).isNetworkEnabled(added.networkId));
    }

    @Test
    public void cancelClosesThePasswordDialog() throws Exception {
        WifiActivity activity = start().get();
        InputPassword dialog = tapNewNetwork(activity);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the dismissal run before the dialog is checked.
        Device.idle();
        // getDialog() may be null after dismissal, hence the null check before isShowing().
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        // Cancelling must not save any password.
        assertFalse(prefs(R.string.preference_wifi).contains("Camera"));
    }

    @Test
    public void failingToAddTheNetworkSaysSoAndForgetsThePassword() throws Exception {
        // With a saved password, tapping the row skips the password dialog and goes straight to
        // adding the network.
        prefs(R.string.preference_wifi).edit().putString("Camera", "secret").commit();
        WifiActivity activity = start().get();
        // Makes the shadow's addNetwork fail.
        shadowOf(Device.wifi()).setAddNetworkFailure();
        Device.scan(activity, Device.accessPoint("Camera", -50));
        list(activity).performItemClick(null, 0, 0);
        Device.idleUntil("the password to be forgotten", () -> !prefs(R.string.preference_wifi).contains("Camera"));
        // The message is read through progressMessage, which works whether or not the dialog is
        // still showing.
        assertEquals(activity.getString(R.string.Wifi_Dialog_Couldnt_Connect), progressMessage(activity));
    }

    @Test
    public void longPressDeletesASavedPasswordAndRebuildsTheList() throws Exception {
        prefs(R.string.preference_wifi).edit().putString("Camera", "secret").commit();
        WifiActivity activity = start().get();
        Device.scan(activity, Device.accessPoint("Camera", -50));
        ListView list = list(activity);
        // Calls the long-click listener for row 0 directly, with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The delete confirmation is taken as the most recent AlertDialog shown.
        android.app.Dialog ask = ShadowAlertDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertFalse(prefs(R.string.preference_wifi).contains("Camera"));
        // The rebuilt row for Camera no longer shows the unlocked icon.
        View row = list.getAdapter().getView(0, null, list);
        assertNull(((ImageView) row.findViewById(R.id.unlocked)).getDrawable());
    }

    @Test
    public void connectedCameraShowsTheConnectedViewAndConnectOpensTheLiveView() throws Exception {
        // The camera starts awake with password "secret" and a one-second target duration.
        camera = new CameraStandIn("secret", true, 1);
        ActivityController<WifiActivity> controller = start();
        WifiActivity activity = controller.get();
        // Reports a CONNECTED state for SSID "Camera" with network id 3.
        Device.networkState(activity, "Camera", 3, DetailedState.CONNECTED);
        Device.idleUntil("the connected view", () -> visible(activity) == R.id.connectedView);
        assertTrue(((TextView) activity.findViewById(R.id.tv1)).getText().toString().startsWith("Connected to Camera"));

        activity.findViewById(R.id.conBtn).performClick();
        // The connect button starts PlayerActivity for a result, so the intent is taken from the
        // started-for-result queue.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://10.5.5.9:8080/live/amba.m3u8", started.getDataString());
        assertEquals("Camera", started.getStringExtra("SSID"));

        // The current adapter is kept so that its identity can be compared after the result
        // arrives.
        Object adapter = list(activity).getAdapter();
        // A LOST_CONNECTION result is expected to rebuild the list with a new adapter.
        shadowOf(activity).receiveResult(started, WifiActivity.LOST_CONNECTION, null);
        assertNotNull(list(activity).getAdapter());
        assertFalse(adapter == list(activity).getAdapter());
    }

    @Test
    public void sleepingCameraRefusesAWrongPasswordAsksAgainAndWakesWithTheRightOne() throws Exception {
        // The camera starts asleep and accepts only "right", while "wrong" is the saved password.
        camera = new CameraStandIn("right", false, 1);
        prefs(R.string.preference_wifi).edit().putString("Camera", "wrong").commit();
        WifiActivity activity = start().get();
        Device.networkState(activity, "Camera", 3, DetailedState.CONNECTED);
        // The test expects the wrong saved password to be dropped, the camera to stay asleep and
        // the password dialog to reappear.
        Device.idleUntil("the password to be asked again",
                () -> activity.getSupportFragmentManager().findFragmentByTag("PasswordInput") != null);
        assertFalse(prefs(R.string.preference_wifi).contains("Camera"));
        assertFalse(camera.isAwake());

        InputPassword dialog = (InputPassword) activity.getSupportFragmentManager().findFragmentByTag("PasswordInput");
        dialog.passEditText.setText("right");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idleUntil("the connected view", () -> visible(activity) == R.id.connectedView);
        // An awake camera shows that the right password reached it.
        assertTrue(camera.isAwake());
        assertEquals("right", prefs(R.string.preference_wifi).getString("Camera", null));
    }

    @Test
    public void cameraReplyArrivingInPiecesIsReadWhole() throws Exception {
        // Port 0 lets the system pick a free loopback port for this local server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of 0 in sendResponseHeaders streams the body chunked. "HD3." is flushed, and
        // "03" follows 200 ms later, so the reply reaches the client in two pieces.
        server.createContext("/camera/cv", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("HD3.".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(200);
                out.write("03".getBytes(StandardCharsets.ISO_8859_1));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        try {
            CameraResponse reply = Utils.getUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/camera/cv");
            // NUL characters are stripped before comparing, so the check holds whether or not
            // content has trailing zero bytes.
            assertEquals("HD3.03", new String(reply.content).replace("\0", ""));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void networkWithoutACameraIsDisabledAndSaysSo() throws Exception {
        // No CameraStandIn is opened in this test.
        WifiActivity activity = start().get();
        // A blank configuration is added and enabled, so there is an enabled network id to check
        // afterwards.
        int id = Device.wifi().addNetwork(new WifiConfiguration());
        Device.wifi().enableNetwork(id, true);
        Device.networkState(activity, "Office", id, DetailedState.CONNECTED);
        Device.idleUntil("the not-a-camera message",
                () -> activity.getString(R.string.Wifi_Not_GoPro).equals(progressMessage(activity)));
        // The network that was found without a camera must end up disabled.
        assertFalse(shadowOf(Device.wifi()).isNetworkEnabled(id));
    }

    @Test
    public void wifiOffShowsDisconnectedAndWifiOnScansAgain() throws Exception {
        WifiActivity activity = start().get();
        // The OBTAINING_IPADDR state sets the progress message to its matching string.
        Device.networkState(activity, "Camera", 3, DetailedState.OBTAINING_IPADDR);
        assertEquals(activity.getString(R.string.OBTAINING_IPADDR), progressMessage(activity));
        // The dialog is shown so the test can check that Wi-Fi going off dismisses it.
        activity.showProgressDialog();
        Device.wifiState(activity, false);
        assertEquals(R.id.disconnected, visible(activity));
        assertFalse(activity.progressDialog.isShowing());
        // Wi-Fi coming back on is expected to return the screen to scanning.
        Device.wifiState(activity, true);
        assertEquals(R.id.scanning, visible(activity));
    }

    @Test
    public void resumingWithWifiOffSwitchesItOn() throws Exception {
        prefs(R.string.preference_settings).edit().putString("dontShowAtStartUp", "true").commit();
        // Wi-Fi is off before the activity is created, and the test expects start-up to switch it
        // on and show the lost-Wi-Fi text.
        Device.wifi().setWifiEnabled(false);
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        assertTrue(Device.wifi().isWifiEnabled());
        assertEquals(activity.getString(R.string.Wifi_Lost_Message),
                ((TextView) activity.findViewById(R.id.disconnectedtext)).getText().toString());
    }

    @Test
    public void disconnectButtonDisablesTheCurrentNetwork() throws Exception {
        WifiActivity activity = start().get();
        int id = Device.wifi().addNetwork(new WifiConfiguration());
        Device.wifi().enableNetwork(id, true);
        // The connection info's network id marks the network that the disconnect button should
        // disable.
        shadowOf(Device.wifi()).setConnectionInfo(new android.net.wifi.WifiInfo.Builder().setNetworkId(id).build());
        activity.findViewById(R.id.disConBtn).performClick();
        assertFalse(shadowOf(Device.wifi()).isNetworkEnabled(id));
    }

    @Test
    public void leavingRestoresTheWifiStateFoundAtStart() throws Exception {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        // Home is configured and set as the current connection before start, so it is the state
        // the activity finds.
        int homeId = Device.wifi().addNetwork(home);
        shadowOf(Device.wifi()).setConnectionInfo(new android.net.wifi.WifiInfo.Builder()
                .setSsid("Home".getBytes()).setNetworkId(homeId).build());
        ActivityController<WifiActivity> controller = start();
        // Disabling Home during the run must be undone when the activity is destroyed.
        Device.wifi().disableNetwork(homeId);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(Device.wifi()).isNetworkEnabled(homeId));
        assertTrue(Device.wifi().isWifiEnabled());
        // No network may stay bound to the process after destroy.
        assertNull(((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getBoundNetworkForProcess());

        // In the second run Wi-Fi is off at start. The activity switches it on when resumed, and
        // destroying it is expected to switch it off again.
        Device.wifi().setWifiEnabled(false);
        Robolectric.buildActivity(WifiActivity.class).setup().pause().stop().destroy();
        assertFalse(Device.wifi().isWifiEnabled());
    }
}
