package unnamed;

import java.util.Hashtable;

/**
 * String properties with defaults (CLDC has no java.util.Properties), e.g. the server's
 * properties shown under Configure &gt; Info.
 */
public class Properties {
    final Hashtable table = new Hashtable();

    public String getProperty(String key, String dflt) {
        String value = (String) table.get(key);
        return value != null ? value : dflt;
    }

    public void setProperty(String key, String value) {
        table.put(key, value);
    }
}
