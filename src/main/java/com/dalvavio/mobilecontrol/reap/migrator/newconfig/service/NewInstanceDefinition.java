/*
 * Maps the attributes of one instance element of the configuration XML onto public fields through
 * Simple XML annotations. Attributes marked required = false stay null when absent; the framework
 * rejects an element that lacks any of the others. Flag values stay raw strings here;
 * InstanceConfiguration turns them into booleans and checks hosts, ports and paths. After reading,
 * the framework calls commit, which gives an instance without a usable name one built from its id.
 */
package com.dalvavio.mobilecontrol.reap.migrator.newconfig.service;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.core.Commit;

public class NewInstanceDefinition {

    /**
     * Feeds the default name built in commit and is always printed by toString.
     */
    @Attribute(name = "id")
    public int instanceId;

    /**
     * Optional in the XML, but after commit it is never null or blank.
     */
    @Attribute(name = "name", required = false)
    public String instanceName;

    @Attribute(name = "accessLogFile")
    public String accessLogFile;

    @Attribute(name = "bindHost")
    public String bindHost;

    @Attribute(name = "bindPort")
    public int bindPort;

    @Attribute(name = "destinationHost")
    public String destinationHost;

    @Attribute(name = "destinationPort")
    public int destinationPort;

    /**
     * Kept as text: "1", or "true" or "yes" in any case, enables it once InstanceConfiguration
     * parses it; any other text disables it.
     */
    @Attribute(name = "destinationSSLEnabled")
    public String destinationSSLEnabled;

    /**
     * Response codes pass through to InstanceConfiguration without any range check.
     */
    @Attribute(name = "responseCodeAccessDenied")
    public int responseCodeAccessDenied;

    @Attribute(name = "responseCodeInternalError")
    public int responseCodeInternalError;

    @Attribute(name = "verificationEnabled")
    public String verificationEnabled;

    /**
     * Optional flag: when the attribute is absent the field stays null, which parseStringToBoolean
     * reads as false.
     */
    @Attribute(name = "requestDumpEnabled", required = false)
    public String requestDumpEnabled;

    @Attribute(name = "travelerSupportEnabled", required = false)
    public String travelerSupportEnabled;

    /**
     * Optional comma-separated list of the SSL protocols enabled for inbound SSL.
     */
    @Attribute(name = "enabledSSLProtocols", required = false)
    public String enabledSSLProtocols;

    /**
     * Both inbound-auth flags are optional and default to false by the same null rule; nothing
     * here relates one to the other.
     */
    @Attribute(name = "inboundAuthAvailable", required = false)
    public String inboundAuthAvailable;

    @Attribute(name = "inboundAuthRequired", required = false)
    public String inboundAuthRequired;

    @Attribute(name = "remoteEasServletUrl")
    public String remoteEasServletUrl;

    @Attribute(name = "remoteEasServletCertPath")
    public String remoteEasServletCertPath;

    /**
     * Copied as read; no check on its value here or in InstanceConfiguration.
     */
    @Attribute(name = "accessLogCommitInterval")
    public int accessLogCommitInterval;

    /**
     * InstanceConfiguration uses this value as the initial keystore password seed.
     */
    @Attribute(name = "creationTimestamp")
    public long creationTimestamp;


    @Commit
    protected void commit() {
        if (this.instanceName == null || this.instanceName.trim().isEmpty())
            this.instanceName = "id:" + this.instanceId;
    }

    public String getAccessLogFile() {
        return accessLogFile;
    }

    public String getBindHost() {
        return bindHost;
    }

    public int getBindPort() {
        return bindPort;
    }

    public String getDestinationHost() {
        return destinationHost;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public String getDestinationSSLEnabled() {
        return destinationSSLEnabled;
    }

    public int getResponseCodeAccessDenied() {
        return responseCodeAccessDenied;
    }

    public int getResponseCodeInternalError() {
        return responseCodeInternalError;
    }

    public String getVerificationEnabled() {
        return verificationEnabled;
    }

    public String getRequestDumpEnabled() {
        return requestDumpEnabled;
    }

    public String getTravelerSupportEnabled() {
        return travelerSupportEnabled;
    }

    public String getEnabledSSLProtocols() {
        return enabledSSLProtocols;
    }

    public String getInboundAuthAvailable() {
        return inboundAuthAvailable;
    }

    public String getInboundAuthRequired() {
        return inboundAuthRequired;
    }

    public String getRemoteEasServletUrl() {
        return remoteEasServletUrl;
    }

    public String getRemoteEasServletCertPath() {
        return remoteEasServletCertPath;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public int getAccessLogCommitInterval() {
        return accessLogCommitInterval;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("InstanceDefinition [");
        builder.append("instanceId=");
        builder.append(instanceId);
        builder.append(", ");
        if (instanceName != null) {
            builder.append("instanceName=");
            builder.append(instanceName);
            builder.append(", ");
        }
        if (accessLogFile != null) {
            builder.append("accessLogFile=");
            builder.append(accessLogFile);
            builder.append(", ");
        }
        if (bindHost != null) {
            builder.append("bindHost=");
            builder.append(bindHost);
            builder.append(", ");
        }
        builder.append("bindPort=");
        builder.append(bindPort);
        builder.append(", ");
        if (destinationHost != null) {
            builder.append("destinationHost=");
            builder.append(destinationHost);
            builder.append(", ");
        }
        builder.append("destinationPort=");
        builder.append(destinationPort);
        builder.append(", destinationSSLEnabled=");
        builder.append(destinationSSLEnabled);
        builder.append(", ");
        builder.append("responseCodeAccessDenied=");
        builder.append(responseCodeAccessDenied);
        builder.append(", creationTimestamp=");
        builder.append(creationTimestamp);
        builder.append(", responseCodeInternalError=");
        builder.append(responseCodeInternalError);
        builder.append(", verificationEnabled=");
        builder.append(verificationEnabled);
        builder.append(", travelerSupportEnabled=");
        builder.append(travelerSupportEnabled);
        builder.append(", ");
        if (remoteEasServletUrl != null) {
            builder.append("remoteEasServletUrl=");
            builder.append(remoteEasServletUrl);
            builder.append(", ");
        }
        if (remoteEasServletCertPath != null) {
            builder.append("remoteEasServletCertPath=");
            builder.append(remoteEasServletCertPath);
        }
        builder.append("]");
        return builder.toString();
    }

}
