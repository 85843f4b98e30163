package net.fennetro.j2me.gui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.MessageServer;
import unnamed.BrokerConnection;
import unnamed.ConfigData;
import unnamed.InfoForm;
import unnamed.ScrollingTextItem;

/**
 * Test helper: starts a MIDlet inside MicroEmulator (headless, memory record store) in this JVM,
 * the server stand-in, and presses and selects on the phone's screens.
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

    /** The server stand-in with the accounts of stubs/server (password "secret") on port, 0 for a free one. */
    public static MessageServer server(int port) throws Exception {
        return new MessageServer(port, new File("stubs/server/accounts.txt"), null);
    }

    /** Starts the program as login with more application properties, connects it and waits until it is logged in. */
    public static FennetroJ2meGui startLoggedIn(MessageServer server, String login, String... more) {
        String[] props = { "loginName", login, "password", "secret", "serverPort", "" + server.getPort(), "pollInterval", "100" };
        String[] all = new String[props.length + more.length];
        System.arraycopy(props, 0, all, 0, props.length);
        System.arraycopy(more, 0, all, props.length, more.length);
        FennetroJ2meGui midlet = start(all);
        midlet.getMessenger().connect();
        waitUntil("logged in", () -> midlet.getMessenger().isConnected());
        return midlet;
    }

    /**
     * @return true when the server holds no updates for the program's login and the program's connection
     *         sleeps between two polls: it has handled all the server sent it
     */
    public static boolean settled(MessageServer server) {
        ConfigData client = ((FennetroJ2meGui) MIDletBridge.getCurrentMIDlet()).getMessenger();
        synchronized (server) {
            for (Object session : ((Map) field(server, "sessions")).values()) {
                if (client.getConnection().getLoginName().equals(field(session, "login")) && !((Map) field(session, "updates")).isEmpty()) {
                    return false;
                }
            }
        }
        StackTraceElement[] poll = ((Thread) field(client.getConnection(), "thread")).getStackTrace();
        int i = 0;
        while (i < poll.length && poll[i].getClassName().equals(Thread.class.getName())) {
            i++; // in Thread.sleep
        }
        return i > 0 && i < poll.length && poll[i].getClassName().equals(BrokerConnection.class.getName());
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

    /** @return the item of the list whose text starts with text, or null */
    public static ScrollingTextItem find(InfoForm form, String text) {
        Vector items = (Vector) field(form, "items");
        try {
            for (int i = 0; i < items.size(); i++) {
                ScrollingTextItem it = (ScrollingTextItem) items.elementAt(i);
                if (it.getText().startsWith(text)) {
                    return it;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // the list is being rebuilt
        }
        return null;
    }

    /** @return the value of the field of o's class (not inherited), however private */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the phone handled the events queued so far: keys pressed, screens to show. */
    public static void flush() {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> done.set(true));
        waitUntil("events handled", done::get);
    }

    /** @return the item whose text starts with text, once the screen shown is a list that has it */
    public static ScrollingTextItem item(String text) {
        flush();
        ScrollingTextItem[] found = new ScrollingTextItem[1];
        waitUntil("item " + text, () -> current() instanceof InfoForm && (found[0] = find((InfoForm) current(), text)) != null);
        return found[0];
    }

    /** Selects the item whose text starts with text on the list shown, as the phone's Select key does. */
    public static void select(String text) {
        ScrollingTextItem it = item(text);
        ((FennetroJ2meGui) MIDletBridge.getCurrentMIDlet()).getService().handleMenu(it.getCommand(), (InfoForm) current(), it, null, -999);
    }

    /** @return the alert shown, once it is one whose text contains text */
    public static Alert alert(String text) {
        waitUntil("alert " + text, () -> current() instanceof Alert && ((Alert) current()).getString().indexOf(text) >= 0);
        return (Alert) current();
    }

    /** Waits for an alert whose text contains text, presses its Ok and waits until it is gone. @return its text */
    public static String ok(String text) throws Exception {
        Alert alert = alert(text);
        press("Ok");
        waitUntil("alert gone", () -> current() != alert);
        return alert.getString();
    }

    /** Waits up to 10 seconds for the condition; fails with the description otherwise. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Displayable d = MIDletBridge.getCurrentMIDlet() == null ? null : current();
                throw new AssertionError("timed out waiting for: " + what + " (showing " + (d instanceof Alert ? ((Alert) d).getString() : d == null ? null : d.getTitle()) + ")");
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
