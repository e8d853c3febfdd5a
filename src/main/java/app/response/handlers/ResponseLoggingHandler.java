/*
 * Volley listener that parses a JSONObject reply with Gson and checks its status, mapping a
 * success to ResponseUtils; it touches no view or preference.
 */
package app.response.handlers;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.e2w.ptl.PhoneTimeLimitChild.utils.ResponseUtils;

import org.json.JSONObject;

public class ResponseLoggingHandler implements Response.Listener {
    @Override
    public void onResponse(Object Response) {
        JSONObject jsonObject = (JSONObject) Response;

        try {
            Gson gson = new Gson();
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonElement = (JsonObject) jsonParser.parse(jsonObject.toString());
            jsonElement.get("status").toString();

            // A missing status or errorMessage field throws NullPointerException, which the catch
            // below reports.
            if (jsonElement.get("status").toString().contains("success")) {
                ResponseUtils obj = gson.fromJson(jsonElement, ResponseUtils.class);
                obj.toString();
            } else {
                jsonElement.get("errorMessage").toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
