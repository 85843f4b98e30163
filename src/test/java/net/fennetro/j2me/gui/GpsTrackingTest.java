package net.fennetro.j2me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

import server.MessageServer;
import unnamed.ConnectionOptions;
import unnamed.NmeaSentence;
import unnamed.ScrollingTextItem;
import unnamed.Settings;
import unnamed.TrackSettings;

/**
 * The GPS sources a phone has (Bluetooth receiver, Location API, cable, CellId fall-back), driven
 * outside the emulator's test data, and tracking and maps against the stand-in server.
 */
public class GpsTrackingTest {
    private static final String FIX = "$GPRMC,060301.09,A,4747.798395,N,00901.410079,E,0.1,318.0,080107,,*3B\r\n";
    private static final String NO_FIX = "$GPRMC,004717.97,V,,,,,,,301205,,*12\r\n";

    /** What the virtual receivers send, ten sentences a second. */
    private static volatile String nmea = FIX;
    private static MessageServer server;
    private static FennetroJ2meGui midlet;

    @BeforeClass
    public static void boot() throws Exception {
        server = new MessageServer(0, new File("stubs/server/accounts.txt"), null);
        midlet = TestPhone.start(new String[] { "loginName", "alice", "password", "secret",
                "serverHost", "localhost", "serverPort", "" + server.getPort() });
        // the MIDlet's own GPS uses the emulator's test data; the ones made below are a phone's
        System.setProperty("microedition.platform", "TestPhone");
    }

