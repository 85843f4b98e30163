/*
 * Runs the client connection over HTTP against a real server on a free port, with a blank MIDlet
 * started once for the class as the emulator context. Each test creates connections through
 * connect, which sets login, ping and poll intervals and records every connection so stopAll can
 * stop it along with the server. Phone records what a connection reports. The tests wait on those
 * records to follow the connection as it loses the server, queues work and comes back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import net.fennetro.j2me.gui.TestPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MessageServer;

/** The client side of the connection, over HTTP in the emulator, against the server stand-in. */
public class BrokerConnectionTest {
    private MessageServer server;
    private final Vector connections = new Vector();

    /** Records what a connection reports: states (after subscribing to "news" at each login), errors, received contents. */
    private static final class Phone implements ServerStateListener, ResultHandler, StatusReporter {
        BrokerConnection connection;
        final Vector states = new Vector();
        final Vector errors = new Vector();
        final Vector received = new Vector();
        int sent;

        public void onStateChange(int state, ServiceException cause) {
            // Subscribing before the state is recorded means that one entry in states also implies
            // the news subscription was requested. This runs on each state 1, so a reconnect
            // subscribes again.
            if (state == 1) {
                try {
                    connection.subscribe(new Screen("<key oid='news'/>", "", "<qos/>"));
                } catch (ServiceException e) {
                    errors.addElement(e.getCode());
                }
            }
            states.addElement(new Integer(state));
        }

        public void onResult(Result result) {
            // sent counts reported results and is compared with 1 once the queued publish has gone
            // out.
            sent++;
        }

        public boolean onError(ServiceException e) {
            errors.addElement(e.getCode());
            return false;
        }

        public void report(Screen m, String id) {
            received.addElement(m.getContentString());
        }
    }

    @BeforeClass
    public static void emulator() {
        TestPhone.context();
    }

    @Before
    public void startServer() throws Exception {
        server = TestPhone.server(0);
    }

    @After
    public void stopAll() {
        for (int i = 0; i < connections.size(); i++) {
            ((BrokerConnection) connections.elementAt(i)).stop();
        }
        server.stop();
    }

    private Phone connect(String login, String password, String pingInterval, String pollInterval) {
        Settings s = new Settings(null);
        s.put("loginName", login);
        s.put("password", password);
        s.put("serverPort", "" + server.getPort());
        s.put("pingInterval", pingInterval);
        s.put("pollInterval", pollInterval);
        Phone p = new Phone();
        p.connection = new BrokerConnection(s, new TextLogger(null, null), p);
        p.connection.addResultHandler(p);
        p.connection.addStatusReporter(p);
        p.connection.connect();
        connections.addElement(p.connection);
        return p;
    }

    @Test
    public void queuesWhileServerIsDownAndSendsOnReconnect() throws Exception {
        // A 10 s ping interval keeps pings out of the way, while 100 ms polls notice the lost and
        // the returned server quickly.
        final Phone alice = connect("alice", "secret", "10000", "100");
        TestPhone.waitUntil("connected", () -> alice.states.size() == 1);
        int port = server.getPort();
        server.stop();
        TestPhone.waitUntil("lost", () -> alice.connection.getState() == 2);

        // Publishing in state 2 does not fail: the message waits in the connection's queue, as
        // getQueue's size shows.
        assertEquals("queued", alice.connection.publish(new Screen("<key oid='news'/>", "while away", "")));
        assertEquals(1, alice.connection.getQueue(null).size());

        // The server is restarted on the same port the connection still points at, so it can log
        // in again. Its renewed news subscription then delivers alice's own queued message back to
        // her.
        server = TestPhone.server(port);
        TestPhone.waitUntil("sent on reconnect", () -> alice.received.contains("while away"));
        assertEquals(0, alice.connection.getQueue(null).size());
        assertEquals(1, alice.sent);
    }

    @Test
    public void answeredPingsAreNoTimeoutUnansweredAre() throws Exception {
        // Here pings every 100 ms keep the connection busy, while polls come only 60 s apart.
        final Phone alice = connect("alice", "secret", "100", "60000");
        TestPhone.waitUntil("connected", () -> alice.states.size() == 1);
        // About five pings fall within 500 ms, and all of them being answered must raise no error.
        Thread.sleep(500);
        assertEquals(0, alice.errors.size());
        server.stop();
        // With the server gone, an unanswered ping reports communication.timeout and the
        // connection drops to state 2.
        TestPhone.waitUntil("timeout", () -> alice.errors.contains("communication.timeout"));
        assertEquals(2, alice.connection.getState());
    }
}
