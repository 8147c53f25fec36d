/*
 * Finds the Windows Mobile version of each device filed under one OS id and sets each such
 * device's managed flag, via JDBC on the shared dbConnection. discoverOsFromDevices builds
 * deviceIds from the inherited fallbackOsId, then parses each device's 'Windows Version' property
 * and records the result in discoveredOSs and deviceIdToOs. calculateManaged reuses deviceIds, so
 * it needs discoverOsFromDevices to have run; otherwise deviceIds is null and the iterator call
 * throws NullPointerException.
 */
package de.selbenor.osautodiscoverupdate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;

public class WinMobileAutoDiscover extends OsAutoDiscover{
	public static final String STATMENT_QUERY_PLATFORM_DEVICES 	= "SELECT deviceid FROM device WHERE osid=?";
	public static final String STATMENT_DISCOVER_OS 				= "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='Windows Version'";

	public static final String STAMENT_GET_MANGED_STATE_WINMOBILE = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='MDM Agent'";
	
	/**
	 * Replaced with an empty set on each queryDevices call, and read by both doDiscover and
	 * calculateManaged.
	 */
	private HashSet<Integer> deviceIds = null;
	
	public WinMobileAutoDiscover(Connection dbConnection) {
		super(dbConnection);
		this.osNamePrefix = "Windows Mobile";
		this.osPlatformName = "windowsmobile";
	}

	/**
	 * A single check decides the state: the first 'MDM Agent' row must hold "1". Null, missing or
	 * other values give NOTMANAGED, and the device is updated either way.
	 */
	@Override
	protected void calculateManaged() throws Exception {
		System.out.println("calculate managed states for " + this.osPlatformName + " devices");
		
		Iterator<Integer> deviceIdIter = deviceIds.iterator();
		
		PreparedStatement queryStmt = null;
		ResultSet result = null;
		
		PreparedStatement updateStmt = null;
		
		try {
			while(deviceIdIter.hasNext()) {
				Integer deviceId = deviceIdIter.next();
				
				int managedState = OsAutoDiscover.NOTMANAGED;
				// The result type must be scrollable so that first() is allowed; on a forward-only
				// set first() throws SQLException.
				queryStmt = dbConnection.prepareStatement(STAMENT_GET_MANGED_STATE_WINMOBILE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				queryStmt.setInt(1, deviceId);
				result = queryStmt.executeQuery();
				
				if(result.first()) {
					String mdmAgent = result.getString("value");
					
					if("1".equals(mdmAgent)) {
						managedState  = OsAutoDiscover.MANAGED;
					}
				}
				
				result.close();
				queryStmt.close();
				

				// Runs for every id in deviceIds, including devices whose version could not be
				// parsed.
				updateStmt = dbConnection.prepareStatement("UPDATE device SET managed=? WHERE deviceid=?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				updateStmt.setInt(1, managedState);
				updateStmt.setInt(2, deviceId);
				updateStmt.execute();
				updateStmt.close();
			}
		} catch(Exception e) {
			System.err.println("could not managed state for platform \"" + this.osPlatformName + "\"");
			e.printStackTrace();
			// Rethrown after logging, so devices not yet reached keep their previous managed
			// value.
			throw e;
		}finally{
			if(result != null) 	try{result.close();} 	catch (Throwable t) {t.printStackTrace();}
			if(queryStmt != null) 	try{queryStmt.close();	}	catch (Throwable t) {t.printStackTrace();}
			if(updateStmt != null) 	try{updateStmt.close();	}	catch (Throwable t) {t.printStackTrace();}
		}	

		
	}

	@Override
	protected void discoverOsFromDevices() throws Exception {
		queryDevices();
		
		doDiscover();
	}
	
	/**
	 * Only the first 'Windows Version' row per device is read.
	 */
	private void doDiscover() throws Exception {
		Iterator<Integer> deviceIdIter = deviceIds.iterator();
		
		PreparedStatement queryStmt = null;
		ResultSet result = null;
		
		try {
			while(deviceIdIter.hasNext()) {
				Integer deviceId = deviceIdIter.next();
				
				queryStmt = dbConnection.prepareStatement(WinMobileAutoDiscover.STATMENT_DISCOVER_OS, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				queryStmt.setInt(1, deviceId);
				result = queryStmt.executeQuery();
				
				if(result.first()) {
					String osVersion = result.getString("value");
					
					// the os version is the part from the opening parenthesis on, without the parentheses
					int index = osVersion == null ? -1 : osVersion.indexOf("(");
					// Null values and values without "(" are skipped entirely. "abc (5.2.1)" gives
					// "5.2.1", and text after ")" is kept, so "a (5.2) b" gives "5.2 b". Every
					// parenthesis is removed, including nested ones.
					if(index>-1) {
						// indexOf finds the first "(", so "W (5.2) (x)" becomes "(5.2) (x)" here
						// and "5.2 x" after both replacements.
						osVersion = osVersion.substring(index);
						osVersion = osVersion.replaceAll("\\(", "");
						osVersion = osVersion.replaceAll("\\)", "");
						// trim drops spaces that were inside the parentheses, so "( 5.2 )" ends as
						// "5.2".
						osVersion = osVersion.trim();
						discoveredOSs.add(osVersion);
						
						deviceIdToOs.put(deviceId, osVersion);
					}

				}
				
				// Closing the statement also closes its result set under JDBC rules.
				queryStmt.close();
			}
		} catch(Exception e) {
			System.err.println("could not query devices for platform \"" + this.osPlatformName + "\"");
			e.printStackTrace();
			throw e;
		}finally {
			if(result != null) try{result.close();}catch(Throwable t) {t.printStackTrace();}
			if(queryStmt != null) try{queryStmt.close();}catch(Throwable t) {t.printStackTrace();}
		}
	}
	
	/**
	 * Loads the device ids stored under fallbackOsId; if none are found, deviceIds stays empty and
	 * both later loops do nothing.
	 */
	private void queryDevices() throws Exception{
		System.out.println("query device for platform \"" + this.osPlatformName + "\"");
		
		deviceIds = new HashSet<Integer>();
		PreparedStatement queryStmt = null;
		ResultSet result = null;
		
		try {
			queryStmt = dbConnection.prepareStatement(WinMobileAutoDiscover.STATMENT_QUERY_PLATFORM_DEVICES, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			queryStmt.setInt(1, this.fallbackOsId);
			result = queryStmt.executeQuery();
			
			while(result.next()) {
				deviceIds.add(result.getInt("deviceid"));
			}
		} catch(Exception e) {
			System.err.println("could not query devices for platform \"" + this.osPlatformName + "\"");
			e.printStackTrace();
			throw e;
		}finally {
			if(result != null) try{result.close();}catch(Throwable t) {t.printStackTrace();}
			if(queryStmt != null) try{queryStmt.close();}catch(Throwable t) {t.printStackTrace();}
		}
	}

}
