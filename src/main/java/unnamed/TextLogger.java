/*
 * Logger that writes messages into an lcdui StringItem, keeping at most maxEntries lines and
 * showing the newest first. Levels are ints: info 1, debug 2, warning 4, error 8. A message is
 * shown only when its level is at least the threshold, which defaults to 4. Settings can override
 * the line cap (maxLogEntries) and the threshold (logLevel). After clear, the display is detached
 * and later messages are dropped.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.StringItem;

public final class TextLogger implements Logger {
    private StringItem display;

    private Vector entries;

    private int maxEntries = 20;

    /**
     * Threshold checked by isLevelEnabled, which passes levels >= this value. With 4, info and
     * debug are dropped; with 2, debug shows but info (1) does not.
     */
    private int level = 4;

    private int entrySequence;

    public TextLogger(StringItem display, Settings settings) {
        this.display = display;
        if (settings != null) {
            maxEntries = settings.getInt("maxLogEntries", maxEntries);
            level = LogUtil.parseLevel(settings.getString("logLevel", level + ""));
        }
        entries = new Vector(maxEntries);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String toString() {
        StringItem display = this.display;
        if (display != null) {
            return display.getText();
        }
        return "";
    }

    private void appendLine(String line) {
        StringItem display = this.display;
        if (display == null) {
            return;
        }
        // Locking entries keeps concurrent callers from interleaving the trim, the append and the
        // rebuild of the text.
        synchronized (entries) {
            try {
                StringBuffer buffer = new StringBuffer(2048);
                // The oldest line goes first so the list never exceeds the cap. With maxEntries 0
                // this removal fails on an empty list, and the catch below shows just the new
                // line.
                if (entries.size() >= maxEntries) {
                    entries.removeElementAt(0);
                }
                entries.addElement(line);
                for (int i = entries.size() - 1; i >= 0; i--) {
                    buffer.append((String) entries.elementAt(i)).append("\n");
                }
                display.setText(buffer.toString());
            } catch (Throwable t) {
                System.out.println(t.toString());
                entries.removeAllElements();
                entries.addElement(line);
                display.setText(line + "\n");
            }
        }
    }

    public void logInfo(String message) {
        log(1, message);
    }

    public void logDebug(String message) {
        log(2, message);
    }

    public void logWarning(String message) {
        log(4, message);
    }

    public void logError(String message, Throwable t) {
        logWithCode(8, message, t);
    }

    /**
     * Messages logged here carry no sequence number, and a null message is dropped after the level
     * check.
     */
    private void log(int level, String message) {
        if (!isLevelEnabled(level)) {
            return;
        }
        String preface = LogUtil.levelName(level) + ": ";
        if (message != null) {
            appendLine(preface + message);
        }
    }

    public void logWithCode(int level, String message, Throwable t) {
        if (!isLevelEnabled(level)) {
            return;
        }

        if (t != null) {
            t.printStackTrace();
        }
        // The sequence number advances only for calls that pass the level check in this method, so
        // it counts those entries, starting at 0.
        String preface = LogUtil.levelName(level) + " " + (entrySequence++) + ": ";
        if (message != null && t != null) {
            // For a ServiceException the detail text is shown instead of toString.
            if (t instanceof ServiceException) {
                ServiceException ce = (ServiceException) t;
                appendLine(preface + message + ": " + ce.getDetail());
            } else {
                appendLine(preface + message + ": " + t.toString());
            }
        } else if (message != null) {
            appendLine(preface + message);
        } else if (t != null) {
            appendLine(preface + t.toString());
        } else {
            appendLine(preface);
        }
    }

    public boolean isLevelEnabled(int level) {
        return !(this.level > level);
    }

    /**
     * With display null, appendLine returns at once and toString returns "".
     */
    public void clear() {
        display = null;
        entries.removeAllElements();
    }
}
