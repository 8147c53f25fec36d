/*
 * One device's last access as an XML element, with all six values held as optional string
 * attributes. XmlAccessLog keys nodes by getDeviceId and writes them through Simple XML, which
 * reads and writes these fields directly.
 */
package de.selbenor.easproxy.accesslog;

import org.simpleframework.xml.Attribute;

/**
 * One device's last access: who, when, the permission it got and why it was refused.
 */
public class AccessNode
{
    /**
     * Every attribute is optional, so a node missing any value can still be read.
     */
    @Attribute(name = "deviceId", required = false)
    private String deviceId;
    @Attribute(name = "userName", required = false)
    private String userName;
    @Attribute(name = "date", required = false)
    private String date;
    @Attribute(name = "trafficPermission", required = false)
    private String trafficPermission;
    @Attribute(name = "denialReason", required = false)
    private String denialReason;
    @Attribute(name = "errorMessage", required = false)
    private String errorMessage;

    /**
     * The no-argument constructor lets Simple XML create nodes when reading a log.
     */
    public AccessNode()
    {
    }

    /**
     * The date and the permission arrive as ready-made strings; this class does no formatting of
     * them.
     */
    public AccessNode(final String deviceId, final String userName, final String date, final String trafficPermission,
            final String denialReason, final String errorMessage)
    {
        this.deviceId = deviceId;
        this.userName = userName;
        this.date = date;
        this.trafficPermission = trafficPermission;
        this.denialReason = denialReason;
        this.errorMessage = errorMessage;
    }

    /**
     * Used as the map key in XmlAccessLog, so it decides which node replaces which.
     */
    public String getDeviceId()
    {
        return deviceId;
    }

    @Override
    public String toString()
    {
        // Null fields are printed as "null".
        return String.format("[deviceId:%s, userName:%s, date:%s, trafficPermission:%s, denialReason:%s, errorMessage:%s]",
                deviceId, userName, date, trafficPermission, denialReason, errorMessage);
    }
}
