package com.mimedex.smpp;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The GSM 03.38 default alphabet, one character an octet (unpacked, as SMPP's data_coding 0
 * carries it), with the escape (0x1B) extension table.
 */
public class GSM7CharSet {

    private static final int ESCAPE = 0x1B;

    /**
     * The character of each octet 0x00-0x7F; the escape's place holds a non-character.
     */
    private static final String BASIC = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\uffffÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

    /**
     * Each extension character and, at the same index, the octet that follows the escape for it.
     */
    private static final String EXTENSION = "\f^{}\\[~]|€";
    private static final String EXTENSION_CODES = "\n\u0014()/<=>@e";

    /**
     * A character outside the alphabet becomes '?'.
     */
    public static byte[] encode(String text) throws UnsupportedEncodingException {
        // Sized for one octet a character; each extension character takes two, and the stream
        // grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int code = BASIC.indexOf(c);
            int ext = EXTENSION.indexOf(c);
            // The escape's own slot in BASIC holds U+FFFF, so that character is never written as a
            // bare escape octet; like any unknown character it falls through to '?'.
            if (code >= 0 && code != ESCAPE) {
                out.write(code);
            } else if (ext >= 0) {
                out.write(ESCAPE);
                out.write(EXTENSION_CODES.charAt(ext));
            } else {
                out.write('?');
            }
        }
        return out.toByteArray();
    }

    /**
     * An escape before an octet outside the extension table is dropped, and that octet read from
     * the default alphabet; an octet above 0x7F becomes '?'.
     */
    public static String decode(byte[] data) throws UnsupportedEncodingException {
        StringBuilder text = new StringBuilder(data.length);
        for (int i = 0; i < data.length; i++) {
            int code = data[i] & 0xFF;
            if (code == ESCAPE) {
                // A trailing escape, with no octet after it, gets -1 and is dropped.
                int ext = i + 1 < data.length ? EXTENSION_CODES.indexOf(data[i + 1]) : -1;
                if (ext >= 0) {
                    text.append(EXTENSION.charAt(ext));
                    // Skips the octet just read as the extension code.
                    i++;
                }
            } else {
                text.append(code < 0x80 ? BASIC.charAt(code) : '?');
            }
        }
        return text.toString();
    }
}
