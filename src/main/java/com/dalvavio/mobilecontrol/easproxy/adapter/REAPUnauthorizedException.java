/*
 * Subclass of REAPAdapterException, so a caller that catches only the base type still receives
 * refusals.
 */
package com.dalvavio.mobilecontrol.easproxy.adapter;

/**
 * Raised when the REAP servlet refuses the proxy (HTTP 401 or 403).
 */
public class REAPUnauthorizedException extends REAPAdapterException {

    /**
     * Fixed serial version for serialized instances.
     */
    private static final long serialVersionUID = 4391457705402713862L;

    public REAPUnauthorizedException(String message) {
        super(message);
    }
}
