/*
 * Loads one proxy instance's settings from the database into typed fields while it is being
 * constructed, then checks them with validate(). Each setting's key suffix is joined to a
 * per-instance prefix and looked up through DatabaseAccess. A missing or blank value falls back to
 * the default from InstanceConfigurationKeys. One private helper per kind of value (string,
 * password, integer, boolean, base64 data) handles conversion and logging. A database failure
 * while loading, or a failed check, reaches the caller as MisconfigurationException from the
 * constructor, so any instance that exists has passed validate(). After that, values are exposed
 * only through getters.
 */
package de.selbenor.easproxy.config.instance;

import de.selbenor.easproxy.config.MisconfigurationException;
import de.selbenor.easproxy.config.service.InstanceDefinition;
import de.selbenor.easproxy.db.DatabaseAccess;
import de.selbenor.easproxy.db.DatabaseAccessException;
import de.selbenor.base64.BASE64Decoder;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the keys interface so that its KEY_ and DEF_ constants can be used unqualified.
 */
public class InstanceConfiguration implements InstanceConfigurationKeys
{
	/**
	 * The spellings that getConfiguredBooleanValue reads as true, compared case-insensitively and
	 * without trimming; any other non-blank value reads as false.
	 */
	public final static String VALUE_TRUE = "true";
	public final static String VALUE_YES = "yes";
	public final static String VALUE_ENABLED = "1";

	private final InstanceDefinition instanceDefinition;

	private final DatabaseAccess databaseAccess;

	/**
	 * Built once from the instance id. For example, id 3 gives "config.eas.3.", so the bindPort
	 * setting is looked up as "config.eas.3.bindPort".
	 */
	private final String instanceKeyPrefix;

	private final Log logger;

	// parameters
	private String bindHost;
	private int bindPort;
	private boolean bindSSLEnabled;

	private String destinationHost;
	private int destinationPort;
	private boolean destinationSSLEnabled;

	private byte[] truststoreBytes;
	private String truststorePassword;

	private byte[] keystoreBytes;
	private String keystorePassword;

	private boolean verificationEnabled;

	private String activeSyncIdResolverProperty;
	private boolean activeSyncIdResolverEnabled;

	private int permissionAllowedCacheTimeout;
	private int permissionDeniedCacheTimeout;

	private String accessLogFile;
	private int responseCodeInternalError;
	private int responseCodeAccessDenied;
	private boolean requestDumpEnabled;
	private int accessLogCommitInterval;

	private boolean travellerSupportEnabled;

	public InstanceConfiguration(InstanceDefinition instanceDefinition, DatabaseAccess databaseAccess)
			throws MisconfigurationException
	{
		this.databaseAccess = databaseAccess;
		this.instanceDefinition = instanceDefinition;

		// The prefix, databaseAccess and logger must all be set before the first getConfigured*
		// call, because every helper uses them. The %d format needs an integral instance id.
		instanceKeyPrefix = String.format(KEY_FMT_PREFIX, instanceDefinition.getInstanceId());
		logger = LogFactory.getLog(getClass());

		try
		{
			accessLogFile = getConfiguredStringValue(KEY_AccessLogFile, DEF_AccessLogFile);
			activeSyncIdResolverEnabled = getConfiguredBooleanValue(KEY_ActiveSyncIdResolverEnabled,
					DEF_ActiveSyncIdResolverEnabled);
			activeSyncIdResolverProperty = getConfiguredStringValue(KEY_ActiveSyncIdResolverProperty,
					DEF_ActiveSyncIdResolverProperty);
			bindHost = getConfiguredStringValue(KEY_BindHost, DEF_BindHost);
			bindPort = getConfiguredIntegerValue(KEY_BindPort, DEF_BindPort);
			bindSSLEnabled = getConfiguredBooleanValue(KEY_BindSSLEnabled, DEF_BindSSLEnabled);
			destinationHost = getConfiguredStringValue(KEY_DestinationHost, DEF_DestinationHost);
			destinationPort = getConfiguredIntegerValue(KEY_DestinationPort, DEF_DestinationPort);
			destinationSSLEnabled = getConfiguredBooleanValue(KEY_DestinationSSLEnabled, DEF_DestinationSSLEnabled);

			// If a store fails to decode, this yields null rather than the default, so either
			// store field may end up null.
			keystoreBytes = getConfiguredBase64Data(KEY_SSLKeyStore, DEF_SSLKeyStore);
			keystorePassword = getConfiguredPasswordValue(KEY_SSLKeyStorePassword, DEF_SSLKeyStorePassword);
			truststoreBytes = getConfiguredBase64Data(KEY_SSLTrustStore, DEF_SSLTrustStore);
			truststorePassword = getConfiguredPasswordValue(KEY_SSLTrustStorePassword, DEF_SSLTrustStorePassword);

			permissionAllowedCacheTimeout = getConfiguredIntegerValue(KEY_PermissionAllowedCacheTimeout,
					DEF_PermissionAllowedCacheTimeout);
			permissionDeniedCacheTimeout = getConfiguredIntegerValue(KEY_PermissionDeniedCacheTimeout,
					DEF_PermissionDeniedCacheTimeout);

			responseCodeAccessDenied = getConfiguredIntegerValue(KEY_ResponseCodeAccessDenied,
					DEF_ResponseCodeAccessDenied);
			responseCodeInternalError = getConfiguredIntegerValue(KEY_ResponseCodeInternalError,
					DEF_ResponseCodeInternalError);
			verificationEnabled = getConfiguredBooleanValue(KEY_VerificationEnabled, DEF_VerificationEnabled);
			requestDumpEnabled = getConfiguredBooleanValue(KEY_RequestDumpEnabled, DEF_RequestDumpEnabled);
			accessLogCommitInterval = getConfiguredIntegerValue(KEY_AccesLogCommitInterval, DEF_AccesLogCommitInterval);

			travellerSupportEnabled = getConfiguredBooleanValue(KEY_TravellerSupportEnabled,
					DEF_TravellerSupportEnabled);
		}
		catch (DatabaseAccessException e)
		{
			// Wraps the first database failure, and construction stops there; settings read before
			// the failure are lost with the unfinished object.
			throw new MisconfigurationException("failed to read configuration from database for instance "
					+ instanceDefinition, e);
		}
		// Runs only after every field is set, so defaults that are not usable, such as bindPort 0
		// or a null destinationHost, are caught here.
		validate();
	}

