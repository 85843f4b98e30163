/*
 * Runnable that registers a LocationListener on a LocationController's provider with interval 1
 * and -1 (the provider default) for timeout and maximum age. If registration throws, it shows an
 * error alert, and it always clears the owner's task. The provider and the alert come from
 * controller, while the task slot cleared is owner's, so the two may be different controllers.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.location.LocationListener;

final class LocationListenerStarter implements Runnable {
    private LocationController controller;

    private final LocationController owner;

    private final LocationListener listener;

    LocationListenerStarter(LocationController controller, LocationController owner,
            LocationListener listener) {
        this.controller = controller;
        this.owner = owner;
        this.listener = listener;
    }

    public void run() {
        try {
            LocationController.getProvider(controller).setLocationListener(listener, 1, -1,
                    -1);
        } catch (Throwable t) {
            LocationController.showAlert(controller, "ERROR setLocationListener", t
                    .toString(), AlertType.ERROR);
        } finally {
            // Placed in finally so the owner's task slot is cleared whether or not registration
            // succeeded.
            LocationController.setTask(owner, null);
        }
    }
}
