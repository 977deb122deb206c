/*
 * Checks that a Transmitter tells its listeners of every send, whether it succeeds or fails, over
 * a real loopback socket pair whose client side is closed between the two sends.
 */
package com.mimedex.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.mimedex.smpp.pdu.PDU;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TransmitterTest {

    @Test
    public void listenersAreToldOfEachTry() throws Exception {
        // Port 0 lets the system choose a free port, which getLocalPort reads back.
        try (ServerSocket server = new ServerSocket(0)) {
            Connection connection = new Connection("localhost", server.getLocalPort());
            // accept returns the server end of the link the Connection opened, so the test can
            // read what the transmitter wrote.
            Socket peer = server.accept();
            Transmitter transmitter = new Transmitter(connection);
            List<SentPDUEvent> events = new ArrayList<>();
            transmitter.addClientPDUEventListener(events::add);

            PDU pdu = new PDU(0x15, 0, 1, new byte[0]);
            transmitter.send(pdu);
            assertEquals(0x15, PDU.read(peer.getInputStream()).getType());

            // Once the connection is closed, the second send must throw IOException, yet the
            // listener still gets an event marked not ok that carries the same transmitter,
            // connection and PDU.
            connection.close();
            try {
                transmitter.send(pdu);
                fail("a write on a closed connection went through");
            } catch (IOException expected) {
            }
            assertEquals(2, events.size());
            assertEquals(true, events.get(0).isOk());
            assertEquals(false, events.get(1).isOk());
            assertSame(transmitter, events.get(1).getSource());
            assertSame(connection, events.get(1).getConnection());
            assertSame(pdu, events.get(1).getPDU());
            peer.close();
        }
    }
}
