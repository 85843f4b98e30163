package net.fennetro.j2me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MessageServer;
import unnamed.BrokerConnection;
import unnamed.Buddy;
import unnamed.Form2;
import unnamed.GpsListener2;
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
    private static GuiController gc;
    private static FennetroServiceClient alice;
    private static Bob bob;

    /** bob: receives his xSMS. */
    private static final class Bob implements GpsListener2, StatusReporter {
        BrokerConnection connection;
        final Vector received = new Vector();

        public void onSentence(int state, ServiceException cause) {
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
        server = new MessageServer(0, new File("stubs/server/accounts.txt"), null);
        String port = "" + server.getPort();
        FennetroJ2meGui midlet = TestPhone.start(new String[] { "loginName", "alice", "password", "secret", "serverPort", port, "pollInterval", "100" });
        gc = midlet.getService();
        alice = midlet.getMessenger();
        alice.connect();
        Settings s = new Settings(null);
        s.set("loginName", "bob");
        s.set("password", "secret");
        s.set("serverPort", port);
        s.set("pollInterval", "100");
        bob = new Bob();
        bob.connection = new BrokerConnection(s, new TextLogger(null, null), bob);
        bob.connection.addStatusReporter(bob);
        bob.connection.connect();
        TestPhone.waitUntil("both connected", () -> alice.isConnected() && bob.connection.getState() == 1);
    }

    @AfterClass
    public static void stop() {
        bob.connection.stop();
        alice.stop();
        server.stop();
    }

    /** The item whose text starts with text, once the current screen is a list that shows it. */
    private static ScrollingTextItem item(String text) throws Exception {
        final ScrollingTextItem[] found = new ScrollingTextItem[1];
        final Field f = Form2.class.getDeclaredField("items");
        f.setAccessible(true);
        TestPhone.waitUntil("item " + text, () -> {
            try {
                Vector items = (Vector) f.get(TestPhone.current());
                for (int i = 0; i < items.size(); i++) {
                    ScrollingTextItem it = (ScrollingTextItem) items.elementAt(i);
                    if (it.getText().startsWith(text)) {
                        found[0] = it;
                        return true;
                    }
                }
            } catch (Exception e) {
                // not a list screen (yet)
            }
            return false;
        });
        return found[0];
    }

    /** The current screen, once it is of the type. */
    private static Object shown(Class type) {
        TestPhone.waitUntil(type.getName(), () -> type.isInstance(TestPhone.current()));
        return TestPhone.current();
    }


    private static void select(String text) throws Exception {
        ScrollingTextItem it = item(text);
        gc.handleMenu(it.getCommand(), (Form2) TestPhone.current(), it, null, -999);
    }

    /** @return true if alice lists login with exactly the flags she grants and the permissions granted to her */
    private static boolean listed(String login, String flags, String permissions) {
        Vector list = gc.getBuddyModel().buildBuddyList(false, null);
        for (int i = 0; i < list.size(); i++) {
            Buddy b = (Buddy) list.elementAt(i);
            if (b.getLoginName().equals(login)) {
                return same(b.flags, flags) && same(b.permissions, permissions);
            }
        }
        return false;
    }

    private static boolean same(Hashtable table, String list) {
        String[] keys = list.split(",");
        for (int i = 0; i < keys.length; i++) {
            if (!table.containsKey(keys[i])) {
                return false;
            }
        }
        return table.size() == keys.length;
    }

    /** Waits until alice lists bob so; then the screens are rebuilt from both list answers. */
    private static void bobListed(String flags, String permissions) throws Exception {
        TestPhone.waitUntil("bob listed " + flags + "/" + permissions, () -> listed("bob", flags, permissions));
        Thread.sleep(300);
    }

    private static void addBob() throws Exception {
        gc.showScreen(GuiController.getBuddiesForm(gc));
        select("Add buddy");
        item("Can send me xSMS");
        ((Buddy) ((Form2) TestPhone.current()).getTag()).setLoginName("bob");
        select("Add buddy");
    }

    @Test
    public void buddyAddedWithPermissionsThenChangedPermissionsSaved() throws Exception {
        bob.grantAlice("xsms,gps");
        addBob();
        bobListed("xsms,status,gps", "xsms,gps");
        select("bob");
        select("Set permissions");
        select("My online status");
        select("See history tracks");
        select("Save");
        gc.getBuddyModel().setBuddies("<bc/>"); // forget them: the list below is the server's
        gc.getBuddyModel().requestBuddies(alice);
        bobListed("xsms,gps,hist", "xsms,gps");
    }

    @Test
    public void xsmsSentThenReceivedReadAndDeleted() throws Exception {
        bob.grantAlice("xsms");
        addBob();
        bobListed("xsms,status,gps", "xsms");

        gc.showScreen(GuiController.getXsmsForm(gc));
        select("Write xSMS");
        TextBox box = (TextBox) shown(TextBox.class);
        box.setString("hello bob");
        TestPhone.press("Done");
        select("bob");
        assertEquals("Sent successfully to bob", ((Alert) shown(Alert.class)).getString());
        TestPhone.press("Ok");
        shown(Form2.class);
        assertEquals(1, MessageStore.getInstance().getSent().size());
        TestPhone.waitUntil("bob got it", () -> bob.received.size() == 1);
        assertTrue(((String) bob.received.elementAt(0)).indexOf("<b>hello bob</b>") > 0);
        assertTrue(((XsmsMessage) MessageStore.getInstance().getSent().elementAt(0)).getSentTime().length() > 0);

        Screen x = new Screen("<key oid='device.alice.xsms'/>", "<x><st>now</st><f>bob</f><to>alice</to><sb></sb><b>hi alice</b></x>", "");
        x.setPersistent(true);
        bob.connection.publish(x);
        TestPhone.waitUntil("received", () -> MessageStore.getInstance().getIncoming().size() == 1);
        gc.showScreen(GuiController.getXsmsForm(gc));
        item("Inbox (1/1)");
        select("Inbox");
        select("bob");
        select("Read");
        assertTrue(((TextBox) shown(TextBox.class)).getString().endsWith("hi alice"));
        assertEquals(0, MessageStore.getInstance().getIncoming().getIndex());

        gc.showScreen(GuiController.getInboxOptionsForm(gc));
        select("Delete");
        assertEquals(0, MessageStore.getInstance().getIncoming().size());
        gc.showScreen(GuiController.getXsmsForm(gc));
        select("Sent");
        select("bob");
        select("Delete");
        assertEquals(0, MessageStore.getInstance().getSent().size());
    }

    @Test
    public void followedBuddyPositionFillsTheRows() throws Exception {
        bob.grantAlice("gps");
        addBob();
        bobListed("xsms,status,gps", "gps");
        select("bob");
        select("Show Position");
        bob.connection.publish(new Screen("<key oid='device.bob.nmea'/>",
                "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A,h=545", ""));
        final ScrollingTextItem lat = item("Lat:");
        TestPhone.waitUntil("position shown", () -> !lat.getText().startsWith("Lat: -"));
        assertTrue(item("Lat:").getText(), item("Lat:").getText().startsWith("Lat: 48"));
        assertTrue(item("Lon:").getText(), item("Lon:").getText().startsWith("Lon: 011\u00b031'"));
        assertEquals("Speed: 41 km/h", item("Speed:").getText());
        assertEquals("Heading: 84\u00b0", item("Heading:").getText());
    }
}
