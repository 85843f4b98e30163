package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by all screens and services: texts with ${name} placeholders, string
 * splitting, number parsing and rounding (CLDC has no Math.round), date text, the phone's cell
 * data and image scaling.
 */
public class Util {

    /** Vendor system properties holding the cell id, MCC, MNC and LAC, tried in this order. */
    private static final String[] CELL_ID_KEYS = { "com.nokia.mid.cellid", "com.sonyericsson.net.cellid",
            "com.samsung.cellid", "CellID" };

    private static final String[] MCC_KEYS = { "com.nokia.mid.countrycode", "com.sonyericsson.net.cmcc",
            "com.sonyericsson.net.mcc", "MCC" };

    private static final String[] MNC_KEYS = { "com.nokia.mid.networkid", "com.sonyericsson.net.cmnc",
            "com.sonyericsson.net.mnc", "MNC" };

    private static final String[] LAC_KEYS = { "com.nokia.mid.lac", "com.sonyericsson.net.lac",
            "LocAreaCode" };

    private Util() {
    }

    /**
     * The text for the key. No text table is loaded, so this is the default text.
     */
    public static String getString(String key, String dflt) {
        return fill(dflt, null);
    }

    /**
     * The text for the key with every ${name} replaced by value.
     */
    public static String getString(String key, String dflt, String name, String value) {
        return fill(dflt, new String[] { name, value });
    }

    public static String getString(String key, String dflt, String name1, String value1, String name2,
            String value2) {
        return fill(dflt, new String[] { name1, value1, name2, value2 });
    }

    public static String getString(String key, String dflt, String name1, String value1, String name2,
            String value2, String name3, String value3) {
        return fill(dflt, new String[] { name1, value1, name2, value2, name3, value3 });
    }

    /**
     * Replaces ${name} by its value for each (name, value) pair; a null value counts as "".
     * Values are not expanded again.
     */
    private static String fill(String text, String[] pairs) {
        if (text == null || pairs == null) {
            return text;
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String placeholder = "${" + pairs[i] + "}";
            String value = pairs[i + 1] == null ? "" : pairs[i + 1];
            StringBuffer out = new StringBuffer();
            int start = 0;
            int at;
            while ((at = text.indexOf(placeholder, start)) >= 0) {
                out.append(text.substring(start, at)).append(value);
                start = at + placeholder.length();
            }
            if (start > 0) {
                text = out.append(text.substring(start)).toString();
            }
        }
        return text;
    }

