package ru.selrovan.smpp;

/**
 * No response came in time.
 */
public class SMPPTimeoutException extends SMPPException
{
    /**
     * Thrown when sendMessageSync's wait, or shutdown's wait for the unbind response, runs out.
     */
    public SMPPTimeoutException(String message)
    {
        super(message);
    }
}
