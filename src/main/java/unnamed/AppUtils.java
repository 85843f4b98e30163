package unnamed;

/**
 * The shared helper Util under the name ConnectionOptions uses.
 */
public class AppUtils extends Util {
    protected AppUtils() {
    }
}
