/*
 * Checked failure of a database operation, always carrying its cause.
 */
package de.selbenor.easproxy.db;

/**
 * Raised by DatabaseAccess when a statement or the connection fails.
 */
public class DatabaseAccessException extends Exception {

    private static final long serialVersionUID = 2417963254809160934L;

    public DatabaseAccessException(final String message, final Throwable e) {
        super(message, e);
    }
}
