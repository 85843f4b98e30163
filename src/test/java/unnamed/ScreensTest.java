package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import net.fennetro.j2me.gui.FennetroJ2meGui;
import net.fennetro.j2me.gui.GuiController;
import net.fennetro.j2me.gui.TestPhone;

/**
 * The list screens and their dialogs, driven with the phone's keys and soft commands in the
 * emulator: navigation, text boxes, the choice list, the Configure > Edit items and Info.
 */
public class ScreensTest {
    private static FennetroJ2meGui midlet;
    private static GuiController gui;

    @BeforeClass
    public static void startPhone() {
        midlet = TestPhone.start(new String[] { "loginName", "anna", "serverHost", "localhost" });
        gui = midlet.getService();
        showing(gui.getHomeForm());
    }

    @Before
    public void home() {
        gui.showScreen(gui.getHomeForm());
        showing(gui.getHomeForm());
    }

    @Test
    public void selectionAndBackNavigation() throws Exception {
        TestPhone.press("Menu");
        titled("Main menu");
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        titled("Configure");
        key(Canvas.FIRE);
        showing(gui.getLoginConfigForm());
        TestPhone.press("Back");
        titled("Configure");
        TestPhone.press("Back");
        titled("Main menu");
        TestPhone.press("Back");
        showing(gui.getHomeForm());
    }

    @Test
    public void editSavedAndPersistedCancelKeepsValue() throws Exception {
        openEdit();
        // the label row is not selectable: Fire edits the login name value below it
        key(Canvas.FIRE);
        TextBox box = textBox();
        assertEquals("anna", box.getString());
        box.setString("bob");
        TestPhone.press("Save");
        showing(gui.getLoginConfigForm());
        assertEquals("bob", midlet.getMessenger().getSettings().getLoginName());
        ConfigStore stored = new ConfigStore();
        stored.load();
        assertEquals("bob", stored.get("loginName"));

        key(Canvas.FIRE);
        textBox().setString("carl");
        TestPhone.press("Cancel");
        showing(gui.getLoginConfigForm());
        assertEquals("bob", midlet.getMessenger().getSettings().getLoginName());
        key(Canvas.FIRE);
        assertEquals("bob", textBox().getString());
        TestPhone.press("Cancel");
        showing(gui.getLoginConfigForm());
    }

    @Test
    public void nmeaPriorityOutOfRangeRefused() throws Exception {
        openEdit();
        for (int i = 0; i < 5; i++) {
            key(Canvas.DOWN); // login, password, server, port, max entries, NMEA priority
        }
        key(Canvas.FIRE);
        textBox().setString("0");
        TestPhone.press("Save");
        TestPhone.ok("Choose priority in range 1-9");
        assertEquals(5, midlet.getMessenger().getNmeaPrio());
        showing(gui.getLoginConfigForm());
    }

    /**
     * The program adds this item only when the Edit screen is built (GuiController.buildScreens, once at
     * the start) and the client queue has entries; the queue is kept in memory and empty at the start,
     * so the test adds the item as that code does, to a queue with an entry.
     */
    @Test
    public void queueEmptiedOnYes() throws Exception {
        midlet.getMessenger().send(new ServiceMessage()); // offline: waits in the client queue
        Sequencer queue = midlet.getMessenger().getSettings().getQueue(null);
        assertEquals(1, queue.size());
        InfoForm form = gui.getLoginConfigForm();
        ScrollingTextItem item = gui.getConnectionHandler().createDeleteQueueItem(form, midlet.getMessenger());
        form.build();
        openEdit();
        for (int i = 0; i < 30; i++) {
            key(Canvas.DOWN); // to the last item
        }
        key(Canvas.FIRE);
        TestPhone.ok("Really delete 1 client queue entries?");
        assertEquals(0, queue.size());
        assertEquals("Delete 0 queue entries", item.getText());
        showing(form);
    }

    /** A settings handler whose screen items (screen height, icon size) were never created. */
    @Test
    public void trackNameSavedWithoutScreenItems() throws Exception {
        SettingsForm handler = new SettingsForm(gui);
        TrackSettings tracking = midlet.getTrackingService();
        ScrollingTextItem value = handler.createTrackNameItem(new InfoForm(gui, "Track", null, null), tracking);
        handler.handleTrackingAction(tracking, gui, value, value.getCommand());
        textBox().setString("Evening walk");
        TestPhone.press("Save");
        assertEquals("Evening walk", tracking.getTrackName());
        showing(gui.getHomeForm());
    }

