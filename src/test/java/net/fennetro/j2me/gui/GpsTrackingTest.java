/*
 * Drives the program's GPS handler through each phone source against a server and MIDlet started
 * once for the class: a Bluetooth receiver on an emulated stack, Location API positions from a
 * system property, an NMEA stream over a loopback socket, and the cell id fall-back. Every virtual
 * source writes the shared volatile sentence, so a test can switch from fix to no fix while the
 * senders run. Each test builds a fresh handler with phoneGps, which writes the three source
 * switches into the shared settings first, so settings and system properties a test sets stay
 * until it changes them back.
 */
package net.fennetro.j2me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnectionNotifier;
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
 * outside the emulator's test data, and tracking and maps of the program against the stand-in server.
 */
public class GpsTrackingTest {
    /**
     * An RMC sentence with status A, a valid fix; 4747.798395 N is 47 degrees plus 47.798395/60
     * minutes, which gives the 47.79664 the Bluetooth test expects.
     */
    private static final String FIX = "$GPRMC,060301.09,A,4747.798395,N,00901.410079,E,0.1,318.0,080107,,*3B\r\n";
    /**
     * Status V with empty position fields, a sentence without a fix, used to make the home screen
     * report the loss.
     */
    private static final String NO_FIX = "$GPRMC,004717.97,V,,,,,,,301205,,*12\r\n";

    /** What the virtual receivers send, ten sentences a second. */
    private static volatile String nmea = FIX;
    /**
     * Set once in boot and shared by all tests, so settings put by one test are still there in the
     * next.
     */
    private static MessageServer server;
    private static FennetroJ2meGui midlet;

    @BeforeClass
    public static void boot() throws Exception {
        server = TestPhone.server(0);
        midlet = TestPhone.startLoggedIn(server, "alice");
        // the MIDlet's own GPS uses the emulator's test data; the ones made below are a phone's
        System.setProperty("microedition.platform", "TestPhone");
    }

