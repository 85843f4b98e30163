/*
 * Starts the MIDlet on a test phone with loginName "anna", then drives its main menu by pressing
 * Menu and selecting entries, waiting after each step until the expected screen is current. Each
 * wait compares the current displayable with the home form object fetched once at the start. That
 * makes the test fail if minimizing or a pause and resume builds a new home form. A warning
 * written straight to the console must show up in the log form reached through Configure and
 * Logging. Exit counts as done once MicroEmulator's current MIDlet is no longer this one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import net.fennetro.j2me.gui.FennetroJ2meGui;
import net.fennetro.j2me.gui.GuiController;
import net.fennetro.j2me.gui.TestPhone;

/** The MIDlet starts in MicroEmulator on the home screen; the main menu minimizes, shows the log and exits. */
public class StartupTest {
    @Test
    public void startsOnTheHomeScreenThenMinimizeResumeLogAndExit() throws Exception {
        final FennetroJ2meGui midlet = TestPhone.start(new String[] { "loginName", "anna" });
        final GuiController gui = midlet.getService();
        final InfoForm home = gui.getHomeForm();
        // The home form is taken from the controller before it is shown, so the wait is on
        // identity with that object, not on any screen of the same kind.
        TestPhone.waitUntil("home screen", () -> TestPhone.current() == home);
        assertEquals("Fennetro (1.0.0)", home.title);
        for (int i = 0; i < 4; i++) {
            assertNotNull("status icon " + i, home.getIcons()[i]);
        }

        TestPhone.press("Menu");
        TestPhone.select("Minimize");
        TestPhone.waitUntil("home screen behind the blank one", () -> TestPhone.current() == home);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        // Calling pauseApp then startApp on the same MIDlet access imitates the system resuming
        // the MIDlet; the assertSame below fails if startApp builds a new controller.
        phone.pauseApp();
        phone.startApp(); // resumed: the screens are kept, not built anew
        assertSame(gui, midlet.getService());
        TestPhone.waitUntil("home screen restored", () -> TestPhone.current() == home);

        midlet.getConsole().logWarning("logged before");
        TestPhone.press("Menu");
        TestPhone.select("Configure");
        TestPhone.select("Logging");
        TestPhone.waitUntil("log", () -> TestPhone.current() instanceof Form);
        // The log text is read from item 0 cast to StringItem, so the log form must keep its text
        // as its first item.
        String log = ((StringItem) ((Form) TestPhone.current()).get(0)).getText();
        assertTrue(log, log.indexOf("logged before") >= 0);
        TestPhone.press("Back");
        TestPhone.waitUntil("home screen", () -> TestPhone.current() == home);

        TestPhone.press("Menu");
        TestPhone.select("Exit");
        TestPhone.waitUntil("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
