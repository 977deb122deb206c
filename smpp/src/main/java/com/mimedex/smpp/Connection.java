/*
 * Holds one socket to the SMSC: read returns one whole PDU from the buffered input, and write
 * sends a PDU's bytes in a single call under the instance lock.
 */
package com.mimedex.smpp;

import com.mimedex.smpp.pdu.PDU;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The TCP link to an SMSC. Reads come from one thread; writes may come from several.
 */
public class Connection {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public Connection(String host, int port) throws IOException {
        socket = new Socket(host, port);
        // Small PDUs such as responses go out at once instead of being held back for Nagle
        // coalescing.
        socket.setTcpNoDelay(true);
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public PDU read() throws IOException {
        return PDU.read(in);
    }

    /**
     * synchronized so that PDUs written at the same time by the receiving thread and by senders
     * never interleave their bytes; reads take no lock.
     */
    public synchronized void write(PDU pdu) throws IOException {
        out.write(pdu.getBytes());
    }

    public void close() throws IOException {
        socket.close();
    }
}
