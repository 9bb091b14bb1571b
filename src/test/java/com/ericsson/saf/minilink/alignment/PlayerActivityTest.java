/*
 * Robolectric tests of the live video screen against the camera object made in @Before. Each test
 * starts with Wi-Fi on and an H.264 decoder, and @After closes whatever camera the field then
 * holds. Helpers open the activity with the Wi-Fi screen's intent and read views, private fields
 * and saved settings. They wait with Device.idleUntil when real background loading must progress,
 * or with idleFor when only the main looper clock must move. Tests then change the camera, network
 * or touch input and check the dialogs, toasts, saved settings and player rebuilds that follow.
 */
package com.ericsson.saf.minilink.alignment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ericsson.saf.minilink.alignment.activites.PlayerActivity;
import com.ericsson.saf.minilink.alignment.camera.CameraCommands;
import com.ericsson.saf.minilink.alignment.player.VideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import stubs.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {

    private CameraStandIn camera;

    @Before
    public void cameraStreams() throws Exception {
        Device.wifiOn();
        Device.videoDecoder();
        camera = new CameraStandIn("secret", true, 1);
    }

    @After
    public void stopCamera() {
        camera.close();
    }

    /** Opens the live view with the intent that the Wi-Fi screen's connect button sends. */
    private static ActivityController<PlayerActivity> open() {
        // The stream URI as data, plus SSID, content id and content type 2. setup takes the
        // activity through create, start and resume until it is visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .setData(Uri.parse(CameraCommands.STREAM_URI)).putExtra("SSID", "Camera")
                .putExtra(PlayerActivity.CONTENT_ID_EXTRA, "GoPro Stream").putExtra(PlayerActivity.CONTENT_TYPE_EXTRA, 2);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static PlayerActivity playing() throws InterruptedException {
        PlayerActivity activity = open().get();
        awaitReady(activity);
        return activity;
    }

    private static void awaitReady(PlayerActivity activity) throws InterruptedException {
        // Ready means the crosshair surface is shown and the printer's newest state line is READY.
        Device.idleUntil("READY", () -> activity.findViewById(R.id.crosshair_surface).getVisibility() == View.VISIBLE
                && state(activity).startsWith("state: READY"));
    }

    /** The newest state line that the debug printer wrote. */
    private static String state(PlayerActivity activity) {
        // The printer writes the newest line first, so the first state line found is the latest.
        // With none yet, an empty string makes startsWith checks fail instead of throwing.
        for (String line : text(activity, R.id.status_text_view).split("\n")) {
            if (line.startsWith("state: ")) {
                return line;
            }
        }
        return "";
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static VideoPlayer player(PlayerActivity activity) {
        // The private player field, which holds a new object after each rebuild.
        return ReflectionHelpers.getField(activity, "player");
    }

    private static int icon(PlayerActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog connectionLostDialog(PlayerActivity activity) {
        return ReflectionHelpers.getField(activity, "connectionLostDialog");
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idleFor(long ms) {
        // Moves only the main looper clock, with no real waiting, so background threads get no
        // extra time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    @Test
    public void streamReachesReadyWithHealthReadouts() throws Exception {
        PlayerActivity activity = playing();
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
        // Connects to Camera with network id 1 and RSSI -50.
        Device.networkState(activity, "Camera", 1, NetworkInfo.DetailedState.CONNECTED);
        // [1-9]\d* needs a positive number with no leading zero, so "0ms" or "0kb/s" fails. Time
        // must have played and a bandwidth sample must have arrived.
        Device.idleUntil("health readouts", () -> text(activity, R.id.health)
                .matches("Time played: [1-9]\\d*ms, VideoPlayer Bandwidth: [1-9]\\d*kb/s")
                && icon(activity, R.id.healthIcon) == R.drawable.wifi_white_4);
        assertEquals(R.drawable.connection_green, icon(activity, R.id.speedIcon));
    }

    @Test
    public void cameraThatStopsAnsweringEndsInConnectionLostAndReconnectReturns404() throws Exception {
        PlayerActivity activity = playing();
        camera.close();
        // Fetched once, so the dialog that shows later must be this same object. The wait ends
        // when refreshTries is 0 and the dialog is showing.
        AlertDialog dialog = connectionLostDialog(activity);
        Device.idleUntil("the retry budget to run out",
                () -> (int) ReflectionHelpers.getField(activity, "refreshTries") == 0 && dialog.isShowing());
        assertEquals(activity.getString(R.string.Player_Lost_Connection_Title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button ends the activity with result code 404.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(404, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableStreamSaysVideoFeedCouldNotStart() throws Exception {
        // The camera is closed before opening, so the very first load fails.
        camera.close();
        PlayerActivity activity = open().get();
        AlertDialog dialog = connectionLostDialog(activity);
        Device.idleUntil("the error message", () -> dialog.isShowing()
                && message(dialog).equals("Could not start video feed. Try reconnecting to camera"));
    }

    @Test
    public void liveWindowJumpingAheadRebuildsThePlayerAndStreamEndShowsEnded() throws Exception {
        PlayerActivity activity = playing();
        VideoPlayer first = player(activity);
        camera.jumpLiveWindow(20);
        // After the live window jumps, a new VideoPlayer must replace the first one and reach
        // READY.
        Device.idleUntil("a new player playing", () -> player(activity) != null && player(activity) != first
                && state(activity).startsWith("state: READY"));

        camera.endStream();
        AlertDialog dialog = connectionLostDialog(activity);
        Device.idleUntil("the stream-ended message", () -> dialog.isShowing()
                && message(dialog).equals(activity.getString(R.string.Player_Stream_Ended)));
    }

    @Test
    public void missingDecoderAndProtectedStreamShowTheirToasts() throws Exception {
        // Removes the decoder added in @Before, so playback fails with the toast naming video/avc.
        ShadowMediaCodecList.reset();
        PlayerActivity activity = open().get();
        Device.idleUntil("the no-decoder toast", () -> "This device has no decoder for video/avc"
                .equals(ShadowToast.getTextOfLatestToast()));

        // Protect the stream, restore the decoder and open a second activity. The expected text
        // comes from resources, so the first activity's getString serves.
        camera.protect();
        Device.videoDecoder();
        open();
        Device.idleUntil("the protection toast", () -> activity.getString(R.string.error_drm_unsupported_scheme)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wifiLostPausesAndShowsDialogAndWifiBackRebuildsThePlayer() throws Exception {
        PlayerActivity activity = playing();
        Device.wifiState(activity, false);
        Device.wifiState(activity, true);
        // Off and straight back on, then 600 ms of looper time. The WifiLost dialog must not
        // appear, and the player must still reach READY.
        idleFor(600);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WifiLost"));
        awaitReady(activity);

        VideoPlayer first = player(activity);
        Device.wifiState(activity, false);
        idleFor(600);
        DialogFragment lost = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WifiLost");
        assertTrue(lost.getDialog().isShowing());
        // The position must not move over 300 ms of real time, which shows playback is paused.
        Thread.sleep(50);
        long position = first.getCurrentPosition();
        Thread.sleep(300);
        assertEquals(position, first.getCurrentPosition());

        Device.wifiState(activity, true);
        // Wi-Fi coming back removes the dialog at once and swaps in a new player.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WifiLost"));
        assertNotSame(first, player(activity));
        awaitReady(activity);

        Device.wifiState(activity, false);
        idleFor(600);
        lost = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WifiLost");
        // Canceling the dialog ends the activity with result code 404.
        lost.getDialog().cancel();
        Device.idle();
        assertEquals(404, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerIdleWhileWifiWasOffIsRebuiltOnceWhenWifiReturns() throws Exception {
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        awaitReady(activity);
        Device.wifiState(activity, false);
        camera.close();
        // Wi-Fi off and the camera closed, then a full stop and restart. With no camera the player
        // settles in IDLE.
        controller.pause().stop().restart().resume();
        Device.idleUntil("the player to go idle", () -> state(activity).startsWith("state: IDLE"));
        camera = new CameraStandIn("secret", true, 1);
        Device.wifiState(activity, true);
        // Read right after Wi-Fi returns. It must still be the current player a second later, so
        // the player is rebuilt only once.
        VideoPlayer rebuilt = player(activity);
        awaitReady(activity);
        idleFor(1000);
        assertSame(rebuilt, player(activity));
    }

    @Test
    public void touchAndSettingsButtonShowAndHideTheControls() throws Exception {
        PlayerActivity activity = open().get();
        View shutter = activity.findViewById(R.id.shutterBtn);
        ImageView settings = activity.findViewById(R.id.settingsBtn);
        // Settings shows the crosshair, rotate and debug buttons and turns its icon into a cross.
        // A second click hides them and restores the settings icon.
        settings.performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crosshairBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rotateBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.debugBtn).getVisibility());
        assertEquals(R.drawable.cross, shadowOf(settings.getDrawable()).getCreatedFromResId());
        settings.performClick();
        idleFor(500);
        assertTrue(activity.findViewById(R.id.crosshairBtn).getVisibility() != View.VISIBLE);
        assertEquals(R.drawable.settings, shadowOf(settings.getDrawable()).getCreatedFromResId());

        View root = activity.findViewById(R.id.root);
        long now = SystemClock.uptimeMillis();
        // Each touch on the root toggles the controls. The first hides the shutter and the second
        // shows it. After 5 s with no touch it hides again.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(500);
        assertTrue(shutter.getVisibility() != View.VISIBLE);
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(500);
        assertEquals(View.VISIBLE, shutter.getVisibility());
        idleFor(5000);
        assertTrue(shutter.getVisibility() != View.VISIBLE);
    }

    @Test
    public void crosshairPanelSlidesAndItsSizeAndInclusionAreSavedAndRestored() throws Exception {
        PlayerActivity activity = open().get();
        View panel = activity.findViewById(R.id.crosshair_settings);
        activity.findViewById(R.id.settingsBtn).performClick();
        activity.findViewById(R.id.crosshairBtn).performClick();
        // A crosshair click slides the panel to translation 0. A second click slides it up by its
        // measured height.
        idleFor(1000);
        assertEquals(0f, panel.getTranslationY(), 0.01f);
        activity.findViewById(R.id.crosshairBtn).performClick();
        idleFor(1000);
        assertEquals(-panel.getMeasuredHeight(), panel.getTranslationY(), 0.01f);

        SeekBar size = activity.findViewById(R.id.crosshair_size);
        // A press and release at the seek bar's right edge saves a crosshair_fraction of 0.3. A
        // new activity shows that value as progress 100, within 1.
        float right = size.getWidth() - 1;
        long now = SystemClock.uptimeMillis();
        size.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, 5, 0));
        size.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, right, 5, 0));
        assertEquals(0.3f, settings().getFloat("crosshair_fraction", 0), 0.001f);
        ((CheckBox) activity.findViewById(R.id.include_crosshair)).performClick();
        // Unticking saves false, and the next activity restores the box unchecked.
        assertFalse(settings().getBoolean("include_crosshair", true));

        PlayerActivity next = open().get();
        assertEquals(100, ((SeekBar) next.findViewById(R.id.crosshair_size)).getProgress(), 1);
        assertFalse(((CheckBox) next.findViewById(R.id.include_crosshair)).isChecked());
    }

    @Test
    public void rotationLaysTheVideoOutWithTheInverseAspectRatioAndIsSaved() throws Exception {
        ActivityController<PlayerActivity> controller = open();
        PlayerActivity activity = controller.get();
        awaitReady(activity);
        View frame = activity.findViewById(R.id.video_frame);
        // Before rotation the frame has the video's 640 by 360 shape, within 0.02.
        assertEquals(640f / 360, (float) frame.getLayoutParams().width / frame.getLayoutParams().height, 0.02f);

        activity.findViewById(R.id.settingsBtn).performClick();
        activity.findViewById(R.id.rotateBtn).performClick();
        assertEquals(90, settings().getInt("camera_rotation", -1));
        // Rotate saves 90 and flips the frame's shape to 360 by 640.
        assertEquals(360f / 640, (float) frame.getLayoutParams().width / frame.getLayoutParams().height, 0.02f);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(activity.getResources().getConfiguration());
        int shorter = Math.min(activity.findViewById(R.id.rootFrame).getMeasuredWidth(),
                activity.findViewById(R.id.rootFrame).getMeasuredHeight());
        // In landscape the frame's height fills the shorter side of rootFrame, and the rotated
        // ratio survives the configuration change.
        assertEquals(shorter, frame.getLayoutParams().height);
        assertEquals(360f / 640, (float) frame.getLayoutParams().width / frame.getLayoutParams().height, 0.02f);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
    }

    @Test
    public void snapshotSavesTheFrameWithTheCrosshairAndOffersToOpenIt() throws Exception {
        PlayerActivity activity = playing();
        View surface = activity.findViewById(R.id.surface_view);
        activity.findViewById(R.id.shutterBtn).performClick();
        Device.idle();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MINI-LINK Alignment");
        File[] saved = folder.listFiles();
        // There must be exactly one picture. Its width is the surface's longer side and its height
        // the shorter side.
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(Math.max(surface.getMeasuredWidth(), surface.getMeasuredHeight()), photo.getWidth());
        assertEquals(Math.min(surface.getMeasuredWidth(), surface.getMeasuredHeight()), photo.getHeight());
        assertTrue(hasBrightPixel(photo));

        View open = activity.findViewById(android.support.design.R.id.snackbar_action);
        open.performClick();
        // The snackbar action opens the saved file with ACTION_VIEW and its file URI.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved[0]), view.getData());

        // With the first file deleted and the crosshair unticked, the next picture is the only
        // file and must have no bright pixel.
        saved[0].delete();
        ((CheckBox) activity.findViewById(R.id.include_crosshair)).setChecked(false);
        activity.findViewById(R.id.shutterBtn).performClick();
        assertFalse(hasBrightPixel(BitmapFactory.decodeFile(folder.listFiles()[0].getPath())));
    }

    private static boolean hasBrightPixel(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The low byte of an ARGB int is blue, so a pixel counts as bright when blue is
                // above 200. The scan stops at the first such pixel, and an empty bitmap gives
                // false.
                if ((bitmap.getPixel(x, y) & 0xFF) > 200) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void debugButtonTogglesThePlayerStatusText() throws Exception {
        PlayerActivity activity = playing();
        View container = activity.findViewById(R.id.debugTextContainer);
        assertEquals(View.GONE, container.getVisibility());
        activity.findViewById(R.id.settingsBtn).performClick();
        activity.findViewById(R.id.debugBtn).performClick();
        assertEquals(View.VISIBLE, container.getVisibility());
        // The printer's line uses the widthxheight format, so RESOLUTION must be written the same
        // way.
        assertTrue(text(activity, R.id.status_text_view).contains("video size: " + CameraStandIn.RESOLUTION));
        activity.findViewById(R.id.debugBtn).performClick();
        assertEquals(View.GONE, container.getVisibility());
    }
}
