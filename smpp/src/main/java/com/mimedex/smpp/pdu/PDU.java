package com.mimedex.smpp.pdu;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An SMPP v3.4 PDU: its header (command id, called its type here, command status and sequence
 * number) and the body that follows it.
 */
public class PDU {

    private int type;
    private int status;
    private int sequenceNumber;
    private byte[] body;

    public PDU(int type, int status, int sequenceNumber, byte[] body) {
        this.type = type;
        this.status = status;
        this.sequenceNumber = sequenceNumber;
        this.body = body;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * The PDU as it goes on the wire: command_length, the header and the body.
     */
    public byte[] getBytes() {
        byte[] b = getBody();
        // command_length counts the 16 header octets as well, so a 3-octet body gives 19.
        // ByteBuffer writes big-endian, as SMPP requires.
        return ByteBuffer.allocate(16 + b.length).putInt(16 + b.length).putInt(type).putInt(status)
                .putInt(sequenceNumber).put(b).array();
    }

    /**
     * Reads one whole PDU; an EOFException when the stream ends before it does.
     */
    public static PDU read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        // Below 16 the header would not fit and the body length would be negative.
        if (length < 16) {
            throw new IOException("Invalid command_length " + length);
        }
        // Java evaluates arguments left to right, so the three reads follow the wire order: type,
        // status, sequence number.
        PDU pdu = new PDU(data.readInt(), data.readInt(), data.readInt(), new byte[length - 16]);
        data.readFully(pdu.body);
        return pdu;
    }
}
