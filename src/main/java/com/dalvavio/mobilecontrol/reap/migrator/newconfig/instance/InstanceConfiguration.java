/*
 * Turns one parsed instance definition plus the shared service configuration into a typed, checked
 * set of proxy settings. The constructor copies hosts, ports, response codes and paths straight
 * across. It turns each flag string into a boolean with parseStringToBoolean and splits the
 * protocol list into an array. It then runs validate, so any object that exists has already passed
 * those checks. The bind SSL flag is the one value taken from the service configuration, and there
 * are no setters, so nothing changes after construction.
 */
package com.dalvavio.mobilecontrol.reap.migrator.newconfig.instance;

import de.selbenor.easproxy.config.MisconfigurationException;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewInstanceDefinition;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewServiceConfiguration;

public class InstanceConfiguration {

    private final NewInstanceDefinition instanceDefinition;

    private String bindHost;
    private int bindPort;
    private boolean bindSSLEnabled;
    private String destinationHost;
    private int destinationPort;
    private boolean destinationSSLEnabled;
    private boolean verificationEnabled;
    private String accessLogFile;
    private int responseCodeInternalError;
    private int responseCodeAccessDenied;
    private boolean requestDumpEnabled;
    private int accessLogCommitInterval;
    private boolean travelerSupportEnabled;
    private String remoteEasServletUrl;
    private String remoteEasServletCertPath;

    /**
     * Seed for the keystore password, filled from the instance's creation timestamp rather than
     * from any password attribute.
     */
    private long initialKeystorePwdSeed;

    /**
     * Protocol names already split and trimmed; never null after construction, because blank input
     * falls back to DEFAULT_SSL_PROTOCOLS.
     */
    private String[] enabledSSLProtocols;
    private boolean inboundAuthAvailable;
    private boolean inboundAuthRequired;

    /**
     * Spellings that parseStringToBoolean accepts as true: VALUE_ENABLED must match exactly, the
     * other two in any letter case.
     */
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_YES = "yes";
    public static final String VALUE_ENABLED = "1";
    /**
     * Comma-separated so it goes through the same split as a configured value, giving two entries.
     */
    public static final String DEFAULT_SSL_PROTOCOLS = "TLSv1.2,TLSv1.3";

    public InstanceConfiguration(final NewInstanceDefinition
                                             instanceDefinition,
                                 final NewServiceConfiguration serviceConfiguration)
            throws MisconfigurationException {

        this.instanceDefinition = instanceDefinition;

        this.accessLogFile = instanceDefinition.getAccessLogFile();
        this.bindHost = instanceDefinition.getBindHost();
        this.bindPort = instanceDefinition.getBindPort();
        // Taken from the service-wide settings, not the instance, so every instance built with the
        // same service configuration gets the same bind SSL setting.
        this.bindSSLEnabled = parseStringToBoolean(serviceConfiguration
                .getBindSSLEnabled());

        this.destinationHost = instanceDefinition.getDestinationHost();
        this.destinationPort = instanceDefinition.getDestinationPort();
        this.destinationSSLEnabled = parseStringToBoolean(instanceDefinition
                .getDestinationSSLEnabled());

        this.responseCodeAccessDenied = instanceDefinition
                .getResponseCodeAccessDenied();
        this.responseCodeInternalError = instanceDefinition
                .getResponseCodeInternalError();
        this.verificationEnabled = parseStringToBoolean(instanceDefinition
                .getVerificationEnabled());

        this.requestDumpEnabled = parseStringToBoolean(instanceDefinition
                .getRequestDumpEnabled());

        this.accessLogCommitInterval = instanceDefinition
                .getAccessLogCommitInterval();

        this.travelerSupportEnabled = parseStringToBoolean(instanceDefinition
                .getTravelerSupportEnabled());

        this.remoteEasServletCertPath = instanceDefinition
                .getRemoteEasServletCertPath();
        this.remoteEasServletUrl = instanceDefinition.getRemoteEasServletUrl();

        // The creation timestamp becomes the keystore password seed.
        this.initialKeystorePwdSeed = instanceDefinition.getCreationTimestamp();

        String protocols = instanceDefinition.getEnabledSSLProtocols();
        // Null, empty and whitespace-only values all fall back to the default list.
        if (protocols == null || protocols.trim().isEmpty())
            protocols = DEFAULT_SSL_PROTOCOLS;
        // Trims the ends, then splits on commas together with any whitespace around them, so "
        // TLSv1.2 , TLSv1.3 " becomes ["TLSv1.2", "TLSv1.3"]; a trailing comma adds no empty entry
        // because String.split drops trailing empty strings.
        this.enabledSSLProtocols = protocols.trim().split("\\s*,\\s*");
        this.inboundAuthAvailable = parseStringToBoolean(instanceDefinition
                .getInboundAuthAvailable());
        this.inboundAuthRequired = parseStringToBoolean(instanceDefinition
                .getInboundAuthRequired());


        // Runs last so every field is already set; a failed check throws MisconfigurationException
        // out of the constructor, and no object is produced.
        validate();
    }

