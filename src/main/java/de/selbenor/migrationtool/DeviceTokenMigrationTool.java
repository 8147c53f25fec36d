/*
 * Gives every device that has no activation token property one derived from its own insert time,
 * and stores it as a device property. doMigrate first fills the shared deviceIds set with every
 * device id. It then removes the ids that already own a token row, and builds and inserts a token
 * for each id left. The order matters: the removal step only takes ids out of the set filled
 * before it. Each helper opens and closes its own statement on the injected connection, logs to
 * stderr and rethrows on failure, so the first failing device stops the run.
 */
package de.selbenor.migrationtool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;

public class DeviceTokenMigrationTool {
    /**
     * Used both to find devices that already have a token and as the key of the inserted property,
     * so tokens written by a run are skipped by the next one.
     */
    public static final String PROPERTY_ACTIVATION_TOKEN = "Activation token";

    private static final String STATEMENT_GET_ALL_DEVICE_IDS = "SELECT deviceID FROM device";
    private static final String STATEMENT_GET_INSERT_DATE = "SELECT InsertDate FROM device WHERE DeviceID=?";
    private static final String STATEMENT_GET_DEVICE_ID_WITH_TOKEN = "SELECT deviceID FROM deviceproperty WHERE PropertyKey=?";
    /**
     * Only id, key, value and insert date are bound; Tan is always 0 and Type always 'server'.
     */
    private static final String STATEMENT_INSERT_DEVICE_PROPERTY = "INSERT INTO deviceproperty (DeviceID, PropertyKey, Value, InsertDate, Tan, Type) VALUES (?,?,?,?, 0, 'server')";

    private Connection databaseCon = null;
    /**
     * Working set rebuilt on each doMigrate call; being a HashSet, duplicate ids from the query
     * collapse and the processing order is unspecified.
     */
    private HashSet<Integer> deviceIds;

    public DeviceTokenMigrationTool(Connection databaseCon) {
        this.databaseCon = databaseCon;
    }

    public void doMigrate() throws Exception {
        this.deviceIds = new HashSet<Integer>();
        this.getAllDeviceIds();
        // Must follow getAllDeviceIds, since it only removes ids from the set that call filled.
        this.removeDeviceIdsWithToken();
        String token;
        Iterator<Integer> iter = this.deviceIds.iterator();
        Integer devId = null;
        while (iter.hasNext()) {
            devId = iter.next();
            // calc token: last three digits of the insert time in millis followed by the device id
            token = String.valueOf(this.getInsertDate(devId));
            // For an insert time of 1500000000123 ms this keeps "123".
            token = token.substring(token.length() - 3);
            // With device id 42 the token becomes "12342"; the id is appended without padding, so
            // its length grows with the id.
            token = token + devId;
            this.insertToken(token, devId);
        }
    }

    /**
     * Writes one activation token row for the device; the statement is closed even when the insert
     * fails, and the original exception is rethrown.
     */
    private void insertToken(String token, Integer devId) throws Exception {
        PreparedStatement stmt = null;
        try {
            // insert token
            stmt = this.databaseCon.prepareStatement(STATEMENT_INSERT_DEVICE_PROPERTY);
            stmt.setInt(1, devId);
            stmt.setString(2, PROPERTY_ACTIVATION_TOKEN);
            stmt.setString(3, token);
            // The property's insert date is the migration time, not the device's own insert date
            // used for the token.
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        }
        catch (Exception e) {
            System.err.println("could not insert token=" + token + " for deviceid=" + devId);
            e.printStackTrace();
            throw e;
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up the device's InsertDate and returns it in epoch milliseconds, or 0 when no device
     * row matches.
     */
    private long getInsertDate(Integer devId) throws Exception {
        PreparedStatement stmt = null;
        ResultSet result = null;
        Timestamp d = null;
        long retValue = 0L;
        try {
            // A scrollable result set is requested because the code below calls first(), which
            // forward-only result sets do not support.
            stmt = this.databaseCon.prepareStatement(STATEMENT_GET_INSERT_DATE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setInt(1, devId);
            result = stmt.executeQuery();
            if (result.first()) {
                d = result.getTimestamp("InsertDate");
                retValue = d.getTime();
            }
        }
        catch (Exception e) {
            System.err.println("could not get insert date for deive id " + devId);
            e.printStackTrace();
            throw e;
        }
        finally {
            if (result != null) {
                try {
                    result.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return retValue;
    }

    /**
     * Drops from deviceIds every device that already has an activation token property; ids not in
     * the set are ignored by remove.
     */
    private void removeDeviceIdsWithToken() throws Exception {
        PreparedStatement stmt = null;
        ResultSet result = null;
        Integer tmp;
        try {
            stmt = this.databaseCon.prepareStatement(STATEMENT_GET_DEVICE_ID_WITH_TOKEN, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, PROPERTY_ACTIVATION_TOKEN);
            result = stmt.executeQuery();
            while (result.next()) {
                tmp = result.getInt("deviceID");
                this.deviceIds.remove(tmp);
            }
        }
        catch (Exception e) {
            System.err.println("could not remove device ids with tokens");
            e.printStackTrace();
            throw e;
        }
        finally {
            if (result != null) {
                try {
                    result.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds every deviceID from the device table to deviceIds, which doMigrate has already created.
     */
    private void getAllDeviceIds() throws Exception {
        ResultSet result = null;
        Statement stmt = null;
        try {
            stmt = this.databaseCon.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            result = stmt.executeQuery(STATEMENT_GET_ALL_DEVICE_IDS);
            while (result.next()) {
                this.deviceIds.add(result.getInt("deviceID"));
            }
        }
        catch (Exception e) {
            System.err.println("could not get list of all device ids");
            e.printStackTrace();
            throw e;
        }
        finally {
            if (result != null) {
                try {
                    result.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
