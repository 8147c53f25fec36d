/*
 * Checked error for an unusable instance configuration, with or without a cause.
 */
package de.selbenor.easproxy.config;

/**
 * Raised when an instance configuration is missing a required value or holds an invalid one.
 */
public class MisconfigurationException extends Exception
{
	private static final long serialVersionUID = 5026497261183940715L;

	public MisconfigurationException(final String message)
	{
		super(message);
	}

	public MisconfigurationException(final String message, final Throwable e)
	{
		super(message, e);
	}
}
