/*
 * Round-trips a PDU through its wire form, and checks that a stream cut short fails instead of
 * yielding a partial PDU.
 */
package com.mimedex.smpp.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.Arrays;

import org.junit.Test;

public class PDUTest {

    @Test
    public void isReadBackAsItWasWritten() throws Exception {
        byte[] bytes = new PDU(0x80000004, 0x14, 7, new byte[] {'4', '2', 0}).getBytes();
        // Length 19 is the 16-byte header plus the 3-byte body, and length, type, status and
        // sequence number are each written as 4 big-endian bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 19, (byte) 0x80, 0, 0, 4, 0, 0, 0, 0x14, 0, 0, 0, 7, '4', '2', 0}, bytes);

        PDU read = PDU.read(new ByteArrayInputStream(bytes));
        assertEquals(0x80000004, read.getType());
        assertEquals(0x14, read.getStatus());
        assertEquals(7, read.getSequenceNumber());
        assertArrayEquals(new byte[] {'4', '2', 0}, read.getBody());
    }

    @Test(expected = EOFException.class)
    public void aCutPDUIsNotRead() throws Exception {
        byte[] bytes = new PDU(4, 0, 1, new byte[] {1, 2, 3}).getBytes();
        // The stream is one byte short of the declared length.
        PDU.read(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 1)));
    }
}
