/*
 * Sends signed list and resolve requests to the REAP servlet and returns the parsed answer. The
 * constructor reads the keystore stream once and keeps its bytes and the Base64 certificate; every
 * call to request reopens those bytes with the caller's password to sign the body. The body is
 * built first, then signed, then sent unchanged, so the signature header always matches the bytes
 * written. HTTP and parsing failures become REAPAdapterException, and 401 or 403 become its
 * subclass REAPUnauthorizedException.
 */
package com.dalvavio.mobilecontrol.easproxy.adapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.simpleframework.xml.core.Persister;

/**
 * Client of the MDM server's REAP servlet. Each request is a form POST (action, activeSyncId,
 * userName, travelerSupport) that names the proxy by its certificate (Base64 DER in the
 * X-REAP-Certificate header) and carries a SHA256withRSA signature of the body made with the
 * keystore's private key (Base64 in X-REAP-Signature). The answer is a REAPAdapterResult as XML.
 */
public class REAPAdapter {

    /**
     * Header names and the algorithm are shared with the servlet side, which must verify with the
     * same names and algorithm.
     */
    public static final String HEADER_CERTIFICATE = "X-REAP-Certificate";
    public static final String HEADER_SIGNATURE = "X-REAP-Signature";
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Thirty seconds in milliseconds, applied to both the connect and the read timeout of each
     * request.
     */
    private static final int TIMEOUT = 30 * 1000;

    private final String url;
    /**
     * Raw keystore bytes are kept instead of a loaded KeyStore, so each call parses them again
     * with the password it is given.
     */
    private final byte[] keystore;
    private final String certificate;
    /**
     * May be null; then HTTPS connections keep the JVM's default socket factory.
     */
    private final SSLContext sslContext;

    /**
     * Reads the keystore (PKCS12) once; the password opens it here to take the certificate, and
     * is handed again to each call to unlock the private key.
     */
    public REAPAdapter(String url, InputStream keystore, char[] password, SSLContext sslContext)
            throws REAPAdapterException {
        this.url = url;
        this.sslContext = sslContext;
        try {
            // Consumes the stream to its end; closing it is left to the caller.
            this.keystore = keystore.readAllBytes();
            KeyStore ks = loadKeystore(password);
            // Takes the certificate of the first alias that holds a private key, the same alias
            // request later signs with.
            Certificate cert = ks.getCertificate(keyAlias(ks));
            this.certificate = Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (Exception e) {
            throw new REAPAdapterException("could not read REAP keystore: " + e.getMessage(), e);
        }
    }

    public REAPAdapterResult listActiveSyncIds(char[] password) throws REAPAdapterException {
        // Null id and user name are sent as empty values, e.g.
        // "action=list&activeSyncId=&userName=&travelerSupport=false".
        return request("list", null, null, false, password);
    }

    public REAPAdapterResult resolveActiveSyncId(String activeSyncId, String userName, char[] password,
                                                 boolean travelerSupport) throws REAPAdapterException {
        return request("resolve", activeSyncId, userName, travelerSupport, password);
    }

    private REAPAdapterResult request(String action, String activeSyncId, String userName, boolean travelerSupport,
                                      char[] password) throws REAPAdapterException {
        // Example: resolve("ab c", "jdoe", true) gives
        // "action=resolve&activeSyncId=ab+c&userName=jdoe&travelerSupport=true", since URLEncoder
        // turns a space into "+". These exact UTF-8 bytes are signed and written.
        byte[] body = ("action=" + encode(action) + "&activeSyncId=" + encode(activeSyncId) + "&userName="
                + encode(userName) + "&travelerSupport=" + travelerSupport).getBytes(StandardCharsets.UTF_8);
        String signature;
        try {
            // A wrong password or a keystore without a key fails here, before any connection is
            // opened.
            KeyStore ks = loadKeystore(password);
            Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
            signer.initSign((PrivateKey) ks.getKey(keyAlias(ks), password));
            signer.update(body);
            signature = Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            throw new REAPAdapterException("could not sign REAP request: " + e.getMessage(), e);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The SSL context is only applied when the URL is https and a context was given.
            if (connection instanceof HttpsURLConnection && sslContext != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty(HEADER_CERTIFICATE, certificate);
            connection.setRequestProperty(HEADER_SIGNATURE, signature);
            // The body must be written and closed before getResponseCode, which sends the request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Refusals get their own exception type so callers can tell an unaccepted proxy
            // certificate from other failures.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new REAPUnauthorizedException("REAP servlet " + url + " refused the proxy: HTTP " + status);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new REAPAdapterException("REAP servlet " + url + " answered HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                // The whole response is read into memory before Persister parses it as
                // REAPAdapterResult.
                return new Persister().read(REAPAdapterResult.class, new ByteArrayInputStream(in.readAllBytes()));
            }
        } catch (REAPAdapterException e) {
            throw e;
        } catch (Exception e) {
            throw new REAPAdapterException("REAP request to " + url + " failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Runs on every path, including failures after the connection was opened.
                connection.disconnect();
            }
        }
    }

    private KeyStore loadKeystore(char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(keystore), password);
        return ks;
    }

    /**
     * Returns the first key entry in the keystore's enumeration order; certificate-only entries
     * are skipped.
     */
    private static String keyAlias(KeyStore ks) throws Exception {
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new IOException("keystore holds no private key");
    }

    /**
     * Null becomes an empty value instead of the text "null".
     */
    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
