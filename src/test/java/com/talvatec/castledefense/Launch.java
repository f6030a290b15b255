/*
 * Runs the app once against the server on stubs/server and prints what came of it to the console.
 * It prints the game page's URL, each shown dialog with its progress message if it has one, the
 * toast count with the last toast, and every log line.
 */
package com.talvatec.castledefense;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import gameserver.GameServer;

/**
 * Starts the app as its users do: the game server stand-in on stubs/server, then MainActivity from its
 * launcher intent with the storage permission allowed; prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Reads its responses from stubs/server, relative to the working directory.
        GameServer server = new GameServer(new File("stubs/server"));
        try {
            ActivityController<MainActivity> app = AppRun.startGame();
            System.out.println("== Game page: " + AppRun.gameUrl(app.get()));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(R.id.progress_message);
                // A dialog without a progress_message view prints just its class name.
                System.out.println("== Dialog: " + dialog.getClass().getSimpleName() + (message == null ? "" : " \"" + message.getText() + "\""));
            }
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("== Toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println("== Log " + item.tag + ": " + item.msg);
            }
        } finally {
            // The server is stopped even when the start throws.
            server.stop();
        }
    }
}
