package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fennetro.j2me.gui.TestPhone;

/**
 * The shared helpers as the program uses them: settings kept in the record store, texts with
 * placeholders, numbers, XML read and written, the log levels and the paged byte array.
 */
public class UtilTest {
    private static MIDlet midlet;

    @BeforeClass
    public static void boot() {
        // a blank MIDlet with one application property, for the record store and getAppProperty
        midlet = TestPhone.start(TestPhone.Blank.class.getName(), new String[] { "SMS-Port", "50412" });
    }

    @Test
    public void storedSettingOutlivesARestartAndOverridesTheJad() {
        Settings settings = new Settings(midlet);
        assertEquals(50412, settings.getInt("SMS-Port", 1));
        ConfigStore store = new ConfigStore(settings);
        store.load();
        store.putAndSave("SMS-Port", "50999");
        store.putAndSave("loginName", "a<b & 'c\"");

        // a new start: new objects, the same record store
        Settings next = new Settings(midlet);
        ConfigStore reloaded = new ConfigStore(next);
        reloaded.load();
        reloaded.getAndSync("SMS-Port", next);
        reloaded.getAndSync("loginName", next);
        assertEquals(50999, next.getInt("SMS-Port", 1));
        assertEquals("a<b & 'c\"", next.getString("loginName", null));
        assertEquals("", reloaded.get("listIconSizeX"));

        // clearAll from the server: clear and reset, the next start sees the JAD again
        reloaded.clear();
        reloaded.reset();
        ConfigStore fresh = new ConfigStore();
        fresh.load();
        Settings third = new Settings(midlet);
        assertNull(fresh.getAndSync("SMS-Port", third));
        assertEquals(50412, third.getInt("SMS-Port", 1));
    }

    @Test
    public void splitKeepsEmptyNmeaFields() {
        assertEquals(12, Clock.split("$GPRMC,,V,,,,,,,,,*", ',').length);
        assertArrayEquals(new String[] { "a", "", "" }, Clock.split("a,,", ','));
        assertArrayEquals(new String[] { "k", "v=w" }, Clock.splitQuoted(new String[] { "k=\"v=w\"" }, '=', '"', false, true));
        assertEquals(0, Clock.splitQuoted(new String[] { "" }, '=', '"', false, true).length);
        assertEquals("device.x.xsms", Clock.findValue("<keys/><key  oid=\"device.x.xsms\"/>", "key", "oid"));
        assertEquals("b", Clock.findValue("<key a='1' oid='b'>", "key", "oid"));
        assertNull(Clock.findValue("<key a='1'/><x oid='b'/>", "key", "oid"));
    }

    @Test
    public void textFilledAndSmallNumberWithoutExponent() {
        assertEquals("x x .", Util.getString("k", "${a} ${a} ${b}.", "a", "x", "b", null)); // repeated, null
        assertEquals("0.0005", NmeaSentence.formatFixed(0.0005, 4));
    }

    @Test
    public void xmlIsReadThroughTheParser() throws Exception {
        XsmsMessage m = new XsmsMessage();
        m.setFrom("anna");
        m.setTo("bob");
        m.setBody("1 < 2 & \"ok\"");
        XsmsMessage back = XsmsMessage.parse(m.toXml(true));
        assertEquals("anna", back.getFrom());
        assertEquals("bob", back.getTo());
        assertEquals("1 < 2 & \"ok\"", back.getBody());

        ItemTable table = ItemTable.parse("<pc><pr oid='photoSize' d='true'>640x480</pr></pc>".getBytes("UTF-8"));
        assertEquals("640x480", table.getValue("photoSize"));

        Batch batch = Batch.parse("<bc ln='list'>\n <b ln='anna' s='1' f='xsms'/>\n <b ln='bob' s='0'/>\n</bc>", 0);
        assertEquals(2, batch.getItems().length);
        assertEquals("bob", batch.getItems()[1].getLoginName());
        assertNull(Batch.parse("<bc><b ln='anna'></bc>", 0));
    }

    @Test
    public void logShowsEntriesAtTheConfiguredLevel() {
        Settings settings = new Settings(midlet);
        settings.put("logLevel", "2");
        StringItem view = new StringItem(null, "");
        TextLogger log = new TextLogger(view, settings);
        log.logInfo("i");
        log.logDebug("d");
        log.logWarning("w");
        assertEquals("WARN: w\nDEBUG: d\n", view.getText());
    }

    @Test
    public void pagedArrayReadsWrittenAndNeverWrittenRanges() {
        PagedByteArray a = new PagedByteArray(300, 100, "test");
        byte[] data = new byte[150];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        a.writeBytes(data, 0, 150, 150); // pages 1 and 2; page 0 never written
        byte[] out = new byte[300];
        java.util.Arrays.fill(out, (byte) 0x7f);
        BufferUtil.readBytes(a, 0, out, 0, 300);
        for (int i = 0; i < 150; i++) {
            assertEquals("byte " + i, 0, out[i]);
            assertEquals("byte " + (150 + i), data[i], out[150 + i]);
        }

        PagedByteArray copy = new PagedByteArray(300, 100, "copy");
        byte[] ones = new byte[300];
        java.util.Arrays.fill(ones, (byte) 1);
        copy.writeBytes(ones, 0, 0, 300);
        BufferUtil.copyRange(a, 0, copy, 0, 300);
        for (int i = 0; i < 300; i++) {
            assertEquals("byte " + i, i < 150 ? 0 : data[i - 150], copy.getByte(i));
        }
    }
}
