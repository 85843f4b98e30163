/*
 * Exercises the shared helpers against one blank MIDlet started once with the application property
 * SMS-Port 50412. Settings read that property, and ConfigStore keeps overrides in the "config"
 * record store. Stored values win over the JAD after a restart, and clear plus reset bring the JAD
 * value back. The record store outlives each test, so the tests that write to it end with a reset.
 * The other tests check pure helpers with fixed inputs and expected outputs: NMEA sentences,
 * splitting, placeholders, XML parsing, log levels and the paged byte array.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fennetro.j2me.gui.TestPhone;

/**
 * The shared helpers as the program uses them: settings kept in the record store, texts with
 * placeholders, numbers, XML read and written, the log levels and the paged byte array.
 */
public class UtilTest {
    /**
     * Shared by every test; its record stores persist between tests in the same run.
     */
    private static MIDlet midlet;

    @BeforeClass
    public static void boot() {
        // a blank MIDlet with one application property, for the record store and getAppProperty
        midlet = TestPhone.start(TestPhone.Blank.class.getName(), new String[] { "SMS-Port", "50412" });
    }

    @Test
    public void storedSettingOutlivesARestartAndOverridesTheJad() {
        Settings settings = new Settings(midlet);
        // With nothing stored yet the value comes from the application property, so the default 1
        // is not used.
        assertEquals(50412, settings.getInt("SMS-Port", 1));
        ConfigStore store = new ConfigStore(settings);
        store.load();
        store.putAndSave("SMS-Port", "50999");
        // The value holds <, &, ' and ", so saving must escape it and loading must give back the
        // same text.
        store.putAndSave("loginName", "a<b & 'c\"");

        // a new start: new objects, the same record store
        Settings next = new Settings(midlet);
        ConfigStore reloaded = new ConfigStore(next);
        reloaded.load();
        // getAndSync copies the stored value into the new Settings; the next assert shows it then
        // wins over the JAD value 50412.
        reloaded.getAndSync("SMS-Port", next);
        reloaded.getAndSync("loginName", next);
        assertEquals(50999, next.getInt("SMS-Port", 1));
        assertEquals("a<b & 'c\"", next.getString("loginName", null));
        // A key that was never stored reads as an empty string, not null.
        assertEquals("", reloaded.get("listIconSizeX"));

        // clearAll from the server: clear and reset, the next start sees the JAD again
        reloaded.clear();
        reloaded.reset();
        ConfigStore fresh = new ConfigStore();
        fresh.load();
        Settings third = new Settings(midlet);
        // After clear and reset nothing is stored, so getAndSync returns null and leaves the
        // Settings on the JAD value 50412.
        assertNull(fresh.getAndSync("SMS-Port", third));
        assertEquals(50412, third.getInt("SMS-Port", 1));
    }

    @Test
    public void unreadableStoredSettingsLeaveAWorkingStore() throws Exception {
        // Empties the store first, so the bad record added next is the only one.
        new ConfigStore().reset();
        RecordStore rs = RecordStore.openRecordStore("config", true);
        // The two bytes "<x" are not well-formed XML; load must not throw, and each key then reads
        // as empty.
        rs.addRecord(new byte[] { '<', 'x' }, 0, 2);
        rs.closeRecordStore();
        ConfigStore store = new ConfigStore();
        store.load();
        assertEquals("", store.get("loginName"));
        // The save must replace the unreadable record, or the reload below would not find "anna".
        store.putAndSave("loginName", "anna");
        ConfigStore reloaded = new ConfigStore();
        reloaded.load();
        assertEquals("anna", reloaded.get("loginName"));
        // Leaves the record store empty for the other tests.
        reloaded.reset();
    }

    @Test
    public void nmeaTimesChecksumsAndPositions() {
        // built as the location API path builds it: an XOR below 16 still takes two hex digits
        NmeaSentence built = new NmeaSentence();
        built.setFix(true);
        built.setTime("120000.00");
        built.setDate("010120");
        built.setLatitude("0:30.5");
        built.setLongitude("0:15.25");
        // Degrees are zero-padded to two digits for latitude and three for longitude ("0:30.5"
        // gives 0030.5, "0:15.25" gives 00015.25), and positive values give N and E.
        assertEquals("$GPRMC,120000.00,A,0030.5,N,00015.25,E,,,010120,,*07", built.getRawSentence());

        // a quarter of a second is 250 ms, and 45 ms is written .04 with two digits
        java.util.Calendar time = new NmeaSentence("$GPRMC,060301.25,A,4747.7983,N,00901.4100,E,0.1,318.0,080107,,*3B").getCalendar();
        assertEquals(250, time.get(java.util.Calendar.MILLISECOND));
        time.set(java.util.Calendar.MILLISECOND, 45);
        assertEquals("060301.04", NmeaSentence.formatTime(time, 2, false));

        NmeaSentence estimated = new NmeaSentence();
        // Negative latitude is south; the getters return the same signed degrees that were set.
        estimated.reset(-33.5, 151.25, true);
        assertTrue(estimated.hasPosition());
        assertEquals(-33.5, estimated.getLatitudeDegrees(), 1e-6);
        assertEquals(151.25, estimated.getLongitudeDegrees(), 1e-6);
    }

