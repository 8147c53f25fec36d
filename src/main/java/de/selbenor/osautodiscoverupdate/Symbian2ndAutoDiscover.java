/*
 * Finds the OS versions of devices stored under one OS id and writes each such device's managed
 * state, all via JDBC on the shared dbConnection. discoverOsFromDevices fills deviceIds with the
 * ids whose osid equals the inherited fallbackOsId, then reads each device's 'S60 Version' into
 * discoveredOSs and deviceIdToOs. calculateManaged walks the same deviceIds, so it must run
 * afterwards; before that the set is null and the iterator call throws NullPointerException.
 */
package de.selbenor.osautodiscoverupdate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;

public class Symbian2ndAutoDiscover extends OsAutoDiscover {
	public static final String STATMENT_QUERY_PLATFORM_DEVICES = "SELECT deviceid FROM device WHERE osid=?";
	public static final String STATMENT_DISCOVER_OS = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='S60 Version'";
	
	public static final String STAMENT_GET_MANGED_STATE_MDMAGENT = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='MDM Agent'";
	public static final String STAMENT_GET_MANGED_OMADM = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='OmaDmBootstrapped'";
	
	/**
	 * Each queryDevices call replaces this with a new set, so ids from an earlier run are dropped.
	 */
	private HashSet<Integer> deviceIds = null;
	
	public Symbian2ndAutoDiscover(Connection dbConnection) {
		super(dbConnection);
		this.osNamePrefix = "Symbian S60 2nd";
		this.osPlatformName = "symbian 2nd";
	}

	@Override
	protected void discoverOsFromDevices() throws Exception {
		queryDevices();
		
		doDiscover();
	}

	/**
	 * A device becomes MANAGED only when its first 'MDM Agent' value and its first
	 * 'OmaDmBootstrapped' value are both "1". Agent "1" with bootstrap "0" or no bootstrap row
	 * gives NOTMANAGED, and agent "0" skips the second query. Every id in deviceIds is updated,
	 * even ones doDiscover found no version for.
	 */
	@Override
	protected void calculateManaged() throws Exception {
		System.out.println("calculate managed states for " + this.osPlatformName + " devices");
		
		Iterator<Integer> deviceIdIter = deviceIds.iterator();
		
		PreparedStatement queryMDMAgentStmt = null;
		PreparedStatement queryOMADMStmt = null;
		ResultSet resultMDMAgent = null;
		ResultSet resultOMADM = null;
		PreparedStatement updateStmt = null;
		
		try {
			while(deviceIdIter.hasNext()) {
				Integer deviceId = deviceIdIter.next();
				
				int managedState = OsAutoDiscover.NOTMANAGED;
				// A scrollable result set is needed because first() throws SQLException on a
				// forward-only one.
				queryMDMAgentStmt = dbConnection.prepareStatement(STAMENT_GET_MANGED_STATE_MDMAGENT, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				queryMDMAgentStmt.setInt(1, deviceId);
				resultMDMAgent = queryMDMAgentStmt.executeQuery();
				
				if(resultMDMAgent.first()) {
					String mdmAgent = resultMDMAgent.getString("value");
					
					// Comparing from the constant side makes a null value count as not "1" instead
					// of throwing.
					if("1".equals(mdmAgent)) {
						queryOMADMStmt = dbConnection.prepareStatement(STAMENT_GET_MANGED_OMADM, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
						queryOMADMStmt.setInt(1, deviceId);
						resultOMADM = queryOMADMStmt.executeQuery();
						
						if(resultOMADM.first()) {
							String omadm = resultOMADM.getString("value");
							
							if("1".equals(omadm)) {
								managedState = OsAutoDiscover.MANAGED;
							}
						}
						
						resultOMADM.close();
						queryOMADMStmt.close();
					}
				}
				
				resultMDMAgent.close();
				queryMDMAgentStmt.close();

				updateStmt = dbConnection.prepareStatement("UPDATE device SET managed=? WHERE deviceid=?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				updateStmt.setInt(1, managedState);
				updateStmt.setInt(2, deviceId);
				updateStmt.execute();
				updateStmt.close();
			}
		} catch(Exception e) {
			System.err.println("could not managed state for platform \"" + this.osPlatformName + "\"");
			e.printStackTrace();
			// Rethrowing stops the loop, so devices after the failing one keep whatever managed
			// value they had.
			throw e;
		}finally{
			// Closes whatever an exception left open. Close failures are only printed so they
			// cannot replace the exception being thrown, and closing an already closed JDBC object
			// has no effect.
			if(resultMDMAgent != null) 	try{resultMDMAgent.close();} 	catch (Throwable t) {t.printStackTrace();}
			if(resultOMADM != null) 	try{resultOMADM.close();	}	catch (Throwable t) {t.printStackTrace();}
			if(queryOMADMStmt != null) 	try{queryOMADMStmt.close();	}	catch (Throwable t) {t.printStackTrace();}
			if(queryMDMAgentStmt != null) 	try{queryMDMAgentStmt.close();	}	catch (Throwable t) {t.printStackTrace();}
			if(updateStmt != null) 	try{updateStmt.close();	}	catch (Throwable t) {t.printStackTrace();}
		}	
	}

	/**
	 * Stores the 'S60 Version' value exactly as read, with no parsing, as the device's OS version;
	 * only the first row per device is looked at.
	 */
	private void doDiscover() throws Exception {
		Iterator<Integer> deviceIdIter = deviceIds.iterator();
		
		PreparedStatement queryStmt = null;
		ResultSet result = null;
		
		try {
			while(deviceIdIter.hasNext()) {
				Integer deviceId = deviceIdIter.next();
				
				queryStmt = dbConnection.prepareStatement(STATMENT_DISCOVER_OS, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				queryStmt.setInt(1, deviceId);
				result = queryStmt.executeQuery();
				
				// Devices without an 'S60 Version' row, or with a null one, are left out of
				// discoveredOSs and deviceIdToOs.
				if(result.first() && result.getString("value") != null) {
					String osVersion = result.getString("value");
					discoveredOSs.add(osVersion);
					
					deviceIdToOs.put(deviceId, osVersion);
				}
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
	 * If no device rows match fallbackOsId, deviceIds stays empty and both later loops do nothing.
	 */
	private void queryDevices() throws Exception{
		System.out.println("query device for platform \"" + this.osPlatformName + "\"");
		
		deviceIds = new HashSet<Integer>();
		PreparedStatement queryStmt = null;
		ResultSet result = null;
		
		try {
			queryStmt = dbConnection.prepareStatement(STATMENT_QUERY_PLATFORM_DEVICES, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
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
