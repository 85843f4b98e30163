/*
 * Stand-in for the JSR-179 class of the same name (the Location API is not served for
 * MicroEmulator); compile and test use only, not shipped in the MIDlet jar.
 */
package javax.microedition.location;

/** No location can be had. */
public class LocationException extends Exception {
    public LocationException() {
    }

    public LocationException(String s) {
        super(s);
    }
}
