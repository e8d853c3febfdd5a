/*
 * Volley listener for the reply to an OTP check. A success status maps the reply to ResponseUtils
 * and saves its manager email id as MANAGER_ID through RestrictionRules. It then reads that id
 * back and asks TeamMemberApi for the manager's details, passing on the same views. A wrong OTP is
 * broadcast locally as wrongOTPEnteredByUser; any other error text is shown in red in statusText.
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
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.e2w.ptl.PhoneTimeLimitChild.R;
import com.e2w.ptl.PhoneTimeLimitChild.utils.ResponseUtils;

import org.json.JSONObject;

public class OtpResponseHandler implements Response.Listener {
    private final Context context;
    private final String key;
    private final TextView statusText;
    private final View rootView;
    private final ProgressBar progressBar;

    public OtpResponseHandler(Context context, String key, TextView statusText,
                             View rootView, ProgressBar progressBar) {
        this.context = context;
        this.key = key;
        this.statusText = statusText;
        this.rootView = rootView;
        this.progressBar = progressBar;
    }

    @Override
    public void onResponse(Object Response) {
        // The request must deliver a JSONObject; it is turned into text and parsed again by Gson
        // so its fields can be read as JsonElements.
        JSONObject response = (JSONObject) Response;
        response.toString();
        response.toString();

        try {
            Gson gson = new Gson();
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonElement = (JsonObject) jsonParser.parse(response.toString());
            String status = jsonElement.get("status").toString();

            if (status.contains("success")) {
                ResponseUtils obj = gson.fromJson(jsonElement, ResponseUtils.class);
                obj.toString();
                obj.getManageremailid();

                // Store manager ID
                RestrictionRules.savePreference("MANAGER_ID", context, obj.getManageremailid());

                // The id is read back from preferences rather than taken from obj, so the request
                // uses whatever savePreference stored.
                String managerId = RestrictionRules.getPreference("MANAGER_ID", context);
                TeamMemberApi.requestManagerDetails(managerId, statusText, rootView, progressBar, context);

            } else {
                String errorMessage = jsonElement.get("errorMessage").toString();

                // Matched by substring against the quoted JSON text, so a message such as "wrong
                // OTP entered" also takes this branch.
                if (errorMessage.contains("wrong OTP")) {
                    // Broadcast wrong OTP
                    progressBar.setVisibility(View.GONE);
                    TeamMemberApi.broadcastManager = LocalBroadcastManager.getInstance(context);
                    Intent i = new Intent("wrongOTPEnteredByUser");
                    i.putExtra("message", "wrong OTP");
                    TeamMemberApi.broadcastManager.sendBroadcast(i);
                } else {
                    // Other error
                    progressBar.setVisibility(View.GONE);
                    String color = Integer.toHexString(ContextCompat.getColor(context, R.color.colorred));
                    statusText.setTextColor(Color.parseColor("#" + color));
                    statusText.setText(errorMessage);
                }
            }

        } catch (Exception exp) {
            // Parse errors, a missing status or errorMessage, and exceptions thrown synchronously
            // by the manager request call all end here.
            exp.printStackTrace();
            progressBar.setVisibility(View.GONE);
            statusText.setText("Server Error " + exp.getMessage());
        }
    }
}
