/*
 * Runs the proxy's JDBC work against the database described by a DatabaseConnection: it reads one
 * configuration value from mdm_system, inserts a customer property, and replaces the database
 * user's password with a random one. Each method takes a fresh connection from the
 * DatabaseConnectionFactory built in the constructor, turns auto-commit off and commits on
 * success. On any exception it logs, rolls back if the connection is still open, and rethrows as
 * DatabaseAccessException. Result sets, statements and connections are closed in finally blocks,
 * each in its own try, so one failed close does not stop the rest.
 */
package de.selbenor.easproxy.db;

import de.selbenor.easproxy.config.service.DatabaseConnection;
import de.selbenor.base64.Base64Coder;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DatabaseAccess {

    /**
     * Column name shared by the query text and the result lookup, so the two stay in step.
     */
    private static final String MDMSYSTEM_FIELD_VALUE = "value";
    private static final String STATEMENT_GET_EASPROXYCONFIG = "SELECT " + MDMSYSTEM_FIELD_VALUE + " FROM mdm_system WHERE paramkey=?";
    private static final String STATEMENT_SET_CUSTOMER_PROPERTY = "INSERT INTO customerproperty (CustomerId, PropertyKey, Value) VALUES (?, ?, ?)";
    
    private static final String STATEMENT_CHANGE_USER_PASSWORD_MYSQL = "SET PASSWORD FOR ?@'%' = PASSWORD(?)";
    private static final String STATEMENT_CHANGE_USER_PASSWORD_MSSQL = "ALTER LOGIN ? WITH PASSWORD = ? OLD_PASSWORD = ?";
    
    private final Log logger = LogFactory.getLog(this.getClass());
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Any failure while building the factory, such as a driver class that cannot be loaded,
     * surfaces as DatabaseAccessException with the cause attached.
     */
    public DatabaseAccess(DatabaseConnection databaseConnection) throws DatabaseAccessException {
        try {
            this.connectionFactory = new DatabaseConnectionFactory(databaseConnection);
        } catch (final Exception e) {
            throw new DatabaseAccessException("could not create DatabaseConnectionFactory", e);
        }
    }

    /**
     * Returns the value column of the first mdm_system row whose paramkey equals configKey, or
     * null when no row matches; any further matching rows are ignored.
     */
    public String getConfigurationValue(String configKey) throws DatabaseAccessException {
        String configValue = null;
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        try {
            connection = this.connectionFactory.obtainConnection();
            connection.setAutoCommit(false);
            // A scrollable result set is requested because first() below throws SQLException on a
            // forward-only set.
            stmt = connection.prepareStatement(STATEMENT_GET_EASPROXYCONFIG, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, configKey);
            result = stmt.executeQuery();
            // first() is false on an empty result, which leaves configValue null.
            if (result.first()) {
                configValue = result.getString(MDMSYSTEM_FIELD_VALUE);
            }
            connection.commit();
        } catch (Exception e) {
            logger.error("could not get config value for key '" + configKey + "'");
            // Rollback is tried only on an open connection, and its own failure is only logged, so
            // the exception rethrown is still the original one.
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.rollback();
                }
            } catch (final SQLException sqle) {
                logger.error("could not rollback transaction", sqle);
            }
            throw new DatabaseAccessException("could not get config value for key '" + configKey + "'", e);
        } finally {
            // Resources are closed in reverse order of opening, and each close is attempted even
            // if an earlier one failed.
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception e) {
                logger.error("could not close result set", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                logger.error("could not close statement", e);
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                logger.error("could not close database connection", e);
            }
        }
        return configValue;
    }

    
    /**
     * Inserts one customerproperty row with CustomerId fixed at 0; any database error, such as a
     * constraint violation on a repeated key, comes back as DatabaseAccessException.
     */
    public void writeCustomerProperty(String key, String value) throws DatabaseAccessException{
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = this.connectionFactory.obtainConnection();
            connection.setAutoCommit(false);
            stmt = connection.prepareStatement(STATEMENT_SET_CUSTOMER_PROPERTY);
            stmt.setInt(1, 0);
            stmt.setString(2, key);
            stmt.setString(3, value);
            stmt.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            logger.error("could not set config value for key '" + key + "'");
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.rollback();
                }
            } catch (final SQLException sqle) {
                logger.error("could not rollback transaction", sqle);
            }
            throw new DatabaseAccessException("could not set config value for key '" + key + "'", e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                logger.error("could not close statement", e);
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                logger.error("could not close database connection", e);
            }
        }
    }
    
    
    
    /**
     * Replaces the password of dbConf's user with a new random one, choosing the statement by
     * driver class name; integrated-security connections are left unchanged.
     */
    public void changeUserPassword(DatabaseConnection dbConf) throws DatabaseAccessException{
    	
    	// The match ignores case, so a name ending in ";integratedSecurity=TRUE" also returns
    	// here, before any connection is opened.
    	if(dbConf.getDatabaseName().toLowerCase().endsWith(";integratedsecurity=true")){
    		System.out.println("is intregrated security, do not change password");
    		return;
    	}
    	
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = this.connectionFactory.obtainConnection();
            connection.setAutoCommit(false);
            // Sixteen bytes from SecureRandom are encoded with Base64Coder, and every '/' in the
            // result is turned into '!' to give the new password.
            Random rand = new SecureRandom();
            byte[] passwordBytes = new byte[16];
            rand.nextBytes(passwordBytes);
            String pass = new String(Base64Coder.encode(passwordBytes));
            pass = pass.replace('/','!');
            
           
            // Drivers whose class name contains "mysql" get the parameterised SET PASSWORD
            // statement, and every other driver goes to the ALTER LOGIN branch.
            if(dbConf.getDatabaseDriverClassName().contains("mysql")){
            	
            	stmt = connection.prepareStatement(STATEMENT_CHANGE_USER_PASSWORD_MYSQL);
                ((PreparedStatement)stmt).setString(1, dbConf.getUsername());
                ((PreparedStatement)stmt).setString(2, pass);
                ((PreparedStatement)stmt).executeUpdate();

            }else{
            	// ALTER LOGIN takes no parameters, so the login name and passwords are quoted here
            	String oldPassword = dbConf.getPassword() == null ? null : dbConf.getPassword().replace("'", "''");
            	String stmtString = "ALTER LOGIN ";
            	// The login name is wrapped in brackets with each ']' doubled, so a]b becomes
            	// [a]]b]; String.valueOf turns a null name into the text null.
            	stmtString += "[" + String.valueOf(dbConf.getUsername()).replace("]", "]]") + "]";
            	stmtString += " WITH PASSWORD = '";
            	stmtString += pass;
            	stmtString += "' OLD_PASSWORD = '";
            	stmtString += oldPassword;
            	stmtString += "'";

	            stmt = connection.createStatement();
	            stmt.execute(stmtString);
            }
            
            // This one commit ends the transaction opened by setAutoCommit(false) for both
            // branches.
            connection.commit();
        } catch (Exception e) {
            // The exception is printed to standard error and also wrapped in the
            // DatabaseAccessException that is rethrown.
            logger.error("could not change password for user '" + dbConf.getUsername() + "'");
            e.printStackTrace();
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.rollback();
                }
            } catch (final SQLException sqle) {
                logger.error("could not rollback transaction", sqle);
            }
            throw new DatabaseAccessException("could not change password for user '" + dbConf.getUsername() + "'", e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                logger.error("could not close statement", e);
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                logger.error("could not close database connection", e);
            }
        }
    }
    
    

}
