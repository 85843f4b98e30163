package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * The runtime settings: key-value pairs (String values) set while the program runs, over the
 * MIDlet's application properties (JAD or manifest). ConfigStore persists those that are kept.
 */
public class Settings {
    private final Hashtable values = new Hashtable();

    private final MIDlet midlet;

    /**
     * @param midlet whose application properties are the defaults, or null
     */
    public Settings(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The value set at runtime, else the application property, else null.
     */
    private String lookup(String key) {
        String value = (String) values.get(key);
        if (value == null && midlet != null) {
            value = midlet.getAppProperty(key);
        }
        return value;
    }

    public String getString(String key, String dflt) {
        String value = lookup(key);
        return value != null ? value : dflt;
    }

    /** "true" or "false" (any case); dflt when absent or other text. */
    public boolean getBoolean(String key, boolean dflt) {
        String value = lookup(key);
        if (value == null) {
            return dflt;
        }
        value = value.trim();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        return dflt;
    }

    public int getInt(String key, int dflt) {
        return Util.parseInt(lookup(key), dflt);
    }

    public long getLong(String key, long dflt) {
        String value = lookup(key);
        try {
            return value == null ? dflt : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Sets the value; null removes it, so the application property shows again. */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setInt(String key, int value) {
        put(key, String.valueOf(value));
    }
}
