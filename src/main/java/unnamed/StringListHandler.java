/*
 * Callback receiving a Vector of devices with a status string.
 */
package unnamed;

import java.util.Vector;

public interface StringListHandler {
    public void handle(final Vector devices, final String status);
}
