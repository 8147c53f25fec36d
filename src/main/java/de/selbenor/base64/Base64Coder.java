package de.selbenor.base64;

import java.io.IOException;

/**
 * Static Base64 codec for the alphabet A-Z, a-z, 0-9, '+', '/' with '=' padding.
 */
public class Base64Coder
{

    // **********************************************************
    // art:     public static String encodeString(String s)
    // zweck:   nimmt einen String, umrechnen und gibt einen String zurueck
    // **********************************************************
    public static String encodeString(String s)
    {

        // getBytes() without a charset uses the platform default encoding, so the output can
        // differ between machines for non-ASCII text.
        return new String(encode(s.getBytes()));
    }


    // **********************************************************
    // name:    private static char[] base64Chars
    //
    // art:     private static char[]
    // zweck:   wird fuer die Umrechnung verwendet
    // **********************************************************
    private static char[] base64Chars =
            {
                    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
                    'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
                    'W', 'X', 'Y', 'Z', 'a', 'b', 'c',
                    'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
                    'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y',
                    'z', '0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', '+', '/', '='
            };


    // **********************************************************
    // art:     public static char[] encode(byte[] in)
    // zweck:   Encode a byte array to a base 64 char array
    // **********************************************************
    public static char[] encode(byte[] in)
    {
        return encode(in, in.length);
    }


    // **********************************************************
    // art:     public static char[] encode(byte[] data, int dataLength)
    // zweck:   Encode the first dataLength bytes of a byte array to a base 64 char array
    // **********************************************************
    public static char[] encode(byte[] data, int dataLength)
    {
        int cbCopySize = 0;
        int dataToProcess = dataLength;
        int offset = 0;
        int dataOffset = 0;
        int targetOffset = 0;

        // output length including padding
        int iMod = dataLength % 3;
        // Each full or partial 3-byte group becomes 4 chars, e.g. 5 bytes give 1*4 + 4 = 8 chars.
        int iMod2 = (dataLength - iMod) / 3;
        int oLen = iMod2 * 4;
        if (iMod != 0)
        {
            oLen = oLen + 4;
        }

        char[] out = new char[oLen];

        int i0;
        int i1;
        int i2;
        int i3;
        int byt;

        // The loop is driven by the output chars still to write, so it reads ceil(dataLength/3)
        // groups; dataLength must not exceed data.length.
        while (oLen > 0)
        {

            // Take the next byte, paying attention to sign.
            byt = data[dataOffset++];
            if (byt < 0)
            {
                // Java bytes are signed; adding 256 turns -1 into 255, so the shifts see 8
                // unsigned bits.
                byt = byt + 256;
            }
            dataToProcess--;

            // Split the bytes into four six-bit values
            i0 = byt >>> 2;
            // The low 2 bits of the first byte become the top of the second six-bit value; the
            // second byte's high 4 bits are added later.
            i1 = (byt & 3) << 4;
            offset++;

            if (dataToProcess > 0)
            {
                byt = data[dataOffset++];
                if (byt < 0)
                {
                    byt = byt + 256;
                }
                dataToProcess--;

                i1 = i1 + (byt >>> 4);
                i2 = (byt & 15) << 2;
                offset++;
                if (dataToProcess > 0)
                {
                    byt = data[dataOffset++];
                    if (byt < 0)
                    {
                        byt = byt + 256;
                    }
                    dataToProcess--;
                    i2 = i2 + ((byt & 192) >>> 6);     //11000000
                    i3 = byt & 63;                     //00111111

                    offset++;
                }
                else
                {
                    // Only two bytes were left, so the group ends with one '='.
                    i3 = 64;
                }
            }
            else
            {
                // Only one byte was left, so the group ends with two '='.
                i2 = 64;
                i3 = 64;
            }
            out[targetOffset + 0] = base64Chars[i0];
            out[targetOffset + 1] = base64Chars[i1];
            out[targetOffset + 2] = base64Chars[i2];
            out[targetOffset + 3] = base64Chars[i3];
            cbCopySize += 4;
            oLen = oLen - 4;
            targetOffset += 4;
        }
        return out;
    }


