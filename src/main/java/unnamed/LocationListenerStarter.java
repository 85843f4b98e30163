package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.location.LocationListener;

final class LocationListenerStarter implements Runnable {
    private LocationController provider;

    private final LocationController owner;

    private final LocationListener listener;

    LocationListenerStarter(LocationController lp, LocationController owner,
            LocationListener listener) {
        this.provider = lp;
        this.owner = owner;
        this.listener = listener;
    }

    public void run() {
        try {
            LocationController.getProvider(provider).setLocationListener(listener, 1, -1,
                    -1);
        } catch (Throwable t) {
            LocationController.showAlert(provider, "ERROR setLocationListener", t
                    .toString(), AlertType.ERROR);
            return;
        } finally {
            LocationController.setTask(owner, null);
        }
    }
}
