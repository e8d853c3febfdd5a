// Stand-in for Google's push service, which can't be had here: the result of getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
