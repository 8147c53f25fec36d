/*
 * Runs a one-shot migration from the command line. It reads JDBC settings from mdm.properties in
 * the working directory and checks that the MDM_HOME environment variable names an existing path.
 * It then runs TemplateCustomerMigrationTool inside one transaction and, if that returns a
 * template id, copies that template's files through FilesystemMigration. Each stage that fails
 * prints a stack trace and exits the JVM with its own negative code, and full success exits with
 * 0. The database step must commit before the file step starts, because the file step needs the id
 * it returns.
 */
package de.selbenor.templatemtamigration;

import de.selbenor.templatemtamigration.filesystem.FilesystemMigration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class Main {
	private static final String PROPERTIES_FILE = "mdm.properties";
	private static final String KEY_DATABASE_URL = "url";
	private static final String KEY_DRIVER_CLASS = "driver";
	/**
	 * Username and password are read from the properties file under these keys, not from the
	 * environment.
	 */
	private static final String KEY_DATABASE_USERNAME = "MDM_DB_USER";
	private static final String KEY_DATABASE_PASSWORD = "MDM_DB_PASS";
	/**
	 * A driver value of auto, in any letter case, makes main pick the driver class from the URL
	 * instead of naming it directly.
	 */
	private static final String DRIVER_CLASS_AUTO = "auto";
	private static final String DRIVER_CLASS_MYSQL = "com.mysql.jdbc.Driver";
	private static final String DRIVER_CLASS_MYSQL_IDENTIFIER = "mysql";
	private static final String DRIVER_CLASS_MSSQL = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	
	/**
	 * Process exit codes: each failing stage has its own negative value, so a caller can tell
	 * which step stopped the run.
	 */
	private static final int ERROR_CODE_NO_ERROR = 0;
	private static final int ERROR_CODE_CONFIG_FAILED = -1;
	private static final int ERROR_CODE_CONNECTION_FAILED = -2;
	private static final int ERROR_CODE_MIGRATION_FAILED = -3;
	private static final int ERROR_CODE_MDM_HOME_NOT_FOUND = -4;
	private static final int ERROR_CODE_MDM_HOME_NOT_EXISTS = -5;
	private static final int ERROR_CODE_FILE_SYSTEM_MIGRATION_FAILED = -6;
	
	public static void main(String[] args) {
		String className = "";
		String databaseUrl = "";
		String username = "";
		String password = "";
		
		System.out.println("read config");
		InputStream in = null;
		
		try {
			in = new FileInputStream(PROPERTIES_FILE);
			Properties props = new Properties();
			
			props.load(in);
			
			// Missing keys default to the empty string, so the checks below never see null.
			className = props.getProperty(KEY_DRIVER_CLASS, "");
			databaseUrl = props.getProperty(KEY_DATABASE_URL, "");
			username = props.getProperty(KEY_DATABASE_USERNAME, "");
			password = props.getProperty(KEY_DATABASE_PASSWORD, "");
			
			if ( className.toLowerCase().equals(DRIVER_CLASS_AUTO) ) {
				if ( databaseUrl.toLowerCase().contains(DRIVER_CLASS_MYSQL_IDENTIFIER) ) {
					className = DRIVER_CLASS_MYSQL;
				} else {
					className = DRIVER_CLASS_MSSQL;
				}
			}
		} catch (Exception e) {
			System.err.println("could not read config file");
			e.printStackTrace();
			
			System.exit(ERROR_CODE_CONFIG_FAILED);
		} finally {
			if ( in != null ) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// MDM_HOME is checked before any connection is opened, so a bad environment stops the run
		// without touching the database.
		String mdmHome = System.getenv().get("MDM_HOME");
		
		if ( mdmHome == null || mdmHome.length() == 0 ) {
			System.err.println("could not find mdm home");
			
			System.exit(ERROR_CODE_MDM_HOME_NOT_FOUND);
		}
		
		File mdmHomeFile = new File(mdmHome);
		
		if ( !mdmHomeFile.exists() ) {
			System.err.println("mdm home does not exist");
			
			System.exit(ERROR_CODE_MDM_HOME_NOT_EXISTS);
		}
		
		System.out.println("start migration");
		
		Connection databaseCon = null;
		Integer templateId = null;
		
		try {
			try {
				// Loading the class by name lets drivers that register themselves in a static
				// initializer become visible to DriverManager.
				Class.forName(className);
				
				databaseCon = DriverManager.getConnection(databaseUrl, username, password);
				// With auto-commit off, every change the migration tool makes is committed
				// together on success or rolled back together on failure.
				databaseCon.setAutoCommit(false);
			} catch (Exception e) {
				System.err.println("failed to connect to db");
				e.printStackTrace();
				
				System.exit(ERROR_CODE_CONNECTION_FAILED);
			}
			
			try {
				TemplateCustomerMigrationTool migrator = new TemplateCustomerMigrationTool(databaseCon);
				// The returned id selects the template folder for the file step. Null skips that
				// step.
				templateId = migrator.doMigrate();
				
				databaseCon.commit();
				
				System.out.println("template mta migration finished");
			} catch (Exception e) {
				System.err.println("failed to migrate database");
				e.printStackTrace();
				
				try {
					databaseCon.rollback();
				} catch (Exception ex) {
					System.err.println("could not rollback transaction");
					ex.printStackTrace();
				}
				
				System.exit(ERROR_CODE_MIGRATION_FAILED);
			}
		} finally {
			// The connection is closed once the database step is done, because the file step does
			// not use it.
			if ( databaseCon != null ) {
				try {
					databaseCon.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// With no template id the run still ends with exit code 0.
		if ( templateId != null ) {
			FilesystemMigration filesystemMigrator = new FilesystemMigration();
			
			try {
				filesystemMigrator.doMigrate(mdmHome, templateId);
			} catch (Exception e) {
				System.err.println("failed do migrate file system");
				e.printStackTrace();
				
				System.exit(ERROR_CODE_FILE_SYSTEM_MIGRATION_FAILED);
			}
		}
		
		System.exit(ERROR_CODE_NO_ERROR);
	}
}
