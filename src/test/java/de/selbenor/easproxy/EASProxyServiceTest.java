/*
 * Runs the proxy service against local stubs from ProxyFixture and checks over real sockets which
 * requests it forwards and which it refuses. Each test writes a configuration with one or more
 * instances, starts the service on it and sends requests with Java's HttpClient. The destination
 * stub echoes method, path with query, a newline and the body, and the body asserts compare
 * against that. The REAP stub's answers are set with fixture.reap before the stubs start, or it is
 * replaced by a custom HttpServer. Further tests cover SSL, the access log, the shutdown paths and
 * the command-line tool modes.
 */
package de.selbenor.easproxy;

import static de.selbenor.easproxy.ProxyFixture.client;
import static de.selbenor.easproxy.ProxyFixture.freePort;
import static de.selbenor.easproxy.ProxyFixture.get;
import static de.selbenor.easproxy.ProxyFixture.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.easproxy.adapter.REAPAdapterResult;
import com.sun.net.httpserver.HttpServer;

import de.selbenor.easproxy.util.ConfigEncrypter;
import de.selbenor.testsupport.MariaDb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import stubs.ActiveSyncServerStub;

public class EASProxyServiceTest {

    private static final String EAS = "/Microsoft-Server-ActiveSync";

    /**
     * JUnit 4 creates a new test instance for every test method, so each test gets its own fixture
     * with its own folder, ports and stubs.
     */
    private final ProxyFixture fixture;

    public EASProxyServiceTest() throws Exception {
        fixture = new ProxyFixture();
    }

    /**
     * Runs after every test, failed ones too, so a started service never holds its ports into the
     * next test.
     */
    @After
    public void stop() throws Exception {
        fixture.stopService();
    }

