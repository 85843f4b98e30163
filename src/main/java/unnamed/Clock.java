package unnamed;

/**
 * The shared helper Util under the name the GPS, xSMS and service files use.
 */
public class Clock extends Util {
    protected Clock() {
    }
}
