package com.talvatec.castledefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameServerTest {

    private static final String API = "api.example/local_games/castle_defense/";
    private static final String BUNDLE = "src/main/assets/castle_defense";

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        put("dev.example/ssapi/common/n_getShopApp.php", "{\"returncode\": \"100\"}");
        server = new GameServer(served.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void put(String path, String content) throws Exception {
        File file = new File(served.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String bundled(String name) throws Exception {
        return new String(Files.readAllBytes(new File(BUNDLE, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Serves a game version: its version check, its define and its files, given as path and content pairs. */
    private void serveGame(int version, int appVersion, String folders, String... files) throws Exception {
        put(API + "__server__versioncheck.json", "{\"version\": " + version + ", \"appversion\": " + appVersion + "}");
        StringBuilder define = new StringBuilder();
        for (int i = 0; i < files.length; i += 2) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(files[i + 1].getBytes(StandardCharsets.UTF_8));
            define.append(define.length() == 0 ? "" : ", ").append("[\"").append(files[i]).append("\", \"")
                    .append(String.format("%032X", new BigInteger(1, md5))).append("\"]");
            put("cdn.example/local_games/castle_defense/V_" + version + "/unzip" + files[i], files[i + 1]);
        }
        put(API + "__server__gamedefine.json", "{\"default\": {\"folder\": " + folders + ", \"file\": [" + define + "]}}");
    }

    private void serveBundledGame(int version) throws Exception {
        serveGame(version, 27, "[]", "/index.html", bundled("index.html"), "/intro.js", bundled("intro.js"),
                "/game.js", bundled("game.js"));
    }

    private long requests(String part) {
        return server.requests.stream().filter(request -> request.contains(part)).count();
    }

    private static ActivityController<MainActivity> restart(ActivityController<MainActivity> app) throws Exception {
        app.pause().stop().destroy();
        return AppRun.startGame();
    }

    @Test
    public void storedGameIsShownWhenTheServerHasTheSameVersionOrIsGone() throws Exception {
        serveBundledGame(1);
        ActivityController<MainActivity> app = AppRun.startGame();
        assertEquals(1, app.get().pref.getInt("gameversion", -1));

        server.requests.clear();
        app = restart(app);
        assertTrue(AppRun.gameUrl(app.get()).endsWith("/castle_defense/index.html?env=real"));
        assertEquals(0, requests("gamedefine") + requests("/unzip/"));
        assertTrue(requests("versioncheck") > 0);

        server.stop();
        app = restart(app);
        assertTrue(AppRun.gameUrl(app.get()).endsWith("/castle_defense/index.html?env=real"));
    }

    @Test
    public void newVersionUpdatesTheStoredGameOnceAllFilesAreDownloaded() throws Exception {
        MainActivity.download_file_count = 5; // as an earlier update in this process leaves it
        serveGame(2, 27, "[[\"/levels\", \"1\"]]", "/index.html", bundled("index.html"),
                "/game.js", "var gameVersion = 2;", "/levels/level2.json", "{\"level\": 2}");
        MainActivity activity = AppRun.startGame().get();
        AppRun.waitUntil(() -> requests("/unzip/") == 4);
        Thread.sleep(300);
        AppRun.waitUntil(() -> true);

        File game = new File(activity.getFilesDir(), "castle_defense");
        assertEquals("var gameVersion = 2;", MainActivity.readFromFile(game + "/game.js"));
        assertEquals("{\"level\": 2}", MainActivity.readFromFile(game + "/levels/level2.json"));
        assertFalse(new File(game, "intro.js").exists());
        assertEquals(0, requests("/unzip/index.html"));
        assertEquals(2, activity.pref.getInt("gameversion", -1));
        assertEquals(1, requests("n_getShopApp"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof GameProgressDialog));
        assertTrue(AppRun.gameUrl(activity).endsWith("/castle_defense/index.html?env=real"));
    }

    @Test
    public void newerAppVersionAsksForTheUpdate() throws Exception {
        serveBundledGame(1);
        put(API + "__server__versioncheck.json", "{\"version\": 1, \"appversion\": 28}");
        for (int button : new int[]{R.id.btn_ok, R.id.btn_cancel}) {
            ActivityController<MainActivity> app = AppRun.launch();
            AppRun.allowStorage(app.get());
            assertTrue(AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(app.get().getString(R.string.str_update_popup_title), ((TextView) dialog.findViewById(R.id.update_title)).getText().toString());
            assertEquals(app.get().getString(R.string.str_message_force_update), ((TextView) dialog.findViewById(R.id.update_message)).getText().toString());

            dialog.findViewById(button).performClick();
            Intent store = shadowOf(app.get()).getNextStartedActivity();
            assertEquals(button == R.id.btn_ok ? "https://store.example/" : null, store == null ? null : store.getDataString());
            assertTrue(app.get().isFinishing());
            assertEquals(null, app.get().gameWebView);
            ShadowDialog.reset();
        }
    }

    @Test
    public void definePathsOutsideTheGameAreNeitherWrittenNorDeleted() throws Exception {
        File outsideFile = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "victim.txt");
        File outsideDir = new File(outsideFile.getParentFile(), "victimdir");
        outsideDir.mkdirs();
        Files.write(outsideFile.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        serveGame(2, 27, "[[\"/../victimdir\", \"1\"], [\"/../newdir\", \"1\"]]", "/index.html", bundled("index.html"),
                "/../victim.txt", "theirs");
        ActivityController<MainActivity> app = AppRun.startGame();
        assertEquals("mine", MainActivity.readFromFile(outsideFile.getPath()));
        assertFalse(new File(outsideFile.getParentFile(), "newdir").exists());

        serveBundledGame(3);
        app = restart(app);
        assertEquals(3, app.get().pref.getInt("gameversion", -1));
        assertEquals("mine", MainActivity.readFromFile(outsideFile.getPath()));
        assertTrue(outsideDir.isDirectory());
    }

    @Test
    public void failedShopCheckToasts() throws Exception {
        serveBundledGame(1);
        put("dev.example/ssapi/common/n_getShopApp.php", "{\"returncode\": \"200\"}");
        AppRun.startGame();
        assertEquals("Fail to get purchase information.", ShadowToast.getTextOfLatestToast());
    }
}