    /**
     * Checks run in a fixed order and throw on the first failure, so a configuration with several
     * problems reports only one per attempt. Flags, response codes, the commit interval and the
     * protocol list are not checked here.
     */
    public void validate() throws MisconfigurationException {
        if (bindHost == null || bindHost.trim().isEmpty())
            throw new MisconfigurationException(
                    "required configuration 'bindHost' is missing");

        // Accepts only 1 through 65535; for example, both 0 and 65536 throw.
        if (bindPort <= 0 || bindPort > 65535)
            throw new MisconfigurationException(
                    "required configuration 'bindPort' is out of range, allowed range is [0..65535] but value is "
                            + bindPort);

        if (destinationHost == null || destinationHost.trim().isEmpty())
            throw new MisconfigurationException(
                    "required configuration 'destinationHost' is missing");

        if (destinationPort <= 0 || destinationPort > 65535)
            throw new MisconfigurationException(
                    "required configuration 'destinationPort' is out of range, allowed range is [0..65535] but value is "
                            + destinationPort);

        // A value made only of spaces trims to length 0 and counts as missing.
        if (accessLogFile == null || accessLogFile.trim().length() < 1)
            throw new MisconfigurationException(
                    "required configuration 'accessLogFile' is missing");

        if ((remoteEasServletCertPath == null || remoteEasServletCertPath.isEmpty())) {
            throw new MisconfigurationException(
                    "required configuration 'remoteEasServletCertPath' is missing");
        }

        if ((remoteEasServletUrl == null || remoteEasServletUrl.isEmpty())) {
            throw new MisconfigurationException(
                    "required configuration 'remoteEasServletUrl' is missing");
        }
    }

    /**
     * Null gives false, because the constants are the receivers of equals. "1" must match exactly,
     * while "true" and "yes" match in any case, so "YES" gives true. Anything else gives false,
     * including "on" and " yes" with padding, since nothing is trimmed.
     */
    public static boolean parseStringToBoolean(final String stringValue) {
        boolean result = false;

        result |= VALUE_ENABLED.equals(stringValue);
        result |= VALUE_TRUE.equalsIgnoreCase(stringValue);
        result |= VALUE_YES.equalsIgnoreCase(stringValue);

        return result;
    }

    public String getBindHost() {
        return bindHost;
    }

    public int getBindPort() {
        return bindPort;
    }

    public boolean isBindSSLEnabled() {
        return bindSSLEnabled;
    }

    public String getDestinationHost() {
        return destinationHost;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public boolean isDestinationSSLEnabled() {
        return destinationSSLEnabled;
    }

    public boolean isVerificationEnabled() {
        return verificationEnabled;
    }

    public String getAccessLogFile() {
        return accessLogFile;
    }

    public int getResponseCodeInternalError() {
        return responseCodeInternalError;
    }

    public int getResponseCodeAccessDenied() {
        return responseCodeAccessDenied;
    }

    public NewInstanceDefinition getInstanceDefinition() {
        return instanceDefinition;
    }

    public boolean isRequestDumpEnabled() {
        return requestDumpEnabled;
    }

    public int getAccessLogCommitInterval() {
        return accessLogCommitInterval;
    }

    public boolean isTravelerSupportEnabled() {
        return travelerSupportEnabled;
    }

    public String getRemoteEasServletUrl() {
        return remoteEasServletUrl;
    }

    public String getRemoteEasServletCertPath() {
        return remoteEasServletCertPath;
    }

    public long getInitialKeystorePwdSeed() {
        return initialKeystorePwdSeed;
    }

    public String[] getEnabledSSLProtocols() {
        return enabledSSLProtocols;
    }

    public boolean isInboundAuthAvailable() {
        return inboundAuthAvailable;
    }

    public boolean isInboundAuthRequired() {
        return inboundAuthRequired;
    }

}
