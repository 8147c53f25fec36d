/*
 * Checked exception thrown when the id cache can't be built, its list has expired, or the remote
 * server reports the proxy as unauthorized.
 */
package de.selbenor.easproxy;

public class ActiveSyncIdCacheException extends Exception
{
    private static final long serialVersionUID = 7603744168514446209L;

    public ActiveSyncIdCacheException(final String message, final Throwable e)
    {
        super(message, e);
    }

    public ActiveSyncIdCacheException(final String message)
    {
        super(message);
    }

    public ActiveSyncIdCacheException(final Throwable e)
    {
        super(e);
    }

}
