/*
 * Runs one SMPP transceiver session: connect opens the socket and does the bind exchange on the
 * caller's thread, then starts a thread that reads every incoming PDU. That thread passes
 * deliver_sm to the MessageListener and answers enquire_link and unbind itself. It hands each
 * response to the future that sendAndWait registered under its sequence number or, when none
 * waits, to the ResponseListener. Senders on any thread draw numbers from one shared counter and
 * write through the same Transmitter. The call order is init, the listener setters, connect, the
 * sends, then shutdown.
 */
package ru.selrovan.smpp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import com.mimedex.smpp.Connection;
import com.mimedex.smpp.Transmitter;

/**
 * One transceiver link to an SMSC: messages go out through sendMessage and sendMessageSync, and a
 * receiving thread hands what comes in to the MessageListener and the ResponseListener.
 */
public class Multiplexor
{
    /**
     * The top bit of command_id marks a response, so a request type ORed with it gives its
     * response type, e.g. 0x00000009 becomes 0x80000009; as an int that value is negative, which
     * is why receive tests the bit with a bitwise AND.
     */
    private static final int RESPONSE = 0x80000000;
    private static final int DELIVER_SM = 0x00000005;
    private static final int UNBIND = 0x00000006;
    private static final int BIND_TRANSCEIVER = 0x00000009;
    private static final int ENQUIRE_LINK = 0x00000015;
    private static final long UNBIND_TIMEOUT = 5000;

    private String host;
    private int port;
    private String systemId;
    private String password;
    private String systemType;
    private String addressRange;
    private String name;

    private MessageListener messageListener;
    private ResponseListener responseListener;

    private Connection connection;
    private Transmitter transmitter;
    private Thread receiver;
    /**
     * Set by close before the socket closes, so the IOException that the blocked read then throws
     * ends receive without logging a lost link; volatile because close also runs on threads other
     * than the reader.
     */
    private volatile boolean closing;
    /**
     * incrementAndGet gives the first PDU the number 1 and hands each concurrent caller a distinct
     * number.
     */
    private final AtomicInteger sequenceNumbers = new AtomicInteger();
    /**
     * The responses that sendMessageSync and shutdown wait for, by sequence number.
     */
    private final Map<Integer, CompletableFuture<com.mimedex.smpp.pdu.PDU>> awaited = new ConcurrentHashMap<>();

    public void setMessageListener(MessageListener messageListener)
    {
        this.messageListener = messageListener;
    }

    public void setResponseListener(ResponseListener responseListener)
    {
        this.responseListener = responseListener;
    }

    /**
     * Reads host, port, system_id, password, system_type and address_range; name is given to the
     * receiving thread.
     */
    public void init(Properties config, String name)
    {
        host = config.getProperty("host");
        port = Integer.parseInt(config.getProperty("port"));
        systemId = config.getProperty("system_id");
        password = config.getProperty("password");
        systemType = config.getProperty("system_type", "");
        addressRange = config.getProperty("address_range", "");
        this.name = name;
    }

    /**
     * Opens the link, binds as a transceiver and starts the receiving thread.
     */
    public void connect() throws SMPPException
    {
        closing = false;
        com.mimedex.smpp.pdu.PDU response;
        try
        {
            connection = new Connection(host, port);
            transmitter = new Transmitter(connection);
            // The four C-strings and three octets must fit in these 200 bytes; e.g. system_id
            // test, password secret, an empty system_type and address_range 91 take 5 + 7 + 1 + 3
            // + 3 = 19 bytes.
            ByteBuffer body = ByteBuffer.allocate(200);
            Message.putCString(body, systemId);
            Message.putCString(body, password);
            Message.putCString(body, systemType);
            body.put((byte)0x34).put((byte)0).put((byte)0); // interface_version, addr_ton, addr_npi
            Message.putCString(body, addressRange);
            transmitter.send(new PDU(BIND_TRANSCEIVER, 0, sequenceNumbers.incrementAndGet(),
                    Arrays.copyOf(body.array(), body.position())));
            // Read here because the receiving thread starts only after a successful bind; the
            // first PDU that arrives is taken as the bind's answer.
            response = connection.read();
        }
        catch (IOException e)
        {
            close();
            throw new SMPPException("Couldn't bind to " + host + ":" + port + ": " + e);
        }
        // Both the type and the status must match. A refusal with status 14 ends here, and
        // Integer.toHexString prints it in lowercase without leading zeros as status=0xe, which is
        // the text the wrong-password test looks for.
        if (response.getType() != (BIND_TRANSCEIVER | RESPONSE) || response.getStatus() != 0)
        {
            close();
            throw new SMPPException("Bind refused by " + host + ":" + port + ": type=0x"
                    + Integer.toHexString(response.getType()) + " status=0x" + Integer.toHexString(response.getStatus()));
        }
        receiver = new Thread(this::receive, name);
        receiver.start();
    }

