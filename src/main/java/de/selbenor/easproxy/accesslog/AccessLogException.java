/*
 * Checked failure of writing the access log, always carrying its cause.
 */
package de.selbenor.easproxy.accesslog;

/**
 * Raised when the access log cannot be written.
 */
public class AccessLogException extends Exception
{
    private static final long serialVersionUID = 3866203472390721566L;

    public AccessLogException(final String message, final Throwable e)
    {
        super(message, e);
    }
}
