/*
 * Stand-in for the JSR-179 class of the same name (the Location API is not served for
 * MicroEmulator); compile and test use only, not shipped in the MIDlet jar.
 */
package javax.microedition.location;

/** One location report: coordinates, speed (m/s), course (degrees), time; invalid without a fix. */
public class Location {
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;

    /** @param coordinates null for an invalid location (no fix) */
    protected Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
