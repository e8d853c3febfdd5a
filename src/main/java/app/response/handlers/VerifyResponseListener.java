/*
 * Turns the server's reply to device verification into either a local broadcast or a red error on
 * screen. The reply is parsed again with Gson, and its status field picks the branch.
 */
package app.response.handlers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.e2w.ptl.PhoneTimeLimitChild.R;

import org.json.JSONObject;

/**
 * Handles the reply to verifyteammemberdevice. On success it broadcasts
 * verifyDeviceResponseReceived, which opens the OTP screen; otherwise it shows the server's error
 * in red.
 */
public class VerifyResponseListener implements Response.Listener {
    private final Context context;
    private final ProgressBar progressBar;
    private final TextView statusText;

    public VerifyResponseListener(Context context, ProgressBar progressBar, TextView statusText) {
        this.context = context;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    @Override
    public void onResponse(Object Response) {
        // With the raw Listener type Volley passes an Object; a JsonObjectRequest delivers a
        // JSONObject, which is what the cast expects.
        JSONObject response = (JSONObject) Response;

        try {
            JsonObject jsonElement = (JsonObject) new JsonParser().parse(response.toString());
            // toString keeps the JSON quotes, so a status of success comes out as "\"success\"";
            // contains still matches it, as it matches any status holding that word.
            String status = jsonElement.get("status").toString();

            if (status.contains("success")) {
                TeamMemberApi.broadcastManager = LocalBroadcastManager.getInstance(context);
                Intent i = new Intent("verifyDeviceResponseReceived");
                i.putExtra("message", "successfullyVerified");
                TeamMemberApi.broadcastManager.sendBroadcast(i);
            } else {
                // The progress bar is hidden only on failure; on success it is left as it is.
                progressBar.setVisibility(View.GONE);
                // The colour resource goes to a hex string, prefixed with "#" and parsed back by
                // Color.parseColor.
                String color = Integer.toHexString(ContextCompat.getColor(context, R.color.colorred));
                statusText.setTextColor(Color.parseColor("#" + color));
                // getAsString gives the message without quotes; if errorMessage is missing, the
                // exception lands in the catch below after the progress bar is already hidden.
                statusText.setText(jsonElement.get("errorMessage").getAsString());
            }

        } catch (Exception exp) {
            // A missing status or a malformed reply is only printed; the screen shows nothing.
            exp.printStackTrace();
        }
    }
}
