/*
 * Runs the REAP migrator end to end against a MariaDb test database. Each migration test seeds old
 * per-instance settings in mdm_system and writes an older easproxy.conf.xml. It then runs
 * REAPMigrator's main in a working folder through MariaDb.runMain and checks the rewritten
 * configuration, the trust store, the instance keystore, the certificate rows in customerproperty
 * and the changed database password. The full test then starts the proxy service on the migrated
 * file and sends one request through it. Other tests cover exit codes when settings or the
 * database are missing, CertInfo's reading of DER and PEM input, InstallCert's import of a TLS
 * server's chain, and that a failed instance leaves the older file untouched.
 */
package com.dalvavio.mobilecontrol.reap.migrator;

import static de.selbenor.testsupport.Sql.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewEASProxyServiceConfiguration;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewInstanceDefinition;
import com.sun.net.httpserver.HttpServer;

import de.selbenor.easproxy.ProxyFixture;
import de.selbenor.easproxy.config.EncryptedValue;
import de.selbenor.easproxy.util.ConfigEncrypter;
import de.selbenor.testsupport.MariaDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import stubs.ActiveSyncServerStub;

public class REAPMigratorTest {

    /** A loopback TLS server (the ActiveSync stand-in) with a fresh self-signed certificate. */
    private static HttpServer tlsServer(File dir, int port, String cn) throws Exception {
        // The keystore is named after cn, so a later call with the same cn in the same folder
        // reuses it, and the restarted server presents the certificate the migrator already put
        // into the trust store.
        File keystore = new File(dir, cn + ".p12");
        if (!keystore.exists()) {
            ProxyFixture.keytool("-genkeypair", "-keyalg", "RSA", "-alias", cn, "-dname", "CN=" + cn, "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "tlspass");
        }
        // One password, tlspass, opens the PKCS12 store created above and is handed to the server
        // together with its path.
        return ActiveSyncServerStub.start(port, keystore.getPath(), "tlspass");
    }

    /**
     * Two old instances are seeded: one plain HTTP to the fixture's destination and one to a local
     * TLS server. The migrated file must then start the service and forward a request.
     */
    @Test
    public void migratesTheOlderConfigurationIntoOneTheServiceStarts() throws Exception {
        ProxyFixture fixture = new ProxyFixture();
        File dir = fixture.dir;
        // Instance 2 uses this port as its destination, so the migrator finds a real TLS server
        // there whose certificate chain it can fetch.
        int tlsPort = ProxyFixture.freePort();
        HttpServer tls = tlsServer(dir, tlsPort, "mailserver");
        // The database name is the last path segment of the JDBC URL before '?'; for example, a
        // URL ending in /abc?opt=1 gives abc. That name is reused as the user name.
        String url = MariaDb.createDatabase();
        String dbName = url.substring(url.lastIndexOf('/') + 1, url.indexOf('?'));
        // The older configuration logs in as this user with the known password oldpass, so the
        // test can check later that the password no longer works.
        MariaDb.execute(url, "CREATE USER '" + dbName + "'@'%' IDENTIFIED BY 'oldpass'", "GRANT ALL ON *.* TO '" + dbName + "'@'%'");
        int port1 = ProxyFixture.freePort();
        int port2 = ProxyFixture.freePort();
        // Old settings are rows keyed config.eas.<id>.<name>. Instance 1 points at the plain
        // destination with SSL '0' and travellerSupportEnabled 'yes'. Instance 2 points at the TLS
        // port, leaves SSL unset, and sets a commit interval of 7 and a denied code of 401. The
        // asserts below expect exactly these values to come through.
        MariaDb.execute(url, "INSERT INTO mdm_system (ParamKey, Value) VALUES ('config.core.ServerFqdn','http://127.0.0.1:" + fixture.reapPort + "'),"
                + "('config.eas.1.bindHost','127.0.0.1'),('config.eas.1.bindPort','" + port1 + "'),('config.eas.1.destinationHost','127.0.0.1'),"
                + "('config.eas.1.destinationPort','" + fixture.destinationPort + "'),('config.eas.1.destinationSSLEnabled','0'),"
                + "('config.eas.1.accessLogFile','" + new File(dir, "a1.xml") + "'),('config.eas.1.travellerSupportEnabled','yes'),"
                + "('config.eas.2.bindHost','127.0.0.1'),('config.eas.2.bindPort','" + port2 + "'),('config.eas.2.destinationHost','127.0.0.1'),"
                + "('config.eas.2.destinationPort','" + tlsPort + "'),('config.eas.2.accessLogFile','" + new File(dir, "a2.xml") + "'),"
                + "('config.eas.2.accesLogCommitInterval','7'),('config.eas.2.responseCodeAccessDenied','401')");
        // The install folder holds the older easproxy.conf.xml, and its absolute path reaches the
        // migrator as EAP_INSTDIR.
        File install = new File(dir, "inst");
        install.mkdirs();
        // The JDBC URL without its query string is stored as databaseName in the older file and is
        // also used for the login check near the end.
        String mysqlUrl = url.substring(0, url.indexOf('?'));
        // The older file names instance 1 'first' and leaves instance 2 unnamed. Its password is
        // stored as EncryptedValue output, not as plain text.
        Files.writeString(new File(install, "easproxy.conf.xml").toPath(), "<eas-proxy-service><databaseConnection "
                + "databaseDriverClassName=\"com.mysql.jdbc.Driver\" databaseName=\"" + mysqlUrl + "\" username=\"" + dbName
                + "\" password=\"" + EncryptedValue.encryptValue("oldpass") + "\"/><instanceList><instance id=\"1\" name=\"first\"/>"
                + "<instance id=\"2\"/></instanceList></eas-proxy-service>");
        // the working folder on another file system than the install folder, where there is one
        File work = new File("/dev/shm").isDirectory() ? Files.createTempDirectory(Path.of("/dev/shm"), "reapmigrator").toFile() : dir;
        // On Unix only '/' separates path parts, so the backslash part and the closing quote
        // together form one file name. That file sits in a folder chain that starts with a folder
        // named by a lone quote, which is where the quoted Windows-style path points when taken
        // relative to the working folder.
        File script = new File(work, "\"" + install.getAbsolutePath() + "/tools\\Wizard\\certs\\create_instance_cert.bat\"");
        script.getParentFile().mkdirs();
        // the stand-in, after more output than a pipe holds
        Files.writeString(script.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero\nexec '" + new File("stubs/create_instance_cert.sh").getAbsolutePath() + "' \"$@\"\n");
        // Without the execute bit the script could not be launched directly by its path.
        script.setExecutable(true);
        // The database URL and password plus the EAP_INSTDIR line are written into the working
        // folder, which is also the folder the migrator runs in.
        MariaDb.writeProperties(work, url, MariaDb.PASSWORD, "EAP_INSTDIR=" + install.getAbsolutePath());

        // runMain returns the process exit code; 0 here means every seeded instance was migrated.
        assertEquals(0, MariaDb.runMain(REAPMigrator.class, work, Map.of()));
        // The TLS server is stopped now, so the service check at the end has to start a new one on
        // the same port.
        tls.stop(0);

        // The older file is kept beside the new one under the suffix .old.
        assertTrue(new File(install, "easproxy.conf.xml.old").exists());
        Properties fqdn = new Properties();
        // The ServerFqdn value from mdm_system must reappear as MDMServerURL in
        // easproxy.properties in the working folder.
        fqdn.load(new java.io.FileReader(new File(work, "easproxy.properties")));
        assertEquals("http://127.0.0.1:" + fixture.reapPort, fqdn.getProperty("MDMServerURL"));
        // The migrated file is parsed back into NewEASProxyServiceConfiguration, and its instances
        // are expected in id order 1, 2.
        NewEASProxyServiceConfiguration conf = new Persister().read(NewEASProxyServiceConfiguration.class, new File(install, "easproxy.conf.xml"));
        NewInstanceDefinition first = conf.getInstanceList().get(0);
        NewInstanceDefinition second = conf.getInstanceList().get(1);
        // Instance 1 keeps the name 'first'. Its 'yes' reads as true and SSL '0' as false, it gets
        // the default commit interval 5, and its servlet URL equals fixture.reapUrl.
        assertEquals("first,true,false,5," + fixture.reapUrl, first.getInstanceName() + "," + first.getTravelerSupportEnabled() + ","
                + first.getDestinationSSLEnabled() + "," + first.getAccessLogCommitInterval() + "," + first.getRemoteEasServletUrl());
        // Instance 2 has no name, which gives 'id:2'. Unset traveler support becomes false and
        // unset SSL becomes true, while the seeded 7 and 401 are kept.
        assertEquals("id:2,false,true,7,401", second.getInstanceName() + "," + second.getTravelerSupportEnabled() + ","
                + second.getDestinationSSLEnabled() + "," + second.getAccessLogCommitInterval() + "," + second.getResponseCodeAccessDenied());
        // Instance 2's client certificate is expected as an absolute path to
        // config/2/easproxy_cert.p12 under the install folder.
        assertEquals(new File(install, "config/2/easproxy_cert.p12").getAbsolutePath(), second.getRemoteEasServletCertPath());
        // The trust store password is stored encrypted with the installation timestamp as seed,
        // and must decrypt to changeit.
        String trustPwd = ConfigEncrypter.decryptKeystorePwd(conf.getServiceConfiguration().getSslTrustStorePassword(),
                conf.getServiceConfiguration().getInstallationTimestamp());
        assertEquals("changeit", trustPwd);
        // The store's type is detected from the file, and the password above opens it.
        KeyStore trust = KeyStore.getInstance(new File(conf.getServiceConfiguration().getSslTrustStorePath()), trustPwd.toCharArray());
        // The TLS server's certificate is stored under an alias made of the destination host and
        // 1.
        assertEquals("CN=mailserver", ((java.security.cert.X509Certificate) trust.getCertificate("127.0.0.1-1")).getSubjectX500Principal().getName());

        // No password for the instance keystore is stored in the file. It is regenerated from the
        // instance's servlet URL and creation timestamp, so both values must be the ones used when
        // the store was made.
        KeyStore instanceStore = KeyStore.getInstance(new File(second.getRemoteEasServletCertPath()),
                ConfigEncrypter.generateKeystorePassword(second.getRemoteEasServletUrl(), second.getCreationTimestamp()));
        Certificate cert = instanceStore.getCertificate("easproxy_cert");
        // GROUP_CONCAT joins the customerproperty values for CustomerID 0 whose keys end in .1, in
        // key order. The expected string is therefore the Base64 DER certificate, a comma, then
        // its uppercase hex SHA-1 fingerprint.
        assertEquals(Base64.getEncoder().encodeToString(cert.getEncoded()) + ","
                + StringUtilities.byteToHexStr(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())),
                query(url, "SELECT GROUP_CONCAT(Value ORDER BY PropertyKey) FROM customerproperty WHERE CustomerID=0 AND PropertyKey LIKE 'reap.cert.%.1'"));
        // Any SQLException on connect counts as the expected rejection of the old password.
        try {
            DriverManager.getConnection(mysqlUrl, dbName, "oldpass").close();
            fail("the database user's password was not changed");
        } catch (java.sql.SQLException expected) {
        }

        // The fingerprints the migrator stored are joined with commas and handed to the fixture's
        // REAP stub under the key fingerprints before the stubs start.
        fixture.reap("fingerprints", query(url, "SELECT GROUP_CONCAT(Value) FROM customerproperty WHERE PropertyKey LIKE 'reap.cert.fingerprint.%'"));
        // Using the same cn reuses the earlier keystore, so this server presents the certificate
        // already held in the migrated trust store.
        HttpServer tlsAgain = tlsServer(dir, tlsPort, "mailserver");
        fixture.startStubs();
        try {
            // Both migrated instances must open their ports, and a Sync request from ALLOWED1
            // through instance 1 must get 200.
            fixture.startService(new File(install, "easproxy.conf.xml"), port1, port2);
            assertEquals(200, ProxyFixture.send(ProxyFixture.client(), ProxyFixture.get(port1, "/Microsoft-Server-ActiveSync?Cmd=Sync&User=bob&DeviceId=ALLOWED1")).statusCode());
        } finally {
            // Stopping in finally frees the service ports and the TLS port even when the request
            // or the start fails.
            fixture.stopService();
            tlsAgain.stop(0);
        }
    }

