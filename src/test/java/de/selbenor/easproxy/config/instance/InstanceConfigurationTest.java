/*
 * Checks InstanceConfiguration against a fresh database whose mdm_system rows are keyed
 * config.eas.<id>.<setting>. Instance 3 must be read with its defaults filled in, and instance 4,
 * which lacks destinationHost, must be rejected with MisconfigurationException. The service
 * configuration is parsed from inline XML so that its databaseConnection points at that database.
 */
package de.selbenor.easproxy.config.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.selbenor.easproxy.config.EncryptedValue;
import de.selbenor.easproxy.config.MisconfigurationException;
import de.selbenor.easproxy.config.service.EASProxyServiceConfiguration;
import de.selbenor.easproxy.db.DatabaseAccess;
import de.selbenor.testsupport.MariaDb;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** The older, database-backed instance settings that REAPMigrator converts. */
public class InstanceConfigurationTest {

    @Test
    public void readsSettingsWithTheirDefaultsAndRejectsAMissingRequiredOne() throws Exception {
        String url = MariaDb.createDatabase();
        // Some values are padded with spaces and one uses YES instead of true. Instance 4 gets
        // only bindPort and accessLogFile.
        MariaDb.execute(url, "INSERT INTO mdm_system (ParamKey, Value) VALUES ('config.eas.3.bindPort','8080'),"
                + "('config.eas.3.destinationHost','mail'),('config.eas.3.accessLogFile','a.xml'),('config.eas.3.destinationPort','25 '),"
                + "('config.eas.3.verificationEnabled',' true'),('config.eas.3.travellerSupportEnabled','YES'),"
                + "('config.eas.4.bindPort','8081'),('config.eas.4.accessLogFile','b.xml')");
        // databaseName is the JDBC URL cut off at its '?' query part, and the password is stored
        // in the form EncryptedValue.encryptValue produces.
        EASProxyServiceConfiguration conf = new Persister().read(EASProxyServiceConfiguration.class,
                "<eas-proxy-service><databaseConnection databaseDriverClassName=\"com.mysql.jdbc.Driver\" databaseName=\""
                        + url.substring(0, url.indexOf('?')) + "\" username=\"" + MariaDb.USER + "\" password=\""
                        + EncryptedValue.encryptValue(MariaDb.PASSWORD) + "\"/><instanceList><instance id=\"3\"/><instance id=\"4\" name=\"four\"/>"
                        + "</instanceList></eas-proxy-service>");
        DatabaseAccess db = new DatabaseAccess(conf.getDatabaseConnection());

        InstanceConfiguration c = new InstanceConfiguration(conf.getInstanceList().get(0), db);
        assertEquals("id:3,0.0.0.0,8080,mail,443,true,false,true,403,500,5", c.getInstanceDefinition().getInstanceName() + ","
                + c.getBindHost() + "," + c.getBindPort() + "," + c.getDestinationHost() + "," + c.getDestinationPort() + ","
                + c.isDestinationSSLEnabled() + "," + c.isVerificationEnabled() + "," + c.isTravellerSupportEnabled() + ","
                + c.getResponseCodeAccessDenied() + "," + c.getResponseCodeInternalError() + "," + c.getAccessLogCommitInterval());
        try {
            // Construction itself must fail, and the message check pins the name of the missing
            // key.
            new InstanceConfiguration(conf.getInstanceList().get(1), db);
            fail("an instance without destinationHost was accepted");
        } catch (MisconfigurationException e) {
            assertTrue(e.getMessage().contains("'destinationHost' is missing"));
        }
    }
}
