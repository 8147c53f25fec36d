/*
 * Builds the inbound and outbound TLS contexts of a proxy instance from paths and encrypted
 * passwords in the service configuration. Both contexts pass through createContext, which adds
 * trust managers only when a trust store path is set. Every password goes through decrypt, which
 * needs the configuration's installation timestamp as its key seed.
 */
package de.selbenor.easproxy;

import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewServiceConfiguration;

import de.selbenor.easproxy.util.ConfigEncrypter;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.openssl.EncryptionException;

/**
 * Builds the SSL contexts of an instance from the service's key and trust stores. Their passwords
 * are held in the configuration encrypted with the service's installationTimestamp.
 */
public class SslContextFactory
{
    /**
     * Read once from the context; later changes to the context's configuration are not picked up.
     */
    private final NewServiceConfiguration serviceConfiguration;

    public SslContextFactory(final EASProxyInstanceContext context)
    {
        this.serviceConfiguration = context.getServiceConfiguration();
    }

    /**
     * Inbound SSL: the key from sslKeyStorePath, the trust from sslInboundTrustStorePath, which
     * client authentication needs.
     */
    public SSLContext createServerContext() throws NoSuchAlgorithmException, KeyManagementException
    {
        try
        {
            // The same decrypted password opens the key store and unlocks its keys, so both must
            // have been set to one password.
            final char[] password = decrypt(serviceConfiguration.getSslKeyStorePassword());
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // KeyStore.getInstance(File, char[]) detects the store type from the file's content.
            kmf.init(KeyStore.getInstance(new File(serviceConfiguration.getSslKeyStorePath()), password), password);
            return createContext(kmf.getKeyManagers(), serviceConfiguration.getSslInboundTrustStorePath());
        } catch (final KeyManagementException e)
        {
            throw e;
        } catch (final Exception e)
        {
            // Any other failure, such as a missing file or an undecryptable password, is reported
            // as KeyManagementException.
            throw new KeyManagementException("could not create server ssl context: " + e.getMessage(), e);
        }
    }

    /**
     * Outbound SSL to the destination and to the REAP servlet: the trust from sslTrustStorePath,
     * the JVM's default trust when none is set.
     */
    public SSLContext createClientContext() throws NoSuchAlgorithmException, KeyManagementException
    {
        // Null key managers mean no client certificate is offered on outbound connections.
        return createContext(null, serviceConfiguration.getSslTrustStorePath());
    }

    private SSLContext createContext(final KeyManager[] keyManagers, final String trustStorePath)
            throws NoSuchAlgorithmException, KeyManagementException
    {
        TrustManager[] trustManagers = null;
        // A null or empty path leaves trustManagers null, and SSLContext.init then uses the
        // default trust managers.
        if (trustStorePath != null && !trustStorePath.isEmpty())
        {
            try
            {
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(KeyStore.getInstance(new File(trustStorePath),
                        decrypt(serviceConfiguration.getSslTrustStorePassword())));
                trustManagers = tmf.getTrustManagers();
            } catch (final Exception e)
            {
                throw new KeyManagementException("could not read trust store " + trustStorePath + ": " + e.getMessage(), e);
            }
        }
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the default source of randomness.
        sslContext.init(keyManagers, trustManagers, null);
        return sslContext;
    }

    /**
     * An empty or missing value gives an empty password rather than a decryption error; anything
     * else must have been encrypted with the same installation timestamp.
     */
    private char[] decrypt(final String encryptedPassword) throws EncryptionException
    {
        if (encryptedPassword == null || encryptedPassword.isEmpty())
        {
            return new char[0];
        }
        return ConfigEncrypter.decryptKeystorePwd(encryptedPassword, serviceConfiguration.getInstallationTimestamp())
                .toCharArray();
    }
}
