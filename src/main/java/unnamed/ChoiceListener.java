/*
 * Listener of the choice list: puts the picked element into the result (nothing on Back) and
 * wakes the caller waiting for the choice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class ChoiceListener implements ActionHandler {

    private final BaseScreen ui;
    private final Object lock;
    private final Vector list;
    private final Vector result;
    /** Set under the lock with the answer, so a caller that waits only afterwards still sees it. */
    boolean answered;

    ChoiceListener(BaseScreen ui, Object lock, Vector list, Vector result) {
        this.ui = ui;
        this.lock = lock;
        this.list = list;
        this.result = result;
    }

    public boolean handleCommand(String commandKey, Command c, Displayable parent, ScrollingTextItem item, Object data) {
        try {
            if (c != ui.getBackCommand() && item != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.elementAt(i).toString().trim().equals(item.getText())) {
                        result.addElement(list.elementAt(i));
                        break;
                    }
                }
            }
        } finally {
            synchronized (lock) {
                answered = true;
                lock.notify();
            }
        }
        return true;
    }
}
