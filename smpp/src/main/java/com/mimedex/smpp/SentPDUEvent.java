/*
 * Event object that bundles the Transmitter source, the Connection, the PDU and an ok flag for
 * delivery to ClientPDUEventListener.
 */
package com.mimedex.smpp;

import com.mimedex.smpp.pdu.PDU;

import java.util.EventObject;

public class SentPDUEvent extends EventObject {

    /**
     * These fields are transient, so a deserialized event comes back with null connection and PDU
     * and a false flag.
     */
    private transient Connection connection = null;
    private transient PDU pdu = null;
    private transient boolean isOk = false;

    public SentPDUEvent(Transmitter src, Connection con, PDU pdu, boolean ok) {
        super(src);
        connection = con;
        this.pdu = pdu;
        isOk = ok;
    }

    public Connection getConnection() {
        return connection;
    }

    public PDU getPDU() {
        return pdu;
    }

    public boolean isOk() {
        return isOk;
    }
}
