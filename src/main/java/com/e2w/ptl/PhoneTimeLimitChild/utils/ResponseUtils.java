/*
 * A Gson target that keeps only the manageremailid field of a reply; other keys are dropped.
 */
package com.e2w.ptl.PhoneTimeLimitChild.utils;

/**
 * The fields of a server reply that the handlers read.
 */
public class ResponseUtils {
    private String manageremailid;

    public String getManageremailid() {
        return manageremailid;
    }
}
