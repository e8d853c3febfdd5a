/*
 * Reports whether the device is connected and how, from ConnectivityManager's active network.
 */
package app.timelimit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * Type of the active network: 1 wifi, 2 mobile, 0 none.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Any other connected type, such as ethernet, also yields 0, the same as no connection.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 0;
    }
}
