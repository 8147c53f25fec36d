/*
 * Migrates the os table in one database transaction over JDBC. It reads the driver, URL and
 * credentials from mdm.properties in the working directory, connects with auto-commit off, and
 * stops if an os row with version "---" already exists, because every discoverer's fallback row
 * carries that version. It then runs the platform discoverers in a fixed order, with the symbian
 * helpers around the two symbian discoverers: osids whose names mark v6, v7 or v8 move to platform
 * "symbian 2nd" beforehand and back to "symbian" afterwards. Any failure rolls everything back,
 * and each outcome ends the process with its own exit code.
 */
package de.selbenor.osautodiscoverupdate;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class Main {

	private static final String 	PROPERTIES_FILE 		= "mdm.properties";
	private static final String 	KEY_DATABASE_URL 		= "url";
	private static final String 	KEY_DRIVER_CLASS 		= "driver";
	private static final String 	KEY_DATABASE_USERNAME	= "MDM_DB_USER";
	private static final String 	KEY_DATABASE_PASSWORD 	= "MDM_DB_PASS";
	private static final String 	DRIVER_CLASS_AUTO		= "auto";
	private static final String 	DRIVER_CLASS_MYSQL		= "com.mysql.jdbc.Driver";
	private static final String 	DRIVER_CLASS_MYSQL_IDENTIFIER		= "mysql";
	private static final String 	DRIVER_CLASS_MSSQL		= "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	
	/**
	 * Process exit statuses; on POSIX systems the status is taken modulo 256, so -1 is reported as
	 * 255 and -4 as 252.
	 */
	private static final int 		ERROR_CODE_NO_ERROR					= 0;
	private static final int 		ERROR_CODE_CONFIG_FAILED			= -1;
	private static final int 		ERROR_CODE_CONNECTION_FAILED		= -2;
	private static final int 		ERROR_CODE_MIGRATION_FAILED			= -3;
	private static final int 		ERROR_CODE_DATABASE_ALREADY_MIGRATED= -4;
	
	
	public static final String RENAME_SYMBIAN_S2ND_PLATFORM 	= "UPDATE os SET platform=? WHERE osid=?";
	public static final String RERENAME_SYMBIAN_S2ND_PLATFORM 	= "UPDATE os SET platform=? WHERE platform=?";
	public static final String GET_SYMBIAN_OS 	= "SELECT osid, name FROM os WHERE platform=?";
	
	
	
	/**
	 * Temporary platform value that splits older symbian rows from the rest while the symbian
	 * discoverers run; renameSymbian2nd folds it back into "symbian" before the commit.
	 */
	public static final String PLATFORM_SYMBIAN_S2ND 	= "symbian 2nd";
	
	
	public static final String CHECK_MIGRATION_STATEMENT= "SELECT osid FROM os WHERE version=?";
	
	
	/**
	 * Filled by getSymbian2ndOs and read by updateSymbian2nd; it stays null until getSymbian2ndOs
	 * runs, so the two must be called in that order.
	 */
	public static Set<Integer>  symbian2nd = null;
	
	
	public static void main(String[] args) throws Exception {
		String className="";
		String databaseUrl="";
		String username="";
		String password="";
		
		// read the config 
		InputStream in_tmp = null;
		try {
			in_tmp = new FileInputStream(PROPERTIES_FILE);
			final Properties props = new Properties();
			props.load(in_tmp);
			// Missing keys default to an empty string, so an absent driver makes Class.forName
			// fail later, and the run exits with ERROR_CODE_CONNECTION_FAILED rather than a config
			// error.
			className = props.getProperty(KEY_DRIVER_CLASS, "");
			databaseUrl = props.getProperty(KEY_DATABASE_URL, "");
			
			username = props.getProperty(KEY_DATABASE_USERNAME, "");
			password = props.getProperty(KEY_DATABASE_PASSWORD, "");
			
			// A driver value of auto, in any case, picks the driver from the URL: a URL containing
			// mysql in any case selects the MySQL driver, and every other URL selects the SQL
			// Server one.
			if (className.toLowerCase().equals(DRIVER_CLASS_AUTO)) {
				if (databaseUrl.toLowerCase().contains(DRIVER_CLASS_MYSQL_IDENTIFIER)) {
					className = DRIVER_CLASS_MYSQL;
				} else {
					className = DRIVER_CLASS_MSSQL;
				}
			}
			
		} catch (Exception e) {
			// A missing file or an unreadable one ends the process here, before any connection is
			// tried.
			System.err.println("could not read config file");
			e.printStackTrace();
			System.exit(ERROR_CODE_CONFIG_FAILED);
		} finally {
			if (in_tmp != null) {
				try {
					in_tmp.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		System.out.println("start mdm migration"); 
		
		// start the migration
		Connection databaseCon = null;
		PreparedStatement checkStmt = null;
		ResultSet checkResult = null;
		try {
			// Failures here, in getConnection or in setAutoCommit reach the outer catch and exit
			// with ERROR_CODE_CONNECTION_FAILED; only failures after setup reach the inner catch,
			// which rolls back.
			Class.forName(className);
			databaseCon = DriverManager.getConnection(databaseUrl, username, password);
			// With auto-commit off, the inserts, updates and deletes of all discoverers form one
			// transaction that is committed once or rolled back as a whole.
			databaseCon.setAutoCommit(false);
			
			try {
				// check if its already migrated
				checkStmt = databaseCon.prepareStatement(CHECK_MIGRATION_STATEMENT,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
				);
				
				// first() needs the scrollable result set requested above; any row means an
				// earlier run has already committed.
				checkStmt.setString(1, "---");
				checkResult= checkStmt.executeQuery();
				
				// if we find a "---" os, the db is already migrated
				if (checkResult.first()) {
					System.out.println("found --- os version, database already migrated.");
					System.exit(ERROR_CODE_DATABASE_ALREADY_MIGRATED);
				}
				
				
				IOSAutoDiscover iOSdiscover = new IOSAutoDiscover(databaseCon);
				iOSdiscover.doMigrate();
				
				AndroidAutodiscover androidDiscover = new AndroidAutodiscover(databaseCon);
				androidDiscover.doMigrate();
				
				WinMobileAutoDiscover wmDiscover = new WinMobileAutoDiscover(databaseCon);
				wmDiscover.doMigrate();
				
				// Runs before the symbian discoverers, so each discoverer's platform query already
				// sees the split between "symbian" and "symbian 2nd".
				getSymbian2ndOs(databaseCon);
				
				updateSymbian2nd(databaseCon);
				
				SymbianAutoDiscover symbianDiscover = new SymbianAutoDiscover(databaseCon);
				symbianDiscover.doMigrate();
				
				Symbian2ndAutoDiscover symbian2ndDiscover = new Symbian2ndAutoDiscover(databaseCon);
				symbian2ndDiscover.doMigrate();
				
				renameSymbian2nd(databaseCon);
				
				BlackBerryOsAutoDiscover blackberryDiscover = new BlackBerryOsAutoDiscover(databaseCon);
				blackberryDiscover.doMigrate();
				
				databaseCon.commit();
				
				System.out.println("mdm migration finished");
				
				System.exit(ERROR_CODE_NO_ERROR);	
			}catch (Throwable t) {
				System.err.println("failed to migrate os");
				t.printStackTrace();
				
				try {
					databaseCon.rollback();
				} catch (Exception e) {
					System.err.println("could not rollback transaction");
					e.printStackTrace();
				}
				
				System.exit(ERROR_CODE_MIGRATION_FAILED);	
			}
		} catch (Exception e) {
			System.err.println("failed to connect to db");
			e.printStackTrace();
			System.exit(ERROR_CODE_CONNECTION_FAILED);
		} finally {
			
			if (checkResult != null) {
				try {
					checkResult.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (checkStmt != null) {
				try {
					checkStmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (databaseCon != null) {
				try {
					databaseCon.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Moves every row still on platform "symbian 2nd" back to "symbian", so the temporary value is
	 * not committed.
	 */
	private static void renameSymbian2nd(Connection dbConnection) throws Exception {		
		PreparedStatement updateStmt=null;
		try {
			updateStmt = dbConnection.prepareStatement(RERENAME_SYMBIAN_S2ND_PLATFORM,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
			);
			updateStmt.setString(1, "symbian");
			updateStmt.setString(2, PLATFORM_SYMBIAN_S2ND);
			updateStmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (updateStmt != null) {
				try {
					updateStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Issues one update per collected osid, and none for an empty set. Statements closed inside
	 * the loop are closed again in finally, which JDBC treats as a no-op.
	 */
	private static void updateSymbian2nd(Connection dbConnection) throws Exception {
		PreparedStatement updateStmt=null;
		try {
			for (Integer osId: symbian2nd) {
				updateStmt = dbConnection.prepareStatement(RENAME_SYMBIAN_S2ND_PLATFORM,
						ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY
				);
				updateStmt.setString(1, PLATFORM_SYMBIAN_S2ND);
				updateStmt.setInt(2, osId);
				updateStmt.execute();
				updateStmt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (updateStmt != null) {
				try {
					updateStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Rebuilds symbian2nd from rows on platform "symbian" whose name contains v6., v7. or v8.; for
	 * example "x v7.0s" is taken and "x v9.1" is not. A row with a null name throws
	 * NullPointerException at contains.
	 */
	private static void getSymbian2ndOs(Connection dbConnection) throws Exception {
		symbian2nd = new HashSet<Integer>();
		PreparedStatement queryStmt = null;
		ResultSet result = null;
		try {
			queryStmt = dbConnection.prepareStatement(GET_SYMBIAN_OS,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
			);
			
			queryStmt.setString(1, "symbian");
			result = queryStmt.executeQuery();
			while (result.next()) {
				final String osName = result.getString("name");
				if (
					osName.contains("v6.") ||
					osName.contains("v7.") ||
					osName.contains("v8.")
				) {
					symbian2nd.add(result.getInt("osid"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
			if (queryStmt != null) {
				try {
					queryStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
}
