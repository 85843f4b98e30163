/*
 * Sets up and runs a BtGpsReader that reads from a Bluetooth device over a btspp URL, always on
 * channel 1. The constructor takes the retry pause, GGA use and fetch timeout from settings, or
 * keeps the field defaults when settings is null or has no entry. start builds a new reader and
 * pushes the pause, GGA flag, connection listener and fix filter into it. setListener and
 * attachFilter forward to a running reader, and otherwise take effect on the next start. stop
 * reports state 0, detaches the listener and then stops the reader.
 */
package unnamed;

/**
 * Bluetooth link to a Bluetooth GPS device.
 */
public final class BtGpsConnection {

    private BtDevice btDevice;
    private FixListener filter;

    private Settings settings;

    private long retryPauseMs = 5000L;

    private long fetchTimeoutMs = 25000L;

    private boolean useGpgga = true;

    private BtGpsReader connection;
    private ConnectionListener listener;
    private Logger errorSink;

    public BtGpsConnection(BtDevice btDevice, Settings settings, Logger errorSink) {
        this.btDevice = btDevice;
        this.settings = settings;
        this.errorSink = errorSink;
        if (this.settings != null) {
            retryPauseMs = this.settings.getLong("gpsRetryPause", this.retryPauseMs);
            useGpgga = this.settings.getBoolean("useGpgga", useGpgga);
            fetchTimeoutMs = this.settings.getLong("gpsFetcherTimeout", fetchTimeoutMs);
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
        if (connection != null) {
            connection.setListener(listener);
        }
    }

    public void start() {
        if (btDevice == null) {
            throw new IllegalStateException("No BT device given");
        }
        String url = "btspp://" + btDevice.getAddress() + ":1";
        connection = new BtGpsReader(url, errorSink);
        connection.setGgaEnabled(useGpgga);
        connection.setRetryPause(retryPauseMs);
        connection.setListener(listener);
        connection.swapFixListener(filter);
        connection.start();
    }

    public void stop() {
        if (listener != null) {
            listener.onGpsStateChange(0);
        }
        if (connection != null) {
            connection.setListener(null);
            connection.stop();
        }
    }

    public BtDevice getBtDevice() {
        return btDevice;
    }

    public long getRetryPauseMs() {
        return retryPauseMs;
    }

    /**
     * Returns the fix listener the reader held before the swap, or null if start has not yet
     * created a reader.
     */
    public FixListener attachFilter(FixListener listener) {
        filter = listener;
        if (connection != null) {
            return connection.swapFixListener(listener);
        }
        return null;
    }
}