    /**
     * Exit codes arrive as the low byte of the process status, so -1 and -2 are compared as 255
     * and 254.
     */
    @Test
    public void endsWithoutSettingsOrDatabase() throws Exception {
        File dir = Files.createTempDirectory("reapmigrator").toFile();
        // In an empty folder the run ends with -1.
        assertEquals(-1 & 0xff, MariaDb.runMain(REAPMigrator.class, dir, Map.of()));
        new File(dir, "inst").mkdir();
        // The database port is a freshly picked free port with nothing listening on it, so only
        // the database connection fails, giving -2.
        Files.writeString(new File(dir, "inst/easproxy.conf.xml").toPath(), "<eas-proxy-service><databaseConnection "
                + "databaseDriverClassName=\"com.mysql.jdbc.Driver\" databaseName=\"jdbc:mysql://127.0.0.1:" + ProxyFixture.freePort()
                + "/mdm\" username=\"u\" password=\"\"/><instanceList/></eas-proxy-service>");
        // EAP_INSTDIR is given as the relative path inst this time.
        Files.writeString(new File(dir, "mdm.properties").toPath(), "EAP_INSTDIR=inst\n");
        assertEquals(-2 & 0xff, MariaDb.runMain(REAPMigrator.class, dir, Map.of()));
    }

