package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import net.fennetro.j2me.gui.FennetroJ2meGui;
import net.fennetro.j2me.gui.TestPhone;

/** The MIDlet starts in MicroEmulator and gives way to the home screen. */
public class StartupTest {
    @Test
    public void startsOnTheHomeScreen() {
        final FennetroJ2meGui midlet = TestPhone.start(new String[] { "loginName", "anna" });
        TestPhone.waitUntil("home screen", () -> TestPhone.current() == midlet.getService().getHomeForm());
        Form2 home = midlet.getService().getHomeForm();
        assertEquals("Fennetro (1.0.0)", home.title);
        for (int i = 0; i < 4; i++) {
            assertNotNull("status icon " + i, home.getIcons()[i]);
        }
    }
}
