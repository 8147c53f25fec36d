/*
 * Finds the Android versions reported by devices whose osid equals the inherited fallbackOsId, and
 * writes each such device's managed flag back to the device table. discoverOsFromDevices first
 * fills deviceIds from the device table. It then reads each id's 'env_build_version_RELEASE'
 * property, adds the value to discoveredOSs and records it in deviceIdToOs under that id.
 * calculateManaged walks the same deviceIds and sets managed from the 'Device admin active'
 * property, so it must run after discoverOsFromDevices. All queries use the inherited
 * dbConnection, and every failure is printed and then rethrown.
 */
package de.selbenor.osautodiscoverupdate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

public class AndroidAutodiscover extends OsAutoDiscover {

    /**
     * Picks devices by OS id; queryDevices binds the single parameter to fallbackOsId.
     */
    public static final String STATMENT_QUERY_PLATFORM_DEVICES = "SELECT deviceid FROM device WHERE osid=?";
    public static final String STATMENT_DISCOVER_OS = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='env_build_version_RELEASE'";
    /**
     * Only the first row's value is read, and only the exact string "1" marks the device managed.
     */
    public static final String STAMENT_GET_MANGED_STATE_ANDROID = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='Device admin active'";

    /**
     * Stays null until queryDevices runs; each discovery call replaces it with a new set, so ids
     * from an earlier run are not kept.
     */
    private HashSet<Integer> deviceIds = null;


    public AndroidAutodiscover (Connection dbConnection)
    {
        // osNamePrefix and osPlatformName are inherited fields set after the super constructor;
        // osPlatformName appears in every log line of this class.
        super(dbConnection);
        this.osNamePrefix = "Android";
        this.osPlatformName = "android";
    }

    
    /**
     * Query the Android OS version from the properties table and store it in the
     * discovered-OS set.
     * Additionally an identifier of the device is stored in a map in order to assign
     * the device later to the OS.
     * @throws Exception
     */
    @Override
    protected void discoverOsFromDevices () throws Exception
    {
        // Order matters: doDiscover iterates deviceIds, and queryDevices is what creates that set.
        this.queryDevices();
        this.doDiscover();
    }

    
    @Override
    protected void calculateManaged() throws Exception
    {
        System.out.println("calculate managed states for "+this.osPlatformName+" devices");
        PreparedStatement queryStmt = null;
        ResultSet result = null;
        PreparedStatement updateStmt = null;

        try
        {
            // If discoverOsFromDevices has not run, deviceIds is null and this loop throws
            // NullPointerException, which the catch below logs and rethrows.
            for (Integer deviceId: deviceIds)
            {
                // Stays in place when there is no property row, the value is null, or the value is
                // anything other than "1", such as "true" or " 1".
                int managedState = NOTMANAGED;
                // A scrollable type is requested because JDBC does not allow first() on a
                // forward-only ResultSet; a new statement is prepared for each device.
                queryStmt = dbConnection.prepareStatement(STAMENT_GET_MANGED_STATE_ANDROID, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                queryStmt.setInt(1, deviceId);
                result = queryStmt.executeQuery();
                if (result.first())
                {
                    String deviceAdminActive = result.getString("value");
                    if ("1".equals(deviceAdminActive))
                    {
                        managedState = MANAGED;
                    }
                }
                // Closed inside the loop, so the finally block only has to deal with the latest
                // device's objects.
                result.close();
                queryStmt.close();
                
                // Every id in deviceIds is written, so a device that no longer shows "1" is set
                // back to NOTMANAGED rather than left unchanged.
                updateStmt = dbConnection.prepareStatement("UPDATE device SET managed=? WHERE deviceid=?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                updateStmt.setInt(1, managedState);
                updateStmt.setInt(2, deviceId);
                updateStmt.execute();
                updateStmt.close();
            }
        }
        catch (Exception e)
        {
            System.err.println("could not managed state for platform \""+this.osPlatformName+"\"");
            e.printStackTrace();
            // Rethrown after logging so the caller sees the original failure; errors from the
            // closes below are only printed and never replace it.
            throw e;
        }
        finally
        {
            // These objects may already have been closed in the loop; closing an already closed
            // JDBC ResultSet or Statement has no effect.
            if (result != null)
            {
                try
                {
                    result.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (queryStmt != null)
            {
                try
                {
                    queryStmt.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (updateStmt != null)
            {
                try
                {
                    updateStmt.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }

    
    private void doDiscover () throws Exception
    {
        PreparedStatement queryStmt = null;
        ResultSet result = null;

        try
        {
            // Example: ids {5, 7} where only 5 has a non-null version v leaves discoveredOSs
            // holding v and deviceIdToOs holding {5=v}.
            for (Integer deviceId: deviceIds)
            {
                queryStmt = dbConnection.prepareStatement(STATMENT_DISCOVER_OS, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                queryStmt.setInt(1, deviceId);
                result = queryStmt.executeQuery();
                // A device without the version property, or with a null one, gets no entry in
                // deviceIdToOs and adds nothing to discoveredOSs.
                if (result.first() && result.getString("value") != null)
                {
                    String osVersion = result.getString("value");
                    discoveredOSs.add(osVersion);
                    deviceIdToOs.put(deviceId, osVersion);
                }
                // Closing a JDBC statement also closes its current ResultSet, so each pass
                // releases the previous device's result.
                queryStmt.close();
            }
        }
        catch (Exception e)
        {
            System.err.println("could not query devices for platform \""+this.osPlatformName+"\"");
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (result != null)
            {
                try
                {
                    result.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (queryStmt != null)
            {
                try
                {
                    queryStmt.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }

    
    private void queryDevices () throws Exception
    {
        System.out.println("query device for platform \""+this.osPlatformName+"\"");
        // Rebuilt on every call; the HashSet drops duplicate ids, so each device is looked up once
        // in the later loops.
        this.deviceIds = new HashSet<Integer>();
        PreparedStatement queryStmt = null;
        ResultSet result = null;

        try
        {
            queryStmt = dbConnection.prepareStatement(STATMENT_QUERY_PLATFORM_DEVICES, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Only devices whose osid equals fallbackOsId are collected; devices with any other
            // osid are not picked up.
            queryStmt.setInt(1, this.fallbackOsId);
            result = queryStmt.executeQuery();
            // next() reads every row, unlike the first() used for property lookups; an empty
            // result leaves deviceIds empty, and the later loops then do nothing.
            while (result.next())
            {
                this.deviceIds.add(result.getInt("deviceid"));
            }
        }
        catch (Exception e)
        {
            System.err.println("could not query devices for platform \""+this.osPlatformName+"\"");
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (result != null)
            {
                try
                {
                    result.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (queryStmt != null)
            {
                try
                {
                    queryStmt.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }



}
