package com.talvatec.castledefense;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Starts the app as its users do and runs its main looper, for the launcher and the tests. */
final class AppRun {

    private AppRun() {
    }

    /** MainActivity from the launcher intent, created, started and resumed. */
    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The user's part: allows the storage permission that the app asked for, if it asked. */
    static void allowStorage(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /** Runs the main looper until done holds or 20 s pass; tells whether it held. */
    static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The URL the game WebView loaded last, or null. */
    static String gameUrl(MainActivity activity) {
        return activity.gameWebView == null ? null : shadowOf(activity.gameWebView).getLastLoadedUrl();
    }

    /** Launches the app, allows storage and waits for the game page; the app in the state it came to. */
    static ActivityController<MainActivity> startGame() throws InterruptedException {
        ActivityController<MainActivity> controller = launch();
        allowStorage(controller.get());
        waitUntil(() -> gameUrl(controller.get()) != null);
        return controller;
    }

    /** Closes the app and starts it again as its user would, waiting for the game page. */
    static ActivityController<MainActivity> restart(ActivityController<MainActivity> app) throws InterruptedException {
        app.pause().stop().destroy();
        return startGame();
    }
}
