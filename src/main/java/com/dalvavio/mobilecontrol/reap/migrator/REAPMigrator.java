/*
 * Migrates an installation's old XML configuration to a new format in a single command-line run.
 * doWork finds the install directory from mdm.properties, parses easproxy.conf.xml and checks the
 * database. It then builds the servlet URL and converts each instance, creating its certificate.
 * After that it stores the certificates in the database, replaces the configuration file and
 * finally changes the database user password. The static installDirectory is set once in doWork
 * and read by the conversion, certificate creation and insertion steps, so those steps must run
 * after it is set. Every failure path ends the process through exit with a nonzero status.
 */
package com.dalvavio.mobilecontrol.reap.migrator;

import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewEASProxyServiceConfiguration;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewInstanceDefinition;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewServiceConfiguration;

import de.selbenor.easproxy.config.instance.InstanceConfiguration;
import de.selbenor.easproxy.config.service.EASProxyServiceConfiguration;
import de.selbenor.easproxy.config.service.InstanceDefinition;
import de.selbenor.easproxy.db.DatabaseAccess;
import de.selbenor.easproxy.db.DatabaseAccessException;
import de.selbenor.easproxy.db.DatabaseConnectionFactory;
import de.selbenor.easproxy.util.ConfigEncrypter;
import de.selbenor.base64.Base64Coder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.EncryptionException;
import org.simpleframework.xml.core.Persister;

public class REAPMigrator {

	/**
	 * These are the process exit statuses: 0 when doWork returns, -2 when the database check
	 * fails, and -1 for every other failure.
	 */
	public static final int EXIT_CODE_SUCCESS = 0;
	public static final int EXIT_CODE_FAILED = -1;
	public static final int EXIT_CODE_DB_FAILED = -2;

	/**
	 * Always ends with the platform separator, so later code appends folder and file names
	 * directly.
	 */
	private static String installDirectory;

    /**
     * Uses log4j.xml from the working directory when that file exists, and otherwise falls back to
     * the basic console configuration.
     */
    private static void initLogger() {
        String logProperties = "log4j.xml"; //$NON-NLS-1$
        if (new File(logProperties).exists()) {
            DOMConfigurator.configure(logProperties);
        } else {
            BasicConfigurator.configure();
        }
    }

	/**
	 * Any throwable that escapes doWork is printed and turned into status -1. Success is reported
	 * only when doWork returns normally.
	 */
	public static void main(String[] args) {
		try {
			doWork(args);
		} catch (Throwable e) {
			System.out.println("Migrator failed");
			e.printStackTrace();
			exit(EXIT_CODE_FAILED);
		}
		exit(EXIT_CODE_SUCCESS);
	}

