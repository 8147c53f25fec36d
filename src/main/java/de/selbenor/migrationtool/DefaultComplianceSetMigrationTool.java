/*
 * Gives each customer without any compliance criteria set a "Default" set with all five platform
 * flags enabled. It then points device groups with a null corporate or employee compliance
 * reference at their customer's set. doMigrate must run the insert before the update, because the
 * update reads the set ID through a subquery that yields NULL for customers who have no set yet.
 * Both steps share the constructor's connection and commit nothing explicitly. Errors are printed
 * to standard error and not rethrown.
 */
package de.selbenor.migrationtool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

public class DefaultComplianceSetMigrationTool
{

    private static final String STATEMENT_GET_ALLCUSTOMERIDS = "SELECT customerid FROM customer";
    /**
     * Used only as an existence check: any row for the customer counts as having a set, whatever
     * its name.
     */
    private static final String STATEMENT_GET_COMPLIANCESET_BY_CUSTOMER = "SELECT customerid, name, description FROM compliancecriteriaset WHERE customerid=?";
    /**
     * The five flag columns, androidenabled through winmobileenabled, are bound in this order to
     * VALUE_ENABLE_PLATFORM.
     */
    private static final String STATEMENT_INSERTCOMPLIANCESET_FOR_CUSTOMER = "INSERT INTO compliancecriteriaset (customerid, name, description, androidenabled, blackberryenabled, iosenabled, symbianenabled, winmobileenabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Matches a group when either reference is null, but the updates then rewrite both columns for
     * every group of that customer.
     */
    private static final String STATEMENT_SELECT_DEVICEGROUPS_BY_COMPLIANCE_NULL = "SELECT devicegroupid, customerid FROM devicegroup WHERE ComplianceCriteriaSetCorporateID is null OR ComplianceCriteriaSetEmployeeID is null";

    private static final int VALUE_ENABLE_PLATFORM = 1;
    private static final String VALUE_NAME = "Default";
    private static final String VALUE_DESCRIPTION = "Default";

    /**
     * The scalar subquery has to return at most one row, which holds only while the customer has a
     * single compliance set; with several sets the database rejects the update.
     */
    private static final String STATEMENT_UPDATE_DEVICEGROUP_CORPORATEID = "UPDATE devicegroup SET ComplianceCriteriaSetCorporateID=(SELECT ComplianceCriteriaSetID FROM compliancecriteriaset WHERE CustomerID=?) WHERE CustomerID=?";
    private static final String STATEMENT_UPDATE_DEVICEGROUP_EMPLOYEEID = "UPDATE devicegroup SET ComplianceCriteriaSetEmployeeID=(SELECT ComplianceCriteriaSetID FROM compliancecriteriaset WHERE CustomerID=?) WHERE CustomerID=?";

    private java.sql.Connection databaseCon = null;

    public DefaultComplianceSetMigrationTool(java.sql.Connection databaseCon)
    {
        this.databaseCon = databaseCon;
    }

    public void doMigrate()
    {
        System.out.println("\nDefaultComplianceSetMigrationTool----------------------------------------------");
        insertMissingComplianceSet();
        updateDeviceGroups();
    }


