/*
 * Checks how InstanceConfiguration, built from one parsed instance element and the service
 * element, reads flags and defaults and rejects missing or out-of-range values with a
 * MisconfigurationException. read parses a fixed XML document through Persister in which only part
 * of the instance attributes varies. assertRejected expects the exception message to contain a
 * given phrase.
 */
package com.dalvavio.mobilecontrol.reap.migrator.newconfig.instance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewEASProxyServiceConfiguration;

import de.selbenor.easproxy.config.MisconfigurationException;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class InstanceConfigurationTest {

    /**
     * The fixed attributes give instance id 7 with destination SSL 'yes', verification 'TRUE' and
     * creationTimestamp 9. The service element sets bindSSLEnabled with '1' and leaves both store
     * paths empty, and callers add host, port and URL attributes.
     */
    private static InstanceConfiguration read(String instanceAttributes) throws Exception {
        NewEASProxyServiceConfiguration conf = new Persister().read(NewEASProxyServiceConfiguration.class,
                "<eas-proxy-service><instanceList><instance id=\"7\" accessLogFile=\"a.xml\" accessLogCommitInterval=\"5\" "
                        + "destinationSSLEnabled=\"yes\" responseCodeAccessDenied=\"403\" responseCodeInternalError=\"500\" "
                        + "verificationEnabled=\"TRUE\" remoteEasServletCertPath=\"c.p12\" creationTimestamp=\"9\" "
                        + instanceAttributes + "/></instanceList><serviceConfiguration installationTimestamp=\"1\" "
                        + "bindSSLEnabled=\"1\" sslKeyStorePath=\"\" sslTrustStorePath=\"\"/></eas-proxy-service>");
        // Validation errors surface from this constructor call, which is why assertRejected wraps
        // the whole read.
        return new InstanceConfiguration(conf.getInstanceList().get(0), conf.getServiceConfiguration());
    }

    /**
     * Only MisconfigurationException is caught; any other exception propagates and fails the test.
     */
    private static void assertRejected(String instanceAttributes, String message) throws Exception {
        try {
            read(instanceAttributes);
            fail("accepted " + instanceAttributes);
        } catch (MisconfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void readsFlagsAndDefaultsOfAValidInstance() throws Exception {
        // Flags accept several spellings: 'yes', '1', 'TRUE' and 'true' read as true, and 'no' as
        // false. inboundAuthAvailable is absent and reads as false, while destinationPort 65535 is
        // accepted as the top of the range.
        InstanceConfiguration c = read("bindHost=\"h\" bindPort=\"1\" destinationHost=\"d\" destinationPort=\"65535\" "
                + "remoteEasServletUrl=\"u\" requestDumpEnabled=\"1\" travelerSupportEnabled=\"no\" inboundAuthRequired=\"true\"");
        // Without a name attribute the name becomes id:7.
        assertEquals("id:7", c.getInstanceDefinition().getInstanceName());
        assertTrue(c.isBindSSLEnabled() && c.isDestinationSSLEnabled() && c.isVerificationEnabled() && c.isRequestDumpEnabled());
        assertFalse(c.isTravelerSupportEnabled() || c.isInboundAuthAvailable());
        assertTrue(c.isInboundAuthRequired());
        // The initial keystore password seed is taken from creationTimestamp, 9.
        assertEquals(9, c.getInitialKeystorePwdSeed());
        // Without enabledSSLProtocols the default is TLSv1.2 and TLSv1.3. A given value is
        // trimmed, so ' TLSv1.3 ' becomes TLSv1.3.
        assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.3"}, c.getEnabledSSLProtocols());
        assertArrayEquals(new String[] {"TLSv1.3"}, read("bindHost=\"h\" bindPort=\"1\" destinationHost=\"d\" destinationPort=\"2\" "
                + "remoteEasServletUrl=\"u\" enabledSSLProtocols=\" TLSv1.3 \"").getEnabledSSLProtocols());
    }

    @Test
    public void rejectsMissingOrOutOfRangeValues() throws Exception {
        // Each case breaks one attribute. A blank or an empty host counts as missing, and port
        // 65536 or 0 is out of range.
        String url = "remoteEasServletUrl=\"u\" ";
        assertRejected(url + "bindHost=\" \" bindPort=\"1\" destinationHost=\"d\" destinationPort=\"2\"", "'bindHost' is missing");
        assertRejected(url + "bindHost=\"h\" bindPort=\"65536\" destinationHost=\"d\" destinationPort=\"2\"", "'bindPort' is out of range");
        assertRejected(url + "bindHost=\"h\" bindPort=\"1\" destinationHost=\"\" destinationPort=\"2\"", "'destinationHost' is missing");
        assertRejected(url + "bindHost=\"h\" bindPort=\"1\" destinationHost=\"d\" destinationPort=\"0\"", "'destinationPort' is out of range");
        assertRejected("remoteEasServletUrl=\"\" bindHost=\"h\" bindPort=\"1\" destinationHost=\"d\" destinationPort=\"2\"",
                "'remoteEasServletUrl' is missing");
    }
}
