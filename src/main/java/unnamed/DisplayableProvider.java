/*
 * Supplies an lcdui Displayable on request.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface DisplayableProvider {
    Displayable getDisplayable();
}
