/*
 * Sets up a temporary working folder for end-to-end proxy tests. The constructor creates a PKCS12
 * instance keystore with keytool and writes reap.properties, which carries that certificate's
 * SHA-1 fingerprint. startStubs then serves that file through ReapServletStub and starts
 * ActiveSyncServerStub on destinationPort, and startService runs EASProxyService.start on its own
 * thread with a config built from instance and writeConfig. The folder, the two ports fixed at
 * construction and reapProperties are the state shared by every call. stopService takes down the
 * service first and then both stubs.
 */
package de.selbenor.easproxy;

import de.selbenor.easproxy.util.ConfigEncrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import stubs.ActiveSyncServerStub;
import stubs.ReapServletStub;

/**
 * A working folder with an instance keystore registered at the REAP stand-in, the two stand-ins,
 * and the service started through EASProxyService.start in a thread of this JVM.
 */
public class ProxyFixture {

    /**
     * One value feeds both the keystore password (with reapUrl) and the creationTimestamp and
     * installationTimestamp written into the config, so the keystore and the config are built from
     * the same number.
     */
    public static final long SEED = 1700000000000L;

    public final File dir;
    public final int reapPort = freePort();
    public final int destinationPort = freePort();
    /**
     * Field initialisers run in textual order, so reapPort already holds its chosen port when this
     * URL is built; the password below depends on this exact string.
     */
    public final String reapUrl = "http://127.0.0.1:" + reapPort + "/servlets/reap";
    public final File instanceKeystore;
    public HttpServer reap;
    public HttpServer destination;
    /**
     * Holds every REAP setting in memory; each reap call writes the whole set again, so settings
     * made earlier survive later single-key changes.
     */
    private final Properties reapProperties = new Properties();
    private Thread serviceThread;

    public ProxyFixture() throws Exception {
        dir = Files.createTempDirectory("easproxy").toFile();
        instanceKeystore = new File(dir, "easproxy_cert.p12");
        // The alias easproxy_cert must match the alias read back when the fingerprint is taken
        // below.
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "easproxy_cert", "-dname", "CN=EASPX_Instance_1",
                "-storetype", "PKCS12", "-keystore", instanceKeystore.getPath(), "-storepass",
                new String(ConfigEncrypter.generateKeystorePassword(reapUrl, SEED)));
        // Reopens the generated store to reach its certificate; the password is derived again in
        // the same way keytool was given it.
        KeyStore ks = KeyStore.getInstance(instanceKeystore, ConfigEncrypter.generateKeystorePassword(reapUrl, SEED));
        reapProperties.setProperty("port", String.valueOf(reapPort));
        // The fingerprint is the SHA-1 digest of the DER-encoded certificate, written as lowercase
        // hex with no separators, which is the format HexFormat.of() produces.
        reapProperties.setProperty("fingerprints", HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-1").digest(ks.getCertificate("easproxy_cert").getEncoded())));
        reapProperties.setProperty("allowed", "ALLOWED1,0102AB");
        reapProperties.setProperty("denied", "DENIED1");
        reapProperties.setProperty("maxCacheListTime", "3600");
        reapProperties.setProperty("refreshListInterval", "300");
        reapProperties.setProperty("resolveCacheTime", "60");
        reapProperties.setProperty("maxResolveCacheTime", "300");
        reapProperties.setProperty("resolverEnabled", "false");
        // Writing the port once more stores the whole property set to disk, so reap.properties
        // exists before startStubs passes its path on.
        reap("port", String.valueOf(reapPort));
    }

    public static void keytool(String... args) throws Exception {
        // Runs the keytool of the running JDK, so no PATH lookup is needed; -noprompt keeps
        // keytool from waiting for console input.
        List<String> cmd = new java.util.ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool", "-noprompt"));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout and read to the end before waitFor, so keytool cannot block
        // on a full pipe and all of its output goes into the failure message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }

    /** Sets one setting of the REAP stand-in; it reads the file on every request. */
    public void reap(String key, String value) throws Exception {
        reapProperties.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(new File(dir, "reap.properties"))) {
            reapProperties.store(out, null);
        }
    }

    public void startStubs() throws Exception {
        reap = ReapServletStub.start(new File(dir, "reap.properties").getPath());
        destination = ActiveSyncServerStub.start(destinationPort, null, null);
    }

