/*
 * Volley error listener that reports a failed request in the screen's error_msg text view as
 * "Server Error" followed by the error message, then hides the progress bar.
 */
package app.response.handlers;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.e2w.ptl.PhoneTimeLimitChild.R;

public class ErrorViewHandler implements Response.ErrorListener {
    private final Context context;
    private final View rootView;
    private final ProgressBar progressBar;

    public ErrorViewHandler(Context context, View rootView, ProgressBar progressBar) {
        this.context = context;
        this.rootView = rootView;
        this.progressBar = progressBar;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.getMessage();
        error.getMessage();

        // With no root view nothing is shown and the progress bar stays visible, because hiding it
        // is nested inside this check.
        if (rootView != null) {
            TextView errorMsg = rootView.findViewById(R.id.error_msg);
            errorMsg.setText("Server Error " + error.getMessage());

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