	public void validate() throws MisconfigurationException
	{
		if (null == bindHost || bindHost.trim().isEmpty())
		{
			throw new MisconfigurationException("required configuration 'bindHost' is missing");
		}

		// Accepts only 1 to 65535. The bindPort default is 0, so it is rejected and bindPort must
		// always be configured.
		if (bindPort <= 0 || bindPort > 0xffff)
		{
			throw new MisconfigurationException(
					"required configuration 'bindPort' is out of range, allowed range is [0..65535] but value is "
							+ bindPort);
		}

		if (null == destinationHost || destinationHost.trim().isEmpty())
		{
			throw new MisconfigurationException("required configuration 'destinationHost' is missing");
		}
		if (destinationPort <= 0 || destinationPort > 0xffff)
		{
			throw new MisconfigurationException(
					"required configuration 'destinationPort' is out of range, allowed range is [0..65535] but value is "
							+ destinationPort);
		}

		// accessLogFile has a null default, so it must come from the database.
		if (null == accessLogFile || accessLogFile.trim().length() < 1)
		{
			throw new MisconfigurationException("required configuration 'accessLogFile' is missing");
		}

		// The property is required only when the resolver is enabled; otherwise a null property
		// passes.
		if (activeSyncIdResolverEnabled
				&& (null == activeSyncIdResolverProperty || activeSyncIdResolverProperty.trim().length() < 1))
		{
			throw new MisconfigurationException("required configuration 'activeSyncIdResolverProperty' is missing");
		}
	}

	public String getBindHost()
	{
		return bindHost;
	}

	public int getBindPort()
	{
		return bindPort;
	}

	public boolean isBindSSLEnabled()
	{
		return bindSSLEnabled;
	}

	public String getDestinationHost()
	{
		return destinationHost;
	}

	public int getDestinationPort()
	{
		return destinationPort;
	}

	public boolean isDestinationSSLEnabled()
	{
		return destinationSSLEnabled;
	}

	public byte[] getTruststoreBytes()
	{
		// Returns the stored array itself, so any change a caller makes to it shows up in later
		// calls.
		return truststoreBytes;
	}

	public String getTruststorePassword()
	{
		return truststorePassword;
	}

	public byte[] getKeystoreBytes()
	{
		// Same as the truststore getter: the field's own array is handed out.
		return keystoreBytes;
	}

	public String getKeystorePassword()
	{
		return keystorePassword;
	}

	public boolean isVerificationEnabled()
	{
		return verificationEnabled;
	}

	public String getActiveSyncIdResolverProperty()
	{
		return activeSyncIdResolverProperty;
	}

	public boolean isActiveSyncIdResolverEnabled()
	{
		return activeSyncIdResolverEnabled;
	}

	public int getPermissionAllowedCacheTimeout()
	{
		return permissionAllowedCacheTimeout;
	}

	public int getPermissionDeniedCacheTimeout()
	{
		return permissionDeniedCacheTimeout;
	}

	public String getAccessLogFile()
	{
		return accessLogFile;
	}

	public int getResponseCodeInternalError()
	{
		return responseCodeInternalError;
	}

	public int getResponseCodeAccessDenied()
	{
		return responseCodeAccessDenied;
	}

	public InstanceDefinition getInstanceDefinition()
	{
		return instanceDefinition;
	}

