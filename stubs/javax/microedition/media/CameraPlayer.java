package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for a phone's capture://video player and its VideoControl, for the MicroEmulator
 * runs (MicroEmulator has no camera). The "camera" sees a plain generated picture: a gradient
 * with the picture size and the time written on it. The viewfinder is an ImageItem with that
 * picture; getSnapshot encodes it (on Java SE, with javax.imageio) in the encoding and size
 * asked for, by default JPEG of 320x240.
 */
final class CameraPlayer implements Player, VideoControl {

    private int state = UNREALIZED;

    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state > REALIZED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    /** The VideoControl once realized, as on a phone; null for other controls. */
    public Control getControl(String type) {
        if (state != UNREALIZED && state != CLOSED
                && ("VideoControl".equals(type) || VideoControl.class.getName().equals(type))) {
            return this;
        }
        return null;
    }

    /** The viewfinder: an ImageItem showing what the camera sees. */
    public Object initDisplayMode(int mode, Object arg) {
        byte[] png = picture("png", 160, 120);
        return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER,
                "viewfinder");
    }

    /**
     * @param imageType "encoding=NAME&width=W&height=H" (each attribute optional; NAME one of
     *            jpeg, png, gif, bmp) or null for JPEG 320x240
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String format = "jpeg";
        int width = 320;
        int height = 240;
        if (imageType != null) {
            String[] attrs = imageType.split("&");
            for (int i = 0; i < attrs.length; i++) {
                String[] nv = attrs[i].split("=", 2);
                try {
                    if ("encoding".equals(nv[0]) && nv.length == 2) {
                        format = nv[1];
                    } else if ("width".equals(nv[0]) && nv.length == 2) {
                        width = Integer.parseInt(nv[1]);
                    } else if ("height".equals(nv[0]) && nv.length == 2) {
                        height = Integer.parseInt(nv[1]);
                    }
                } catch (NumberFormatException e) {
                    throw new MediaException("bad image type: " + imageType);
                }
            }
        }
        byte[] data = picture(format, width, height);
        if (data == null) {
            throw new MediaException("unsupported encoding: " + format);
        }
        return data;
    }

    /** The picture the camera sees, encoded; null when there is no encoder for format. */
    private static byte[] picture(String format, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(90, 150, 230), 0, height, new Color(60, 140, 60)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString(width + "x" + height, 4, 14);
        g.drawString(String.valueOf(new Date()), 4, height - 6);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(image, format, out) ? out.toByteArray() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
