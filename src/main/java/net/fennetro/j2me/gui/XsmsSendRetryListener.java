/*
 * Follows the same steps as XsmsSendListener, but for a message sent again from the inbox. Close
 * returns to the inbox options form, and both the success and failure alerts are shown for 5000 ms
 * over the inbox form.
 */
package net.fennetro.j2me.gui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.Util;
import unnamed.XsmsMessage;

final class XsmsSendRetryListener implements CommandListener {
	private GuiController controller;

	XsmsSendRetryListener(GuiController controller) {
		this.controller = controller;
	}

	public final void commandAction(Command c, Displayable d) {
        if(c==GuiController.getComposeCloseCommand(controller)) {
			controller.showScreen(GuiController.getInboxOptionsForm(controller));
			return;
		}
        // The compose alert's tag must hold an XsmsMessage, or this cast throws.
        XsmsMessage m=(XsmsMessage)GuiController.getComposeAlert(controller).getTag();
        m.setBody(GuiController.getComposeAlert(controller).getString());
        m.setSentTimeNow();
        m.setSubject("");
        m.setRead(true);
        // Only a result of 1 counts as success; the menu and sent list are refreshed in either
        // case.
        int result=GuiController.sendMessage(controller,m);
        controller.refreshXsmsMenu();
        controller.refreshSent();
        if(result==1) {
        	controller.showAlertOn(GuiController.getXsmsTitle(controller),Util.getString("xsms.msgboxsuccess","Sent successfully to ${loginName}","loginName",m.getTo()),AlertType.INFO,5000,GuiController.getInboxForm(controller));
            return;
        }
        controller.showAlertOn(GuiController.getXsmsTitle(controller),Util.getString("xsms.msgboxfailed","Failed to send xSMS"),AlertType.ERROR,5000,GuiController.getInboxForm(controller));
	}

}
