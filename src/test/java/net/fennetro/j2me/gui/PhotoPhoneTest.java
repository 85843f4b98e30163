package net.fennetro.j2me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MessageServer;
import unnamed.Form2;
import unnamed.ScrollingTextItem;

/** "Add photo" on the phone logged in as alice, the camera being the stand-in capture player. */
public class PhotoPhoneTest {
    private static MessageServer server;
    private static FennetroJ2meGui midlet;

    @BeforeClass
    public static void start() throws Exception {
        server = new MessageServer(0, new File("stubs/server/accounts.txt"), null);
        midlet = TestPhone.start(new String[] { "loginName", "alice", "password", "secret",
                "serverPort", "" + server.getPort(), "pollInterval", "100",
                "photoSize", "encoding=png&width=200&height=100" });
        midlet.getMessenger().connect();
        TestPhone.waitUntil("connected", () -> midlet.getMessenger().isConnected());
    }

    @AfterClass
    public static void stop() {
        midlet.getMessenger().stop();
        server.stop();
    }

    /** Chooses "Add photo" on the home screen; returns once the viewfinder shows. */
    private static void addPhoto() throws Exception {
        GuiController gc = midlet.getService();
        Form2 home = gc.getHomeForm();
        TestPhone.waitUntil("home screen", () -> {
            gc.showScreen(home); // refused while an alert shows
            return TestPhone.current() == home;
        });
        Field f = Form2.class.getDeclaredField("items");
        f.setAccessible(true);
        Vector items = (Vector) f.get(home);
        for (int i = 0; i < items.size(); i++) {
            ScrollingTextItem it = (ScrollingTextItem) items.elementAt(i);
            if ("Add photo".equals(it.getText())) {
                gc.handleMenu(it.getCommand(), home, it, null, -999);
            }
        }
        TestPhone.waitUntil("viewfinder", () -> TestPhone.current() instanceof Form
                && ((Form) TestPhone.current()).get(0).getLabel() == null);
    }


    /** The photos the server keeps for alice: {type, size, nmea, data}. */
    private static List photos() throws Exception {
        Field state = MessageServer.class.getDeclaredField("state");
        state.setAccessible(true);
        Object s = state.get(server);
        Field tracks = s.getClass().getDeclaredField("tracks");
        tracks.setAccessible(true);
        Map byName = (Map) ((Map) tracks.get(s)).get("alice");
        List all = new ArrayList();
        if (byName != null) {
            for (Object track : byName.values()) {
                Field photos = track.getClass().getDeclaredField("photos");
                photos.setAccessible(true);
                all.addAll((List) photos.get(track));
            }
        }
        return all;
    }

    private static String alert() {
        TestPhone.waitUntil("alert", () -> TestPhone.current() instanceof Alert);
        return ((Alert) TestPhone.current()).getString();
    }

    @Test
    public void captureThenOkPublishesPhotoWithTypeSizeAndPosition() throws Exception {
        midlet.getGpsTracker().connect();
        addPhoto();
        TestPhone.press("Capture");
        TestPhone.waitUntil("preview", () -> ((Form) TestPhone.current()).get(0) instanceof ImageItem
                && ((Form) TestPhone.current()).get(0).getLabel() != null);
        String label = ((Form) TestPhone.current()).get(0).getLabel();
        assertTrue(label, label.startsWith("200x100, "));
        String bytes = label.substring(9, label.indexOf(" bytes"));
        TestPhone.waitUntil("GPS fix", () -> midlet.getGpsTracker().getSentence().hasFix());
        int before = photos().size();
        TestPhone.press("Ok");
        assertEquals("Photo of size " + bytes + " is published", alert());
        TestPhone.waitUntil("photo on the server", () -> {
            try {
                return photos().size() == before + 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Object[] photo = (Object[]) photos().get(before);
        assertEquals("image/png", photo[0]);
        assertEquals("200x100", photo[1]);
        assertTrue((String) photo[2], ((String) photo[2]).indexOf("4747.798395,N,00901.410079,E") > 0);
        assertEquals(Integer.parseInt(bytes), ((byte[]) photo[3]).length);
        midlet.getGpsTracker().stop();
    }

    @Test
    public void backInViewfinderCancelsWithoutPublishing() throws Exception {
        int before = photos().size();
        addPhoto();
        TestPhone.press("Back");
        assertEquals("Photo canceled", alert());
        Thread.sleep(500);
        assertEquals(before, photos().size());
        TestPhone.press("Ok");
    }
}
