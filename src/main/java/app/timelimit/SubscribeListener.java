/*
 * Receives the completion of a Firebase Messaging topic subscription task; it keeps the context it
 * was given, and the task's result changes nothing.
 */
package app.timelimit;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completes the "myappsec" topic subscription; the outcome changes nothing on the device.
 */
public class SubscribeListener implements OnCompleteListener<Void> {
    public final Context context;

    public SubscribeListener(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Task<Void> task) {
        task.isSuccessful();
    }
}
