/*
 * Stand-in for Play Core's AppUpdateManager (the store's update service, not rebuilt). The store's state is
 * process-wide and says no update until a test's own call to setStoreState says otherwise. Starting the flow
 * opens the store's update screen for the given request code; registered listeners hear each install state.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {

    public static final String ACTION_UPDATE_SCREEN = "com.android.vending.IN_APP_UPDATE";

    private static int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private static int installStatus = InstallStatus.UNKNOWN;
    private static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    /** What the store says of this app: for tests alone. */
    public static void setStoreState(int availability, int status) {
        updateAvailability = availability;
        installStatus = status;
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(new InstallState(status));
        }
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(updateAvailability, installStatus), null);
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                && info.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            return false;
        }
        activity.startActivityForResult(new Intent(ACTION_UPDATE_SCREEN).putExtra("appUpdateType", appUpdateType), requestCode);
        setStoreState(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, InstallStatus.PENDING);
        return true;
    }

    public void completeUpdate() {
        if (installStatus == InstallStatus.DOWNLOADED) {
            setStoreState(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.INSTALLING);
            setStoreState(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.INSTALLED);
        }
    }
}