    @Test
    public void bluetoothReceiverFoundByInquiryAndChosenFromSettings() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID()); // the phone's threads
        final String[] receiver = new String[1];
        // The receiver runs on its own emulated stack: it becomes discoverable by general inquiry,
        // offers a serial port service named GPS, publishes its address, then streams sentences to
        // the first client; any exception, such as the phone closing the link, ends it.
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
        // The address goes into the settings only once the receiver has published it, otherwise
        // the setting would be null.
        TestPhone.waitUntil("virtual receiver", () -> receiver[0] != null);
        midlet.getSettings().put("gpsReceiver", receiver[0]);
        GpsTrackerHandler gps = phoneGps("true", "false", "false");
        gps.getBluetoothName(); // as Info asks it, before the GPS is switched on
        gps.toggle();
        TestPhone.waitUntil("a fix over btspp", () -> hasFix(gps));
        assertEquals(receiver[0], gps.getDeviceAddress());
        assertEquals(47.79664, gps.getSourceSentence().getLatitudeDegrees(), 1e-5);
        // The second toggle switches the GPS off and must leave the handler idle.
        gps.toggle();
        assertTrue(gps.isIdle());
    }

    @Test
    public void locationApiReportsBecomeFixes() {
        // Cleared at the end of the test, so later tests find no configured positions.
        System.setProperty("location.positions", "-33.5,151.25,400,2,90");
        GpsTrackerHandler gps = phoneGps("false", "true", "false");
        gps.toggle();
        TestPhone.waitUntil("a fix from the location provider", () -> hasFix(gps));
        NmeaSentence fix = gps.getSourceSentence();
        // 'i' marks the Location API as source, as 's' marks the cable and 'c' the cell id in the
        // other tests.
        assertEquals('i', gps.getSourceType());
        assertEquals(-33.5, fix.getLatitudeDegrees(), 1e-5);
        assertEquals(151.25, fix.getLongitudeDegrees(), 1e-5);
        assertEquals(7, fix.getSpeedKmh());
        gps.toggle();
        System.clearProperty("location.positions");
    }

    @Test
    public void cableReadsTheSerialUrlAndTheHomeScreenFollows() throws Exception {
        // Each call to nmeaSource opens a new local port, so the cable reads its own fresh stream.
        midlet.getSettings().put("gpsSerialUrl", "socket://localhost:" + nmeaSource());
        GpsTrackerHandler gps = phoneGps("false", "false", "true");
        gps.toggle();
        TestPhone.waitUntil("a fix over the cable", () -> hasFix(gps));
        assertEquals('s', gps.getSourceType());
        // Changing the shared sentence reaches every sender thread at once; the home screen's
        // toggle label must then turn to the no-fix text.
        nmea = NO_FIX;
        TestPhone.waitUntil("No Satellite? shown", () -> "No Satellite?".equals(gpsToggle().getText()));
        // Restored before switching off, because later tests send the same static field; the label
        // then returns to GPS.
        nmea = FIX;
        gps.toggle();
        assertEquals("GPS", gpsToggle().getText());
    }

    @Test
    public void withoutSourcesFallsBackToCellIdElseStaysOff() throws Exception {
        // CellID is one of the keys Util.getCellId tries, so this gives the phone a cell id.
        System.setProperty("CellID", "4711");
        GpsTrackerHandler gps = phoneGps("false", "true", "false"); // no location provider either
        gps.toggle();
        // The wait asks for source type c, not just any fix, so it only passes once the handler
        // uses the cell id.
        TestPhone.waitUntil("CellId as the fix", () -> gps.getSourceType() == 'c' && hasFix(gps));
        assertEquals("4711", gps.getSourceSentence().getInfo("cellid", null));
        gps.toggle();
        System.clearProperty("CellID");
        TestPhone.ok("No support for location API");
        GpsTrackerHandler none = phoneGps("false", "false", "false");
        none.toggle();
        // With every source off and the cell id property cleared, toggling must leave the handler
        // idle.
        assertTrue(none.isIdle());
        TestPhone.ok("No GPS and no CellId");
    }

    @Test
    public void trackingPublishesAtTheIntervalThenShowOnMapShowsTheServersMap() throws Exception {
        TrackMessenger tracking = midlet.getTrackingService();
        // An interval of zero or a non-number is refused with IllegalArgumentException before any
        // tracking starts.
        assertThrows(IllegalArgumentException.class, () -> tracking.applyInterval("0"));
        assertThrows(IllegalArgumentException.class, () -> tracking.applyInterval("ten"));
        // the program's own GPS gives the emulator's test data, a fix every 12 s: feed its tracking from a cable
        midlet.getSettings().put("gpsSerialUrl", "socket://localhost:" + nmeaSource());
        GpsTrackerHandler gps = phoneGps("false", "false", "true");
        // The tracking service's GPS field and listener setter are reached by reflection through
        // their declaring classes, which swaps in the cable handler and registers the service as
        // its listener.
        Field source = TrackSettings.class.getDeclaredField("gps");
        source.setAccessible(true);
        source.set(tracking, gps);
        Method listener = ConnectionOptions.class.getDeclaredMethod("setGpsListener", TrackSettings.class);
        listener.setAccessible(true);
        listener.invoke(gps, tracking);
        GuiController ui = midlet.getService();
        ui.showScreen(ui.getHomeForm());
        // Before tracking has a position, showing the map only raises the no-location alert.
        TestPhone.select("Show on map");
        TestPhone.ok("No current location");

        tracking.applyInterval("2");
        tracking.setTrackName("walk");
        TestPhone.select("Tracking"); // turns the GPS on too
        TestPhone.item("#1 interval=2sec");
        // The third point comes two intervals after the first: 2 x 2 s = 4 s, checked as at least
        // 3500 ms to allow for timer jitter.
        long first = System.currentTimeMillis();
        TestPhone.item("#3 interval=2sec");
        assertTrue(System.currentTimeMillis() - first >= 3500);
        // The server keeps the points per login and track name; each stored point is the received
        // sentence with the track name appended as t=walk.
        List points = (List) TestPhone.field(((Map) tracks().get("alice")).get("walk"), "points");
        assertTrue(points.size() >= 3);
        assertTrue((String) points.get(0), ((String) points.get(0)).startsWith(FIX.trim()) && ((String) points.get(0)).endsWith(",t=walk"));

        TestPhone.select("Show on map");
        // The map arrives later, as a form whose first item is an image.
        TestPhone.waitUntil("the map", () -> TestPhone.current() instanceof Form
                && ((Form) TestPhone.current()).get(0) instanceof ImageItem);
        ImageItem image = (ImageItem) ((Form) TestPhone.current()).get(0);
        // The image width must equal the map zoom the program holds, compared as text.
        assertEquals(midlet.getMapZoom(), "" + image.getImage().getWidth());
        // Both are stopped so that neither the tracking nor the cable handler keeps running into
        // later tests.
        tracking.stop();
        gps.stop();
    }

    /**
     * Writes the three source switches as "true" or "false" before the handler is constructed.
     */
    private static GpsTrackerHandler phoneGps(String bluetooth, String location, String cable) {
        Settings s = midlet.getSettings();
        s.put("useBluetoothApi", bluetooth);
        s.put("useLocationApi", location);
        s.put("useGpsSerialApi", cable);
        return new GpsTrackerHandler(midlet);
    }

    /**
     * A handler with no sentence yet counts as having no fix.
     */
    private static boolean hasFix(ConnectionOptions gps) {
        NmeaSentence s = gps.getSourceSentence();
        return s != null && s.hasFix();
    }

    /** Writes the current sentence ten times a second until the reader goes. */
    private static void send(OutputStream out) throws Exception {
        // The loop ends only when a write fails, once the reader has closed the stream; that
        // exception goes to the caller.
        while (true) {
            out.write(nmea.getBytes("US-ASCII"));
            out.flush();
            Thread.sleep(100);
        }
    }

    /** A local NMEA source for the cable, on loopback. @return its port */
    private static int nmeaSource() throws Exception {
        // Port 0 takes a free port, and the backlog of one with a single accept serves one reader;
        // the daemon thread does not keep the JVM alive after the tests.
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
        // Reads the GPS toggle item of the GUI's connection handler through two fields, using
        // TestPhone.field.
        return (ScrollingTextItem) TestPhone.field(TestPhone.field(midlet.getService(), "connectionHandler"), "gpsToggle");
    }

    /** The tracks the server keeps: login -> track name -> track. */
    private static Map tracks() {
        return (Map) TestPhone.field(TestPhone.field(server, "state"), "tracks");
    }
}
