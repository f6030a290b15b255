/*
 * Checks what MainActivity does when it starts. Launching alone must log app_open to analytics,
 * load an interstitial ad, switch to full screen and request storage write permission, all before
 * any WebView exists. A full game start must copy the bundled game into files/castle_defense,
 * store its game definition in preferences and open index.html with env=real, with the "Android"
 * bridge attached.
 */
package com.talvatec.castledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensAdsAnalyticsFullScreenAndAsksForStorage() {
        MainActivity activity = AppRun.launch().get();

        // These checks read Robolectric's captured log, so they depend on the app logging under
        // these exact tags and messages.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("logEvent app_open")));
        assertTrue(ShadowLog.getLogsForTag("MainActivity_Tag").stream().anyMatch(log -> log.msg.equals("onInterstitialAdLoaded")));
        // Masking with the fullscreen flag tests only that bit, whatever other system UI flags are
        // also set.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Launching alone creates no WebView; the full start in the next test is what shows the
        // game.
        assertEquals(null, activity.gameWebView);
    }

    @Test
    public void firstRunInstallsTheBundledGameAndShowsIt() throws Exception {
        MainActivity activity = AppRun.startGame().get();

        File game = new File(activity.getFilesDir(), "castle_defense");
        for (String file : new String[]{"index.html", "game.js", "intro.js"}) {
            assertTrue(file, new File(game, file).isFile());
        }
        // The installed definition must be non-empty and equal to the preference copy, so an empty
        // file cannot match an unset preference.
        String define = MainActivity.readFromFile(game + "/__server__gamedefine.json");
        assertFalse(define.isEmpty());
        assertEquals(define, activity.pref.getString("gamedefine", ""));
        assertEquals("file://" + game + "/index.html?env=real", AppRun.gameUrl(activity));
        assertTrue(shadowOf(activity.gameWebView).getJavascriptInterface("Android") instanceof MainActivity.WebViewInterface);
    }
}
