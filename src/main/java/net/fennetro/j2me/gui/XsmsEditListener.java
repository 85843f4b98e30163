/*
 * Handles commands on the compose screen while a message is being edited. Close returns to the
 * xSMS form. Any other command stores the edited text in the message tagged on the compose alert
 * and moves to the send-to form.
 */
package net.fennetro.j2me.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.XsmsMessage;

final class XsmsEditListener implements CommandListener {
	private GuiController controller;

	XsmsEditListener(GuiController controller) {
		this.controller = controller;
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command c, Displayable d) {
        if(c==GuiController.getComposeCloseCommand(controller)) {
			controller.showScreen(GuiController.getXsmsForm(controller));
			return;
		}
        // The compose alert's tag must hold an XsmsMessage, or this cast throws.
        XsmsMessage m=(XsmsMessage)GuiController.getComposeAlert(controller).getTag();
        m.setBody(GuiController.getComposeAlert(controller).getString());
        // Refreshes the recipient list, passing false, before the send-to form is shown.
        controller.refreshSendTo(false);
        controller.showScreen(GuiController.getSendToForm(controller));
	}

}
