/*
 * Checks that Base64Coder and BASE64Decoder return no bytes for empty or whitespace-only input,
 * and that decodeBuffer skips a line break inside the data, so TW\nE= gives 'Ma'.
 */
package de.selbenor.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64CoderTest {

    @Test
    public void emptyInputDecodesToNoBytes() throws Exception {
        assertEquals(0, Base64Coder.decode("").length);
        assertEquals(0, new BASE64Decoder().decodeBuffer(" \r\n ").length);
        assertArrayEquals(new byte[] {'M', 'a'}, new BASE64Decoder().decodeBuffer("TW\nE="));
    }
}
