/*
 * Finds the iOS versions of devices whose osid equals the inherited fallbackOsId, and decides for
 * each of them whether it is managed. discoverOsFromDevices builds deviceIds through queryDevices,
 * then doDiscover adds each device's 'OSVersion' value to discoveredOSs and maps the device id to
 * it in deviceIdToOs. calculateManaged reuses deviceIds, so it must be called after discovery. A
 * device counts as managed only when both its 'iOS MDM Magic Value' and its 'Apple push server
 * token' are non-blank, and the result is written to the device table for each id. Failures are
 * printed and rethrown.
 */
package de.selbenor.osautodiscoverupdate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

public class IOSAutoDiscover extends OsAutoDiscover {

    /**
     * Its parameter is bound to fallbackOsId in queryDevices.
     */
    public static final String STATMENT_QUERY_PLATFORM_DEVICES = "SELECT deviceid FROM device WHERE osid=?";
    public static final String STATMENT_DISCOVER_OS = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='OSVersion'";
    /**
     * The first condition for managed; the token query below runs only when this value is
     * non-blank.
     */
    public static final String STAMENT_GET_MANGED_MAGICVALUE = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='iOS MDM Magic Value'";
    /**
     * The second condition; it is read only for devices whose magic value already passed.
     */
    public static final String STAMENT_GET_MANGED_PUSHSERVERTOKEN = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='Apple push server token'";


    /**
     * Null until discoverOsFromDevices runs queryDevices; calculateManaged iterates it without a
     * null check.
     */
    private HashSet<Integer> deviceIds = null;


    public IOSAutoDiscover (Connection dbConnection)
    {
        super(dbConnection);
        // Sets inherited fields; osPlatformName is the name that every log message in this class
        // shows.
        this.osNamePrefix = "iOS";
        this.osPlatformName = "iphone";
    }

    
    @Override
    protected void calculateManaged() throws Exception
    {
        System.out.println("calculate managed states for "+this.osPlatformName+" devices");
        PreparedStatement queryMagicValueStmt = null;
        PreparedStatement queryTokenStmt = null;
        ResultSet resultMagicValue = null;
        ResultSet resultToken = null;
        PreparedStatement updateStmt = null;

        try
        {
            for (Integer deviceId: deviceIds)
            {
                // Kept when either property is missing, null or blank after trimming.
                int managedState = NOTMANAGED;
                
                // check "iOS MDM Magic Value"
                queryMagicValueStmt = dbConnection.prepareStatement(STAMENT_GET_MANGED_MAGICVALUE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                queryMagicValueStmt.setInt(1, deviceId);
                resultMagicValue = queryMagicValueStmt.executeQuery();
                
                if (resultMagicValue.first())
                {
                    String magicValue = resultMagicValue.getString("value");
                    // trim() makes values made only of whitespace count as absent, so " " does not
                    // pass.
                    if (magicValue != null && magicValue.trim().length() > 0)
                    {
                        // check "Apple push server token"
                        queryTokenStmt = dbConnection.prepareStatement(STAMENT_GET_MANGED_PUSHSERVERTOKEN, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        queryTokenStmt.setInt(1, deviceId);
                        resultToken = queryTokenStmt.executeQuery();

                        // Example: magic value "abc" with token "  " trims to length 0, so the
                        // device stays NOTMANAGED; any non-blank token makes it MANAGED.
                        if (resultToken.first())
                        {
                            String token = resultToken.getString("value");
                            if (token != null && token.trim().length() > 0)
                            {
                                managedState = MANAGED;
                            }
                        }
                        // Closed inside the branch, because the token objects exist only for
                        // devices whose magic value passed.
                        resultToken.close();
                        queryTokenStmt.close();
                    }
                }
                // Closed every iteration, so the finally block only has to handle whatever the
                // last device left open.
                resultMagicValue.close();
                queryMagicValueStmt.close();
                
                // Written for every device, so one that loses either property is set back to
                // NOTMANAGED.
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
            // Rethrown after logging; close errors in the finally block are only printed, so the
            // caller receives this exception.
            throw e;
        }
        finally
        {
            // Some of these may be null (the token objects when no magic value passed) or already
            // closed; a second close on a JDBC object has no effect.
            if (resultMagicValue != null)
            {
                try
                {
                    resultMagicValue.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (resultToken != null)
            {
                try
                {
                    resultToken.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (queryTokenStmt != null)
            {
                try
                {
                    queryTokenStmt.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (queryMagicValueStmt != null)
            {
                try
                {
                    queryMagicValueStmt.close();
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

    
    @Override
    protected void discoverOsFromDevices () throws Exception
    {
        // doDiscover depends on the deviceIds set that queryDevices creates.
        this.queryDevices();
        this.doDiscover();
    }
    
    
    private void doDiscover () throws Exception
    {
        PreparedStatement queryStmt = null;
        ResultSet result = null;

        try
        {
            // Example: ids {2, 4} where only 2 has 'OSVersion' v gives discoveredOSs containing v
            // and deviceIdToOs {2=v}.
            for (Integer deviceId: deviceIds)
            {
                queryStmt = dbConnection.prepareStatement(STATMENT_DISCOVER_OS, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                queryStmt.setInt(1, deviceId);
                result = queryStmt.executeQuery();
                // A device without 'OSVersion', or with a null one, is left out of deviceIdToOs
                // and contributes nothing to discoveredOSs.
                if (result.first() && result.getString("value") != null)
                {
                    String osVersion = result.getString("value");
                    discoveredOSs.add(osVersion);
                    deviceIdToOs.put(deviceId, osVersion);
                }
                // Closing the statement also closes its current ResultSet under JDBC, so no cursor
                // is carried into the next device.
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
        // Replaced on each call; being a HashSet, it keeps each device id once even if the query
        // repeats it.
        this.deviceIds = new HashSet<Integer>();
        PreparedStatement queryStmt = null;
        ResultSet result = null;

        try
        {
            queryStmt = dbConnection.prepareStatement(STATMENT_QUERY_PLATFORM_DEVICES, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Only devices still carrying fallbackOsId are returned; those with any other osid are
            // skipped.
            queryStmt.setInt(1, this.fallbackOsId);
            result = queryStmt.executeQuery();
            // next() walks all rows; an empty result leaves deviceIds empty, so discovery and the
            // managed calculation do nothing.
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
