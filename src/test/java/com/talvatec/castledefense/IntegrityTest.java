/*
 * Checks that the stored game files are checked again at each start. A file changed on disk is
 * downloaded again on the next restart, while an untouched game starts with a single version
 * check.
 */
package com.talvatec.castledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {

    @Rule
    public ServedGame served = new ServedGame();

    @Before
    public void serveVersionOne() throws Exception {
        served.serveBundledGame(1);
    }

    @Test
    public void changedGameFileIsRepairedOnTheNextStart() throws Exception {
        ActivityController<MainActivity> app = AppRun.startGame();
        File gameJs = new File(app.get().getFilesDir(), "castle_defense/game.js");
        // Overwrites the stored game.js, as a player might change it.
        Files.write(gameJs.toPath(), "cheated();".getBytes(StandardCharsets.UTF_8));
        AppRun.waitUntil(() -> served.requests("n_getShopApp") == 1);
        // Cleared so that only the restart's requests are counted.
        served.server.requests.clear();

        app = AppRun.restart(app);
        AppRun.waitUntil(() -> served.requests("n_getShopApp") == 1);
        // readFromFile returns the text without its line breaks, hence the replace. The repairing
        // run asks for the version check twice, against once for an untouched game.
        assertEquals(ServedGame.bundled("game.js").replace("\n", ""), MainActivity.readFromFile(gameJs.getPath()));
        assertEquals(2, served.requests("versioncheck"));
    }

    @Test
    public void untouchedGameIsShown() throws Exception {
        ActivityController<MainActivity> app = AppRun.startGame();
        AppRun.waitUntil(() -> served.requests("n_getShopApp") == 1);
        served.server.requests.clear();

        app = AppRun.restart(app);
        assertEquals(1, served.requests("versioncheck"));
        assertTrue(AppRun.waitUntil(() -> served.requests("n_getShopApp") == 1));
    }
}
