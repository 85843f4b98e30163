/*
 * Builds the settings and connection items of an InfoForm, keeps them in fields and handles their
 * selections and edit results. The create methods add items to the form. handleConfigAction,
 * handleGpsToggle and handleTrackingAction compare the selected item by identity with those
 * fields, then flip an option or open a text box or confirmation form with this object as handler,
 * so the result comes back through handleCommand. The tag passed when opening an editor is a
 * ConfigData, a TrackSettings or an Object array of config, ui and title, and handleCommand casts
 * it back, so both sides must agree. The icon setters and toggle handlers need their create method
 * to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Creates the settings and connection items and handles their actions.
 */
public final class SettingsForm implements ActionHandler, Runnable {

    /**
     * Screen that maps icon keys to paths, loads icons, opens text boxes and forms, and stores
     * settings such as the SMS port and confirmation flag.
     */
    private SmsSettingsScreen screen;

    /**
     * Most settings are shown as a pair: a centered, disabled label item with the icon, then a
     * plain-font value item. Selecting the value item opens the editor, and the label's text
     * becomes the editor title.
     */
    private ScrollingTextItem loginNameItem;
    private ScrollingTextItem loginNameValue;
    private ScrollingTextItem passwordItem;
    private ScrollingTextItem passwordValue;
    private ScrollingTextItem hostnameItem;
    private ScrollingTextItem hostnameValue;
    private ScrollingTextItem portItem;
    private ScrollingTextItem portValue;
    private ScrollingTextItem maxEntriesItem;
    private ScrollingTextItem maxEntriesValue;
    private ScrollingTextItem autostartItem;
    private ScrollingTextItem smsAskItem;
    private ScrollingTextItem smsPortItem;
    private ScrollingTextItem smsPortValue;
    private ScrollingTextItem bluetoothItem;
    private ScrollingTextItem locationItem;
    private ScrollingTextItem cableItem;
    private ScrollingTextItem screensaverItem;
    private ScrollingTextItem cellIdItem;
    private ScrollingTextItem nmeaPrioItem;
    private ScrollingTextItem nmeaPrioValue;
    /**
     * Stay null until createScreenItems runs, which is why both handlers test them for null before
     * calling isValueItem.
     */
    private ListItem screenHeightItem;
    private ListItem iconSizeItem;
    private ScrollingTextItem intervalItem;
    private ScrollingTextItem intervalValue;
    private ScrollingTextItem trackNameItem;
    private ScrollingTextItem trackNameValue;

    /**
     * Guard flags that make each register method map its icon keys at most once per instance.
     */
    private boolean serverLinksRegistered;
    private boolean gpsLinksRegistered;
    private boolean trackingLinksRegistered;

    /**
     * Null until the matching create method runs; the icon and status setters dereference them
     * directly, so calling those first throws a NullPointerException.
     */
    private ScrollingTextItem serverToggle;
    private ScrollingTextItem gpsToggle;
    private ScrollingTextItem trackingToggle;
    private ScrollingTextItem photoToggle;
    private ScrollingTextItem mapButton;

    /**
     * If clicked, asks for confirmation and deletes
     * the client queue entries.
     */
    private ScrollingTextItem deleteQueueItem;

    /**
     * Labels of the commands attached to the toggle, photo and map buttons; isToggleCommand
     * matches selected commands against these texts.
     */
    private String toggleLabel;
    private String captureLabel;
    private String loadLabel;


    public SettingsForm(SmsSettingsScreen screen) {
        this.screen = screen;
        toggleLabel = Util.getString("action.toggle", "On/Off");
        Util.getString("label.pin", "Pin");
        Util.getString("label.pinSaveAction", "Login");
        captureLabel = Util.getString("action.capture", "Capture");
        loadLabel = Util.getString("action.map", "Load");

        // The SMS port icon key is mapped here because none of the register methods maps it, and
        // createSmsItems loads it.
        this.screen.putIconPath("leConfigureSmsPort", "conf_conf");
    }

    /**
     * Registers the icons of the server items, once.
     */
    public void registerServerLinks() {
        // Later calls return at once, so repeated form builds do not remap the keys.
        if (serverLinksRegistered) {
            return;
        }
        serverLinksRegistered = true;
        screen.putIconPath("leConnectionServerDeact", "xbOff");
        screen.putIconPath("leConnectionServerPoll", "xbPoll");
        screen.putIconPath("leConnectionServerAct", "xbOn");
        screen.putIconPath("leConnectionPhoto", "photo");
        screen.putIconPath("leShowMap", "logo");
        screen.putIconPath("leClientQueueDelete", "xbDeleteClientQueue");

        // The configuration entries below all share the same icon path.
        screen.putIconPath("leConfigureLoginLoginName", "LoginName");
        screen.putIconPath("leConfigureLoginPassword", "password");
        screen.putIconPath("leConfigureLoginHostname", "conf_conf");
        screen.putIconPath("leConfigureLoginPort", "conf_conf");
        screen.putIconPath("leConfigureMaxNumOfEntries", "conf_conf");
        screen.putIconPath("leConfigureNmeaPrio", "conf_conf");
        screen.putIconPath("leScreenHeightPercent", "conf_conf");
        screen.putIconPath("leConfigureIconX", "conf_conf");
    }

