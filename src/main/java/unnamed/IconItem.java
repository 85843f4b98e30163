package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds an icon image and its index in a {@link InfoForm}.<br>
 * The hit-slop is the number of pixels around an icon, in which it still gets triggered by a pen
 * event.
 * 
 * @see InfoForm
 */
public final class IconItem {
    public static int ICON_WIDTH = 16;

    public static int ICON_HEIGHT = 16;

    private final int index;

    private Image icon;

    private int x;

    private int y;

    private int hitSlop;

    public IconItem(final InfoForm parent, final Image theIcon, final int theIndex) {
        if (theIcon == null) {
            throw new IllegalArgumentException("Icon is null");
        }
        if (theIndex < 0) {
            throw new IllegalArgumentException("Index is " + theIndex);
        }
        if (theIcon.getWidth() != ICON_WIDTH || theIcon.getHeight() != ICON_HEIGHT) {
            throw new IllegalArgumentException("Icon not of size " + ICON_WIDTH + "x"
                    + ICON_HEIGHT);
        }

        icon = theIcon;
        index = theIndex;
    }

    /**
     * See {@link #hitTest(int, int)}
     * 
     * @param theHitSlop
     */
    public final void setHitSlop(final int theHitSlop) {
        hitSlop = theHitSlop;
    }

    /**
     * Checks if a pixel is inside the area of the icon expanded with the hit-slop.
     * 
     * @param pixelX
     * @param pixelY
     */
    public final boolean hitTest(final int pixelX, final int pixelY) {
        final int startX = x - hitSlop / 2;
        final int startY = y - hitSlop / 2;
        final int endX = startX + (ICON_WIDTH + hitSlop);
        final int endY = startY + (ICON_HEIGHT + hitSlop);
        return pixelX >= startX && pixelX <= endX && pixelY >= startY && pixelY <= endY;
    }

    /**
     * Gets the icon's x-coordinate.
     * 
     * @return int
     */
    public final int getX() {
        return x;
    }

    public final void setX(final int theX) {
        x = theX;
    }

    /**
     * Gets the icon's y-coordinate.
     * 
     * @return int
     */
    public final int getY() {
        return y;
    }

    public final void setY(final int theY) {
        y = theY;
    }

    /**
     * Gets the index of the item.
     * 
     * @return int
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Gets the icon.
     * 
     * @return {@link Image}
     */
    public final Image getIcon() {
        return icon;
    }

    public final void setIcon(final Image image) {
        icon = image;
    }

}
