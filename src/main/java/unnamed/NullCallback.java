/*
 * The empty focus (ViewController.NONE): does nothing and is never visible.
 */
package unnamed;

final class NullCallback implements ViewController {

    public void setBounds(int x, int y, int w, int h) {
    }

    public void show() {
    }

    public void hide() {
    }

    public boolean isVisible() {
        return false;
    }
}
