/*
 * Copies up to five SCEP settings from global mdm_system keys into customerproperty rows for
 * customer id 0, and sets config.core.scepEnabled to match. doMigrate first reads each old key
 * into a static map. It then either marks SCEP enabled, inserts the five new rows and deletes the
 * old keys, or, when no old key exists, only marks SCEP disabled. The map is shared by all
 * instances and replaced by each constructor, so an instance must be built before doMigrate runs.
 */
package de.selbenor.migrationtool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Moves SCEP settings from global mdm_system keys to customerproperty rows and records
 * config.core.scepEnabled. A failed read or copy of a setting is logged and rethrown, so the caller
 * rolls back before the old keys are lost; the other helpers only log their failures.
 */
public class UpdateSCEPSettingsMigrationTool {
	
	/**
	 * Old global keys read from mdm_system. Each maps to the customerproperty key in the same
	 * position in the next group, e.g. config.scep.ServerURL becomes scep.serverURL.
	 */
	private static final String KEY_CONFIG_SCEP_SERVERURL = "config.scep.ServerURL";
	private static final String KEY_CONFIG_SCEP_SERVERCHALLENGEURL = "config.scep.ServerChallengeURL";
	private static final String KEY_CONFIG_SCEP_USER = "config.scep.ChallengeUsr";
	private static final String KEY_CONFIG_SCEP_PWD = "config.scep.ChallengePwd";
	private static final String KEY_CONFIG_SCEP_LENGTH = "config.scep.ChallengeLength";
	private static final String KEY_CONFIG_CORE_SCEPENABLED = "config.core.scepEnabled";
	
	private static final String KEY_SCEP_SERVERURL = "scep.serverURL";
	private static final String KEY_SCEP_SERVERCHALLENGEURL = "scep.serverChallengeURL";
	private static final String KEY_SCEP_USER = "scep.challengeUsr";
	private static final String KEY_SCEP_PWD = "scep.challengePwd";
	private static final String KEY_SCEP_LENGTH = "scep.challengeLength";
	
	/**
	 * Every copied setting is written under this customer id.
	 */
	private static int CUSTOMER_ID = 0;
	
	private static final String BOOLEAN_TRUE = "true";
	private static final String BOOLEAN_FALSE = "false";
	
	private static final String STATEMENT_INSERT_SCEPENABLED ="INSERT INTO mdm_system (paramkey, value) VALUES (?, ?)";
	private static final String STATEMENT_INSERT_PROP_IN_CUSTPROPS = "INSERT INTO customerproperty (customerid, propertykey, value) VALUES (?, ?, ?)";
	private static final String STATEMENT_SELECT_PROPERTY_BY_KEY = "SELECT value FROM mdm_system WHERE paramkey=?";
	private static final String STATEMENT_DELETE_PROP_FROM_MDMSYSTEM = "DELETE FROM mdm_system WHERE paramkey=?";
	private static final String STATEMENT_UPDATE_SCEPENAMBELED = "UPDATE mdm_system SET value=(?) WHERE paramkey=?";	
	
