/*
 * Holds the shared screen state of the application: persisted display settings, localized labels
 * and commands, an icon path table with an image cache, and the rules for putting screens, text
 * boxes, choice dialogs and alerts on the Display. Settings changes go to both the in-memory
 * Settings and the ConfigStore, and the constructor pulls the stored display values back in.
 * Screen switches made through showScreen are refused while an alert is visible or flagged, so
 * alerts and the alertShowing flag gate what chooseFromList and the text box helpers can show.
 * Subclasses supply showMessage for logging and getMidletName for autostart registration in the
 * PushRegistry.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Base class for screen handling: settings, icons, dialogs, alerts and autostart.
 */
public abstract class BaseScreen implements MatchFilter, Lifecycle, ActionHandler {
    public Display getDisplay() {
        return display;
    }

    /**
     * The Display that screen changes, vibrations and serialized tasks go through; vibrate does
     * nothing while it is null.
     */
    protected Display display;

    /**
     * In-memory settings read by the getters; each setter writes here and to settingsSync, which
     * is saved at once.
     */
    protected Settings settings;
    private ConfigStore settingsSync;

    /**
     * Maps an icon key to a resource path in the jar, normalized by putIconPath and read by
     * loadIcon.
     */
    protected Hashtable iconPaths = new Hashtable(100);
    /**
     * Loaded images by icon key; loadIcon reads and fills it only while holding its lock.
     */
    private Hashtable iconCache = new Hashtable(100);

    protected String backLabel;
    protected String editLabel;
    protected String selectLabel;
    protected String menuLabel;
    protected String closeLabel;
    private String chooseLabel;
    private String noLabel;
    /**
     * Commands built in the constructor from the localized labels; cancelCommand closes every text
     * box and noCommand is the negative answer in showForm.
     */
    private Command noCommand;
    private Command cancelCommand;
    protected Command backCommand;
    /**
     * Passed to the choice dialog built here and reset by resetNavigator.
     */
    protected Navigator navigator;
    /**
     * InfoForm instances that receive status icons; access is synchronized on the vector itself.
     */
    protected Vector screens;

    /**
     * Set by handleKey when the key was one of the special codes or the pointer key.
     */
    protected boolean keyHandled;
    /**
     * Game action of the last key seen by handleKey, or -999 when there is none.
     */
    protected int gameAction;

    /**
     * Five-entry color tables; altPalette is the one handed to the choice dialog in
     * chooseFromList.
     */
    public final int[] palette;
    public final int[] altPalette;

    /**
     * Labels are resolved before the commands built from them, and the three display settings are
     * synced from the config store before they are read back into InfoForm.screenHeightPercent and
     * avoidScreenSaver.
     */
    public BaseScreen(Display display, Settings sets, ConfigStore settingsSync) {
        this.navigator = new Navigator();
        this.screens = new Vector();
        // -999 marks no game action and iconSize -1 marks no size set yet, which getIconSize
        // reports as 16.
        this.gameAction = -999;
        this.iconSize = -1;
        this.palette = new int[] { 0xFFFFFF, 0x660033, 0xFFFF00, 0x336633, 0xFFFF00 };
        this.altPalette = new int[] { 0xFFFFFF, 0x16BE, 0xFFFF00, 0x16BE, 0xFF8000 };
        this.display = display;
        this.settings = sets;
        this.settingsSync = settingsSync;
        navigator.init();
        // translated labels
        saveLabel = Util.getString("action.save", "Save");
        cancelLabel = Util.getString("action.cancel", "Cancel");
        backLabel = Util.getString("action.back", "Back");
        noLabel = Util.getString("ask.no", "No");
        chooseLabel = Util.getString("action.choose", "Choose");
        editLabel = Util.getString("action.edit", "Edit");
        selectLabel = Util.getString("action.select", "Select");
        menuLabel = Util.getString("action.menu", "Menu");
        closeLabel = Util.getString("action.close", "Close");
        Util.getString("action.send", "Send");
        backCommand = createBackCommand(backLabel);
        cancelCommand = createBackCommand(cancelLabel);
        noCommand = createBackCommand(noLabel);
        // load display settings
        this.settingsSync.getAndSync("listIconSizeX", settings);
        this.settingsSync.getAndSync("screenHeightPercent", settings);
        // The current static value is the fallback, so a missing setting leaves it unchanged.
        InfoForm.screenHeightPercent = getScreenHeightPercent();
        this.settingsSync.getAndSync("avoidScreenSaver", settings);
        avoidScreenSaver = settings.getBoolean("avoidScreenSaver", avoidScreenSaver);
    }