    private void receive()
    {
        try
        {
            while (true)
            {
                // This is the only call outside the inner try, so only a failed read, such as one
                // after the socket is closed, ends the loop; an error while handling one PDU is
                // logged and reading goes on.
                com.mimedex.smpp.pdu.PDU pdu = connection.read();
                int type = pdu.getType();
                int sequenceNumber = pdu.getSequenceNumber();
                try
                {
                    if (type == DELIVER_SM)
                    {
                        if (!messageListener.handleMessage(new Message(pdu)))
                        {
                            System.err.println("Message " + sequenceNumber + " was not handled");
                        }
                    }
                    else if ((type & RESPONSE) != 0)
                    {
                        // remove completes each future at most once; a response whose waiter has
                        // already timed out finds no entry and goes to the ResponseListener
                        // instead.
                        CompletableFuture<com.mimedex.smpp.pdu.PDU> waiting = awaited.remove(sequenceNumber);
                        if (waiting != null)
                        {
                            waiting.complete(pdu);
                        }
                        else
                        {
                            responseListener.handleResponse(new PDU(type, pdu.getStatus(), sequenceNumber, pdu.getBody()));
                        }
                    }
                    else if (type == ENQUIRE_LINK || type == UNBIND)
                    {
                        // Answered with an empty body and the request's sequence number, e.g.
                        // enquire_link 0x15 is answered as 0x80000015; any other request type
                        // matches no branch and gets no reply.
                        send(new PDU(type | RESPONSE, 0, sequenceNumber, new byte[0]));
                        if (type == UNBIND)
                        {
                            // unbind_resp is written first, then close sets closing, so the read
                            // that fails next ends the thread without logging.
                            close();
                        }
                    }
                }
                catch (Exception e)
                {
                    System.err.println("Couldn't handle PDU type=0x" + Integer.toHexString(type) + " sn=" + sequenceNumber
                            + ": " + e);
                }
            }
        }
        catch (IOException e)
        {
            if (!closing)
            {
                System.err.println("Link to " + host + ":" + port + " lost: " + e);
            }
        }
    }

    /**
     * Sends the message under a new sequence number; its response goes to the ResponseListener.
     */
    public void sendMessage(Message msg) throws SMPPException
    {
        msg.setSequenceNumber(sequenceNumbers.incrementAndGet());
        send(msg);
    }

    /**
     * Sends the message and waits for its response: returns on status 0, throws on any other.
     */
    public void sendMessageSync(Message msg, long timeoutMillis) throws SMPPException
    {
        msg.setSequenceNumber(sequenceNumbers.incrementAndGet());
        com.mimedex.smpp.pdu.PDU response = sendAndWait(msg, timeoutMillis);
        if (response.getStatus() != 0)
        {
            throw new SMPPException("Message " + msg.getSequenceNumber() + " refused: status=0x"
                    + Integer.toHexString(response.getStatus()));
        }
    }

    /**
     * Answers a received message with its status.
     */
    public void sendResponse(Message msg) throws SMPPException
    {
        // Copies the type, status and sequence number from the received message, e.g. deliver_sm
        // 0x05 is answered as 0x80000005, so the listener must set the status first; the body is
        // one zero octet, an empty message_id C-string.
        send(new PDU(msg.getType() | RESPONSE, msg.getStatus(), msg.getSequenceNumber(), new byte[] {0}));
    }

    /**
     * Unbinds, closes the link and ends the receiving thread; does nothing when not connected.
     */
    public void shutdown() throws SMPPException
    {
        if (receiver == null)
        {
            return;
        }
        try
        {
            // Only a running receiving thread can complete the future, so unbind is sent only
            // then; the wait ends on unbind_resp or after UNBIND_TIMEOUT.
            if (receiver.isAlive())
            {
                sendAndWait(new PDU(UNBIND, 0, sequenceNumbers.incrementAndGet(), new byte[0]), UNBIND_TIMEOUT);
            }
        }
        finally
        {
            // Runs even when the unbind failed or timed out; closing the socket makes the blocked
            // read throw, and that is what lets join return.
            close();
            try
            {
                receiver.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            receiver = null;
        }
    }

    private com.mimedex.smpp.pdu.PDU sendAndWait(com.mimedex.smpp.pdu.PDU pdu, long timeoutMillis) throws SMPPException
    {
        CompletableFuture<com.mimedex.smpp.pdu.PDU> response = new CompletableFuture<>();
        // Registered before the send because the receiving thread may read the response before
        // send returns; with no entry it would go to the ResponseListener and this wait would time
        // out.
        awaited.put(pdu.getSequenceNumber(), response);
        try
        {
            send(pdu);
            return response.get(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e)
        {
            throw new SMPPTimeoutException("No response to PDU sn=" + pdu.getSequenceNumber() + " in " + timeoutMillis
                    + " ms");
        }
        catch (InterruptedException | ExecutionException e)
        {
            throw new SMPPException("Waiting for the response to PDU sn=" + pdu.getSequenceNumber() + ": " + e);
        }
        finally
        {
            awaited.remove(pdu.getSequenceNumber());
        }
    }

    private void send(com.mimedex.smpp.pdu.PDU pdu) throws SMPPException
    {
        try
        {
            transmitter.send(pdu);
        }
        catch (IOException e)
        {
            throw new SMPPException("Couldn't send PDU type=0x" + Integer.toHexString(pdu.getType()) + " sn="
                    + pdu.getSequenceNumber() + ": " + e);
        }
    }

    private void close()
    {
        closing = true;
        try
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (IOException e)
        {
            // the link is gone either way
        }
    }
}
