/*
 * Reports the proxy service's version string.
 */
package de.selbenor.easproxy;

/**
 * Version of the proxy service, as the build gives it.
 */
public final class Version
{
    /**
     * The only value getFullVersion ever returns.
     */
    private static final String VERSION = "1.0.0";

    private Version()
    {
    }

    public static String getFullVersion()
    {
        return VERSION;
    }
}
