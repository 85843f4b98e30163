/*
 * Positionable view that can be shown or hidden; NONE holds a NullCallback instance.
 */
package unnamed;

public interface ViewController {
    ViewController NONE = new NullCallback();

    void setBounds(int x, int y, int w, int h);

    void show();

    void hide();

    boolean isVisible();
}
