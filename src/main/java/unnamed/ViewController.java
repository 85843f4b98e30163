package unnamed;

public interface ViewController {
    ViewController DEFAULT = new NullCallback();

    void setBounds(int x, int y, int w, int h);

    void show();

    void hide();

    boolean isVisible();
}
