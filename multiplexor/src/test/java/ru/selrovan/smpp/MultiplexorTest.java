/*
 * Drives a Multiplexor against the SMSC that Smsc.start runs with the given options, and in one
 * test against a bare socket server. Each test connects through the helper, whose listener queues
 * every deliver_sm and answers it with status 0; tearDown shuts the Multiplexor down before it
 * closes the SMSC.
 */
package ru.selrovan.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import smsc.Smsc;

public class MultiplexorTest
{
    /**
     * Filled on the receiving thread and polled with a timeout on the test thread, hence a
     * blocking, thread-safe queue.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    private Smsc smsc;
    private Multiplexor multiplexor;

    @After
    public void tearDown() throws Exception
    {
        // shutdown returns at once when connect failed or the test has already shut down, as
        // syncSendTimesOut does.
        if (multiplexor != null)
        {
            multiplexor.shutdown();
        }
        if (smsc != null)
        {
            smsc.close();
        }
    }

    private void connect(int port) throws SMPPException
    {
        Properties config = new Properties();
        config.setProperty("host", "localhost");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("system_id", "test");
        config.setProperty("password", "secret");
        config.setProperty("address_range", "91");
        multiplexor = new Multiplexor();
        multiplexor.setMessageListener(msg -> {
            received.add(msg);
            // The status must be set before sendResponse, which copies it into deliver_sm_resp; a
            // false return is only logged by the receiving thread.
            msg.setStatus(0);
            try
            {
                multiplexor.sendResponse(msg);
            }
            catch (SMPPException e)
            {
                return false;
            }
            return true;
        });
        multiplexor.init(config, "multiplexor-test");
        multiplexor.connect();
    }

    private static Message message(String destination, String text)
    {
        Message msg = new Message();
        msg.setType(4);
        msg.setSourceAddress("1");
        msg.setDestinationAddress(destination);
        msg.setMessageString(text);
        return msg;
    }

    @Test
    public void syncSendIsAnsweredThenRefusedWhenTheQueueIsFull() throws Exception
    {
        // With room for one message, the first submit_sm is taken and the second is refused, and
        // the refusal's status shows as status=0x14 in the exception text.
        smsc = Smsc.start("queue_limit=1");
        connect(2775);
        multiplexor.sendMessageSync(message("77", "first"), 5000);
        try
        {
            multiplexor.sendMessageSync(message("77", "second"), 5000);
            fail("a submit_sm beyond the queue limit was taken");
        }
        catch (SMPPException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("status=0x14"));
        }
    }

    @Test
    public void textsComeBackIntact() throws Exception
    {
        smsc = Smsc.start();
        connect(2775);
        // Cyrillic and CJK letters are outside the GSM alphabet, so encode falls back to UCS2 with
        // data_coding 8.
        String ucs2 = "Тестирование, 日本";
        StringBuilder longText = new StringBuilder();
        // Each 20-character chunk encodes to 23 GSM octets, since {, € and } each take an escape
        // plus one octet; 17 chunks give 340 characters and 391 octets, more than short_message's
        // one-octet length can count, so the text goes in message_payload.
        while (longText.length() < 325)
        {
            longText.append(" 0123456789abcdef{€}");
        }
        multiplexor.sendMessageSync(message("91", ucs2), 5000);
        Message payloadMessage = message("91", "");
        payloadMessage.setMessageText(longText.toString());
        multiplexor.sendMessageSync(payloadMessage, 5000);

        assertEquals(ucs2, received.poll(10, TimeUnit.SECONDS).getMessageString());
        Message back = received.poll(10, TimeUnit.SECONDS);
        assertEquals(longText.toString(), back.getMessageString());
        assertEquals("1", back.getSourceAddress());
        assertEquals("91", back.getDestinationAddress());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception
    {
        smsc = Smsc.start("password=other");
        try
        {
            connect(2775);
            fail("bound with a wrong password");
        }
        catch (SMPPException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("status=0xe"));
        }
    }

    /**
     * Against an SMSC that answers bind and unbind but no message, a sync send times out, and
     * shutdown still ends the link and the receiving thread.
     */
    @Test(timeout = 10000)
    public void syncSendTimesOut() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0))
        {
            // Answers only bind_transceiver (9) and unbind (6), so the submit_sm gets no answer;
            // the exception raised when the socket closes ends this thread.
            Thread silent = new Thread(() -> {
                try (Socket socket = server.accept())
                {
                    while (true)
                    {
                        com.mimedex.smpp.pdu.PDU pdu = com.mimedex.smpp.pdu.PDU.read(socket.getInputStream());
                        if (pdu.getType() == 9 || pdu.getType() == 6)
                        {
                            socket.getOutputStream().write(new PDU(pdu.getType() | 0x80000000, 0,
                                    pdu.getSequenceNumber(), new byte[] {0}).getBytes());
                        }
                    }
                }
                catch (Exception e)
                {
                    // the link was closed
                }
            });
            silent.start();
            connect(server.getLocalPort());
            try
            {
                // 200 ms is the whole wait; only SMPPTimeoutException is caught, so a plain
                // SMPPException would fail the test.
                multiplexor.sendMessageSync(message("91", "unanswered"), 200);
                fail("no timeout");
            }
            catch (SMPPTimeoutException expected)
            {
            }
            multiplexor.shutdown();
        }
    }
}
