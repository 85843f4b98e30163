/*
 * Starts the application once, building its parts in a fixed order and letting them reach each
 * other through this MIDlet's getters; a later startApp only brings the screen back. destroyApp
 * records whether GPS was active, then stops tracking, GPS and the server client. Four settings
 * are owned here (photo size, map radius, map zoom, map type): they are synced from the config
 * store at start, and matches() applies and saves them when they arrive in config messages.
 */
package net.fennetro.j2me.gui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import unnamed.ConfigStore;
import unnamed.DelayedCommand;
import unnamed.ItemTable;
import unnamed.Setting;
import unnamed.Settings;
import unnamed.SplashCanvas;
import unnamed.TextLogger;

/**
 * The MIDlet: creates the settings, the config store, the log, the screens, the server connection,
 * the GPS and the tracking, and hands each of them to the others through its getters.
 */
public final class FennetroJ2meGui extends MIDlet {
    /** The settings this MIDlet keeps in the config store. */
    private static final String[] OWN_KEYS = { "photoSize", "mapRadius", "mapZoom", "mapType" };

    private Settings settings;
    private ConfigStore model;
    private StringItem logItem;
    private TextLogger console;
    private GuiController service;
    private FennetroServiceClient messenger;
    private GpsTrackerHandler gpsTracker;
    private TrackMessenger trackingService;

    protected void startApp() {
        // A non-null controller means the parts already exist; building them again on resume would
        // create a second server client, GPS handler and set of screens.
        if (service != null) {
            // resumed, e.g. after Minimize
            service.restoreScreen();
            return;
        }
        settings = new Settings(this);
        model = new ConfigStore(settings);
        // The store is loaded before the loop, so getAndSync works on the saved values for each
        // own key.
        model.load();
        for (int i = 0; i < OWN_KEYS.length; i++) {
            model.getAndSync(OWN_KEYS[i], settings);
        }
        logItem = new StringItem(null, "");
        console = new TextLogger(logItem, settings);
        new SplashCanvas("/logo.png", "/splash.png", Display.getDisplay(this), getAppName(), getAppVersion()).loadImages();
        // The controller, client, GPS handler and tracker each get this MIDlet; buildScreens,
        // changeLogin and connectOnStartup run only once all four exist.
        service = new GuiController(this);
        messenger = new FennetroServiceClient(this);
        gpsTracker = new GpsTrackerHandler(this);
        trackingService = new TrackMessenger(this);
        service.buildScreens();
        // the login row and this login's kept xSMS, before the first connect
        service.changeLogin(messenger.getSettings().getLoginName());
        gpsTracker.connectOnStartup();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // A null controller means startApp never ran, so there is nothing to save or stop.
        if (service == null) {
            return;
        }
        // read by ConnectionOptions.connectOnStartup at the next start
        model.putAndSave("gpsConnectOnStartup", "" + !gpsTracker.isIdle());
        trackingService.stop();
        gpsTracker.stop();
        messenger.stop();
    }

    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public final ConfigStore getModel() {
        return model;
    }

    public final Settings getSettings() {
        return settings;
    }

    public final GuiController getService() {
        return service;
    }

    public final TextLogger getConsole() {
        return console;
    }

    public final FennetroServiceClient getMessenger() {
        return messenger;
    }

    public final GpsTrackerHandler getGpsTracker() {
        return gpsTracker;
    }

    public final TrackMessenger getTrackingService() {
        return trackingService;
    }

    public final String getAppName() {
        return getAppProperty("MIDlet-Name");
    }

    public final String getAppVersion() {
        return getAppProperty("MIDlet-Version");
    }

    public final String getDisplayName() {
        return getAppName() + " " + getAppVersion();
    }

    public final String getPhotoSize() {
        return settings.getString("photoSize", "default");
    }

    public final void setPhotoSize(String size) {
        settings.put("photoSize", size);
        // Put into the runtime settings for getPhotoSize and saved in the config store, which is
        // loaded again at the next start.
        model.putAndSave("photoSize", size);
    }

    public final String getMapRadius() {
        return settings.getString("mapRadius", "1000");
    }

    /** The map image width. */
    public final String getMapZoom() {
        // The default is worked out on each call from the home form, so the controller must
        // already exist.
        return settings.getString("mapZoom", "" + service.getHomeForm().getWidth());
    }

    /** The map image height. */
    public final String getMapType() {
        return settings.getString("mapType", "" + service.getHomeForm().getHeight());
    }

    public final void showLog() {
        Form form = new Form("Log");
        form.append(logItem);
        form.addCommand(service.getBackCommand());
        form.setCommandListener(new DelayedCommand(service, "setCurrent", null, service.getHomeForm()));
        service.showScreen(form);
    }

    /** Applies the settings this MIDlet owns (from the server's config messages). */
    public final boolean matches(Setting setting) {
        // The first own key equal to the setting's name takes its value, both in the runtime
        // settings and saved in the config store; any other name changes nothing and gives false.
        for (int i = 0; i < OWN_KEYS.length; i++) {
            if (OWN_KEYS[i].equals(setting.getName())) {
                settings.put(OWN_KEYS[i], setting.getValueOrEmpty());
                model.putAndSave(OWN_KEYS[i], setting.getValueOrEmpty());
                return true;
            }
        }
        return false;
    }

    public final boolean matches(ItemTable table) {
        Setting[] items = table.getItems();
        boolean matched = false;
        for (int i = 0; i < items.length; i++) {
            // |= rather than || applies every item even after one has matched; e.g. items
            // mapRadius then photoSize are both stored and the result is true.
            matched |= matches(items[i]);
        }
        return matched;
    }
}