	private static void doWork(String[] args) {

		// initialize Logging
		initLogger();

		// add bouncycastle provider
		Security.addProvider(new BouncyCastleProvider());

		// mdm.properties is read from the working directory, not from the install directory.
		Properties mdmProperties = new Properties();
		try (InputStream in = new FileInputStream("mdm.properties")) { //$NON-NLS-1$
			mdmProperties.load(in);
		} catch (Exception e) {
			System.out.println("Could not load mdm.properties");
			e.printStackTrace();
			exit(EXIT_CODE_FAILED);
		}

		// A missing EAP_INSTDIR makes getProperty return null, and the File constructor then
		// throws a NullPointerException, which main reports as a failure.
		installDirectory = new File(mdmProperties.getProperty("EAP_INSTDIR")).getAbsolutePath(); //$NON-NLS-1$
		if (!installDirectory.endsWith(File.separator)) {
			installDirectory += File.separator;
		}

		// the configuration file to migrate
		File configFile = new File(installDirectory + "easproxy.conf.xml"); //$NON-NLS-1$

		System.out.println("reading configuration file '" + configFile.getAbsolutePath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$

		EASProxyServiceConfiguration configuration = null;

		try {
			org.simpleframework.xml.Serializer s = new Persister();
			configuration = s.read(EASProxyServiceConfiguration.class, configFile);
		} catch (Exception e) {
			System.out.println("could not read configuration file '" + e.getMessage() + "'");  //$NON-NLS-1$//$NON-NLS-2$
			e.printStackTrace();
			exit(EXIT_CODE_FAILED);
		}

		// check database
		DatabaseConnectionFactory dcf = null;
		try {
			// The same connection settings serve this check, the DatabaseAccess below and the
			// final password change.
			dcf = new DatabaseConnectionFactory(configuration.getDatabaseConnection());

			if (!dcf.checkDatabaseConnection()) {
				System.out.println("database connection failed"); //$NON-NLS-1$
				exit(EXIT_CODE_DB_FAILED);
			}
		} catch (Exception e) {
			System.out.println("could not connect to database"); //$NON-NLS-1$
			e.printStackTrace();
			exit(EXIT_CODE_DB_FAILED);
		}

		// This runs before any instance is converted because every converted instance gets this
		// URL. The value is null when no FQDN row exists.
		String reapUrl = queryReapUrl(dcf);

        List<InstanceDefinition> instanceList = configuration.getInstanceList();

        NewEASProxyServiceConfiguration nesc = new NewEASProxyServiceConfiguration();
        nesc.serviceConfiguration = new NewServiceConfiguration();
        // This timestamp also keys the encryption of the truststore password further down.
        nesc.serviceConfiguration.installationTimestamp = System.currentTimeMillis();
        nesc.serviceConfiguration.bindSSLEnabled = String.valueOf(false);
        nesc.serviceConfiguration.sslKeyStorePath = ""; //$NON-NLS-1$
        nesc.serviceConfiguration.sslKeyStorePassword = ""; //$NON-NLS-1$
        // The truststore path is fixed at config/jssecacerts under the install directory. Its
        // password stays empty unless a truststore is actually moved there.
        nesc.serviceConfiguration.sslTrustStorePath = installDirectory + "config" + File.separator + "jssecacerts"; //$NON-NLS-1$ //$NON-NLS-2$
        nesc.serviceConfiguration.sslTrustStorePassword = ""; //$NON-NLS-1$
        nesc.instanceList = new ArrayList<NewInstanceDefinition>();

        DatabaseAccess dbAccess = null;
        try {
            dbAccess = new DatabaseAccess(configuration.getDatabaseConnection());
        } catch (DatabaseAccessException e1) {
            e1.printStackTrace();
            exit(EXIT_CODE_FAILED);
        }

		for (InstanceDefinition instanceDefinition : instanceList) {
			// Records the list size before this instance is handled. If the exception comes after
			// add, for example from the certificate check, the size has already grown and the loop
			// goes on with the next instance.
			int migrated = nesc.instanceList.size();
			try {
				InstanceConfiguration instanceConf = new InstanceConfiguration(instanceDefinition, dbAccess);
                NewInstanceDefinition nid = convertInstanceConfiguration(instanceConf, reapUrl);
                // Certificate creation comes before add, so an instance whose script fails is
                // never added and triggers the exit below.
                createInstanceCert(nid);
    			nesc.instanceList.add(nid);

    			// check ssl certificate for instance mail server
    			if (parseStringToBoolean(nid.getDestinationSSLEnabled())) {
    				// The single argument has the form host:port, built from the instance's
    				// destination.
    				String[] icArgs = new String[] { nid.getDestinationHost() + ":" + nid.getDestinationPort() };
    				InstallCert.main(icArgs);
    			}
			} catch (Exception e) {
				System.out.println("Could not read instance configuration");
				e.printStackTrace();
				// an instance missing from the new configuration ends the migration, so the older
				// configuration stays in place and no instance is lost
				if (nesc.instanceList.size() == migrated) {
					exit(EXIT_CODE_FAILED);
				}
			}
		}

		// move truststore into config directory
		File file = new File("jssecacerts");
		// jssecacerts is looked up in the working directory, not in the install directory.
		if (file.exists()) {
			try {
				// a truststore of an earlier run is replaced; a failed move keeps the file here
				Files.move(file.toPath(), new File(nesc.serviceConfiguration.sslTrustStorePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				System.out.println("could not move truststore");
				e.printStackTrace();
				exit(EXIT_CODE_FAILED);
			}
			try {
				// This is reached only after a successful move. If encryption fails, the password
				// stays empty and the migration continues.
				nesc.serviceConfiguration.sslTrustStorePassword = ConfigEncrypter.encryptKeystorePwd("changeit", nesc.serviceConfiguration.installationTimestamp);
			} catch (EncryptionException e) {
				System.out.println("could not encrypt truststore password");
				e.printStackTrace();
			}
		}

		// insert certificates into database
		try {
			// This runs after all instances are converted and their certificate scripts have run.
			// It reads each instance's exported certificate from its config folder.
			insertCertificatesToDb(dbAccess, nesc.instanceList);
		} catch (Exception e) {
			System.out.println("could not store certificates to database");
			exit(EXIT_CODE_FAILED);
		}

		// write new configuration file
		try {
			File newCfgFile = new File(configFile.getAbsolutePath());
			// The backup takes the same name plus ".old", for example easproxy.conf.xml.old. An
			// older backup is deleted first so that renameTo can take its name.
			File oldCfgFile = new File(configFile.getParent(), configFile.getName() + ".old");

			if (oldCfgFile.exists()) {
				oldCfgFile.delete();
			}

			// The current file is moved aside as the backup before the new configuration is
			// written to the original path.
			configFile.renameTo(oldCfgFile);

			org.simpleframework.xml.Serializer s = new Persister();
			s.write(nesc, newCfgFile);

		} catch (Exception e) {
			System.out.println("Could not write new configuration file");
			e.printStackTrace();
			exit(EXIT_CODE_FAILED);
		}

		try {
			// This runs last, after the new configuration is on disk.
			dbAccess.changeUserPassword(configuration.getDatabaseConnection());
		} catch (DatabaseAccessException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.exit(EXIT_CODE_FAILED);
		}
	}

	/**
	 * Stores each instance's certificate as two customer properties keyed by its position in the
	 * list. The first instance gets reap.cert.b64data.0 and reap.cert.fingerprint.0, the second
	 * gets .1, and so on. Any failure for one instance ends the process.
	 */
	private static void insertCertificatesToDb(
			DatabaseAccess dbAccess,
			Collection<NewInstanceDefinition> nids) {

		int index = -1;
		for (NewInstanceDefinition nid : nids) {
			index++;
			InputStream in = null;

			try {
				String certData = null;
				String fingerprint = null;

				// With instanceId 3 this resolves to the install directory plus
				// config/3/export/easproxy_cert.crt. The last part always uses a forward slash,
				// whatever the platform separator is.
				File certFile = new File(installDirectory + "config"
						+ File.separator + nid.instanceId + File.separator
						+ "export/easproxy_cert.crt");

				in = new FileInputStream(certFile);
				// The array is sized from the file length, so the copy loop fills it exactly when
				// the file does not change while it is being read.
				byte[] fileData = new byte[(int) certFile.length()];
				int read = 0;
				int pos = 0;
				byte[] buf = new byte[1024];

				while ((read = in.read(buf)) != -1) {
					System.arraycopy(buf, 0, fileData, pos, read);
					pos += read;
				}

				in.close();

				CertInfo info = null;

				try {
					// The content is first treated as base64 text. Only if decoding or parsing
					// fails are the raw bytes encoded to base64 and parsed again, so the stored
					// data is always base64 that parsed.
					certData = new String(fileData);
					info = CertInfo.readCertificate(certData);
				} catch (Exception e) {
					// if it fails the file may contain binary data, so encode it as base64
					certData = new String(Base64Coder.encode(fileData));
					info = CertInfo.readCertificate(certData);
				}
				fingerprint = info.getFingerprint();

				dbAccess.writeCustomerProperty(String.format("reap.cert.b64data.%d", index), certData);
				dbAccess.writeCustomerProperty(String.format("reap.cert.fingerprint.%d", index), fingerprint);
			} catch (Exception e) {
				System.out.println("could not store certificate for instanceId: " + nid.getInstanceId());
				e.printStackTrace();
				exit(EXIT_CODE_FAILED);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String queryReapUrl(DatabaseConnectionFactory dcf) {
		String serverUrl = null;
		Statement stmt = null;
		ResultSet result = null;
		Connection conn = null;
		try {
			conn = dcf.obtainConnection();

			// result.first() needs a scrollable result set, which is why the statement is created
			// with TYPE_SCROLL_SENSITIVE.
			stmt = conn.createStatement(
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY);

			result = stmt
					.executeQuery("SELECT Value FROM mdm_system WHERE ParamKey='config.core.ServerFqdn'");

			if (result.first()) {
				serverUrl = result.getString("Value");
				// The properties file receives the raw stored value, before the scheme and path
				// are added.
				writeFqdnFile(serverUrl);
				if (!serverUrl.contains("://")) {
					serverUrl = "https://" + serverUrl;
				}
				serverUrl = serverUrl + "/servlets/reap";
			}

		} catch (Exception e) {
			System.out.println("Could not query REAPServletUrl from database");
			e.printStackTrace();
			exit(EXIT_CODE_FAILED);
		} finally {
			try {
				if (result != null) {
					result.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return serverUrl;
	}

	/**
	 * Writes easproxy.properties to the working directory, overwriting any earlier file. A write
	 * failure is only printed and does not stop the run.
	 */
	private static void writeFqdnFile(String serverUrl) {
		Properties props = new Properties();
		props.setProperty("MDMServerURL", serverUrl);
		try (FileOutputStream out = new FileOutputStream("easproxy.properties")) {
			props.store(out, "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The status is printed first so that it appears in the console output before the JVM stops.
	 */
	private static void exit(int exitCode) {
		System.out.println("exit with status " + exitCode);
		System.exit(exitCode);
	}

	/**
	 * converts the instance configuration into the new xml configuration. The
	 * timestamp of creation and the remote easservlet certificate path are set
	 * in the new configuration.
	 *
	 * @param instanceConf
	 *            - the existing instance configuration
	 * @return the converted configuration
	 */
	private static NewInstanceDefinition convertInstanceConfiguration(
			InstanceConfiguration instanceConf, String reapServletUrl) {

		// Values are copied one to one, and boolean settings become the strings "true" or "false".
		NewInstanceDefinition nid = new NewInstanceDefinition();
		nid.instanceId = instanceConf.getInstanceDefinition().getInstanceId();
		nid.instanceName = instanceConf.getInstanceDefinition().getInstanceName();
		nid.accessLogFile = instanceConf.getAccessLogFile();
		nid.bindHost = instanceConf.getBindHost();
		nid.bindPort = instanceConf.getBindPort();
		nid.destinationHost = instanceConf.getDestinationHost();
		nid.destinationPort = instanceConf.getDestinationPort();
		nid.destinationSSLEnabled = String.valueOf(instanceConf.isDestinationSSLEnabled());
		nid.responseCodeAccessDenied = instanceConf.getResponseCodeAccessDenied();
		nid.responseCodeInternalError = instanceConf.getResponseCodeInternalError();
		nid.verificationEnabled = String.valueOf(instanceConf.isVerificationEnabled());
		nid.travelerSupportEnabled = String.valueOf(instanceConf.isTravellerSupportEnabled());
		nid.remoteEasServletUrl = reapServletUrl;
		// The keystore lives in config/<instanceId>, the same folder that createInstanceCert
		// creates from this path and passes to the script as its target directory.
		nid.remoteEasServletCertPath = installDirectory + "config" + File.separator + nid.instanceId
				+ File.separator + "easproxy_cert.p12";
		nid.accessLogCommitInterval = instanceConf.getAccessLogCommitInterval();
		// The servlet URL together with this timestamp derives the keystore password in
		// createInstanceCert, so both must be set here first.
		nid.creationTimestamp = System.currentTimeMillis();

		return nid;
	}

	/**
	 * Create a new Certificate for the given instance using the script
	 * create_instance_cert.bat.
	 *
	 * @param nid
	 *            - the instance definition
	 * @throws IOException
	 */
	private static void createInstanceCert(NewInstanceDefinition nid) throws IOException {
		// create certificate folder
		new File(nid.getRemoteEasServletCertPath()).getParentFile().mkdirs();

		final StringBuilder sb = new StringBuilder();

		// The password depends on the servlet URL and on this instance's creation timestamp.
		final String pwd = new String(ConfigEncrypter.generateKeystorePassword(
				nid.remoteEasServletUrl, nid.creationTimestamp));

		// building parameters
		final String cmd = "\"" + installDirectory + "tools\\Wizard\\certs\\create_instance_cert.bat" + "\"";
		// Each argument is quoted and passed as its own list item, so the script receives exactly
		// p1 to p9 in this order.
		final String p1 = "\"UK\"";
		final String p2 = "\"EASPX_Instance_" + nid.instanceId + "_" + nid.instanceName + "\"";
		final String p3 = "\"OX\"";
		final String p4 = "\"EASPX\"";
		final String p5 = "\"EASPX\"";

		final String p6 = "\"" + pwd + "\"";
		final String p7 = "\"" + installDirectory + "\"";
		final String p8 = "\"" + installDirectory + "config\\" + nid.instanceId + "\"";
		final String p9 = "\"easproxy_cert\"";

		// building out message
		sb.append(installDirectory);
		// This logged command line mirrors the real arguments but shows asterisks in place of the
		// password. It is only printed and never executed.
		sb.append("tools\\Wizard\\certs\\create_instance_cert.bat ");
		sb.append("\"UK\" \"EASPX_Instance_");
		sb.append(nid.instanceId + "_" + nid.instanceName);
		sb.append("\" \"OX\" \"EASPX\" \"EASPX\" \"");
		sb.append("********");
		sb.append("\" \"");
		sb.append(installDirectory);
		sb.append("\" \"");
		sb.append(installDirectory);
		sb.append("config\\");
		sb.append(nid.instanceId);
		sb.append("\" \"easproxy_cert\" ");
		System.out.println("calling '" + sb + "'");

		// execute it, with its error output merged into its standard output
		Process p = new ProcessBuilder(cmd, p1, p2, p3, p4, p5, p6, p7, p8, p9).redirectErrorStream(true).start();
		// Closing stdin gives the script end of input at once, so a prompt inside it cannot wait
		// forever.
		p.getOutputStream().close();

		// drain the output of the process, then wait for its end
		int exitCode = -1;
		// The merged output is read and discarded until end of stream, so the pipe never fills and
		// blocks the script before waitFor.
		try (InputStream out = p.getInputStream()) {
			byte[] buf = new byte[512];
			while (out.read(buf) >= 0) {
			}

			exitCode = p.waitFor();
		} catch (Exception e) {
			System.out.println("Could not read process stream");
			e.printStackTrace();
		}
		// exitCode stays -1 if reading or waiting failed, so that case throws too. The caller then
		// ends the migration because the instance was never added.
		if (exitCode != 0) {
			throw new IOException("create_instance_cert.bat ended with exit code " + exitCode);
		}
	}

	/**
	 * parses the string to a boolean value (case insensitive).
	 * @param value
	 * @return
	 */
	public static boolean parseStringToBoolean(String value) {
		// Accepts "1" exactly, and "enabled", "true" or "yes" in any case. Null and every other
		// value give false.
		boolean returnValue = false;
		returnValue |= "1".equals(value); //$NON-NLS-1$
		returnValue |= "enabled".equalsIgnoreCase(value); //$NON-NLS-1$
		returnValue |= "true".equalsIgnoreCase(value); //$NON-NLS-1$
		returnValue |= "yes".equalsIgnoreCase(value); //$NON-NLS-1$
		return returnValue;
	}
}
