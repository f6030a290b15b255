/*
 * Stand-in for Firebase Auth's FirebaseUser: the user that a provider's token describes, the token being
 * the profile's JSON ({"sub", "email", "name", "picture"}) in base64.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class FirebaseUser {

    private final JSONObject profile;
    private final AuthCredential credential;

    FirebaseUser(JSONObject profile, AuthCredential credential) {
        this.profile = profile;
        this.credential = credential;
    }

    public String getUid() {
        return profile.optString("sub");
    }

    public String getEmail() {
        return profile.optString("email");
    }

    public String getDisplayName() {
        return profile.optString("name");
    }

    public Uri getPhotoUrl() {
        return profile.has("picture") ? Uri.parse(profile.optString("picture")) : null;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return new Task<>(new GetTokenResult(credential.token), null);
    }

    @Override
    public String toString() {
        return "FirebaseUser{" + getUid() + ", " + credential.provider + "}";
    }
}
