/*
 * An AppCompatEditText with only the inflation constructor, so layouts can use it.
 */
package com.e2w.ptl.PhoneTimeLimitChild;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * One box of the eight-digit OTP form.
 */
public class OTPEditText extends AppCompatEditText {
    public OTPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