    @Test
    public void messageWithoutSessionNameStillParsed() {
        // The session element is empty, so the session id is 0, and the name in the expected text
        // is the one after "u" in the sender path.
        Screen m = new Screen("<key oid='news'/>", "x", "<qos><session/><sender>h/s1/u/anna/session/app</sender></qos>");
        assertEquals("news from anna", m.toString());
        assertEquals(0, m.getSessionId());
    }

    @Test
    public void splitKeepsEmptyNmeaFields() {
        // The 11 separators give 12 fields, empty ones included; "a,," below shows that trailing
        // empty fields are kept as well.
        assertEquals(12, Util.split("$GPRMC,,V,,,,,,,,,*", ',').length);
        assertArrayEquals(new String[] { "a", "", "" }, Util.split("a,,", ','));
        // The '=' inside the quotes does not split, and the quotes are removed from the value.
        assertArrayEquals(new String[] { "k", "v=w" }, Util.splitQuoted(new String[] { "k=\"v=w\"" }, '=', '"', false, true));
        assertEquals(0, Util.splitQuoted(new String[] { "" }, '=', '"', false, true).length);
        // The attribute is found despite two spaces before it, with double quotes here and single
        // quotes in the next line, and when it is not the first attribute.
        assertEquals("device.x.xsms", Util.findValue("<keys/><key  oid=\"device.x.xsms\"/>", "key", "oid"));
        assertEquals("b", Util.findValue("<key a='1' oid='b'>", "key", "oid"));
        // An oid on an element other than key does not count.
        assertNull(Util.findValue("<key a='1'/><x oid='b'/>", "key", "oid"));
    }

    @Test
    public void textFilledAndSmallNumberWithoutExponent() {
        // Each occurrence of a placeholder is replaced, and a null value becomes empty text, which
        // leaves "x x .".
        assertEquals("x x .", Util.getString("k", "${a} ${a} ${b}.", "a", "x", "b", null)); // repeated, null
        // Double.toString would give 5.0E-4 here; formatFixed writes four plain decimals instead.
        assertEquals("0.0005", NmeaSentence.formatFixed(0.0005, 4));
    }

    @Test
    public void xmlIsReadThroughTheParser() throws Exception {
        XsmsMessage m = new XsmsMessage();
        m.setFrom("anna");
        m.setTo("bob");
        m.setBody("1 < 2 & \"ok\"");
        // The round trip must escape <, & and " in the body when writing and restore them when
        // parsing.
        XsmsMessage back = XsmsMessage.parse(m.toXml(true));
        assertEquals("anna", back.getFrom());
        assertEquals("bob", back.getTo());
        assertEquals("1 < 2 & \"ok\"", back.getBody());

        ItemTable table = ItemTable.parse("<pc><pr oid='photoSize' d='true'>640x480</pr></pc>".getBytes("UTF-8"));
        assertEquals("640x480", table.getValue("photoSize"));

        // Whitespace and line breaks between elements are skipped; the second entry has no f
        // attribute and still counts.
        Batch batch = Batch.parse("<bc ln='list'>\n <b ln='anna' s='1' f='xsms'/>\n <b ln='bob' s='0'/>\n</bc>", 0);
        assertEquals(2, batch.getItems().length);
        assertEquals("bob", batch.getItems()[1].getLoginName());
        assertEquals("all", batch.type);
        // A b element that is never closed makes parse return null rather than throw.
        assertNull(Batch.parse("<bc><b ln='anna'></bc>", 0));
    }

    @Test
    public void logShowsEntriesAtTheConfiguredLevel() {
        Settings settings = new Settings(midlet);
        // With logLevel "2" the info entry is dropped while debug and warning appear, and the view
        // lists the newest entry first.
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
        // 300 bytes in pages of 100, so pages 0 to 2.
        PagedByteArray a = new PagedByteArray(300, 100, "test");
        byte[] data = new byte[150];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        a.writeBytes(data, 0, 150, 150); // pages 1 and 2; page 0 never written
        byte[] out = new byte[310];
        java.util.Arrays.fill(out, (byte) 0x7f);
        // Bytes 0 to 149 were never written, including the first half of page 1, and read as 0;
        // bytes 150 to 299 give data back.
        BufferUtil.readBytes(a, 0, out, 0, 300);
        for (int i = 0; i < 150; i++) {
            assertEquals("byte " + i, 0, out[i]);
            assertEquals("byte " + (150 + i), data[i], out[150 + i]);
        }
        assertEquals(0x7f, out[300]); // past the range read

        PagedByteArray copy = new PagedByteArray(300, 100, "copy");
        byte[] ones = new byte[300];
        java.util.Arrays.fill(ones, (byte) 1);
        copy.writeBytes(ones, 0, 0, 300);
        // Copies 200 bytes from position 0. The zeros at 0 to 149 overwrite the ones, 150 to 199
        // receive data[0] to data[49], and 200 to 299 keep 1.
        BufferUtil.copyRange(a, 0, copy, 0, 200);
        for (int i = 0; i < 300; i++) {
            assertEquals("byte " + i, i < 150 ? 0 : i < 200 ? data[i - 150] : 1, copy.getByte(i));
        }
        // A size of 0 is accepted and gives an empty array.
        assertEquals(0, new PagedByteArray(0, 100, "empty").getSize());
    }
}
