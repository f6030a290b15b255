package com.talvatec.castledefense;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServedGame served;

    @Before
    public void startServer() throws Exception {
        served = new ServedGame(folder.getRoot());
        served.serveBundledGame(1);
    }

    @After
    public void stopServer() {
        served.server.stop();
    }

    @Test
    public void changedGameFileIsRepairedOnTheNextStart() throws Exception {
        ActivityController<MainActivity> app = AppRun.startGame();
        File gameJs = new File(app.get().getFilesDir(), "castle_defense/game.js");
        Files.write(gameJs.toPath(), "cheated();".getBytes(StandardCharsets.UTF_8));
        served.server.requests.clear();

        app = AppRun.restart(app);
        AppRun.waitUntil(() -> served.requests("n_getShopApp") == 1);
        assertEquals(ServedGame.bundled("game.js").replace("\n", ""), MainActivity.readFromFile(gameJs.getPath()));
        assertEquals(4, served.requests("versioncheck"));
    }

    @Test
    public void untouchedGameIsShown() throws Exception {
        ActivityController<MainActivity> app = AppRun.startGame();
        served.server.requests.clear();

        app = AppRun.restart(app);
        assertEquals(2, served.requests("versioncheck"));
        assertEquals(1, served.requests("n_getShopApp"));
    }
}
