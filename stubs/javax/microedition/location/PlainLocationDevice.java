/*
 * Stand-in location device behind the JSR-179 stand-in (compile and test use only). It reports
 * the positions listed in the system property location.positions, one after another, repeating:
 * either the positions themselves or "file:" and the path of a text file holding them. Positions
 * are separated by ';' or line ends, each "lat,lon[,altitude m[,speed m/s[,course deg]]]" in
 * degrees; an empty position or "-" is a report without a fix.
 * Example: -Dlocation.positions="47.7966,9.0235,400,1.5,90;-;47.7970,9.0240"
 */
package javax.microedition.location;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class PlainLocationDevice extends LocationProvider implements Runnable {
    private final String positions;
    private LocationListener listener;
    private int interval;
    private Thread thread;
    private int next;

    PlainLocationDevice(String positions) {
        this.positions = positions;
    }

    /**
     * Fixed at AVAILABLE here, even after a run reports OUT_OF_SERVICE, whereas a JSR-179 provider
     * reports its current state.
     */
    public int getState() {
        return AVAILABLE;
    }

    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        // Any interval of 0 or below becomes 1 s, so 0 still gives location reports, unlike
        // JSR-179, where 0 asks for state changes only. timeout and maxAge are ignored.
        this.interval = interval > 0 ? interval : 1;
        thread = null;
        if (listener != null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Here reset also ends the periodic reports, while JSR-179 reset aborts only pending
     * getLocation requests.
     */
    public synchronized void reset() {
        thread = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        try {
            Vector list = read();
            while (true) {
                LocationListener l;
                synchronized (this) {
                    if (thread != me) {
                        return;
                    }
                    l = listener;
                }
                l.locationUpdated(this, parse((String) list.elementAt(next++ % list.size())));
                Thread.sleep(interval * 1000L);
            }
        } catch (Exception e) {
            LocationListener l = listener;
            if (thread == me && l != null) {
                l.providerStateChanged(this, OUT_OF_SERVICE);
            }
        }
    }

    private Vector read() throws IOException {
        String text = positions;
        if (text.startsWith("file:")) {
            InputStream in = new FileInputStream(text.substring(5));
            StringBuffer sb = new StringBuffer();
            for (int c; (c = in.read()) != -1;) {
                sb.append((char) c);
            }
            in.close();
            text = sb.toString();
        }
        Vector list = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ';' || text.charAt(i) == '\n') {
                String p = text.substring(start, i).trim();
                if (i < text.length() || p.length() > 0 || list.isEmpty()) {
                    list.addElement(p);
                }
                start = i + 1;
            }
        }
        return list;
    }

    private static Location parse(String p) {
        long now = System.currentTimeMillis();
        if (p.length() == 0 || p.equals("-")) {
            return new Location(null, Float.NaN, Float.NaN, now);
        }
        double[] v = { 0, 0, Double.NaN, Double.NaN, Double.NaN };
        int start = 0;
        for (int k = 0; k < v.length && start <= p.length(); k++) {
            int end = p.indexOf(',', start);
            if (end < 0) {
                end = p.length();
            }
            v[k] = Double.parseDouble(p.substring(start, end).trim());
            start = end + 1;
        }
        return new Location(new QualifiedCoordinates(v[0], v[1], (float) v[2]), (float) v[3], (float) v[4], now);
    }
}
