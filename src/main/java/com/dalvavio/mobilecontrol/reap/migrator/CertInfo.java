/*
 * Reads one X.509 certificate from base64 text and keeps its subject common name as display name,
 * its validity window, the base64 input itself and a hex SHA-1 fingerprint. The static
 * readCertificate fills every field in one pass, and the accessors only store and return values.
 */
package com.dalvavio.mobilecontrol.reap.migrator;

import de.selbenor.base64.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;

public class CertInfo {

	private String displayName;
	private Date validFrom;
	private Date validTo;
	private String b64Data;
	private String fingerprint;

	/**
	 * The BouncyCastle provider must already be registered under "BC", or getInstance fails. Input
	 * that does not decode or parse throws, and no CertInfo is returned.
	 */
	public static CertInfo readCertificate(String b64Data) throws Exception {
		CertInfo info = new CertInfo();
		info.setB64Data(b64Data);
		InputStream in = new ByteArrayInputStream(Base64Coder.decode(b64Data));
		CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
		X509Certificate x509 = (X509Certificate) cf.generateCertificate(in);
		X509Principal subject = new X509Principal(x509.getSubjectX500Principal().getEncoded());

		@SuppressWarnings("rawtypes")
		Vector vec = subject.getValues(X509Name.CN);

		// Only the first CN value of the subject is used. A subject without a CN gives an empty
		// display name, not null.
		String cn = vec != null && vec.size() > 0 ? (String) vec.elementAt(0) : "";
		info.setDisplayName(cn);

		// The digest covers the whole encoded certificate, so two inputs that decode to the same
		// certificate get the same fingerprint.
		final MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(x509.getEncoded());

		final byte[] fp = md.digest();

		info.setFingerprint(StringUtilities.byteToHexStr(fp));

		info.setValidFrom(x509.getNotBefore());
		info.setValidTo(x509.getNotAfter());

		return info;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	public String getB64Data() {
		return b64Data;
	}
	public void setB64Data(String b64Data) {
		this.b64Data = b64Data;
	}
}
