package ru.selrovan.smpp;

/**
 * A MessageListener could not handle a message.
 */
public class SMPPUserException extends SMPPException
{
    /**
     * Thrown from handleMessage. The receive loop logs it and continues.
     */
    public SMPPUserException(String message)
    {
        super(message);
    }
}
