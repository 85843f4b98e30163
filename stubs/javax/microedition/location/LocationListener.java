/*
 * Stand-in for the JSR-179 interface of the same name (the Location API is not served for
 * MicroEmulator); compile and test use only, not shipped in the MIDlet jar.
 */
package javax.microedition.location;

/** Receives the periodic locations and state changes of a provider. */
public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
