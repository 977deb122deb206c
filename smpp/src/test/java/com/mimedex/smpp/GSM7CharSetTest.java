/*
 * Checks the GSM 7-bit alphabet with one septet per byte: default-alphabet mapping,
 * escape-prefixed extension characters, and '?' for anything outside both tables, in either
 * direction.
 */
package com.mimedex.smpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GSM7CharSetTest {

    @Test
    public void encodesDefaultAlphabetExtensionAndUnknown() throws Exception {
        // '@' becomes 0x00, '€' and '{' each take the 0x1B escape plus one byte, and 'Ж' becomes
        // '?'.
        assertArrayEquals(new byte[] {'H', 'i', 0x00, 0x1B, 0x65, 0x1B, 0x28, '?'}, GSM7CharSet.encode("Hi@€{Ж"));
    }

    @Test
    public void decodesBackWithExtension() throws Exception {
        String text = "Hello {world} @ 10€ [~] ^|\\ ÄÖÑÜ§";
        assertEquals(text, GSM7CharSet.decode(GSM7CharSet.encode(text)));
        assertEquals("A?", GSM7CharSet.decode(new byte[] {'A', (byte) 0x80}));
    }
}
