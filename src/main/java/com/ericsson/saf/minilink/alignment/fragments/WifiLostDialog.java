/*
 * Builds a buttonless alert telling the user the Wi-Fi link was lost, and passes the cancel event
 * on to a listener supplied by the host. setOnCanceledListener must be called before the dialog
 * can be cancelled, because onCancel calls that listener with no null check.
 */
package com.ericsson.saf.minilink.alignment.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ericsson.saf.minilink.alignment.R;

/**
 * Used if the wifi connection is lost and needs to inform user
 */
public class WifiLostDialog extends AppCompatDialogFragment {

    private View view;
    private DialogInterface.OnCancelListener onCanceledListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle bundle) {
        super.onCreateView(inflater, parent, bundle);
        return this.view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        this.view = inflater.inflate(R.layout.wifi_popup, null);
        // This second builder, with the NormalAlertDialog style, is the one that creates the
        // returned dialog; it sets only a title and a message.
        builder = new AlertDialog.Builder(getActivity(),R.style.NormalAlertDialog);

        builder.setTitle(getString(R.string.No_Wifi));
        builder.setMessage(getString(R.string.Wifi_Lost_Message));

        AlertDialog dialog = builder.create();
        // Without buttons, and with outside touches ignored, the dialog can only be closed by
        // cancelling it, for example with the back key, or by code.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The host listener runs first, and the fragment's own cancel handling runs after it.
        this.onCanceledListener.onCancel(dialog);
        super.onCancel(dialog);
    }

    public void setOnCanceledListener(DialogInterface.OnCancelListener onCanceledListener) {
        this.onCanceledListener = onCanceledListener;
    }
}
