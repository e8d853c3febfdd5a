/*
 * Volley listener that shows a request's outcome in the rootView message area. It first titles msg
 * "Request Status" and makes msg_body visible. On a success status it fills msg_body with the
 * server's successMessage in green; on any other status it shows errorid and errorMessage in red.
 * A parse failure shows "Error Found" in red. Each path hides the progress bar and block_show_btn.
 */
package app.response.handlers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.e2w.ptl.PhoneTimeLimitChild.R;
import com.e2w.ptl.PhoneTimeLimitChild.utils.ResponseUtils;

import org.json.JSONObject;

public class RequestStatusHandler implements Response.Listener {
    private final View rootView;
    private final Context context;
    private final ProgressBar progressBar;

    public RequestStatusHandler(View rootView, Context context, ProgressBar progressBar) {
        this.rootView = rootView;
        this.context = context;
        this.progressBar = progressBar;
    }

    @Override
    public void onResponse(Object Response) {
        // The title and body are set before parsing, so they appear even when the reply cannot be
        // read.
        JSONObject response = (JSONObject) Response;
        ((TextView) rootView.findViewById(R.id.msg)).setText("Request Status");
        rootView.findViewById(R.id.msg_body).setVisibility(View.VISIBLE);

        try {
            Gson gson = new Gson();
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonElement = (JsonObject) jsonParser.parse(response.toString());
            // contains is used because toString keeps the JSON quotes around the status value.
            String status = jsonElement.get("status").toString();

            if (status.contains("success")) {
                ResponseUtils obj = gson.fromJson(jsonElement, ResponseUtils.class);
                String color = Integer.toHexString(ContextCompat.getColor(context, R.color.colormediumseagreen));
                ((TextView) rootView.findViewById(R.id.msg_body)).setTextColor(Color.parseColor("#" + color));
                ((TextView) rootView.findViewById(R.id.msg_body)).setText("" + jsonElement.get("successMessage"));
                progressBar.setVisibility(View.GONE);
                ((Button) rootView.findViewById(R.id.block_show_btn)).setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                ((Button) rootView.findViewById(R.id.block_show_btn)).setVisibility(View.GONE);
                // Below, each element is printed as JSON, so errorid 12 with errorMessage Denied
                // reads 12 "Denied".
                String color = Integer.toHexString(ContextCompat.getColor(context, R.color.colorred));
                ((TextView) rootView.findViewById(R.id.msg_body)).setTextColor(Color.parseColor("#" + color));
                ((TextView) rootView.findViewById(R.id.msg_body)).setText(
                    jsonElement.get("errorid") + " " + jsonElement.get("errorMessage"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            String color = Integer.toHexString(ContextCompat.getColor(context, R.color.colorred));
            ((TextView) rootView.findViewById(R.id.msg_body)).setTextColor(Color.parseColor("#" + color));
            ((TextView) rootView.findViewById(R.id.msg_body)).setText("Error Found");
            progressBar.setVisibility(View.GONE);
            ((Button) rootView.findViewById(R.id.block_show_btn)).setVisibility(View.GONE);
        }
    }
}
