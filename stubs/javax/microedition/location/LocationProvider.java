/*
 * Stand-in for the JSR-179 class of the same name (the Location API is not served for
 * MicroEmulator); compile and test use only, not shipped in the MIDlet jar. getInstance gives the
 * plain location device (PlainLocationDevice) when the system property location.positions is set,
 * else null: no location provider.
 */
package javax.microedition.location;

/** The source of locations. */
public abstract class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    protected LocationProvider() {
    }

    /** @return a provider meeting the criteria, or null when there is none */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String positions = System.getProperty("location.positions");
        return positions == null ? null : new PlainLocationDevice(positions);
    }

    public abstract int getState();

    /**
     * Reports a location to the listener every interval seconds (-1: the default, 1 s); a null
     * listener ends the reports.
     */
    public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

    /** Ends pending requests. */
    public abstract void reset();
}
