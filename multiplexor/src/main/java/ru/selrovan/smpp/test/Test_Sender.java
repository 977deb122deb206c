/*
 * Drives a load test over an SMPP Multiplexor: it loads settings from a properties file, connects,
 * and submits smsToSendCount short messages, asynchronously by default. Each asynchronous send is
 * stored in notSentMsgs under its sequence number. ResponseListenerImpl removes that entry when a
 * submit_sm_resp arrives, then files the text in sentMessages or the Message in failedMsgs
 * according to the response status. Sending and response handling share globalLock, so a response
 * cannot be matched before its entry is stored. Once all responses are in, failed messages are
 * resent in rounds while failedMsgs is non-empty, and then the multiplexor is shut down.
 */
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

public class Test_Sender
{
	/**
	 * Picks sendMessage or sendMessageSync in run; only the asynchronous path adds entries to
	 * notSentMsgs, which is what waitAllResponses waits on.
	 */
	private static final boolean asyncMode = true;
   private static final String destinationAddress = "91";
   private static final String sourceAddress       = "1";
   private static final int smsToSendCount         = 300;
   /**
    * When true, every message carries longMessage through setMessageText, and the per-message
    * "test N" text is not set.
    */
   private static final boolean longMessages       = false;

   private static final String longMessage = " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"+
                                             " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"+
                                             " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"+
                                             " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"+
                                             " 0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";


   private boolean needToTerminate = false;
   /**
    * Counts loop iterations, including sends whose exception was only logged; handler threads read
    * it through printStatus.
    */
   private long totalSent = 0;

   /**
    * Held around each send and each submit_sm_resp handler, so storing a pending entry and
    * matching its response never interleave.
    */
   private Object globalLock = new Object();

   /**
    * for command line running
    */
   public static void main(String[] args)
   {
      Test_Sender test = new Test_Sender();
      test.run("sender.properties");
   }

   /**
    * Maps a sequence number, boxed as Integer, to a MessageWithTimes; the synchronized wrapper
    * covers the size checks made outside globalLock.
    */
   private Map notSentMsgs = Collections.synchronizedMap(new HashMap());
   /**
    * Holds message texts, so identical texts are counted once in the printed totals.
    */
   private Set sentMessages = Collections.synchronizedSet(new HashSet());
   private Set unexpectedMsgs = Collections.synchronizedSet(new HashSet());
   private Set failedMsgs = Collections.synchronizedSet(new HashSet());

