package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A handler of a given command with a given data.
 */
public interface ActionHandler {

	/**
	 * Handles a command action.
	 * 
	 * @param commandKey identifier of the action, or null
	 * @param c Command invoked
	 * @param parent displayable containing the UI control that invoked the
	 *            command
	 * @param item UI control the item that invoked the command that invoked the
	 *            action, e.g., the clicked item in a list
	 * @param data command-specific data
	 * @return true if the command has been handled
	 */
	boolean handleCommand(String commandKey, Command c, Displayable parent, ScrollingTextItem item,
			Object data);
}
