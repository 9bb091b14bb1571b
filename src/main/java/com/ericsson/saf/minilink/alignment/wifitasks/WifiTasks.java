package com.ericsson.saf.minilink.alignment.wifitasks;

import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.ericsson.saf.minilink.alignment.R;
import com.ericsson.saf.minilink.alignment.activites.WifiActivity;
import com.ericsson.saf.minilink.alignment.camera.CameraCommands;
import com.ericsson.saf.minilink.alignment.camera.CameraResponse;
import com.ericsson.saf.minilink.alignment.fragments.InputPassword;
import com.ericsson.saf.minilink.alignment.fragments.PasswordClickListener;
import com.ericsson.saf.minilink.alignment.util.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

//Class for handling wifi connecting and communication with the camera
public class WifiTasks {
    public AppCompatActivity context;
    private WifiActivity wifiActivity;
    public WifiConnect wifiConnect;
    public CheckIfGoproTask checkIfGoproTask;

    //If things fail this is the number of times we'll try to run it
    public int SLEEP_TIME = 2000;
    public int RETRIES = 2;
    public int WAKE_RETRIES = 4;

    public WifiTasks(WifiActivity wifiActivity){
        this.wifiActivity = wifiActivity;
        context = wifiActivity.context;
        wifiConnect = new WifiConnect();
        checkIfGoproTask = new CheckIfGoproTask();
    }

    //Need to create new instances, as an AsyncTask can only be executed once.
    public void NewInstance(){
        wifiConnect = new WifiConnect();
        checkIfGoproTask = new CheckIfGoproTask();
    }

