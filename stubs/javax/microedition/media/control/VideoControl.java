package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-135 VideoControl, which MicroEmulator 2.0.4 lacks: only the members the
 * program uses. (In JSR-135 USE_GUI_PRIMITIVE and initDisplayMode come from GUIControl, which
 * MicroEmulator lacks too.)
 */
public interface VideoControl extends Control {

    /** Display mode in which initDisplayMode returns an Item showing the video. */
    int USE_GUI_PRIMITIVE = 0;

    /**
     * Initializes the display mode.
     *
     * @param mode USE_GUI_PRIMITIVE
     * @param arg null for a javax.microedition.lcdui.Item
     * @return the Item showing the video
     */
    Object initDisplayMode(int mode, Object arg);

    /**
     * Takes a picture of what the camera shows.
     *
     * @param imageType e.g. "encoding=jpeg&width=320&height=240", or null for the default
     * @return the picture encoded as asked
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