    /**
     * Runs before updateDeviceGroups so that customers gain a set the update subqueries can find;
     * customers that already have one are skipped.
     */
    private void insertMissingComplianceSet()
    {
        ResultSet result = null;
        PreparedStatement stmt = null;
        Set<Integer> custIds = getAllCustomerIDS();
        try
        {
            for (Integer custID : custIds)
            {
                stmt = databaseCon.prepareStatement(STATEMENT_GET_COMPLIANCESET_BY_CUSTOMER);
                stmt.setInt(1, custID.intValue());
                result = stmt.executeQuery();
                if (!result.next())
                {
                    // An insert failure is caught inside the helper, so the loop continues with
                    // the next customer.
                    addDefaultComplinaceSetForCustomerID(custID.intValue());
                }
                result.close();
                stmt.close();
            }
        } catch (Exception e)
        {
            System.err.println("could not get content from db");
            e.printStackTrace();
        } finally
        {
            if (result != null)
            {
                try
                {
                    result.close();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes one row per call with name and description both "Default"; ComplianceCriteriaSetID is
     * not among the inserted columns.
     */
    private void addDefaultComplinaceSetForCustomerID(int custID)
    {

        PreparedStatement stmt = null;

        try
        {
            stmt = databaseCon.prepareStatement(STATEMENT_INSERTCOMPLIANCESET_FOR_CUSTOMER);
            stmt.setInt(1, custID);
            stmt.setString(2, VALUE_NAME);
            stmt.setString(3, VALUE_DESCRIPTION);
            stmt.setInt(4, VALUE_ENABLE_PLATFORM);
            stmt.setInt(5, VALUE_ENABLE_PLATFORM);
            stmt.setInt(6, VALUE_ENABLE_PLATFORM);
            stmt.setInt(7, VALUE_ENABLE_PLATFORM);
            stmt.setInt(8, VALUE_ENABLE_PLATFORM);
            stmt.execute();
            System.out.println("Insert DefaultComplinaceSet for customerID = " + custID);
        } catch (Exception e)
        {
            System.err.println("could not insert ComplianceSet for customer: " + custID);
            e.printStackTrace();
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }

    private void updateDeviceGroups()
    {
        PreparedStatement stmt = null;
        PreparedStatement updateStmt = null;
        ResultSet result = null;
        int custID = 0;
        int deviceGrpID = 0;
        try
        {
            stmt = databaseCon.prepareStatement(STATEMENT_SELECT_DEVICEGROUPS_BY_COMPLIANCE_NULL);
            result = stmt.executeQuery();
            while (result.next())
            {
                // Example: groups 3 and 5 of customer 7 both match, so each of the two iterations
                // updates all of customer 7's groups with the same set ID, and the second pass
                // changes nothing further.
                deviceGrpID = result.getInt(1);
                custID = result.getInt(2);
                // Each update statement is prepared, run and closed per row; only one can still be
                // open when the finally block runs.
                updateStmt = databaseCon.prepareStatement(STATEMENT_UPDATE_DEVICEGROUP_CORPORATEID);
                updateStmt.setInt(1, custID);
                updateStmt.setInt(2, custID);
                updateStmt.execute();
                updateStmt.close();
                updateStmt = databaseCon.prepareStatement(STATEMENT_UPDATE_DEVICEGROUP_EMPLOYEEID);
                updateStmt.setInt(1, custID);
                updateStmt.setInt(2, custID);
                updateStmt.execute();
                updateStmt.close();
                System.out.println("update DeviceGroup with ID:" + deviceGrpID + " for customer:" + custID);
            }

        } catch (Exception e)
        {
            // deviceGrpID and custID hold the last row read, or 0 if the failure came before any
            // row; the first error stops all remaining groups.
            System.err.println("could not update deviceGroup in DeviceGroupID: " + deviceGrpID + " for customer: " + custID);
            e.printStackTrace();
        } finally
        {
            // Closed in reverse order of opening: update statement, then result set, then the
            // select statement.
            if (updateStmt != null)
            {
                try
                {
                    updateStmt.close();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (result != null)
            {
                try
                {
                    result.close();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * On a query error the set holds the IDs read so far, possibly none, and
     * insertMissingComplianceSet then handles only those.
     */
    private Set<Integer> getAllCustomerIDS()
    {
        Set<Integer> custIds = new HashSet<Integer>();
        ResultSet result = null;
        PreparedStatement stmt = null;
        try
        {
            stmt = databaseCon.prepareStatement(STATEMENT_GET_ALLCUSTOMERIDS);
            result = stmt.executeQuery();
            while (result.next())
            {
                custIds.add(result.getInt(1));
            }
        } catch (Exception e)
        {
            System.err.println("could not get content from db");
            e.printStackTrace();
        } finally
        {
            if (result != null)
            {
                try
                {
                    result.close();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
        return custIds;
    }
}