    /** An instance element; extra attributes replace the defaults of the same name. */
    public String instance(int id, int bindPort, String... attributes) {
        // Properties serves as a map, so a later setProperty for the same key replaces the
        // default; stringPropertyNames has no fixed order, so attribute order in the element may
        // vary.
        Properties a = new Properties();
        a.setProperty("id", String.valueOf(id));
        a.setProperty("accessLogFile", new File(dir, "access-" + id + ".xml").getPath());
        a.setProperty("accessLogCommitInterval", "60");
        a.setProperty("bindHost", "127.0.0.1");
        a.setProperty("bindPort", String.valueOf(bindPort));
        a.setProperty("destinationHost", "127.0.0.1");
        a.setProperty("destinationPort", String.valueOf(destinationPort));
        a.setProperty("destinationSSLEnabled", "false");
        a.setProperty("responseCodeAccessDenied", "403");
        a.setProperty("responseCodeInternalError", "500");
        a.setProperty("verificationEnabled", "true");
        a.setProperty("remoteEasServletUrl", reapUrl);
        a.setProperty("remoteEasServletCertPath", instanceKeystore.getPath());
        a.setProperty("creationTimestamp", String.valueOf(SEED));
        // Extra attributes are read as name/value pairs: instance(1, 9000, "verificationEnabled",
        // "false") changes only that default, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < attributes.length; i += 2) {
            a.setProperty(attributes[i], attributes[i + 1]);
        }
        StringBuilder sb = new StringBuilder("<instance");
        for (String name : a.stringPropertyNames()) {
            // Values go in without XML escaping, so callers pass values free of quotes, ampersands
            // and angle brackets.
            sb.append(' ').append(name).append("=\"").append(a.getProperty(name)).append('"');
        }
        return sb.append("/>").toString();
    }

    public File writeConfig(String serviceAttributes, String... instances) throws Exception {
        File conf = new File(dir, "easproxy.conf.xml");
        // serviceAttributes is inserted as raw text after installationTimestamp, so it must be a
        // valid attribute list such as the one plainService returns.
        Files.writeString(conf.toPath(), "<eas-proxy-service><instanceList>" + String.join("", instances)
                + "</instanceList><serviceConfiguration installationTimestamp=\"" + SEED + "\" " + serviceAttributes
                + "/></eas-proxy-service>");
        return conf;
    }

    public static String plainService() {
        return "bindSSLEnabled=\"false\" sslKeyStorePath=\"\" sslTrustStorePath=\"\"";
    }

    public void startService(File conf, int... ports) throws Exception {
        // Running start on its own thread frees the test thread to poll the ports; the service
        // counts as ready only once every given port accepts a connection.
        serviceThread = new Thread(() -> EASProxyService.start(new String[] {conf.getPath()}));
        serviceThread.start();
        for (int port : ports) {
            waitForPort(port, true);
        }
    }

    public void stopService() throws Exception {
        if (serviceThread != null) {
            // The thread gets up to 10 seconds to finish, and join returns without error even if
            // it is still alive. The reference is cleared either way, so a second stopService
            // skips this block.
            EASProxyService.stop(new String[0]);
            serviceThread.join(10000);
            serviceThread = null;
        }
        // The stubs are null when startStubs was never called; they are stopped with no grace
        // delay.
        if (reap != null) {
            reap.stop(0);
        }
        if (destination != null) {
            destination.stop(0);
        }
    }

    public static boolean waitForPort(int port, boolean open) throws Exception {
        // Tries up to 100 times, 100 ms apart (about 10 seconds). It returns on the first accepted
        // connect when open is true, and on the first refused connect when open is false.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                if (open) {
                    return true;
                }
            } catch (Exception e) {
                if (!open) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("port " + port + " did not " + (open ? "open" : "close"));
    }

    public static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpClient client() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    }

    public static HttpRequest.Builder get(int port, String pathAndQuery) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).GET();
    }

    public static int freePort() {
        // Binding port 0 lets the system choose a free port; the socket closes at once, which
        // leaves the number free for a later bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String readAccessLog(int id) throws Exception {
        File f = new File(dir, "access-" + id + ".xml");
        // If the service has not written the log yet, an empty string comes back instead of an
        // exception.
        if (!f.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(f)) {
            // The bytes are decoded with the platform default charset.
            return new String(in.readAllBytes());
        }
    }
}