    /**
     * Registers the icons of the GPS items, once.
     */
    public void registerGpsLinks() {
        if (gpsLinksRegistered) {
            return;
        }
        gpsLinksRegistered = true;
        // The yes and no icons are mapped here, and every on/off item loads them, so this method
        // must run before any create method that shows one.
        screen.putIconPath("leYes", "tick");
        screen.putIconPath("leNo", "cross");
        screen.putIconPath("leConnectionGpsDeact", "gpsOff");
        screen.putIconPath("leConnectionGpsPoll", "gpsBtSearch");
        screen.putIconPath("leConnectionGpsAct", "gpsBtOn");
        screen.putIconPath("leConnectionGpsValid", "gpsValid");
    }

    /**
     * Registers the icons of the tracking items, once.
     */
    public void registerTrackingLinks() {
        if (trackingLinksRegistered) {
            return;
        }
        trackingLinksRegistered = true;
        screen.putIconPath("leConnectionTrackingDeact", "trackOff");
        screen.putIconPath("leConnectionTrackingAct", "trackOn");
        screen.putIconPath("leConnectionTrackingPoll", "trackConnecting");
        screen.putIconPath("leConfigureTrackingInterval", "conf_conf");
    }

    /**
     * Loads the icon through the screen by key; the key must already be mapped by the constructor
     * or a register method.
     */
    private Image loadImage(String iconName) {
        return screen.loadIcon(iconName);
    }

    /**
     * Adds the label and value pairs for login name, password, host, port, maximum queue entries
     * and NMEA priority, in that order on the form. Each value item is what handleConfigAction
     * matches to open its editor.
     */
    public void createConfigItems(InfoForm form, ConfigData config) {
        // Login Name
        loginNameItem = new ScrollingTextItem(form,
                Util.getString("xb.label.loginName", "Login Name"),
                loadImage("leConfigureLoginLoginName"));
        loginNameItem.setCentered(1);
        loginNameItem.disable(false);
        form.addItem(loginNameItem);
        loginNameValue = new ScrollingTextItem(form,
                config.getSettings().getLoginName(), null, UiUtil.plainFont);
        form.addItem(loginNameValue);

        // Password
        passwordItem = new ScrollingTextItem(form,
                Util.getString("xb.label.password", "Password"),
                loadImage("leConfigureLoginPassword"));
        passwordItem.setCentered(1);
        passwordItem.disable(false);
        form.addItem(passwordItem);
        // The password value item always shows a fixed mask; the real password is read from the
        // settings only when the editor opens.
        passwordValue = new ScrollingTextItem(form, "***", null, UiUtil.plainFont);
        form.addItem(passwordValue);

        // Hostname
        hostnameItem = new ScrollingTextItem(form,
               Util.getString("xb.label.hostname", "Server Name"),
               loadImage("leConfigureLoginHostname"));
        hostnameItem.setCentered(1);
        hostnameItem.disable(false);
        form.addItem(hostnameItem);
        hostnameValue = new ScrollingTextItem(form,
                config.getSettings().getHostname(), null, UiUtil.plainFont);
        form.addItem(hostnameValue);

        // Port
        portItem = new ScrollingTextItem(form,
               Util.getString("xb.label.port", "Port"),
               loadImage("leConfigureLoginPort"));
        portItem.setCentered(1);
        portItem.disable(false);
        form.addItem(portItem);
        portValue = new ScrollingTextItem(form,
                "" + config.getSettings().getPort(), null, UiUtil.plainFont);
        form.addItem(portValue);

        // Max Number Of Queue entries
        maxEntriesItem = new ScrollingTextItem(form,
               Util.getString("xb.label.maxNumOfEntries", "Max-QueueEntries"),
               loadImage("leConfigureMaxNumOfEntries"));
        maxEntriesItem.setCentered(1);
        maxEntriesItem.disable(false);
        form.addItem(maxEntriesItem);
        maxEntriesValue = new ScrollingTextItem(form,
                "" + config.getSettings().getMaxEntries(), null, UiUtil.plainFont);
        form.addItem(maxEntriesValue);

        // Nmea Prio
        nmeaPrioItem = new ScrollingTextItem(form,
               Util.getString("xb.label.nmeaPrio", "Nmea Priority"),
               loadImage("leConfigureNmeaPrio"));
        nmeaPrioItem.setCentered(1);
        nmeaPrioItem.disable(false);
        form.addItem(nmeaPrioItem);
        nmeaPrioValue = new ScrollingTextItem(form,
                "" + config.getNmeaPrio(), null, UiUtil.plainFont);
        form.addItem(nmeaPrioValue);
    }

