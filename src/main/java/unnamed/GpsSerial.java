package unnamed;

/**
 * The optional cable (serial) GPS source: reads NMEA from the stream URL of the gpsSerialUrl
 * setting (comm:... on a phone, any stream URL such as socket://host:port works) through a
 * BtGpsReader. Loaded by name by ConnectionOptions.
 */
public final class GpsSerial {
    private String url;
    private Logger logger;
    private ConnectionListener listener;
    private FixListener fixListener;
    private BtGpsReader reader;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /** @param interval ignored: the reader reports every RMC sentence */
    public void addListener(FixListener fixListener, int interval) {
        this.fixListener = fixListener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Starts reading (again after stop); the reader reports connected once the URL opens. */
    public boolean start() {
        if (reader == null) {
            reader = new BtGpsReader(url, logger);
            reader.setListener(listener);
            reader.swapFixListener(fixListener);
        }
        reader.start();
        return true;
    }

    public void stop() {
        if (reader != null) {
            reader.setListener(null);
            reader.stop();
            reader = null;
        }
    }
}
