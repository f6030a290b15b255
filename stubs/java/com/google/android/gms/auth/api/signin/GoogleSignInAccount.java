/* Stand-in for Google Sign-In's GoogleSignInAccount: the account that the sign-in screen returned. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Bundle;

public class GoogleSignInAccount {

    private final Bundle account;

    GoogleSignInAccount(Bundle account) {
        this.account = account;
    }

    public String getId() {
        return account.getString("id");
    }

    public String getEmail() {
        return account.getString("email");
    }

    public String getDisplayName() {
        return account.getString("displayName");
    }

    public Uri getPhotoUrl() {
        String photoUrl = account.getString("photoUrl");
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getIdToken() {
        return account.getString("idToken");
    }
}
