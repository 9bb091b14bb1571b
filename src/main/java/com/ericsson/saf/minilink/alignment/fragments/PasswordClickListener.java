package com.ericsson.saf.minilink.alignment.fragments;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Keeps a handler to how the password popup button clicks act
 */

public abstract class PasswordClickListener implements
        DialogInterface.OnClickListener {
    /**
     * Filled by InputPassword with its password field. It stays null until that dialog is created.
     */
    public EditText pass = null;
    @Override
    public void onClick(DialogInterface dlg, int button) {}
}
