/*
 * Plays a video stream from the intent's data URI and draws it on a TextureView, with a
 * transparent SurfaceView on top that draws the alignment crosshair. onShown creates and prepares
 * the player through preparePlayer, and onHidden and onDestroy tear it down through releasePlayer.
 * onStateChanged restarts the player when it goes idle or stays in the preparing state too long. A
 * shared refreshTries budget limits these restarts before the connection-lost dialog appears. A
 * broadcast receiver watches Wi-Fi state: it pauses playback and shows a lost-Wi-Fi dialog when
 * Wi-Fi goes down, and rebuilds the player when Wi-Fi comes back. Controls hide themselves on a
 * timer, while camera rotation, crosshair size and crosshair inclusion are kept in shared
 * preferences and applied through resizeAndTransform, setAspectRatio and setupMatrix.
 */
package com.ericsson.saf.minilink.alignment.activites;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ericsson.saf.minilink.alignment.R;
import com.ericsson.saf.minilink.alignment.fragments.WifiLostDialog;
import com.ericsson.saf.minilink.alignment.player.Crosshair;
import com.ericsson.saf.minilink.alignment.player.ErrorGuiHandler;
import com.ericsson.saf.minilink.alignment.player.HealthRenderer;
import com.ericsson.saf.minilink.alignment.player.HlsRendererBuilder;
import com.ericsson.saf.minilink.alignment.player.PlayerDebugPrinter;
import com.ericsson.saf.minilink.alignment.player.VideoPlayer;
import com.ericsson.saf.minilink.alignment.util.Utils;
import com.google.android.exoplayer.BehindLiveWindowException;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Listens to both the player and the texture view, so playback callbacks and surface callbacks
 * arrive on the same instance and share the player, surface and hasSurface fields.
 */