    @Test
    public void certInfoReadsDerAsBase64AndPemAsTheMigratorEncodesIt() throws Exception {
        // The BouncyCastle provider is registered in this JVM before CertInfo is called.
        Security.addProvider(new BouncyCastleProvider());
        File dir = Files.createTempDirectory("certinfo").toFile();
        File store = new File(dir, "c.p12");
        // The subject holds CN 'Instance 7' and an O part, and the display name must be the CN
        // alone.
        ProxyFixture.keytool("-genkeypair", "-keyalg", "RSA", "-alias", "c", "-dname", "CN=Instance 7, O=EASPX", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "certpw");
        // -rfc makes keytool export the certificate as PEM text instead of DER.
        ProxyFixture.keytool("-exportcert", "-rfc", "-alias", "c", "-keystore", store.getPath(), "-storepass", "certpw", "-file",
                new File(dir, "c.pem").getPath());
        // The reference fingerprint is the SHA-1 of the DER bytes, rendered by byteToHexStr.
        byte[] der = KeyStore.getInstance(store, "certpw".toCharArray()).getCertificate("c").getEncoded();
        String fingerprint = StringUtilities.byteToHexStr(MessageDigest.getInstance("SHA-1").digest(der));

        // readCertificate takes Base64 of the DER bytes.
        CertInfo fromDer = CertInfo.readCertificate(Base64.getEncoder().encodeToString(der));
        assertEquals("Instance 7," + fingerprint, fromDer.getDisplayName() + "," + fromDer.getFingerprint());
        byte[] pem = Files.readAllBytes(new File(dir, "c.pem").toPath());
        // Raw PEM text, header lines included, must be rejected, and any exception type counts.
        try {
            CertInfo.readCertificate(new String(pem));
            fail("PEM text was read as Base64");
        } catch (Exception expected) {
        }
        // The PEM bytes wrapped once more in Base64 must yield the same certificate and therefore
        // the same fingerprint.
        assertEquals(fingerprint, CertInfo.readCertificate(Base64.getEncoder().encodeToString(pem)).getFingerprint());
        // byteToHexStr gives two uppercase digits per byte, with a leading zero where needed: 0,
        // 0xff and 0x7f become 00FF7F.
        assertEquals("00FF7F", StringUtilities.byteToHexStr(new byte[] {0, (byte) 0xff, 0x7f}));
    }

