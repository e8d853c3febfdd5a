/*
 * Handles a press of the authentication dialog's submit button. After a connectivity check it
 * either reports an empty key, or hides the key field and buttons, shows the activity's progress
 * bar and sets the activity's isRequesting flag. It reaches every view and all state through the
 * wrapped AuthDialogShowListener.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import android.view.View;
import android.widget.Toast;

import app.timelimit.NetworkUtils;

public class AuthSubmitClickListener implements View.OnClickListener {
    public final AuthDialogShowListener listener;

    public AuthSubmitClickListener(AuthDialogShowListener mListener) {
        this.listener = mListener;
    }

    @Override
    public void onClick(View view) {
        // Only network types 1 and 2 pass; any other value shows a toast and leaves the form as it
        // is.
        if (!(NetworkUtils.getNetworkType(this.listener.mainActivity.hostActivity) == 1 || NetworkUtils.getNetworkType(this.listener.mainActivity.hostActivity) == 2)) {
            Toast.makeText(this.listener.mainActivity.hostActivity, "No Internet Connection", Toast.LENGTH_LONG).show();
            return;
        }
        // Presses made while isRequesting is true change nothing.
        if (!this.listener.mainActivity.isRequesting) {
            this.listener.messageView.setText("Requesting ....");
            if (this.listener.keyView.getText().toString().equals("")) {
                this.listener.messageView.setText("Fields can't be empty");
                this.listener.mainActivity.isRequesting = false;
            } else {
                this.listener.submitButton.setEnabled(false);
                this.listener.mainActivity.isRequesting = true;
                this.listener.mainActivity.progressBar.setVisibility(View.VISIBLE);
                this.listener.buttonLayout.setVisibility(8);
                this.listener.keyView.setVisibility(8);
            }
            this.listener.keyView.getText().toString();
        }
    }
}
