/*
 * Result values of the per-request permission check.
 */
package de.selbenor.easproxy;

/**
 * Outcome of the permission check for one request.
 */
public enum TrafficPermission
{
    TrafficAllowed, TrafficDenied, UnknownActiveSyncId, InternalError
}
