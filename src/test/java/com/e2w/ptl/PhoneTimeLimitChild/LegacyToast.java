/*
 * Robolectric shadow for Toast that gives every text toast a TextView with a solid background, so
 * code that reads or restyles the toast's view finds one.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test device model: on a device an app that targets SDK 29 gets the old text toast, whose view
 * (with its background) is set; Robolectric's toast has none.
 */
@Implements(Toast.class)
public class LegacyToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The parent shadow builds and records the toast; only the view is added here.
        Toast toast = ShadowToast.makeText(context, text, duration);
        View view = new TextView(context);
        view.setBackground(new ColorDrawable(0xFF333333));
        toast.setView(view);
        return toast;
    }
}
