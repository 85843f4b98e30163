package javax.microedition.media;

import java.io.IOException;

/**
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, whose createPlayer(String)
 * returns null for every locator, so no camera can be had. Compiled into target/classes, which
 * comes before the MicroEmulator jars on the classpath, this class shadows that one for the
 * MicroEmulator runs. It keeps what the program uses working: the program calls only
 * createPlayer(String); "capture://video" locators get the camera stand-in CameraPlayer, any
 * other locator gets null as from MicroEmulator. MicroEmulator's other Manager members (tones,
 * players from streams) are left out: neither the program nor the emulator calls them.
 * Not for a phone's JAR: there the device's own Manager is used.
 */
public final class Manager {

    private Manager() {
    }

    /**
     * @param locator e.g. "capture://video" or "capture://video?encoding=jpeg&width=320&height=240"
     * @return the camera stand-in for capture://video, else null
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://video")) {
            return new CameraPlayer();
        }
        return null;
    }
}
