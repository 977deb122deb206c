/*
 * A stand-in for an SMSC, for running and testing this project's SMPP client where no SMSC is to
 * be had. Its server side is the served library jsmpp, not com.mimedex.smpp, so that the two sides
 * check each other.
 */
package smsc;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.jsmpp.bean.BroadcastSm;
import org.jsmpp.bean.CancelBroadcastSm;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.QueryBroadcastSm;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.RawDataCoding;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.BroadcastSmResult;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QueryBroadcastSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.SubmitMultiResult;
import org.jsmpp.session.SubmitSmResult;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.ServerConnectionFactory;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.util.MessageIDGenerator;
import org.jsmpp.util.RandomDecimalMessageIDGenerator;

/**
 * Stores each submit_sm and forwards it as a deliver_sm to a bound receiver or transceiver whose
 * address_range matches its destination. Settings, each given on the command line as key=value:
 * port (2775), password (secret) and queue_limit (100000), the most messages held for one
 * destination.
 */
public class Smsc implements Runnable, AutoCloseable, ServerMessageReceiverListener {

    private static final int ESME_RINVCMDID = 0x03;
    private static final int ESME_RINVPASWD = 0x0E;
    private static final int ESME_RMSGQFUL = 0x14;

    private final SMPPServerSessionListener listener;
    private final String password;
    private final int queueLimit;
    private final MessageIDGenerator messageIds = new RandomDecimalMessageIDGenerator();
    private final List<SMPPServerSession> sessions = new CopyOnWriteArrayList<>();
    /** Messages not yet delivered, oldest first. */
    private final LinkedList<SubmitSm> held = new LinkedList<>();

    private Smsc(Properties settings) throws IOException {
        password = settings.getProperty("password", "secret");
        queueLimit = Integer.parseInt(settings.getProperty("queue_limit", "100000"));
        listener = new SMPPServerSessionListener(Integer.parseInt(settings.getProperty("port", "2775")),
                new ServerConnectionFactory() {
                    public ServerConnection listen(int port) throws IOException {
                        return listen(port, 0, 50);
                    }

                    public ServerConnection listen(int port, int timeout) throws IOException {
                        return listen(port, timeout, 50);
                    }

                    public ServerConnection listen(int port, int timeout, int backlog) throws IOException {
                        // Without TCP_NODELAY each deliver_sm can wait for the ESME's delayed ACK.
                        ServerSocket socket = new ServerSocket(port, backlog, InetAddress.getLoopbackAddress()) {
                            public Socket accept() throws IOException {
                                Socket accepted = super.accept();
                                accepted.setTcpNoDelay(true);
                                return accepted;
                            }
                        };
                        socket.setSoTimeout(timeout);
                        return new ServerSocketConnection(socket);
                    }
                });
        listener.setMessageReceiverListener(this);
        // jsmpp would refuse the PDUs beyond its queue with ESME_RTHROTTLED; only queue_limit refuses here.
        listener.setQueueCapacity(Integer.MAX_VALUE);
    }

    /**
     * Starts a stand-in with the given key=value settings, accepting sessions on a thread of its own.
     */
    public static Smsc start(String... settings) throws IOException {
        Properties properties = new Properties();
        for (String setting : settings) {
            properties.load(new StringReader(setting));
        }
        Smsc smsc = new Smsc(properties);
        new Thread(smsc, "smsc").start();
        return smsc;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("SMSC stand-in listening on localhost:" + start(args).listener.getPort());
    }

    /**
     * Accepts sessions until closed.
     */
    public void run() {
        try {
            while (true) {
                SMPPServerSession session = listener.accept();
                sessions.add(session);
                new Thread(() -> serve(session), "smsc-session").start();
            }
        } catch (IOException closed) {
        }
    }

    public void close() throws IOException {
        listener.close();
        for (SMPPServerSession session : sessions) {
            session.close();
        }
    }