    /**
     * Unlike the other items, these two ListItems are built with the form but not passed to
     * addItem here; each starts with the screen's current value as text.
     */
    public void createScreenItems(InfoForm form) {
        screenHeightItem = new ListItem(form, Util.getString("label.screenHeightPercent",
                "Screen height % correction"), loadImage("leScreenHeightPercent"),
                "" + screen.getScreenHeightPercent());
        iconSizeItem = new ListItem(form, Util.getString("label.iconX", "Icon size px"),
                loadImage("leConfigureIconX"),
                "" + screen.getIconSize());
    }

    /**
     * The icon is yes when BaseScreen.findAutostartConnection returns non-null, and no otherwise.
     */
    public void createAutostartItem(InfoForm form) {
        autostartItem = new ScrollingTextItem(form,
               Util.getString("autostart", "Autostart"),
               BaseScreen.findAutostartConnection() != null
                     ? loadImage("leYes")
                     : loadImage("leNo"));
        form.addItem(autostartItem);
    }

    /**
     * The confirmation flag is shown as a yes/no icon. The port is a label and value pair whose
     * value comes from the screen, not from ConfigData.
     */
    public void createSmsItems(InfoForm form) {
        smsAskItem = new ScrollingTextItem(form,
               Util.getString("sms.ask", "Confirm SMS"),
               screen.isSmsAskEnabled()
                     ? loadImage("leYes")
                     : loadImage("leNo"));
        form.addItem(smsAskItem);

        smsPortItem = new ScrollingTextItem(form,
               Util.getString("sms.label.port", "SMS Receive Port"),
               loadImage("leConfigureSmsPort"));
        smsPortItem.setCentered(1);
        smsPortItem.disable(false);
        form.addItem(smsPortItem);
        smsPortValue = new ScrollingTextItem(form,
                "" + screen.getSmsPort(), null, UiUtil.plainFont);
        form.addItem(smsPortValue);
    }

    /**
     * Only posts two info messages, one at the start and one at the end.
     */
    public void run() {
        screen.showMessage("avoidScreenSaver started thread", AlertType.INFO);
        screen.showMessage("avoidScreenSaver thread ends", AlertType.INFO);
    }

    /**
     * Each option item carries the ConnectionOptions as its tag, so handleConfigAction can cast it
     * back and flip the flag without a separate field. The screensaver item instead reads the
     * screen's avoidScreenSaver field directly.
     */
    public void createBluetoothItems(InfoForm form, ConnectionOptions connectionOptions) {
        bluetoothItem = new ScrollingTextItem(form,
               Util.getString("bt.use", "Use Bluetooth"),
               connectionOptions.isBluetoothEnabled()
                     ? loadImage("leYes")
                     : loadImage("leNo"));
        bluetoothItem.setTag(connectionOptions);
        form.addItem(bluetoothItem);

        locationItem = new ScrollingTextItem(form,
               Util.getString("loc.use", "Use Location API"),
               connectionOptions.isLocationEnabled()
                     ? loadImage("leYes")
                     : loadImage("leNo"));
        locationItem.setTag(connectionOptions);
        form.addItem(locationItem);

        cableItem = new ScrollingTextItem(form,
               Util.getString("serial.use", "Use Cable"),
               connectionOptions.isCableEnabled()
                     ? loadImage("leYes")
                     : loadImage("leNo"));
        cableItem.setTag(connectionOptions);
        form.addItem(cableItem);

        cellIdItem = new ScrollingTextItem(form,
               Util.getString("cellid.send", "Feed opencellid.org"),
               connectionOptions.isCellIdEnabled()
                     ? loadImage("leYes")
                     : loadImage("leNo"));
        cellIdItem.setTag(connectionOptions);
        form.addItem(cellIdItem);

        screensaverItem = new ScrollingTextItem(form,
               Util.getString("avoidScreenSaver", "Avoid Screensaver"),
               screen.avoidScreenSaver
                     ? loadImage("leYes")
                     : loadImage("leNo"));
        form.addItem(screensaverItem);
    }

    /**
     * The interval is shown as the text from config.getInterval, and handleTrackingAction opens
     * its editor when it is selected.
     */
    public void createTrackingItems(InfoForm form, TrackSettings config) {
        // Tracking Interval
        intervalItem = new ScrollingTextItem(form,
               Util.getString("track.label.interval", "GPS Interval sec"),
               loadImage("leConfigureTrackingInterval"));
        intervalItem.setCentered(1);
        intervalItem.disable(false);
        form.addItem(intervalItem);
        intervalValue = new ScrollingTextItem(form,
                config.getInterval(), null, UiUtil.plainFont);
        form.addItem(intervalValue);
    }

    /**
     * Updates the shown tracking interval.
     */
    public void setIntervalText(String text) {
        // Needs createTrackingItems to have run, or intervalValue is null.
        intervalValue.setText(text);
    }

