package com.ericsson.saf.minilink.alignment.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.ericsson.saf.minilink.alignment.R;

/**
 * Description about the who, what, when, where, and why
 * with the app. Has a don't show again option
 */
public class AppDescFragment extends AppCompatDialogFragment {
    private View view;
    private Button appdescclosebtn;
    private Boolean dontShowAtStartUpbool = false;
    private CheckBox dontShowAtStartUp;
    /**
     * Set in onAttach. The host activity must implement NoticeDialogListener.
     */
    NoticeDialogListener mListener;

    public interface NoticeDialogListener {
        void onDialogPositiveClick(AppDescFragment myDialogFragment, Boolean dontShowAtStartUpbool);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle bundle) {
        // getDialog() is non-null here because onCreateDialog has already run. The view returned
        // is the one built there.
        super.onCreateView(inflater, parent, bundle);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return this.view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown. A missing key reads as false.
        dontShowAtStartUpbool = (getArguments().getBoolean("dontShowAtStartUp"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the dialog supplies the container.
        this.view = inflater.inflate(R.layout.app_desc, null);
        builder.setView(this.view);
        dontShowAtStartUp = (CheckBox) view.findViewById(R.id.chk);
        if (dontShowAtStartUpbool)
            dontShowAtStartUp.setChecked(true);
        appdescclosebtn = (Button) view.findViewById(R.id.appdescclosebtn);
        appdescclosebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the positive button event back to the host activity
                mListener.onDialogPositiveClick(AppDescFragment.this, dontShowAtStartUp.isChecked());
                dismiss();
            }
        });
        return builder.create();
    }


    /**
     * Casting at attach time makes a host without the callback fail before the close button is
     * ever pressed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

}
