/*
 * Turns ACTION_USER_PRESENT into onScreenStateChanged(true) and ACTION_SCREEN_OFF into
 * onScreenStateChanged(false) for a subclass; any other action returns without a callback.
 */
package app.timelimit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

abstract public class ScreenStateReceiver extends BroadcastReceiver {

    abstract public void onScreenStateChanged(boolean screenActive);

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean screenActive = true;

      // Screen-on is reported only at unlock; ACTION_SCREEN_ON falls to the return.
      if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
        screenActive = true;
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        screenActive = false;
      } else {
        return;
      }

      onScreenStateChanged(screenActive);
    }
}