    private void serve(SMPPServerSession session) {
        try {
            BindRequest bind = session.waitForBind(5000);
            // Only the password is checked, and a bind with any system_id is accepted.
            if (!password.equals(bind.getPassword())) {
                bind.reject(ESME_RINVPASWD);
                return;
            }
            bind.accept("smsc");
            if (bind.getBindType().isReceivable()) {
                deliver(session, Pattern.compile(bind.getAddressRange()));
            }
        } catch (Exception e) {
            System.err.println("SMSC stand-in: session ended: " + e);
            session.close();
        }
    }

    public SubmitSmResult onAcceptSubmitSm(SubmitSm message, SMPPServerSession source) throws ProcessRequestException {
        synchronized (held) {
            if (held.stream().filter(m -> m.getDestAddress().equals(message.getDestAddress())).count() >= queueLimit) {
                throw new ProcessRequestException("Message queue full", ESME_RMSGQFUL);
            }
            held.add(message);
            held.notifyAll();
        }
        // registered_delivery, validity_period and schedule_delivery_time are ignored, so no
        // delivery receipt is ever sent, held messages never expire and each message can go out at
        // once.
        return new SubmitSmResult(messageIds.newMessageId(), new OptionalParameter[0]);
    }

    /**
     * Delivers the held messages for the range while the session stays bound; one that is refused,
     * left unanswered or not sent is held again.
     */
    private void deliver(SMPPServerSession session, Pattern range) throws InterruptedException {
        while (session.getSessionState().isBound()) {
            SubmitSm message = take(range);
            if (message == null) {
                continue;
            }
            try {
                OptionalParameter payload = message.getOptionalParameter(OptionalParameter.Tag.MESSAGE_PAYLOAD);
                // Each deliver_sm has esm_class, protocol_id and priority_flag set to zero and
                // asks for no receipt, whatever the submit_sm held, and message_payload is the
                // only optional parameter passed on.
                session.deliverShortMessage(message.getServiceType(),
                        TypeOfNumber.valueOf(message.getSourceAddrTon()),
                        NumberingPlanIndicator.valueOf(message.getSourceAddrNpi()), message.getSourceAddr(),
                        TypeOfNumber.valueOf(message.getDestAddrTon()),
                        NumberingPlanIndicator.valueOf(message.getDestAddrNpi()), message.getDestAddress(),
                        new ESMClass(), (byte) 0, (byte) 0, new RegisteredDelivery(),
                        new RawDataCoding(message.getDataCoding()), message.getShortMessage(),
                        payload == null ? new OptionalParameter[0] : new OptionalParameter[] {payload});
            } catch (Exception e) {
                synchronized (held) {
                    held.addFirst(message);
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * The oldest held message for the range, or null after waiting up to a second for one.
     */
    private SubmitSm take(Pattern range) throws InterruptedException {
        synchronized (held) {
            for (Iterator<SubmitSm> i = held.iterator(); i.hasNext();) {
                SubmitSm message = i.next();
                if (range.matcher(message.getDestAddress()).matches()) {
                    i.remove();
                    return message;
                }
            }
            held.wait(1000);
            return null;
        }
    }

    /**
     * submit_multi, query_sm, replace_sm, cancel_sm, data_sm and the broadcast operations are all
     * valid SMPP commands, yet here they are refused with ESME_RINVCMDID, the status for an
     * invalid command ID.
     */
    private static ProcessRequestException unsupported() {
        return new ProcessRequestException("Not supported by the SMSC stand-in", ESME_RINVCMDID);
    }

    public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti request, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    public QuerySmResult onAcceptQuerySm(QuerySm request, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    public void onAcceptReplaceSm(ReplaceSm request, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    public void onAcceptCancelSm(CancelSm request, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    public BroadcastSmResult onAcceptBroadcastSm(BroadcastSm request, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    public void onAcceptCancelBroadcastSm(CancelBroadcastSm request, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    public QueryBroadcastSmResult onAcceptQueryBroadcastSm(QueryBroadcastSm request, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    public DataSmResult onAcceptDataSm(DataSm request, Session source) throws ProcessRequestException {
        throw unsupported();
    }
}
