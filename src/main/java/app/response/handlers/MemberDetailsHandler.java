/*
 * Volley listener for a string reply carrying member details, sharing the MY_APP_PREFERENCE
 * preferences and TeamMemberApi's static broadcast manager. On a success status it stores the
 * memberdetails JSON as APPS_TIME_RULES and sets IS_APPS_RULES_SET. It then broadcasts a
 * battery-optimization check, sends MainService an update intent and, inside MainActivity,
 * switches to the main screen. Any other status shows the server's errorMessage in red in
 * statusText; an exception shows "Server Error" there instead.
 */
package app.response.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.e2w.ptl.PhoneTimeLimitChild.MainActivity;
import com.e2w.ptl.PhoneTimeLimitChild.MainService;
import com.e2w.ptl.PhoneTimeLimitChild.R;
import com.e2w.ptl.PhoneTimeLimitChild.utils.MemberDetails;

public class MemberDetailsHandler implements Response.Listener {
    private final Context context;
    private final ProgressBar progressBar;
    private final TextView statusText;

    public MemberDetailsHandler(Context context, ProgressBar progressBar,
                               TextView statusText) {
        this.context = context;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    @Override
    public void onResponse(Object Response) {
        // The request must deliver a String; any other type throws ClassCastException here, before
        // the try, so the catch below never sees it.
        String response = (String) Response;

        try {
            Gson gson = new Gson();
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonElement = (JsonObject) jsonParser.parse(response);
            // toString keeps the JSON quotes, e.g. "\"success\"", so the check below uses contains
            // rather than equals; a missing status gives null and a NullPointerException that the
            // catch handles.
            String status = jsonElement.get("status").toString();

            if (status.contains("success")) {
                MemberDetails memberDetails = gson.fromJson(
                    jsonElement.get("memberdetails"),
                    MemberDetails.class
                );

                // Stored as the JSON text of the memberdetails object, e.g. {"a":1}, not as the
                // parsed MemberDetails.
                String rules = jsonElement.get("memberdetails").toString();

                // Update shared preferences
                SharedPreferences.Editor ruleEditor = context
                    .getSharedPreferences("MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS)
                    .edit();
                // The mode matches the editor below. The rules
                // are written before IS_APPS_RULES_SET becomes true, so a reader that sees the
                // flag also finds them.
                ruleEditor.putString("APPS_TIME_RULES", rules);
                ruleEditor.apply();
                ruleEditor.commit();

                SharedPreferences.Editor checkEditor = context
                    .getSharedPreferences("MY_APP_PREFERENCE", Context.MODE_MULTI_PROCESS)
                    .edit();
                checkEditor.putBoolean("IS_APPS_RULES_SET", true);
                checkEditor.apply();
                checkEditor.commit();

                // Send broadcast
                TeamMemberApi.broadcastManager = LocalBroadcastManager.getInstance(context);
                // Only receivers registered with this in-process LocalBroadcastManager get the
                // intent.
                Intent batteryIntent = new Intent("checkIsBatteryOptimizationRequired");
                TeamMemberApi.broadcastManager.sendBroadcast(batteryIntent);

                // Update service
                Intent serviceIntent = new Intent(context, MainService.class);
                serviceIntent.setAction("ptl.PhoneTimeLimitChild.service");
                // startService delivers this intent to the service's onStartCommand even if the
                // service is already running, so the action and extra reach it each time.
                serviceIntent.putExtra("updatedValue", true);
                context.startService(serviceIntent);

                // Show main screen if MainActivity
                if (context instanceof MainActivity) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    ((MainActivity) context).showMainScreen();
                }

            } else {
                // getColor returns ARGB, so the hex text is eight digits, e.g. ffff0000 for opaque
                // red, which Color.parseColor reads as #AARRGGBB.
                String color = Integer.toHexString(ContextCompat.getColor(context, R.color.colorred));
                statusText.setTextColor(Color.parseColor("#" + color));
                // The message is shown with its JSON quotes, since toString is used rather than
                // getAsString.
                statusText.setText(jsonElement.get("errorMessage").toString());
                progressBar.setVisibility(View.GONE);
            }

        } catch (Exception exception) {
            // Where the caller passed a progress bar, it is hidden and the error shown instead.
            exception.printStackTrace();
            exception.getMessage();
            exception.getMessage();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                statusText.setText("Server Error " + exception.getMessage());
            }
        }
    }
}
