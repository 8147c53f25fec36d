/*
 * Adds a "general.disabled" property with value "0" to each customer that lacks one, and leaves
 * existing values as they are. doMigrate runs insertMissingProperty, which first loads all
 * customer IDs into a set. It then queries customerproperty once per ID and calls
 * addPropertyForCustomer only when that query finds no row. All steps share the connection passed
 * to the constructor and never commit themselves, so transactions follow that connection's
 * auto-commit setting. Failures are printed to standard error rather than thrown, so the caller
 * cannot tell whether the migration finished.
 */
package de.selbenor.migrationtool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

public class CustomerPropertyGeneralDisabledMigrationTool
{

    private static final String PROPERTYKEY_GENERALDISABLED = "general.disabled";
    private static final String PROPERTYVALUE_GENERALDISABLED = "0";

    private static final String STATEMENT_SELECTPROPERTY = "SELECT customerid, propertykey, value FROM customerproperty WHERE customerid=? AND propertykey=?";
    private static final String STATEMENT_INSERTPROPERTY = "INSERT INTO customerproperty (customerid, propertykey, value) VALUES (?, ?, ?)";
    private static final String STATEMENT_GETALLCUSTOMERIDS = "SELECT customerid FROM customer";

    /**
     * Supplied by the caller and never closed here; only the statements and result sets opened by
     * this class are closed.
     */
    private java.sql.Connection databaseCon = null;

    public CustomerPropertyGeneralDisabledMigrationTool(java.sql.Connection databaseCon)
    {
        this.databaseCon = databaseCon;
    }

    public void doMigrate()
    {
        System.out.println("\nCustomerPropertyGeneralDisabledMigrationTool-----------------------------------");
        // add the property for every customer that does not have it
        insertMissingProperty();

    }

    /**
     * On a query error this returns the IDs read so far, possibly none, instead of throwing, so
     * later steps just handle fewer customers.
     */
    private Set<Integer> getAllCustomerIDS()
    {
        Set<Integer> custIds = new HashSet<Integer>();
        ResultSet result = null;
        PreparedStatement stmt = null;
        try
        {
            stmt = databaseCon.prepareStatement(STATEMENT_GETALLCUSTOMERIDS);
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


    private void insertMissingProperty()
    {
        ResultSet result = null;
        PreparedStatement stmt = null;
        Set<Integer> custIds = getAllCustomerIDS();
        try
        {
            // Each ID gets a freshly prepared statement that is closed at the end of its
            // iteration; any exception ends the whole loop, and the customers after it are handled
            // on a later run.
            for (Integer custID : custIds)
            {
                stmt = databaseCon.prepareStatement(STATEMENT_SELECTPROPERTY);
                stmt.setInt(1, custID.intValue());
                stmt.setString(2, PROPERTYKEY_GENERALDISABLED);
                result = stmt.executeQuery();
                // No row means the key is absent; an existing row is kept whatever its value, so
                // rerunning the migration adds no duplicates.
                if (!result.next())
                {
                    addPropertyForCustomer(custID.intValue(), PROPERTYKEY_GENERALDISABLED, PROPERTYVALUE_GENERALDISABLED);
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
            // Closes again whatever the loop left open; closing an already closed JDBC object has
            // no effect, so the normal path also passes here without error.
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
     * Insert errors are reported and swallowed here, so insertMissingProperty carries on with the
     * next ID.
     */
    private void addPropertyForCustomer(int custID, String propertyKey, String value)
    {

        PreparedStatement stmt = null;

        try
        {
            stmt = databaseCon.prepareStatement(STATEMENT_INSERTPROPERTY);
            stmt.setInt(1, custID);
            stmt.setString(2, propertyKey);
            stmt.setString(3, value);
            stmt.execute();
            // The message text is fixed and does not use the propertyKey or value arguments.
            System.out.println("Insert propertyKey \"general.disabled\" with value\"0\" for customerID=" + custID);
        } catch (Exception e)
        {
            System.err.println("could not insert property for customer: " + custID);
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
}