    /**
     * InstallCert takes host:port as its argument and writes jssecacerts into the folder it runs
     * in. The second run adds to the store the first one made.
     */
    @Test
    public void installCertAddsTheChainOfALoopbackTlsServerToJssecacerts() throws Exception {
        File dir = Files.createTempDirectory("installcert").toFile();
        int port1 = ProxyFixture.freePort();
        int port2 = ProxyFixture.freePort();
        HttpServer one = tlsServer(dir, port1, "one");
        HttpServer two = tlsServer(dir, port2, "two");
        try {
            assertEquals(0, MariaDb.runMain(InstallCert.class, dir, Map.of(), "127.0.0.1:" + port1));
            assertEquals(0, MariaDb.runMain(InstallCert.class, dir, Map.of(), "localhost:" + port2));
        } finally {
            one.stop(0);
            two.stop(0);
        }
        KeyStore ks = KeyStore.getInstance(new File(dir, "jssecacerts"), "changeit".toCharArray());
        assertEquals("CN=one", ((java.security.cert.X509Certificate) ks.getCertificate("127.0.0.1-1")).getSubjectX500Principal().getName());
        assertEquals("CN=two", ((java.security.cert.X509Certificate) ks.getCertificate("localhost-1")).getSubjectX500Principal().getName());
    }

