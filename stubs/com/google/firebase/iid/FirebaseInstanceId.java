// Stand-in for Firebase Instance ID (not served): answers with a push token for this install, made when
// the process starts (the app keeps it as FCM_TOKEN). A test may call setTokenForTest(null) so that it
// answers with no token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Only tests call this; null makes getToken answer null and getInstanceId fail. */
    public static void setTokenForTest(String testToken) {
        token = testToken;
    }

    public String getToken() {
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current = token;
        // The task returned here is already complete, while Firebase completes it once the token
        // has been fetched in the background.
        return new Task<InstanceIdResult>(current != null, () -> current);
    }
}