    /**
     * Returns true when selected is one of the items handled here, including cases that do
     * nothing, such as an empty queue, and false otherwise so the caller can try other handlers.
     * Text editors are opened with a maximum length and input constraint per field: 30 characters
     * for login and host, 20 for the password and 6 digits for numbers.
     */
    public boolean handleConfigAction(ConfigData config, AppUi ui, ScrollingTextItem selected) {
        if (selected == serverToggle) {
            config.connectServer();
            return true;
        }
        // The selection is taken without any action when there is no queue, its size cannot be
        // read or it is empty. Otherwise a confirmation names the count, for example 3 gives
        // "Really delete 3 client queue entries?", and the answer returns to handleCommand under
        // deleteQueueItem with the ConfigData as tag.
        if (selected == deleteQueueItem) {
            Sequencer clientQ = config.getSettings().getQueue(null);
            if (clientQ == null) {
                return true;
            }
            int num = 0;
            try {
                num = clientQ.size();
            } catch (ServiceException ex) {
                ex.printStackTrace();
                return true;
            }
            if (num == 0) {
                return true;
            }
            screen.showForm(null, Util.getString("ask.deleteClientQueueXb", "Really delete ${num} client queue entries?", "num", "" + num),
                    null, selected, config, this);
            return true;
        }
        if (selected == loginNameValue) {
            String title = loginNameItem.getText();
            // Login name, password and host pass the ConfigData itself as tag; the numeric fields
            // pass an Object array of config, ui and title so handleCommand can alert with the
            // field's title.
            screen.showTextBox(title, selected.getText(), 30, TextField.NON_PREDICTIVE,  selected, config, this);
            return true;
        }
        if (selected == passwordValue) {
            String title = passwordItem.getText();
            screen.showTextBox(title, config.getSettings().getPassword(), 20, TextField.PASSWORD,  selected, config, this);
            return true;
        }
        if (selected == hostnameValue) {
            String title = hostnameItem.getText();
            screen.showTextBox(title, selected.getText(), 30, TextField.NON_PREDICTIVE,  selected, config, this);
            return true;
        }
        if (selected == portValue) {
            String title = portItem.getText();
            // The port is limited to 6 numeric characters.
            screen.showTextBox(title, selected.getText(), 6, TextField.NUMERIC,  selected, new Object[] { config, ui, title }, this);
            return true;
        }
        if (selected == maxEntriesValue) {
            String title = maxEntriesItem.getText();
            screen.showTextBox(title, selected.getText(), 6, TextField.NUMERIC,  selected, new Object[] { config, ui, title }, this);
            return true;
        }
        if (selected == nmeaPrioValue) {
            String title = nmeaPrioItem.getText();
            screen.showTextBox(title, selected.getText(), 6, TextField.NUMERIC,  selected, new Object[] { config, ui, title }, this);
            return true;
        }
        // Stores the ui as the list item's data and limits input to 3 digits, so at most 999.
        // handleCommand later expects the ListItem itself as tag and reads the ui back from its
        // data.
        if (screenHeightItem != null && screenHeightItem.isValueItem(selected)) {
            screenHeightItem.setData(ui);
            screenHeightItem.setMaxSize(3);
            screenHeightItem.setConstraints(TextField.NUMERIC);
            screen.runMenuEntry(screenHeightItem, this);
            return true;
        }
        if (iconSizeItem != null && iconSizeItem.isValueItem(selected)) {
            iconSizeItem.setData(ui);
            // Icon size input is limited to 2 digits, so at most 99 pixels.
            iconSizeItem.setMaxSize(2);
            iconSizeItem.setConstraints(TextField.NUMERIC);
            screen.runMenuEntry(iconSizeItem, this);
            return true;
        }
        if (selected == autostartItem) {
            // toggles the autostart registration; a non-null result is an error message
            String error;
            if (BaseScreen.findAutostartConnection() != null) {
                error = BaseScreen.unregisterAutostart();
            } else {
                error = screen.registerAutostart();
            }
            if (error != null) {
                ui.showAlert("Autostart", error, AlertType.ERROR);
            }
            // The icon is set from a fresh lookup after the change, so it shows the real autostart
            // state even when registering or unregistering failed.
            selected.setIcon(BaseScreen.findAutostartConnection() != null
                    ? loadImage("leYes") : loadImage("leNo"));
            return true;
        }
        if (selected == smsAskItem) {
            boolean confirm = !screen.isSmsAskEnabled();
            // The new flag is stored as the text "true" or "false" under smsAsk, and the icon is
            // then read back from the screen, not from the local value.
            Setting setting = new Setting("smsAsk", confirm + "", true);
            screen.saveEntry(setting);
            selected.setIcon(screen.isSmsAskEnabled()
                    ? loadImage("leYes") : loadImage("leNo"));
            return true;
        }
        if (selected == smsPortValue) {
            String title = smsPortItem.getText();
            screen.showTextBox(title, selected.getText(), 6, TextField.NUMERIC,  selected, new Object[] { config, ui, title }, this);
            return true;
        }
        if (selected == bluetoothItem) {
            // The ConnectionOptions comes from the item's tag set in createBluetoothItems. The
            // same flip, then icon update, pattern repeats for location, cable and cell id.
            ConnectionOptions connectionOptions = (ConnectionOptions)selected.getTag();
            connectionOptions.setBluetoothEnabled(!connectionOptions.isBluetoothEnabled());
            selected.setIcon(connectionOptions.isBluetoothEnabled()
                    ? loadImage("leYes") : loadImage("leNo"));
            return true;
        }
        if (selected == locationItem) {
            ConnectionOptions connectionOptions = (ConnectionOptions)selected.getTag();
            connectionOptions.setLocationEnabled(!connectionOptions.isLocationEnabled());
            selected.setIcon(connectionOptions.isLocationEnabled()
                    ? loadImage("leYes") : loadImage("leNo"));
            return true;
        }
        if (selected == cableItem) {
            ConnectionOptions connectionOptions = (ConnectionOptions)selected.getTag();
            connectionOptions.setCableEnabled(!connectionOptions.isCableEnabled());
            selected.setIcon(connectionOptions.isCableEnabled()
                    ? loadImage("leYes") : loadImage("leNo"));
            return true;
        }
        if (selected == cellIdItem) {
            ConnectionOptions connectionOptions = (ConnectionOptions)selected.getTag();
            connectionOptions.setCellIdEnabled(!connectionOptions.isCellIdEnabled());
            selected.setIcon(connectionOptions.isCellIdEnabled()
                    ? loadImage("leYes") : loadImage("leNo"));
            return true;
        }
        if (selected == screensaverItem) {
            // Goes through the screen's setter, then reads the field back to choose the icon.
            screen.setAvoidScreenSaver(!screen.avoidScreenSaver);
            selected.setIcon(screen.avoidScreenSaver
                    ? loadImage("leYes") : loadImage("leNo"));
            return true;
        }
        return false;
    }

