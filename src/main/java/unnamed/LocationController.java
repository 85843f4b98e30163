package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.AlertType;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * The optional JSR-179 GPS source: turns the location provider's reports into NMEA sentences for
 * the FixListener and its state into connection events. Loaded by name by ConnectionOptions, so
 * phones without the Location API never load it.
 */
public final class LocationController implements LocationListener, GpsListener {
    private AppUi ui;
    private FixListener fixListener;
    private ConnectionListener connectionListener;
    private LocationProvider provider;
    /** The thread registering the listener (LocationListenerStarter), null when done. */
    private Thread task;
    private NmeaSentence current;
    private boolean available;

    public LocationController() {
    }

    /**
     * Gets the provider and starts the location updates.
     * @return false when the phone has no location provider
     */
    public boolean init(AppUi ui, FixListener fixListener, ConnectionListener connectionListener) {
        this.ui = ui;
        this.fixListener = fixListener;
        this.connectionListener = connectionListener;
        try {
            provider = LocationProvider.getInstance(new Criteria());
        } catch (LocationException e) {
            provider = null;
        }
        if (provider == null) {
            return false;
        }
        start();
        return true;
    }

    /** (Re)registers for location updates every second, in its own thread. */
    public void start() {
        task = new Thread(new LocationListenerStarter(this, this, this));
        task.start();
    }

    public void stop() {
        provider.setLocationListener(null, -1, -1, -1);
        provider.reset();
        available = false;
    }

    /** @return the sentence built from the last location, or null */
    public NmeaSentence getData() {
        return current;
    }

    public void locationUpdated(LocationProvider lp, Location loc) {
        NmeaSentence s = new NmeaSentence();
        s.setFix(loc.isValid());
        QualifiedCoordinates c = loc.getQualifiedCoordinates();
        if (loc.isValid() && c != null) {
            s.setLatitude(Coordinates.convert(c.getLatitude(), Coordinates.DD_MM));
            s.setLongitude(Coordinates.convert(c.getLongitude(), Coordinates.DD_MM));
            s.setAltitude("" + c.getAltitude());
            s.setAltitudeUnit("M");
            s.setSpeedFromMps(loc.getSpeed());
            s.setCourse("" + loc.getCourse());
        }
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        time.setTime(new Date(loc.getTimestamp()));
        s.setDate(NmeaSentence.formatDate(time));
        s.setTime(NmeaSentence.formatTime(time, 2, false));
        current = s;
        if (! available) {
            providerStateChanged(lp, LocationProvider.AVAILABLE);
        }
        fixListener.onGpsData(this);
    }

    public void providerStateChanged(LocationProvider lp, int newState) {
        available = newState == LocationProvider.AVAILABLE;
        connectionListener.onGpsStateChange(available ? 1 : 2);
    }

    static LocationProvider getProvider(LocationController c) {
        return c.provider;
    }

    static void showAlert(LocationController c, String title, String text, AlertType type) {
        c.ui.showAlert(title, text, type);
    }

    static void setTask(LocationController c, Thread t) {
        c.task = t;
    }
}
