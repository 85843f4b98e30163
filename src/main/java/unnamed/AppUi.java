/*
 * Declares what the rest of the application needs from the screen layer: error and alert dialogs
 * with an optional timeout and return screen, vibration, a form built around a ScrollingTextItem
 * and an ActionHandler, access to the Logger and the lcdui Display, and a refresh request.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Defines the user interface of the application.
 */
public interface AppUi {
    void showError(final String name, final String description, final Throwable t);

    void showAlert(final String name, final String description, final AlertType alertType);

    /**
     * Like showAlert, but the alert closes after timeoutMillis.
     */
    void showAlertTimed(final String name, final String description,
            final AlertType alertType,final int timeoutMillis);

    /**
     * Presents an Alert dialog to the user.
     */
    void showAlertOn(final String name, final String description,
            final AlertType alertType,
            final int timeoutMillis,
            final Displayable returnTo);

    void vibrate(final int repetitions, final int duration);

    /**
     * The form is titled and described by the given strings and opened over parent; attributes is
     * an untyped value passed through to the implementation.
     */
    void showForm(final String title,
            final String description,
            final Displayable parent,
            final ScrollingTextItem item,
            final Object attributes,
            final ActionHandler handler);

    public Logger getLogger();

    public Display getDisplay();

    void refresh();
}
