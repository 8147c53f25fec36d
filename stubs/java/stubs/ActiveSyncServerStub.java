/*
 * STAND-IN for the Exchange ActiveSync server that the EAS proxy forwards permitted devices to.
 * No Exchange server can be had here; this small JDK HttpServer on a loopback port answers every
 * request with a text computed from it: "<METHOD> <URI>" on the first line, then the body.
 * With a keystore (PKCS12 or JKS) and its password it speaks HTTPS.
 *
 * Start: java -cp CP stubs.ActiveSyncServerStub PORT [KEYSTORE PASSWORD]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ActiveSyncServerStub {

    public static HttpServer start(int port, String keystore, String password) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (keystore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(keystore), password.toCharArray()), password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", ActiveSyncServerStub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null,
                args.length > 2 ? args[2] : null);
        System.out.println("ActiveSync server stand-in listening on " + server.getAddress());
    }

    /**
     * Every method and path gets 200 and a plain-text echo with no credential check, whereas an
     * Exchange ActiveSync server demands authentication and answers its commands in WBXML.
     */
    private static void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }
}
