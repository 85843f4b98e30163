package unnamed;

import java.util.Vector;

/**
 * A Bluetooth device found by the search: address and friendly name. toString() is the text the
 * chooser lists.
 */
public final class BtDevice {
    private String address;
    private String name;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** @return the name, or the address when there is no name */
    public String toString() {
        return name != null && name.length() > 0 ? name : address;
    }

    /**
     * Picks the GPS receiver: the device whose address or name is the setting gpsReceiver, else
     * the first whose name contains "gps" (any case).
     * @param devices found BtDevices
     * @return the device or null when none fits
     */
    public static BtDevice choose(Vector devices, Settings settings) {
        String wanted = settings != null ? settings.getString("gpsReceiver", null) : null;
        if (wanted != null && wanted.length() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                BtDevice d = (BtDevice) devices.elementAt(i);
                if (wanted.equalsIgnoreCase(d.address) || wanted.equals(d.name)) {
                    return d;
                }
            }
        }
        for (int i = 0; i < devices.size(); i++) {
            BtDevice d = (BtDevice) devices.elementAt(i);
            if (d.name != null && d.name.toLowerCase().indexOf("gps") >= 0) {
                return d;
            }
        }
        return null;
    }
}
