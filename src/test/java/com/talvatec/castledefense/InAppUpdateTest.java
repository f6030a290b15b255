/*
 * Checks the app's use of the in-app update library through AppUpdateManager's store state. An
 * available update starts the immediate update flow at launch. A download that finishes while the
 * app runs offers to install it from a bar.
 */
package com.talvatec.castledefense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {

    /**
     * Resets the store state after each test, since it is set statically and would carry over into
     * later tests.
     */
    @After
    public void storeHasNoUpdate() {
        AppUpdateManager.setStoreState(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN);
    }

    @Test
    public void availableUpdateStartsTheImmediateFlow() {
        AppUpdateManager.setStoreState(UpdateAvailability.UPDATE_AVAILABLE, InstallStatus.UNKNOWN);
        MainActivity activity = AppRun.launch().get();
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppUpdateManager.ACTION_UPDATE_SCREEN, flow.intent.getAction());
        // 65 is the request code the app passes when it starts the flow.
        assertEquals(65, flow.requestCode);
    }

    @Test
    public void downloadedUpdateIsInstalledFromTheBar() {
        MainActivity activity = AppRun.launch().get();
        // Set after the launch, so the bar comes from a status change while the app is running.
        AppUpdateManager.setStoreState(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.DOWNLOADED);
        View layout = activity.findViewById(R.id.activity_main_layout);
        ArrayList<View> found = new ArrayList<>();
        layout.findViewsWithText(found, "An update has just been downloaded.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        found.clear();
        layout.findViewsWithText(found, "Install", View.FIND_VIEWS_WITH_TEXT);
        // Clicking Install completes the install.
        found.get(0).performClick();
        assertEquals(InstallStatus.INSTALLED, new AppUpdateManager().getAppUpdateInfo().getResult().installStatus());
    }
}