	/**
	 * Holds only the old keys that had a row. Absent keys are not in the map, so its size counts
	 * keys found, not values set.
	 */
	private static Map<String, String> scepSetting = null;
	private Connection databaseCon = null;
	

	
	public UpdateSCEPSettingsMigrationTool(Connection connection) {
		
		super();
		System.out.println("\nUpdateSCEPSettingsMigrationTool------------------------------------------------");
		this.databaseCon = connection;
		// Replaces any map left from an earlier instance, so settings read for one run do not
		// carry into the next.
		scepSetting = new HashMap<String, String>();
	}

	
	/**
	 * Do the SCEP settings migration
	 */
	public void doMigrate() throws Exception {
		
		//SCEPServerURL		
		getPropertysFromMDMSystem(KEY_CONFIG_SCEP_SERVERURL);
		
		//ServerChallengeURL
		getPropertysFromMDMSystem(KEY_CONFIG_SCEP_SERVERCHALLENGEURL);
		
		//ChallengeUsr
		getPropertysFromMDMSystem(KEY_CONFIG_SCEP_USER);
		
		//ChallengePwd
		getPropertysFromMDMSystem(KEY_CONFIG_SCEP_PWD);
		
		//ChallengeLength
		getPropertysFromMDMSystem(KEY_CONFIG_SCEP_LENGTH);
		
		
		// One found key is enough. If only config.scep.ServerURL exists, size is 1, SCEP is marked
		// enabled and all five inserts run, with the four missing keys getting a null value from
		// the map.
		if(scepSetting.size() > 0) {
			
			//insert config.core.scepEnabled=true in mdm_system
			insertSCEPEnabled(BOOLEAN_TRUE);			

			// Inserts come before deletes, so the old keys are removed only after the copies were
			// made. An insert error ends the migration before the deletes run.
			insertPropertyInCustomerPropertys(KEY_SCEP_SERVERURL, scepSetting.get(KEY_CONFIG_SCEP_SERVERURL), CUSTOMER_ID);

			insertPropertyInCustomerPropertys(KEY_SCEP_SERVERCHALLENGEURL, scepSetting.get(KEY_CONFIG_SCEP_SERVERCHALLENGEURL), CUSTOMER_ID);

			insertPropertyInCustomerPropertys(KEY_SCEP_USER, scepSetting.get(KEY_CONFIG_SCEP_USER), CUSTOMER_ID);

			insertPropertyInCustomerPropertys(KEY_SCEP_PWD, scepSetting.get(KEY_CONFIG_SCEP_PWD), CUSTOMER_ID);

			insertPropertyInCustomerPropertys(KEY_SCEP_LENGTH, scepSetting.get(KEY_CONFIG_SCEP_LENGTH), CUSTOMER_ID);			

			// A failed delete is only logged, so the migration goes on and can commit with the old
			// key still in mdm_system. Deleting a key that was never present removes no rows.
			deletePropertyFromMDMSystem(KEY_CONFIG_SCEP_SERVERURL);			

			deletePropertyFromMDMSystem(KEY_CONFIG_SCEP_SERVERCHALLENGEURL);			

			deletePropertyFromMDMSystem(KEY_CONFIG_SCEP_USER);			

			deletePropertyFromMDMSystem(KEY_CONFIG_SCEP_PWD);			

			deletePropertyFromMDMSystem(KEY_CONFIG_SCEP_LENGTH);
			
		} else {
			//insert config.core.scepEnabled=false in mdm_system
			insertSCEPEnabled(BOOLEAN_FALSE);
		}
	}
	
	
	/**
	 * Insert or update config.core.scepEnabled in mdm_system
	 * 
	 * @param value true or false
	 */
	private void insertSCEPEnabled(String value) {
		    
		PreparedStatement stmt = null;
		ResultSet result = null;
		
	    try {
	   
	      // Acts as an upsert: the lookup decides between update and insert, and only the
	      // existence of a row matters, not its value. Any failure is logged and swallowed,
	      // leaving the flag as it was while the migration continues.
	      stmt = this.databaseCon.prepareStatement(STATEMENT_SELECT_PROPERTY_BY_KEY);
	      stmt.setString(1, KEY_CONFIG_CORE_SCEPENABLED);
	      result = stmt.executeQuery();		    
	      
	      if (result.next()) {
	    	  // Closing the lookup statement also closes its ResultSet, so the second close in
	    	  // finally acts on a closed ResultSet, which JDBC treats as a no-op.
	    	  stmt.close();
	    	  stmt = this.databaseCon.prepareStatement(STATEMENT_UPDATE_SCEPENAMBELED);
	    	  stmt.setString(1, value);
	    	  stmt.setString(2, KEY_CONFIG_CORE_SCEPENABLED);
	    	  stmt.execute();
	      } else {
	    	  stmt.close();
	    	  stmt = this.databaseCon.prepareStatement(STATEMENT_INSERT_SCEPENABLED);
	    	  // The insert binds the key first and the value second, the reverse of the update
	    	  // above.
	    	  stmt.setString(1, KEY_CONFIG_CORE_SCEPENABLED);
	    	  stmt.setString(2, value);
	    	  stmt.execute();
	      }
	      
	    } catch (Exception exc) {
	    
	      System.err.println("could not set " +KEY_CONFIG_CORE_SCEPENABLED +"=" +value);     
	      exc.printStackTrace();    
	    
	    } finally {

	      if (stmt != null) {
	        try {
	          stmt.close();
	        } catch (Throwable th) {
	          th.printStackTrace();
	        }
	      }
	      
	      if (result != null) {
				try {
					result.close();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
	    }
	}
	
	
	/**
	 * Insert SCEP Settings in customerproperty
	 * 
	 * @param key the property key
	 * @param value the property value
	 * @param custID the customer id
	 */
	private void insertPropertyInCustomerPropertys(String key, String value, int custID) throws Exception {
	    
	    PreparedStatement stmt = null;
	    
	    try {
	   
	      stmt = this.databaseCon.prepareStatement(STATEMENT_INSERT_PROP_IN_CUSTPROPS);
	      // No check for an existing row is made, so every call adds a new row.
	      stmt.setInt(1, custID);
	      stmt.setString(2, key);
	      stmt.setString(3, value);
	      stmt.execute();
			    
	    } catch (Exception exc) {
	    
	      // the challenge password is not written to the log
	      String loggedValue = KEY_SCEP_PWD.equals(key) ? "****" : value;
	      System.err.println("could not insert property(Key: " +key +" Value: " +loggedValue +") for customer: " +custID);     
	      exc.printStackTrace();    
	      // Rethrowing stops doMigrate before the deletes, so the caller's rollback keeps the old
	      // keys and undoes the earlier inserts and the scepEnabled change.
	      throw exc;
	    
	    } finally {

	      if (stmt != null) {
	        try {
	          stmt.close();
	        } catch (Throwable th) {
	          th.printStackTrace();
	        }
	      }
	    }
	}
	

	/**
	 * Delete the scep settings from mdm_system
	 * 
	 * @param key the property key
	 */
	private void deletePropertyFromMDMSystem(String key) {
	    
	    PreparedStatement stmt = null;
	    
	    try {
	   
	      stmt = this.databaseCon.prepareStatement(STATEMENT_DELETE_PROP_FROM_MDMSYSTEM);
	      stmt.setString(1, key);
	      stmt.execute();
			    
	    } catch (Exception exc) {
	    
	      System.err.println("could not delete propertyKey: " +key);     
	      exc.printStackTrace();    
	    
	    } finally {

	      if (stmt != null) {
	        try {
	          stmt.close();
	        } catch (Throwable th) {
	          th.printStackTrace();
	        }
	      }
	    }
	}
	
	
	/**
	 * Get the SCEP settings from mdm_system 	
	 * 
	 * @param key the property key
	 */
	private void getPropertysFromMDMSystem(String key) throws Exception {
		
		ResultSet result = null;
		PreparedStatement stmt = null;
		
		try {						
			stmt = this.databaseCon.prepareStatement(STATEMENT_SELECT_PROPERTY_BY_KEY);			
			stmt.setString(1, key);
			result = stmt.executeQuery();
			
			// Only the first row is read if a key appears more than once. A row whose value is SQL
			// NULL is still stored, as null, and counts toward the map size.
			if (result.next()) {
		        scepSetting.put(key, result.getString(1));
			}
			
		} catch (Exception e) {	
			System.err.println("could not get content from db");			
			e.printStackTrace();
			// A read failure propagates before this tool writes anything, since all reads come
			// first in doMigrate.
			throw e;
			
		} finally {
			
			if (result != null) {
				try {
					result.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
