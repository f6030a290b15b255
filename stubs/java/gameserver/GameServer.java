/*
 * Stand-in for the game's server (not rebuilt): serves the files of a folder by host name and path, over http
 * on port 80 and https on port 443 with the self-signed certificate in stubs/gameserver.p12 (api.example,
 * cdn.example, dev.example, localhost). http://HOST/PATH?QUERY answers FOLDER/HOST/PATH, or 404.
 * Run alone: java -cp target/classes gameserver.GameServer FOLDER
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** The requests served, as SCHEME://HOST/PATH, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final File root;
    private final HttpServer http;
    private final HttpsServer https;

    public GameServer(File root) throws Exception {
        this.root = root;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/gameserver.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = host + exchange.getRequestURI().getPath();
        File file = new File(root, path);
        String url = (exchange instanceof HttpsExchange ? "https://" : "http://") + path;
        requests.add(url);
        System.out.println("GameServer: " + exchange.getRequestMethod() + " " + url + (file.isFile() ? "" : " (404)"));
        if (file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new GameServer(new File(args.length > 0 ? args[0] : "stubs/server"));
    }
}