    @Test
    public void bluetoothReceiverFoundByInquiryAndChosenFromSettings() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID()); // the phone's threads
        final String[] receiver = new String[1];
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                StreamConnectionNotifier spp = (StreamConnectionNotifier) MicroeditionConnector
                        .open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
                receiver[0] = LocalDevice.getLocalDevice().getBluetoothAddress();
                send(spp.acceptAndOpen().openOutputStream());
            } catch (Exception e) {
                // closed
            }
        });
        TestPhone.waitUntil("virtual receiver", () -> receiver[0] != null);
        midlet.getSettings().put("gpsReceiver", receiver[0]);
        GpsTrackerHandler gps = phoneGps("true", "false", "false");
        gps.toggle();
        TestPhone.waitUntil("a fix over btspp", () -> hasFix(gps));
        assertEquals(receiver[0], gps.getDeviceAddress());
        assertEquals(47.79664, gps.getSourceSentence().getLatitudeDegrees(), 1e-5);
        gps.toggle();
        assertTrue(gps.isIdle());
    }

    @Test
    public void locationApiReportsBecomeFixes() {
        System.setProperty("location.positions", "-33.5,151.25,400,2,90");
        GpsTrackerHandler gps = phoneGps("false", "true", "false");
        gps.toggle();
        TestPhone.waitUntil("a fix from the location provider", () -> hasFix(gps));
        NmeaSentence fix = gps.getSourceSentence();
        assertEquals('i', gps.getSourceType());
        assertEquals(-33.5, fix.getLatitudeDegrees(), 1e-5);
        assertEquals(151.25, fix.getLongitudeDegrees(), 1e-5);
        assertEquals(7, fix.getSpeedKmh());
        gps.toggle();
        System.clearProperty("location.positions");
    }

    @Test
    public void cableReadsTheSerialUrlAndTheHomeScreenFollows() throws Exception {
        midlet.getSettings().put("gpsSerialUrl", "socket://localhost:" + nmeaSource());
        GpsTrackerHandler gps = phoneGps("false", "false", "true");
        gps.toggle();
        TestPhone.waitUntil("a fix over the cable", () -> hasFix(gps));
        assertEquals('s', gps.getSourceType());
        nmea = NO_FIX;
        TestPhone.waitUntil("No Satellite? shown", () -> "No Satellite?".equals(gpsToggle().getText()));
        nmea = FIX;
        gps.toggle();
        assertEquals("GPS", gpsToggle().getText());
    }

    @Test
    public void withoutSourcesFallsBackToCellIdElseStaysOff() {
        System.setProperty("CellID", "4711");
        GpsTrackerHandler gps = phoneGps("false", "true", "false"); // no location provider either
        gps.toggle();
        TestPhone.waitUntil("CellId as the fix", () -> gps.getSourceType() == 'c' && hasFix(gps));
        assertEquals("4711", gps.getSourceSentence().getInfo("cellid", null));
        gps.toggle();
        System.clearProperty("CellID");
        ok(); // the alert of the missing location provider
        GpsTrackerHandler none = phoneGps("false", "false", "false");
        none.toggle();
        assertTrue(none.isIdle());
        TestPhone.waitUntil("alert", () -> TestPhone.current() instanceof Alert
                && ((Alert) TestPhone.current()).getString().indexOf("No GPS and no CellId") >= 0);
    }

    @Test
    public void trackingPublishesValidFixesAtTheIntervalToTheServer() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> midlet.getTrackingService().applyInterval("0"));
        assertThrows(IllegalArgumentException.class, () -> midlet.getTrackingService().applyInterval("ten"));
        connect();
        midlet.getSettings().put("gpsSerialUrl", "socket://localhost:" + nmeaSource());
        GpsTrackerHandler gps = phoneGps("false", "false", "true");
        final Vector times = new Vector();
        TrackSettings tracking = new TrackSettings(midlet.getMessenger(), gps, midlet.getModel(), midlet.getSettings(),
                midlet.getConsole()) {
            protected void onActivated(int last) {
            }

            protected void onPolling(int last) {
            }

            protected void onDeactivated(int last) {
            }

            protected void onTrackRate(int count, int seconds) {
                times.addElement(Long.valueOf(System.currentTimeMillis()));
            }
        };
        tracking.applyInterval("2");
        tracking.setTrackName("walk");
        tracking.toggleTracking(); // turns the GPS on too
        TestPhone.waitUntil("3 points", () -> times.size() >= 3);
        tracking.stop();
        gps.toggle();
        for (int i = 1; i < times.size(); i++) {
            long gap = ((Long) times.elementAt(i)).longValue() - ((Long) times.elementAt(i - 1)).longValue();
            assertTrue("points " + gap + " ms apart", gap >= 1900);
        }
        List points = serverTrack("alice", "walk");
        assertTrue(points.size() >= 3);
        assertTrue((String) points.get(0), ((String) points.get(0)).startsWith(FIX.trim()) && ((String) points.get(0)).endsWith(",t=walk"));
    }

    @Test
    public void showOnMapShowsTheServersMapElseAnAlert() throws Exception {
        connect();
        GuiController ui = midlet.getService();
        ScrollingTextItem map = (ScrollingTextItem) field(field(ui, "connectionHandler"), "mapButton");
        ok();
        ui.handleMenu(map.getCommand(), ui.getHomeForm(), map, null, -999);
        TestPhone.waitUntil("no location alert", () -> TestPhone.current() instanceof Alert
                && ((Alert) TestPhone.current()).getString().indexOf("No current location") >= 0);
        ok();
        midlet.getGpsTracker().toggle(); // the emulator's test data
        TestPhone.waitUntil("a position", () -> midlet.getGpsTracker().getSourceSentence() != null);
        ui.handleMenu(map.getCommand(), ui.getHomeForm(), map, null, -999);
        TestPhone.waitUntil("the map", () -> TestPhone.current() instanceof Form
                && ((Form) TestPhone.current()).get(0) instanceof ImageItem);
        ImageItem image = (ImageItem) ((Form) TestPhone.current()).get(0);
        assertEquals(midlet.getMapZoom(), "" + image.getImage().getWidth());
        midlet.getGpsTracker().toggle();
    }

    private static GpsTrackerHandler phoneGps(String bluetooth, String location, String cable) {
        Settings s = midlet.getSettings();
        s.put("useBluetoothApi", bluetooth);
        s.put("useLocationApi", location);
        s.put("useGpsSerialApi", cable);
        return new GpsTrackerHandler(midlet);
    }

    /** Presses OK on the alert shown, if any, as the user does (an alert shown holds back the next). */
    private static void ok() {
        Displayable alert = TestPhone.current();
        if (alert instanceof Alert) {
            try {
                Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
                Method commands = Displayable.class.getDeclaredMethod("getCommands");
                listener.setAccessible(true);
                commands.setAccessible(true);
                ((CommandListener) listener.invoke(alert)).commandAction((Command) ((Vector) commands.invoke(alert)).elementAt(0), alert);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            TestPhone.waitUntil("alert gone", () -> TestPhone.current() != alert);
        }
    }

    private static boolean hasFix(ConnectionOptions gps) {
        NmeaSentence s = gps.getSourceSentence();
        return s != null && s.hasFix();
    }

    private static void connect() {
        if (!midlet.getMessenger().isConnected()) {
            midlet.getMessenger().connect();
        }
        TestPhone.waitUntil("logged in", () -> midlet.getMessenger().isConnected());
    }

    /** Writes the current sentence ten times a second until the reader goes. */
    private static void send(OutputStream out) throws Exception {
        while (true) {
            out.write(nmea.getBytes("US-ASCII"));
            out.flush();
            Thread.sleep(100);
        }
    }

    /** A local NMEA source for the cable, on loopback. @return its port */
    private static int nmeaSource() throws Exception {
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (Socket s = socket.accept()) {
                send(s.getOutputStream());
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    private static ScrollingTextItem gpsToggle() {
        return (ScrollingTextItem) field(field(midlet.getService(), "connectionHandler"), "gpsToggle");
    }

    /** The points the server keeps for the login under the track name. */
    private static List serverTrack(String login, String track) {
        Map tracks = (Map) field(field(server, "state"), "tracks");
        return (List) field(((Map) tracks.get(login)).get(track), "points");
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
