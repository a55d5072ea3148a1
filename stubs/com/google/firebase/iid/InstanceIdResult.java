// Stand-in for Firebase's InstanceIdResult (not served): the push token of this install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
