/*
 * Names the per-instance database settings that InstanceConfiguration reads. Each KEY_ suffix is
 * appended to KEY_FMT_PREFIX, filled in with the instance id, and the matching DEF_ constant is
 * used when the stored value is missing or blank.
 */
package de.selbenor.easproxy.config.instance;

/**
 * constants for the instance specific configuration from the database
 * 
 * <li>constants are prefixed with KEY_FMT_PREFIX in final config key value
 * <li>KEY_* are config key suffixes per setting
 * <li>DEF_* are default constants of the casted java type
 */
public interface InstanceConfigurationKeys
{

	/**
	 * For example, instance id 7 gives "config.eas.7.", so the destination host is read from
	 * "config.eas.7.destinationHost".
	 */
	public static final String KEY_FMT_PREFIX = "config.eas.%d.";

	public static final String KEY_AccessLogFile = "accessLogFile";
	/**
	 * A null default keeps the setting required, because validate() rejects a missing
	 * accessLogFile. The same holds for destinationHost, and for activeSyncIdResolverProperty when
	 * the resolver is enabled.
	 */
	public static final String DEF_AccessLogFile = null;

	public static final String KEY_ActiveSyncIdResolverEnabled = "activeSyncIdResolverEnabled";
	public static final boolean DEF_ActiveSyncIdResolverEnabled = false;

	public static final String KEY_ActiveSyncIdResolverProperty = "activeSyncIdResolverProperty";
	public static final String DEF_ActiveSyncIdResolverProperty = null;

	public static final String KEY_BindHost = "bindHost";
	public static final String DEF_BindHost = "0.0.0.0";

	public static final String KEY_BindPort = "bindPort";
	/**
	 * 0 fails validate()'s port range check, so every instance must configure bindPort.
	 */
	public static final int DEF_BindPort = 0;

	public static final String KEY_BindSSLEnabled = "bindSSLEnabled";
	public static final boolean DEF_BindSSLEnabled = false;

	public static final String KEY_DestinationHost = "destinationHost";
	public static final String DEF_DestinationHost = null;

	public static final String KEY_DestinationPort = "destinationPort";
	public static final int DEF_DestinationPort = 443;

	public static final String KEY_DestinationSSLEnabled = "destinationSSLEnabled";
	public static final boolean DEF_DestinationSSLEnabled = true;

	public static final String KEY_SSLKeyStore = "sslKeyStore";
	/**
	 * With no configured store the field stays null, while the store passwords below default to an
	 * empty string, not null.
	 */
	public static final byte[] DEF_SSLKeyStore = null;

	public static final String KEY_SSLKeyStorePassword = "sslKeyStorePassword";
	public static final String DEF_SSLKeyStorePassword = "";

	public static final String KEY_SSLTrustStore = "sslTrustStore";
	public static final byte[] DEF_SSLTrustStore = null;

	public static final String KEY_SSLTrustStorePassword = "sslTrustStorePassword";
	public static final String DEF_SSLTrustStorePassword = "";

	public static final String KEY_PermissionAllowedCacheTimeout = "permissionAllowedCacheTimeout";
	/**
	 * Evaluates to 600; the denied timeout below evaluates to 30.
	 */
	public static final int DEF_PermissionAllowedCacheTimeout = 3600 / 6;

	public static final String KEY_PermissionDeniedCacheTimeout = "permissionDeniedCacheTimeout";
	public static final int DEF_PermissionDeniedCacheTimeout = 3600 / 120;

	public static final String KEY_ResponseCodeAccessDenied = "responseCodeAccessDenied";
	/**
	 * These defaults are the HTTP status codes 403 Forbidden and 500 Internal Server Error.
	 */
	public static final int DEF_ResponseCodeAccessDenied = 403;

	public static final String KEY_ResponseCodeInternalError = "responseCodeInternalError";
	public static final int DEF_ResponseCodeInternalError = 500;

	public static final String KEY_VerificationEnabled = "verificationEnabled";
	public static final boolean DEF_VerificationEnabled = true;

	public static final String KEY_RequestDumpEnabled = "requestDumpEnabled";
	public static final boolean DEF_RequestDumpEnabled = false;

	/**
	 * The stored key must match this spelling exactly, with a single s in "acces".
	 */
	public static final String KEY_AccesLogCommitInterval = "accesLogCommitInterval";
	public static final int DEF_AccesLogCommitInterval = 5;

	public static final String KEY_TravellerSupportEnabled = "travellerSupportEnabled";
	public static final boolean DEF_TravellerSupportEnabled = false;
}
