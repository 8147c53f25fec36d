/*
 * Command-line tool that reads or creates a local keystore, records the chain the server sends
 * during a TLS handshake, stores each certificate under a host-based alias and writes the keystore
 * back to the same file.
 */
package com.dalvavio.mobilecontrol.reap.migrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Fetches the certificate chain that host:port presents over TLS and adds it to ./jssecacerts
 * (made when missing, password "changeit"), asking nothing.
 */
public class InstallCert {

	public static final String KEYSTORE_FILE = "jssecacerts";
	public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {
		// Requires one argument; without it args[0] throws ArrayIndexOutOfBoundsException.
		String host = args[0];
		int port = 443;
		// Example: "host:8443" gives host "host" and port 8443; "host" alone keeps 443. A leading
		// colon (index 0) is not split.
		int colon = host.lastIndexOf(':');
		if (colon > 0) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}

		File file = new File(KEYSTORE_FILE);
		// Uses the JVM's default keystore type, both for reading an existing file and for a new
		// one.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				ks.load(in, KEYSTORE_PASSWORD);
			}
		} else {
			// Loading from null creates an empty keystore, which is then filled and saved.
			ks.load(null, KEYSTORE_PASSWORD);
		}

		// records the chain whatever it is; the handshake is not trusted for anything else
		final X509Certificate[][] chain = new X509Certificate[1][];
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				throw new CertificateException("client certificates are not checked here");
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
				chain[0] = certs;
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);

		System.out.println("Opening connection to " + host + ":" + port + "...");
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
			// Ten seconds in milliseconds for reads during the handshake.
			socket.setSoTimeout(10000);
			socket.startHandshake();
		} catch (SSLException e) {
			System.out.println("handshake ended: " + e.getMessage());
		}
		if (chain[0] == null) {
			System.out.println("Could not obtain server certificate chain");
			return;
		}

		for (int i = 0; i < chain[0].length; i++) {
			// Aliases count from 1: a chain of two gives "host-1" and "host-2", replacing entries
			// with the same alias.
			String alias = host + "-" + (i + 1);
			ks.setCertificateEntry(alias, chain[0][i]);
			System.out.println("Added certificate " + chain[0][i].getSubjectX500Principal() + " to keystore '"
					+ KEYSTORE_FILE + "' using alias '" + alias + "'");
		}
		// Overwrites the keystore file with all old and new entries.
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, KEYSTORE_PASSWORD);
		}
	}
}
