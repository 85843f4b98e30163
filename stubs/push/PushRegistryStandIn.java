/*
 * Stand-in for the phone's push registry (MIDP 2.0 PushRegistry), which MicroEmulator 2.0.4 leaves
 * empty: it keeps the connections MIDlets register, so Configure > Autostart can register and
 * unregister the MIDlet. Started with MicroEmulator's "--impl push.PushRegistryStandIn"; nothing
 * is ever launched by it, as the emulator has no system that starts MIDlets.
 */
package push;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class PushRegistryStandIn implements ImplementationInitialization, PushRegistryDelegate, Implementation {
    /** connection -> {MIDlet class, filter} */
    private final Hashtable connections = new Hashtable();

    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public void registerConnection(String connection, String midlet, String filter) throws ClassNotFoundException {
        Class.forName(midlet);
        connections.put(connection, new String[] { midlet, filter });
    }

    public boolean unregisterConnection(String connection) {
        return connections.remove(connection) != null;
    }

    public String[] listConnections(boolean available) {
        String[] list = new String[connections.size()];
        Enumeration keys = connections.keys();
        for (int i = 0; i < list.length; i++) {
            list[i] = (String) keys.nextElement();
        }
        return list;
    }

    public String getMIDlet(String connection) {
        String[] entry = (String[]) connections.get(connection);
        return entry == null ? null : entry[0];
    }

    public String getFilter(String connection) {
        String[] entry = (String[]) connections.get(connection);
        return entry == null ? null : entry[1];
    }

    public long registerAlarm(String midlet, long time) {
        return 0;
    }
}