    /**
     * Splits at every separator, keeping empty fields (also trailing ones): "a,,b," gives
     * "a", "", "b", "".
     */
    public static String[] split(String s, char sep) {
        Vector fields = new Vector();
        int start = 0;
        int at;
        while ((at = s.indexOf(sep, start)) >= 0) {
            fields.addElement(s.substring(start, at));
            start = at + 1;
        }
        fields.addElement(s.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /**
     * Splits each string at the separator, except inside quote characters.
     * @param keepEmpty whether empty tokens are kept
     * @param stripQuotes whether the quote characters are left out of the tokens
     */
    public static String[] splitQuoted(String[] in, char sep, char quote, boolean keepEmpty,
            boolean stripQuotes) {
        Vector tokens = new Vector();
        for (int i = 0; i < in.length; i++) {
            String s = in[i];
            StringBuffer token = new StringBuffer();
            boolean quoted = false;
            for (int k = 0; k <= s.length(); k++) {
                char c = k < s.length() ? s.charAt(k) : sep;
                if (k < s.length() && c == quote) {
                    quoted = !quoted;
                    if (!stripQuotes) {
                        token.append(c);
                    }
                } else if (c == sep && (!quoted || k == s.length())) {
                    if (keepEmpty || token.length() > 0) {
                        tokens.addElement(token.toString());
                    }
                    token.setLength(0);
                } else {
                    token.append(c);
                }
            }
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /**
     * Replaces every occurrence of from by to; a null text stays null.
     */
    public static String replace(String s, String from, String to) {
        if (s == null || from.length() == 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        int at;
        while ((at = s.indexOf(from, start)) >= 0) {
            out.append(s.substring(start, at)).append(to);
            start = at + from.length();
        }
        return out.append(s.substring(start)).toString();
    }

    /**
     * The value of an attribute in the first element with the tag, e.g. "K" from
     * &lt;key oid='K'/&gt; (either quote), or null.
     */
    public static String findValue(String xml, String tag, String attr) {
        if (xml == null) {
            return null;
        }
        String open = "<" + tag;
        int from = 0;
        while ((from = xml.indexOf(open, from)) >= 0) {
            int at = from + open.length();
            from = at;
            if (at < xml.length() && xml.charAt(at) > ' ' && xml.charAt(at) != '/' && xml.charAt(at) != '>') {
                continue; // a longer tag name
            }
            // the attributes of this element: name = 'value' or name = "value"
            while (true) {
                int eq = xml.indexOf('=', at);
                int gt = xml.indexOf('>', at);
                if (eq < 0 || (gt >= 0 && gt < eq)) {
                    return null;
                }
                String name = xml.substring(at, eq).trim();
                int q = eq + 1;
                while (q < xml.length() && xml.charAt(q) <= ' ') {
                    q++;
                }
                int close = q < xml.length() ? xml.indexOf(xml.charAt(q), q + 1) : -1;
                if (close < 0) {
                    return null;
                }
                if (name.equals(attr)) {
                    return xml.substring(q + 1, close);
                }
                at = close + 1;
            }
        }
        return null;
    }

    /** The number in s, or dflt for null, empty or invalid text. */
    public static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static double parseDouble(String s, double dflt) {
        try {
            return s == null ? dflt : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static float parseFloat(String s, float dflt) {
        try {
            return s == null ? dflt : Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Rounds half up (CLDC has no Math.round). */
    public static long roundDouble(double x) {
        return (long) Math.floor(x + 0.5);
    }

    public static int roundFloat(float x) {
        return (int) Math.floor(x + 0.5);
    }

    /**
     * The decimal text of d, never in exponent form: 5.0E-4 gives "0.0005".
     */
    public static String formatDouble(double d) {
        String s = Double.toString(d);
        int e = s.indexOf('E');
        if (e < 0) {
            return s;
        }
        int exp = Integer.parseInt(s.substring(e + 1));
        String sign = s.charAt(0) == '-' ? "-" : "";
        String mantissa = s.substring(sign.length(), e);
        int dot = mantissa.indexOf('.');
        String digits = mantissa.substring(0, dot) + mantissa.substring(dot + 1);
        int point = dot + exp;
        StringBuffer out = new StringBuffer(sign);
        if (point <= 0) {
            out.append("0.");
            for (int i = point; i < 0; i++) {
                out.append('0');
            }
            out.append(digits);
        } else if (point >= digits.length()) {
            out.append(digits);
            for (int i = digits.length(); i < point; i++) {
                out.append('0');
            }
            out.append(".0");
        } else {
            out.append(digits.substring(0, point)).append('.').append(digits.substring(point));
        }
        // no trailing zeros after the first decimal
        int len = out.length();
        while (out.charAt(len - 1) == '0' && out.charAt(len - 2) != '.') {
            len--;
        }
        out.setLength(len);
        return out.toString();
    }

    /** The local date and time now as "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return formatCalendar(Calendar.getInstance(), false, 0);
    }

    /**
     * The calendar as "yyyy-MM-dd HH:mm:ss"; the callers ask for no milliseconds.
     */
    public static String formatCalendar(Calendar c, boolean withMillis, int digits) {
        StringBuffer out = new StringBuffer(23);
        out.append(c.get(Calendar.YEAR)).append('-');
        appendTwo(out, c.get(Calendar.MONTH) + 1).append('-');
        appendTwo(out, c.get(Calendar.DAY_OF_MONTH)).append(' ');
        return out.append(NmeaSentence.formatTime(c, -1, true)).toString();
    }

    private static StringBuffer appendTwo(StringBuffer out, int value) {
        if (value < 10) {
            out.append('0');
        }
        return out.append(value);
    }

    /** The cell id from the phone's system properties, or null. */
    public static String getCellId() {
        return firstProperty(CELL_ID_KEYS);
    }

    public static String getMcc() {
        return firstProperty(MCC_KEYS);
    }

    public static String getMnc() {
        return firstProperty(MNC_KEYS);
    }

    public static String getLac() {
        return firstProperty(LAC_KEYS);
    }

    private static String firstProperty(String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            String value = System.getProperty(keys[i]);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    /**
     * Scales the image to w x h (nearest neighbour, keeps transparency); null gives null.
     */
    public static Image resizeImage(Image src, int w, int h) {
        if (src == null) {
            return null;
        }
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = (y * sh / h) * sw;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[row + x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /** A copy of the properties as a Hashtable of String keys and values. */
    public static Hashtable toHashtable(Properties p) {
        Hashtable copy = new Hashtable();
        Enumeration keys = p.table.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            copy.put(key, p.table.get(key));
        }
        return copy;
    }

    public static void collectGarbage(int passes) {
        for (int i = 0; i < passes; i++) {
            System.gc();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // woken early
        }
    }
}