    /** Offline the map request waits in the client queue: without a position it asks for the cell. */
    @Test
    public void mapWithoutPositionAsksForTheCell() throws Exception {
        Sequencer queue = midlet.getMessenger().getSettings().getQueue(null);
        queue.clear();
        System.setProperty("CellID", "4711");
        midlet.getTrackingService().sendMap(midlet.getMessenger(), null, null, null, "anna",
                new NmeaSentence("$GPRMC,004717.97,V,,,,,,,301205,,*12"));
        String request = queue.peek().getMessage().getContentString();
        queue.clear();
        System.clearProperty("CellID");
        assertTrue(request, request.indexOf("data:cellid") > 0 && request.indexOf("data:lat") < 0);
    }

    @Test
    public void infoShowsServerAndLoginOfTheRunningProgram() {
        gui.showScreen(gui.getConfigForm());
        TestPhone.select("Info");
        TestPhone.item("localhost:8765");
        TestPhone.item(midlet.getMessenger().getSettings().getLoginName() + "/default");
    }

    @Test
    public void choiceListPickOrBack() throws Exception {
        assertEquals("beta", choose(true, false));
        assertNull(choose(false, false));
        // asked while an alert shows: the list follows once the alert is gone
        assertEquals("beta", choose(true, true));
    }

    /**
     * Opens the choice list in a thread of its own, picks the second element or presses Back; with
     * afterAlert the list is asked for while an alert shows, which is then dismissed.
     */
    private static Object choose(boolean pick, boolean afterAlert) throws Exception {
        final Vector list = new Vector();
        list.addElement("alpha");
        list.addElement("beta");
        final Object[] chosen = { "none" };
        if (afterAlert) {
            gui.showAlert("Note", "Before the list", AlertType.INFO);
            TestPhone.alert("Before the list");
        }
        Thread caller = new Thread(() -> chosen[0] = gui.chooseFromList("Pick", list, null, gui.getHomeForm()));
        caller.start();
        if (afterAlert) {
            TestPhone.waitUntil("list asked for", () -> caller.getState() == Thread.State.WAITING || caller.getState() == Thread.State.TIMED_WAITING);
            TestPhone.ok("Before the list");
        }
        titled("Pick");
        if (pick) {
            key(Canvas.DOWN);
            key(Canvas.FIRE);
        } else {
            TestPhone.press("Back");
        }
        caller.join(5000);
        assertFalse("the choice returned", caller.isAlive());
        showing(gui.getHomeForm());
        return chosen[0];
    }

    /** The splash screen with no logo and no background, as loadImages allows. */
    @Test
    public void splashWithoutImagesPaintsItsLines() {
        SplashCanvas splash = new SplashCanvas(null, null, gui.getDisplay(), "Fennetro", "1.0.0");
        Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
        splash.paint(screen.getGraphics());
    }

    /** A truncated item with its own font scrolls a window of its text measured in that font. */
    @Test
    public void scrolledTextFitsTheItemsFont() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        ScrollingTextItem item = new ScrollingTextItem(gui.getHomeForm(), "a long server name: fennetro.example.org, port 8765", null, font);
        item.show();
        String visible = (String) TestPhone.field(item, "visibleText");
        int max = ((Integer) TestPhone.field(item, "maxTextWidth")).intValue();
        assertTrue(visible, font.stringWidth(visible) >= max && font.stringWidth(visible.substring(0, visible.length() - 1)) < max);
    }

    private static void openEdit() {
        gui.showScreen(gui.getConfigForm());
        showing(gui.getConfigForm());
        key(Canvas.FIRE);
        showing(gui.getLoginConfigForm());
    }

    private static void showing(Displayable screen) {
        TestPhone.waitUntil("screen " + screen.getTitle(), () -> TestPhone.current() == screen);
    }

    private static void titled(String title) {
        TestPhone.waitUntil("list " + title, () -> TestPhone.current() instanceof InfoForm && title.equals(((InfoForm) TestPhone.current()).title));
    }

    private static TextBox textBox() {
        TestPhone.waitUntil("text box", () -> TestPhone.current() instanceof TextBox);
        return (TextBox) TestPhone.current();
    }

    /** Presses the key of the game action on the screen shown and waits until the key is handled. */
    private static void key(int action) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(((Canvas) TestPhone.current()).getKeyCode(action));
        TestPhone.flush();
    }
}
