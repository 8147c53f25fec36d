/*
 * Runs the migration tool's Main against a prepared database and then checks each migration's
 * effect. These are base64 mail texts decoded, general.disabled filled in per customer, a Default
 * compliance set created and linked, SCEP settings moved, activation tokens set and login
 * templates written. MariaDb.runMain returns Main's exit status, which tells the outcome: 0 for
 * success, 254 when the connection fails, 255 when the folder has no properties, 253 when a
 * migration fails. Single tools are also run directly on a Connection to cover edge cases and
 * statement cleanup.
 */
package de.selbenor.migrationtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import static de.selbenor.testsupport.Sql.query;

import de.selbenor.testsupport.MariaDb;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.junit.Test;

import com.mysql.cj.jdbc.JdbcConnection;

public class MigrationToolTest {

    @Test
    public void mainRunsAllSixMigrationsInOneTransaction() throws Exception {
        String url = MariaDb.createDatabase();
        // Customer 2's welcome text is not valid base64, and customer 1's password text contains
        // non-ASCII letters. Customer 2 already has general.disabled, its own compliance set and
        // its own login template, so each migration sees a customer to fill and one to leave
        // alone.
        MariaDb.execute(url,
                "INSERT INTO customer (CustomerID, Name) VALUES (1,'Acme'),(2,'Beta')",
                "INSERT INTO customerproperty (CustomerID, PropertyKey, Value) VALUES (1,'welcome.email.content',TO_BASE64('Hello')),"
                        + "(2,'welcome.email.content','not base64!'),(2,'general.disabled','1'),(2,'ldap.0.Ssp.LoginNameTemplate','kept'),"
                        + "(1,'pwd.new.email.content',TO_BASE64('Grüße'))",
                "INSERT INTO mdm_system (ParamKey, Value) VALUES ('config.core.ApnsExpiryMailContent',TO_BASE64('APNS')),"
                        + "('config.scep.ServerURL','http://scep'),('config.ssp.LoginDefaultDNS','example.com')",
                "INSERT INTO compliancecriteriaset (CustomerID, Name) VALUES (2,'Own')",
                "INSERT INTO devicegroup (CustomerID, Name) VALUES (1,'G1'),(2,'G2')",
                "INSERT INTO device (DeviceID, InsertDate) VALUES (5,'2024-01-02 03:04:05.678'),(6,'2024-01-02 03:04:05.000')",
                "INSERT INTO deviceproperty (DeviceID, PropertyKey, Value) VALUES (6,'Activation token','own')");
        File dir = Files.createTempDirectory("migrationtool").toFile();
        MariaDb.writeProperties(dir, url, MariaDb.PASSWORD);

        // With ISO-8859-1 forced as the default encoding, the decoded non-ASCII text below must
        // still read back unchanged.
        assertEquals(0, MariaDb.runMain(Main.class, dir, Map.of("JAVA_TOOL_OPTIONS", "-Dfile.encoding=ISO-8859-1")));

        assertEquals("Grüße", query(url, "SELECT Value FROM customerproperty WHERE PropertyKey='pwd.new.email.content'"));
        // The undecodable value of customer 2 is left as stored, and the run still succeeds.
        assertEquals("1,Hello;2,not base64!", query(url, "SELECT CustomerID, Value FROM customerproperty WHERE PropertyKey='welcome.email.content' ORDER BY 1"));
        assertEquals("APNS", query(url, "SELECT Value FROM mdm_system WHERE ParamKey='config.core.ApnsExpiryMailContent'"));
        // Customer 1, which had no general.disabled, gets 0, while customer 2's existing 1 is
        // kept.
        assertEquals("1,0;2,1", query(url, "SELECT CustomerID, Value FROM customerproperty WHERE PropertyKey='general.disabled' ORDER BY 1"));
        // Customer 1 gains a set named Default; customer 2 already had its own set and gets no new
        // one.
        assertEquals("1,Default;2,Own", query(url, "SELECT CustomerID, Name FROM compliancecriteriaset ORDER BY 1"));
        // Counts customer 1's groups joined to its sets, and how many of them use that set as both
        // their corporate and employee set. The result 1,1 means its single group uses the new
        // Default set for both.
        assertEquals("1,1", query(url, "SELECT COUNT(*), SUM(g.ComplianceCriteriaSetCorporateID = s.ComplianceCriteriaSetID AND g.ComplianceCriteriaSetEmployeeID = s.ComplianceCriteriaSetID) "
                + "FROM devicegroup g JOIN compliancecriteriaset s ON s.CustomerID = g.CustomerID WHERE g.CustomerID = 1"));
        // Because SCEP settings were present, scepEnabled becomes true and the server URL is
        // copied to customer 0 as scep.serverURL. After that, no config.scep or config.ssp key is
        // left.
        assertEquals("true", query(url, "SELECT Value FROM mdm_system WHERE ParamKey='config.core.scepEnabled'"));
        assertEquals("http://scep", query(url, "SELECT Value FROM customerproperty WHERE CustomerID=0 AND PropertyKey='scep.serverURL'"));
        assertEquals("", query(url, "SELECT Value FROM mdm_system WHERE ParamKey LIKE 'config.scep.%' OR ParamKey LIKE 'config.ssp.%'"));
        // Device 5 had no activation token and gets one; device 6 keeps its own value.
        assertEquals("5,6785;6,own", query(url, "SELECT DeviceID, Value FROM deviceproperty WHERE PropertyKey='Activation token' ORDER BY 1"));
        // Customer 1 gets %_USER_%@ followed by the LoginDefaultDNS value; customer 2's non-blank
        // template stays.
        assertEquals("1,%_USER_%@example.com;2,kept", query(url, "SELECT CustomerID, Value FROM customerproperty WHERE PropertyKey='ldap.0.Ssp.LoginNameTemplate' ORDER BY 1"));
    }

