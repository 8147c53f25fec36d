/*
 * Checked exception for a device id that can't be found, with the usual constructors for a
 * message, a cause, both, or neither.
 */
package de.selbenor.easproxy;

public class DeviceIdNotFoundException extends Exception
{
    private static final long serialVersionUID = 1904058018278457749L;

    public DeviceIdNotFoundException()
    {
        super();
    }

    public DeviceIdNotFoundException(final String message, final Throwable e)
    {
        super(message, e);
    }

    public DeviceIdNotFoundException(final String message)
    {
        super(message);
    }

    public DeviceIdNotFoundException(final Throwable e)
    {
        super(e);
    }

}
