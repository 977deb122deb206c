package com.mimedex.smpp;

import com.mimedex.smpp.pdu.PDU;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends PDUs over a Connection and tells each registered ClientPDUEventListener of every try.
 */
public class Transmitter {

    private final Connection connection;
    /**
     * Copy-on-write lets a listener be added on another thread while send iterates.
     */
    private final List<ClientPDUEventListener> listeners = new CopyOnWriteArrayList<>();

    public Transmitter(Connection connection) {
        this.connection = connection;
    }

    public void addClientPDUEventListener(ClientPDUEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Writes the PDU; the listeners are told whether the write went through, and a failed write is
     * thrown on to the caller.
     */
    public void send(PDU pdu) throws IOException {
        boolean ok = false;
        try {
            connection.write(pdu);
            ok = true;
        } finally {
            // Built in finally so that a failed write is reported too, with ok still false; the
            // exception then goes on to the caller.
            SentPDUEvent event = new SentPDUEvent(this, connection, pdu, ok);
            for (ClientPDUEventListener listener : listeners) {
                listener.handleEvent(event);
            }
        }
    }
}
