/*
 * Runs the OS auto-discovery Main on a database of generic os rows and devices. Each platform must
 * then have a version-less '---' entry plus one entry per reported version. Devices,
 * rcsobjectosrel links and device templates must be repointed to those entries, and Managed must
 * follow each platform's management properties. A second run must stop with 252 and add no rows. A
 * direct WinMobileAutoDiscover run checks that no statement is left open.
 */
package de.selbenor.osautodiscoverupdate;

import static de.selbenor.testsupport.Sql.query;
import static org.junit.Assert.assertEquals;

import de.selbenor.testsupport.MariaDb;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;

import org.junit.Test;

import com.mysql.cj.jdbc.JdbcConnection;

public class OsAutoDiscoverTest {

    @Test
    public void mainDiscoversEveryPlatformOnceAndRefusesASecondRun() throws Exception {
        String url = MariaDb.createDatabase();
        // Each device's properties supply its version and its management markers. Devices 16, 17
        // and 18 have a blank push token or NULL version values and so serve as the cases that
        // fall back to '---'.
        MariaDb.execute(url,
                "INSERT INTO os (OSID, Name, Platform, Version) VALUES (1,'iPhone OS 3','iphone','3.0'),(2,'Android 2','android','2.2'),"
                        + "(3,'WM 6','windowsmobile','6'),(4,'Symbian OS v7.0s','symbian','7'),(5,'Symbian OS v9.1','symbian','9.1'),(6,'BB 5','blackberry','5')",
                "INSERT INTO device (DeviceID, OSID) VALUES (10,1),(11,2),(12,3),(13,4),(14,5),(15,6),(16,1),(17,3),(18,1)",
                "INSERT INTO deviceproperty (DeviceID, PropertyKey, Value) VALUES (10,'OSVersion','4.2'),(10,'iOS MDM Magic Value','m'),"
                        + "(10,'Apple push server token','t'),(16,'iOS MDM Magic Value','m'),(16,'Apple push server token','  '),"
                        + "(11,'env_build_version_RELEASE','2.3'),(11,'Device admin active','1'),(12,'Windows Version','Windows Mobile (6.5.3)'),"
                        + "(12,'MDM Agent','1'),(13,'S60 Version','2.6'),(13,'MDM Agent','1'),(14,'S60 Version','3.2'),(14,'MDM Agent','1'),"
                        + "(14,'OmaDmBootstrapped','1'),(15,'BlackBerryVersion','5.0.0'),(15,'BES User ID','u1'),"
                        + "(17,'Windows Version',NULL),(18,'OSVersion',NULL)",
                "INSERT INTO rcsobjectosrel (RCSObjectID, OSID) VALUES (100,1)",
                "INSERT INTO devicetemplate (OSID) VALUES (2)");
        File dir = Files.createTempDirectory("osautodiscover").toFile();
        MariaDb.writeProperties(dir, url, MariaDb.PASSWORD);

        assertEquals(0, MariaDb.runMain(Main.class, dir, Map.of()));

        // Twelve rows remain and none of the six original names does, so the generic rows are
        // replaced. 'Windows Mobile (6.5.3)' becomes version 6.5.3, and the two Symbian rows split
        // into S60 2nd and S60 3rd.
        assertEquals("Android ---,android;Android 2.3,android;BlackBerry OS ---,blackberry;BlackBerry OS 5.0.0,blackberry;"
                + "iOS ---,iphone;iOS 4.2,iphone;Symbian S60 2nd ---,symbian;Symbian S60 2nd 2.6,symbian;"
                + "Symbian S60 3rd ---,symbian;Symbian S60 3rd 3.2,symbian;Windows Mobile ---,windowsmobile;Windows Mobile 6.5.3,windowsmobile",
                query(url, "SELECT Name, Platform FROM os ORDER BY Name"));
        // Device 13 reports the MDM agent but not OmaDmBootstrapped and stays unmanaged, while
        // device 14 has both. Device 16's blank push token, and the NULL versions of 17 and 18,
        // leave those devices unmanaged on the '---' entries.
        assertEquals("10,iOS 4.2,1;11,Android 2.3,1;12,Windows Mobile 6.5.3,1;13,Symbian S60 2nd 2.6,0;14,Symbian S60 3rd 3.2,1;"
                + "15,BlackBerry OS 5.0.0,1;16,iOS ---,0;17,Windows Mobile ---,0;18,iOS ---,0",
                query(url, "SELECT d.DeviceID, o.Name, d.Managed FROM device d JOIN os o ON o.OSID = d.OSID ORDER BY 1"));
        // The single link to the old iPhone row now points at both iOS entries.
        assertEquals("iOS ---;iOS 4.2", query(url, "SELECT o.Name FROM rcsobjectosrel r JOIN os o ON o.OSID = r.OSID ORDER BY 1"));
        // The template of the old Android row moves only to the Android '---' entry, not to the
        // versioned one.
        assertEquals("Android ---", query(url, "SELECT o.Name FROM devicetemplate t JOIN os o ON o.OSID = t.OSID"));

        // The second run ends with 252 (-4 & 0xff), and the row count stays at the twelve from the
        // first run.
        assertEquals(-4 & 0xff, MariaDb.runMain(Main.class, dir, Map.of()));
        assertEquals("12", query(url, "SELECT COUNT(*) FROM os"));
    }

    @Test
    public void wrongPasswordEndsWithConnectionError() throws Exception {
        String url = MariaDb.createDatabase();
        File dir = Files.createTempDirectory("osautodiscover").toFile();
        MariaDb.writeProperties(dir, url, "wrong");
        // As in the migration tool, a refused connection ends with 254.
        assertEquals(-2 & 0xff, MariaDb.runMain(Main.class, dir, Map.of()));
    }

    @Test
    public void discoveryClosesEveryStatementItOpens() throws Throwable {
        String url = MariaDb.createDatabase();
        // Two Windows Mobile rows with no devices run the discovery with nothing to repoint.
        MariaDb.execute(url, "INSERT INTO os (OSID, Name, Platform, Version) VALUES (1,'WM 5','windowsmobile','5'),(2,'WM 6','windowsmobile','6')");
        try (Connection c = MariaDb.connect(url)) {
            new WinMobileAutoDiscover(c).doMigrate();
            assertEquals(0, c.unwrap(JdbcConnection.class).getActiveStatementCount());
        }
    }
}
