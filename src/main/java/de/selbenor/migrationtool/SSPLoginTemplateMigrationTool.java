/*
 * Moves the system-wide SSP default login domain into a per-customer login name template, then
 * removes the system-wide defaults. doMigrate reads the DNS and NetBIOS defaults from mdm_system
 * and collects all nonzero customer ids into customerIds. It then picks one template: DNS when
 * that value is non-blank, else NetBIOS. For each customer it inserts the template when none
 * exists, or overwrites an existing blank one. Whatever branch ran, both default keys are deleted
 * afterwards, so after a successful run a later run finds no defaults and writes nothing. Every
 * helper uses its own statement, closes it in finally, logs to stderr and rethrows.
 */
package de.selbenor.migrationtool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SSPLoginTemplateMigrationTool {

    /**
     * Key of the mdm_system row holding the default NetBIOS domain, used only when no non-blank
     * DNS default exists.
     */
    private static final String DEFAULT_NETBIOS = "config.ssp.LoginDefaultNetbios";
    private static final String DEFAULT_DNS = "config.ssp.LoginDefaultDNS";
    /**
     * Customer property key that receives the generated template.
     */
    private static final String PROPERTY_KEY_LOGIN_TEMPLATE = "ldap.0.Ssp.LoginNameTemplate";

    private static final String STATEMENT_SELCT_MDM_SYSTEM_VALUE = "SELECT value FROM mdm_system WHERE paramkey=?";
    private static final String STATEMENT_DELETE_MDM_SYSTEM = "DELETE FROM mdm_system WHERE paramkey=?";
    private static final String STATEMENT_GET_CUSTOMER_IDS = "SELECT customerid FROM customer";
    private static final String STATEMENT_GET_CUSTOMER_PROPERTYVALUE = "SELECT value FROM customerproperty WHERE propertykey=? AND customerid=?";
    /**
     * Only customer, key, value and insert date are bound; tan is always 0.
     */
    private static final String STATEMENT_INSERT_CUSTOMER_PROPERTYVALUE = "INSERT INTO customerproperty (customerid, propertykey, value, insertdate, tan) VALUES (?, ?, ? , ? , 0)";
    private static final String STATEMENT_UPDATE_CUSTOMER_PROPERTYVALUE = "UPDATE customerproperty SET value=? WHERE propertykey=? AND customerid=?";

    private Connection databaseCon = null;
    /**
     * Filled by doMigrate from getCustomerIds before either template branch iterates it.
     */
    private Set<Integer> customerIds = null;

    public SSPLoginTemplateMigrationTool(Connection databaseCon) {
        this.databaseCon = databaseCon;
    }

    public void doMigrate() throws Exception {
        String template = null;
        String oldTemplate = null;
        // read ssp default dns and netbios values
        String defaultDns = this.getMdmSystemValue(DEFAULT_DNS);
        String defaultNetbios = this.getMdmSystemValue(DEFAULT_NETBIOS);
        // Customer ids are loaded even when neither default is set and no template will be
        // written.
        this.customerIds = this.getCustomerIds();
        // check which template is to use
        if (defaultDns != null && defaultDns.trim().length() > 0) {
            // there is a default dns name configured
            template = "%_USER_%@" + defaultDns;
            // now update loginnametemplate for all customers
            Integer customerId;
            Iterator<Integer> iter = this.customerIds.iterator();
            while (iter.hasNext()) {
                customerId = iter.next();
                // getCustomerPropertyValue returns null when no row matches, which is what selects
                // insert over update below.
                oldTemplate = this.getCustomerPropertyValue(PROPERTY_KEY_LOGIN_TEMPLATE, customerId);
                if (oldTemplate == null) {
                    // no template yet -> add new template
                    this.insertCustomerPropertyValue(PROPERTY_KEY_LOGIN_TEMPLATE, customerId, template);
                }
                else if (oldTemplate.trim().length() == 0) {
                    this.updateCustomerPropertyValue(PROPERTY_KEY_LOGIN_TEMPLATE, customerId, template);
                }
            }
        }
        else if (defaultNetbios != null && defaultNetbios.trim().length() > 0) {
            // there is a default netbios name configured
            template = defaultNetbios + "\\%_USER_%";
            // now update loginnametemplate for all customers
            Integer customerId;
            Iterator<Integer> iter = this.customerIds.iterator();
            while (iter.hasNext()) {
                customerId = iter.next();
                oldTemplate = this.getCustomerPropertyValue(PROPERTY_KEY_LOGIN_TEMPLATE, customerId);
                if (oldTemplate == null) {
                    // no template yet -> add new template
                    this.insertCustomerPropertyValue(PROPERTY_KEY_LOGIN_TEMPLATE, customerId, template);
                }
                else if (oldTemplate.trim().length() == 0) {
                    this.updateCustomerPropertyValue(PROPERTY_KEY_LOGIN_TEMPLATE, customerId, template);
                }
            }
        }
        else {
            // Nothing is written to customers here, but the delete steps below still run.
            System.out.println("No ssp default login value defined");
        }
        // now delete default ssp loginname parameters from mdm system
        this.deleteMdmSystem(DEFAULT_DNS);
        this.deleteMdmSystem(DEFAULT_NETBIOS);
    }


    /**
     * Adds one customerproperty row; the insert date is a java.sql.Date built from the current
     * time.
     */
    private void insertCustomerPropertyValue(String propertyKey, Integer customerId, String value) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = this.databaseCon.prepareStatement(STATEMENT_INSERT_CUSTOMER_PROPERTYVALUE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setInt(1, customerId);
            stmt.setString(2, propertyKey);
            stmt.setString(3, value);
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            stmt.executeUpdate();
        }
        catch (Exception e) {
            System.err.println("could not insert customer property value with key=\"" + propertyKey + "\", customer="
                    + customerId + " and value \"" + value + "\"");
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
     * Overwrites the value of every row with this key and customer, not just the first one found
     * by getCustomerPropertyValue.
     */
    private void updateCustomerPropertyValue(String propertyKey, Integer customerId, String newValue) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = this.databaseCon.prepareStatement(STATEMENT_UPDATE_CUSTOMER_PROPERTYVALUE,
                    ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, newValue);
            stmt.setString(2, propertyKey);
            stmt.setInt(3, customerId);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            System.err.println("could not update customer property value with key=\"" + propertyKey + "\""
                    + " and customer=" + customerId + " with new value \"" + newValue + "\"");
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
     * Returns the value of the first matching row, or null when there is none; first() is why a
     * scrollable result set is requested.
     */
    private String getCustomerPropertyValue(String propertyKey, Integer customerId) throws Exception {
        String value = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        try {
            stmt = this.databaseCon.prepareStatement(STATEMENT_GET_CUSTOMER_PROPERTYVALUE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, propertyKey);
            stmt.setInt(2, customerId);
            result = stmt.executeQuery();
            if (result.first()) {
                value = result.getString("value");
            }
        }
        catch (Exception e) {
            System.err.println("could not get property value for customer=" + customerId + " and key \"" + propertyKey + "\"");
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
        return value;
    }

    /**
     * Collects the distinct customer ids; id 0 is skipped, which also drops rows whose id is SQL
     * NULL because getInt reports those as 0.
     */
    private Set<Integer> getCustomerIds() throws Exception {
        Set<Integer> customerIds = new HashSet<Integer>();
        ResultSet result = null;
        Statement stmt = null;
        try {
            stmt = this.databaseCon.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            result = stmt.executeQuery(STATEMENT_GET_CUSTOMER_IDS);
            int customerid;
            while (result.next()) {
                customerid = result.getInt("customerid");
                if (customerid != 0) {
                    customerIds.add(customerid);
                }
            }
        }
        catch (Exception e) {
            System.err.println("could not get list of all customer ids");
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
        return customerIds;
    }

    /**
     * Deletes every mdm_system row with the key; a missing key affects zero rows and is not
     * treated as an error.
     */
    private void deleteMdmSystem(String key) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = this.databaseCon.prepareStatement(STATEMENT_DELETE_MDM_SYSTEM, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, key);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            System.err.println("could not delete mdm system value with key=\"" + key + "\"");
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
     * Returns the value of the first mdm_system row with the key, or null when the key is absent,
     * which doMigrate treats like a blank value.
     */
    private String getMdmSystemValue(String key) throws Exception {
        String mdmSystemValue = null;
        ResultSet result = null;
        PreparedStatement stmt = null;
        try {
            stmt = this.databaseCon.prepareStatement(STATEMENT_SELCT_MDM_SYSTEM_VALUE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, key);
            result = stmt.executeQuery();
            if (result.first()) {
                mdmSystemValue = result.getString("value");
            }
        }
        catch (Exception e) {
            System.err.println("could not get mdm system value with key=\"" + key + "\"");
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
        return mdmSystemValue;
    }
}
