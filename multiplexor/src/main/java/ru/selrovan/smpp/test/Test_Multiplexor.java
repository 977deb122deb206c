package ru.selrovan.smpp.test;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.MessageListener;
import ru.selrovan.smpp.Multiplexor;
import ru.selrovan.smpp.PDU;
import ru.selrovan.smpp.ResponseListener;
import ru.selrovan.smpp.SMPPException;
import ru.selrovan.smpp.SMPPTimeoutException;
import ru.selrovan.smpp.SMPPUserException;

public class Test_Multiplexor
{
    private static final boolean asyncMode = true;
    private static final String destinationAddress = "91";
    private static final String sourceAddress = "91";
    /**
     * Number of texts the first send loop produces, 10 000.
     */
    private static final int smsToSendCount = 10 * 1000;
    private static final boolean longMessages = false;
    private static final String longMessage = " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
            + " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
            + " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
            + " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
            + " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    public static void main(String[] args)
    {
        Test_Multiplexor test = new Test_Multiplexor();
        test.run("multiplexor.properties");
    }

    /**
     * Checked by the send loop; when true, the loop stops before reaching smsToSendCount.
     */
    private boolean needToTerminate = false;

    /**
     * Loop counter of the first send phase and the number in each generated text; printStatus
     * shows it, so during resends it stays at its final value.
     */
    private long totalSent = 0;

    /**
     * Held by sendMessage across the send and the notSentMsgs insertion, and by handleResponse
     * while it handles a response. A response therefore cannot look up its sequence number before
     * the entry exists.
     */
    private Object globalLock = new Object();

    /**
     * Texts accepted with status 0 and not yet received back. Being a set of strings, two pending
     * copies of the same text count once.
     */
    private Set wantedMsgs = Collections.synchronizedSet(new HashSet());

    /**
     * Maps sequence number (Integer) to MessageWithTimes for messages sent but not yet answered;
     * its size drives throttling and waiting.
     */
    private Map notSentMsgs = Collections.synchronizedMap(new HashMap());

    /**
     * Texts already matched to a wanted entry; a later arrival of one of these is logged as a
     * redelivery.
     */
    private Set processedMsgs = Collections.synchronizedSet(new HashSet());

    /**
     * Texts that arrived while not wanted, typically before their send response added them to
     * wantedMsgs; processUnexpectedMessages reconciles them.
     */
    private Set unexpectedMsgs = Collections.synchronizedSet(new HashSet());

    /**
     * Whole Message objects whose response had a nonzero status; run resends their destination and
     * text as new messages.
     */
    private Set sentFailedMsgs = Collections.synchronizedSet(new HashSet());

