/*
 * Reads the OS version of every device filed under one OS id, then sets each such device's managed
 * flag, using JDBC queries on the device and deviceproperty tables through the shared
 * dbConnection. discoverOsFromDevices runs queryDevices to build deviceIds from the inherited
 * fallbackOsId, then doDiscover records each raw 'S60 Version' in discoveredOSs and deviceIdToOs.
 * calculateManaged iterates that deviceIds set, so discoverOsFromDevices has to be called first.
 */
package de.selbenor.osautodiscoverupdate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;

public class SymbianAutoDiscover extends OsAutoDiscover{

	public static final String STATMENT_QUERY_PLATFORM_DEVICES = "SELECT deviceid FROM device WHERE osid=?";
	public static final String STATMENT_DISCOVER_OS = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='S60 Version'";
	
	public static final String STAMENT_GET_MANGED_STATE_MDMAGENT = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='MDM Agent'";
	public static final String STAMENT_GET_MANGED_OMADM = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='OmaDmBootstrapped'";
	
	/**
	 * Null until queryDevices assigns it; each call starts a fresh set, so an id appears once per
	 * run.
	 */
	private HashSet<Integer> deviceIds = null;
	
	public SymbianAutoDiscover(Connection dbConnection) {
		super(dbConnection);
		this.osNamePrefix = "Symbian S60 3rd";
		this.osPlatformName = "symbian";
	}

	@Override
	protected void discoverOsFromDevices() throws Exception{
		queryDevices();
		
		doDiscover();
	}
	

	/**
	 * Writes MANAGED only when the 'MDM Agent' and the 'OmaDmBootstrapped' property both read "1"
	 * on their first row; a missing row, a null value or any other text yields NOTMANAGED. The
	 * bootstrap query runs only for devices whose agent value is "1".
	 */
	@Override
	protected void calculateManaged() throws Exception {
		System.out.println("calculate managed states for " + this.osPlatformName + " devices");
		
		// This call sits outside the try, so calling this method before discoverOsFromDevices
		// throws NullPointerException here without the platform message.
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
				
				// TYPE_SCROLL_SENSITIVE makes the set scrollable, which first() requires; on a
				// forward-only set first() would throw SQLException.
				queryMDMAgentStmt = dbConnection.prepareStatement(STAMENT_GET_MANGED_STATE_MDMAGENT, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				queryMDMAgentStmt.setInt(1, deviceId);
				resultMDMAgent = queryMDMAgentStmt.executeQuery();
				
				if(resultMDMAgent.first()) {
					String mdmAgent = resultMDMAgent.getString("value");
					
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

				// The update runs once per device whatever the lookups found, so after a complete
				// run every id in deviceIds has had its managed value written.
				updateStmt = dbConnection.prepareStatement("UPDATE device SET managed=? WHERE deviceid=?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				updateStmt.setInt(1, managedState);
				updateStmt.setInt(2, deviceId);
				updateStmt.execute();
				updateStmt.close();
			}
		} catch(Exception e) {
			System.err.println("could not managed state for platform \"" + this.osPlatformName + "\"");
			e.printStackTrace();
			// The exception is rethrown, leaving devices after the failing one unchanged.
			throw e;
		}finally{
			if(resultMDMAgent != null) 	try{resultMDMAgent.close();} 	catch (Throwable t) {t.printStackTrace();}
			if(resultOMADM != null) 	try{resultOMADM.close();	}	catch (Throwable t) {t.printStackTrace();}
			if(queryOMADMStmt != null) 	try{queryOMADMStmt.close();	}	catch (Throwable t) {t.printStackTrace();}
			if(queryMDMAgentStmt != null) 	try{queryMDMAgentStmt.close();	}	catch (Throwable t) {t.printStackTrace();}
			if(updateStmt != null) 	try{updateStmt.close();	}	catch (Throwable t) {t.printStackTrace();}
		}		
	}
	
	/**
	 * Takes the first 'S60 Version' row per device and keeps its text unchanged as the OS version.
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
				
				// A device with no version row, or a null one, gets no entry in discoveredOSs or
				// deviceIdToOs.
				if(result.first() && result.getString("value") != null) {
					String osVersion = result.getString("value");
					
					discoveredOSs.add(osVersion);
					
					deviceIdToOs.put(deviceId, osVersion);
				}
				// Under JDBC, closing the statement also closes its result set, so each device's
				// query releases its cursor before the next one.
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
	 * Selects device rows whose osid equals the inherited fallbackOsId; if none match, deviceIds
	 * is empty and the later loops have no work.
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
