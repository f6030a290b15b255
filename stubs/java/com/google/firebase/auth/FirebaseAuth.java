/*
 * Stand-in for Firebase Auth (a sign-in service, not rebuilt): a credential whose token reads as a profile
 * (see FirebaseUser) signs that user in; any other token is refused.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            JSONObject profile = new JSONObject(new String(Base64.decode(credential.token, Base64.DEFAULT), "UTF-8"));
            currentUser = new FirebaseUser(profile, credential);
            return new Task<>(new AuthResult(currentUser), null);
        } catch (Exception e) {
            return new Task<>(null, new Exception("The supplied auth credential is malformed", e));
        }
    }

    public void signOut() {
        currentUser = null;
    }
}