public class PlayerActivity extends AppCompatActivity implements VideoPlayer.Listener,
        TextureView.SurfaceTextureListener {

    public static final String CONTENT_TYPE_EXTRA = "content_type";
    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String PROVIDER_EXTRA = "provider";
    private static final boolean DEBUGGING = false;

    /**
     * Size of the restart budget. preparePlayer spends one try per call, and onStateChanged
     * refills the budget to this value each time playback reaches READY.
     */
    private static final int NUMBER_RETRIES = 5;
    /**
     * Milliseconds the player may stay in PREPARING before preparationRunnable releases it and
     * builds a new one.
     */
    private static int MAX_PREPARE_TIME = 1500;
    /**
     * Milliseconds the controls stay visible after the last interaction before
     * controlHiderRunnable hides them.
     */
    private static int CONTROL_VISIBLE_TIME = 5000;
    /**
     * Crosshair size range that seek bar progress 0..100 maps onto linearly. For example, progress
     * 50 gives 0.1 + 0.5 * 0.2 = 0.2.
     */
    private static float MIN_FRACTION = 0.1f;
    private static float MAX_FRACTION = 0.3f;
    /**
     * Remaining restarts. When preparePlayer finds this at zero or below, it shows
     * connectionLostDialog and builds no player.
     */
    private int refreshTries = NUMBER_RETRIES;
    private boolean crosshairSettingsHidden = true;
    private boolean settingsHidden = true;
    /**
     * Set and cleared by wifiStateReceiver. While it is true, an IDLE state retries only through
     * the delayed forcePreparationRunnable, and the stream-ended or unknown-stop dialog is not
     * shown.
     */
    private boolean disconnected;
    /**
     * True between onHidden and onShown. While it is true, the Wi-Fi receiver records the
     * disconnected flag but leaves the player and dialogs alone.
     */
    private boolean activityInactive;

    private ImageView previewImage;

    /**
     * Replaced with a new instance on each displayWifiLostAlert call. ErrorGuiHandler receives
     * whichever instance is current when a player is built, which may be null.
     */
    private WifiLostDialog wifiLostDialog;
    private FragmentManager fragmentManager;
    /**
     * One dialog reused for every connection problem; onStateChanged rewrites its message for each
     * case before showing it.
     */
    private AlertDialog connectionLostDialog;
    private AlertDialog.Builder connectionLostBuilder;
    private WifiManager wifiManager;

    private TextureView textureView;
    private SurfaceView crosshairView;

    /**
     * Null whenever the player has been released; preparePlayer builds it lazily on the next call.
     */
    private VideoPlayer player;
    /**
     * All three handlers are created in onCreate on the main thread, so the runnables they run can
     * touch views directly.
     */
    private Handler healthHandler;
    /**
     * Also holds the delayed Wi-Fi-lost dialog show, so onDestroy clears that too when it clears
     * this handler.
     */
    private Handler preparationHandler;
    private Handler controlHider;
    private Runnable preparationRunnable;
    private Runnable forcePreparationRunnable;
    private Runnable controlHiderRunnable;
    private Runnable wifiLostShowRunnable;
    /**
     * Wraps the texture view's SurfaceTexture; a new Surface replaces it whenever the texture is
     * created or resized.
     */
    private Surface surface;
    /**
     * The last playback state the player reported; preparationRunnable reads it to tell whether
     * preparing has stalled.
     */
    private int currentState;
    /**
     * Set when a new player is built or after an error, and cleared once prepare has been called
     * on the player.
     */
    private boolean playerNeedsPrepare;
    private Uri contentUri;
    private FrameLayout videoFrame;
    /**
     * Displayed video width over height, with pixel aspect included; set by onVideoSizeChanged.
     */
    private float videoAspectRatio;
    private ErrorGuiHandler errorGuiHandler;
    /**
     * Always one of 0, 90, 180 or 270; the rotate button cycles it and saves it to preferences.
     */
    private int cameraRotation;
    /**
     * Playback is only set to play while this is true; preparePlayer passes hasSurface &&
     * playWhenReady.
     */
    private boolean hasSurface;

    private boolean includeCrosshair;
    /**
     * Crosshair size, kept between MIN_FRACTION and MAX_FRACTION by the seek bar mapping.
     */
    private float fraction;
    /**
     * Starts from the configuration read in onCreate and is updated by onConfigurationChanged;
     * setAspectRatio uses it to choose which side of the frame to fill.
     */
    private int orientation;

    private FloatingActionButton shutterBtn;
    private FloatingActionButton settingsBtn;
    private FloatingActionButton crosshairBtn;
    private FloatingActionButton rotateBtn;
    private FloatingActionButton debugBtn;
    private View crosshairSettings;

    private View loadingView;

    private View rootFrame;
    private View root;
    private View coordinatorView;

    private TextView statusTextView;
    private TextView healthText;
    private ImageView healthIcon;
    private ImageView speedIcon;
    private CheckBox includeCrosshairCheckbox;
    private SeekBar crosshairSeekBar;

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor sharedPrefeditor;

    private HealthRenderer healthRenderer;
    private PlayerDebugPrinter statusPrinter;

    private TextView rotationTextView;
    private Snackbar bufferingSnackbar;
    private Snackbar preparingSnackbar;
    private View windowView;
    private boolean controlsHidden;
    private View debugTextContainer;

    /**
     * Registered for two actions, but the action check below reacts only to Wi-Fi state changes.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Hides any connection-lost dialog on every Wi-Fi state change, so it does not sit
                // on top of the Wi-Fi alert.
                connectionLostDialog.hide();
                int wifiState = wifiManager.getWifiState();
                // Both disabling and disabled count as lost. Other states, such as enabling, leave
                // disconnected unchanged.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED ||
                        wifiState == WifiManager.WIFI_STATE_DISABLING) {
                    disconnected = true;
                    if (!activityInactive) {
                        if (errorGuiHandler != null)
                            errorGuiHandler.setDisconnected(true);
                        displayWifiLostAlert();
                        if (player != null) {
                            // Playback is paused rather than released, so the player survives
                            // until Wi-Fi returns.
                            player.setPlayWhenReady(false);
                        }
                    }
                }
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    disconnected = false;
                    if (!activityInactive) {
                        if (errorGuiHandler != null)
                            errorGuiHandler.setDisconnected(false);
                        dismissWifiLostAlert();
                        // Wi-Fi coming back always rebuilds the player from scratch. The new
                        // preparePlayer call spends one refresh try.
                        releasePlayer();
                        preparePlayer(true);
                    }
                }
            }
        }
    };

    /**
     * Redraws the crosshair with the current fraction whenever its surface is created or resized,
     * because a new surface starts out blank.
     */
    private SurfaceHolder.Callback crosshairSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Utils.tryDrawing(surfaceHolder, fraction);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Utils.tryDrawing(holder, fraction);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };

    private View.OnClickListener toggleSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancels any pending hide first, so an older timer cannot close settings that were
            // just opened. Closing the settings posts no new timer.
            controlHider.removeCallbacks(controlHiderRunnable);
            if (!settingsHidden) {
                hideSettings();
            } else {
                showSettings();
                controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
            }
        }
    };

    private View.OnClickListener toggleCrosshairSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both branches restart the hide timer, so opening or closing the crosshair panel each
            // keeps the controls up for another full interval.
            controlHider.removeCallbacks(controlHiderRunnable);
            if (!crosshairSettingsHidden) {
                hideCrosshairSettings();
                controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
            } else {
                showCrosshairSettings();
                controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
            }
        }
    };

    private View.OnClickListener rotateCamera = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            controlHider.removeCallbacks(controlHiderRunnable);
            controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
            // Cycles 0, 90, 180, 270 and back to 0, then saves the value and re-lays out the video
            // with the new rotation.
            cameraRotation += 90;
            if (cameraRotation > 270) {
                cameraRotation = 0;
            }
            sharedPrefeditor.putInt(getString(R.string.preferences_settings_camerarotation), cameraRotation);
            sharedPrefeditor.apply();
            resizeAndTransform();
        }
    };

    private View.OnClickListener toggleDebugText = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            controlHider.removeCallbacks(controlHiderRunnable);
            controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
            if (debugTextContainer.getVisibility() == View.VISIBLE) {
                hideDebug();
            } else {
                showDebug();
            }
        }
    };

    /**
     * Also fires when getPreferencesAndSetGui restores the checkbox, because the listener is
     * attached first; in that case it writes the stored value back unchanged.
     */
    private CompoundButton.OnCheckedChangeListener toggleCrosshairInclusion = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            controlHider.removeCallbacks(controlHiderRunnable);
            controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
            sharedPrefeditor.putBoolean(getString(R.string.preferences_settings_include_crosshair), isChecked);
            sharedPrefeditor.apply();
            includeCrosshair = isChecked;
        }
    };

    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Linear map of progress 0..100 onto MIN_FRACTION..MAX_FRACTION. For example, progress
            // 35 gives 35 * 0.01 * 0.2 + 0.1 = 0.17.
            fraction = progress * 0.01f * (MAX_FRACTION - MIN_FRACTION) + MIN_FRACTION;
            Utils.tryDrawing(crosshairView.getHolder(), fraction);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the hide timer while the user drags, so the controls cannot vanish
            // mid-adjustment.
            controlHider.removeCallbacks(controlHiderRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The size is saved once, when dragging ends, instead of on every progress step.
            sharedPrefeditor.putFloat(getString(R.string.preferences_settings_fraction), fraction);
            sharedPrefeditor.apply();
            controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
        }
    };

    private View.OnClickListener takeScreenshot = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File savedFile = null;
            // The output is landscape-shaped, with the long side as width, except at 90 or 270
            // degrees where it is portrait-shaped. For example, a 1080x1920 view at rotation 0
            // gives a 1920x1080 bitmap.
            int widthOfBitmap = Math.max(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            int heightOfBitmap = Math.min(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            if (cameraRotation == 90 || cameraRotation == 270) {
                widthOfBitmap = Math.min(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
                heightOfBitmap = Math.max(textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            }
            Bitmap bitmap = Bitmap.createBitmap(widthOfBitmap, heightOfBitmap, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            Bitmap transformedFrame = textureView.getBitmap();
            // Rebuilds the grabbed frame with the texture view's current transform matrix, so the
            // saved image carries the same rotation and fit as the screen.
            transformedFrame = Bitmap.createBitmap(transformedFrame, 0, 0, transformedFrame.getWidth(), transformedFrame.getHeight(), textureView.getTransform(null), true);
            c.drawBitmap(transformedFrame, 0, 0, null);
            // Reads the preference directly, defaulting to true; the checkbox listener keeps it
            // equal to includeCrosshair.
            if (sharedPref.getBoolean(getString(R.string.preferences_settings_include_crosshair), true)) {
                Crosshair.drawCrosshair(c, fraction);
            }
            // Tries the save up to three times and drops each IOException. If all three fail,
            // savedFile stays null and the failure snackbar is shown.
            for (int i = 0; i < 3; i++) {
                try {
                    savedFile = Utils.saveBitmapOnExternalStorage(getBaseContext(), bitmap);
                    break;
                } catch (IOException e) {
                }
            }
            Snackbar snackbar;
            if (savedFile != null) {
                // The Open action views the saved file through an ACTION_VIEW intent on its file
                // URI.
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(savedFile);
                intent.setDataAndType(uri, "image/*");
                snackbar = Snackbar.make(coordinatorView, "Photo saved as " + savedFile.getName(), Snackbar.LENGTH_SHORT);
                snackbar.setAction("Open", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(intent);
                    }
                });
                // The theme-aware getColor overload exists only from API 23; older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    snackbar.setActionTextColor(getResources().getColor(R.color.pale_blue, getTheme()));
                } else {
                    snackbar.setActionTextColor(getResources().getColor(R.color.pale_blue));
                }
            } else {
                snackbar = Snackbar.make(coordinatorView, "Photo could not be saved", Snackbar.LENGTH_SHORT);
            }
            snackbar.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        // Views must be looked up before any listener, preference or snackbar below uses them.
        findAndAssociateViewObjects();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.semi_transparent_black));
            windowView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        fragmentManager = getSupportFragmentManager();
        // Paired with the unregister in onDestroy. The Wi-Fi state broadcast is sticky, so the
        // receiver also gets the current state shortly after registering.
        this.registerReceiver(wifiStateReceiver, CreateIntentFilter());
        textureView.setSurfaceTextureListener(this);
        shutterBtn.setOnClickListener(takeScreenshot);
        settingsBtn.setOnClickListener(toggleSettings);
        rotateBtn.setOnClickListener(rotateCamera);
        crosshairBtn.setOnClickListener(toggleCrosshairSettings);
        debugBtn.setOnClickListener(toggleDebugText);
        // ACTION_DOWN on the root toggles the controls, and ACTION_UP is forwarded as a click.
        // Returning true consumes every touch on the root.
        root.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControlsVisibility();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });
        // A tap inside the crosshair panel only restarts the hide timer, so using the panel keeps
        // it open.
        crosshairSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlHider.removeCallbacks(controlHiderRunnable);
                controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
            }
        });
        SurfaceHolder crosshairSurfaceHolder = crosshairView.getHolder();
        // A transparent format lets the video show through around the crosshair. setZOrderOnTop
        // below keeps this surface above the texture view.
        crosshairSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        crosshairSurfaceHolder.addCallback(crosshairSurfaceCallback);
        healthHandler = new Handler();
        preparationHandler = new Handler();
        controlHider = new Handler();
        // Watchdog posted when the player enters PREPARING. If the state is unchanged after
        // MAX_PREPARE_TIME, the player is rebuilt.
        preparationRunnable = new Runnable() {
            @Override
            public void run() {
                if (currentState == ExoPlayer.STATE_PREPARING) {
                    releasePlayer();
                    preparePlayer(true);
                }
            }
        };
        // Posted one second after an IDLE state while Wi-Fi is down; it rebuilds the player only
        // if Wi-Fi has come back by then.
        forcePreparationRunnable = new Runnable() {
            @Override
            public void run() {
                if (!disconnected) {
                    releasePlayer();
                    preparePlayer(true);
                }
            }
        };
        controlHiderRunnable = new Runnable() {
            @Override
            public void run() {
                if (!controlsHidden) {
                    hideControls();
                }
            }
        };
        // Starts the first auto-hide countdown, so the controls shown at launch disappear on their
        // own.
        controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        orientation = getResources().getConfiguration().orientation;
        crosshairBtn.setImageResource(R.drawable.crosshair);
        crosshairView.setZOrderOnTop(true);
        createAlertDialogBuilders();
        getPreferencesAndSetGui();
        // Both snackbars are built once here, and onStateChanged only shows or dismisses them.
        bufferingSnackbar = Snackbar.make(coordinatorView, R.string.Buffering, Snackbar.LENGTH_SHORT);
        preparingSnackbar = Snackbar.make(coordinatorView, R.string.Player_Preparing, Snackbar.LENGTH_SHORT);
    }

    private void findAndAssociateViewObjects() {
        windowView = getWindow().getDecorView();
        rootFrame = findViewById(R.id.rootFrame);
        videoFrame = (FrameLayout) findViewById(R.id.video_frame);
        textureView = (TextureView) findViewById(R.id.surface_view);
        root = findViewById(R.id.root);
        coordinatorView = findViewById(R.id.Coordinator);
        shutterBtn = (FloatingActionButton) findViewById(R.id.shutterBtn);
        settingsBtn = (FloatingActionButton) findViewById(R.id.settingsBtn);
        rotateBtn = (FloatingActionButton) findViewById(R.id.rotateBtn);
        crosshairBtn = (FloatingActionButton) findViewById(R.id.crosshairBtn);
        debugBtn = (FloatingActionButton) findViewById(R.id.debugBtn);
        crosshairSettings = findViewById(R.id.crosshair_settings);
        loadingView = findViewById(R.id.loadingView);
        statusTextView = (TextView) findViewById(R.id.status_text_view);
        healthText = (TextView) findViewById(R.id.health);
        healthIcon = (ImageView) findViewById(R.id.healthIcon);
        speedIcon = (ImageView) findViewById(R.id.speedIcon);
        includeCrosshairCheckbox = (CheckBox) findViewById(R.id.include_crosshair);
        crosshairSeekBar = (SeekBar) findViewById(R.id.crosshair_size);
        crosshairView = (SurfaceView) findViewById(R.id.crosshair_surface);
        rotationTextView = (TextView) findViewById(R.id.rotation);
        previewImage = (ImageView) findViewById(R.id.preview);
        debugTextContainer = findViewById(R.id.debugTextContainer);
    }

    private void createAlertDialogBuilders() {
        // The builder is kept so makeConnectionAlert can create the dialog from it. Its only
        // button closes the activity with the lost-connection result.
        connectionLostBuilder = new AlertDialog.Builder(this, R.style.NormalAlertDialog);
        connectionLostBuilder.setTitle(getString(R.string.Player_Lost_Connection_Title));
        connectionLostBuilder.setMessage(getString(R.string.Player_Lost_Connection_Message));
        connectionLostBuilder.setCancelable(false);
        connectionLostBuilder.setPositiveButton(getString(R.string.Reconnect), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                lostConnectionReturn();
            }
        });
        connectionLostDialog = makeConnectionAlert();
    }

    private AlertDialog makeConnectionAlert() {
        AlertDialog ad = connectionLostBuilder.create();
        // Together with setCancelable(false) on the builder, the dialog can only be closed through
        // its button.
        ad.setCanceledOnTouchOutside(false);
        return ad;
    }

    private void displayWifiLostAlert() {
        // Clears any earlier dialog and pending show before the field is replaced, so at most one
        // show is ever scheduled.
        dismissWifiLostAlert();
        wifiLostDialog = new WifiLostDialog();
        // Cancelling this dialog leaves the activity the same way the reconnect button does.
        wifiLostDialog.setOnCanceledListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                lostConnectionReturn();
            }
        });
        // The dialog appears after a 500 ms delay on preparationHandler. onDestroy clears that
        // handler, and dismissWifiLostAlert drops a pending show.
        wifiLostShowRunnable = new Runnable(){
            @Override
                public void run(){
                wifiLostDialog.show(fragmentManager, "WifiLost");
            }
        };
        preparationHandler.postDelayed(wifiLostShowRunnable, 500);
    }

    private void dismissWifiLostAlert() {
        // A dialog whose show was still pending was never handed to a fragment manager.
        preparationHandler.removeCallbacks(wifiLostShowRunnable);
        // getFragmentManager is non-null only once the dialog fragment has been added, so a dialog
        // that was never shown is not dismissed.
        if (wifiLostDialog != null && wifiLostDialog.getFragmentManager() != null) {
            wifiLostDialog.dismiss();
        }
    }

    private void lostConnectionReturn() {
        // LOST_CONNECTION tells the caller the activity closed because the connection was lost.
        setResult(WifiActivity.LOST_CONNECTION);
        finish();
    }

    private void getPreferencesAndSetGui() {
        sharedPref = getSharedPreferences(getString(R.string.preference_settings), Context.MODE_PRIVATE);
        sharedPrefeditor = sharedPref.edit();
        // On first run, rotation 0 is also written to preferences, so the key exists afterwards.
        cameraRotation = 0;
        if (sharedPref.contains(getString(R.string.preferences_settings_camerarotation))) {
            cameraRotation = sharedPref.getInt(getString(R.string.preferences_settings_camerarotation), 0);
        } else {
            sharedPrefeditor.putInt(getString(R.string.preferences_settings_camerarotation), 0);
            sharedPrefeditor.apply();
        }
        includeCrosshair = sharedPref.getBoolean(getString(R.string.preferences_settings_include_crosshair), true);
        fraction = sharedPref.getFloat(getString(R.string.preferences_settings_fraction), 0.17f);
        // Inverse of the seek bar mapping. The default 0.17 gives 100 / 0.2 * 0.07, about 35, and
        // the int cast truncates the result.
        int progress = (int) (100 / (MAX_FRACTION - MIN_FRACTION) * (fraction - MIN_FRACTION));
        // The checkbox listener is attached before setChecked, so includeCrosshair is set by the
        // restore. The seek bar listener is attached after setProgress, so restoring does not
        // replace the exact stored fraction with one rounded from the progress.
        includeCrosshairCheckbox.setOnCheckedChangeListener(toggleCrosshairInclusion);
        crosshairSeekBar.setProgress(progress);
        includeCrosshairCheckbox.setChecked(includeCrosshair);
        crosshairSeekBar.setOnSeekBarChangeListener(seekbarListener);
    }

    private IntentFilter CreateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    private VideoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(this, getString(R.string.user_agent));
        // Builds from contentUri, so onShown must read the intent's data before preparePlayer
        // runs.
        return new HlsRendererBuilder(this, userAgent, contentUri.toString());
    }

    private void preparePlayer(boolean playWhenReady) {
        // When the budget is spent, only the dialog is shown, and the player is neither built nor
        // started.
        if (refreshTries <= 0) {
            connectionLostDialog.show();
        } else {
            // Each call spends a try, even when it only resumes an existing player.
            refreshTries--;
            if (player == null) {
                player = new VideoPlayer(getRendererBuilder());
                // With no surface yet, the player is created without one;
                // onSurfaceTextureAvailable attaches the surface later.
                if (hasSurface) {
                    player.setSurface(surface);
                }
                player.addListener(this);
                playerNeedsPrepare = true;
                statusPrinter = new PlayerDebugPrinter(statusTextView);
                player.addListener(statusPrinter);
                player.setInfoListener(statusPrinter);
                // The health display runs on healthHandler and is stopped again in releasePlayer.
                healthRenderer = new HealthRenderer(player, getBaseContext(), healthText, healthIcon, speedIcon, healthHandler);
                healthRenderer.start();
                // Receives the dialogs as they are at this moment and the current disconnected
                // flag; the Wi-Fi receiver keeps that flag updated afterwards.
                errorGuiHandler = new ErrorGuiHandler(connectionLostDialog, wifiLostDialog);
                errorGuiHandler.setDisconnected(disconnected);
                player.setInternalErrorListener(errorGuiHandler);
            }
            // prepare runs once per new player, or again after onError has set the flag.
            if (playerNeedsPrepare) {
                player.prepare();
                playerNeedsPrepare = false;
            }
            // With no surface, the player is prepared but stays paused. onSurfaceTextureAvailable
            // calls this method again to start playback, spending another try.
            player.setPlayWhenReady(hasSurface && playWhenReady);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Listeners are detached before release so the released player no longer reports to
            // this activity, its debug printer or its error handler. The fields are then nulled so
            // that preparePlayer builds a new player.
            healthRenderer.stop();
            healthRenderer = null;
            player.removeListener(statusPrinter);
            player.removeListener(this);
            player.setInfoListener(null);
            player.setInternalErrorListener(null);
            player.release();
            player = null;
            statusPrinter = null;
            errorGuiHandler = null;
        }
    }

    // VideoPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Both watchdogs are cancelled on every state change, so at most one is pending, and only
        // for the current state.
        currentState = playbackState;
        preparationHandler.removeCallbacks(preparationRunnable);
        preparationHandler.removeCallbacks(forcePreparationRunnable);
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                loadingView.setVisibility(View.GONE);
                preparingSnackbar.dismiss();
                bufferingSnackbar.dismiss();
                // The message tells apart a stop the user wanted from one that happened during
                // playback. preparePlayer shows the dialog with this message once the retry budget
                // is gone.
                if (playWhenReady) {
                    connectionLostDialog.setMessage(getString(R.string.Player_Unwanted_Stop));
                } else {
                    connectionLostDialog.setMessage(getString(R.string.Player_Wanted_Stop));
                }
                // While Wi-Fi is down, the retry is deferred and checked again after one second.
                // Otherwise preparePlayer runs at once, and on an existing player it only calls
                // setPlayWhenReady unless onError has requested a new prepare.
                if (disconnected) {
                    preparationHandler.postDelayed(forcePreparationRunnable, 1000);
                } else {
                    preparePlayer(true);
                }
                break;
            case ExoPlayer.STATE_PREPARING:
                loadingView.setVisibility(View.VISIBLE);
                connectionLostDialog.hide();
                // Starts the stall watchdog for this preparation.
                preparationHandler.postDelayed(preparationRunnable, MAX_PREPARE_TIME);
                bufferingSnackbar.dismiss();
                preparingSnackbar.show();
                break;
            case ExoPlayer.STATE_READY:
                preparingSnackbar.dismiss();
                bufferingSnackbar.dismiss();
                loadingView.setVisibility(View.GONE);
                crosshairView.setVisibility(View.VISIBLE);
                // Reaching READY restores the full retry budget.
                if (refreshTries < NUMBER_RETRIES) refreshTries = NUMBER_RETRIES;
                if (playWhenReady) {
                    connectionLostDialog.hide();
                }
                break;
            case ExoPlayer.STATE_BUFFERING:
                loadingView.setVisibility(View.VISIBLE);
                preparingSnackbar.dismiss();
                bufferingSnackbar.show();
                break;
            case ExoPlayer.STATE_ENDED:
                loadingView.setVisibility(View.GONE);
                connectionLostDialog.setMessage(getString(R.string.Player_Stream_Ended));
                // While Wi-Fi is down, the Wi-Fi alert covers the situation, so the stream-ended
                // dialog is not shown.
                if (!disconnected) connectionLostDialog.show();
                preparingSnackbar.dismiss();
                bufferingSnackbar.dismiss();
                break;
            default:
                loadingView.setVisibility(View.GONE);
                if (!disconnected) connectionLostDialog.show();
                connectionLostDialog.setMessage(getString(R.string.Player_Unknown_Stop));
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        String errorString = null;
        if (e instanceof UnsupportedDrmException) {
            // Special case DRM failures.
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            // Before API 18 DRM is reported as unsupported. From API 18 on, the message depends on
            // whether the scheme is unsupported.
            errorString = getString(Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? R.string.error_drm_not_supported
                    : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                    ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown);
        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof BehindLiveWindowException) {
            // Falling behind the live window is retried while the counter is zero or above. Each
            // retry spends one try here and another in preparePlayer. For example, 5 becomes 4
            // here and then 3 there.
            if (refreshTries >= 0) {
                refreshTries--;
                releasePlayer();
                preparePlayer(true);
            } else {
                errorGuiHandler.onRendererInitializationError(new Exception("Too many retries"));
            }
        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
            // Special case for decoder initialization failures.
            MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                    (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
            // With no decoder name, there are three causes: the decoder query failed, a secure
            // decoder was required, or no decoder exists for the MIME type. A named decoder means
            // it was found but could not be instantiated.
            if (decoderInitializationException.decoderName == null) {
                if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                    errorString = getString(R.string.error_querying_decoders);
                } else if (decoderInitializationException.secureDecoderRequired) {
                    errorString = String.format("%s%s", getString(R.string.error_no_secure_decoder),
                            decoderInitializationException.mimeType);
                } else {
                    errorString = String.format("%s%s", getString(R.string.error_no_decoder),
                            decoderInitializationException.mimeType);
                }
            } else {
                errorString = String.format("%s%s", getString(R.string.error_instantiating_decoder),
                        decoderInitializationException.decoderName);
            }
        }
        if (errorString != null) {
            Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
        }
        // Makes the next preparePlayer call run prepare again on the same player; the controls are
        // shown so the user can act.
        playerNeedsPrepare = true;
        showControls();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Uses the displayed width, which is the coded width times the pixel aspect. For example,
        // 1280x720 with square pixels gives 1.778, and a height of 0 gives 1.
        videoAspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        resizeAndTransform();
    }

    private void toggleControlsVisibility() {
        if (controlsHidden) {
            showControls();
        } else {
            // Hiding by touch cancels the pending timer. Showing posts a new one inside
            // showControls.
            controlHider.removeCallbacks(controlHiderRunnable);
            hideControls();
        }
    }

    private void hideControls() {
        controlsHidden = true;
        shutterBtn.hide();
        settingsBtn.hide();
        // Hiding the controls also closes the settings and, through hideSettings, the crosshair
        // panel.
        hideSettings();
    }

    private void showControls() {
        controlsHidden = false;
        shutterBtn.show();
        settingsBtn.show();
        controlHider.postDelayed(controlHiderRunnable, CONTROL_VISIBLE_TIME);
    }

    private void showSettings() {
        settingsHidden = false;
        // While the settings are open, the settings button shows a cross icon.
        settingsBtn.setImageResource(R.drawable.cross);
        crosshairBtn.show();
        rotateBtn.show();
        debugBtn.show();
    }

    private void hideSettings() {
        settingsHidden = true;
        settingsBtn.setImageResource(R.drawable.settings);
        crosshairBtn.hide();
        rotateBtn.hide();
        debugBtn.hide();
        hideCrosshairSettings();
    }

    private void showCrosshairSettings() {
        crosshairSettingsHidden = false;
        // Slides the panel down from one panel height above its place to its resting position.
        ObjectAnimator animation = ObjectAnimator.ofFloat(crosshairSettings, "translationY", -crosshairSettings.getMeasuredHeight(), 0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
    }

    private void hideCrosshairSettings() {
        // The guard stops repeated hide calls from replaying the slide-up on a panel that is
        // already hidden.
        if (!crosshairSettingsHidden) {
            crosshairSettingsHidden = true;
            ObjectAnimator animation = ObjectAnimator.ofFloat(crosshairSettings, "translationY", 0, -crosshairSettings.getMeasuredHeight());
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.start();
        }
    }

    private void showDebug() {
        debugTextContainer.setVisibility(View.VISIBLE);
    }

    private void hideDebug() {
        debugTextContainer.setVisibility(View.GONE);
    }

    private void resizeAndTransform() {
        // A quarter turn swaps the video's width and height, so the ratio is inverted. For
        // example, 16:9 becomes 0.5625.
        if (cameraRotation == 90 || cameraRotation == 270) {
            setAspectRatio(1 / videoAspectRatio);
        } else {
            setAspectRatio(videoAspectRatio);
        }
    }

    /**
     * Update the aspect ratio when it has changed. Will perform scaling and rotation respecting the
     * device's current orientation and the camera rotation.
     * @param ar The new aspect ratio.
     */
    private void setAspectRatio(float ar) {
        // Uses the long and short sides of the root frame according to orientation, whatever order
        // the measured values come in.
        int maxWidth, maxHeight;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxHeight = Math.min(rootFrame.getMeasuredWidth(), rootFrame.getMeasuredHeight());
            maxWidth = Math.max(rootFrame.getMeasuredWidth(), rootFrame.getMeasuredHeight());
        } else {
            maxHeight = Math.max(rootFrame.getMeasuredWidth(), rootFrame.getMeasuredHeight());
            maxWidth = Math.min(rootFrame.getMeasuredWidth(), rootFrame.getMeasuredHeight());
        }
        // Landscape keeps the full short side as height and derives width, while portrait keeps
        // the full short side as width and derives height. For example, portrait 1080x1920 with
        // ratio 1.778 gives 1080x607.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxWidth = (int) (maxHeight * ar);
        } else {
            maxHeight = (int) (maxWidth / ar);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(maxWidth, maxHeight, Gravity.CENTER);
        videoFrame.setLayoutParams(layoutParams);
        setupMatrix(maxWidth, maxHeight, cameraRotation);
    }

    /**
     * Setup a transformation Matrix for the {@link android.view.TextureView} that rotates the
     * video by the given degrees while fitting it into the view.
     * @param rotation The camera rotation in degrees.
     */
    private void setupMatrix(int viewWidth, int viewHeight, int rotation) {
        Matrix m = new Matrix();
        RectF surfaceRect;
        if (rotation == 90 || rotation == 270) {
            // At a quarter turn, the unrotated content is viewHeight wide and viewWidth tall.
            surfaceRect = new RectF(0, 0, viewHeight, viewWidth);
        } else {
            surfaceRect = new RectF(0, 0, viewWidth, viewHeight);
        }

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF rotationRect = new RectF(viewRect);
        // Rotating the view rectangle about its centre gives the bounds the rotated content must
        // occupy.
        m.postRotate(rotation, rotationRect.centerX(), rotationRect.centerY());
        m.mapRect(viewRect);
        // Fits the content rectangle, centred, into those rotated bounds; mapRect then leaves
        // surfaceRect at its fitted position.
        m.setRectToRect(surfaceRect, viewRect, Matrix.ScaleToFit.CENTER);
        m.mapRect(surfaceRect);

        // The final matrix stretches the view onto the fitted rectangle and then turns it about
        // the view centre. For example, a 1080x1920 view at 90 degrees is squeezed into a centred
        // 1920x1080 box and rotated upright to fill the view.
        m.setRectToRect(rotationRect, surfaceRect, Matrix.ScaleToFit.FILL);
        m.postRotate(rotation, rotationRect.centerX(), rotationRect.centerY());
        textureView.setTransform(m);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        hasSurface = true;
        // A player built before the surface existed gets the surface now, and preparePlayer is
        // called again so it starts playing.
        if (player != null) {
            player.setSurface(surface);
            preparePlayer(true);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // The player is switched to the new Surface before the old one is released.
        Surface previousSurface = surface;
        surface = new Surface(surfaceTexture);
        hasSurface = true;
        if (player != null) {
            player.setSurface(surface);
        }
        previousSurface.release();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        hasSurface = false;
        surface.release();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait are recorded and re-laid out; any other orientation value
        // leaves the layout as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            resizeAndTransform();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
            resizeAndTransform();
        }
    }

    private void hideSystemUI() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        windowView.setSystemUiVisibility(flags);
    }

    private void showSystemUI() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        windowView.setSystemUiVisibility(flags);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Releasing makes the next onShown build a player for the new intent's URI.
        releasePlayer();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lifecycle follows onStart and onStop; at API 23 and below it
        // follows onResume and onPause.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            onShown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On newer APIs, onShown also runs here when no player exists, for example after
        // onNewIntent has released it.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            onShown();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
    }

    private void onShown() {
        Intent intent = getIntent();
        // The URI is read again each time, so a new intent takes effect.
        contentUri = intent.getData();
        activityInactive = false;
        if (player == null) {
            // When a permission request is outstanding, preparation waits for
            // onRequestPermissionsResult.
            if (!maybeRequestPermission()) {
                preparePlayer(true);
            }
        } else {
            player.setBackgrounded(false);
        }
        // Brings the Wi-Fi alert in line with any state change recorded while the activity was
        // hidden.
        if (disconnected) {
            displayWifiLostAlert();
        } else {
            dismissWifiLostAlert();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            onHidden();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            onHidden();
        }
    }

    private void onHidden() {
        // The player is released completely while hidden, and the inactive flag stops the Wi-Fi
        // receiver from rebuilding it.
        releasePlayer();
        activityInactive = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // Removes the pending watchdogs and any scheduled Wi-Fi dialog show.
        preparationHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(wifiStateReceiver);
    }

    // Permission request listener method

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only one permission is ever requested, so only the first result is checked. A denial
        // closes the activity.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            preparePlayer(true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.storage_permission_denied,
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // Internal methods

    @TargetApi(Build.VERSION_CODES.M)
    private boolean maybeRequestPermission() {
        // Returns true when a request was made, which tells onShown to defer preparation.
        if (requiresPermission(contentUri)) {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return true;
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requiresPermission(Uri uri) {
        // The permission is needed only on API 23 or higher, for a local file URI, and when it has
        // not already been granted.
        return Util.SDK_INT >= Build.VERSION_CODES.M
                && Util.isLocalFileUri(uri)
                && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

}
