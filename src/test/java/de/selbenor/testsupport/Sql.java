/*
 * Opens a fresh mdm-user connection for each query and flattens the whole result into one string
 * for equality checks.
 */
package de.selbenor.testsupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/** Reads query results as text: columns joined by ",", rows by ";". */
public final class Sql {

    private Sql() {
    }

    public static String query(String url, String sql) throws Exception {
        try (Connection c = MariaDb.connect(url); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            while (r.next()) {
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                    // A NULL column is appended as "null", and a query with no rows gives "".
                    sb.append(i > 1 ? "," : sb.length() > 0 ? ";" : "").append(r.getString(i));
                }
            }
            return sb.toString();
        }
    }
}