    private static HttpRequest.Builder post(int port, String pathAndQuery, String contentType, String body) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery))
                .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
    }

    /**
     * Builds the path and query of a Sync request by user bob. The tests use ids such as ALLOWED1,
     * DENIED1 and UNKNOWN1, whose treatment comes from the fixture's stubs.
     */
    private static String sync(String deviceId) {
        return EAS + "?Cmd=Sync&User=bob&DeviceId=" + deviceId + "&DeviceType=iPhone";
    }

    @Test
    public void startsEveryInstanceAndForwardsOnlyPermittedDevices() throws Exception {
        fixture.startStubs();
        int verifying = freePort();
        int open = freePort();
        int broken = freePort();
        // Instance 1 verifies devices, 2 points at a keystore that does not exist, 3 has bindPort
        // 0, and 4 turns verification off. startService is given only the ports of 1 and 4, so the
        // invalid instances must not keep the valid ones from starting.
        fixture.startService(fixture.writeConfig(ProxyFixture.plainService(),
                fixture.instance(1, verifying),
                fixture.instance(2, broken, "remoteEasServletCertPath", new File(fixture.dir, "missing.p12").getPath()),
                fixture.instance(3, freePort(), "bindPort", "0"),
                fixture.instance(4, open, "verificationEnabled", "false")), verifying, open);
        HttpClient client = client();

        // OPTIONS is forwarded as well, and the echo has an empty body.
        HttpResponse<String> options = send(client, get(verifying, sync("ALLOWED1")).method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, options.statusCode());
        assertEquals("OPTIONS " + sync("ALLOWED1") + "\n", options.body());
        assertEquals("GET " + sync("ALLOWED1") + "\n", send(client, get(verifying, sync("ALLOWED1"))).body());
        HttpResponse<String> posted = send(client, post(verifying, sync("ALLOWED1"), "application/vnd.ms-sync.wbxml", "payload"));
        assertEquals(200, posted.statusCode());
        assertEquals("POST " + sync("ALLOWED1") + "\npayload", posted.body());

        // DENIED1, an unknown id and the id 'validate' get 403 on GET, yet OPTIONS with 'validate'
        // passes, and a POST with no device id at all is refused.
        assertEquals(403, send(client(), get(verifying, sync("DENIED1"))).statusCode());
        assertEquals(403, send(client(), get(verifying, sync("UNKNOWN1"))).statusCode());
        assertEquals(403, send(client(), get(verifying, sync("validate"))).statusCode());
        assertEquals(200, send(client(), get(verifying, sync("validate")).method("OPTIONS", HttpRequest.BodyPublishers.noBody())).statusCode());
        assertEquals(403, send(client(), post(verifying, EAS + "?Cmd=Sync&User=bob", "application/vnd.ms-sync.wbxml", "x")).statusCode());

        // Instance 4 forwards even an unknown device because verification is off.
        assertEquals("GET " + sync("UNKNOWN1") + "\n", send(client(), get(open, sync("UNKNOWN1"))).body());
        // The instance with the missing keystore must leave its port closed.
        assertTrue(ProxyFixture.waitForPort(broken, false));
    }

    @Test
    public void takesTheDeviceIdAndUserNameFromEveryForm() throws Exception {
        // With the resolver on, the stub answers user alice with the ids R1, R2 and R3.
        fixture.reap("resolverEnabled", "true");
        fixture.reap("resolve.alice", "R1,R2,R3");
        fixture.startStubs();
        int port = freePort();
        fixture.startService(fixture.writeConfig(ProxyFixture.plainService(), fixture.instance(1, port)), port);

        // The parameter is also found when spelled deviceId in lower case.
        assertEquals(200, send(client(), get(port, EAS + "?Cmd=Sync&deviceId=ALLOWED1")).statusCode());
        // This fixed byte sequence is sent as unpadded Base64 in place of the whole query string.
        // A 200 shows that the service finds an allowed device id in that encoded form.
        byte[] base64Query = {(byte) 0x8d, 1, 0x09, 0x04, 3, 1, 2, (byte) 0xab, 0, 0};
        String encoded = Base64.getEncoder().encodeToString(base64Query).replace("=", "");
        assertEquals(200, send(client(), get(port, EAS + "?" + encoded)).statusCode());
        // When the query has no DeviceId, the x-apple-config-magic header supplies it.
        assertEquals(200, send(client(), get(port, EAS + "?Cmd=Sync").header("x-apple-config-magic", "ALLOWED1")).statusCode());
        // A form-encoded POST body supplies DeviceId when the query has none.
        assertEquals(200, send(client(), post(port, EAS + "?Cmd=Sync&User=bob", "application/x-www-form-urlencoded",
                "a=1&DeviceId=ALLOWED1")).statusCode());

        // R3 is one of alice's resolved ids, yet user bob gets 403 for it.
        assertEquals(403, send(client(), get(port, EAS + "?Cmd=Sync&DeviceId=R3&User=bob")).statusCode());
        // The user can also come from Basic authentication as CORP\alice, or from a URL-encoded
        // User parameter where %5C is the backslash. Both let alice's R1 and R2 through.
        String basic = Base64.getEncoder().encodeToString("CORP\\alice:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, send(client(), get(port, EAS + "?Cmd=Sync&DeviceId=R1").header("Authorization", "Basic " + basic)).statusCode());
        assertEquals(200, send(client(), get(port, EAS + "?Cmd=Sync&DeviceId=R2&User=CORP%5Calice")).statusCode());
    }

    @Test
    public void resolvesWithBackoffRefreshesAndFailsOnceTheListExpired() throws Exception {
        // Short cache times let expiry show within the test. The sleeps of 1.2 s and 3.2 s below
        // are sized against these values of 1, 2, 1 and 3.
        fixture.reap("resolverEnabled", "true");
        fixture.reap("resolveCacheTime", "1");
        fixture.reap("maxResolveCacheTime", "2");
        fixture.reap("refreshListInterval", "1");
        fixture.reap("maxCacheListTime", "3");
        fixture.startStubs();
        int port = freePort();
        fixture.startService(fixture.writeConfig(ProxyFixture.plainService(), fixture.instance(1, port)), port);

        // U1 is unknown at first. After the stub learns U1 for alice, the cached negative answer
        // still gives 403, until it ages out during the 1.2 s sleep.
        assertEquals(403, send(client(), get(port, EAS + "?Cmd=Sync&User=alice&DeviceId=U1")).statusCode());
        fixture.reap("resolve.alice", "U1");
        assertEquals(403, send(client(), get(port, EAS + "?Cmd=Sync&User=alice&DeviceId=U1")).statusCode());
        Thread.sleep(1200);
        assertEquals(200, send(client(), get(port, EAS + "?Cmd=Sync&User=alice&DeviceId=U1")).statusCode());

        // Moving DENIED1 from the denied list to the allowed list takes effect only after the next
        // list refresh, hence 403 before the sleep and 200 after it.
        assertEquals(403, send(client(), get(port, sync("DENIED1"))).statusCode());
        fixture.reap("denied", "");
        fixture.reap("allowed", "DENIED1");
        assertEquals(403, send(client(), get(port, sync("DENIED1"))).statusCode());
        Thread.sleep(1200);
        assertEquals(200, send(client(), get(port, sync("DENIED1"))).statusCode());

        // With the REAP stub gone, the last lists fetched still answer at first. After 3.2 s, past
        // maxCacheListTime 3, the same request fails with 500.
        fixture.reap.stop(0);
        fixture.reap = null;
        assertEquals(200, send(client(), get(port, sync("DENIED1"))).statusCode());
        Thread.sleep(3200);
        assertEquals(500, send(client(), get(port, sync("DENIED1"))).statusCode());
    }

    @Test
    public void resolvesAnUnknownIdOnceWhenTwoRequestsAskAtOnce() throws Exception {
        // Counts how many resolve calls reach the custom REAP handler.
        AtomicInteger resolves = new AtomicInteger();
        // Only the destination stub is started; a custom server below takes the REAP port in place
        // of the fixture's stub.
        fixture.destination = ActiveSyncServerStub.start(fixture.destinationPort, null, null);
        fixture.reap = HttpServer.create(new InetSocketAddress("127.0.0.1", fixture.reapPort), 0);
        // A cached thread pool lets the handler serve requests in parallel, so a second resolve
        // could overlap the sleeping one if the service sent it.
        fixture.reap.setExecutor(Executors.newCachedThreadPool());
        fixture.reap.createContext("/servlets/reap", exchange -> {
            REAPAdapterResult result = new REAPAdapterResult();
            // Only bodies containing action=resolve are counted and sleep 500 ms, which keeps the
            // first resolve open while the second request arrives.
            if (new String(exchange.getRequestBody().readAllBytes()).contains("action=resolve")) {
                resolves.incrementAndGet();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                result.getAllowedIds().add("U1");
            }
            // Every answer carries the same configuration: resolver on, and cache times long
            // enough that nothing expires during the test.
            for (String[] entry : new String[][] {{"maxCacheListTime", "3600"}, {"refreshListInterval", "300"}, {"resolveCacheTime", "60"},
                    {"maxResolveCacheTime", "300"}, {"resolverEnabled", "true"}}) {
                result.getConfig().put(entry[0], entry[1]);
            }
            // The XML is written to a buffer first, because sendResponseHeaders needs the exact
            // body length before the body is sent.
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            try {
                new Persister().write(result, xml);
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            exchange.sendResponseHeaders(200, xml.size());
            try (OutputStream out = exchange.getResponseBody()) {
                xml.writeTo(out);
            }
        });
        fixture.reap.start();
        int port = freePort();
        fixture.startService(fixture.writeConfig(ProxyFixture.plainService(), fixture.instance(1, port)), port);

        HttpClient client = client();
        // Both requests are sent before either is awaited, so they reach the service during the
        // same 500 ms resolve.
        CompletableFuture<HttpResponse<String>> first = client.sendAsync(get(port, sync("U1")).build(), HttpResponse.BodyHandlers.ofString());
        CompletableFuture<HttpResponse<String>> second = client.sendAsync(get(port, sync("U1")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, first.get().statusCode());
        assertEquals(200, second.get().statusCode());
        // Exactly one resolve means the second request waited for the first one's result instead
        // of asking again.
        assertEquals(1, resolves.get());
    }

    /** A service wrapper's part: start in the main thread, and stop from another one once the port is open. */
    public static class ServiceWrapper {
        /**
         * args[0] is the configuration path and args[1] the port. The helper thread waits until
         * that port opens, then calls stop from outside the thread that ran start.
         */
        public static void main(String[] args) throws Exception {
            new Thread(() -> {
                try {
                    ProxyFixture.waitForPort(Integer.parseInt(args[1]), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EASProxyService.stop(new String[0]);
            }).start();
            EASProxyService.start(new String[] {args[0]});
        }
    }

    /**
     * The wrapper runs in a separate process through runMain, and that process must end with exit
     * code 0 after stop.
     */
    @Test
    public void stopFromAServiceWrapperLetsTheJvmEnd() throws Exception {
        fixture.startStubs();
        int port = freePort();
        File conf = fixture.writeConfig(ProxyFixture.plainService(), fixture.instance(1, port));
        assertEquals(0, MariaDb.runMain(ServiceWrapper.class, fixture.dir, Map.of(), conf.getPath(), String.valueOf(port)));
    }

    @Test
    public void writesOneAccessNodeADeviceOnTheIntervalAndWhenStopped() throws Exception {
        fixture.startStubs();
        int port = freePort();
        // A commit interval of 1 makes the access log be written about every second, which is why
        // a 1.5 s sleep follows the requests.
        fixture.startService(fixture.writeConfig(ProxyFixture.plainService(),
                fixture.instance(1, port, "accessLogCommitInterval", "1")), port);
        send(client(), get(port, sync("ALLOWED1")));
        send(client(), get(port, sync("ALLOWED1")));
        send(client(), get(port, sync("DENIED1")));
        Thread.sleep(1500);
        String log = fixture.readAccessLog(1);
        // Two requests from ALLOWED1 still give a single node, counted by splitting the log on its
        // attribute. The denied device's node records the user and the denial reason.
        assertEquals(1, log.split("deviceId=\"ALLOWED1\"", -1).length - 1);
        assertTrue(log.contains("deviceId=\"DENIED1\" userName=\"bob\"") && log.contains("denialReason=\"eas traffic is forbidden\""));

        // UNKNOWN1's node is made after the last commit, so it reaches the log only through the
        // write on stop.
        send(client(), get(port, sync("UNKNOWN1")));
        fixture.stopService();
        assertTrue(ProxyFixture.waitForPort(port, false));
        assertTrue(fixture.readAccessLog(1).contains("deviceId=\"UNKNOWN1\""));
    }

    @Test
    public void speaksSslInboundWithClientCertificatesAndToTheDestination() throws Exception {
        File d = fixture.dir;
        ProxyFixture.keytool("-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", new File(d, "server.p12").getPath(), "-storepass", "serverpw");
        ProxyFixture.keytool("-genkeypair", "-keyalg", "RSA", "-alias", "as", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", new File(d, "as.p12").getPath(), "-storepass", "aspass");
        ProxyFixture.keytool("-genkeypair", "-keyalg", "RSA", "-alias", "client", "-dname", "CN=client",
                "-storetype", "PKCS12", "-keystore", new File(d, "client.p12").getPath(), "-storepass", "clientpw");
        // Each certificate is exported and imported into a trust store with password changeit. The
        // destination's goes into trust.p12 for the proxy's outbound side, the client's into
        // inbound.p12, and the proxy's own into testtrust.p12 for this test's clients.
        for (String[] export : new String[][] {{"as", "as.p12", "aspass", "trust.p12"}, {"client", "client.p12", "clientpw", "inbound.p12"},
                {"server", "server.p12", "serverpw", "testtrust.p12"}}) {
            ProxyFixture.keytool("-exportcert", "-alias", export[0], "-keystore", new File(d, export[1]).getPath(), "-storepass", export[2],
                    "-file", new File(d, export[0] + ".crt").getPath());
            ProxyFixture.keytool("-importcert", "-alias", export[0], "-file", new File(d, export[0] + ".crt").getPath(),
                    "-storetype", "PKCS12", "-keystore", new File(d, export[3]).getPath(), "-storepass", "changeit");
        }
        // The REAP stub is started directly from reap.properties, because startStubs is not used
        // here: the destination must speak TLS.
        fixture.reap = stubs.ReapServletStub.start(new File(d, "reap.properties").getPath());
        // Giving as.p12 and its password makes the destination stub serve TLS.
        fixture.destination = ActiveSyncServerStub.start(fixture.destinationPort, new File(d, "as.p12").getPath(), "aspass");
        int port = freePort();
        // The keystore and trust store passwords are stored encrypted with ProxyFixture.SEED, and
        // no password is set for inbound.p12.
        fixture.startService(fixture.writeConfig("bindSSLEnabled=\"true\" sslKeyStorePath=\"" + new File(d, "server.p12")
                        + "\" sslKeyStorePassword=\"" + ConfigEncrypter.encryptKeystorePwd("serverpw", ProxyFixture.SEED)
                        + "\" sslInboundTrustStorePath=\"" + new File(d, "inbound.p12") + "\" sslTrustStorePath=\"" + new File(d, "trust.p12")
                        + "\" sslTrustStorePassword=\"" + ConfigEncrypter.encryptKeystorePwd("changeit", ProxyFixture.SEED) + "\"",
                fixture.instance(1, port, "destinationSSLEnabled", "true", "inboundAuthAvailable", "true", "inboundAuthRequired", "true")), port);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(KeyStore.getInstance(new File(d, "testtrust.p12"), "changeit".toCharArray()));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(d, "client.p12"), "clientpw".toCharArray()), "clientpw".toCharArray());
        SSLContext withCert = SSLContext.getInstance("TLS");
        withCert.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext withoutCert = SSLContext.getInstance("TLS");
        withoutCert.init(null, tmf.getTrustManagers(), null);
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + sync("ALLOWED1"))).build();

        // HTTP_1_1 keeps the client from negotiating HTTP/2 over TLS.
        HttpResponse<String> answer = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(withCert).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals("GET " + sync("ALLOWED1") + "\n", answer.body());
        // inboundAuthRequired is true, so a client without a certificate must fail with an
        // IOException during the handshake or the exchange.
        try {
            HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(withoutCert).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            throw new AssertionError("a client without certificate was let in");
        } catch (java.io.IOException expected) {
        }

        // After stop, the I/O threads get up to 5 s, 50 polls of 100 ms, to end before the check.
        fixture.stopService();
        for (int i = 0; i < 50 && nettyThreadsAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse("the instance's I/O threads were not released", nettyThreadsAlive());
    }

    /**
     * Looks for any live thread in this JVM whose name starts with 'New I/O'.
     */
    private static boolean nettyThreadsAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("New I/O"));
    }

    @Test
    public void travelerSupportPassesOtherPathsWithoutDeviceId() throws Exception {
        fixture.startStubs();
        int port = freePort();
        fixture.startService(fixture.writeConfig(ProxyFixture.plainService(),
                fixture.instance(1, port, "travelerSupportEnabled", "true")), port);
        // With traveler support on, a path outside the EAS path is forwarded without any device
        // id, while an EAS request without one is still refused.
        assertEquals("GET /traveler/sync?x=1\n", send(client(), get(port, "/traveler/sync?x=1")).body());
        assertEquals(403, send(client(), get(port, EAS + "?Cmd=Sync&User=bob")).statusCode());
    }

    @Test
    public void shutdownHookClosesChannelsAndCommitsTheAccessLog() throws Exception {
        fixture.startStubs();
        int port = freePort();
        File conf = fixture.writeConfig(ProxyFixture.plainService(), fixture.instance(1, port));
        // The service runs in its own JVM with this test's class path, and its output goes to
        // service.log, so a real JVM shutdown runs its shutdown hook.
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                EASProxyService.class.getName(), conf.getPath()).directory(fixture.dir).redirectErrorStream(true)
                .redirectOutput(new File(fixture.dir, "service.log")).start();
        ProxyFixture.waitForPort(port, true);
        assertEquals(200, send(client(), get(port, sync("ALLOWED1"))).statusCode());
        // destroy requests normal termination, unlike destroyForcibly, so shutdown hooks get to
        // run, and the process must end within 20 s.
        service.destroy();
        assertTrue(service.waitFor(20, TimeUnit.SECONDS));
        assertTrue(ProxyFixture.waitForPort(port, false));
        // The request's access node must be in the log once the process has ended.
        assertTrue(fixture.readAccessLog(1).contains("deviceId=\"ALLOWED1\""));
    }

    @Test
    public void toolModesPrintTheirValuesAndNameAMissingArgument() throws Exception {
        File dir = fixture.dir;
        // The tool prints its value, captured in out.log, which must equal
        // generateKeystorePassword for the same URL and seed 42. A missing argument makes it exit
        // with 255, the low byte of -1.
        assertEquals(0, MariaDb.runMain(EASProxyService.class, dir, Map.of(), "-generateKeystorePwd", "-reapurl", fixture.reapUrl,
                "-initialSeed", "42"));
        assertEquals(new String(ConfigEncrypter.generateKeystorePassword(fixture.reapUrl, 42)), Files.readString(new File(dir, "out.log").toPath()));
        // Each run without a required argument must name that argument in its output.
        assertEquals(255, MariaDb.runMain(EASProxyService.class, dir, Map.of(), "-generateKeystorePwd", "-initialSeed", "42"));
        assertTrue(Files.readString(new File(dir, "out.log").toPath()).contains("reap url missing"));
        assertEquals(255, MariaDb.runMain(EASProxyService.class, dir, Map.of(), "-generateKeystorePwd", "-reapurl", "x"));
        assertTrue(Files.readString(new File(dir, "out.log").toPath()).contains("initial seed missing"));

        // -encryptSSLPwd prints the encrypted password, which must decrypt back to changeit with
        // the same seed.
        assertEquals(0, MariaDb.runMain(EASProxyService.class, dir, Map.of(), "-encryptSSLPwd", "-sslPwd", "changeit", "-initialSeed", "42"));
        assertEquals("changeit", ConfigEncrypter.decryptKeystorePwd(Files.readString(new File(dir, "out.log").toPath()), 42));
        assertEquals(255, MariaDb.runMain(EASProxyService.class, dir, Map.of(), "-encryptSSLPwd", "-initialSeed", "42"));
        assertTrue(Files.readString(new File(dir, "out.log").toPath()).contains("ssl password missing"));
    }
}