    public static String decodeString(String s) throws IOException
    {
        // new String uses the platform default charset, matching encodeString only on the same
        // platform.
        return new String(decode(s));
    }


    // **********************************************************
    // art:    public static byte[] decode(String s) throws IOException
    // zweck:   Decode a string to a byte array
    // **********************************************************
    public static byte[] decode(String s) throws IOException
    {
        return decode(s.toCharArray());
    }


    // **********************************************************
    // art:     public static byte[] decode(char[] in) throws IOException
    // zweck:   Decode a char array to a byte array
    // **********************************************************
    public static byte[] decode(char[] in) throws IOException
    {
        int iLen = in.length;
        if (iLen % 4 != 0)
        {
            // This is unchecked, unlike the IOException for bad characters.
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");
        }

        // 3 bytes per 4 chars, minus one per trailing '='; e.g. "TWE=" gives 3 - 1 = 2 bytes.
        int oLen = (iLen * 3) / 4;

        // Empty input has no padding to look at and decodes to an empty array.
        if (iLen > 0 && in[iLen - 1] == '=')
        {
            oLen--;
        }

        if (iLen > 0 && in[iLen - 2] == '=')
        {
            oLen--;
        }

        byte[] out = new byte[oLen];

        int i = 0;
        int offset = 0;
        int dataCopied = 0;
        int i0 = 0;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;

        while (iLen > i)
        {

            // count 4 sixbit - values
            i0 = nextBase64Char(in[i++]);
            i1 = nextBase64Char(in[i++]);
            i2 = nextBase64Char(in[i++]);
            i3 = nextBase64Char(in[i++]);

            if (i0 < 0 || i1 < 0 || i2 < 0 || i3 < 0)
            {
                throw new IOException("Base64 Input contains invalid characters.");   // invalid characters
            }

            // oLen counts bytes still free in out; a group that would yield more bytes than remain
            // ends decoding instead of writing past the end.
            if ((oLen <= 2 && i3 != 64) || (oLen <= 1 && i2 != 64))
            {
                break;
            }

            // transform in bytes
            out[offset + 0] = (byte) ((i0 << 2) + (i1 >>> 4));

            dataCopied++;
            offset++;
            oLen--;

            // The value 64 marks '='; a '=' in the third position ends the group after one byte.
            if (i2 != 64)
            {
                out[offset] = (byte) (((i1 & 0xf) << 4) + (i2 >>> 2));
                dataCopied++;
                offset++;
                oLen--;
                if (i3 != 64)
                {
                    out[offset] = (byte) (((i2 & 3) << 6) + i3);
                    dataCopied++;
                    offset++;
                    oLen--;
                }
            }
        }
        return out;
    }


    // **********************************************************
    // art:     public static long encodedSize(long realSize)
    // **********************************************************
    public static long encodedSize(long realSize)
    {
        long mod = realSize % 3;
        // Same formula as the output length in encode, e.g. 10 bytes give 3*4 + 4 = 16 chars.
        long encodedSize = (realSize - mod) / 3 * 4;
        if (mod != 0)
        {
            encodedSize += 4;
        }
        return encodedSize;
    }


    /**
     * Maps a char to its six-bit value, '=' to 64, and any other char to -1, which decode turns
     * into an IOException.
     */
    private static int nextBase64Char(char bData)
    {
        int r = -1;
        if (bData >= '0' && bData <= '9')
        {
            r = bData - '0' + 52;
        }
        else if (bData >= 'A' && bData <= 'Z')
        {
            r = bData - 'A';
        }
        else if (bData >= 'a' && bData <= 'z')
        {
            r = bData - 'a' + 26;
        }
        else if (bData == '/')
        {
            r = 63;
        }
        else if (bData == '+')
        {
            r = 62;
        }
        else if (bData == '=')
        {
            r = 64;
        }

        return r;
    }


}
