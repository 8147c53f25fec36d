/*
 * Derives passwords and AES keys from a numeric seed with java.util.Random, and encrypts and
 * decrypts strings with AES in CBC mode with a fixed IV. The same seed always yields the same
 * password or key, so decryptKeystorePwd only restores what encryptKeystorePwd produced with an
 * equal seed.
 */
package de.selbenor.easproxy.util;

import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.openssl.EncryptionException;

/**
 * Passwords of the proxy's keystores: the instance keystore password derived from a seed, and the
 * AES form in which the configuration holds the service's keystore passwords.
 */
public final class ConfigEncrypter {

    /**
     * Generates a password derived from the given seed; the url is not used.
     *
     * @param reapUrl
     * @param initialSeed
     * @return
     */
    public static char[] generateKeystorePassword(String reapUrl, long initialSeed) {
        // Always 64 characters from 0-9, A-Z and a-z.
        char[] pwd = new char[64];
        long seed = initialSeed;
        Random r = new Random(seed);

        for (int i = 0; i < pwd.length; i++) {
            char c = ' ';
            // Draws until a letter or digit appears; nextInt(80) plus '0' spans codes 48 to 127,
            // and the other codes in that span are rejected.
            while (!Character.isLetterOrDigit(c)) {
            	// generates values in range [0-9A-Za-z]
                c = (char) (r.nextInt(80) + '0');
            }
            pwd[i] = c;

            // The generator is reseeded after every character; starting from seed s the seeds used
            // are s, s, s+1, s+3, s+6 and so on.
            seed += i;
            r.setSeed(seed);
        }
        return pwd;
    }

    /**
     * The IV is a constant; encryption and decryption must both use this same value.
     */
    private static final byte[] INIT_VECTOR = "4e5Wa71fYoT7MFEX"//$NON-NLS-1$
    .getBytes();

    public static String encryptKeystorePwd(String pwd, long initialSeed)
            throws EncryptionException {
        // PaddedBufferedBlockCipher pads with PKCS7 by default, so input of any length can be
        // encrypted.
        final PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new AESEngine()));
        final CipherParameters ivAndKey = new ParametersWithIV(
                new KeyParameter(generateIncomingSSLCertifcatePwd(initialSeed)), INIT_VECTOR);
        aes.init(true, ivAndKey);

        try {
            byte[] block = new byte[aes.getOutputSize(pwd.length())];
            int length1 = aes.processBytes(pwd.getBytes("UTF-8"), 0, pwd  //$NON-NLS-1$
                .length(), block, 0);
            aes.doFinal(block, length1);
            // URL-safe Base64 without padding, so the value fits unescaped into configuration
            // files and URLs.
            return Base64.encodeBase64URLSafeString(block);
        } catch (final Exception e) {
            throw new EncryptionException(
                    "could not encrypt ssl certificate password" //$NON-NLS-1$
                            , e);
        }
    }

    /**
     * Same derivation as generateKeystorePassword, cut to 32 bytes, each byte the code of a letter
     * or digit; it serves as the AES key.
     */
    private static byte[] generateIncomingSSLCertifcatePwd(long instanceCreationTime) {
        byte[] pwd = new byte[32];
        long seed = instanceCreationTime;
        Random r = new Random(seed);

        for (int i = 0; i < pwd.length; i++) {
            char c = ' ';
            while (!Character.isLetterOrDigit(c)) {
            	// generates values in range [0-9A-Za-z]
                c = (char) (r.nextInt(80) + '0');
            }
            pwd[i] = (byte) c;

            seed += i;
            r.setSeed(seed);
        }
        return pwd;
    }

    /**
     * Inverse of encryptKeystorePwd with the same seed.
     */
    public static String decryptKeystorePwd(String encryptedPwd, long initialSeed)
            throws EncryptionException {
        final PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new AESEngine()));
        aes.init(false, new ParametersWithIV(
                new KeyParameter(generateIncomingSSLCertifcatePwd(initialSeed)), INIT_VECTOR));

        try {
            // Base64.decodeBase64 reads the URL-safe form that encryptKeystorePwd writes.
            final byte[] encrypted = Base64.decodeBase64(encryptedPwd);
            final byte[] block = new byte[aes.getOutputSize(encrypted.length)];
            int length = aes.processBytes(encrypted, 0, encrypted.length, block, 0);
            // getOutputSize gives an upper bound; adding doFinal's count, which excludes the
            // removed padding, gives the true plaintext length.
            length += aes.doFinal(block, length);
            return new String(block, 0, length, "UTF-8");
        } catch (final Exception e) {
            throw new EncryptionException("could not decrypt ssl certificate password", e);
        }
    }
}
