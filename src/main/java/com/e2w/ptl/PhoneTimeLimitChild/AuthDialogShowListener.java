/*
 * When the authentication dialog appears, sets the submit button's starting state and attaches
 * AuthSubmitClickListener, which reads the activity and the dialog views through this object's
 * public fields.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AuthDialogShowListener implements DialogInterface.OnShowListener {
    public final LinearLayout buttonLayout;
    public final EditText keyView;
    public final MainActivity mainActivity;
    public final TextView messageView;
    public final Button submitButton;

    public AuthDialogShowListener(MainActivity activity, Button submitButton, EditText keyView, LinearLayout buttonLayout, TextView messageView) {
        this.mainActivity = activity;
        this.submitButton = submitButton;
        this.keyView = keyView;
        this.buttonLayout = buttonLayout;
        this.messageView = messageView;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The button starts disabled unless this is a block screen; otherwise the key field's text
        // watcher in MainActivity enables it once the key reaches 24 characters.
        this.submitButton.setEnabled(false);
        if (this.mainActivity.isBlockScreen) {
            this.submitButton.setEnabled(true);
        }
        this.submitButton.setOnClickListener(new AuthSubmitClickListener(this));
    }
}
