package ru.selrovan.smpp;

/**
 * Called on the receiving thread, one message at a time.
 */
public interface MessageListener
{
    /**
     * Gets each deliver_sm that the SMSC sends and answers it with Multiplexor.sendResponse;
     * returns false when it could not.
     */
    boolean handleMessage(Message msg) throws SMPPUserException;
}
