package unnamed;

/**
 * Names of the log levels 1 INFO, 2 DEBUG, 4 WARN, 8 ERROR and their parsing.
 */
public final class LogUtil {
    private static final int[] LEVELS = { 1, 2, 4, 8 };

    private static final String[] NAMES = { "INFO", "DEBUG", "WARN", "ERROR" };

    private LogUtil() {
    }

    /** The level's name, or its number for other values. */
    public static String levelName(int level) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] == level) {
                return NAMES[i];
            }
        }
        return "" + level;
    }

    /**
     * The level from its number ("4") or name ("warn", any case), else 4 (warning).
     */
    public static int parseLevel(String s) {
        if (s == null) {
            return 4;
        }
        s = s.trim().toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (NAMES[i].equals(s) || s.equals("" + LEVELS[i])) {
                return LEVELS[i];
            }
        }
        return 4;
    }
}
