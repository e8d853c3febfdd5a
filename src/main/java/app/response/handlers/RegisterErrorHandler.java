/*
 * Volley error listener for registration that hides the optional progress bar, shows "Server
 * Error" with the message in error_msg, and makes the button layout visible again with the ok
 * button enabled.
 */
package app.response.handlers;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.e2w.ptl.PhoneTimeLimitChild.R;

public class RegisterErrorHandler implements Response.ErrorListener {
    private final Context context;
    private final ProgressBar progressBar;
    private final View rootView;

    public RegisterErrorHandler(Context context, ProgressBar progressBar, View rootView) {
        this.context = context;
        this.progressBar = progressBar;
        this.rootView = rootView;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.getMessage();
        error.getMessage();

        ProgressBar progress = progressBar != null ? progressBar : null;
        View root = rootView;

        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        // Unlike the progress bar, rootView is used without a null check, so it must be non-null
        // and hold error_msg, btn_layout_reg and ok.
        TextView errorMsg = root.findViewById(R.id.error_msg);
        errorMsg.setText("Server Error " + error.getMessage());
        ((RelativeLayout) root.findViewById(R.id.btn_layout_reg)).setVisibility(View.VISIBLE);
        ((Button) root.findViewById(R.id.ok)).setEnabled(true);
        errorMsg.setVisibility(View.VISIBLE);
    }
}
