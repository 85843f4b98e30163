/*
 * Drives the photo flow of a MIDlet logged in as alice whose photoSize property asks for 200x100
 * PNG images. Add photo on the home screen opens a viewfinder, Capture shows a labelled preview,
 * and Ok publishes the photo. Both tests share one server and one MIDlet, started once for the
 * class, so each test counts alice's photos on the server first and compares later counts against
 * that number. photos reads these photos out of the server's private state by reflection.
 */
package net.fennetro.j2me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MessageServer;

/** "Add photo" on the phone logged in as alice, the camera being the stand-in capture player. */
public class PhotoPhoneTest {
    private static MessageServer server;
    private static FennetroJ2meGui midlet;

    @BeforeClass
    public static void start() throws Exception {
        server = TestPhone.server(0);
        midlet = TestPhone.startLoggedIn(server, "alice", "photoSize", "encoding=png&width=200&height=100");
    }

    @AfterClass
    public static void stop() {
        midlet.getMessenger().stop();
        server.stop();
    }

    /** Chooses "Add photo" on the home screen; returns once the viewfinder shows. */
    private static void addPhoto() {
        GuiController gc = midlet.getService();
        // The call sits inside the wait loop, so it is retried on every poll until the home form
        // really is current.
        TestPhone.waitUntil("home screen", () -> {
            gc.showScreen(gc.getHomeForm()); // refused while an alert shows
            return TestPhone.current() == gc.getHomeForm();
        });
        TestPhone.select("Add photo");
        // The viewfinder is told apart from the later preview by its first item having no label.
        TestPhone.waitUntil("viewfinder", () -> TestPhone.current() instanceof Form
                && ((Form) TestPhone.current()).get(0).getLabel() == null);
    }

    /** The photos the server keeps for alice: {type, size, nmea, data}. */
    private static List photos() {
        // Reaches server.state.tracks by reflection. Alice's entry maps each track to an object
        // whose photos list is collected. The entry is null while she has no track, which gives an
        // empty list.
        Map tracks = (Map) ((Map) TestPhone.field(TestPhone.field(server, "state"), "tracks")).get("alice");
        List all = new ArrayList();
        if (tracks != null) {
            for (Object track : tracks.values()) {
                all.addAll((List) TestPhone.field(track, "photos"));
            }
        }
        return all;
    }

    @Test
    public void captureThenOkPublishesPhotoWithTypeSizeAndPosition() throws Exception {
        // The GPS tracker is connected so the published photo carries a position, and it is
        // stopped again at the end of this test.
        midlet.getGpsTracker().connect();
        addPhoto();
        TestPhone.press("Capture");
        TestPhone.waitUntil("preview", () -> ((Form) TestPhone.current()).get(0) instanceof ImageItem
                && ((Form) TestPhone.current()).get(0).getLabel() != null);
        String label = ((Form) TestPhone.current()).get(0).getLabel();
        assertTrue(label, label.startsWith("200x100, "));
        // A preview label reading "200x100, 5120 bytes" yields the characters from index 9 up to "
        // bytes", here "5120". That count is later compared with the length of the published data.
        String bytes = label.substring(9, label.indexOf(" bytes"));
        // Ok is pressed only after a fix, since the position asserted below comes from the
        // tracker's sentence.
        TestPhone.waitUntil("GPS fix", () -> midlet.getGpsTracker().getSentence().hasFix());
        int before = photos().size();
        TestPhone.press("Ok");
        assertEquals("Photo of size " + bytes + " is published", TestPhone.alert("is published").getString());
        TestPhone.waitUntil("photo on the server", () -> photos().size() == before + 1);
        // The new photo is expected at index before, that is, appended after the photos counted
        // earlier.
        Object[] photo = (Object[]) photos().get(before);
        assertEquals("image/png", photo[0]);
        assertEquals("200x100", photo[1]);
        // indexOf > 0 requires the coordinates to appear after the start of the stored sentence.
        assertTrue((String) photo[2], ((String) photo[2]).indexOf("4747.798395,N,00901.410079,E") > 0);
        assertEquals(Integer.parseInt(bytes), ((byte[]) photo[3]).length);
        midlet.getGpsTracker().stop();
    }

    @Test
    public void backInViewfinderCancelsWithoutPublishing() throws Exception {
        int before = photos().size();
        addPhoto();
        TestPhone.press("Back");
        assertEquals("Photo canceled", TestPhone.ok("Photo canceled"));
        // Gives any publish time to reach the server before checking that the count has not
        // changed.
        Thread.sleep(500);
        assertEquals(before, photos().size());
    }
}