	public boolean isRequestDumpEnabled()
	{
		return requestDumpEnabled;
	}

	public int getAccessLogCommitInterval()
	{
		return accessLogCommitInterval;
	}

	public boolean isTravellerSupportEnabled()
	{
		return travellerSupportEnabled;
	}

	// private methods
	private String getConfiguredStringValue(String configKey, String defaultConfig) throws DatabaseAccessException
	{
		String configValue = null;

		// Reassigns the parameter to the full prefixed key, so the log lines below show that key.
		configKey = instanceKeyPrefix.concat(configKey);

		configValue = databaseAccess.getConfigurationValue(configKey);
		// A whitespace-only value counts as missing, but a non-blank value is returned untrimmed.
		if ((null == configValue) || (configValue.trim().length() == 0))
		{
			configValue = defaultConfig;
		}

		// the default may be null, which validate() reports later
		if ((null == configValue) || (configValue.length() <= 100))
		{
			logger.info("setting config '" + configKey + "' to '" + configValue + "'");
		}
		else
		{
			// Long values are shortened in the log. For a 150-character value, the log shows
			// characters 0 to 98 and then the last 10, characters 140 to 149.
			logger.info("setting config '" + configKey + "' to (100/" + configValue.length() + " characters) '"
					+ configValue.substring(0, 99) + "' ..... (last 10 characters '"
					+ configValue.substring(configValue.length() - 10) + "')");
		}
		return configValue;
	}

	private String getConfiguredPasswordValue(String configKey, String defaultConfig) throws DatabaseAccessException
	{
		String configValue = null;

		configKey = instanceKeyPrefix.concat(configKey);

		configValue = databaseAccess.getConfigurationValue(configKey);
		if ((null == configValue) || (configValue.trim().length() == 0))
		{
			configValue = defaultConfig;
		}

		// Logs only a mask, so neither a stored password nor a default one is written to the log.
		logger.info("setting config '" + configKey + "' to '*****'");
		return configValue;
	}

	private int getConfiguredIntegerValue(String configKey, int defaultConfig) throws DatabaseAccessException
	{
		String configStringValue = null;
		Integer configIntegerValue = null;

		configKey = instanceKeyPrefix.concat(configKey);

		configStringValue = databaseAccess.getConfigurationValue(configKey);
		if ((null == configStringValue) || (configStringValue.trim().length() == 0))
		{
			configIntegerValue = defaultConfig;
		}
		else
		{
			try
			{
				// The string is not trimmed, so " 8080" throws here and falls back to the default.
				// The same happens with "abc" or with a number beyond the int range.
				configIntegerValue = new Integer(configStringValue);
			}
			catch (final NumberFormatException e)
			{
				logger.error("could convert string to integer, using default value", e);
				configIntegerValue = defaultConfig;
			}
		}

		logger.info("setting config '" + configKey + "' to '" + configIntegerValue + "'");
		return configIntegerValue;
	}

	private boolean getConfiguredBooleanValue(String configKey, boolean defaultConfig) throws DatabaseAccessException
	{
		String configStringValue = null;
		Boolean configBooleanValue = null;

		configKey = instanceKeyPrefix.concat(configKey);

		configStringValue = databaseAccess.getConfigurationValue(configKey);
		if ((null == configStringValue) || (configStringValue.trim().length() == 0))
		{
			configBooleanValue = defaultConfig;
		}
		else
		{
			// The default applies only when the value is blank. A stored "on" or "false" both give
			// false, even when the default is true.
			configBooleanValue = VALUE_ENABLED.equalsIgnoreCase(configStringValue)
					|| VALUE_TRUE.equalsIgnoreCase(configStringValue) || VALUE_YES.equalsIgnoreCase(configStringValue);
		}

		logger.info("setting config '" + configKey + "' to '" + configBooleanValue + "'");
		return configBooleanValue;
	}

	private byte[] getConfiguredBase64Data(String configKey, byte[] defaultConfig) throws DatabaseAccessException
	{
		String configStringValue = null;
		byte[] configDataValue = null;

		configKey = instanceKeyPrefix.concat(configKey);

		configStringValue = databaseAccess.getConfigurationValue(configKey);
		if ((null == configStringValue) || (configStringValue.trim().length() == 0))
		{
			configDataValue = defaultConfig;
		}
		else
		{
			try
			{
				BASE64Decoder decoder = new BASE64Decoder();

				configDataValue = decoder.decodeBuffer(configStringValue);
			}
			catch (final IOException e)
			{
				// Returns null instead of the default, and skips the info log below.
				logger.warn(String.format("failed to decode base64 encoded config parameter '%s' : %s", configKey,
						e.getMessage()));
				return null;
			}
		}

		// Concatenating a byte[] logs its type and identity hash, not the data it holds.
		logger.info("setting config '" + configKey + "' to '" + configDataValue + "'");

		return configDataValue;
	}
}