   private void run(String configFilename)
   {
      Multiplexor multiplexor = null; 

      try
      {
         System.out.println("Initializing");
         multiplexor = new Multiplexor();
         Properties config = new Properties();
         // The stream is closed by try-with-resources before init reads the loaded Properties.
         try (FileInputStream in = new FileInputStream(configFilename))
         {
            config.load(in);
         }
         multiplexor.setMessageListener(new MessageListenerImpl(multiplexor));
         multiplexor.setResponseListener(new ResponseListenerImpl());
         multiplexor.init(config, "fuck");
         multiplexor.connect();

         System.out.println("Working...");

         totalSent = 0;
         while (!needToTerminate  &&  totalSent<smsToSendCount)
         {
            String msgText = "test " + totalSent;

            if (asyncMode)
            {
               sendMessage(destinationAddress, msgText, multiplexor);
            }
            else
            {
               sendMessageSync(destinationAddress, msgText, multiplexor);
            }
            // Checked before the increment, so with 300 messages status prints at 0, 100 and 200.
            if (totalSent % 100 == 0) 
            {
               printStatus();
            }
            // Stops sending until every pending response has arrived once more than 1000 are
            // outstanding.
            if (notSentMsgs.size()>1000) waitAllResponses();
            totalSent++;
         }
         waitAllResponses();
         printStatus();
         System.err.println("Resend failed messages");
         while (failedMsgs.size()>0) 
         {
            // Resends from a copy so the loop does not walk failedMsgs while handlers add new
            // failures to it.
            Set tmp = new HashSet(failedMsgs);
            for (Iterator i=tmp.iterator(); i.hasNext(); )
            {
               Message failedMsg = (Message)i.next();
               sendMessage(failedMsg.getDestinationAddress(), failedMsg.getMessageString(), multiplexor);
            }
            // Clears the messages just resent; whether another round runs depends on what
            // failedMsgs holds after the wait.
            failedMsgs.removeAll(tmp);
            waitAllResponses();
            printStatus();
         }

         System.out.println("Shutdown...");
         multiplexor.shutdown();
         // Cleared so the catch block does not call shutdown a second time.
         multiplexor = null;
         System.out.println("Finished");
      }
      catch (Throwable e)
      {
         e.printStackTrace();
         // Any Throwable lands here, including a missing config file before connect.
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

   private void waitAllResponses()
   {
      System.err.println("Waiting for responses...");
      // Polls every millisecond; an interrupt is swallowed, so polling goes on until the map is
      // empty.
      while (notSentMsgs.size()>0)
      {
         try
         {
            Thread.sleep(1);
         }
         catch (InterruptedException e)
         {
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
    * Pairs a sent Message with the millisecond send time and response time used to compute
    * latency.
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
       * For example, sent at 1000 and answered at 1250 gives 250; before setResponseTime runs,
       * responseTime is -1.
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

   private void sendMessage(String dstAddr, String msgText, Multiplexor multiplexor)
   {
      Message msg = prepareMessage(dstAddr, msgText);

      try
      {
         synchronized (globalLock)
         {
            multiplexor.sendMessage(msg);
            // Stored only after sendMessage returns; if it throws, there is no entry, so the
            // message is neither waited for nor resent.
            notSentMsgs.put(new Integer(msg.getSequenceNumber()), new MessageWithTimes(msg, System.currentTimeMillis()));
         }
      }
      catch (SMPPException e)
      {
         System.err.println("Couldn't send message (\"" + getMessageString(msg) + "\", "
                 + msg.getSequenceNumber() + "), nested: " + e.getMessage());
      }
   }

   private void sendMessageSync(String dstAddr, String msgText, Multiplexor multiplexor)
   {
      Message msg = prepareMessage(dstAddr, msgText);

      try
      {
         synchronized (globalLock)
         {
            // The whole synchronous call runs under globalLock, so response handlers wait until it
            // returns.
            multiplexor.sendMessageSync(msg, 10000);
         }
      }
      catch (SMPPTimeoutException e)
      {
         System.err.println("Couldn't send message (\"" + getMessageString(msg) + "\", "
                 + msg.getSequenceNumber() + "), due to timeout");
      }
      catch (SMPPException e)
      {
         System.err.println("Couldn't send message (\"" + getMessageString(msg) + "\", "
                 + msg.getSequenceNumber() + "), nested: " + e.getMessage());
      }
   }

   /**
    * Builds a fresh Message for every send, resends included; the source is always sourceAddress.
    */
   private static Message prepareMessage(String destinationAddress, String messageString)
   {
      Message message = new Message();
      // submit_sm
      message.setType(4);
      message.setSourceAddress(sourceAddress);
      message.setDestinationAddress(destinationAddress);
      if (longMessages)
      {
         message.setMessageText(longMessage);
      }
      else
      {
         message.setMessageString(messageString);
      }
      return message;
   }

   /**
    * Sizes come from the synchronized collections; totalSent is read without synchronization.
    */
   private void printStatus()
   {
       System.out.println("********* total sent:"+ totalSent +
               "    not sent:"+ notSentMsgs.size() +
               " sent:"+ sentMessages.size() +
               " failed:"+ failedMsgs.size() +
               " unexpected:"+ unexpectedMsgs.size() );
   }

   /**
    * Handles inbound messages that are not responses: it records their text in unexpectedMsgs and
    * acknowledges each one.
    */
   private class MessageListenerImpl implements MessageListener
   {
      private Multiplexor multiplexor;

      public MessageListenerImpl(Multiplexor multiplexor)
      {
         this.multiplexor = multiplexor;
      }

      public boolean handleMessage(Message msg) throws SMPPUserException
      {
         try
         {
            System.out.println("Unknown message arrived from \""+ msg.getSourceAddress() +"\" (\""+getMessageString(msg)+"\", "+ msg.getSequenceNumber()+")");
            unexpectedMsgs.add(getMessageString(msg));
            // Status 0 marks the reply as accepted.
            msg.setStatus(0);
            multiplexor.sendResponse(msg);
            return true;
         }
         catch (Throwable e)
         {
            System.err.println("Couldn't send response to message arrived from \""+ msg.getSourceAddress() +"\" (\""+getMessageString(msg)+"\", "+ msg.getSequenceNumber()+")");
         }
         // Returns false only when logging, recording or sending the reply threw.
         return false;
      }
   }

   /**
    * Largest latency seen so far, updated only inside globalLock by handleResponse.
    */
   private long maxProcessingTime = 0;
   private class ResponseListenerImpl implements ResponseListener
   {
      private String secs(long millisecs)
      {
         // For example, 1234 ms gives "1.234" and 5 ms gives "0.005".
         return String.format("%d.%03d", millisecs/1000, millisecs % 1000);
      }

      public void handleResponse(PDU pdu) throws SMPPException
      {
         // submit_sm_resp
         if (pdu.getType()==0x80000004)
         {
            synchronized (globalLock)
            {
               // Removing the entry is what lets waitAllResponses finish once the last response is
               // in.
               MessageWithTimes msgwt = (MessageWithTimes)notSentMsgs.remove(new Integer(pdu.getSequenceNumber()));
               // No entry exists for a response that was already matched or for a message that was
               // sent synchronously.
               if (msgwt == null)
               {
                  System.err.println("Response to not sent message:"+pdu.getSequenceNumber());
               }
               else
               {
                  msgwt.setResponseTime(System.currentTimeMillis());
                  Message msg = msgwt.getMessage();
                  long processingTime = msgwt.getProcessingTime();
                  maxProcessingTime = maxProcessingTime>processingTime ? maxProcessingTime : processingTime;
                  String messageString = getMessageString(msg);
                  System.out.print(""+ (pdu.getStatus() == 0 ? "ok" : "failed")
                                 +" response \""+ msg.getSourceAddress() +"\" (\""+messageString+"\", "+ msg.getSequenceNumber()+") in "+secs(processingTime)+" secs"
                                 +", max processing time is "+ secs(maxProcessingTime) +" secs ");
                  printStatus();
                  // Status 0 counts as delivered; any other status queues the original Message for
                  // the resend rounds in run.
                  if (pdu.getStatus() == 0)
                  {
                     sentMessages.add(messageString);
                  }
                  else
                  {
                     failedMsgs.add(msg);
                  }
               }
            }
         }
         else
         {
            System.err.println("Unexpected response: type=0x"+Integer.toHexString(pdu.getType())+" sn="+pdu.getSequenceNumber());
         }
      }
   }
}
