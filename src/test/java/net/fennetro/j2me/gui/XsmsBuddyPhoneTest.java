/*
 * Runs alice's phone app through the buddy, xSMS, position and config screens while bob is a bare
 * BrokerConnection in the same JVM. Bob subscribes to his own xSMS key whenever he reaches state 1
 * and records each content he is reported. Every test starts with bob granting alice some flags
 * through a buddy service message. It then adds bob from alice's Add buddy form and waits, via
 * bobListed, until the server holds nothing pending for her and her list shows bob with the
 * expected flags and permissions. Server, MIDlet and bob are static and started once, so the tests
 * share their state.
 */
package net.fennetro.j2me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MessageServer;
import unnamed.BrokerConnection;
import unnamed.Buddy;
import unnamed.InfoForm;
import unnamed.ServerStateListener;
import unnamed.Screen;
import unnamed.ScrollingTextItem;
import unnamed.ServiceException;
import unnamed.ServiceMessage;
import unnamed.Settings;
import unnamed.StatusReporter;
import unnamed.TextLogger;
import unnamed.XsmsMessage;

/** The phone app logged in as alice against the server stand-in; bob is a bare connection. */
public class XsmsBuddyPhoneTest {
    private static MessageServer server;
    private static FennetroJ2meGui midlet;
    private static GuiController gc;
    private static FennetroServiceClient alice;
    private static Bob bob;

    /** bob: receives his xSMS. */
    private static final class Bob implements ServerStateListener, StatusReporter {
        BrokerConnection connection;
        final Vector received = new Vector();

        public void onStateChange(int state, ServiceException cause) {
            // State 1 is the state the class waits for as connected. Subscribing here, rather than
            // once after connect, renews the subscription on every new login.
            if (state == 1) {
                try {
                    connection.subscribe(new Screen("<key oid='device.bob.xsms'/>", "", "<qos/>"));
                } catch (ServiceException e) {
                    throw new IllegalStateException(e.toString());
                }
            }
        }

        public void report(Screen m, String id) {
            received.addElement(m.getContentString());
        }

        /**
         * The payload lists alice once with the comma-separated flags bob grants her, published on
         * the fennetro.service key. These become the permissions alice's list shows for bob.
         */
        void grantAlice(String flags) throws ServiceException {
            ServiceMessage sm = new ServiceMessage();
            sm.setService("buddy");
            sm.setServiceType("named");
            sm.setTask("addBuddies");
            sm.setPayload("<bc><b ln='alice' f='" + flags + "'/></bc>");
            connection.publish(new Screen("<key oid='fennetro.service'/>", sm.toXml(), ""));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = TestPhone.server(0);
        midlet = TestPhone.startLoggedIn(server, "alice");
        gc = midlet.getService();
        alice = midlet.getMessenger();
        // Bob gets the same login settings the phone gets from TestPhone.startLoggedIn, including
        // the 100 ms poll interval.
        Settings s = new Settings(null);
        s.put("loginName", "bob");
        s.put("password", "secret");
        s.put("serverPort", "" + server.getPort());
        s.put("pollInterval", "100");
        bob = new Bob();
        bob.connection = new BrokerConnection(s, new TextLogger(null, null), bob);
        // The reporter is added before connect, so contents delivered right after the first
        // subscription are already recorded.
        bob.connection.addStatusReporter(bob);
        bob.connection.connect();
        TestPhone.waitUntil("bob connected", () -> bob.connection.getState() == 1);
    }

    @AfterClass
    public static void stop() {
        bob.connection.stop();
        alice.stop();
        server.stop();
    }

    /** The current screen, once it is of the type. */
    private static Object shown(Class type) {
        TestPhone.waitUntil(type.getName(), () -> type.isInstance(TestPhone.current()));
        return TestPhone.current();
    }

    /**
     * True only when the table's keys are exactly the listed names. For "xsms,gps", a table
     * holding xsms and gps passes, while one also holding hist fails on size 3 against 2 names.
     */
    private static boolean same(Hashtable table, String list) {
        String[] keys = list.split(",");
        for (int i = 0; i < keys.length; i++) {
            if (!table.containsKey(keys[i])) {
                return false;
            }
        }
        return table.size() == keys.length;
    }

    /** Waits until alice handled all answers and her buddies list shows bob with exactly the flags she grants and the permissions granted to her. */
    private static void bobListed(String flags, String permissions) {
        TestPhone.waitUntil("bob listed " + flags + "/" + permissions, () -> {
            // The buddies form may be rebuilt while it is read; find then yields null and the
            // check is simply retried on the next poll.
            ScrollingTextItem it = TestPhone.find(GuiController.getBuddiesForm(gc), "bob");
            Buddy b = it == null ? null : (Buddy) it.getTag();
            // settled is required too, so an answer still in flight cannot change bob's entry
            // after the check has passed.
            return TestPhone.settled(server) && b != null && same(b.flags, flags) && same(b.permissions, permissions);
        });
    }

    private static void addBob() {
        TestPhone.waitUntil("answers handled", () -> TestPhone.settled(server)); // a list rebuilt later would show itself again
        gc.showScreen(GuiController.getBuddiesForm(gc));
        TestPhone.select("Add buddy");
        // Waits until the new buddy's form, recognised by its xSMS permission row, is current. Its
        // tag is the Buddy whose login name is set next, before Add buddy is chosen again on that
        // form.
        TestPhone.item("Can send me xSMS");
        ((Buddy) ((InfoForm) TestPhone.current()).getTag()).setLoginName("bob");
        TestPhone.select("Add buddy");
    }

