package ru.selrovan.smpp;

/**
 * Called on the receiving thread. A thrown exception is logged, and the loop continues.
 */
public interface ResponseListener
{
    /**
     * Gets each response that no sendMessageSync waits for.
     */
    void handleResponse(PDU pdu) throws SMPPException;
}