    @Test
    public void wrongPasswordEndsWithConnectionError() throws Exception {
        String url = MariaDb.createDatabase();
        File dir = Files.createTempDirectory("migrationtool").toFile();
        MariaDb.writeProperties(dir, url, "wrong");
        // A process exit status lies in 0-255, so the negative codes are masked: -2 gives 254 for
        // the wrong password, and -1 gives 255 for a folder with no properties file.
        assertEquals(-2 & 0xff, MariaDb.runMain(Main.class, dir, Map.of()));
        assertEquals(-1 & 0xff, MariaDb.runMain(Main.class, Files.createTempDirectory("empty").toFile(), Map.of()));
    }

    @Test
    public void scepDisabledWithoutSettingsAndNetbiosTemplate() throws Exception {
        String url = MariaDb.createDatabase();
        // Customer 0 exists here, yet the expected templates cover only customers 1 and 2;
        // customer 2's blank template counts as unset.
        MariaDb.execute(url,
                "INSERT INTO customer (CustomerID, Name) VALUES (0,'MTA'),(1,'Acme'),(2,'Beta')",
                "INSERT INTO customerproperty (CustomerID, PropertyKey, Value) VALUES (2,'ldap.0.Ssp.LoginNameTemplate','  ')",
                "INSERT INTO mdm_system (ParamKey, Value) VALUES ('config.core.scepEnabled','true'),('config.ssp.LoginDefaultNetbios','CORP')");
        try (Connection c = MariaDb.connect(url)) {
            new UpdateSCEPSettingsMigrationTool(c).doMigrate();
            new SSPLoginTemplateMigrationTool(c).doMigrate();
        }
        // With no config.scep rows at all, scepEnabled goes from true to false and no scep.*
        // customer property is created.
        assertEquals("false", query(url, "SELECT Value FROM mdm_system WHERE ParamKey='config.core.scepEnabled'"));
        assertEquals("", query(url, "SELECT Value FROM customerproperty WHERE PropertyKey LIKE 'scep.%'"));
        // With only a NetBIOS default, each template is that name, a backslash and %_USER_%; the
        // Java literal doubles the backslash.
        assertEquals("1,CORP\\%_USER_%;2,CORP\\%_USER_%", query(url, "SELECT CustomerID, Value FROM customerproperty WHERE PropertyKey='ldap.0.Ssp.LoginNameTemplate' ORDER BY 1"));
        assertEquals("", query(url, "SELECT Value FROM mdm_system WHERE ParamKey='config.ssp.LoginDefaultNetbios'"));
    }

    @Test
    public void scepSettingsStayWhenTheirCopyOrReadFails() throws Exception {
        String url = MariaDb.createDatabase();
        // The trigger makes every insert of a scep.* customer property fail with SQLSTATE 45000,
        // so copying the SCEP settings fails.
        MariaDb.execute(url,
                "INSERT INTO mdm_system (ParamKey, Value) VALUES ('config.scep.ServerURL','http://scep')",
                "CREATE TRIGGER refuse_scep BEFORE INSERT ON customerproperty FOR EACH ROW "
                        + "IF NEW.PropertyKey LIKE 'scep.%' THEN SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'refused'; END IF");
        File dir = Files.createTempDirectory("migrationtool").toFile();
        MariaDb.writeProperties(dir, url, MariaDb.PASSWORD);

        // The copy failure ends Main with 253 (-3 & 0xff), and the source row in mdm_system is
        // still present.
        assertEquals(-3 & 0xff, MariaDb.runMain(Main.class, dir, Map.of()));
        assertEquals("http://scep", query(url, "SELECT Value FROM mdm_system WHERE ParamKey='config.scep.ServerURL'"));

        // A closed connection makes the first read fail, and doMigrate has to pass that
        // SQLException on rather than return as if the migration were done.
        Connection closed = MariaDb.connect(url);
        closed.close();
        try {
            new UpdateSCEPSettingsMigrationTool(closed).doMigrate();
            fail("a failed read of the SCEP settings passed as success");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void migrationsCloseEveryStatementTheyOpen() throws Exception {
        String url = MariaDb.createDatabase();
        MariaDb.execute(url,
                "INSERT INTO customer (CustomerID, Name) VALUES (1,'Acme'),(2,'Beta')",
                "INSERT INTO devicegroup (CustomerID, Name) VALUES (1,'G1'),(2,'G2')");
        try (Connection c = MariaDb.connect(url)) {
            new CustomerPropertyGeneralDisabledMigrationTool(c).doMigrate();
            new DefaultComplianceSetMigrationTool(c).doMigrate();
            new UpdateSCEPSettingsMigrationTool(c).doMigrate();
            // getActiveStatementCount is reached by unwrapping to the Connector/J connection; zero
            // after three migrations shows that none of them left a statement open.
            assertEquals(0, c.unwrap(JdbcConnection.class).getActiveStatementCount());
        }
    }
}
