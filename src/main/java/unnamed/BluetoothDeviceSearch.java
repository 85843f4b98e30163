/*
 * Finds nearby Bluetooth devices with a JSR-82 general inquiry and reports them to a
 * StringListHandler. The listener must be set before startSearch; the discovery callbacks then
 * collect RemoteDevice objects in a shared Vector. When the inquiry ends, each one becomes a
 * BtDevice holding its address and friendly name, the list goes to the listener with a text
 * telling how the inquiry ended, and the Vector is cleared for the next search. The local address
 * and name are also offered, empty when Bluetooth can't be reached.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Search for bluetooth devices.
 */
public class BluetoothDeviceSearch
    implements BluetoothSearch, DiscoveryListener
    {
    private Settings settings;
    private StringListHandler listener;

    /**
     * Filled by deviceDiscovered during an inquiry; emptied when a search starts and after
     * inquiryCompleted has reported it.
     */
    private Vector devices = new Vector(10);
    private DiscoveryAgent discoveryAgent;

    public BluetoothDeviceSearch() {
    }

    @Override
    public final void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Search for devices async and return the names.
     * 
     * @see StringListHandler#handle(Vector, String)
     */
    @Override
    public final void startSearch() throws ServiceException {
        // The results go only to this listener, so a search without one is refused before any
        // inquiry starts.
        if (this.listener == null) {
            throw new IllegalStateException("Who will listen to me?");
        }
        try {
            this.discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            // Clearing here keeps devices from an earlier inquiry that never reached
            // inquiryCompleted out of this result.
            this.devices.removeAllElements();

            // GIAC General/Unlimited Inquiry Access Code
            this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        }
        catch (BluetoothStateException exBt) {
            // A BluetoothStateException, e.g. with the radio off, becomes a ServiceException with
            // the code resource.unavailable.bt.
            throw new ServiceException("resource.unavailable.bt", "Bluetooth off? :" + exBt.toString());
        }
    }

    @Override
    public final void setListener(StringListHandler listener) {
        this.listener = listener;
    }

    @Override
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        //Device found
        this.devices.addElement(remoteDevice);
    }

    /** Not used. */
    @Override
    public void servicesDiscovered(int int1, ServiceRecord[] serviceRecord) {
    }

    /** Not used. */
    @Override
    public void serviceSearchCompleted(int int1, int int2) {
    }

    @Override
    public void inquiryCompleted(int discType) {
        Vector clones = new Vector(this.devices.size());
        synchronized (this.devices) {
            for (int i = 0; i < this.devices.size(); i++) {
                try {
                    RemoteDevice des = (RemoteDevice) this.devices.elementAt(i);
                    BtDevice des2 = new BtDevice();
                    des2.setAddress(des.getBluetoothAddress());
                    // false lets the stack answer from a name it already knows instead of always
                    // asking the remote device.
                    des2.setName(des.getFriendlyName(false));
                    clones.addElement(des2);
                }
                catch (Throwable t) {
                    // A device whose address or name can't be read is left out; the others are
                    // still reported.
                    t.printStackTrace();
                }
            }
        }
        String s;
        // Any code other than completed or terminated is reported as INQUIRY_ERROR.
        if (discType == DiscoveryListener.INQUIRY_COMPLETED) {
            s = "INQUIRY_COMPLETED";
        }
        else if (discType == DiscoveryListener.INQUIRY_TERMINATED) {
            s = "INQUIRY_TERMINATED";
        }
        else {
            s = "INQUIRY_ERROR";
        }
        if (this.listener != null) {
            this.listener.handle(clones, s);
        }
        this.devices.removeAllElements();
    }

    /** @return local bluetooth address or empty string */
    @Override
    public final String getBluetoothAddress() {
        // A null address and any Throwable, such as from an absent or switched-off Bluetooth
        // stack, both give an empty string.
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            String s = localDevice.getBluetoothAddress();
            if (s != null) {
                return s;
            }
            return "";
        }
        catch (Throwable t) {
            return "";
        }
    }

    /** @return local bluetooth name or empty string */
    @Override
    public final String getBluetoothName() {
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            String s = localDevice.getFriendlyName();
            if (s != null) {
                return s;
            }
            return "";
        }
        catch (Throwable t) {
            return "";
        }
    }

}
