package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import net.fennetro.j2me.gui.FennetroJ2meGui;
import net.fennetro.j2me.gui.GuiController;
import net.fennetro.j2me.gui.TestPhone;

/**
 * The list screens and their dialogs, driven with the phone's keys and soft commands in the
 * emulator: navigation, text boxes, the choice list and the Configure > Edit items.
 */
public class ScreensTest {
    private static FennetroJ2meGui midlet;
    private static GuiController gui;

    @BeforeClass
    public static void startPhone() {
        midlet = TestPhone.start(new String[] { "loginName", "anna", "serverHost", "localhost" });
        TestPhone.waitUntil("home screen", () -> TestPhone.current() == midlet.getService().getHomeForm());
        gui = midlet.getService();
    }

    @Before
    public void home() {
        gui.showScreen(gui.getHomeForm());
        TestPhone.waitUntil("home screen", () -> TestPhone.current() == gui.getHomeForm());
    }

    @Test
    public void selectionAndBackNavigation() {
        soft("Menu");
        assertEquals("Main menu", title());
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals("Configure", title());
        key(Canvas.FIRE);
        assertTrue(TestPhone.current() == gui.getLoginConfigForm());
        soft("Back");
        assertEquals("Configure", title());
        soft("Back");
        assertEquals("Main menu", title());
        soft("Back");
        assertTrue(TestPhone.current() == gui.getHomeForm());
    }

    @Test
    public void editSavedAndPersistedCancelKeepsValue() {
        openEdit();
        // the label row is not selectable: Fire edits the login name value below it
        key(Canvas.FIRE);
        TextBox box = (TextBox) TestPhone.current();
        assertEquals("anna", box.getString());
        box.setString("bob");
        soft("Save");
        assertTrue(TestPhone.current() == gui.getLoginConfigForm());
        assertEquals("bob", midlet.getMessenger().getSettings().getLoginName());
        ConfigStore stored = new ConfigStore();
        stored.load();
        assertEquals("bob", stored.get("loginName"));

        key(Canvas.FIRE);
        ((TextBox) TestPhone.current()).setString("carl");
        soft("Cancel");
        assertTrue(TestPhone.current() == gui.getLoginConfigForm());
        assertEquals("bob", midlet.getMessenger().getSettings().getLoginName());
        key(Canvas.FIRE);
        assertEquals("bob", ((TextBox) TestPhone.current()).getString());
        soft("Cancel");
    }

    @Test
    public void nmeaPriorityOutOfRangeRefused() {
        openEdit();
        for (int i = 0; i < 5; i++) {
            key(Canvas.DOWN); // login, password, server, port, max entries, NMEA priority
        }
        key(Canvas.FIRE);
        ((TextBox) TestPhone.current()).setString("0");
        soft("Save");
        Alert alert = (Alert) TestPhone.current();
        assertTrue(alert.getString(), alert.getString().indexOf("Choose priority in range 1-9") >= 0);
        assertEquals(5, midlet.getMessenger().getNmeaPrio());
        soft("Ok");
        assertTrue(TestPhone.current() == gui.getLoginConfigForm());
    }

    @Test
    public void queueEmptiedOnYes() throws Exception {
        midlet.getMessenger().send(new ServiceMessage()); // offline: waits in the client queue
        Sequencer queue = midlet.getMessenger().getSettings().getQueue(null);
        assertEquals(1, queue.getState());
        Form2 form = gui.getLoginConfigForm();
        ScrollingTextItem item = gui.getConnectionHandler().createDeleteQueueItem(form, midlet.getMessenger());
        form.build();
        openEdit();
        for (int i = 0; i < 30; i++) {
            key(Canvas.DOWN); // to the last item
        }
        key(Canvas.FIRE);
        assertTrue(TestPhone.current() instanceof Alert);
        soft("Ok");
        assertEquals(0, queue.getState());
        assertEquals("Delete 0 queue entries", item.getText());
        assertTrue(TestPhone.current() == form);
    }

    @Test
    public void choiceListPickOrBack() throws Exception {
        assertEquals("beta", choose(true));
        assertNull(choose(false));
    }

    /** Opens the choice list in a thread of its own, picks the second element or presses Back. */
    private static Object choose(boolean pick) throws Exception {
        final Vector list = new Vector();
        list.addElement("alpha");
        list.addElement("beta");
        final Object[] chosen = { "none" };
        Thread caller = new Thread(() -> chosen[0] = gui.chooseFromList("Pick", list, null, gui.getHomeForm()));
        caller.start();
        TestPhone.waitUntil("choice list", () -> TestPhone.current() instanceof Form2
                && "Pick".equals(((Form2) TestPhone.current()).title));
        if (pick) {
            key(Canvas.DOWN);
            key(Canvas.FIRE);
        } else {
            soft("Back");
        }
        caller.join(5000);
        assertTrue(TestPhone.current() == gui.getHomeForm());
        return chosen[0];
    }

    private static void openEdit() {
        gui.showScreen(gui.getConfigForm());
        TestPhone.waitUntil("Configure", () -> TestPhone.current() == gui.getConfigForm());
        key(Canvas.FIRE);
        assertTrue(TestPhone.current() == gui.getLoginConfigForm());
    }

    private static String title() {
        return ((Form2) TestPhone.current()).title;
    }

    private static DisplayAccess phone() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses the key of the game action on the screen shown and waits until it is handled. */
    private static void key(int action) {
        phone().keyPressed(((Canvas) TestPhone.current()).getKeyCode(action));
        flush(action == Canvas.FIRE ? 50 : 0);
    }

    /** Presses the soft key of the command with this label and waits until it is handled. */
    private static void soft(String label) {
        Displayable d = TestPhone.current();
        Vector commands = phone().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                phone().commandAction(c, d);
                flush(50);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    /** Waits until the events before are handled, then millis for a new screen to be set. */
    private static void flush(long millis) {
        final boolean[] done = { false };
        Display.getDisplay(midlet).callSerially(() -> done[0] = true);
        TestPhone.waitUntil("events handled", () -> done[0]);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
