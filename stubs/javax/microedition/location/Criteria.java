/*
 * Stand-in for the JSR-179 class of the same name (the Location API is not served for
 * MicroEmulator); compile and test use only, not shipped in the MIDlet jar.
 */
package javax.microedition.location;

/** What a provider must offer; the stand-in device meets any criteria. */
public class Criteria {
    public Criteria() {
    }
}