    /**
     * Migration fails here, and the test checks that nothing in the install folder is changed.
     */
    @Test
    public void keepsTheOlderConfigurationWhenAnInstanceCannotBeMigrated() throws Exception {
        File dir = Files.createTempDirectory("reapmigrator").toFile();
        String url = MariaDb.createDatabase();
        String dbName = url.substring(url.lastIndexOf('/') + 1, url.indexOf('?'));
        // mdm_system holds only bindHost for instance 1, so its port and destination are missing
        // and it cannot be migrated.
        MariaDb.execute(url, "CREATE USER '" + dbName + "'@'%' IDENTIFIED BY 'oldpass'", "GRANT ALL ON *.* TO '" + dbName + "'@'%'",
                "INSERT INTO mdm_system (ParamKey, Value) VALUES ('config.core.ServerFqdn','mdm.example.org'),('config.eas.1.bindHost','127.0.0.1')");
        new File(dir, "inst").mkdir();
        String older = "<eas-proxy-service><databaseConnection databaseDriverClassName=\"com.mysql.jdbc.Driver\" databaseName=\""
                + url.substring(0, url.indexOf('?')) + "\" username=\"" + dbName + "\" password=\""
                + EncryptedValue.encryptValue("oldpass") + "\"/><instanceList><instance id=\"1\"/></instanceList></eas-proxy-service>";
        Files.writeString(new File(dir, "inst/easproxy.conf.xml").toPath(), older);
        MariaDb.writeProperties(dir, url, MariaDb.PASSWORD, "EAP_INSTDIR=inst");

        // The failure gives exit -1. The older file must be byte-for-byte unchanged, and no .old
        // copy may exist.
        assertEquals(-1 & 0xff, MariaDb.runMain(REAPMigrator.class, dir, Map.of()));
        assertEquals(older, Files.readString(new File(dir, "inst/easproxy.conf.xml").toPath()));
        assertFalse(new File(dir, "inst/easproxy.conf.xml.old").exists());
    }
}
