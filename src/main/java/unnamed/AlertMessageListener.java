/*
 * Returns to the previous screen when an alert is dismissed, either by the alert's built-in
 * dismiss command or by the extra command given at construction.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Helper class to process dismissing of Alert messages.
 */
final class AlertMessageListener implements CommandListener {

	private BaseScreen ui;
	private final Command command;
	private final Displayable previous;

	AlertMessageListener(BaseScreen ui, Command c, Displayable disp) {
		this.ui = ui;
		command = c;
		previous = disp;
	}

	public final void commandAction(Command c, Displayable disp) {

		// Unset flags
		ui.alertShowing = false;

		// The showing flag is cleared for any command; other commands do not change the current
		// screen.
		if (c == Alert.DISMISS_COMMAND || c == command) {

			ui.display.setCurrent(previous);
		}
	}
}
