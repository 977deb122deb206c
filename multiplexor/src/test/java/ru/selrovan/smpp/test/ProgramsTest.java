/*
 * Runs each program's main() against an SMSC started by Smsc.start, with System.out swapped for a
 * UTF-8 buffer before each test and restored after it, and then searches the captured text. Output
 * from every thread in the JVM lands in the same buffer, so the longer tests poll it until the
 * expected lines appear.
 */
package ru.selrovan.smpp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mimedex.smpp.test.MessagesTest;

import ru.selrovan.smpp.Message;
import ru.selrovan.smpp.Multiplexor;
import ru.selrovan.smpp.SMPPException;

import smsc.Smsc;

/**
 * Each program run through its main(), as README starts it from multiplexor, against the SMSC stand-in.
 */
public class ProgramsTest
{
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Smsc smsc;

    @Before
    public void captureOutput() throws Exception
    {
        System.setOut(new PrintStream(output, true, "UTF-8"));
    }

    @After
    public void restoreOutput() throws Exception
    {
        System.setOut(stdout);
        if (smsc != null)
        {
            smsc.close();
        }
    }

    private String output() throws Exception
    {
        return output.toString("UTF-8");
    }

    @Test
    public void codingTestPrintsSixteenBytesALineAndTheTextBack() throws Exception
    {
        CodingTest.main(new String[] {"Hello {world} @ 10€"});
        String[] lines = output().split("\n");
        assertEquals("src: Hello {world} @ 10€", lines[0]);
        // Worked from GSM7CharSet: H e l l o and the space map to 48 65 6c 6c 6f 20, { and }
        // become the escape 1b followed by 28 and 29, and the sixteen octets of "Hello {world} "
        // fill the first line.
        assertEquals("48 65 6c 6c 6f 20 1b 28   77 6f 72 6c 64 1b 29 20 ", lines[2]);
        // The six octets left are @ as 00, the space, 1 and 0 as 20 31 30, and € as 1b 65;
        // lines[1], which lies between the source line and the bytes, is not checked.
        assertEquals("00 20 31 30 1b 65 ", lines[3]);
        assertEquals("bck: Hello {world} @ 10€", lines[4]);
    }

    @Test
    public void messagesTestShowsTheFileUnderEachCharset() throws Exception
    {
        File file = new File("c:\\Work\\temp\\4");
        Files.write(file.toPath(), new byte[] {0, 'H', 0, 'i'});
        try
        {
            MessagesTest.main(new String[0]);
        }
        finally
        {
            file.delete();
        }
        String out = output();
        assertTrue(out, out.contains("UCS2: Hi\n"));
        // The four bytes 00 48 00 69 give Hi when read as UTF-16BE, keep both NULs as Latin-1, and
        // turn each 00 into @ as GSM 7-bit.
        assertTrue(out, out.contains("LATIN1: \0H\0i\n"));
        assertTrue(out, out.contains("7BIT: @H@i\n"));
        assertTrue(out, out.contains("Binary:  00 48 00 69\n"));
        assertTrue(out, out.contains("Test: ????????????\n"));
    }

    @Test(timeout = 120000)
    public void senderGetsAllThroughAndReceiverTakesThemAfterTheQueueWasFull() throws Exception
    {
        smsc = Smsc.start("queue_limit=100");
        Thread sender = new Thread(() -> Test_Sender.main(new String[0]));
        sender.start();
        // The sender runs until the SMSC, limited to 100 queued messages, refuses one; only then
        // is the receiver started to drain the queue.
        while (!output().contains("failed response"))
        {
            Thread.sleep(10);
        }
        Thread receiver = new Thread(() -> Test_Receiver.main(new String[0]));
        // A daemon thread, so a receiver that never returns does not keep the JVM alive after the
        // test.
        receiver.setDaemon(true);
        receiver.start();
        sender.join();
        assertTrue(output().contains("sent:300 failed:0"));
        assertTrue(output().contains("\nFinished\n"));

        Pattern arrived = Pattern.compile("Message \\d+ arrived from \"1\": \"(test \\d+)\"");
        Set<String> texts = new HashSet<>();
        // The whole buffer is matched again on each pass, so the set drops repeats; the loop ends
        // once 300 distinct texts have arrived from address 1, or else the 120 s test timeout
        // fails it.
        while (texts.size() < 300)
        {
            Thread.sleep(100);
            for (Matcher m = arrived.matcher(output()); m.find();)
            {
                texts.add(m.group(1));
            }
        }
    }

    @Test(timeout = 300000)
    public void multiplexorGetsAllMessagesBack() throws Exception
    {
        smsc = Smsc.start();
        Test_Multiplexor.main(new String[0]);
        assertTrue(output().contains("processed:10000\nShutdown...\nFinished\n"));
    }

    @Test(timeout = 300000)
    public void multiplexorGoesOnWhileUnknownMessagesArrive() throws Exception
    {
        smsc = Smsc.start();
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream("sender.properties"))
        {
            config.load(in);
        }
        // A second session, configured from sender.properties in the working directory, sends 3000
        // messages to 91 while Test_Multiplexor runs, which must still report its own 10000.
        Multiplexor other = new Multiplexor();
        other.init(config, "unknown-sender");
        other.connect();
        Thread unknownSender = new Thread(() -> {
            try
            {
                for (int i = 0; i < 3000; i++)
                {
                    Message msg = new Message();
                    msg.setType(4);
                    msg.setSourceAddress("1");
                    msg.setDestinationAddress("91");
                    msg.setMessageString("unknown " + i);
                    other.sendMessageSync(msg, 5000);
                }
            }
            catch (SMPPException e)
            {
                throw new RuntimeException(e);
            }
        });
        unknownSender.start();
        Test_Multiplexor.main(new String[0]);
        unknownSender.join();
        other.shutdown();
        // The listener may still print between the main thread's last lines.
        assertTrue(output().contains(" processed:10000\n"));
        assertTrue(output().contains("\nFinished\n"));
    }
}
