/*
 * Drives MainActivity's JavaScript bridge the way the game page would, answers the sign-in screen
 * that the bridge starts, and reads the javascript: URL the activity loads back into gameWebView.
 * Each test gets a freshly started game from showGame. Tokens are Base64 of a JSON profile: a good
 * one must reach the page through setSignUp, while a cancel or a token Firebase refuses must reach
 * it as SNSLoginCanceled. Signing out must end both the Firebase session and the email-login flag.
 */
package com.talvatec.castledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private MainActivity activity;
    private MainActivity.WebViewInterface page;

    @Before
    public void showGame() throws Exception {
        activity = AppRun.startGame().get();
        // The bridge is fetched under the name "Android" that the page's script uses, so calling
        // its methods here matches a tap in the page.
        page = (MainActivity.WebViewInterface) shadowOf(activity.gameWebView).getJavascriptInterface("Android");
    }

    /**
     * NO_WRAP keeps the token on one line, with no trailing newline inside the string that is
     * compared later.
     */
    private static String token(String profile) {
        return Base64.encodeToString(profile.getBytes(), Base64.NO_WRAP);
    }

    /** Plays the sign-in screen that the app started: it returns resultCode with data. */
    private void answer(String action, int resultCode, Intent data) {
        // Taking the next started screen consumes it, so each answer call handles one sign-in.
        // Feeding back its own request code lets the activity route the result to the provider
        // that started it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        activity.onActivityResult(started.requestCode, resultCode, data);
    }

    /**
     * GoogleSignIn.getSignedInAccountFromIntent treats a result with no idToken extra as a cancel,
     * so a successful answer must always carry one.
     */
    private Intent googleAccount(String idToken) {
        return new Intent().putExtra("id", "g-1").putExtra("email", "ann@example.com").putExtra("displayName", "Ann")
                .putExtra("photoUrl", "https://photos.example/ann.png").putExtra("idToken", idToken);
    }

    /**
     * The URL looks like javascript:setSignUp("{\"id\":\"g-1\"}"). The first 21 characters are the
     * function call, and dropping the last character removes the ")". nextValue then unquotes the
     * string literal to {"id":"g-1"}, which is parsed as the user. The cast fails if the page is
     * passed an object instead of a quoted string.
     */
    private JSONObject signUp() throws Exception {
        String url = AppRun.gameUrl(activity);
        assertEquals("javascript:setSignUp(", url.substring(0, 21));
        return new JSONObject((String) new JSONTokener(url.substring(21, url.length() - 1)).nextValue());
    }

    @Test
    public void googleSignInSendsTheUserToThePage() throws Exception {
        String idToken = token("{\"sub\": \"g-1\", \"email\": \"ann@example.com\", \"name\": \"Ann\"}");
        page.loginGoogle();
        answer("com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_OK, googleAccount(idToken));

        // The page's fields map from the account as follows: the display name becomes nickname,
        // the photo becomes image, and the ID token is passed on unchanged as access_token.
        JSONObject user = signUp();
        assertEquals("g-1", user.getString("id"));
        assertEquals("ann@example.com", user.getString("email"));
        assertEquals("Ann", user.getString("nickname"));
        assertEquals("https://photos.example/ann.png", user.getString("image"));
        assertEquals(idToken, user.getString("access_token"));
    }

    @Test
    public void facebookSignInSendsTheUserToThePage() throws Exception {
        // The picture comes only from inside the token, so the image asserted below shows that the
        // profile is decoded from the token rather than read from an extra.
        String accessToken = token("{\"sub\": \"fb-7\", \"email\": \"bob@example.com\", \"name\": \"Bob\", \"picture\": \"https://fb.example/bob.jpg\"}");
        page.loginFacebook();
        // The LoginManager stub counts RESULT_OK with an access_token extra as a success.
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra("access_token", accessToken));

        JSONObject user = signUp();
        assertEquals("fb-7", user.getString("id"));
        assertEquals("Bob", user.getString("nickname"));
        assertEquals("https://fb.example/bob.jpg", user.getString("image"));
        assertEquals(accessToken, user.getString("access_token"));
    }

    @Test
    public void cancelledSignInTellsThePage() {
        page.loginGoogle();
        answer("com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_CANCELED, null);
        assertEquals("javascript:SNSLoginCanceled()", AppRun.gameUrl(activity));

        // Clearing the last URL keeps the second assertion from passing on the Google cancel's
        // leftover URL.
        activity.gameWebView.loadUrl("about:blank");
        page.loginFacebook();
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:SNSLoginCanceled()", AppRun.gameUrl(activity));
    }

    @Test
    public void tokenThatFirebaseRefusesFailsTheSignIn() {
        page.loginFacebook();
        // Facebook accepts any token here, so the failure can only come from Firebase refusing a
        // token that is not a Base64 profile.
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra("access_token", "not a profile"));
        assertEquals("javascript:SNSLoginCanceled()", AppRun.gameUrl(activity));
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutEndsTheSessionAndTheEmailLogin() {
        page.loginEmail();
        // loginEmail must store "logined" before sign-out, or the later empty check would prove
        // nothing.
        assertEquals("logined", activity.pref.getString("isEmailLogin", ""));
        page.loginGoogle();
        // A token with only sub is enough to create a Firebase user, which gives signOut a session
        // to end.
        answer("com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_OK, googleAccount(token("{\"sub\": \"g-1\"}")));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        page.signOut();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The default is "", so a removed key and an emptied value both pass.
        assertEquals("", activity.pref.getString("isEmailLogin", ""));
    }
}
