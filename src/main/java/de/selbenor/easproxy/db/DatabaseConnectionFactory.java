/*
 * Opens JDBC connections from the URL, user name and password of a DatabaseConnection, and can
 * probe whether the mdm_system table is reachable. The constructor loads the driver class first,
 * so that obtainConnection can rely on DriverManager finding it. Each connection returned is new,
 * and the caller must close it.
 */
package de.selbenor.easproxy.db;

import de.selbenor.easproxy.config.service.DatabaseConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseConnectionFactory {

	private static final Log logger = LogFactory.getLog(DatabaseConnectionFactory.class.getSimpleName());

	String database = null;
	String username = null;
	String password = null;

	public DatabaseConnectionFactory(DatabaseConnection connectionInfo) throws ClassNotFoundException, SQLException {
		// Throws ClassNotFoundException for an unknown driver class, before any field is set.
		Class.forName(connectionInfo.getDatabaseDriverClassName());
		this.database = connectionInfo.getDatabaseName();
		this.username = connectionInfo.getUsername();
		this.password = connectionInfo.getPassword();
		// Null credentials become empty strings before they are handed to DriverManager.
		if (this.username == null) {
			this.username = "";
		}
		if (this.password == null) {
			this.password = "";
		}
	}

	public Connection obtainConnection() throws SQLException {
		return DriverManager.getConnection(this.database, this.username, this.password);
	}


	/**
	 * Returns true only when the count query runs and yields a row; a COUNT query returns one row
	 * even on an empty table, so false means an SQLException, which is logged as a warning.
	 */
	public boolean checkDatabaseConnection() {
		Connection connection = null;
		Statement stmt = null;
		ResultSet result = null;

		try {
			connection = this.obtainConnection();
			String sql = "SELECT count(ParamId) FROM mdm_system;";
			stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			result = stmt.executeQuery(sql);

			if (result.first()) {
				return true;
			}
		} catch (SQLException e) {
			logger.warn("check database connection failed", e);
		} finally {
			// This also runs after the return true above, so the test connection is closed on both
			// paths.
			logger.debug("closing test connection");
			try {
				if (result != null)
					result.close();
			} catch (Exception e) {
				logger.error("could not close result set", e);
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				logger.error("could not close statement", e);
			}
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {
				logger.error("could not close database connection", e);
			}
		}

		return false;
	}
}
