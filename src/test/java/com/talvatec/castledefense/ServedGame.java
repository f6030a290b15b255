/*
 * Serves a game from a temporary folder laid out as host/path, as a JUnit rule for each test.
 * Before a test it writes the default shop answer and starts the server on the folder; afterwards
 * it stops the server and deletes the folder. Tests write version checks, defines and files with
 * put or serveGame, and count requests with requests.
 */
package com.talvatec.castledefense;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import gameserver.GameServer;

import org.junit.rules.TemporaryFolder;

/** The game server stand-in on a folder that a test writes, with a shop answer of returncode "100", for each test. */
final class ServedGame extends TemporaryFolder {

    /**
     * The folder that holds the version check and define files, under the API host.
     */
    static final String API = "api.example/local_games/castle_defense/";

    GameServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        put("dev.example/ssapi/common/n_getShopApp.php", "{\"returncode\": \"100\"}");
        server = new GameServer(getRoot());
    }

    @Override
    protected void after() {
        server.stop();
        super.after();
    }

    void put(String path, String content) throws Exception {
        File file = new File(getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    static String bundled(String name) throws Exception {
        return new String(Files.readAllBytes(new File("src/main/assets/castle_defense", name).toPath()), StandardCharsets.UTF_8);
    }

    /** Serves a game version: its version check, its define and its files, given as path and content pairs. */
    void serveGame(int version, int appVersion, String folders, String... files) throws Exception {
        put(API + "__server__versioncheck.json", "{\"version\": " + version + ", \"appversion\": " + appVersion + "}");
        StringBuilder define = new StringBuilder();
        for (int i = 0; i < files.length; i += 2) {
            // Each define entry pairs a path with the MD5 of its content as 32 uppercase hex
            // digits, zero-padded by %032X. files holds path and content in turns, so its length
            // must be even.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(files[i + 1].getBytes(StandardCharsets.UTF_8));
            define.append(define.length() == 0 ? "" : ", ").append("[\"").append(files[i]).append("\", \"")
                    .append(String.format("%032X", new BigInteger(1, md5))).append("\"]");
            // The content is served under V_<version>/unzip plus the path, which starts with /.
            put("cdn.example/local_games/castle_defense/V_" + version + "/unzip" + files[i], files[i + 1]);
        }
        put(API + "__server__gamedefine.json", "{\"default\": {\"folder\": " + folders + ", \"file\": [" + define + "]}}");
    }

    void serveBundledGame(int version) throws Exception {
        // Uses appversion 27 and no extra folders, with the three game files copied from the app's
        // assets.
        serveGame(version, 27, "[]", "/index.html", bundled("index.html"), "/intro.js", bundled("intro.js"),
                "/game.js", bundled("game.js"));
    }

    /** How many requests the server had whose SCHEME://HOST/PATH holds part. */
    long requests(String part) {
        return server.requests.stream().filter(request -> request.contains(part)).count();
    }
}
