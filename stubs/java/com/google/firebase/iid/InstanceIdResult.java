/* Stand-in for Firebase Instance ID's InstanceIdResult. */
package com.google.firebase.iid;

/**
 * A concrete class holding both values, where Firebase declares InstanceIdResult as an interface.
 */
public class InstanceIdResult {

    private final String id;
    private final String token;

    InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
