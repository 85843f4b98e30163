package net.fennetro.j2me.gui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet inside MicroEmulator (headless, memory record store) in this JVM.
 * MicroEmulator holds one MIDlet per JVM; surefire gives each test class its own JVM.
 */
public final class TestPhone {
    private TestPhone() {
    }

    /** Starts the program's MIDlet with the given application properties (key, value, key, value ...). */
    public static FennetroJ2meGui start(String[] props) {
        return (FennetroJ2meGui) start(FennetroJ2meGui.class.getName(), props);
    }

    /** Gives the tests an emulator context (record stores, Display, Canvas) through a blank MIDlet. */
    public static MIDlet context() {
        return start(Blank.class.getName(), new String[0]);
    }

    public static MIDlet start(String midletClass, String[] props) {
        try {
            File jad = File.createTempFile("phone", ".jad");
            jad.deleteOnExit();
            FileWriter w = new FileWriter(jad);
            w.write("MIDlet-Name: Fennetro\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Fennetro\n");
            for (int i = 0; i + 1 < props.length; i += 2) {
                w.write(props[i] + ": " + props[i + 1] + "\n");
            }
            w.close();
            Headless.main(new String[] { "--appclassloader", "system", midletClass, "--propertiesjad", jad.getPath() });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        waitUntil("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Chooses the command labelled label on the screen shown, as its soft key does. */
    public static void press(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (label.equals(c.getLabel())) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Waits up to 10 seconds for the condition; fails with the description otherwise. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The blank MIDlet behind context(). */
    public static final class Blank extends MIDlet {
        protected void startApp() {
            Display.getDisplay(this).setCurrent(new Form("test"));
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
