/*
 * Lets callers post a Runnable task and dispatch a command together with its canvas, text items
 * and a key code.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Entry points for running tasks and dispatching commands.
 */
public interface Lifecycle {
	/**
	 * @param r the task to run
	 */
	void runLater(Runnable r);
	void handleMenu(Command cmd, Canvas canvas, ScrollingTextItem item, IconItem iconItem, int keyCode);
}