    /**
     * Flips the GPS connection options only when the selected item is the GPS toggle; any other
     * item returns false.
     */
    public boolean handleGpsToggle(ConnectionOptions connectionOptions, ScrollingTextItem selected) {
        if (selected == gpsToggle) {
            connectionOptions.toggle();
            return true;
        }
        return false;
    }

    /**
     * The server button starts with the inactive icon, and its command uses the toggle label so
     * isToggleCommand recognises it. The setServer*Icon methods change its icon later.
     */
    public ScrollingTextItem createServerToggle(InfoForm form) {
        serverToggle = new ScrollingTextItem(form,
                Util.getString("xb.toggleButton", "Server"),
                loadImage("leConnectionServerDeact"));
        serverToggle.setCentered(1);
        Command cmd = BaseScreen.createBackCommand(toggleLabel);
        serverToggle.setCommand(cmd);
        serverToggle.setColors(screen.palette);
        form.addItem(serverToggle);
        return serverToggle;
    }

    /**
     * Returns null and adds nothing when there is no queue or its size cannot be read. Otherwise
     * the label carries the count, for example 4 gives "Delete 4 queue entries", and the
     * ConfigData is kept as tag.
     */
    public ScrollingTextItem createDeleteQueueItem(InfoForm form, ConfigData config) {
        Sequencer clientQ = config.getSettings().getQueue(null);
        if (clientQ == null) {
            return null;
        }

        try {
            int num = clientQ.size();
            deleteQueueItem = new ScrollingTextItem(form,
                    Util.getString("xb.deleteQueue", "Delete ${num} queue entries", "num", "" + num),
                    loadImage("leClientQueueDelete"));
            deleteQueueItem.setTag(config);
            deleteQueueItem.setCentered(1);
            deleteQueueItem.setColors(screen.palette);
            form.addItem(deleteQueueItem);
            return deleteQueueItem;
        } catch (ServiceException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public ScrollingTextItem createGpsToggle(InfoForm form) {
        gpsToggle = new ScrollingTextItem(form,
                Util.getString("gps.toggleButton", "GPS"),
                loadImage("leConnectionGpsDeact"));
        gpsToggle.setCentered(1);
        Command cmd = BaseScreen.createBackCommand(toggleLabel);
        gpsToggle.setCommand(cmd);
        gpsToggle.setColors(screen.palette);
        form.addItem(gpsToggle);
        return gpsToggle;
    }

    /**
     * The tracking button starts inactive; setTrackingActive, setTrackingConnecting and
     * setTrackingOff switch its icon later.
     */
    public ScrollingTextItem createTrackingToggle(InfoForm form) {
        trackingToggle = new ScrollingTextItem(form,
                Util.getString("tracking.toggleButton", "Tracking"),
                loadImage("leConnectionTrackingDeact"));
        trackingToggle.setCentered(1);
        Command cmd = BaseScreen.createBackCommand(toggleLabel);
        trackingToggle.setCommand(cmd);
        trackingToggle.setColors(screen.palette);
        form.addItem(trackingToggle);
        return trackingToggle;
    }

    public ScrollingTextItem createPhotoToggle(InfoForm form) {
        photoToggle = new ScrollingTextItem(form,
                Util.getString("os.photo.toggleButton", "Add photo"),
                loadImage("leConnectionPhoto"));
        photoToggle.setCentered(1);
        // Uses the capture label, not the toggle label; isToggleCommand accepts all three labels.
        Command cmd = BaseScreen.createBackCommand(captureLabel);
        photoToggle.setCommand(cmd);
        photoToggle.setColors(screen.palette);
        form.addItem(photoToggle);
        return photoToggle;
    }

    public ScrollingTextItem getPhotoToggle() {
        return photoToggle;
    }

    public ScrollingTextItem createMapButton(InfoForm form) {
        mapButton = new ScrollingTextItem(form,
                Util.getString("map.button", "Show on map"),
                loadImage("leShowMap"));
        mapButton.setCentered(1);
        // The map button's command uses the load label.
        Command cmd = BaseScreen.createBackCommand(loadLabel);
        mapButton.setCommand(cmd);
        mapButton.setColors(screen.palette);
        form.addItem(mapButton);
        return mapButton;
    }

    public ScrollingTextItem getMapButton() {
        return mapButton;
    }

    /**
     * The value item gets an OK command with the screen's edit label. handleTrackingAction opens
     * the editor only when that exact command was chosen, and the value item is returned to the
     * caller.
     */
    public ScrollingTextItem createTrackNameItem(InfoForm form, TrackSettings config) {
        // Tracking Name
        trackNameItem = new ScrollingTextItem(form,
               Util.getString("tracking.label.trackname", "Track Name"),
               loadImage("leConfigureTrackname"));
        trackNameItem.setCentered(1);
        trackNameItem.disable(false);
        form.addItem(trackNameItem);
        trackNameValue = new ScrollingTextItem(form,
                config.getTrackName(), null, UiUtil.plainFont);
        trackNameValue.setCommand(BaseScreen.createOkCommand(screen.getEditLabel()));
        form.addItem(trackNameValue);
        return trackNameValue;
    }

    public void setServerActiveIcon() {
        serverToggle.setIcon(loadImage("leConnectionServerAct"));
    }

    public void setServerPollIcon() {
        serverToggle.setIcon(loadImage("leConnectionServerPoll"));
    }

    public void setServerOffIcon() {
        serverToggle.setIcon(loadImage("leConnectionServerDeact"));
    }

    /**
     * Shows a valid GPS fix, or CellId if the last source is 'c'.
     */
    public void setGpsStatus(char last) {
        if (last == 'c') {
            gpsToggle.setText("CellId");
            gpsToggle.setIcon(loadImage("logo"));
        } else {
            gpsToggle.setText("GPS");
            gpsToggle.setIcon(loadImage("leConnectionGpsValid"));
        }
    }

    public void setGpsNoSatellite() {
        gpsToggle.setText("No Satellite?");
        gpsToggle.setIcon(loadImage("leConnectionGpsAct"));
    }

    /**
     * Same choice as setGpsStatus, but the non-'c' case shows the active icon rather than the
     * valid one, for a running connection without a confirmed fix.
     */
    public void setGpsActiveStatus(char last) {
        if (last == 'c') {
            gpsToggle.setText("CellId");
            gpsToggle.setIcon(loadImage("logo"));
        } else {
            gpsToggle.setText("GPS");
            gpsToggle.setIcon(loadImage("leConnectionGpsAct"));
        }
    }

    /**
     * Shows that a Bluetooth GPS device is being searched.
     */
    public void setGpsSearching() {
        gpsToggle.setText("Searching BT ...");
        gpsToggle.setIcon(loadImage("leConnectionGpsPoll"));
    }

    public void setGpsOff() {
        gpsToggle.setText("GPS");
        gpsToggle.setIcon(loadImage("leConnectionGpsDeact"));
    }

    public void setTrackingActive() {
        trackingToggle.setIcon(loadImage("leConnectionTrackingAct"));
    }

    public void setTrackingConnecting() {
        trackingToggle.setIcon(loadImage("leConnectionTrackingPoll"));
    }

    public void setTrackingOff() {
        trackingToggle.setIcon(loadImage("leConnectionTrackingDeact"));
    }

    public boolean isTrackNameItem(ScrollingTextItem item) {
        if (item == trackNameValue) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for the tracking toggle, the interval value and the track name value when it is
     * opened with its own command, and false otherwise. The interval is edited as free text up to
     * 120 characters. The track name allows 40 characters with initial capitals.
     */
    public boolean handleTrackingAction(TrackSettings config, AppUi ui,
            ScrollingTextItem selected, Command selectedCommand) {
        if (selected == trackingToggle) {
            config.toggleTracking();
            return true;
        }

        if (selected == intervalValue) {
            String title = intervalItem.getText();
            screen.showTextBox(title, selected.getText(), 120, TextField.NON_PREDICTIVE,  selected, new Object[] { config, ui, title }, this);
            return true;
        }

        if (selected == trackNameValue && selectedCommand == trackNameValue.getCommand()) {
            String title = trackNameItem.getText();
            screen.showTextBox(title, selected.getText(), 40, TextField.INITIAL_CAPS_SENTENCE,  selected, new Object[] { config, ui, title }, this);
            return true;
        }

        return false;
    }

    /**
     * Tells whether the command is the toggle, capture or load command.
     */
    public boolean isToggleCommand(Command selectedCommand) {
        // Matches by label text with equals, so any command whose label equals one of the three
        // labels counts, whichever item it came from.
        if (selectedCommand.getLabel().equals(toggleLabel) ||
            selectedCommand.getLabel().equals(captureLabel) ||
            selectedCommand.getLabel().equals(loadLabel)) {
            return true;
        }
        return false;
    }

    public String getToggleLabel() {
        return toggleLabel;
    }

    /**
     * Receives the closed editor, the item that opened it and the tag given when it was opened,
     * and casts both to the types the opening branch used. It returns true for every known item,
     * including cancelled or failed edits, and false only for unknown items.
     */
    public boolean handleCommand(String cmdStr, Command selectedCommand,
            Displayable dpl,
            ScrollingTextItem eventItem, Object selectedTag) {
        InfoForm form = eventItem.getOwner();
        if (eventItem == loginNameValue) {
            TextBox box = (TextBox)dpl;
            String cand = box.getString().trim();
            eventItem.setText(cand);
            ((ConfigData)selectedTag).setLoginName(cand);
        } else if (eventItem == passwordValue) {
            TextBox box = (TextBox)dpl;
            String cand = box.getString().trim();
            ((ConfigData)selectedTag).setPassword(cand);
        } else if (eventItem == hostnameValue) {
            TextBox box = (TextBox)dpl;
            String cand = box.getString().trim();
            eventItem.setText(cand);
            ((ConfigData)selectedTag).setHostname(cand);
        } else if (eventItem == portValue) {
            Object[] pair = (Object[])selectedTag;
            try {
                TextBox box = (TextBox)dpl;
                String cand = box.getString().trim();
                // The current port is passed to Util.parseInt as its second argument. Any
                // Throwable, from a cast or the setter, is shown as a warning alert titled with
                // the field label over the owning form.
                int port = Util.parseInt(cand, ((ConfigData)pair[0]).getPort());
                ((ConfigData)pair[0]).setPort(port);
                eventItem.setText("" + port);
            } catch (Throwable ex) {
                AppUi ui = (AppUi)pair[1];
                String title = (String)pair[2];
                if (ui != null) {
                    ui.showAlertOn(title, "" + ex, AlertType.WARNING,
                            Alert.FOREVER, form);
                }
            }
        } else if (eventItem == smsPortValue) {
            Object[] pair = (Object[])selectedTag;
            try {
                TextBox box = (TextBox)dpl;
                String cand = box.getString().trim();
                int smsPort = Util.parseInt(cand, ((ConfigData)pair[0]).getPort());
                // The value is stored as the SMS-Port setting through the screen, not in
                // ConfigData, and an alert says a restart is needed.
                Setting setting = new Setting("SMS-Port", ""+smsPort, true);
                screen.saveEntry(setting);
                eventItem.setText(""+smsPort);
                AppUi ui = (AppUi)pair[1];
                if (ui != null) {
                    ui.showAlertOn("SMS-Port", "Please restart to take effect",
                            AlertType.WARNING, Alert.FOREVER, form);
                }
            } catch (Throwable ex) {
                AppUi ui = (AppUi)pair[1];
                String title = (String)pair[2];
                if (ui != null) {
                    ui.showAlertOn(title, "" + ex, AlertType.WARNING,
                            Alert.FOREVER, form);
                }
            }
        } else if (eventItem == maxEntriesValue) {
            Object[] pair = (Object[])selectedTag;
            try {
                TextBox box = (TextBox)dpl;
                String cand = box.getString().trim();
                // Here the second argument to Util.parseInt is 20, while the NMEA priority below
                // passes 5.
                int maxEntries = Util.parseInt(cand, 20);
                ((ConfigData)pair[0]).setMaxEntries(maxEntries);
                eventItem.setText("" + maxEntries);
            } catch (Throwable ex) {
                AppUi ui = (AppUi)pair[1];
                String title = (String)pair[2];
                if (ui != null) {
                    ui.showAlertOn(title, "" + ex, AlertType.WARNING,
                            Alert.FOREVER, form);
                }
            }
        } else if (eventItem == nmeaPrioValue) {
            Object[] pair = (Object[])selectedTag;
            try {
                TextBox box = (TextBox)dpl;
                String prioStr = box.getString().trim();
                int prio = Util.parseInt(prioStr, 5);
                // Values outside 1 to 9 throw, for example 0 or 12, and the catch shows the
                // message as a warning. A valid entry is shown as typed rather than as the parsed
                // number.
                if (prio <= 0 || prio > 9) {
                    throw new IllegalArgumentException("Choose priority in range 1-9");
                }
                ((ConfigData)pair[0]).setNmeaPrio(prio);
                eventItem.setText(prioStr);
            } catch (Throwable ex) {
                AppUi ui = (AppUi)pair[1];
                String title = (String)pair[2];
                if (ui != null) {
                    ui.showAlertOn(title, "" + ex, AlertType.WARNING,
                            Alert.FOREVER, form);
                }
            }
        } else if (screenHeightItem != null && screenHeightItem.isValueItem(eventItem)) {
            ListItem listItem = (ListItem)selectedTag;
            AppUi ui = (AppUi)listItem.getData();
            try {
                TextBox box = (TextBox)dpl;
                String cand = box.getString().trim();
                int percent = Util.parseInt(cand, 32);
                // The screen returns the value it actually applied, and that value, not the typed
                // one, is shown in the item and in the restart alert. Any failure here is ignored
                // without a message.
                percent = screen.setScreenHeightPercent(percent);
                listItem.setValue(percent);
                if (ui != null) {
                    ui.showAlertOn(listItem.getLabelText() + ": " + percent,
                            "Restart midlet to take effect",
                            AlertType.INFO, Alert.FOREVER, listItem.getScreen());
                }
            } catch (Throwable ex) {
                // invalid input is ignored
            }
        } else if (iconSizeItem != null && iconSizeItem.isValueItem(eventItem)) {
            ListItem listItem = (ListItem)selectedTag;
            AppUi ui = (AppUi)listItem.getData();
            try {
                TextBox box = (TextBox)dpl;
                String cand = box.getString().trim();
                int pixel = Util.parseInt(cand, 32);
                pixel = screen.setIconSize(pixel);
                listItem.setValue(pixel);
                if (ui != null) {
                    ui.showAlertOn(listItem.getLabelText() + ": " + pixel,
                            "Restart midlet to take effect",
                            AlertType.INFO, Alert.FOREVER, listItem.getScreen());
                }
            } catch (Throwable ex) {
                // invalid input is ignored
            }
        } else if (eventItem == intervalValue) {
            // Cancel leaves both the interval setting and the shown text untouched.
            if (selectedCommand == screen.getCancelCommand()) {
                return true;
            }
            Object[] pair = (Object[])selectedTag;
            try {
                TextBox box = (TextBox)dpl;
                String cand = box.getString().trim();
                ((TrackSettings)pair[0]).applyInterval(cand);
                ((TrackSettings)pair[0]).setInterval(cand, true);
                eventItem.setText(cand);
            } catch (Throwable ex) {
                AppUi ui = (AppUi)pair[1];
                String title = (String)pair[2];
                if (ui != null) {
                    ui.showAlertOn(title, "" + ex, AlertType.WARNING,
                            Alert.FOREVER, eventItem.getOwner());
                }
            }
        } else if (eventItem == trackNameValue) {
            Object[] pair = (Object[])selectedTag;
            // Cancel returns before the box text is read, so the name stays as it was.
            if (selectedCommand == screen.getCancelCommand()) {
                return true;
            }
            try {
                TextBox box = (TextBox)dpl;
                String cand = box.getString().trim();
                ((TrackSettings)pair[0]).setTrackName(cand);
                eventItem.setText(cand);
            } catch (Throwable ex) {
                AppUi ui = (AppUi)pair[1];
                String title = (String)pair[2];
                if (ui != null) {
                    ui.showAlertOn(title, "" + ex, AlertType.WARNING,
                            Alert.FOREVER, eventItem.getOwner());
                }
            }
        } else if (eventItem == deleteQueueItem) {
            // The No answer of the confirmation leaves the queue intact. Otherwise the queue is
            // cleared and the label is rebuilt from its new size, normally giving "Delete 0 queue
            // entries".
            if (selectedCommand == screen.getNoCommand()) {
                return true;
            }
            Sequencer clientQ = ((ConfigData)selectedTag).getConnection().getQueue(null);
            if (clientQ == null) {
                return true;
            }
            try {
                clientQ.clear();

                String label = Util.getString("xb.deleteQueue", "Delete ${num} queue entries", "num", "" + clientQ.size());
                deleteQueueItem.setText(label);
            } catch (ServiceException ex) {
                ex.printStackTrace();
            }
        } else {
            // Items not created by this class are logged to the console and reported as unhandled.
            System.out.println("Unhandled edit command: " + selectedCommand.getLabel() +
                    " selected=" + eventItem.getText());
            return false;
        }
        return true;
    }

}
