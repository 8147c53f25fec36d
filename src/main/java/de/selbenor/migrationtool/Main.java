/*
 * Reads the database settings, resolves the JDBC driver, connects, runs the migration tools one
 * after another on the same connection, then commits or rolls back and ends the process with an
 * exit code. Each phase has its own code: -1 when the config cannot be read, -2 when the driver or
 * connection fails, -3 when a migration throws, and 0 on success. System.exit does not return, so
 * an exit from a catch block skips the rest of main, including the finally that closes the
 * connection.
 */
package de.selbenor.migrationtool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Reads mdm.properties from the working directory and opens one connection with auto-commit off.
 * All six migrations then run in that single transaction.
 */
public class Main {

	private static final String PROPERTIES_FILE = "mdm.properties";

	private static final String KEY_DATABASE_URL = "url";
	private static final String KEY_DRIVER_CLASS = "driver";	
	private static final String KEY_DATABASE_USERNAME = "MDM_DB_USER";
	private static final String KEY_DATABASE_PASSWORD = "MDM_DB_PASS";

	private static final String DRIVER_CLASS_AUTO = "auto";
	private static final String DRIVER_CLASS_MYSQL = "com.mysql.jdbc.Driver";
	private static final String DRIVER_CLASS_MYSQL_IDENTIFIER = "mysql";
	private static final String DRIVER_CLASS_MSSQL = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	
	private static final int ERROR_CODE_NO_ERROR = 0;
	private static final int ERROR_CODE_CONFIG_FAILED = -1;
	private static final int ERROR_CODE_CONNECTION_FAILED = -2;
	private static final int ERROR_CODE_MIGRATION_FAILED = -3;

	public static void main(String[] args) {

		String className = "";
		String databaseUrl = "";
		String username = "";
		String password = "";

		
		// READING CONFIG FILE
		
		System.out.println("read config");
		InputStream in = null;
		try {
			

			in = new FileInputStream(PROPERTIES_FILE);

			Properties props = new Properties();
			props.load(in);

			// A missing key yields the empty string rather than null, so the toLowerCase calls
			// below cannot throw. An empty driver name then fails at Class.forName and ends with
			// the connection error code.
			className = props.getProperty(KEY_DRIVER_CLASS, "");
			databaseUrl = props.getProperty(KEY_DATABASE_URL, "");
			username = props.getProperty(KEY_DATABASE_USERNAME, "");
			password = props.getProperty(KEY_DATABASE_PASSWORD, "");

			// The value auto is matched case-insensitively and picks the driver from the URL. A
			// URL such as jdbc:mysql:... contains mysql and gets the MySQL driver, while any other
			// URL, e.g. jdbc:sqlserver:..., gets the SQL Server driver.
			if (className.toLowerCase().equals(DRIVER_CLASS_AUTO)) {
				if (databaseUrl.toLowerCase().contains(DRIVER_CLASS_MYSQL_IDENTIFIER)) {
					className = DRIVER_CLASS_MYSQL;
				} else {
					className = DRIVER_CLASS_MSSQL;
				}
			}
			
		} catch (Exception e) {
			
			//The configuration could not be read
			System.err.println("could not read config file");
			e.printStackTrace();
			System.exit(ERROR_CODE_CONFIG_FAILED);
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
		}


		
		// START MIGRATION

		System.out.println("start migration");
		Connection databaseCon = null;
		try {
			
			// CONNECT TO THE DATABASE
			
			try {						
				// Load the configured or auto-selected driver class
				Class.forName(className);
				
				//open the connection
				databaseCon = DriverManager.getConnection(databaseUrl, username, password);
				// Every statement the tools execute stays pending until the commit below, so the
				// rollback in the catch can undo work from several tools at once.
				databaseCon.setAutoCommit(false);
				
			} catch (Exception e) {
				
				System.err.println("failed to connect to db");
				e.printStackTrace();
				System.exit(ERROR_CODE_CONNECTION_FAILED);
				
			}

			
			// DO ACTUAL MIGRATION
			
			try {
				
				// Migrations
				MailContentBase64MigrationTool mailContentMigrator = new MailContentBase64MigrationTool(databaseCon);								
				// Each tool sees the uncommitted changes of the ones before it. An exception from
				// any tool skips the later tools and the commit.
				mailContentMigrator.doMigrate();
				
				CustomerPropertyGeneralDisabledMigrationTool customerPropertyMigrator = new CustomerPropertyGeneralDisabledMigrationTool(databaseCon);
				customerPropertyMigrator.doMigrate();
				
				DefaultComplianceSetMigrationTool complianceSetMigrator = new DefaultComplianceSetMigrationTool(databaseCon);
				complianceSetMigrator.doMigrate();
				
				UpdateSCEPSettingsMigrationTool scepSettingsMigrator = new UpdateSCEPSettingsMigrationTool(databaseCon);
				scepSettingsMigrator.doMigrate();
				
				DeviceTokenMigrationTool deviceTokenMigrator = new DeviceTokenMigrationTool(databaseCon);
				deviceTokenMigrator.doMigrate();
				
				SSPLoginTemplateMigrationTool sspLoginTemplateMigrator = new SSPLoginTemplateMigrationTool(databaseCon);
				sspLoginTemplateMigrator.doMigrate();
				
				
				//commit migration
				databaseCon.commit();
				
				System.out.println("migration finished");
				
			} catch (Exception e) {				

				System.err.println("failed to migrate database");
				e.printStackTrace();
				
				//if something goes wrong the migration is rolled back
				try {
					// A failed rollback is only logged, and the process still exits with the
					// migration error code.
					databaseCon.rollback();
				} catch (Exception ex) {
					System.err.println("could not rollback transaction");
					ex.printStackTrace();
				}
				System.exit(ERROR_CODE_MIGRATION_FAILED);
			}
			
		} finally {
			// This is reached on the success path after the commit; the failure paths call
			// System.exit before this point.
			if (databaseCon != null) {
				try {
					databaseCon.close();
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
		}

		System.exit(ERROR_CODE_NO_ERROR);
	}
}