    //Uses the stored password for the current network, or asks for one if none is stored
    public void getPassAndWakeGopro(Boolean firstTry){
        final String currentSSID = wifiActivity.wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        String password = wifiActivity.sharedPrefWifi.getString(currentSSID, null);

        final WakeGoproTask wakeTask = new WakeGoproTask();
        if(password == null) {
            InputPassword passwordFragment = new InputPassword();
            passwordFragment.setCallbacks(new PasswordClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   wakeTask.execute(pass.getText().toString());
                                               }
                                           },
                    new PasswordClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wifiActivity.buildWifiList();
                            wifiActivity.progressDialog.setMessage(context.getString(R.string.Wifi_Not_GoPro));
                            //Sleep, then dismiss
                            wifiActivity.dialogHandler.postDelayed(wifiActivity.dialogDismissRunnable, 4000);
                        }
                    });
            passwordFragment.show(wifiActivity.fragmentManager, "PasswordInput");

        }
        else{
            wakeTask.execute(password);
        }
    }

    //Task for waking gopro and populating view with connected view if so
    public class WakeGoproTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            wifiActivity.checkingIfGoPro = true;
            wifiActivity.progressDialog.setMessage(context.getString(R.string.turning_camera_on));
        }

        @Override
        protected Integer doInBackground(String... params) {
            String currentSSID = wifiActivity.wifiManager.getConnectionInfo().getSSID().replace("\"", "");
            //TODO: Hash this
            wifiActivity.sharedPrefeditorWifi.putString(currentSSID, params[0]);
            wifiActivity.sharedPrefeditorWifi.commit();
            CameraResponse response = null;
            for (int tries = 0; tries < WAKE_RETRIES; tries++) {
                try {
                    response = Utils.getUrl(String.format(CameraCommands.CAMERA_ON, URLEncoder.encode(params[0], "UTF-8")));
                } catch (Exception e) {
                    //On failure we fall through to trying again.
                }

                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (Exception e) {
                }
                if (response != null)
                    return response.code;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer code) {
            wifiActivity.checkingIfGoPro = false;
            if (code == CameraCommands.SUCCESSFUL) {
                HashMap<String, Object> params = new HashMap<>();
                String ssid = wifiActivity.wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                params.put(wifiActivity.getString(R.string.SelectedWifiSSID), ssid);
                params.put(wifiActivity.getString(R.string.VerifiedGoPro), true);
                wifiActivity.progressDialog.setMessage(context.getString(R.string.Camera_turned_on));
                //Bit silly, but now command camera to check again
                new CheckIfGoproTask().execute(params);
            } else {
                //Could be a bad password, so forget it and ask again
                String currentSSID = wifiActivity.wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                wifiActivity.sharedPrefeditorWifi.remove(currentSSID);
                wifiActivity.sharedPrefeditorWifi.commit();
                getPassAndWakeGopro(false);

            }
        }
    }

    //Task for checking if we are connected to GoPro
    public class CheckIfGoproTask extends AsyncTask<HashMap, Void, Integer> {
        @Override
        protected void onPreExecute() {
            wifiActivity.checkingIfGoPro = true;
            wifiActivity.progressDialog.setMessage(context.getString(R.string.Wifi_Dialog_Gopro_Checking));
        }

        @Override
        protected Integer doInBackground(HashMap... params) {
            CameraResponse response = null;
            for (int tries = 0; tries < RETRIES; tries++) {
                try {
                    response = Utils.getUrl(CameraCommands.CV_BIN);
                } catch (Exception e){
                    //response is already null, so we'll fall through to try again.
                }
                if(response != null)
                    return response.code;
                try {
                    Thread.sleep(SLEEP_TIME);
                }
                catch (Exception e) {
                }
            }
            //If we haven't gotten one already, return -1
            return -1;
        }

        @Override
        protected void onPostExecute(Integer code) {
            //We are done checking
            wifiActivity.checkingIfGoPro = false;
            //See if we are gonna connect
            if (code == CameraCommands.SUCCESSFUL) {
                wifiActivity.progressDialog.dismiss();
                wifiActivity.showConnectedView();
            }
            else if (code == CameraCommands.COMMAND_FAILED){
                getPassAndWakeGopro(true);
            }
            else {
                wifiActivity.wifiManager.disableNetwork(wifiActivity.wifiManager.getConnectionInfo().getNetworkId());
                wifiActivity.progressDialog.setMessage(context.getString(R.string.Wifi_Not_GoPro));
                //Sleep, then dismiss
                wifiActivity.dialogHandler.postDelayed(wifiActivity.dialogDismissRunnable,4000);
            }
        }
    }

    //AsyncTask for trying to connect to user selected networks.
    //Takes password for optional second param
    public class WifiConnect extends AsyncTask<String, Void, HashMap> {
        private Boolean verifiedGoPro = false;

        @Override
        protected void onPreExecute() {
            wifiActivity.progressDialog.setMessage(wifiActivity.context.getString(R.string.Wifi_Dialog_Connecting));
            wifiActivity.showProgressDialog();
        }

        @Override
        protected HashMap doInBackground(String... params) {
            publishProgress();
            String selectedWifiSSID = params[0];
            String pass = null;
            List<WifiConfiguration> list = wifiActivity.wifiManager.getConfiguredNetworks();
            HashMap<String, Object> results = new HashMap<>();

            //If we have password, we must be in prompt password
            if (params.length > 1) {
                //We must have a pass if two params
                pass = params[1];
                //try to remove the already added SSID
                for (WifiConfiguration config : list) {
                    if (config.SSID != null && config.SSID.equals("\"" + selectedWifiSSID + "\"")) {
                        wifiActivity.wifiManager.disconnect();
                        wifiActivity.wifiManager.removeNetwork(config.networkId);
                        break;
                    }
                }
                //Add the new SSID
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = "\"" + selectedWifiSSID + "\"";
                conf.preSharedKey = "\"" + pass + "\"";
                int id = wifiActivity.wifiManager.addNetwork(conf);
                if (id != -1) {
                    if (!wifiActivity.wifiManager.enableNetwork(id, true)) {
                        results.put(context.getString(R.string.GoProError), context.getString(R.string.Wifi_Dialog_Couldnt_Connect));
                    }
                }
                //we couldn't add network
                else {
                    results.put(context.getString(R.string.GoProError), context.getString(R.string.Wifi_Dialog_Couldnt_Connect));
                }
                wifiActivity.sharedPrefeditorWifi.putString(selectedWifiSSID, pass);
            }
            //Not prompt password, we already have pass
            else {
                //See if we can simply enable network
                for (WifiConfiguration config : list) {
                    if (config.SSID != null && config.SSID.equals("\"" + selectedWifiSSID + "\"")) {
                        wifiActivity.wifiManager.disconnect();
                        wifiActivity.wifiManager.enableNetwork(config.networkId, true);
                        break;
                    }
                }
                pass = wifiActivity.sharedPrefWifi.getString(selectedWifiSSID, null);
            }
            //Whatever the password is
            results.put(context.getString(R.string.SelectedWifiSSID), selectedWifiSSID);
            if (pass != null) {
                results.put(context.getString(R.string.GoProPassword), pass);
                results.put(context.getString(R.string.VerifiedGoPro), verifiedGoPro);
            }
            return results;
        }

        @Override
        protected void onPostExecute(HashMap results) {
            String error = (String) results.get(context.getString(R.string.GoProError));
            if (error != null) {
                wifiActivity.progressDialog.setMessage(context.getString(R.string.Wifi_Dialog_Couldnt_Connect));
                //Sleep, then dismiss
                wifiActivity.dialogHandler.postDelayed(wifiActivity.dialogDismissRunnable,2500);
                // remove the saved password because connecting failed
                wifiActivity.sharedPrefeditorWifi.remove((String) results.get(context.getString(R.string.SelectedWifiSSID)));
                wifiActivity.sharedPrefeditorWifi.apply();
            }
        }
    }
}
