package unnamed;

import java.util.Vector;

public interface StringListHandler {
    public void handle(final Vector list, final String href);
}
