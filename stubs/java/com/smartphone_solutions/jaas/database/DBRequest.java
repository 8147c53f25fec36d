/*
 * STAND-IN for a class of the MDM server that loads the SSP login module (no registry serves it);
 * only the members that de.selbenor.ssp.loginmodule.SspLoginModule calls. The server reaches its
 * database through the JNDI data source that dsJndiName names; here the connection comes from the
 * mdm.properties in the working directory that every program of this project reads (another file
 * when the system property mdm.properties names it).
 */
package com.smartphone_solutions.jaas.database;

import com.smartphone_solutions.jaas.CustomerData;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Failed-login entries, customer data and the rights of the "SSP USER" role. */
public class DBRequest {

    private final String dsJndiName;

    public DBRequest(String dsJndiName) {
        this.dsJndiName = dsJndiName;
    }

    public static Connection openConnection() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("mdm.properties", "mdm.properties"))) {
            props.load(in);
        }
        String url = props.getProperty("url", "");
        String driver = props.getProperty("driver", "");
        if ("auto".equalsIgnoreCase(driver)) {
            driver = url.toLowerCase().contains("mysql") ? "com.mysql.jdbc.Driver" : "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        Class.forName(driver);
        return DriverManager.getConnection(url, props.getProperty("MDM_DB_USER", ""), props.getProperty("MDM_DB_PASS", ""));
    }

    public void deleteFailedLoginEntries(String customerName, String userName) throws Exception {
        try (Connection c = openConnection();
             PreparedStatement stmt = c.prepareStatement("DELETE FROM failedlogin WHERE CustomerName=? AND UserName=?")) {
            stmt.setString(1, customerName);
            stmt.setString(2, userName);
            stmt.executeUpdate();
        }
    }

    public void insertFailedLoginEntry(String customerName, String userName, String application, int reason,
                                       String detail) throws Exception {
        try (Connection c = openConnection(); PreparedStatement stmt = c.prepareStatement(
                "INSERT INTO failedlogin (CustomerName, UserName, Application, Reason, Detail) VALUES (?, ?, ?, ?, ?)")) {
            stmt.setString(1, customerName);
            stmt.setString(2, userName);
            stmt.setString(3, application);
            stmt.setInt(4, reason);
            stmt.setString(5, detail);
            stmt.executeUpdate();
        }
    }

    public CustomerData requestCustomerData(String customerName) throws Exception {
        try (Connection c = openConnection();
             PreparedStatement stmt = c.prepareStatement("SELECT CustomerID, Name FROM customer WHERE Name=?")) {
            stmt.setString(1, customerName);
            try (ResultSet result = stmt.executeQuery()) {
                if (!result.next()) {
                    throw new IllegalStateException("no customer \"" + customerName + "\" (data source " + dsJndiName + ")");
                }
                return new CustomerData(result.getInt(1), result.getString(2));
            }
        }
    }

    public String[] requestSSPUserRights() throws Exception {
        List<String> rights = new ArrayList<String>();
        try (Connection c = openConnection();
             PreparedStatement stmt = c.prepareStatement("SELECT RightName FROM roleright WHERE RoleName=? ORDER BY RightName")) {
            stmt.setString(1, "SSP USER");
            try (ResultSet result = stmt.executeQuery()) {
                while (result.next()) {
                    rights.add(result.getString(1));
                }
            }
        }
        return rights.toArray(new String[0]);
    }
}
