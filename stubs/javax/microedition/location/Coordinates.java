/*
 * Stand-in for the JSR-179 class of the same name (the Location API is not served for
 * MicroEmulator); compile and test use only, not shipped in the MIDlet jar.
 */
package javax.microedition.location;

/** A point: latitude and longitude in degrees (WGS84), altitude in meters (NaN if unknown). */
public class Coordinates {
    public static final int DD_MM = 2;

    private final double latitude;
    private final double longitude;
    private final float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    /**
     * Degrees as text; the stand-in knows DD_MM only: "[-]D:MM.mmmmm", e.g. -9:01.41008.
     */
    public static String convert(double coordinate, int outputType) {
        if (outputType != DD_MM) {
            throw new IllegalArgumentException("outputType " + outputType);
        }
        double abs = Math.abs(coordinate);
        int degrees = (int) abs;
        long minutes = (long) ((abs - degrees) * 60 * 100000 + 0.5); // in 1/100000 minute
        String fraction = String.valueOf(100000 + minutes % 100000).substring(1);
        long whole = minutes / 100000;
        return (coordinate < 0 ? "-" : "") + degrees + ":" + (whole < 10 ? "0" : "") + whole + "." + fraction;
    }
}
