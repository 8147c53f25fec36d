/*
 * Finds the BlackBerry OS versions reported by devices whose osid equals the inherited
 * fallbackOsId, and marks each of them as managed or not managed. discoverOsFromDevices runs
 * queryDevices to collect the ids into deviceIds, then doDiscover reads each id's
 * 'BlackBerryVersion' property into discoveredOSs and deviceIdToOs. calculateManaged iterates the
 * same deviceIds, so it depends on discovery having run first. Every device collected gets an
 * UPDATE of its managed column, and any database failure is printed and rethrown.
 */
package de.selbenor.osautodiscoverupdate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

public class BlackBerryOsAutoDiscover extends OsAutoDiscover {

    /**
     * Bound to fallbackOsId in queryDevices, so only devices carrying that OS id are collected.
     */
    public static final String STATMENT_QUERY_PLATFORM_DEVICES = "SELECT deviceid FROM device WHERE osid=?";
    public static final String STATMENT_DISCOVER_OS = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='BlackBerryVersion'";
    /**
     * Any non-empty value means managed; there is no trim, so a value made only of spaces still
     * counts.
     */
    public static final String STAMENT_GET_MANGED_STATE_BLACKBERRY = "SELECT value FROM deviceproperty WHERE deviceid=? AND propertykey='BES User ID'";

    /**
     * Null until queryDevices creates it; calculateManaged reads it without a null check.
     */
    private HashSet<Integer> deviceIds = null;


    public BlackBerryOsAutoDiscover (Connection dbConnection)
    {
        // The prefix and platform name go into inherited fields; osPlatformName is what the log
        // messages print.
        super(dbConnection);
        this.osNamePrefix = "BlackBerry OS";
        this.osPlatformName = "blackberry";
    }

    
    @Override
    protected void discoverOsFromDevices() throws Exception
    {
        // queryDevices must come first because doDiscover loops over the set it builds.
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
            for (Integer deviceId: deviceIds)
            {
                // The fallback value when no 'BES User ID' row exists or its value is null or
                // empty.
                int managedState = NOTMANAGED;
                // Scroll-sensitive so that first() is allowed; a forward-only JDBC ResultSet
                // rejects it.
                queryStmt = dbConnection.prepareStatement(STAMENT_GET_MANGED_STATE_BLACKBERRY, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                queryStmt.setInt(1, deviceId);
                result = queryStmt.executeQuery();
                if (result.first())
                {
                    String besUserId = result.getString("value");
                    // Example: null or "" leaves NOTMANAGED, while " " has length 1 and sets
                    // MANAGED.
                    if (besUserId != null && besUserId.length() > 0)
                    {
                        managedState = MANAGED;
                    }
                }
                // Closed per device so objects from earlier iterations are not left open; the
                // finally block only covers the last ones.
                result.close();
                queryStmt.close();
                
                // Runs for every device in the set, so a device that lost its 'BES User ID' is
                // written back as NOTMANAGED.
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
            // Logged and rethrown; exceptions from the cleanup below are printed only, so this one
            // reaches the caller.
            throw e;
        }
        finally
        {
            // Closing again after a normal loop is harmless, because close on a closed JDBC object
            // has no effect.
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
            // Example: ids {3, 8} where only 8 has a non-null value v gives discoveredOSs
            // containing v and deviceIdToOs {8=v}.
            for (Integer deviceId: deviceIds)
            {
                queryStmt = dbConnection.prepareStatement(STATMENT_DISCOVER_OS, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                queryStmt.setInt(1, deviceId);
                result = queryStmt.executeQuery();
                // Devices lacking the version property, or holding a null one, are skipped, leaving
                // no deviceIdToOs entry for them.
                if (result.first() && result.getString("value") != null)
                {
                    String osVersion = result.getString("value");
                    discoveredOSs.add(osVersion);
                    deviceIdToOs.put(deviceId, osVersion);
                }
                // Closes the result before its statement, so each device's cursor is released
                // before the next query is prepared.
                result.close();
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
        // A fresh HashSet on every call, which also collapses duplicate ids returned by the query.
        this.deviceIds = new HashSet<Integer>();
        PreparedStatement queryStmt = null;
        ResultSet result = null;

        try
        {
            queryStmt = dbConnection.prepareStatement(STATMENT_QUERY_PLATFORM_DEVICES, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Only the fallback OS id is queried; devices already assigned another osid are
            // outside this pass.
            queryStmt.setInt(1, this.fallbackOsId);
            result = queryStmt.executeQuery();
            // Reads every row with next(); if none come back, deviceIds stays empty and later
            // loops do nothing.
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
