/*
 * Runs the game update logic against a served folder of version checks, game defines and files,
 * restarting the app to see what it keeps. Each start asks for the version check. When the served
 * game version differs from the stored gameversion preference, the app fetches the define,
 * downloads the listed files and stores the new version. A higher app version asks the user to
 * update the app instead, and a shop check runs alongside the game.
 */
package com.talvatec.castledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GameServerTest {

    /**
     * Starts the server on a temporary folder before each test and stops it afterwards.
     */
    @Rule
    public ServedGame served = new ServedGame();

    @Test
    public void storedGameIsShownWhenTheServerHasTheSameVersionOrIsGone() throws Exception {
        served.serveBundledGame(1);
        ActivityController<MainActivity> app = AppRun.startGame();
        // The stored version is set to the served one; -1 stands for none stored.
        assertEquals(1, app.get().pref.getInt("gameversion", -1));

        // Cleared so that only the restart's requests are counted.
        served.server.requests.clear();
        app = AppRun.restart(app);
        assertTrue(AppRun.gameUrl(app.get()).endsWith("/castle_defense/index.html?env=real"));
        // With the same version, neither a define nor any file is fetched, yet the version check
        // is still asked.
        assertEquals(0, served.requests("gamedefine") + served.requests("/unzip/"));
        assertTrue(served.requests("versioncheck") > 0);

        // With the server gone, the stored game still loads.
        served.server.stop();
        app = AppRun.restart(app);
        assertTrue(AppRun.gameUrl(app.get()).endsWith("/castle_defense/index.html?env=real"));
    }

    @Test
    public void newVersionUpdatesTheStoredGameOnceAllFilesAreDownloaded() throws Exception {
        // download_file_count is static and outlives activities within one process, so this test
        // starts the update with a leftover count and checks that it still completes.
        MainActivity.download_file_count = 5; // as an earlier update in this process leaves it
        // Version 2 lists the folder /levels, an index.html equal to the bundled one, and two new
        // files.
        served.serveGame(2, 27, "[[\"/levels\", \"1\"]]", "/index.html", ServedGame.bundled("index.html"),
                "/game.js", "var gameVersion = 2;", "/levels/level2.json", "{\"level\": 2}");
        MainActivity activity = AppRun.startGame().get();
        // Waits for the shop request, then sleeps and runs the looper once more so the posted
        // steps after it can finish before the files are checked.
        AppRun.waitUntil(() -> served.requests("n_getShopApp") == 1);
        Thread.sleep(300);
        AppRun.waitUntil(() -> true);

        File game = new File(activity.getFilesDir(), "castle_defense");
        assertEquals("var gameVersion = 2;", MainActivity.readFromFile(game + "/game.js"));
        assertEquals("{\"level\": 2}", MainActivity.readFromFile(game + "/levels/level2.json"));
        // intro.js is not in the new define, so it is absent from the stored game. index.html
        // matched its checksum and was not downloaded.
        assertFalse(new File(game, "intro.js").exists());
        assertEquals(0, served.requests("/unzip/index.html"));
        assertEquals(2, activity.pref.getInt("gameversion", -1));
        assertEquals(1, served.requests("n_getShopApp"));
        // No request used a plain http scheme.
        assertEquals(0, served.requests("http://"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof GameProgressDialog));
        assertTrue(AppRun.gameUrl(activity).endsWith("/castle_defense/index.html?env=real"));
    }

    @Test
    public void newerAppVersionAsksForTheUpdate() throws Exception {
        served.serveBundledGame(1);
        // An appversion of 28 brings up the update dialog, where the 27 used elsewhere does not.
        served.put(ServedGame.API + "__server__versioncheck.json", "{\"version\": 1, \"appversion\": 28}");
        for (int button : new int[]{R.id.btn_ok, R.id.btn_cancel}) {
            ActivityController<MainActivity> app = AppRun.launch();
            AppRun.allowStorage(app.get());
            assertTrue(AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(app.get().getString(R.string.str_update_popup_title), ((TextView) dialog.findViewById(R.id.update_title)).getText().toString());
            assertEquals(app.get().getString(R.string.str_message_force_update), ((TextView) dialog.findViewById(R.id.update_message)).getText().toString());

            // OK opens the store page and cancel opens nothing. Either way the activity finishes
            // and its game WebView is dropped.
            dialog.findViewById(button).performClick();
            Intent store = shadowOf(app.get()).getNextStartedActivity();
            assertEquals(button == R.id.btn_ok ? "https://store.example/" : null, store == null ? null : store.getDataString());
            assertTrue(app.get().isFinishing());
            assertEquals(null, app.get().gameWebView);
            // Cleared so that the next launch's dialog is the latest one.
            ShadowDialog.reset();
        }
    }

    @Test
    public void definePathsOutsideTheGameAreNeitherWrittenNorDeleted() throws Exception {
        File outsideFile = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "victim.txt");
        File outsideDir = new File(outsideFile.getParentFile(), "victimdir");
        outsideDir.mkdirs();
        Files.write(outsideFile.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        // The define names a file and two folders whose paths climb out of the game folder with
        // /..; none of them is written or created.
        served.serveGame(2, 27, "[[\"/../victimdir\", \"1\"], [\"/../newdir\", \"1\"]]", "/index.html", ServedGame.bundled("index.html"),
                "/../victim.txt", "theirs");
        ActivityController<MainActivity> app = AppRun.startGame();
        assertEquals("mine", MainActivity.readFromFile(outsideFile.getPath()));
        assertFalse(new File(outsideFile.getParentFile(), "newdir").exists());

        // Updating to version 3, whose define does not list them, deletes neither the outside file
        // nor the outside folder.
        served.serveBundledGame(3);
        app = AppRun.restart(app);
        assertEquals(3, app.get().pref.getInt("gameversion", -1));
        assertEquals("mine", MainActivity.readFromFile(outsideFile.getPath()));
        assertTrue(outsideDir.isDirectory());
    }

    @Test
    public void failedDownloadKeepsNoNewVersionAndTheNextStartTriesAgain() throws Exception {
        served.serveBundledGame(1);
        ActivityController<MainActivity> app = AppRun.startGame();
        served.serveGame(2, 27, "[]", "/index.html", ServedGame.bundled("index.html"), "/game.js", "var gameVersion = 2;");
        File define = new File(served.getRoot(), ServedGame.API + "__server__gamedefine.json");
        File gameJs = new File(served.getRoot(), "cdn.example/local_games/castle_defense/V_2/unzip/game.js");

        define.renameTo(new File(define + ".away")); // no define: the stored version stays
        app = AppRun.restart(app);
        assertEquals(1, app.get().pref.getInt("gameversion", -1));

        new File(define + ".away").renameTo(define);
        gameJs.renameTo(new File(gameJs + ".away")); // a file missing: no version is kept
        app = AppRun.restart(app);
        // The stored version is removed rather than left at 1, so the next start tries the whole
        // update again.
        assertEquals(-1, app.get().pref.getInt("gameversion", -1));

        new File(gameJs + ".away").renameTo(gameJs); // the next start installs and updates again
        app = AppRun.restart(app);
        assertEquals(2, app.get().pref.getInt("gameversion", -1));
        assertEquals("var gameVersion = 2;", MainActivity.readFromFile(app.get().getFilesDir() + "/castle_defense/game.js"));
    }

    @Test
    public void failedShopCheckToastsWithoutHoldingUpTheGame() throws Exception {
        served.serveBundledGame(1);
        ActivityController<MainActivity> first = AppRun.startGame();
        AppRun.waitUntil(() -> served.requests("n_getShopApp") == 1);
        // A returncode other than the default 100 makes the app show a toast about the failed
        // purchase check.
        served.put("dev.example/ssapi/common/n_getShopApp.php", "{\"returncode\": \"200\"}");
        served.server.requests.clear();
        first.pause().stop().destroy();
        ActivityController<MainActivity> app = AppRun.launch();
        AppRun.waitUntil(() -> served.requests("versioncheck") > 0);
        // The latch makes sure the lock on the server's request list is held before timing starts.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (served.server.requests) { // a slow network: the server answers nothing for 6 s
                held.countDown();
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        held.await();
        long start = System.currentTimeMillis();
        assertTrue(AppRun.waitUntil(() -> AppRun.gameUrl(app.get()) != null));
        // The game page appears within 3 s although the server stalls for 6 s, so the shop check
        // does not hold up loading. Its failure toast comes afterwards.
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertTrue(AppRun.waitUntil(() -> "Fail to get purchase information.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
