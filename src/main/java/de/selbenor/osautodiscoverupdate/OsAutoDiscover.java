/*
 * Replaces every os row of one platform with a fallback row plus rows discovered from devices, all
 * through the caller's connection and transaction. doMigrate reads the platform's old osids and
 * inserts a fallback os with version "---". It records which rcs objects were linked to the old
 * osids, moves devices and device templates onto the fallback, then deletes the old links and
 * rows. It then has the subclass's discoverOsFromDevices fill the discovery state, inserts the new
 * os rows, repoints devices, relinks the rcs objects and has the subclass compute managed flags.
 * The protected collections carry state between steps, and osPlatformName and osNamePrefix are
 * never set here, so both must be set before doMigrate.
 */
package de.selbenor.osautodiscoverupdate;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class OsAutoDiscover {
	
	public static final String STATEMENT_INSERT_NEW_OS = "INSERT INTO OS (name, platform, version ,insertdate, tan) VALUES (?,?,?,?,0)";
	public static final String STATMENT_INSERT_RCSMO_REL = "INSERT INTO rcsobjectosrel (rcsobjectid, osid, insertdate, tan) VALUES (?,?,?,?)";
	public static final String STATEMNT_GET_OS_ID = "SELECT osid FROM os WHERE name=? AND version=?";
	public static final String STATEMENT_GET_OLD_OS_IDs = "SELECT osid FROM os WHERE platform=?";
	public static final String STATEMENT_GET_RCSOBJECTID = "SELECT rcsobjectid FROM rcsobjectosrel WHERE osid=?";
	
	public static final String UPDATE_DEVICE_OSIDTO_FALLBACK = "UPDATE device SET osid=? WHERE osid=?";
	public static final String UPDATE_DEVICE_TO_NEW_OS = "UPDATE device SET osid=? WHERE deviceid=?";
	public static final String UPDATE_DEVICETEMPLATES_TO_FALLBACK_OS = "UPDATE devicetemplate SET osid=? WHERE osid=?";
	public static final String UPDATE_RCSMOCLIENT_TO_FALLBACK_OS = "";
	public static final String STAMENT_DELETE_RCS_OS_REL = "DELETE FROM rcsobjectosrel WHERE osid=?";
	public static final String STAMENT_DELETE_OLD_OS = "DELETE FROM os WHERE osid=?";
	
	public static final Integer MANAGED = 1;
	public static final Integer NOTMANAGED = 0;
	public static final String STAMENT_SET_MANAGED ="UPDATE device SET managed=? WHERE deviceid=?";
	
	public static final String VALUE_TRUE = "1";
	
	
	
	// the db connection
	protected Connection dbConnection;
	
	// the os platform to discover, i.e. "symbian"
	protected String 	osPlatformName;
	
	// a map from the device id, to the new os name
	protected Map<Integer, String> deviceIdToOs;
	
	// a set of os id's handled by the os discovery
	protected HashSet<Integer> oldPlatformOs;
	
	// a map storing the new os name to the new os id
	protected Map<String, Integer> newOsToOsId;
	
	// holds all rcs mo id's which have a relation to one of the old os id's
	protected HashSet<Integer> rcsMoIds;
	
	// a set holding all discovered os names
	protected HashSet<String> discoveredOSs;
	
	// an fallback os entry for unknown oss
	protected Integer fallbackOsId;
	
	// the name of the fallback os
	protected String fallbackOsName;
	
	// the prefix used for new oss
	protected String osNamePrefix;
	
	/**
	 * Only the collections that discovery and insertOs fill are created here; oldPlatformOs and
	 * rcsMoIds are created by their search steps.
	 */
	public OsAutoDiscover(Connection dbConnection) {
		this.dbConnection = dbConnection;
		newOsToOsId 		= new HashMap<String, Integer>();
		deviceIdToOs 		= new HashMap<Integer, String>();
		discoveredOSs 		= new HashSet<String>();
	}
	
	public void doMigrate() throws Throwable {
		try {
			// Must come before createFallBackOs: the fallback row belongs to the same platform,
			// and reading the old osids afterwards would put it into oldPlatformOs, where it would
			// be deleted later.
			searchOldOsIds();
			
			// create a fallback os entry for unknown os's
			createFallBackOs();
			
			// Collected before deleteRcsOsRel removes the links, so the same rcs objects can be
			// relinked to the new rows at the end.
			searchRcsMoIds();
			
			// Devices and templates leave the old osids before those rows are deleted; devices
			// matched by discovery later get a new osid, and the rest keep the fallback.
			updateDevicesToFallBackOs();
			updateDeviceTemplatesToFallBackOs();
			
			deleteRcsOsRel();
			deleteOldOs();
			
			// Must leave discoveredOSs and deviceIdToOs filled: insertDiscoveredOss reads the
			// first, and updateDiscoveredDevices reads the second.
			discoverOsFromDevices();
			
			insertDiscoveredOss();
			
			updateDiscoveredDevices();
			
			updateRcsToDiscoverdOs();
			
			calculateManaged();
		} catch (Throwable t) {
			System.err.println("could not migrate os for platform \"" + osPlatformName + "\"");
			t.printStackTrace();
			// Rethrown so the caller can roll back the whole transaction.
			throw t;
		}
	}

	
	
	protected abstract void discoverOsFromDevices() throws Exception;
	protected abstract void calculateManaged() throws Exception;
	
	
	
	/**
	 * Inserts all discovered os's and fills the newOsToOsId map
	 * @throws Exception 
	 */
	protected void insertDiscoveredOss() throws Exception {
		System.out.println("insert new oss for platform \"" + osPlatformName + "\"");
		for (final String discoveredOs : discoveredOSs) {
			// With a prefix "P" and a discovered value "4.2", the row gets name "P 4.2" and
			// version "4.2"; the map is keyed by the bare "4.2", the form stored in deviceIdToOs.
			final String osName = osNamePrefix + " " + discoveredOs;
			final Integer osId = insertOs(osName, discoveredOs);
			newOsToOsId.put(discoveredOs, osId);
		}		
	}
	
	/**
	 * Sets the new os_ids on the discovered devices
	 * @throws Exception 
	 */
	protected void updateDiscoveredDevices() throws Exception {
		System.out.println("update discovered devices");
		
		PreparedStatement updateStmt = null;
		try {
			Set<Integer> keys = deviceIdToOs.keySet();
			
			for (Integer key: keys) {
				final String osName = deviceIdToOs.get(key);
				// A device whose os value is neither a discovered one nor "---" gets a null osID,
				// and unboxing it in setInt throws NullPointerException, which aborts the
				// migration.
				final Integer osID = newOsToOsId.get(osName);
				
				updateStmt = dbConnection.prepareStatement(UPDATE_DEVICE_TO_NEW_OS,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
				);
				
				updateStmt.setInt(1, osID);
				updateStmt.setInt(2, key);
				
				updateStmt.execute();
				// The statement is closed on each pass and again in finally; JDBC defines closing
				// a closed statement as a no-op.
				updateStmt.close();
			}
		} catch (Exception e) {
			System.err.println("could not update discovered devices");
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
	 * Queries all old rcs mo ids
	 * @throws Exception 
	 */
	protected void searchRcsMoIds() throws Exception {	
		System.out.println("search linked rcs mos for platform \"" + osPlatformName + "\"");
		
		// A set, so an rcs object linked to several old osids is relinked only once per new os.
		rcsMoIds = new HashSet<Integer>();
		
		PreparedStatement queryStmt = null;
		ResultSet result = null;
		try {
			for (int osId: oldPlatformOs) {
				queryStmt = dbConnection.prepareStatement(STATEMENT_GET_RCSOBJECTID,
						ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY
				);
				
				queryStmt.setInt(1, osId);
				result = queryStmt.executeQuery();
				
				while (result.next()) {
					rcsMoIds.add(result.getInt("rcsobjectid"));
				}
				
				result.close();
				queryStmt.close();
			}
		} catch (Exception e) {
			System.err.println("could not query old ids for platform \"" + osPlatformName + "\"");	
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
	
	
	/**
	 * Link all rcsmo's to the new discovered oss
	 * @throws Exception 
	 */
	protected void updateRcsToDiscoverdOs() throws Exception {
		System.out.println("update rcsmo to discovered oss");
		
		PreparedStatement insertStmt = null;
		try {
			// Links every collected rcs object to every entry of newOsToOsId, the fallback
			// included: 3 objects with the fallback plus 2 discovered oss give 9 inserted rows,
			// each dated now with tan 0.
			for (Integer rcsMoId: rcsMoIds) {
				Collection<Integer> osIDs = newOsToOsId.values();
				for (Integer osId: osIDs) {
					insertStmt = dbConnection.prepareStatement(STATMENT_INSERT_RCSMO_REL);
						
					insertStmt.setInt(1, rcsMoId);
					insertStmt.setInt(2, osId);
					insertStmt.setDate(3, new Date(System.currentTimeMillis()));
					insertStmt.setInt(4, 0);
					
					insertStmt.execute();
					insertStmt.close();
				}
			}
		} catch (Exception e) {
			System.err.println("could not update rcsmo to discovered oss");
			e.printStackTrace();
			throw e;	
		} finally {
			if (insertStmt != null) {
				try {
					insertStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	

	
	
	
	/**
	 * update the devices to the new fallback os
	 * @throws Exception 
	 */
	protected void updateDevicesToFallBackOs() throws Exception {
		System.out.println("update devices to fallback os for platfrom" + "\"" + osPlatformName + "\"");
		
		PreparedStatement updateStmt = null;
		try {
			// One update per old osid, and none for an empty set; fallbackOsId must already be
			// set, because unboxing a null id throws.
			for (int i: oldPlatformOs) {
				updateStmt = dbConnection.prepareStatement(UPDATE_DEVICE_OSIDTO_FALLBACK,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
				);
				
				updateStmt.setInt(1, fallbackOsId);
				updateStmt.setInt(2, i);
				updateStmt.execute();
				updateStmt.close();
			}
		} catch (Exception e) {
			System.err.println("could not update devices to fallback os for platform \"" + osPlatformName + "\"");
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
	 * update the devices templates to the new fallback os 
	 * @throws Exception 
	 */
	protected void updateDeviceTemplatesToFallBackOs() throws Exception {
		System.out.println("update devices templates to fallback os for platfrom" + "\"" + osPlatformName + "\"");
		
		PreparedStatement updateStmt = null;
		try {
			for (int i: oldPlatformOs) {
				updateStmt = dbConnection.prepareStatement(UPDATE_DEVICETEMPLATES_TO_FALLBACK_OS,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
				);
				
				updateStmt.setInt(1, fallbackOsId);
				updateStmt.setInt(2, i);
				updateStmt.execute();
				updateStmt.close();
			}
		} catch (Exception e) {
			System.err.println("could not update devices templates to fallback os for platform \"" + osPlatformName + "\"");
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
	 * Read all os id's from the database for the platform
	 * @throws Exception 
	 */
	protected void searchOldOsIds() throws Exception {
		// A new set on each call, so it holds only the osids found by this query.
		oldPlatformOs = new HashSet<Integer>();
		
		PreparedStatement queryStmt = null;
		ResultSet result = null;
		try {
			queryStmt = dbConnection.prepareStatement(STATEMENT_GET_OLD_OS_IDs,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
			);
			
			queryStmt.setString(1, osPlatformName);
			result = queryStmt.executeQuery();
			
			while (result.next()) {
				oldPlatformOs.add(result.getInt("osid"));
			}
			
		} catch (Exception e) {
			System.err.println("could not query old ids for platform \"" + osPlatformName + "\"");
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
		
	/**
	 * Create an fall back os entry for unknown os's
	 * @throws Exception 
	 */
	protected void createFallBackOs() throws Exception {
		System.out.println("create fallback os for platform \"" + osPlatformName + "\"");
		
		// Stored under key "---" so that deviceIdToOs values of "---" resolve to the fallback; its
		// version "---" is also what Main checks to detect a finished migration.
		fallbackOsName = osNamePrefix + " ---";
		fallbackOsId = insertOs(fallbackOsName, "---");
		newOsToOsId.put("---", fallbackOsId);
	}
	
	/**
	 * delete rcsobject entries which belong to the old os
	 * @throws Exception 
	 */
	protected void deleteRcsOsRel() throws Exception {
		System.out.println("delete rcsobject-os rel for platfrom " + "\"" + osPlatformName + "\"");
		
		PreparedStatement deleteStmt = null;
		try {
			for (int i: oldPlatformOs) {
				deleteStmt = dbConnection.prepareStatement(STAMENT_DELETE_RCS_OS_REL,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
				);
				
				deleteStmt.setInt(1, i);
				deleteStmt.execute();
				deleteStmt.close();
			}
		} catch (Exception e) {
			System.err.println("could not delete rcsobject-os rel for platform \"" + osPlatformName + "\"");
			e.printStackTrace();
			throw e;
		} finally {
			if (deleteStmt != null) {
				try {
					deleteStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * delete the old os entries of the platform
	 * @throws Exception 
	 */
	protected void deleteOldOs() throws Exception {
		// Runs after deleteRcsOsRel, so no rcsobjectosrel row still refers to a removed osid.
		System.out.println("delete old os for platfrom " + "\"" + osPlatformName + "\"");
		
		PreparedStatement deleteStmt = null;
		try {
			for (int i: oldPlatformOs) {
				deleteStmt = dbConnection.prepareStatement(STAMENT_DELETE_OLD_OS,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
				);
				
				deleteStmt.setInt(1, i);
				deleteStmt.execute();
				deleteStmt.close();
			}
		} catch (Exception e) {
			System.err.println("could not delete old os for platform \"" + osPlatformName + "\"");
			e.printStackTrace();
			throw e;
		} finally {
			if (deleteStmt != null) {
				try {
					deleteStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	protected void updateTemplatesToFallBackOs() {
	}
	
	protected void updateRCSMOClientToFallBackOs() {
	}
	
	protected void updateRCSMOToOs() {
	}
		
	/**
	 * insert an os and returns the new os_id
	 * @param osname the name of the os
	 * @param osVersion the version of the os
	 * @return the id of the inserted os
	 * @throws Exception 
	 */
	protected Integer insertOs(String osname, String osVersion) throws Exception {
		// Inserts the row and then reads its osid back by name and version rather than through
		// generated keys. first() relies on the scrollable result set; if several rows share that
		// name and version, the first one returned supplies the id. No match throws, which aborts
		// the calling step.
		Integer id = null;
		PreparedStatement insertStmt=null;
		PreparedStatement queryStmt = null;
		ResultSet result = null;
		
		try {
			insertStmt = dbConnection.prepareStatement(STATEMENT_INSERT_NEW_OS,
				ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_READ_ONLY
			);
			
			insertStmt.setString(1, osname);
			insertStmt.setString(2, osPlatformName);
			insertStmt.setString(3, osVersion);
			// insertdate is a java.sql.Date built from the current time.
			insertStmt.setDate(4, new Date(System.currentTimeMillis()));
			insertStmt.execute();
			
			queryStmt = dbConnection.prepareStatement(STATEMNT_GET_OS_ID,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_READ_ONLY
			);
			queryStmt.setString(1, osname);
			queryStmt.setString(2, osVersion);
			result = queryStmt.executeQuery();
			
			if (result.first()) {
				id = result.getInt("osid");
			} else {
				throw new Exception("could not find inserted os id");
			}
			
		} catch (Exception e) {
			System.err.println("could not insert os \"" + osname + "\"");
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
			
			if (insertStmt != null) {
				try {
					insertStmt.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		
		
		return id;
	}
}
