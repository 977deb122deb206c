package ru.selrovan.smpp;

/**
 * An SMPP operation that failed: no link to the SMSC, a refused bind, a PDU not sent or refused.
 */
public class SMPPException extends Exception
{
    /**
     * Carries only a message. Callers fold any cause into the text.
     */
    public SMPPException(String message)
    {
        super(message);
    }
}
