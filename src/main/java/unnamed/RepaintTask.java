/*
 * Repaints one item's area of its list screen; posted to the display thread.
 */
package unnamed;


final class RepaintTask implements Runnable {

    private final ScrollingTextItem item;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    RepaintTask(ScrollingTextItem item, int x, int y, int width, int height) {
        this.item = item;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void run() {
        item.getOwner().repaint(x, y, width, height);
    }
}
