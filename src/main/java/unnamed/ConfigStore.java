/*
 * Keeps string settings in an in-memory Hashtable and stores them in a private RMS record store as
 * a single XML record, <config> holding one <set><key>…</key><value>…</value></set> per entry.
 * save deletes and recreates the store before writing that record. load reads the first record
 * back with a kXML pull parser and replaces the table only if parsing succeeds. put and clear
 * change memory only until save is called, and reset deletes the store but leaves the table as it
 * is. Errors in save and load are printed and swallowed, so callers get no failure signal.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ConfigStore {
    /**
     * Every constructor overwrites this initial value, and every public one passes "config".
     */
    private String storeName = "config";

    private Hashtable settings;

    private ConfigStore(String name) {
        storeName = name;
        settings = new Hashtable();
    }

    public ConfigStore() {
        this("config");
    }

    /**
     * The Settings argument is not used; this behaves like the no-argument constructor.
     */
    public ConfigStore(Settings settings) {
        this("config");
    }

    private RecordStore openStore() throws RecordStoreException {
        // The store is created if it is missing, so a first load finds an empty store and keeps
        // the current table.
        return RecordStore.openRecordStore(storeName, true,
                RecordStore.AUTHMODE_PRIVATE, true);
    }

    /**
     * Hashtable rejects null keys and values with a NullPointerException, so every stored value is
     * a non-null String.
     */
    public void put(String key, String value) {
        settings.put(key, value);
    }

    public void putAndSave(String key, String value) {
        put(key, value);
        save();
    }

    /**
     * A missing key gives "", so it cannot be told apart from a key stored with an empty value;
     * getAndSync returns null instead.
     */
    public String get(String key) {
        String value = (String) settings.get(key);
        return value != null ? value : "";
    }

    /**
     * Copies the value into the target only when the key exists, leaving any existing entry there
     * untouched otherwise.
     */
    public String getAndSync(String key, Settings to) {
        String value = (String) settings.get(key);
        if (value != null) {
            to.put(key, value);
        }
        return value;
    }

    public void save() {
        RecordStore store = null;
        try {
            // replace the whole store
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreNotFoundException x) {
                // ignored
            } catch (RecordStoreException e) {
                // ignored
            }
            store = openStore();
            Hashtable settings = this.settings;
            XmlWriter writer = new XmlWriter(2048);
            writer.appendRaw("<config>");
            Enumeration en = settings.keys();
            while (en.hasMoreElements()) {
                writer.appendRaw("<set>");
                String key = (String) en.nextElement();
                writer.appendRaw("<key>").appendText(key).appendRaw("</key>");
                String value = (String) settings.get(key);
                writer.appendRaw("<value>").appendText(value).appendRaw("</value>");
                writer.appendRaw("</set>");
            }
            writer.appendRaw("</config>");

            // add the config record:
            byte[] record = writer.toString().getBytes("UTF-8");
            store.addRecord(record, 0, record.length);
        } catch (javax.microedition.rms.RecordStoreException x) {
            x.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public void clear() {
        settings.clear();
    }

    /**
     * Deletes the record store, so the next start begins from the application properties.
     */
    public void reset() {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
            // not there
        }
    }

    public void load() {
        RecordStore store = null;
        try {
            store = openStore();

            // read the first config record
            RecordEnumeration en = store.enumerateRecords(null, null, false);
            if (en.hasNextElement()) {
                byte[] record = en.nextRecord();
                Hashtable parsed = parse(record);
                // parse returns null for malformed XML, and in that case the current settings stay
                // in place.
                if (parsed != null) {
                    settings = parsed;
                }
            }
        } catch (javax.microedition.rms.RecordStoreException x) {
            x.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Expects a <config> root and loops over its children until nextTag meets </config>. Each
     * <set> must hold <key> then <value> in that order. Any other child element makes the END_TAG
     * check fail while the parser is still on its start tag, and the whole parse returns null.
     * Duplicate keys keep the last value. Example:
     * <config><set><key>a</key><value>1</value></set></config> yields {a=1}.
     */
    private static Hashtable parse(final byte[] xmlAsBytes) {
        final Hashtable parsedSettings = new Hashtable();
        final KXmlParser parser = new KXmlParser();
        try {
            parser.setInput(new ByteArrayInputStream(xmlAsBytes), "UTF-8");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "config");
            while (true) {
                if (parser.nextTag() == XmlPullParser.END_TAG) {
                    break;
                } else {
                    parser.require(XmlPullParser.START_TAG, null, null);
                    final String tagName = parser.getName();
                    if (tagName.equals("set")) {
                        parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "key");
                        // nextText returns the element's text and leaves the parser on </key>,
                        // which the next require checks.
                        final String key = parser.nextText();
                        parser.require(XmlPullParser.END_TAG, null, "key");

                        parser.nextTag();
                        parser.require(XmlPullParser.START_TAG, null, "value");
                        final String value = parser.nextText();
                        parser.require(XmlPullParser.END_TAG, null, "value");

                        // Moves the parser onto </set> for the shared END_TAG check below.
                        parser.nextTag();
                        parsedSettings.put(key, value);
                    }
                    parser.require(XmlPullParser.END_TAG, null, tagName);
                }
            }
            parser.require(XmlPullParser.END_TAG, null, "config");
        } catch (java.io.IOException iex) {
            iex.printStackTrace();
            return null;
        } catch (XmlPullParserException cex) {
            cex.printStackTrace();
            return null;
        }
        return parsedSettings;
    }
}