    /**
     * Returns false for a null entry or a null or empty name; otherwise the value goes to the
     * in-memory settings and, for an enabled entry only, to the config store, which is saved right
     * away.
     */
    public final boolean saveEntry(Setting entr) {
        if (entr == null || entr.getName() == null || entr.getName().length() <= 0) {
            return false;
        }
        settings.put(entr.getName(), entr.getValueOrEmpty());
        // if enabled for this setting, also store it in the config store
        if (entr.isEnabled()) {
            settingsSync.put(entr.getName(), entr.getValueOrEmpty());
            settingsSync.save();
        }
        return true;
    }

    public final void setAvoidScreenSaver(boolean avoid) {
        settings.put("avoidScreenSaver",
                "" + avoid);
        settingsSync.putAndSave("avoidScreenSaver",
                "" + avoid);
        avoidScreenSaver = avoid;
    }

    public final boolean isAppendCellId() {
        return settings.getBoolean("appendCellId", false);
    }

    public final int getScreenHeightPercent() {
        return settings.getInt("screenHeightPercent", InfoForm.screenHeightPercent);
    }

    /**
     * Values outside 20 to 200 are replaced by 100, e.g. 250 becomes 100 while 150 is kept; the
     * stored, synced and static copies all receive the value that is returned.
     */
    public final int setScreenHeightPercent(int percent) {
        if (percent < 20 || percent > 200) {
            percent = 100;
        }
        settings.put("screenHeightPercent", "" + percent);
        settingsSync.putAndSave("screenHeightPercent",
                "" + percent);
        InfoForm.screenHeightPercent = percent;
        return percent;
    }

    protected int iconSize;

    /**
     * Falls back to 16 while iconSize is still -1, that is before setIconSize has run.
     */
    public int getIconSize() {
        return (iconSize == -1 ? 16 : iconSize);
    }

    /**
     * Sizes outside 8 to 200 fall back to getDefaultIconSize; on a fresh instance a request for 4
     * stores and returns 16.
     */
    public final int setIconSize(int size) {
        if (size < 8 || size > 200) {
            size = getDefaultIconSize();
        }
        settings.put("listIconSizeX", "" + size);
        settingsSync.putAndSave("listIconSizeX", "" + size);
        iconSize = size;
        return iconSize;
    }

    /**
     * Equals the current icon size here, so loadIcon does not resize unless a subclass overrides
     * this.
     */
    public int getDefaultIconSize() {
        return getIconSize();
    }

    /**
     * Null keys and null or empty paths are ignored. A missing leading slash is added and a path
     * without a dot gets the size suffix, e.g. with no size set "ok" becomes "/ok_16.png".
     */
    public final void putIconPath(String key, String path) {
        if (key == null) {
            return;
        }
        if (path == null || path.length() <= 0) {
            return;
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.indexOf(".") == -1) {
            path = path + "_" + getDefaultIconSize() + ".png";
        }
        iconPaths.put(key, path);
    }

    /**
     * Copies the list under its lock so callers can walk the snapshot without holding it.
     */
    private InfoForm[] getScreens() {
        synchronized (screens) {
            InfoForm[] list = new InfoForm[screens.size()];
            for (int i = 0; i < screens.size(); i++) {
                list[i] = (InfoForm) screens.elementAt(i);
            }
            return list;
        }
    }

    /**
     * Set by blankScreen and consumed by the next restoreScreen call.
     */
    private boolean restorePending;