    private void run(String configFilename)
    {
        Multiplexor multiplexor = null;
        try
        {
            System.out.println("Initializing");
            multiplexor = new Multiplexor();
            Properties config = new Properties();
            try (FileInputStream in = new FileInputStream(configFilename))
            {
                config.load(in);
            }
            multiplexor.setMessageListener(new MessageListenerImpl(multiplexor));
            multiplexor.setResponseListener(new ResponseListenerImpl());
            // Both listeners are installed before init and connect; the second argument is passed
            // unchanged.
            multiplexor.init(config, "fuck");
            multiplexor.connect();
            System.out.println("Working...");
            totalSent = 0;
            String msgText;
            while (!needToTerminate && totalSent < smsToSendCount)
            {
                // Texts are "test 0" through "test 9999", so each is distinct and can serve as its
                // own key in the text sets.
                msgText = "test " + totalSent;
                sendMessage(destinationAddress, msgText, multiplexor);
                processUnexpectedMessages();
                // Throttle: once more than 1000 sends await responses, sending blocks until every
                // one is answered.
                if (notSentMsgs.size() > 1000)
                {
                    waitAllResponses();
                }
                totalSent++;
            }
            // The loop also runs when no failures remain but responses are still pending, so it
            // waits for them. Each round resends under new sequence numbers and ends only when a
            // round leaves no failures.
            while (sentFailedMsgs.size() > 0 || notSentMsgs.size() > 0)
            {
                System.err.println("Resend failed messages");
                // The set is copied before clearing so that failures reported during resending
                // land in the live set for the next round. The copy is taken under the set's lock,
                // as the receiving thread may be adding to it.
                Set tmp;
                synchronized (sentFailedMsgs)
                {
                    tmp = new HashSet(sentFailedMsgs);
                }
                sentFailedMsgs.removeAll(tmp);
                Message failedMsg;
                for (Iterator i = tmp.iterator(); i.hasNext();)
                {
                    failedMsg = (Message)i.next();
                    sendMessage(failedMsg.getDestinationAddress(), failedMsg.getMessageString(), multiplexor);
                }
                waitAllResponses();
            }
            // Ends the run only once every accepted text has arrived back; there is no timeout.
            waitAllWanted();
            System.out.println("Shutdown...");
            multiplexor.shutdown();
            // Nulling marks a normal shutdown, so the catch block does not shut down a second
            // time.
            multiplexor = null;
            System.out.println("Finished");
        }
        catch (Throwable e)
        {
            // Any throwable ends the run, and shutdown is attempted if the Multiplexor was created
            // and not already shut down.
            e.printStackTrace();
            if (multiplexor != null)
            {
                try
                {
                    multiplexor.shutdown();
                }
                catch (SMPPException e1)
                {
                    System.err.println("*************** Couldn't shutdown normally");
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Busy-waits in 1 ms sleeps until notSentMsgs is empty; interrupts are ignored, so only the
     * last response ends the wait.
     */
    private void waitAllResponses()
    {
        System.err.println("Waiting for responses...");
        while (notSentMsgs.size() > 0)
        {
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                // do nothing;
            }
        }
        // A response leaves notSentMsgs before its handler has counted it. The handler holds
        // globalLock throughout, so taking it waits for the last one to finish.
        synchronized (globalLock)
        {
            printStatus();
        }
        System.err.println("All responses arrived");
    }

    /**
     * Polls until wantedMsgs is empty, reconciling unexpected arrivals on every pass, because a
     * text may arrive before its response makes it wanted.
     */
    private void waitAllWanted()
    {
        System.err.println("Waiting for wanted...");
        while (wantedMsgs.size() > 0)
        {
            processUnexpectedMessages();
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                // do nothing;
            }
        }
        printStatus();
        System.err.println("All wanted messages arrived");
    }

    /**
     * Moves each unexpected text that has since become wanted into processedMsgs, dropping it from
     * both sets. It is called after every send and while waiting.
     */
    private void processUnexpectedMessages()
    {
        String msgStr;
        // The set's lock is held while iterating, as the listener thread adds to it.
        synchronized (unexpectedMsgs)
        {
            for (Iterator j = unexpectedMsgs.iterator(); j.hasNext();)
            {
                msgStr = (String)j.next();
                if (wantedMsgs.contains(msgStr))
                {
                    wantedMsgs.remove(msgStr);
                    // Removing through the iterator keeps the loop valid; removing via the set
                    // would make the iterator throw ConcurrentModificationException.
                    j.remove();
                    processedMsgs.add(msgStr);
                    System.out.println("Unexpected message \"" + msgStr + "\" becomes expected :)");
                }
            }
        }
    }

    /**
     * Pairs a sent message with its send time in milliseconds; the response time stays -1 until
     * handleResponse sets it.
     */
    private class MessageWithTimes
    {
        private Message message = null;

        private long sentTime = -1;

        private long responseTime = -1;

        public MessageWithTimes(Message message, long sentTime)
        {
            this.message = message;
            this.sentTime = sentTime;
        }

        public void setResponseTime(long responseTime)
        {
            this.responseTime = responseTime;
        }

        public Message getMessage()
        {
            return message;
        }

        public long getSentTime()
        {
            return sentTime;
        }

        public long getResponseTime()
        {
            return responseTime;
        }

        /**
         * Milliseconds from send to response; for example, sent at 1000 and answered at 1250 gives
         * 250. It is only meaningful after setResponseTime.
         */
        public long getProcessingTime()
        {
            return responseTime - sentTime;
        }
    }

    private String getMessageString(Message message)
    {
        return message.getMessageString();
    }

    /**
     * The response comes back later through ResponseListenerImpl, which settles the notSentMsgs
     * entry added here.
     */
    private void sendMessage(String dstAddr, String msgText, Multiplexor multiplexor)
    {
        Message msg = prepareMessage(dstAddr, msgText);
        try
        {
            synchronized (globalLock)
            {
                multiplexor.sendMessage(msg);
                // Keyed by the sequence number read after the send call. Sequence numbers
                // divisible by 100 also trigger a status line.
                notSentMsgs.put(new Integer(msg.getSequenceNumber()), new MessageWithTimes(msg, System.currentTimeMillis()));
                if (msg.getSequenceNumber() % 100 == 0)
                {
                    printStatus();
                }
            }
        }
        catch (SMPPException e)
        {
            // A send that throws adds no entry anywhere, so that text is neither awaited nor
            // resent.
            System.err.println("Couldn't send message (\"" + getMessageString(msg) + "\", " + msg.getSequenceNumber()
                    + "), nested: " + e.getMessage());
        }
    }

    /**
     * Waits up to 10 seconds for the response and, on success, puts the text straight into
     * wantedMsgs without a notSentMsgs entry.
     */
    private void sendMessageSync(String dstAddr, String msgText, Multiplexor multiplexor)
    {
        Message msg = prepareMessage(dstAddr, msgText);
        try
        {
            synchronized (globalLock)
            {
                multiplexor.sendMessageSync(msg, 10 * 1000);
                wantedMsgs.add(getMessageString(msg));
                printStatus();
            }
        }
        catch (SMPPTimeoutException e)
        {
            System.err.println("Couldn't send message (\"" + getMessageString(msg) + "\", " + msg.getSequenceNumber()
                    + "), due to timeout");
        }
        catch (SMPPException e)
        {
            System.err.println("Couldn't send message (\"" + getMessageString(msg) + "\", " + msg.getSequenceNumber()
                    + "), nested: " + e.getMessage());
        }
    }

    /**
     * Builds a type 4 message from the fixed source address; handleResponse matches its answers by
     * type 0x80000004.
     */
    private static Message prepareMessage(String destinationAddress, String messageString)
    {
        Message message = new Message();
        message.setType(4);
        message.setSourceAddress(sourceAddress);
        message.setDestinationAddress(destinationAddress);
        message.setMessageString(messageString);
        return message;
    }

    private class MessageListenerImpl implements MessageListener
    {

        private Multiplexor multiplexor;

        public MessageListenerImpl(Multiplexor multiplexor)
        {
            this.multiplexor = multiplexor;
        }

        /**
         * Classifies each arrival by text. A wanted text moves to processedMsgs, an already
         * processed text is logged as a redelivery, and any other text goes to unexpectedMsgs.
         * Every case is answered with status 0; a failure while responding is only logged, and
         * true is returned regardless.
         */
        public boolean handleMessage(Message msg) throws SMPPUserException
        {
            try
            {
                if (!wantedMsgs.contains(getMessageString(msg)))
                {
                    if (!processedMsgs.contains(getMessageString(msg)))
                    {
                        System.out.println("Unknown message arrived from \"" + msg.getSourceAddress() + "\" (\""
                                + getMessageString(msg) + "\", " + msg.getSequenceNumber() + ")");
                        unexpectedMsgs.add(getMessageString(msg));
                    }
                    else
                    {
                        System.out.println("ReDeliver arrived from \"" + msg.getSourceAddress() + "\" (\""
                                + getMessageString(msg) + "\", " + msg.getSequenceNumber() + ")");
                    }
                }
                else
                {
                    wantedMsgs.remove(getMessageString(msg));
                    processedMsgs.add(getMessageString(msg));
                }
                msg.setStatus(0);
                multiplexor.sendResponse(msg);
            }
            catch (Throwable e)
            {
                System.err.println("Couldn't send response to message arrived from \"" + msg.getSourceAddress()
                        + "\" (\"" + getMessageString(msg) + "\", " + msg.getSequenceNumber() + ")");
            }
            return true;
        }
    }

    /**
     * Largest send-to-response time seen, in milliseconds; it is updated only under globalLock.
     */
    private long maxProcessingTime = 0;

    private class ResponseListenerImpl implements ResponseListener
    {

        private String secs(long millisecs)
        {
            // Formats milliseconds as seconds with three decimals, e.g. 1005 gives "1.005".
            return String.format("%d.%03d", millisecs / 1000, millisecs % 1000);
        }

        public void handleResponse(PDU pdu) throws SMPPException
        {
            // 0x80000004: response to a message of type 4
            if (pdu.getType() == 0x80000004)
            {
                synchronized (globalLock)
                {
                    MessageWithTimes msgwt = (MessageWithTimes)notSentMsgs.remove(new Integer(pdu.getSequenceNumber()));
                    // The sequence number is not pending, for example because of a duplicate
                    // response or a send whose entry was never added.
                    if (msgwt == null)
                    {
                        System.err.println("Response to not sent message:" + pdu.getSequenceNumber());
                    }
                    else
                    {
                        msgwt.setResponseTime(System.currentTimeMillis());
                        Message msg = msgwt.getMessage();
                        long processingTime = msgwt.getProcessingTime();
                        // Keeps the larger value; for example, a previous max of 300 and a new
                        // time of 250 leaves 300.
                        maxProcessingTime = (maxProcessingTime > processingTime) ? maxProcessingTime : processingTime;
                        // Status 0 means the message was accepted, so its text is then awaited as
                        // an incoming message; any other status queues the message for resending.
                        boolean sentOk = pdu.getStatus() == 0;
                        if (sentOk)
                        {
                            wantedMsgs.add(getMessageString(msg));
                        }
                        else
                        {
                            sentFailedMsgs.add(msg);
                        }
                    }
                }
            }
            else
            {
                System.err
                        .println("Unexpected response: type=0x"
                                + Integer.toHexString(pdu.getType()) + " sn=" + pdu.getSequenceNumber());
            }
        }
    }

    /**
     * Prints one line of counters; each size is read separately, so the numbers may come from
     * slightly different moments.
     */
    private void printStatus()
    {
        System.out.println("********* total sent:" + totalSent + "    not sent:" + notSentMsgs.size() + " failed:"
                + sentFailedMsgs.size() + " wanted:" + wantedMsgs.size() + " unexpected:" + unexpectedMsgs.size()
                + " processed:" + processedMsgs.size());
    }
}
