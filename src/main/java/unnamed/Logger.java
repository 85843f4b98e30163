package unnamed;

/**
 * The log. Levels are bits: 1 info (the most verbose threshold), 2 debug, 4 warning, 8 error;
 * a level shows when it is at least the configured one.
 */
public interface Logger {
    void logInfo(String message);

    void logDebug(String message);

    void logWarning(String message);

    void logError(String message, Throwable t);

    void logWithCode(int level, String message, Throwable t);

    boolean isLevelEnabled(int level);
}
