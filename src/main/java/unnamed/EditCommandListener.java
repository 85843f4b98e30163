/*
 * Listener of the edit text boxes: OK hands the box to the handler, which saves the value; Cancel
 * leaves the value as it was. Either way the screen before the box is shown again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class EditCommandListener implements CommandListener {

    private final BaseScreen ui;
    private final Displayable previous;
    private final ActionHandler handler;
    private final ScrollingTextItem item;
    private final Object data;

    EditCommandListener(BaseScreen ui, Displayable previous, ActionHandler handler, ScrollingTextItem item, Object data) {
        this.ui = ui;
        this.previous = previous;
        this.handler = handler;
        this.item = item;
        this.data = data;
    }

    public void commandAction(Command c, Displayable d) {
        if (c != ui.getCancelCommand()) {
            handler.handleCommand("edit", c, d, item, data);
        }
        ui.showScreen(previous);
    }
}
