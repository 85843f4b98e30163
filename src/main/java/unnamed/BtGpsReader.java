/*
 * Reads NMEA sentences from a stream connection opened from a URL, on a thread of its own, and
 * keeps the text of the latest $GPRMC and $GPGGA sentences. Parsed NmeaSentence objects are built
 * from that text only when getData asks for them. start creates the thread, and stop clears the
 * thread field, which run checks on each pass, before it closes the link. The reader thread and
 * callers of getData share the source strings and cached fixes under the object lock, and setting
 * a new source drops the cached fix. On any failure the loop reports state 2 to the
 * ConnectionListener, sleeps retryPauseMs, closes the link and reopens it on the next pass,
 * reporting 0x01 once open.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BtGpsReader implements GpsListener, Runnable {
    /**
     * Cached parse of rmcSource; it stays null until getData builds it, and setRmcSource resets it
     * so the next read parses the new sentence.
     */
    private NmeaSentence rmcFix;
    private String rmcSource;

    private boolean rmcEnabled = true;

    private NmeaSentence ggaFix;
    private String ggaSource;

    private boolean ggaEnabled = true;

    private StreamConnection connection;

    private InputStreamReader reader;

    private Thread thread;

    private ConnectionListener listener;

    private String url;

    private Logger logger;

    /**
     * onGpsData fires only when counter % interval is 0. Only the value 1 is ever assigned here,
     * so every RMC sentence with a parseable fix notifies; a zero value would make the modulo
     * throw.
     */
    private int interval = 1;

    private FixListener fixListener;

    private int counter = 0;

    private long retryPauseMs = 10000L;

    public BtGpsReader(String url, Logger logger) {
        this.url = url;
        this.logger = logger;
    }

    private synchronized InputStreamReader openConnection() throws IOException {
        if (logger != null) {
            logger.logDebug("Opening BT connection...");
        }

        // An IOException from open propagates to run, which treats it like a lost link and retries
        // after the pause.
        connection = (StreamConnection) Connector.open(url, Connector.READ);
        if (connection != null) {
            reader = new InputStreamReader(connection.openInputStream());
            // The listener is read once into a local, so a concurrent setListener(null) between
            // the null check and the call cannot cause a NullPointerException.
            ConnectionListener listener = this.listener;
            if (listener != null) {
                listener.onGpsStateChange(0x01);
            }
            return reader;
        }
        return null;

    }

    private synchronized void closeConnection() {
        if (logger != null) {
            logger.logDebug("Starting disconnect");
        }

        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
        reader = null;
    }

    private synchronized boolean isConnected() {
        return (connection != null && reader != null);
    }

    public void run() {
        // The loop ends as soon as stop clears the field or start installs a different thread,
        // because the running thread no longer matches it.
        while (Thread.currentThread() == thread) {
            try {
                // Reuses the open reader and opens a new connection only when either the
                // connection or the reader is missing.
                InputStreamReader reader = this.reader;
                if (!isConnected()) {
                    reader = openConnection();
                }

                if (reader == null) {
                    throw new IOException("InputStream is null");
                }

                StringBuffer sb = new StringBuffer(128);
                // read one sentence up to the carriage return
                for (int data = 0; (data = reader.read()) != '\r';) {
                    if (data == -1) {
                        throw new IOException("Lost data connection");
                    }
                    sb.append((char) data);
                }

                String nmea = sb.toString().trim();

                if (rmcEnabled && nmea.startsWith("$GPRMC")) {
                    setRmcSource(nmea);
                    final FixListener listener;
                    // getData is called here so that the fix is parsed on the reader thread before
                    // listeners see it; a sentence that yields no fix is counted but not reported.
                    if ((listener = fixListener) != null && (counter % interval == 0)
                            && getData() != null) {
                        listener.onGpsData(this);
                    }
                    counter++;
                } else if (ggaEnabled && nmea.startsWith("$GPGGA")) {
                    setGgaSource(nmea);
                }
            } catch (IOException e) {
                if (logger != null) {
                    logger.logDebug("BT link down, restoring: " + e.getMessage());
                }
                // Both catch paths reconnect; only the log level differs, debug for I/O loss and
                // warning for anything else.
                reconnectAfterDelay();
            } catch (Throwable t) {
                if (logger != null) {
                    logger.logWarning("GpsStreamReader Thread: " + t.toString());
                }
                reconnectAfterDelay();
            }
        }
        if (logger != null) {
            logger.logDebug("GpsStreamReader thread terminating");
        }
    }

    private void reconnectAfterDelay() {
        ConnectionListener l = this.listener;
        if (l != null) {
            l.onGpsStateChange(2);
        }
        try {
            // The sleep comes before the close. An interrupt is only printed, and the connection
            // is still closed afterwards.
            Thread.sleep(retryPauseMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        closeConnection();
    }

    public void start() {
        synchronized (this) {
            // A second start while a thread is running does nothing. After stop, a new thread is
            // created even if the old one is still sleeping; the old one exits at its next loop
            // check.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    public void stop() {
        synchronized (this) {
            // Clearing the field first means the loop, once it returns from its current pass,
            // exits instead of reopening the link that is closed next.
            thread = null;
        }
        closeConnection();
    }

    /**
     * getData and getGgaFix call each other. Recursion stops because each assigns its cache before
     * calling the other. Trace with both sources set and both caches null: getData creates rmcFix
     * and calls getGgaFix, which creates ggaFix and calls getData. That call returns the new
     * rmcFix, whose course and speed are copied into ggaFix if it has a fix. Control then returns
     * to getData, which takes the altitude from ggaFix if that has a fix. The lock is reentrant,
     * so the nested calls do not block.
     */
    public synchronized NmeaSentence getData() {
        if (rmcFix == null) {
            if (rmcSource != null) {
                rmcFix = new NmeaSentence(rmcSource);

                final NmeaSentence gga;
                if ((gga = getGgaFix()) != null && gga.hasFix()) {
                    // take over values from the GGA fix
                    rmcFix.setAltitude(gga.getAltitude());
                    rmcFix.setAltitudeUnit(gga.getAltitudeUnit());
                }
            }
        }

        return rmcFix;
    }

    private synchronized NmeaSentence getGgaFix() {
        if (ggaFix == null) {
            if (ggaSource != null) {
                ggaFix = new NmeaSentence(ggaSource);

                final NmeaSentence rmc;
                if ((rmc = getData()) != null && rmc.hasFix()) {
                    // take over values from the RMC fix
                    ggaFix.setCourse(rmc.getCourse());
                    ggaFix.setSpeed(rmc.getSpeed());
                }
            }
        }
        return ggaFix;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the previous listener so the caller can restore it later; interval is reset to 1.
     */
    public FixListener swapFixListener(FixListener listener) {
        final FixListener previous = this.fixListener;
        fixListener = listener;
        interval = 1;
        return previous;
    }

    public void setRetryPause(long millis) {
        this.retryPauseMs = millis;
    }

    public void setGgaEnabled(boolean enabled) {
        this.ggaEnabled = enabled;
    }

    /**
     * Dropping the cached fix forces getGgaFix to parse the new sentence.
     */
    private synchronized void setGgaSource(String nmea) {
        ggaSource = nmea;
        ggaFix = null;
    }

    private synchronized void setRmcSource(String nmea) {
        rmcSource = nmea;
        rmcFix = null;
    }
}
