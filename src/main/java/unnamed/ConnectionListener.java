package unnamed;

/**
 * Receives the connection state of a GPS source.
 */
public interface ConnectionListener {
    /** @param msg 1 connected, 0 disconnected, 2 lost and retrying */
    void onGpsStateChange(int msg);
}
