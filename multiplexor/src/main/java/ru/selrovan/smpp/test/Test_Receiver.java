package ru.selrovan.smpp.test;

import java.io.FileInputStream;
import java.util.Properties;

import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.MessageListener;
import ru.selrovan.smpp.Multiplexor;
import ru.selrovan.smpp.PDU;
import ru.selrovan.smpp.ResponseListener;
import ru.selrovan.smpp.SMPPException;
import ru.selrovan.smpp.SMPPUserException;

public class Test_Receiver
{
    public static void main(String[] args)
    {
        Test_Receiver test = new Test_Receiver();
        test.run("receiver.properties");
    }

    /**
     * Checked once per second by run; when true, run shuts down and prints that it finished.
     */
    private boolean needToTerminate = false;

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
            // Listeners are set first, then init with the loaded config, then connect; the second
            // init argument is passed unchanged.
            multiplexor.init(config, "fuck");
            multiplexor.connect();
            System.out.println("Working...");
            while (!needToTerminate)
            {
                Thread.sleep(1000);
            }
            System.out.println("Shutdown...");
            multiplexor.shutdown();
            // Nulling marks a normal shutdown, so the catch block does not shut down a second
            // time.
            multiplexor = null;
            System.out.println("Finished");
        }
        catch (Throwable e)
        {
            // Any failure, including a missing config file or an interrupted sleep, ends up here,
            // and shutdown is attempted if the Multiplexor was created.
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

    private class MessageListenerImpl implements MessageListener
    {

        private Multiplexor multiplexor;

        public MessageListenerImpl(Multiplexor multiplexor)
        {
            this.multiplexor = multiplexor;
        }

        /**
         * Answers with status 0 before logging. It returns true once the response is sent, and
         * returns false if setting the status or sending throws, in which case the arrival itself
         * is not printed.
         */
        public boolean handleMessage(Message msg) throws SMPPUserException
        {
            try
            {
                msg.setStatus(0);
                multiplexor.sendResponse(msg);
                System.out.println("Message " + msg.getSequenceNumber() + " arrived from \"" + msg.getSourceAddress()
                        + "\": \"" + msg.getMessageString() + '"');
                return true;
            }
            catch (Throwable e)
            {
                System.err.println("Couldn't send response to message " + msg.getSequenceNumber() + " arrived from \""
                        + msg.getSourceAddress() + "\"");
                return false;
            }
        }
    }

    private class ResponseListenerImpl implements ResponseListener
    {
        /**
         * This class sends nothing, so every response is reported as unexpected whatever its type.
         */
        public void handleResponse(PDU pdu) throws SMPPException
        {
            System.err
                    .println("Unexpected response: type=0x"
                            + Integer.toHexString(pdu.getType()) + " sn=" + pdu.getSequenceNumber());
        }
    }

}
