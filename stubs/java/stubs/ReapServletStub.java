/*
 * STAND-IN for the MDM server's REAP servlet (/servlets/reap), which the EAS proxy asks which
 * ActiveSync ids may pass. The MDM server can't be had here; this small JDK HttpServer on a
 * loopback port answers the proxy's REAPAdapter protocol from a properties file that it reads again
 * on every request:
 *
 *   port=18080                  # loopback port
 *   fingerprints=AB01...,CD23...# SHA-1 fingerprints (hex) of the registered proxy certificates
 *   allowed=id1,id2             # allowed ActiveSync ids
 *   denied=id3                  # denied ActiveSync ids
 *   resolve.<user>=id4,id5      # ids that a resolve by <user> turns into allowed ids
 *   maxCacheListTime=3600       # the five cache settings handed to the proxy (seconds, flag)
 *   refreshListInterval=300
 *   resolveCacheTime=60
 *   maxResolveCacheTime=300
 *   resolverEnabled=true
 *
 * Start: java -cp CP stubs.ReapServletStub reap.properties
 */
package stubs;

import com.dalvavio.mobilecontrol.easproxy.adapter.REAPAdapter;
import com.dalvavio.mobilecontrol.easproxy.adapter.REAPAdapterResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.simpleframework.xml.core.Persister;

public class ReapServletStub {

    private static final String[] CONFIG_KEYS = {"maxCacheListTime", "refreshListInterval", "resolveCacheTime",
            "maxResolveCacheTime", "resolverEnabled"};

    private final String propertiesFile;

    public ReapServletStub(String propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    public static HttpServer start(String propertiesFile) throws Exception {
        ReapServletStub stub = new ReapServletStub(propertiesFile);
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(stub.load().getProperty("port"))), 0);
        server.createContext("/servlets/reap", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("REAP servlet stand-in listening on " + start(args[0]).getAddress());
    }

    private Properties load() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(propertiesFile)) {
            props.load(in);
        }
        return props;
    }

    private static Set<String> list(Properties props, String key) {
        Set<String> values = new HashSet<String>();
        for (String value : props.getProperty(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private void handle(HttpExchange exchange) {
        try {
            Properties props = load();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod()) || !verify(exchange, body, props)) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            REAPAdapterResult result = new REAPAdapterResult();
            result.getAllowedIds().addAll(list(props, "allowed"));
            result.getDeniedIds().addAll(list(props, "denied"));
            String id = form.get("activeSyncId");
            if ("resolve".equals(form.get("action"))
                    && list(props, "resolve." + form.get("userName")).contains(id)) {
                result.getDeniedIds().remove(id);
                result.getAllowedIds().add(id);
            } else if (!"list".equals(form.get("action")) && !"resolve".equals(form.get("action"))) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            for (String key : CONFIG_KEYS) {
                result.getConfig().put(key, props.getProperty(key));
            }
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            new Persister().write(result, xml);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, xml.size());
            try (OutputStream out = exchange.getResponseBody()) {
                xml.writeTo(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** The certificate must be registered and the body signed with its key. */
    private static boolean verify(HttpExchange exchange, byte[] body, Properties props) throws Exception {
        String certHeader = exchange.getRequestHeaders().getFirst(REAPAdapter.HEADER_CERTIFICATE);
        String signatureHeader = exchange.getRequestHeaders().getFirst(REAPAdapter.HEADER_SIGNATURE);
        if (certHeader == null || signatureHeader == null) {
            return false;
        }
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certHeader)));
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        boolean registered = list(props, "fingerprints").stream().anyMatch(fingerprint::equalsIgnoreCase);
        Signature verifier = Signature.getInstance(REAPAdapter.SIGNATURE_ALGORITHM);
        verifier.initVerify(cert.getPublicKey());
        verifier.update(body);
        return registered && verifier.verify(Base64.getDecoder().decode(signatureHeader));
    }
}
