/*
 * Two roles in one type. Statically it is the log of the connection layer: log(level, text) with
 * TextLogger's levels (1 info, 2 debug, 4 warning, 8 error), written to the Logger the connection
 * registers, or to System.out before there is one. As an instance it is what ServerPinger pings
 * through: the connection (BrokerConnection extends it).
 */
package unnamed;

public abstract class ConnectionBase {
    static Logger logger;

    public static void log(int level, String text) {
        Logger l = logger;
        if (l == null) {
            System.out.println(text);
        } else {
            l.logWithCode(level, text, null);
        }
    }

    public static boolean isLoggable(int level) {
        Logger l = logger;
        return l == null || l.isLevelEnabled(level);
    }

    /** @return the time between two pings in milliseconds */
    public abstract long getPingInterval();

    /** @return true when the connection was switched off: the pinger ends */
    public abstract boolean isStopped();

    /** Called by the pinger when a ping failed or went unanswered. */
    public abstract void reportError(ServiceException e);

    /**
     * Pings the server.
     * @return null when the server answered, else the id of the ping still waiting for its answer
     */
    public abstract String pingServer() throws ServiceException;
}
