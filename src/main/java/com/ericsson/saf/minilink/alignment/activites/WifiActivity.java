/*
 * Lets the user choose and join a Wi-Fi network, then opens the camera video stream in
 * PlayerActivity. One broadcast receiver feeds scan results, network state and Wi-Fi state into
 * handlers. These handlers dedupe and sort the network list and switch between five panels; each
 * show method hides all of them through setAllViewsGone before revealing one. Connecting and the
 * camera check run through WifiTasks, and NewInstance is called before every execute. Passwords
 * are kept in one preferences file keyed by SSID. A settings file holds the start-up Wi-Fi state,
 * which onDestroy reads to restore the device's Wi-Fi.
 */
package com.ericsson.saf.minilink.alignment.activites;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ericsson.saf.minilink.alignment.R;
import com.ericsson.saf.minilink.alignment.adapters.ScanResultAdapter;
import com.ericsson.saf.minilink.alignment.camera.CameraCommands;
import com.ericsson.saf.minilink.alignment.fragments.AppDescFragment;
import com.ericsson.saf.minilink.alignment.fragments.InputPassword;
import com.ericsson.saf.minilink.alignment.fragments.PasswordClickListener;
import com.ericsson.saf.minilink.alignment.player.VideoSource;
import com.ericsson.saf.minilink.alignment.util.Utils;
import com.ericsson.saf.minilink.alignment.util.WifiUtils;
import com.ericsson.saf.minilink.alignment.wifitasks.WifiTasks;
import com.google.android.exoplayer.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WifiActivity extends AppCompatActivity implements AppDescFragment.NoticeDialogListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Describes the stream that conBtn opens in PlayerActivity; built once in onCreate from
	 * CameraCommands.STREAM_URI.
	 */
	private VideoSource source;
	public static final int LOST_CONNECTION = 404;

	/**
	 * Raw results of the latest scan, replaced on each scan-results broadcast.
	 */
	private List<ScanResult> wifiList;
	/**
	 * Holds one entry per non-empty SSID, keeping the strongest reading, sorted strongest first.
	 * It is replaced rather than cleared, so the list view sees a new list only after
	 * buildWifiList wraps it in a new adapter.
	 */
	public List<ScanResult> filteredwifiList = new ArrayList<>();

	/**
	 * Maps an SSID, as the scan reports it, to its saved password; whether the key exists decides
	 * if tapping a network asks for a password.
	 */
	public SharedPreferences sharedPrefWifi;
	public SharedPreferences.Editor sharedPrefeditorWifi;
	private SharedPreferences.Editor sharedPrefeditorSettings;
	/**
	 * Holds the don't-show-at-startup flag as a "true"/"false" string, plus the Wi-Fi enabled
	 * state and SSID captured at start-up.
	 */
	private SharedPreferences sharedPrefSettings;
	public WifiManager wifiManager;
	public ConnectivityManager connManager;
	public WifiUtils wifiUtils;
	/**
	 * Only read in this class: while true, showConnected does not start another camera check.
	 */
	public boolean checkingIfGoPro;

	/**
	 * Last states seen by the receiver; a repeated broadcast with an unchanged state is ignored,
	 * so panels are not rebuilt for it.
	 */
	private int prevWifiState;
	private NetworkInfo.DetailedState prevNetworkState;

	private InputPassword passwordFragment;
	private AppDescFragment appdescpopup;

	/**
	 * The handler posts dialogDismissRunnable with a delay; the dialog's dismiss listener removes
	 * any pending post so that an old runnable cannot close a later showing.
	 */
	public Handler dialogHandler;
	public Runnable dialogDismissRunnable;
	private AppCompatButton disConBtn;
	private Button conBtn;

	private Button retrybtn;

	private RelativeLayout disconnectedView;
	private RelativeLayout connectedView;
	private LinearLayout scanResultsView;
	private LinearLayout scanEmptyView;
	public LinearLayout scanningView;

	private TextView mainText;
	public TextView disconnectedtext;
	private ListView listView;
	private ImageView appdescbutton;
	/**
	 * Network most recently tapped or picked for deletion; the password dialog's save callback
	 * reads its SSID, so it must be set before showPasswordDialog runs.
	 */
	private ScanResult lastselectedWifi = null;
	public FragmentManager fragmentManager;
	public AppCompatActivity context;


	// Progress dialog
	public ProgressDialog progressDialog;

	//swipeup listener
	private SwipeRefreshLayout swipeContainer;

	private WifiTasks wifiTasks;

	/**
	 * Orders by Utils.signalStrength, with object2 minus object1, so the stronger network sorts
	 * first. Collections.sort is stable, so networks with equal strength keep their scan order.
	 */
	public static Comparator<ScanResult> comparatorSignalLevel = new Comparator<ScanResult>()
	{
		@Override
		public int compare(ScanResult object1, ScanResult object2)
		{
			return Utils.signalStrength(object2.level) - Utils.signalStrength(object1.level);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = WifiActivity.this;

		//To set appbar icon
		ActionBar ab = getSupportActionBar();

		if (ab != null)
		{
			ab.setLogo(R.drawable.appbar_icon);
			ab.setDisplayUseLogoEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		//Set the statusbar background color
		if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// setStatusBarColor needs API 21, hence the version check; the translucent flag is
			// cleared so the chosen colour is drawn.
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(context,R.color.grey_40));
		}

		setContentView(R.layout.wifi_activity);

		wifiTasks = new WifiTasks(this);
		wifiUtils = new WifiUtils(this);
		mainText = (TextView) findViewById(R.id.tv1);
		listView = (ListView) findViewById(R.id.listViewWifi);
		connectedView = (RelativeLayout) findViewById(R.id.connectedView);
		scanResultsView = (LinearLayout) findViewById(R.id.scanResults);
		scanEmptyView = (LinearLayout) findViewById(R.id.scanEmpty);
		scanningView = (LinearLayout) findViewById(R.id.scanning);
		disconnectedView = (RelativeLayout) findViewById(R.id.disconnected);
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		disConBtn = (AppCompatButton) findViewById(R.id.disConBtn);
		conBtn = (Button) findViewById(R.id.conBtn);
		retrybtn = (Button) findViewById(R.id.retry_button);
		disconnectedtext = (TextView) findViewById(R.id.disconnectedtext);
		appdescpopup = new AppDescFragment();
		appdescbutton = (ImageView) findViewById(R.id.appdescbutton);
		fragmentManager = getSupportFragmentManager();

		// Mode 0 is MODE_PRIVATE; each editor is created once and reused for every later write.
		sharedPrefSettings = getSharedPreferences(getString(R.string.preference_settings), 0);
		sharedPrefeditorSettings = sharedPrefSettings.edit();

		sharedPrefWifi = getSharedPreferences(getString(R.string.preference_wifi), 0);
		sharedPrefeditorWifi = sharedPrefWifi.edit();

		// init progress dialog
		progressDialog = new ProgressDialog(context, R.style.NormalAlertDialog);
		// Not cancelable, so it stays until code closes it: the delayed runnable, setDisEnaView,
		// or the password dialog's cancel callback.
		progressDialog.setCancelable(false);


		dialogHandler = new Handler();
		dialogDismissRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		};

		// Removing the pending runnable on any dismiss stops it from closing the dialog the next
		// time it is shown.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				dialogHandler.removeCallbacks(dialogDismissRunnable);
			}
		});

		//Listener for the swipe up list view
		swipeContainer.setOnRefreshListener(this);

		swipeContainer.setColorSchemeResources(R.color.text_link_blue, R.color.full_gradient_000,
				R.color.full_gradient_025, R.color.full_gradient_075,
				R.color.full_gradient_100);

		// The receiver is also registered in onResume and removed in onPause.
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Register wifi scan receiver
		registerReceiver(WifiScanReceiver, CreateIntentFilter());

		// Hardcoded uri to the GoPro video stream
		source = new VideoSource("GoPro Stream", CameraCommands.STREAM_URI, 2);

		//Setup button actions
		if (conBtn != null)
		{
			conBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					//If Wifi is disabled then enable it
					wifiUtils.enableWifi();


					// getSSID returns the name wrapped in double quotes, so the quotes are
					// stripped before passing it on. Request code 1 makes onActivityResult rebuild
					// the list when the player returns.
					Intent intent = new Intent(getApplicationContext(), PlayerActivity.class)
							.setData(Uri.parse(source.uri)).putExtra("SSID", wifiManager.getConnectionInfo().getSSID().replace("\"", ""))
							.putExtra(PlayerActivity.CONTENT_ID_EXTRA, source.contentId)
							.putExtra(PlayerActivity.CONTENT_TYPE_EXTRA, source.type)
							.putExtra(PlayerActivity.PROVIDER_EXTRA, source.provider);

					startActivityForResult(intent, 1);
				}
			});
		}

		if (disConBtn != null)
		{
			disConBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Disables the current network by id; the network-state broadcast that follows
					// reaches setConDisView.
					wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
				}
			});
		}

		if (retrybtn != null)
		{
			retrybtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					wifiUtils.triggerWifiSearch();
				}
			});
		}

		// Show app description when the description button is clicked
		if (appdescbutton != null)
		{
			appdescbutton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// If the flag was never stored, getString returns null and parseBoolean(null)
					// gives false, so the dialog opens with the checkbox clear.
					showAppDescDialog(Boolean.parseBoolean(sharedPrefSettings.getString(getString(R.string.DontShowAtStartUp), null)));
				}
			});
		}

		//Shows dialog on app start up.
		if (!sharedPrefSettings.contains(getString(R.string.DontShowAtStartUp)))
		{
			showAppDescDialog(false);
		}
		else
		{
			// The flag is stored as a string by onDialogPositiveClick, so it is parsed back; the
			// dialog is shown at start-up unless it reads "true".
			Boolean bdontShow = Boolean.parseBoolean(sharedPrefSettings.getString(getString(R.string.DontShowAtStartUp), null));
			if (!bdontShow)
			{
				showAppDescDialog(false);
			}
		}

		//Save wifi state on application start-up
		sharedPrefeditorSettings.putBoolean(getString(R.string.WifiOnAppOpen), wifiManager.isWifiEnabled());
		sharedPrefeditorSettings.apply();

		if (wifiManager.isWifiEnabled())
		{
			// The SSID is recorded only when Wi-Fi is on. Otherwise the key stays absent, and
			// onDestroy switches Wi-Fi off.
			sharedPrefeditorSettings.putString(getString(R.string.SsidOnAppOpen), wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
			sharedPrefeditorSettings.apply();

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause()
	{
		// Paired with the registration in onResume, so broadcasts are not handled while the
		// activity is paused.
		unregisterReceiver(WifiScanReceiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		registerReceiver(WifiScanReceiver, CreateIntentFilter());
		// Wi-Fi is switched back on each time the activity returns to the foreground.
		if (!wifiManager.isWifiEnabled())
		{
			wifiUtils.enableWifi();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{

		String SsidOnAppOpen = sharedPrefSettings.getString(getString(R.string.SsidOnAppOpen), null);
		Boolean WifiOnAppOpen = sharedPrefSettings.getBoolean(getString(R.string.WifiOnAppOpen), true);

		//Restore the wifi state from application start-up
		if (!WifiOnAppOpen || SsidOnAppOpen == null || SsidOnAppOpen.equals("0x"))
		{
			// Taken when Wi-Fi was off at start-up, no SSID was recorded, or the SSID equals the
			// compared value: the device is disconnected and Wi-Fi turned off.
			wifiManager.disconnect();
			wifiManager.setWifiEnabled(false);
		}
		else
		{
			// Otherwise the app reconnects to the saved configuration whose unquoted SSID matches
			// the recorded one. If no configuration matches, or the list is null, nothing is
			// changed.
			List<WifiConfiguration> lstWifiConfiguration = wifiManager.getConfiguredNetworks();
			if (lstWifiConfiguration != null)
			{
				for (WifiConfiguration wifiConfig : lstWifiConfiguration)
				{
					if (wifiConfig.SSID == null)
					{
						continue;
					}
					if (wifiConfig.SSID.replace("\"", "").equals(SsidOnAppOpen))
					{
						wifiManager.disconnect();
						wifiManager.enableNetwork(wifiConfig.networkId, true);
						break;
					}
				}
			}
		}

		// The start-up keys are cleared so the next launch records fresh values.
		sharedPrefeditorSettings.remove(getString(R.string.WifiOnAppOpen));
		sharedPrefeditorSettings.remove(getString(R.string.SsidOnAppOpen));
		sharedPrefeditorSettings.apply();

		if (Util.SDK_INT >= Build.VERSION_CODES.M)
		{
			// bindProcessToNetwork exists from API 23; passing null removes any network this
			// process was bound to.
			connManager.bindProcessToNetwork(null);
		}

		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDialogPositiveClick(AppDescFragment dialog, Boolean bdontShow)
	{
		// Writes only when the flag is missing or differs from the dialog's choice, which avoids
		// needless preference writes.
		if (!sharedPrefSettings.contains(getString(R.string.DontShowAtStartUp)) || (Boolean.parseBoolean(sharedPrefSettings.getString(getString(R.string.DontShowAtStartUp), null)) != bdontShow))
		{
			sharedPrefeditorSettings.putString(getString(R.string.DontShowAtStartUp), bdontShow.toString());
			sharedPrefeditorSettings.apply();

		}
	}

	/**
	 * Registered for the three actions from CreateIntentFilter; each branch handles one of them.
	 */
	private final BroadcastReceiver WifiScanReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				wifiList = wifiManager.getScanResults();
				filteredwifiList = new ArrayList<ScanResult>();
				boolean inList = false;
				int i = 0, i2 = 0;

				if (wifiList == null)
				{
					return;
				}

				// Example: the scan gives A at -70, B at -60, A at -50 and a hidden "" network.
				// A(-70) and B are added, then A(-50) replaces A(-70) by removal and append,
				// giving [B, A(-50)]. The hidden entry is skipped.
				for (i = 0; i < wifiList.size(); i++)
				{
					for (i2 = 0; i2 < filteredwifiList.size(); i2++)
					{
						// SSIDs are compared raw here, but the empty check below strips quotes, so
						// a name made only of quote characters is also dropped.
						if (wifiList.get(i).SSID.equals(filteredwifiList.get(i2).SSID))
						{
							inList = true;
							if (wifiList.get(i).level > filteredwifiList.get(i2).level)
							{
								filteredwifiList.remove(i2);
								filteredwifiList.add(wifiList.get(i));
							}
						}
					}
					if (!inList && !wifiList.get(i).SSID.replace("\"", "").equals(""))
					{
						filteredwifiList.add(wifiList.get(i));
					}
					inList = false;
				}
				// Sorting happens after deduplication, because replaced entries are appended out
				// of order.
				Collections.sort(filteredwifiList, comparatorSignalLevel);
				swipeContainer.setRefreshing(false);

				buildWifiList();

				// The panel switches to the list only when scanning was on screen; otherwise, for
				// example while the connected panel shows, only the adapter is refreshed.
				if (scanningView.getVisibility() == LinearLayout.VISIBLE)
				{
					showWifiList();
				}

			}
			else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// prevNetworkState starts as null, so the first network-state broadcast is always
				// handled.
				NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
				if (!detailedState.equals(prevNetworkState))
				{
					prevNetworkState = detailedState;
					setConDisView(detailedState);
				}
			}
			else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				int wifiState = wifiManager.getWifiState();
				if (wifiState != prevWifiState)
				{
					prevWifiState = wifiState;
					setDisEnaView(wifiState);
				}

			}
		}
	};

	/**
	 * Maps a network DetailedState to dialog text and panel changes. Intermediate states such as
	 * CONNECTING or OBTAINING_IPADDR only update the progress message.
	 */
	public void setConDisView(NetworkInfo.DetailedState state)
	{


		if (!state.equals(NetworkInfo.DetailedState.VERIFYING_POOR_LINK) && !state.equals(NetworkInfo.DetailedState.SCANNING) && !state.equals(NetworkInfo.DetailedState.DISCONNECTED) && !state.equals(NetworkInfo.DetailedState.CONNECTED))
		{
			progressDialog.setMessage(wifiUtils.convertDetailedStateToReadableString(state));
		}
		else if (!state.equals(NetworkInfo.DetailedState.VERIFYING_POOR_LINK) && !state.equals(NetworkInfo.DetailedState.SCANNING) && !state.equals(NetworkInfo.DetailedState.DISCONNECTED) && !state.equals(NetworkInfo.DetailedState.CONNECTED))
		{
			progressDialog.setMessage(wifiUtils.convertDetailedStateToReadableString(state));
			dialogHandler.postDelayed(dialogDismissRunnable, 2000);
		}

		// CONNECTED starts the camera check rather than showing the connected panel directly.
		if (state.equals(NetworkInfo.DetailedState.CONNECTED))
		{
			showConnected();
		}
		else if (state.equals(NetworkInfo.DetailedState.DISCONNECTED) && scanResultsView.getVisibility() != LinearLayout.VISIBLE)
		{
			// A disconnect while the list is hidden starts a new search; if the list is already
			// visible, it is left as it is.
			wifiUtils.triggerWifiSearch();
		}
		else if (state.equals(NetworkInfo.DetailedState.SCANNING))
		{
			showScanningView();
		}
	}

	/**
	 * Maps a WifiManager state to the disconnected panel. While it is showing, the password and
	 * progress dialogs are closed, and the panel is left only once Wi-Fi is enabled.
	 */
	public void setDisEnaView(int state)
	{

		//Sets Enable and Disable
		if ((state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLED) && disconnectedView.getVisibility() == ListView.GONE)
		{
			// Runs only when the disconnected panel is not already up, so repeated disabling
			// states do not redo this work.
			setAllViewsGone();

			if (passwordFragment != null)
			{
				passwordFragment.dismiss();
			}

			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			disconnectedView.setVisibility(View.VISIBLE);
		}

		// Leaves the disconnected panel only when Wi-Fi is enabled and neither the scanning panel
		// nor the connected panel is showing, then starts a search.
		if (state == WifiManager.WIFI_STATE_ENABLED && disconnectedView.getVisibility() == ListView.VISIBLE &&
				scanningView.getVisibility() == LinearLayout.GONE &&
				connectedView.getVisibility() == RelativeLayout.GONE)
		{
			disconnectedView.setVisibility(View.GONE);
			wifiUtils.triggerWifiSearch();
		}
	}


	@Override
	public void onRefresh()
	{
		// Reset the filtered wifi list before a new scan
		filteredwifiList = new ArrayList<ScanResult>();
		// The receiver rebuilds the adapter when results arrive; until then the list view keeps
		// showing the old list.
		wifiManager.startScan();
	}

	public void showProgressDialog()
	{
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
	}

	public void showAppDescDialog(Boolean bdontShow)
	{
		// A new fragment is built for each call so that it carries the current flag in its
		// arguments.
		appdescpopup = new AppDescFragment();
		Bundle bundleDontShow = new Bundle();
		bundleDontShow.putBoolean(getString(R.string.DontShowAtStartUp), bdontShow);
		appdescpopup.setArguments(bundleDontShow);
		appdescpopup.show(fragmentManager, "PasswordInput");
	}

	// Shows the password input dialog
	public void showPasswordDialog()
	{
		// The first listener saves the password and connects; the second only closes the progress
		// dialog.
		passwordFragment = new InputPassword();
		passwordFragment.setCallbacks(
				new PasswordClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Save and connect
						sharedPrefeditorWifi.putString(lastselectedWifi.SSID, pass.getText().toString());
						// commit writes synchronously, so the password is stored before the
						// connect task starts.
						sharedPrefeditorWifi.commit();
						wifiTasks.NewInstance();
						wifiTasks.wifiConnect.execute(new String[]{lastselectedWifi.SSID, pass.getText().toString()});
					}
				},
				new PasswordClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						progressDialog.dismiss();
					}
				}
		);
		passwordFragment.show(fragmentManager, "PasswordInput");
	}

	// Sets all the mainViews Top mainViews content Gone, this is then set to View when displayed.
	public void setAllViewsGone()
	{
		// Hides all five panels; each show method calls this first, so only one panel is visible
		// at a time.
		connectedView.setVisibility(RelativeLayout.GONE);
		scanResultsView.setVisibility(LinearLayout.GONE);
		scanEmptyView.setVisibility(LinearLayout.GONE);
		scanningView.setVisibility(LinearLayout.GONE);
		disconnectedView.setVisibility(RelativeLayout.GONE);

	}

	public void showConnectedView()
	{
		setAllViewsGone();
		// The SSID is HTML-encoded so that characters in a network name are not read as markup by
		// Html.fromHtml.
		mainText.setText(Html.fromHtml(getString(R.string.Wifi_Connected_Confirmation1) + "<b>" + TextUtils.htmlEncode(wifiManager.getConnectionInfo().getSSID().replace("\"", "")) + "</b><br/>" + getString(R.string.Wifi_Connected_Confirmation2)));
		connectedView.setVisibility(RelativeLayout.VISIBLE);
	}

	public void showScanningView()
	{
		setAllViewsGone();
		scanningView.setVisibility(LinearLayout.VISIBLE);

	}

	public void showConnected()
	{
		// The SSID, without its quotes, goes to checkIfGoproTask under the SelectedWifiSSID key,
		// and the progress dialog is shown while the check runs.
		if (!checkingIfGoPro)
		{
			// Check whether the connected wifi belongs to a GoPro
			HashMap<String, Object> params = new HashMap<>();
			String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
			params.put(getString(R.string.SelectedWifiSSID), ssid);
			showProgressDialog();
			wifiUtils.isConnectedToAWifi("");
			wifiTasks.NewInstance();
			wifiTasks.checkIfGoproTask.execute(params);
		}

	}

	public void showWifiList()
	{
		setAllViewsGone();
		// With no networks, the empty panel shows instead of an empty list.
		if (filteredwifiList.size() > 0)
		{
			buildWifiList();
			scanResultsView.setVisibility(LinearLayout.VISIBLE);
		}
		else
		{
			scanEmptyView.setVisibility(LinearLayout.VISIBLE);
		}

	}

	public void buildWifiList()
	{
		// A new adapter is built on each call, so changes to filteredwifiList or to saved
		// passwords appear only after this call.
		ArrayAdapter<ScanResult> adapter = new ScanResultAdapter(this, filteredwifiList, sharedPrefWifi);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
			{
				lastselectedWifi = (ScanResult) listView.getItemAtPosition(position);

				// A network with no saved password opens the password dialog; one with a saved
				// password connects straight away with it.
				if (!sharedPrefWifi.contains(lastselectedWifi.SSID))
				{
					showPasswordDialog();
				}
				else
				{
					String password = sharedPrefWifi.getString(lastselectedWifi.SSID, null);

					wifiTasks.NewInstance();
					wifiTasks.wifiConnect.execute(new String[]{lastselectedWifi.SSID, password});

				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(final AdapterView<?> arg0, View v, final int pos, long id)
			{
				final ScanResult selectedwifi = (ScanResult) listView.getItemAtPosition(pos);
				// Long press offers deletion only for networks with a saved password. Returning
				// true consumes the press, so the normal click does not also fire.
				if (sharedPrefWifi.contains(selectedwifi.SSID))
				{
					DeleteWifi(pos).show();
				}
				return true;
			}
		});


	}

	private AlertDialog DeleteWifi(final int pos)
	{
		return new AlertDialog.Builder(this)
				.setTitle("Delete")
				.setMessage("Do you want to delete this Wifi password?")
				.setIcon(R.drawable.delete)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The item is read again at the time of the click, and lastselectedWifi is
						// updated to it.
						lastselectedWifi = (ScanResult) listView.getItemAtPosition(pos);
						sharedPrefeditorWifi.remove(lastselectedWifi.SSID);
						sharedPrefeditorWifi.apply();
						// The list is rebuilt so the adapter reflects the removed password.
						buildWifiList();

						dialog.dismiss();

					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.create();
	}

	//To create intent filter for wifi connectivity
	public IntentFilter CreateIntentFilter()
	{
		// These three actions are exactly the ones the receiver's branches handle.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		return intentFilter;
	}

	//Rebuild the wifi list when the player activity ends.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The list is rebuilt on every return, whatever the request and result codes.
		buildWifiList();
	}

}
