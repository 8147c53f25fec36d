/*
 * Holds the service-wide settings read from the serviceConfiguration element: keystore and trust
 * store paths, their optional passwords, the installation timestamp and the bind SSL flag. Both
 * passwords and the inbound trust store path stay null when their attributes are absent.
 * InstanceConfiguration reads bindSSLEnabled and gives its value to every instance.
 */
package com.dalvavio.mobilecontrol.reap.migrator.newconfig.service;

import org.simpleframework.xml.Attribute;

public class NewServiceConfiguration {

    @Attribute(name = "installationTimestamp")
    public long installationTimestamp;

    @Attribute(name = "sslKeyStorePassword", required = false)
    public String sslKeyStorePassword;

    @Attribute(name = "sslTrustStorePassword", required = false)
    public String sslTrustStorePassword;

    @Attribute(name = "sslKeyStorePath")
    public String sslKeyStorePath;

    @Attribute(name = "sslTrustStorePath")
    public String sslTrustStorePath;

    /**
     * Optional trust store of the client certificates that inbound authentication accepts. It is
     * opened with sslTrustStorePassword.
     */
    @Attribute(name = "sslInboundTrustStorePath", required = false)
    public String sslInboundTrustStorePath;

    /**
     * Raw flag text, parsed with parseStringToBoolean; "1", or "true" or "yes" in any case, turns
     * bind SSL on for all instances.
     */
    @Attribute(name = "bindSSLEnabled")
    public String bindSSLEnabled;

    public NewServiceConfiguration() {
        super();
    }

    public long getInstallationTimestamp() {
        return installationTimestamp;
    }

    public String getSslKeyStorePassword() {
        return sslKeyStorePassword;
    }

    public String getSslTrustStorePassword() {
        return sslTrustStorePassword;
    }

    public String getSslKeyStorePath() {
        return sslKeyStorePath;
    }

    public String getSslTrustStorePath() {
        return sslTrustStorePath;
    }

    public String getSslInboundTrustStorePath() {
        return sslInboundTrustStorePath;
    }

    public String getBindSSLEnabled() {
        return bindSSLEnabled;
    }


}