    @Test
    public void buddyAddedWithPermissionsThenChangedPermissionsSaved() throws Exception {
        bob.grantAlice("xsms,gps");
        addBob();
        // A freshly added buddy gets xsms, status and gps as alice's flags whatever bob granted;
        // bob's grant shows only in the permissions.
        bobListed("xsms,status,gps", "xsms,gps");
        TestPhone.select("bob");
        TestPhone.select("Set permissions");
        // Each select toggles a row: My online status removes status and See history tracks adds
        // hist, so the saved flags become xsms,gps,hist.
        TestPhone.select("My online status");
        TestPhone.select("See history tracks");
        TestPhone.select("Save");
        gc.getBuddyModel().setBuddies("<bc/>"); // forget them: the list below is the server's
        // The list was emptied just before, so bobListed can only pass once the answer to this
        // request has arrived from the server.
        gc.getBuddyModel().requestBuddies(alice);
        bobListed("xsms,gps,hist", "xsms,gps");
    }

    @Test
    public void xsmsSentThenReceivedReadAndDeleted() throws Exception {
        bob.grantAlice("xsms");
        addBob();
        bobListed("xsms,status,gps", "xsms");

        gc.showScreen(GuiController.getXsmsForm(gc));
        TestPhone.select("Write xSMS");
        TextBox box = (TextBox) shown(TextBox.class);
        box.setString("hello bob");
        TestPhone.press("Done");
        // Choosing bob on the recipient list sends the text written in the box.
        TestPhone.select("bob");
        assertEquals("Sent successfully to bob", TestPhone.ok("Sent successfully"));
        // Exactly one sent message is expected, so the store must hold none when this test begins.
        assertEquals(1, MessageStore.getInstance().getSent().size());
        TestPhone.waitUntil("bob got it", () -> bob.received.size() == 1);
        // indexOf > 0 checks that the body sits inside the markup bob receives, not at its start.
        assertTrue(((String) bob.received.elementAt(0)).indexOf("<b>hello bob</b>") > 0);
        assertTrue(((XsmsMessage) MessageStore.getInstance().getSent().elementAt(0)).getSentTime().length() > 0);

        // Bob publishes directly on alice's xSMS key, marked persistent so the server keeps the
        // message for her.
        Screen x = new Screen("<key oid='device.alice.xsms'/>", "<x><st>now</st><f>bob</f><to>alice</to><sb></sb><b>hi alice</b></x>", "");
        x.setPersistent(true);
        bob.connection.publish(x);
        TestPhone.waitUntil("received", () -> MessageStore.getInstance().getIncoming().size() == 1);
        gc.showScreen(GuiController.getXsmsForm(gc));
        // Waits until the Inbox row of the xSMS list reads (1/1) before opening it.
        TestPhone.item("Inbox (1/1)");
        TestPhone.select("Inbox");
        TestPhone.select("bob");
        TestPhone.select("Read");
        assertTrue(((TextBox) shown(TextBox.class)).getString().endsWith("hi alice"));
        assertEquals(0, MessageStore.getInstance().getIncoming().getUnreadCount());

        // Delete on the inbox options form is expected to remove the only incoming message, the
        // one just read.
        gc.showScreen(GuiController.getInboxOptionsForm(gc));
        TestPhone.select("Delete");
        assertEquals(0, MessageStore.getInstance().getIncoming().size());
        gc.showScreen(GuiController.getXsmsForm(gc));
        TestPhone.select("Sent");
        TestPhone.select("bob");
        TestPhone.select("Delete");
        assertEquals(0, MessageStore.getInstance().getSent().size());
    }

    @Test
    public void followedBuddyPositionFillsTheRows() throws Exception {
        bob.grantAlice("gps");
        addBob();
        bobListed("xsms,status,gps", "gps");
        TestPhone.select("bob");
        TestPhone.select("Show Position");
        // The fields trace to the rows as follows. Latitude 4807.038 N gives Lat: 48, and
        // longitude 01131.000 E gives Lon: 011°31'. Speed 022.4 knots times 1.852 is about 41.5,
        // shown as 41 km/h, and course 084.4 is shown as 84°.
        bob.connection.publish(new Screen("<key oid='device.bob.nmea'/>",
                "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A,h=545", ""));
        ScrollingTextItem lat = TestPhone.item("Lat:");
        // The rows read "Lat: -" until a position arrives; the items are looked up again
        // afterwards because the form may have been rebuilt.
        TestPhone.waitUntil("position shown", () -> !lat.getText().startsWith("Lat: -"));
        assertTrue(TestPhone.item("Lat:").getText(), TestPhone.item("Lat:").getText().startsWith("Lat: 48"));
        assertTrue(TestPhone.item("Lon:").getText(), TestPhone.item("Lon:").getText().startsWith("Lon: 011\u00b031'"));
        assertEquals("Speed: 41 km/h", TestPhone.item("Speed:").getText());
        assertEquals("Heading: 84\u00b0", TestPhone.item("Heading:").getText());
    }

    @Test
    public void configFromTheServerAppliedAndRefusedLoginAlerted() throws Exception {
        // The server pushes the setting mapRadius 777, which the MIDlet is expected to apply to
        // its own settings.
        server.sendConfig("alice", "config", "<pc><pr oid='mapRadius'>777</pr></pc>");
        TestPhone.waitUntil("config applied", () -> "777".equals(midlet.getMapRadius()));

        alice.stop();
        // The wrong password makes the server refuse the login. The alert carries the refusal
        // code, and the connection stays disabled until connect is called again.
        midlet.getSettings().put("password", "wrong");
        alice.connect();
        TestPhone.ok("user.security.authentication.accessDenied");
        assertTrue(alice.isDisabled());
        // Restoring the password and reconnecting leaves alice logged in for whichever tests
        // follow.
        midlet.getSettings().put("password", "secret");
        alice.connect();
        TestPhone.waitUntil("logged in again", () -> alice.isConnected());
    }
}
