/*
 * Volley error listener that keeps a Context and reads the error's message on a failed request,
 * but shows nothing to the user.
 */
package app.response.handlers;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorLogHandler implements Response.ErrorListener {
    private final Context context;

    public ErrorLogHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.getMessage();
        error.getMessage();
    }
}