    public void blankScreen() {
        restorePending = true;
        display.setCurrent(null);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    /**
     * Re-sets the current displayable; when a blank was requested it is taken from the overridable
     * getCurrent instead, and the pending flag is cleared.
     */
    public final void restoreScreen() {
        Displayable restore = display.getCurrent();
        if (restorePending) {
            restore = getCurrent();
            restorePending = false;
        }
        display.setCurrent(restore);
    }

    public void onPhotoTaken(ImageData photo, boolean accepted) {
    }

    public final void vibrateMedium() {
        vibrate(1, 600);
    }

    public final void signalSuccess() {
        vibrate(2, 100);
    }

    public final void signalMessage() {
        vibrate(2, 500);
    }

    public final void signalProblem() {
        vibrate(1, 2000);
    }

    /**
     * Vibrates repetitions times, pausing 1.4 times the duration between pulses and twice the
     * duration after the last one, so the call blocks the calling thread. For signalSuccess (2,
     * 100): vibrate 100 ms, sleep 140 ms, vibrate 100 ms, then sleep 200 ms. Interrupted sleeps
     * are ignored.
     */
    public final void vibrate(int repetitions, int duration) {
        if (display == null) {
            return;
        }
        for (int i = 0; i < repetitions; i++) {
            display.vibrate(duration);
            // No gap after the final pulse; the closing sleep below follows it instead.
            if (i == repetitions - 1) {
                break;
            }
            try {
                Thread.sleep((long) (duration * 1.4));
            } catch (InterruptedException ex) {
            }
        }
        try {
            Thread.sleep(duration * 2);
        } catch (InterruptedException ex1) {
        }
    }

    /**
     * Sets the same icon at the given index on each registered screen; thanks to loadIcon's cache
     * the image is read from the jar at most once per key while loading succeeds.
     */
    protected final void updateStatusIcon(String iconKey, int index) {
        InfoForm[] currScreens = getScreens();
        for (int i = 0; i < currScreens.length; i++) {
            InfoForm screen = currScreens[i];
            screen.setStatusIcon(loadIcon(iconKey), index);
        }
    }

    /**
     * Default handler that consumes nothing; subclasses override it to react to commands.
     */
    public boolean handleCommand(String commandKey, Command cmd, Displayable currentScreen, ScrollingTextItem item, Object data) {
        return false;
    }

    /**
     * Creates new command for Ok choice.
     */
    public static Command createOkCommand(String title) {
        // Priority 1 ranks these ahead of the back commands, which get priority 8.
        return new Command(title, Command.OK, 1);
    }

    /**
     * Creates back command with a given title.
     */
    public static Command createBackCommand(String title) {
        return new Command(title, Command.BACK, 8);
    }

    public final String getBackLabel() {
        return backLabel;
    }

    /**
     * Builds a popup list of the elements' toString texts, with the image at the same index when
     * img is given (img must then be at least as long as list), and blocks the calling thread
     * until the ChoiceListener marks it answered. Returns the first value the listener put in
     * returnValues, or null when there is none.
     */
    public final Object chooseFromList(String title, Vector list, Vector img, InfoForm parent) {
        Vector returnValues = new Vector();
        final Object waitByThisLock = new Object();
        ChoiceListener choice = new ChoiceListener(this, waitByThisLock, list, returnValues);
        InfoForm dialog = new InfoForm(this, title, this.navigator, this.altPalette, this.chooseLabel, null);
        dialog.setPopup(true);
        dialog.setParent(parent);
        dialog.addCommand(this.backCommand);
        dialog.setListener(choice);
        for (int i = 0; i < list.size(); i++) {
            ScrollingTextItem elt = new ScrollingTextItem(dialog, list.elementAt(i).toString(), img == null ? null : (Image) img.elementAt(i));
            dialog.addItem(elt);
        }
        dialog.build();
        // block until the listener has answered; while an alert shows, the dialog is shown once it is gone
        synchronized (waitByThisLock) {
            try {
                boolean shown = false;
                while (!choice.answered) {
                    // While an alert is up showScreen would refuse the dialog, so the loop polls
                    // every 300 ms until it can be shown, then waits on the lock with no timeout.
                    if (!shown && !alertShowing && !(display.getCurrent() instanceof Alert)) {
                        showScreen(dialog);
                        shown = true;
                    }
                    waitByThisLock.wait(shown ? 0 : 300);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        if (returnValues.size() <= 0) {
            return null;
        }
        return returnValues.elementAt(0);
    }

    public boolean avoidScreenSaver;
    protected String saveLabel;
    private String cancelLabel;

    /**
     * Edits a list entry in a text box titled with its label, prefilled with its value text and
     * limited by its max size and constraints; the entry itself is the data handed back to the
     * listener.
     */
    public final void runMenuEntry(ListItem entry, ActionHandler listener) {
        showTextBoxInternal(entry.getLabelText(), entry.getValueText(), entry.getMaxSize(), entry.getConstraints(), entry.getValueItem(), entry, listener, null, null);
    }

    public final void showTextBox(String title, String initValueOrNull, int len, int type, ScrollingTextItem item, Object data, ActionHandler handler) {
        showTextBoxInternal(title, initValueOrNull, len, type, item, data, handler, null, null);
    }

    /**
     * The initial text is cut to len characters because a TextBox rejects contents longer than its
     * maximum size, e.g. "abcdef" with len 4 becomes "abcd". The OK label defaults to the save
     * label.
     */
    private void showTextBoxInternal(String title, String initValueOrNull, int len, int type, ScrollingTextItem item, Object data, ActionHandler handler, String ok, Displayable screen) {
        if (initValueOrNull == null) {
            initValueOrNull = "";
        }
        if (initValueOrNull.length() > len) {
            initValueOrNull = initValueOrNull.substring(0, len);
        }
        if (ok == null) {
            ok = this.saveLabel;
        }
        TextBox tb = new TextBox(title, initValueOrNull, len, type);
        // create command and assign listener
        Displayable previous = display.getCurrent();
        tb.addCommand(new Command(ok, Command.OK, 1));
        tb.addCommand(this.cancelCommand);
        tb.setCommandListener(new EditCommandListener(this, previous, handler, item, data));
        showScreen(tb);
    }

    /**
     * Key codes -402 and -403 are consumed at once with true. The pointer key also sets keyHandled
     * but goes on, so a screen with a command handler gets "handleDefault" and is shown again;
     * otherwise gameAction stays -999 for the pointer or -999 key and comes from getGameAction for
     * any other key. Only the back command is then consumed by showing the screen again; anything
     * else returns false.
     */
    public final boolean handleKey(Command cmd, Canvas currentScreen, ScrollingTextItem item, int key) {
        ActionHandler commandHandler;
        keyHandled = (key == -402 || key == InfoForm.POINTER_KEY || key == -403);
        if (keyHandled && key != InfoForm.POINTER_KEY) {
            return true;
        }
        // currentScreen must be an InfoForm, and also a DisplayableProvider where it is re-shown,
        // or the casts throw.
        if ((commandHandler = ((InfoForm) currentScreen).getCommandHandler()) != null) {
            commandHandler.handleCommand("handleDefault", cmd, currentScreen, item, null);
            showScreen(((DisplayableProvider) currentScreen).getDisplayable());
            return true;
        }
        gameAction = -999;
        try {
            if (key == -999 || keyHandled) {
                gameAction = -999;
            } else {
                // getGameAction throws for key codes the canvas does not accept; the error is
                // printed and gameAction stays -999.
                gameAction = currentScreen.getGameAction(key);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        if (cmd == this.backCommand) {
            showScreen(((DisplayableProvider) currentScreen).getDisplayable());
            return true;
        }
        return false;
    }

    /**
     * Wraps the part after the first colon, or else after the first space, in parentheses,
     * starting at the first non-space character after it. "Name: Bob" splits at index 6 and
     * becomes "Name: (Bob)"; text with no split point, such as "Name", becomes "Name()". Text
     * already holding "(" or "--" is left alone, so a formatted item is not wrapped twice.
     */
    public final void formatItemText(ScrollingTextItem item) {
        if (item == null) {
            return;
        }
        if (item.getText().indexOf("(") >= 0 || item.getText().indexOf("--") >= 0) {
            return;
        }
        int startPos = 0;
        String[] result = { "", "" };
        String x = item.getText();
        boolean split = false;
        // first try with colon
        startPos = x.indexOf(":");
        // Falls back to a space only when there is no colon at all; a colon at index 0 gives
        // startPos 0 and no split.
        if (startPos == -1) {
            startPos = x.indexOf(" ");
        }
        if (startPos > 0) {
            // now find next real character
            for (int i = startPos + 1; i < x.length(); i++) {
                if (x.charAt(i) != ' ') {
                    result[0] = x.substring(0, i);
                    result[1] = x.substring(i);
                    split = true;
                    break;
                }
            }
        }
        if (!split) {
            result[0] = x;
        }
        item.updateText(result[0] + "(" + result[1] + ")");
    }

    /**
     * Queues the task with Display.callSerially, so it runs on the event thread after pending
     * events.
     */
    public final void runLater(Runnable run) {
        display.callSerially(run);
    }

    /**
     * Loads icon from specified path to midlet jar.
     */
    public final Image loadIcon(String key) {
        // Returns null for a null or unknown key. A cached image is returned as is; otherwise the
        // image is read from the jar path, resized to getIconSize when that differs from
        // getDefaultIconSize, and cached. A failed load is reported through showMessage and
        // returns null without caching, so the next call tries again.
        if (key == null) {
            return null;
        }
        String path = (String) iconPaths.get(key);
        if (path == null) {
            return null;
        }
        // Look-up and load both run under the cache lock, so two threads do not load the same key
        // at once.
        synchronized (iconCache) {
            Image img = (Image) iconCache.get(key);
            if (img != null) {
                return img;
            }
            try {
                img = Image.createImage(path);
                if (img == null) {
                    showMessage("Icon " + path + " not found", AlertType.WARNING);
                    return null;
                }
                int size = getIconSize();
                if (size > 0 && size != this.getDefaultIconSize()) {
                    img = Util.resizeImage(img, size, size);
                }
                iconCache.put(key, img);
                return img;
            } catch (IOException ex) {
                showMessage("Icon " + path + " not found: " + ex.getMessage(), AlertType.WARNING);
            }
            return null;
        }
    }

    /**
     * Ignores the request while an alert is flagged or displayed, so a pending alert is not
     * replaced by a normal screen.
     */
    public final void showScreen(Displayable screen) {
        if (alertShowing || display.getCurrent() instanceof Alert) {
            return;
        }
        display.setCurrent(screen);
    }

    /**
     * Set when a confirmation or untimed alert is shown; while true, showScreen drops every
     * request.
     */
    protected boolean alertShowing;

    /**
     * Shows form with yes, no dialog.
     */
    public final void showForm(String title, String text, Displayable screen, ScrollingTextItem item, Object data, ActionHandler source) {
        // Shows a confirmation Alert with a yes command and the shared no command;
        // AskCommandListener gets the shown screen and, when that is not an Alert, the screen to
        // return to. If an Alert is already current, the question is only logged through
        // showMessage and not shown.
        String labelYes = Util.getString("ask.yes", "Ok");
        if (title == null) {
            title = "Alert";
        }
        try {
            // create command and assign listener
            Command yesCommand = createOkCommand(labelYes);
            AlertType alertType = AlertType.CONFIRMATION;
            Displayable shownScreen = display.getCurrent();
            Displayable currentScreen = shownScreen != null && !(shownScreen instanceof Alert) ? shownScreen : null;
            Alert currentAlert = new Alert(title, text, null, alertType);
            // add yes, no commands
            currentAlert.addCommand(yesCommand);
            currentAlert.addCommand(noCommand);
            // play alert sound
            alertType.playSound(display);
            // set listener to react on yes and no commands
            currentAlert.setCommandListener(new AskCommandListener(this, yesCommand, shownScreen, source, item, data, currentScreen));
            if (shownScreen instanceof Alert) {
                Alert alt = (Alert) shownScreen;
                showMessage("askBox currDisp="
                        + alt.getTitle()
                        + "-"
                        + alt.getString()
                        + " is of type Alert already, last log not Alerted!", AlertType.INFO);
                return;
            }
            // From here showScreen refuses every request until alertShowing is cleared.
            alertShowing = true;
            if (currentScreen != null) {
                // With a next screen given, the display returns to it once the alert is dismissed.
                display.setCurrent(currentAlert, currentScreen);
                return;
            }
            display.setCurrent(currentAlert);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the text as an ERROR alert that stays until confirmed.
     */
    public final void showError(String title, String text, Throwable caughtError) {
        showAlert(title, text, AlertType.ERROR);
    }

    public final void showAlert(String title, String text, AlertType type) {
        showAlertOn(title, text, type, Alert.FOREVER, null);
    }

    public final void showAlertTimed(String title, String text, AlertType type, int timeout) {
        showAlertOn(title, text, type, timeout, null);
    }

    /**
     * Synchronized so alerts from several threads are built and shown one at a time. A null title
     * becomes "Alert" and a null type INFO; a missing or Alert target screen is replaced by the
     * screen shown now.
     */
    public final synchronized void showAlertOn(String title, String text, AlertType type, int timeout, Displayable currentScreen) {
        if (title == null) {
            title = "Alert";
        }
        if (type == null) {
            type = AlertType.INFO;
        }
        try {
            // create command and assign listener
            String labelOk = Util.getString("ask.ok", "Ok");
            Command okCommand = createOkCommand(labelOk);
            Displayable shownScreen = display.getCurrent();
            if (currentScreen == null || currentScreen instanceof Alert) {
                // fall back to the screen shown now
                currentScreen = shownScreen;
            }
            String nextLine = System.getProperty("line.separator");
            if (nextLine == null) {
                nextLine = "\n";
            }
            // Each two-character backslash-n sequence is handed to Util.replace with the platform
            // line separator, which falls back to a newline when the property is missing.
            text = Util.replace(text, "\\n", nextLine);
            Alert currentAlert = new Alert(title, text, null, type);
            currentAlert.addCommand(okCommand);
            // Removing the default dismiss command leaves okCommand as the only way to close an
            // untimed alert.
            currentAlert.removeCommand(Alert.DISMISS_COMMAND);
            currentAlert.setTimeout(timeout);
            type.playSound(display);
            // Every alert is also logged, as WARNING unless its type is INFO or CONFIRMATION.
            if (type != AlertType.INFO && type != AlertType.CONFIRMATION) {
                showMessage(title + "\n" + text, AlertType.WARNING);
            } else {
                showMessage(title + "\n" + text, AlertType.INFO);
            }
            // set listener to react on the ok command
            currentAlert.setCommandListener(new AlertMessageListener(this, okCommand, currentScreen));
            if (shownScreen instanceof Alert) {
                Alert cur = (Alert) shownScreen;
                showMessage("msgBox currDisp="
                        + cur.getTitle()
                        + "-"
                        + cur.getString()
                        + " is of type Alert already, last log not Alerted!", AlertType.INFO);
                return;
            }
            // Only an untimed alert blocks showScreen; a timed one closes by itself.
            if (timeout == Alert.FOREVER) {
                alertShowing = true;
            }
            if (currentScreen != null) {
                display.setCurrent(currentAlert, currentScreen);
                return;
            }
            display.setCurrent(currentAlert);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subclass hook used here for logging and for reporting icon, alert and autostart problems.
     */
    public abstract void showMessage(String text, AlertType type);

    public void resetNavigator() {
        if (navigator != null) {
            navigator.reset();
        }
    }

    /**
     * Returns the first registered push connection whose string contains "autostart:", or null
     * when there is none or the registry throws; false lists every registered connection, not only
     * those with pending input.
     */
    public static String findAutostartConnection() {
        try {
            String[] res = PushRegistry.listConnections(false);
            for (int i = 0; res != null && i < res.length; i++) {
                if (res[i].indexOf("autostart:") != -1) {
                    return res[i];
                }
            }
        } catch (Throwable ex) {
            return null;
        }
        return null;
    }

    public abstract String getMidletName();

    public final String registerAutostart() {
        String[] res = PushRegistry.listConnections(false);
        String conn = findAutostartConnection();
        if (conn == null) {
            try {
                PushRegistry.registerConnection("autostart://:", getMidletName(), "*");
                showMessage("MIDlet is registered for: autostart://:, " + getMidletName() + ", *",
                        AlertType.INFO);
            } catch (Throwable ex) {
                showMessage("Autostart registration failed: " + ex.toString(), AlertType.WARNING);
                return "Autostart registration failed: " + ex.toString();
            }
        } else {
            // A found connection came from this list, so res holds at least one entry here.
            showMessage("Autostart registration ignored, existing connections: " + res.length
                    + " " + res[0], AlertType.WARNING);
        }
        return null;
    }

    /**
     * Returns null after a successful removal, else a message saying nothing was removed or why
     * the call threw.
     */
    public static String unregisterAutostart() {
        try {
            if (!PushRegistry.unregisterConnection("autostart://:")) {
                return "No MIDlet to unregister or failed to unregister for autostart";
            } else {
                System.out.println("MIDlet is unregistered for autostart");
            }
        } catch (Throwable ex) {
            return "Autostart unregistration failed: " + ex.toString();
        }
        return null;
    }

    public final Command getBackCommand() {
        return backCommand;
    }

    public final Command getCancelCommand() {
        return cancelCommand;
    }

    public final Command getNoCommand() {
        return noCommand;
    }

    public final String getEditLabel() {
        return editLabel;
    }
}
