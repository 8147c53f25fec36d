/*
 * Holds one device id together with whether it is allowed and the epoch millisecond time after
 * which that verdict counts as expired; nothing changes it after construction.
 */
package de.selbenor.easproxy;

public final class DeviceIdCachingObject
{
    private long expirationDate;
    private boolean allowed;
    private String deviceId;

    public DeviceIdCachingObject(final String deviceId, final boolean allowed, final long expirationDate)
    {
        this.deviceId = deviceId;
        this.allowed = allowed;
        this.expirationDate = expirationDate;
    }

    /**
     * Strict comparison: at exactly expirationDate the entry still counts as valid.
     */
    public boolean isExpired()
    {
        return System.currentTimeMillis() > expirationDate;
    }

    public boolean isAllowed()
    {
        return allowed;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public long getExpirationDate()
    {
        return expirationDate;
    }
}
