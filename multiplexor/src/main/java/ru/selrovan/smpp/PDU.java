package ru.selrovan.smpp;

/**
 * An SMPP PDU as the Multiplexor's callers see it.
 */
public class PDU extends com.mimedex.smpp.pdu.PDU
{
    /**
     * Multiplexor rewraps each unawaited response in this type for the ResponseListener.
     */
    public PDU(int type, int status, int sequenceNumber, byte[] body)
    {
        super(type, status, sequenceNumber, body);
    }
}
