/*
 * Checked failure of a REAP request, with or without an underlying cause.
 */
package com.dalvavio.mobilecontrol.easproxy.adapter;

/**
 * Raised when the REAP servlet cannot be asked or gives no readable answer.
 */
public class REAPAdapterException extends Exception {

    /**
     * Fixed serial version for serialized instances.
     */
    private static final long serialVersionUID = -6083518930218736410L;

    public REAPAdapterException(String message) {
        super(message);
    }

    public REAPAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
