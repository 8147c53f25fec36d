/*
 * Decodes Base64 text to bytes, ignoring whitespace; every decoding failure reaches the caller as
 * IOException.
 */
package de.selbenor.base64;

import java.io.IOException;

public class BASE64Decoder
{

    public byte[] decodeBuffer(String base64EncodedBytes) throws IOException
    {

        if (base64EncodedBytes == null || base64EncodedBytes.length() == 0)
        {
            return new byte[0];
        }
        try
        {
            // Line breaks and other whitespace are removed first, because Base64Coder.decode
            // rejects input whose length is not a multiple of four.
            base64EncodedBytes = base64EncodedBytes.replaceAll("\\s", "");
            byte[] decodedBytes = Base64Coder.decode(base64EncodedBytes);
            return decodedBytes;
        }
        catch (RuntimeException re)
        {
            throw new IOException("could not decode Base64 characters");
        }
    }
}
