/*
 * Both methods return identical padded Base64 text with no line breaks.
 */
package de.selbenor.base64;

public class BASE64Encoder
{

    public String encode(byte[] ba)
    {

        return new String(Base64Coder.encode(ba));
    }

    public String encodeBuffer(byte[] ba)
    {

        return new String(Base64Coder.encode(ba));
    }
}
