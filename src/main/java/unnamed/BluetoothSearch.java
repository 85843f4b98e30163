package unnamed;

/**
 * A Bluetooth device search (implemented by BluetoothDeviceSearch over JSR-82). Holds no
 * javax.bluetooth types, so ConnectionOptions loads where JSR-82 is absent.
 */
public interface BluetoothSearch {
    void setSettings(Settings settings);

    /** Starts an inquiry; the found devices (BtDevice) arrive in the listener's handle().
     * @throws ServiceException code "resource.unavailable.bt" when Bluetooth is off */
    void startSearch() throws ServiceException;

    void setListener(StringListHandler listener);

    /** @return local bluetooth address or empty string */
    String getBluetoothAddress();

    /** @return local bluetooth name or empty string */
    String getBluetoothName();
}
