/*
 * Checks the calls the game page makes through the JavaScript object registered as Android on the
 * game WebView, and what the app tells the page back through javascript: URLs. Each test starts
 * from a launched app with the game page loaded. Calls that change views are posted to the main
 * looper, so the tests idle it before checking. What the page was told is read as the WebView's
 * last loaded URL.
 */
package com.talvatec.castledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private MainActivity.WebViewInterface page;

    /**
     * Runs before every test, so each one starts from a fresh launch with storage allowed and the
     * game page loaded.
     */
    @Before
    public void showGame() throws Exception {
        app = AppRun.startGame();
        activity = app.get();
        page = bridge(activity);
    }

    /**
     * Gets the object the app registered under the name Android. A restarted activity has its own
     * object, so it is fetched again after a restart.
     */
    private static MainActivity.WebViewInterface bridge(MainActivity activity) {
        return (MainActivity.WebViewInterface) shadowOf(activity.gameWebView).getJavascriptInterface("Android");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the lines logged under MainActivity_Tag that equal message exactly; the ad tests use
     * it to count callbacks.
     */
    private static long logged(String message) {
        return ShadowLog.getLogsForTag("MainActivity_Tag").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void savedDataOutlivesARestart() throws Exception {
        // The value lands in the "pref" preferences under the key prefixed by web__, so it
        // survives destroying the activity. A key that is absent gives back the default that was
        // passed in.
        page.saveData("score", "10");
        MainActivity.WebViewInterface restarted = bridge(AppRun.restart(app).get());
        assertEquals("10", restarted.getData("score", "0"));
        assertEquals("0", restarted.getData("unknown", "0"));
        assertEquals("10", activity.getSharedPreferences("pref", 0).getString("web__score", null));
    }

    @Test
    public void smallCallsReachTheApp() {
        page.toastLong("long one");
        page.toastShort("short one");
        assertTrue(ShadowToast.showedToast("long one") && ShadowToast.showedToast("short one"));

        assertEquals(View.INVISIBLE, activity.nLoadingBar.getVisibility());
        // Show and hide are posted to the main thread, so the bar changes only once the looper is
        // idled.
        page.showLoadingProgress();
        idle();
        assertEquals(View.VISIBLE, activity.nLoadingBar.getVisibility());
        page.hideLoadingProgress();
        idle();
        assertEquals(View.INVISIBLE, activity.nLoadingBar.getVisibility());

        // Asking for landscape takes effect when a page finishes loading, while turning it off
        // sets portrait at once.
        page.orientationChange("true");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        shadowOf(activity.gameWebView).getWebViewClient().onPageFinished(activity.gameWebView, "file:///game");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        page.orientationChange("false");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), page.getPushToken());
        assertFalse(page.getPushToken().isEmpty());

        // The empty label, the string undefined and the null fields object are each left out of
        // the logged event; category and action go in.
        page.gaSend("battle", "win", "", "undefined", null);
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 1).msg;
        assertTrue(event, event.startsWith("logEvent event") && event.contains("eventCategory=battle") && event.contains("eventAction=win"));
        assertFalse(event, event.contains("eventLabel") || event.contains("eventValue") || event.contains("fieldsObject"));
    }

    @Test
    public void interstitialAdShowsThenTellsThePageOfItsClose() {
        // After two calls, the last message the page got is onLoadFail, while an ad dialog is
        // showing.
        page.showInterstitialAd();
        page.showInterstitialAd();
        idle();
        assertEquals("javascript:onFBAdEvent('interstitial', 'onLoadFail')", AppRun.gameUrl(activity));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());

        // Pausing while the ad covers the game does not send onPauseWebview to the page.
        app.pause();
        idle();
        assertNotEquals("javascript:onPauseWebview()", AppRun.gameUrl(activity));

        // Closing the ad reports onDismissed, and a later call shows a new dialog, not the closed
        // one.
        ad.dismiss();
        idle();
        assertEquals("javascript:onFBAdEvent('interstitial', 'onDismissed')", AppRun.gameUrl(activity));
        page.showInterstitialAd();
        idle();
        assertNotSame(ad, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videoAdRewardsThenTellsThePageOfItsClose() {
        page.showVideoAd();
        page.showVideoAd();
        idle();
        assertEquals(2, logged("onRewardedAdLoaded"));

        // Closing the shown ad grants the reward once and tells the page onDismissed. It also
        // loads one more ad, making three loads.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(1, logged("onUserEarnedReward"));
        assertEquals("javascript:onFBAdEvent('video', 'onDismissed')", AppRun.gameUrl(activity));
        assertEquals(3, logged("onRewardedAdLoaded"));
    }

    @Test
    public void lifecycleAndBackReachThePage() {
        String gamePage = AppRun.gameUrl(activity);
        app.pause();
        idle();
        assertEquals("javascript:onPauseWebview()", AppRun.gameUrl(activity));
        app.resume();
        idle();
        assertEquals("javascript:onResumeWebview()", AppRun.gameUrl(activity));

        // The back key asks the page to show its exit popup.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:showExitPopup()", AppRun.gameUrl(activity));

        // Saving instance state stores the WebView history, read back here under the key that
        // Robolectric's WebView shadow uses.
        shadowOf(activity.gameWebView).pushEntryToHistory(gamePage);
        Bundle state = new Bundle();
        app.saveInstanceState(state);
        assertEquals(gamePage, state.getStringArrayList("ShadowWebView.History").get(0));
    }

    @Test
    public void popupsKeepLoginPagesAndSendOtherLinksOut() {
        // onCreateWindow builds a popup WebView, hands it back through the transport in the
        // message and adds it to the webView_frame layout.
        WebChromeClient chrome = shadowOf(activity.gameWebView).getWebChromeClient();
        WebView.WebViewTransport transport = activity.gameWebView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(activity.gameWebView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = activity.webViewPop;
        assertSame(popup, transport.getWebView());
        assertSame(activity.findViewById(R.id.webView_frame), popup.getParent());

        WebViewClient links = shadowOf(popup).getWebViewClient();
        // The sign-in pages stay in the popup. Once the approval URL has loaded, the popup is
        // closed and removed from its parent.
        assertFalse(links.shouldOverrideUrlLoading(popup, "https://accounts.google.com/signin/v2/identifier"));
        assertFalse(links.shouldOverrideUrlLoading(popup, "https://accounts.google.com/o/oauth2/approval"));
        assertNull(activity.webViewPop);
        assertNull(popup.getParent());
        // Any other web link is handled by the app and opens in an outside activity through an
        // ACTION_VIEW intent. Local file URLs load in place.
        assertTrue(links.shouldOverrideUrlLoading(popup, "https://shop.example/item"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://shop.example/item", out.getDataString());
        assertFalse(links.shouldOverrideUrlLoading(popup, "file:///android_asset/other.html"));

        String[] answer = new String[1];
        // A minimal PermissionRequest asking for video capture from the given origin; it records
        // whether it was granted or denied.
        class Request extends PermissionRequest {
            private final Uri origin;

            Request(String origin) {
                this.origin = Uri.parse(origin);
            }

            public Uri getOrigin() {
                return origin;
            }

            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                answer[0] = "grant";
            }

            public void deny() {
                answer[0] = "deny";
            }
        }
        // A request from a file origin is granted, while one from a web origin is denied.
        chrome.onPermissionRequest(new Request("file:///"));
        assertEquals("grant", answer[0]);
        chrome.onPermissionRequest(new Request("https://other.example/"));
        assertEquals("deny", answer[0]);
    }
}
