package com.ericsson.saf.minilink.alignment.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.ericsson.saf.minilink.alignment.R;

/**
 * Popup to input password of wifi SSID
 */
public class InputPassword extends AppCompatDialogFragment {
    private PasswordClickListener submit;
    private PasswordClickListener cancel;
    public EditText passEditText;
    private View view;

    /**
     * Must be called before the dialog is created, because onCreateDialog uses submit directly.
     */
    public void setCallbacks(PasswordClickListener pos,
                             PasswordClickListener neg) {
        this.submit = pos;
        this.cancel = neg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle bundle) {
        super.onCreateView(inflater, parent, bundle);
        // Opens the keyboard together with the dialog so the password can be typed at once.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return this.view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        this.view = inflater.inflate(R.layout.wifi_popup, null);
        this.passEditText = (EditText) view.findViewById(R.id.popuppassword);
        // Gives the submit listener the field, so it can read the typed password when clicked.
        submit.pass = this.passEditText;
        passEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    submit.onClick(getDialog(), 0);
                    // Consuming the key-down keeps Enter from reaching the text field. Key-up
                    // events fall through.
                    return true;
                }
                return false;
            }
        });
        builder.setView(view)
                .setTitle(getString(R.string.enter_wifi_password))
                .setPositiveButton(R.string.connect, submit)
                .setNegativeButton(R.string.cancel, cancel);
        return builder.create();
    }
}
