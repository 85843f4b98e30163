/*
 * The ticker behind the list screens: while a truncated item is selected, it scrolls the item's
 * text a step at every tick and has the item's row repainted.
 */
package unnamed;

/**
 * Holds the item in focus (the selected, truncated item of the screen shown) and moves its text.
 */
public final class Navigator implements Runnable {

    private static final long TICK_MILLIS = 300;

    private ViewController focus = ViewController.NONE;
    private int x;
    private int y;
    private int width;
    private int height;
    private Thread ticker;

    /**
     * Starts the ticker, once.
     */
    public synchronized void init() {
        if (ticker == null) {
            ticker = new Thread(this);
            ticker.start();
        }
    }

    /**
     * Takes the focus from the item that has it.
     */
    public void reset() {
        setFocus(ViewController.NONE, 0, 0, 0, 0);
    }

    /**
     * Gives the focus to vc (null for none) with its row at x, y of height h and width w; the item
     * that had it stops scrolling.
     */
    public synchronized void setFocus(ViewController vc, int x, int y, int h, int w) {
        if (vc == null) {
            vc = ViewController.NONE;
        }
        if (vc != focus) {
            focus.hide();
        }
        focus = vc;
        this.x = x;
        this.y = y;
        this.height = h;
        this.width = w;
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException ex) {
                return;
            }
            synchronized (this) {
                if (focus.isVisible()) {
                    focus.show();
                    focus.setBounds(x, y, width, height);
                }
            }
        }
    }
}
