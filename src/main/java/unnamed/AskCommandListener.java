/*
 * Listener of the yes/no alert: gives the answer to the handler and shows the screen the alert
 * covered again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class AskCommandListener implements CommandListener {

    private final BaseScreen ui;
    private final Command yes;
    private final Displayable shown;
    private final ActionHandler handler;
    private final ScrollingTextItem item;
    private final Object data;
    private final Displayable current;

    /**
     * @param shown the screen shown when the question was asked
     * @param current that screen, or null if it was an alert
     */
    AskCommandListener(BaseScreen ui, Command yes, Displayable shown, ActionHandler handler, ScrollingTextItem item, Object data, Displayable current) {
        this.ui = ui;
        this.yes = yes;
        this.shown = shown;
        this.handler = handler;
        this.item = item;
        this.data = data;
        this.current = current;
    }

    public void commandAction(Command c, Displayable d) {
        ui.alertShowing = false;
        handler.handleCommand(c == yes ? "yes" : "no", c, d, item, data);
        ui.display.setCurrent(current != null ? current : shown);
    }
}
