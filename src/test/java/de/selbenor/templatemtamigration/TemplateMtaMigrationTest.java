/*
 * Runs the migration program against a fresh database seeded with template customer 3 and data
 * that customer 0 already has, then checks customer 0 through SQL and the file system. A first run
 * with an empty MDM_HOME must fail before the home folder exists. The second run, with MDM_HOME
 * set, must succeed. After it, customer 0 must hold copies of the visible template objects with
 * their child rows and files, and its earlier rows and files must be gone.
 */
package de.selbenor.templatemtamigration;

import static de.selbenor.testsupport.Sql.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.selbenor.testsupport.MariaDb;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class TemplateMtaMigrationTest {

    @Test
    public void mainCopiesTemplateObjectsToCustomerZero() throws Exception {
        String url = MariaDb.createDatabase();
        // Object 208 is invisible and 203 is an OmaDmProfile, and neither appears among the
        // customer-0 names checked below. Object 300 and the 'Old' group stand for data customer 0
        // already had. Server command parameter 1 points at object 200 and parameter 2 at 203,
        // both through NumericValue.
        MariaDb.execute(url,
                "INSERT INTO customer (CustomerID, Name) VALUES (3,'Template')",
                "INSERT INTO devicegroup (CustomerID, Name, Description) VALUES (3,'TG','template group'),(0,'Old','old')",
                "INSERT INTO rcsmanagedobject (RCSObjectID, CustomerID, Name, RCSObjectType, Invisible) VALUES (200,3,'file','File',0),"
                        + "(201,3,'sc','ServerCommand',0),(202,3,'tb','TaskBundle',0),(203,3,'omadm','OmaDmProfile',0),(204,3,'bk','BackupConfig',0),"
                        + "(205,3,'cc','ClientCommand',0),(206,3,'wm','WinMobileProfile',0),(207,3,'wmt','WinMobileProfileTemplate',0),"
                        + "(208,3,'hidden','File',1),(300,0,'oldmta','File',0)",
                "INSERT INTO `file` (RCSObjectID, `File`, Size, MimeType) VALUES (200,'content',7,'text/plain'),(300,'old',3,'text/plain')",
                "INSERT INTO rcsobjectosrel (RCSObjectID, OSID) VALUES (200,8)",
                "INSERT INTO servercommand (CommandID, Position, Type, ForeignID, Name) VALUES (1,1,2,201,'scmd')",
                "INSERT INTO servercommandparameter (CommandID, Position, Name, TextValue, NumericValue) VALUES (1,1,'target','t',200),(1,2,'omadm','o',203)",
                "INSERT INTO clientcommand (CommandID, Position, Type, ForeignID, Name) VALUES (1,1,3,205,'ccmd')",
                "INSERT INTO clientcommandparameter (CommandID, Position, Name, TextValue, NumericValue) VALUES (1,1,'p','x',NULL)",
                "INSERT INTO taskbundletask (TaskBundleTaskID, ForeignID, Name, Position, PredecessorCondition, WizardType, RCSObjectID, Enforce, TransitionID) "
                        + "VALUES (1,202,'task',1,'none','w',201,1,5)",
                "INSERT INTO taskbundletaskproperty (TaskBundleTaskID, PropertyKey, Value) VALUES (1,'k','v')",
                "INSERT INTO backupconfig VALUES (204,'bkv')", "INSERT INTO winmobileprofile VALUES (206,'wmv')",
                "INSERT INTO winmobileprofiletemplate VALUES (207,'wmtv')", "INSERT INTO rcsmanagedobjectproperty VALUES (200,'pk','pv')");
        File dir = Files.createTempDirectory("templatemta").toFile();
        MariaDb.writeProperties(dir, url, MariaDb.PASSWORD);
        File mdmHome = new File(dir, "home");
        // The parent sees only the low eight bits of the program's exit status, so -4 is expected
        // as 252. The mkdir that follows succeeds only if this failed run left no home folder
        // behind.
        assertEquals(-4 & 0xff, MariaDb.runMain(Main.class, dir, Map.of("MDM_HOME", "")));
        assertTrue(mdmHome.mkdir());
        // On a Unix file system the backslashes stay inside one folder name. This file therefore
        // lies in dir/"home\RCS\RCSFiles\3"/agent, a sibling of mdmHome whose path is mdmHome's
        // path followed by those backslash segments.
        File templateFile = new File(dir, "home\\RCS\\RCSFiles\\3/agent/a.txt");
        templateFile.getParentFile().mkdirs();
        Files.writeString(templateFile.toPath(), "agent");
        File oldMtaFile = new File(dir, "home\\RCS\\RCSFiles\\0/stale.txt");
        oldMtaFile.getParentFile().mkdirs();
        Files.writeString(oldMtaFile.toPath(), "stale");

        // Exit 0 is the success case, and every check below reads the database and folders this
        // run left.
        assertEquals(0, MariaDb.runMain(Main.class, dir, Map.of("MDM_HOME", mdmHome.getPath())));

        // Only the template's group remains for customer 0, so 'Old' was removed.
        assertEquals("TG", query(url, "SELECT Name FROM devicegroup WHERE CustomerID=0"));
        // There are seven names, ordered by name. The invisible 'hidden', the OmaDmProfile 'omadm'
        // and customer 0's own 'oldmta' are absent.
        assertEquals("bk,BackupConfig;cc,ClientCommand;file,File;sc,ServerCommand;tb,TaskBundle;wm,WinMobileProfile;wmt,WinMobileProfileTemplate",
                query(url, "SELECT Name, RCSObjectType FROM rcsmanagedobject WHERE CustomerID=0 ORDER BY 1"));
        // Each of the seven copies has an rcsobjectcustomerrel row for customer 0.
        assertEquals("7", query(url, "SELECT COUNT(*) FROM rcsobjectcustomerrel r JOIN rcsmanagedobject m ON m.RCSObjectID = r.RCSObjectID WHERE r.CustomerID=0 AND m.CustomerID=0"));
        // The single joined row shows that the copied file kept its content, its OS 8 and its
        // property pk=pv.
        assertEquals("content,8,pk,pv", query(url, "SELECT f.`File`, o.OSID, p.PropertyKey, p.Value FROM rcsmanagedobject m JOIN `file` f ON f.RCSObjectID = m.RCSObjectID "
                + "JOIN rcsobjectosrel o ON o.RCSObjectID = m.RCSObjectID JOIN rcsmanagedobjectproperty p ON p.RCSObjectID = m.RCSObjectID WHERE m.CustomerID=0"));
        // Sql.query gives an empty string when no row matches, so the old file row 300 was
        // deleted.
        assertEquals("", query(url, "SELECT * FROM `file` WHERE RCSObjectID=300"));
        // Parameter 'target' now refers to an object named file. 'omadm' refers to no object at
        // all, so the LEFT JOIN gives NULL, which is printed as null.
        assertEquals("target,file;omadm,null", query(url, "SELECT p.Name, t.Name FROM servercommand c JOIN rcsmanagedobject m ON m.RCSObjectID = c.ForeignID "
                + "JOIN servercommandparameter p ON p.CommandID = c.CommandID LEFT JOIN rcsmanagedobject t ON t.RCSObjectID = p.NumericValue WHERE m.CustomerID=0 ORDER BY p.Position"));
        assertEquals("p,x", query(url, "SELECT p.Name, p.TextValue FROM clientcommand c JOIN rcsmanagedobject m ON m.RCSObjectID = c.ForeignID "
                + "JOIN clientcommandparameter p ON p.CommandID = c.CommandID WHERE m.CustomerID=0"));
        // The copied task refers to an object named sc, and its TransitionID 5 came out as NULL.
        assertEquals("task,sc,null,k,v", query(url, "SELECT t.Name, u.Name, t.TransitionID, p.PropertyKey, p.Value FROM taskbundletask t "
                + "JOIN rcsmanagedobject m ON m.RCSObjectID = t.ForeignID JOIN rcsmanagedobject u ON u.RCSObjectID = t.RCSObjectID "
                + "JOIN taskbundletaskproperty p ON p.TaskBundleTaskID = t.TaskBundleTaskID WHERE m.CustomerID=0"));
        // COALESCE picks whichever of the three value tables holds a row for each copied object.
        assertEquals("bk,bkv;wm,wmv;wmt,wmtv", query(url, "SELECT m.Name, COALESCE(b.Value, w.Value, t.Value) FROM rcsmanagedobject m "
                + "LEFT JOIN backupconfig b ON b.ForeignID = m.RCSObjectID LEFT JOIN winmobileprofile w ON w.ForeignID = m.RCSObjectID "
                + "LEFT JOIN winmobileprofiletemplate t ON t.ForeignID = m.RCSObjectID WHERE m.CustomerID=0 AND m.Name IN ('bk','wm','wmt') ORDER BY 1"));
        // The file tree of folder 3 was copied under folder 0, using the same backslash naming.
        assertEquals("agent", Files.readString(new File(dir, "home\\RCS\\RCSFiles\\0/agent/a.txt").toPath()));
        // Files that were under customer 0's folder before the run are gone.
        assertFalse(oldMtaFile.exists());
    }
}
