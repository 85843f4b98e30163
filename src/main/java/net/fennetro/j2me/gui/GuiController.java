/*
 * Builds and drives the app's menu screens: the home, main menu, xSMS, buddy and configuration
 * forms. It reacts to item selections in one large dispatcher and mirrors connection, GPS and
 * tracking state into status icons. buildScreens must run after construction and before any
 * selection arrives, because it creates buddyModel and the parent forms that the refresh methods
 * and handleMenu rely on. handleMenu recognises a selected item by comparing it with fields that
 * hold the latest instance of each item, so every rebuild reassigns those fields. Text box results
 * and delayed screen switches come back through handleCommand, while service callbacks rebuild the
 * lists from MessageStore or update the live rows.
 */
package net.fennetro.j2me.gui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.AppUi;
import unnamed.ActionHandler;
import unnamed.BaseScreen;
import unnamed.Batch;
import unnamed.Buddy;
import unnamed.Properties;
import unnamed.DelayedCommand;
import unnamed.InfoForm;
import unnamed.IconItem;
import unnamed.ImageData;
import unnamed.InfoPanel;
import unnamed.ItemTable;
import unnamed.Logger;
import unnamed.MessageBox;
import unnamed.NmeaSentence;
import unnamed.TakePhoto;
import unnamed.ScrollingTextItem;
import unnamed.Sequencer;
import unnamed.ServiceException;
import unnamed.Setting;
import unnamed.SettingsForm;
import unnamed.SmsSettingsScreen;
import unnamed.UiUtil;
import unnamed.Util;
import unnamed.ServiceMessage;
import unnamed.XsmsMessage;

/***********************************************
 GuiController: controller for the screens and menus of the GUI
 ***********************************************/
public final class GuiController extends SmsSettingsScreen implements AppUi, ActionHandler
{
    /**
     * Owning MIDlet; the source of settings, the messenger, the GPS tracker, the tracking service
     * and the console used throughout this class.
     */
    private FennetroJ2meGui midlet;

    /** Builds the rows of the info screens */
    private InfoPanel infoBuilder;
    /** Creates and handles the connection, GPS and tracking items */
    private SettingsForm connectionHandler;
    /** Alert for not implemented commands */
    private Alert alertBox;
    /**
     * Only stored and returned through setModalShown and getModalShown; no other code in this
     * class reads it.
     */
    private boolean modalShown;

    /**
     * Either 16 or 32
     */
    private int listIconNameSize = -1;

    /**
     * Message composition alert
     */
    private MessageBox composeAlert;
    /**
     * Replaced each time a message is opened from the inbox or sent options, and its listener
     * returns to the options form it was opened from.
     */
    private MessageBox readAlert;

    /**
     * Xsms main menu:
     * WRITE XSMS
     * INBOX (X unread)
     * SENT
     */
    private InfoForm xsmsForm, inboxForm, sentForm, inboxOptionsForm, sentOptionsForm;
    /** List of people for Send To selection */
    private InfoForm sendToForm;
    /** List of buddies */
    private InfoForm buddiesForm;
    /**
     * Main menu
     */
    private InfoForm mainMenuForm;
    /**
     * Configure submenu, created once in buildScreens with mainMenuForm as its parent.
     */
    private InfoForm configForm;
    /**
     * Settings editor whose rows come mostly from connectionHandler; it has no status icon array,
     * so it is never added to screens.
     */
    private InfoForm loginConfigForm;
    /**
     * Has no items of its own, only a back command to configForm.
     */
    private InfoForm profilesForm;
    /**
     * Cleared and refilled with fresh rows each time the Info item is selected.
     */
    private InfoForm infoForm;
    /**
     * Home screen
     */
    private InfoForm homeForm;
    /**
     * Home form row whose text changeLogin replaces with the new login name.
     */
    private ScrollingTextItem loginItem;
    /**
     * Both are rebuilt for each selected buddy; buddyPositionForm's tag is the tracked Buddy, and
     * clearing that tag stops updateGpsData and onGpsPosition from rewriting its rows.
     */
    private InfoForm buddyOptionsForm, buddyPositionForm;
    /**
     * addBuddyForm is recreated by buildAddBuddy and permissionsForm on each Set permissions; both
     * carry the Buddy being edited as their tag, and the toggle rows read it through
     * getOwner().getTag().
     */
    private InfoForm addBuddyForm, permissionsForm;
    /** The main menu items */
    private ScrollingTextItem xsmsItem,  buddiesItem,  configureItem,  minimizeItem,  exitItem;
    /**
     * The inbox option items are recreated whenever an inbox row is opened, and each is tagged
     * with the selected XsmsMessage, which handleMenu checks before use.
     */
    private ScrollingTextItem inboxItem,  sentItem,  writeItem, inboxReadItem, inboxReplyItem, inboxForwardItem, inboxDeleteItem;
    /**
     * trackNumItem is the home form row that showTrackRate rewrites with the current point count
     * and rate.
     */
    private ScrollingTextItem sentReadItem,sentDeleteItem,  trackNumItem;
    /**
     * These point at the rows of the latest buddy options form; noBuddiesItem is reassigned only
     * when the buddy list comes back empty.
     */
    private ScrollingTextItem addBuddyItem, buddyDeleteItem,  buddyPositionItem,  buddyWriteItem,  permissionsItem,  noBuddiesItem;
    /**
     * editLoginItem is the Configure entry that opens loginConfigForm.
     */
    private ScrollingTextItem editLoginItem;
    /**
     * Heading row above photoSizeValueItem; its text also serves as the title of the photo size
     * text box.
     */
    private ScrollingTextItem photoSizeItem;
    /**
     * Shows the current photo size; choosing it opens a text box whose result handleCommand stores
     * through midlet.setPhotoSize.
     */
    private ScrollingTextItem photoSizeValueItem;
    /** Configure menu */
    private ScrollingTextItem infoItem, loggingItem;
    /** Add Buddy Item */
    private ScrollingTextItem addBuddyLoginItem, addBuddyTextItem, canSendItem, onlineStatusItem, gpsItem, historyItem, addBuddyAddItem;
    /** Location*/
    private ScrollingTextItem showMapItem, distanceItem, bearingItem, timeItem, speedItem, headingItem, heightItem, latItem, lonItem;
    /**
     * Rows of the latest permissions form; handleMenu toggles them with the same code as the
     * matching add buddy rows.
     */
    private ScrollingTextItem permCanSendItem, permOnlineItem, permGpsItem, permHistoryItem, permSaveItem;
    /** List of buddies */
    private Vector buddyItems;
    /**
     * Like buddyItems, inboxItems and sentItems, it lets handleMenu tell through contains which
     * list a row came from; it is replaced only on a non-empty rebuild.
     */
    private Vector sendToItems;
    private Vector inboxItems;
    private Vector sentItems;
    /**
     * These four strings are resolved once in the constructor and reused for the connection and
     * error alerts.
     */
    private String connectPrompt;
    private String connectTitle;
    private String errorTitle;
    private String xsmsTitle;
    /**
     * Compared by identity in handleMenu; it stays null until the first buddy position form is
     * built.
     */
    private Command positionBackCommand;
    /**
     * doneCommand and composeCloseCommand are recreated with each compose box; the listener
     * classes read composeCloseCommand through the static accessor at the end of the class.
     */
    private Command doneCommand;
    private Command composeCloseCommand;
    private Command closeCommand;
    /**
     * Created in buildScreens, so it is null until that method has run.
     */
    private BuddyManager buddyModel;

    /** Photo capture module */
    private volatile TakePhoto photoCapture;

    /**
     * Resolves the shared UI sizes and alert strings and wires connectionHandler; no screens exist
     * until buildScreens is called.
     */
    public GuiController(FennetroJ2meGui midlet)
    {
        // The display comes from the MIDlet, so the superclass and this class share one Display
        // instance.
        super(Display.getDisplay(midlet), midlet.getSettings(), midlet.getModel());
        this.midlet = midlet;

        // The static sizes are set before any item is created, so every ScrollingTextItem and
        // IconItem built afterwards uses the same square icon size.
        ScrollingTextItem.ICON_SIZE = getIconSize();
        IconItem.ICON_WIDTH = getIconSize();
        IconItem.ICON_HEIGHT = getIconSize();
        // Each lookup falls back to the given English text when no resource entry exists for the
        // key.
        connectPrompt = Util.getString("alert.connect", "Please connect first");
        connectTitle = Util.getString("tit.alert.connect", "Connection");
        errorTitle = Util.getString("tit.alert.error", "Error");
        xsmsTitle = Util.getString("tit.xsms", "xSMS");
        // infoBuilder fills the position rows of the home form and the rows of the info screen.
        this.infoBuilder = new InfoPanel(this);
        /*initialise connectionHandler*/
        this.connectionHandler = new SettingsForm(this);
        // Registers the server, GPS and tracking links on the handler; the toggle rows it creates
        // later depend on these registrations.
        connectionHandler.registerServerLinks();
        connectionHandler.registerGpsLinks();
        connectionHandler.registerTrackingLinks();
    }

    /**
     * Returns a fixed class name string.
     */
    public final String getMidletName()
    {
        return "net.fennetro.j2me.gui.FennetroJ2meGui";
    }

    /**
     * Creates every persistent form in dependency order; each block is guarded by a null check, so
     * a repeated call rebuilds only the dynamic lists.
     */
    public final void buildScreens()
    {
        // Must come first: refreshInbox, refreshSent and refreshBuddies all resolve names or lists
        // through buddyModel.
        buddyModel = new BuddyManager(this);
        /*map icons*/
        putIconPath("logo", "logo");
        putIconPath("leYes", "tick");
        putIconPath("leNo", "cross");

        putIconPath("leBuddiesAdd", "buddies_add");
        putIconPath("leBuddiesDelete", "buddies_del");
        putIconPath("leBuddyOnline", "buddy_online");
        putIconPath("leBuddyOffline", "buddy_offline");
        putIconPath("leXSmsRead", "xSMS_read");
        putIconPath("leXSmsInbox", "xSMS_in");
        putIconPath("leXSmsOutbox", "xSMS_out");
        putIconPath("leXSmsWrite", "xSMS_write");
        putIconPath("leBuddyTrack", "showpos");
        putIconPath("leMainXSms", "main_xSMS");
        putIconPath("leMainBuddies", "main_buddies");
        putIconPath("leMainConfigure", "main_conf");
        putIconPath("leMainMinimize", "main_mini");
        putIconPath("leMainExit", "main_exit");
        putIconPath("leXSmsUnread", "xSMS_unread");
        /*home screen*/
        if (homeForm == null)
        {
            // The title is the app name followed by its version in parentheses, and the four
            // IconItem slots hold the server, GPS, tracking and message status icons.
            homeForm = new InfoForm(this, midlet.getAppName() + " (" + midlet.getAppVersion() + ")", navigator, altPalette, menuLabel, new IconItem[4]);
            // Logs the form's size, which depends on the device screen.
            midlet.getConsole().logInfo("w=" + homeForm.getWidth() + " h=" + homeForm.getHeight());
            // Only forms added to screens receive status icons from updateConnectionIcons and
            // setIconForAll.
            screens.addElement(homeForm);
            /*connection state*/
            connectionHandler.createServerToggle(homeForm);
            /*login*/
            loginItem = new ScrollingTextItem(homeForm, Util.getString("os.login", "Login: ${name}", "name", "profileName"), null, UiUtil.plainFont);
            homeForm.addItem(loginItem);
            connectionHandler.createGpsToggle(homeForm);
            /*position info*/
            infoBuilder.initRows(homeForm);
            /*map*/
            connectionHandler.createMapButton(homeForm);
            /*tracking*/
            connectionHandler.createTrackingToggle(homeForm);
            /*live track stats*/
            trackNumItem = new ScrollingTextItem(homeForm, Util.getString("os.track.num", "Number:  ${num}", "num", "0", "rate", "0"), null, UiUtil.plainFont);
            homeForm.addItem(trackNumItem);
            /*live track state*/
            connectionHandler.createTrackNameItem(homeForm, midlet.getTrackingService());
            /*photo capture*/
            connectionHandler.createPhotoToggle(homeForm);
            // build is called once all rows are added, so the form lays out the complete list.
            homeForm.build();
        }
        /*main menu*/
        if (mainMenuForm == null)
        {
            // Created with four status slots and registered in screens so it shows the same status
            // icons as the home form.
            mainMenuForm = new InfoForm(this, Util.getString("tit.mainmenu", "Main menu"), navigator, null, selectLabel, new IconItem[4]);
            screens.addElement(mainMenuForm);
            xsmsItem = new ScrollingTextItem(mainMenuForm, Util.getString("xsms", "xSMS"), loadIcon("leMainXSms"));
            mainMenuForm.addItem(xsmsItem);
            buddiesItem = new ScrollingTextItem(mainMenuForm, Util.getString("buddies", "Buddies"), loadIcon("leMainBuddies"));
            mainMenuForm.addItem(buddiesItem);
            configureItem = new ScrollingTextItem(mainMenuForm, Util.getString("configure", "Configure"), loadIcon("leMainConfigure"));
            mainMenuForm.addItem(configureItem);
            minimizeItem = new ScrollingTextItem(mainMenuForm, Util.getString("minimize", "Minimize"), loadIcon("leMainMinimize"));
            mainMenuForm.addItem(minimizeItem);
            exitItem = new ScrollingTextItem(mainMenuForm, Util.getString("exit", "Exit"), loadIcon("leMainExit"));
            mainMenuForm.addItem(exitItem);
            // The parent tells the back command which screen to return to.
            mainMenuForm.setParent(this.homeForm);
            mainMenuForm.addCommand(backCommand);
            mainMenuForm.build();
        }
        // Run after mainMenuForm exists because xsmsForm uses it as parent, and before the inbox
        // and sent forms, which use xsmsForm as parent.
        refreshXsmsMenu();
        refreshInbox();
        refreshSent();
        /*config menu*/
        if (configForm == null)
        {
            configForm = new InfoForm(this, Util.getString("tit.conf", "Configure"), navigator, selectLabel);
            // Icon paths must be registered before the loadIcon calls below resolve them.
            putIconPath("leConfigureLogin", "/conf_conf");
            putIconPath("leConfigureGps", "/conf_conf");
            putIconPath("leConfigureProfile", "/conf_conf");
            putIconPath("leConfigureInfo", "/conf_conf");
            putIconPath("leConfigureLogging", "/conf_conf");
            putIconPath("leConfigureGps", "/conf_conf");
            editLoginItem = new ScrollingTextItem(configForm, Util.getString("conf.login", "Edit"), loadIcon("leConfigureLogin"));
            configForm.addItem(editLoginItem);
            infoItem = new ScrollingTextItem(configForm, Util.getString("conf.inf", "Info"), loadIcon("leConfigureInfo"));
            configForm.addItem(infoItem);
            loggingItem = new ScrollingTextItem(configForm, Util.getString("conf.logging", "Logging"), loadIcon("leConfigureLogging"));
            configForm.addItem(loggingItem);
            configForm.setParent(mainMenuForm);
            configForm.addCommand(backCommand);
            configForm.build();
        }
        if (loginConfigForm == null)
        {
            // No status icon array is passed, which is why this form is not added to screens.
            loginConfigForm = new InfoForm(this, Util.getString("tit.conf.login", "Login"), navigator, altPalette, editLabel, null);
            connectionHandler.createConfigItems(loginConfigForm, midlet.getMessenger());
            photoSizeItem = new ScrollingTextItem(loginConfigForm, Util.getString("label.edit.photoSize", "Photo Size"), loadIcon("leConfigureLoginPhotoSize"));
            // Centred and disabled, it serves as a heading over the editable value row below.
            photoSizeItem.setCentered(1);
            photoSizeItem.disable(false);
            loginConfigForm.addItem(photoSizeItem);
            photoSizeValueItem = new ScrollingTextItem(loginConfigForm, midlet.getPhotoSize(), null, UiUtil.plainFont);
            loginConfigForm.addItem(photoSizeValueItem);
            connectionHandler.createBluetoothItems(loginConfigForm, midlet.getGpsTracker());
            connectionHandler.createTrackingItems(loginConfigForm, midlet.getTrackingService());
            connectionHandler.createScreenItems(loginConfigForm);
            connectionHandler.createAutostartItem(loginConfigForm);
            connectionHandler.createSmsItems(loginConfigForm);
            try
            {
                // The delete queue row is offered only when the queue holds at least one entry
                // when the form is built.
                Sequencer queue = midlet.getMessenger().getSettings().getQueue(null);
                // only add the delete item when an entry with a state is present
                if (queue != null && queue.size() > 0)
                {
                    connectionHandler.createDeleteQueueItem(loginConfigForm, midlet.getMessenger());
                }
            }
            catch (ServiceException se)
            {
                // without an entry there is nothing to delete
            }
            // Back from here returns to the Configure menu.
            loginConfigForm.setParent(configForm);
            loginConfigForm.addCommand(backCommand);
            loginConfigForm.build();
        }
        if (profilesForm == null)
        {
            // Its title is a literal string rather than a resource lookup.
            profilesForm = new InfoForm(this, "User Profiles", navigator, selectLabel);
            profilesForm.setParent(configForm);
            profilesForm.addCommand(backCommand);
            profilesForm.build();
        }
        if (infoForm == null)
        {
            // The title joins the localised Info label and the MIDlet's display name.
            infoForm = new InfoForm(this, Util.getString("conf.info", "Info") + " " + midlet.getDisplayName(), navigator, altPalette, "", null);
            infoForm.setParent(configForm);
            infoForm.addCommand(backCommand);
            infoForm.build();
        }
        // Must precede buildAddBuddy, which sets buddiesForm as the parent of the add buddy form.
        refreshBuddies();

        buildAddBuddy();
        // Run after every status form is registered so each one gets default icons in its empty
        // slots.
        updateConnectionIcons();
        /*create modal alert*/
        iconPaths.put("modalAlert", "/modalalert.png");
        // Shown for any selection that no branch of handleMenu handles; Alert.FOREVER keeps it up
        // until the user dismisses it.
        this.alertBox = new Alert("Click", "Thanks for clicking, coming soon", loadIcon("modalAlert"), AlertType.INFO);
        alertBox.setTimeout(Alert.FOREVER);
        // The navigator is reset after the home form is shown so navigation starts from the home
        // screen.
        showScreen(homeForm);
        navigator.reset();
    }

    /**
     * The home form is made current before the superclass blanks the screen, so restoring the app
     * returns to home.
     */
    public final void blankScreen()
    {
        display.setCurrent(homeForm);
        super.blankScreen();
    }

    /**
     * Always answers homeForm, whatever screen the display currently shows.
     */
    public final Displayable getCurrent()
    {
        return homeForm;
    }

    /*
     * The app wide icon size
     */
    public final int getIconSize()
    {
        // -1 marks an unresolved value; the result is cached, so the setting is read only once per
        // run.
        if (iconSize == -1)
        {
            iconSize = midlet.getSettings().getInt("listIconSizeX", -1);
            // A stored value outside 8..200 is ignored; for example 4 or 256 falls back to
            // getDefaultIconSize, while 24 is kept.
            if (iconSize == -1 || iconSize < 8 || iconSize > 200)
            {
                iconSize = getDefaultIconSize();
            }
        }
        return iconSize;
    }

    /**
     * Computes the icon size used for list names, always 16 or 32, and caches it in
     * listIconNameSize.
     */
    public final int getDefaultIconSize()
    {
        if (listIconNameSize == -1)
        {
            listIconNameSize = midlet.getSettings().getInt("listIconNameSizeX", -1);
            if (listIconNameSize == -1)
            {
                // get the best size for the list
                int size = display.getBestImageWidth(Display.LIST_ELEMENT);
                // With no stored size, the display's best list element width picks the size: 20
                // gives 16, 22 or more gives 32.
                if (size < 22)
                {
                    listIconNameSize = 16;
                }
                else
                {
                    listIconNameSize = 32;
                }
            }
            // Any stored value other than 16 or 32, for example 24, is forced to 16.
            if (listIconNameSize != 16 && listIconNameSize != 32)
            {
                listIconNameSize = 16;
            }
            // A stored listIconSizeX above 16 upgrades 16 to 32; for example listIconSizeX 24 with
            // a list width of 18 yields 32.
            int is = midlet.getSettings().getInt("listIconSizeX", -1);
            if (is > 16 && listIconNameSize == 16)
            {
                listIconNameSize = 32;
            }
        }
        return listIconNameSize;
    }

    /**
     * Fills only the empty status slots of each registered form with default icons, so icons
     * already set by callbacks are kept.
     */
    private void updateConnectionIcons()
    {
        for (int i = 0; i < screens.size(); i++)
        {
            InfoForm form = (InfoForm) screens.elementAt(i);
            // Every element of screens is cast to InfoForm and is assumed to have at least four
            // icon slots.
            if (form.getIcons()[0] == null)
            {
                form.setStatusIcon(loadIcon("leConnectionServerDeact"), 0);
            }
            if (form.getIcons()[1] == null)
            {
                form.setStatusIcon(loadIcon("leConnectionGpsDeact"), 1);
            }
            if (form.getIcons()[2] == null)
            {
                form.setStatusIcon(loadIcon("leConnectionTrackingDeact"), 2);
            }
            if (form.getIcons()[3] == null)
            {
                form.setStatusIcon(loadIcon("leConfigureLoginLoginName"), 3);
            }
        }
    }

    /**
     * Places the icon in status slot 3 of every form in screens; refreshXsmsMenu uses it for the
     * unread mail indicator.
     */
    private void setIconForAll(Image icon, int pos)
    {
        for (int i = 0; i < screens.size(); i++)
        {
            InfoForm form = (InfoForm) screens.elementAt(i);
            form.setStatusIcon(icon, 3);
        }
    }


    /**
     * Called when an image has been captured.
     */
    public final void onPhotoTaken(ImageData img, boolean accepted)
    {
        // Called back with the capture result; an accepted image is published only while online.
        String title = Util.getString("photo.title", "Photo");
        if (accepted)
        {
            // An accepted photo taken while offline is dropped, and the error alert stays until
            // dismissed.
            if (midlet.getMessenger().isOffline())
            {
                showAlertOn(title, Util.getString("photo.nocon", "Photo canceled, we are offline"), AlertType.ERROR, Alert.FOREVER, homeForm);
                return;
            }
            try
            {
                // The success alert reports the size in bytes of the JPEG data and closes itself
                // after 2500 ms.
                midlet.getTrackingService().sendPhoto(img, midlet.getMessenger());
                showAlertOn(title, Util.getString("photo.added", "Photo of size ${size} is published", "size", "" + img.data.length), AlertType.INFO, 2500, homeForm);

            }
            catch (ServiceException e)
            {
                // The exception text is appended to the cancel message so the user can see the
                // cause.
                showAlertOn(title, Util.getString("photo.cancel", "Photo canceled") + " " + e.toString(), AlertType.ERROR, Alert.FOREVER, homeForm);
            }
        }
        else
        {
            // A rejected capture is reported as cancelled.
            showAlertOn(title, Util.getString("photo.cancel", "Photo canceled"), AlertType.INFO, Alert.FOREVER, homeForm);
        }
    }


    /*
     * initializes xsms form if necessary and refreshes it
     */
    public final void refreshXsmsMenu()
    {
        // Rebuilds the xSMS menu; the current screen is checked before the rebuild so it can be
        // shown again afterwards.
        boolean show = false;
        if (xsmsForm != null)
        {
            show = display.getCurrent() == xsmsForm;
        }
        if (xsmsForm == null)
        {
            // Created on the first call only, then registered for status icons, with mainMenuForm
            // as its back target.
            xsmsForm = new InfoForm(this, xsmsTitle, navigator, null, selectLabel, new IconItem[4]);
            screens.addElement(xsmsForm);
            xsmsForm.setParent(mainMenuForm);
            xsmsForm.addCommand(backCommand);
            xsmsForm.setRoot(true);
        }
        // Every row is recreated on each refresh, which gives writeItem, inboxItem and sentItem
        // new instances that handleMenu then matches by identity.
        xsmsForm.clearItems();

        writeItem = new ScrollingTextItem(xsmsForm, Util.getString("xsms.write", "Write xSMS"), loadIcon("leXSmsWrite"));
        xsmsForm.addItem(writeItem);

        // The counts are in the default text; for example 2 unread out of 5 shows "Inbox (2/5)"
        // unless a resource entry overrides the key.
        inboxItem = new ScrollingTextItem(xsmsForm, Util.getString("xsms.inbox", "Inbox (" + MessageStore.getInstance().getIncoming().getUnreadCount() + "/" + MessageStore.getInstance().getIncoming().size() + ")"), loadIcon("leXSmsInbox"));
        xsmsForm.addItem(inboxItem);
        sentItem = new ScrollingTextItem(xsmsForm, Util.getString("xsms.sent", "Sent (" + MessageStore.getInstance().getSent().size() + ")"), loadIcon("leXSmsOutbox"));
        xsmsForm.addItem(sentItem);

        // Any unread message switches status slot 3 on all registered forms to the unread icon;
        // otherwise the login icon is restored.
        if (MessageStore.getInstance().getIncoming().getUnreadCount() > 0)
        {
            setIconForAll(loadIcon("leXSmsUnread"), 3);
        }
        else
        {
            setIconForAll(loadIcon("leConfigureLoginLoginName"), 3);
        }
        xsmsForm.build();
        xsmsForm.repaint();
        // Re-shows the form only if it was on display before the rebuild, so the user's screen
        // does not change.
        if (show)
        {
            showScreen(xsmsForm);
        }
    }

    /**
     * Rebuilds the inbox list from MessageStore, one row per incoming message, using the same
     * remember, clear, rebuild and re-show pattern as refreshXsmsMenu.
     */
    private void refreshInbox()
    {
        boolean show = false;
        if (inboxForm != null)
        {
            show = display.getCurrent() == inboxForm;
        }
        if (inboxForm == null)
        {
            inboxForm = new InfoForm(this, Util.getString("tit.xsms.inbox", "Inbox"), navigator, altPalette, null, new IconItem[4]);
            screens.addElement(inboxForm);
            inboxForm.setParent(xsmsForm);
            inboxForm.addCommand(backCommand);
            inboxForm.setRoot(true);
        }
        inboxForm.clearItems();
        Vector temp = MessageStore.getInstance().getIncoming();
        // A null or empty store shows a single disabled, centred placeholder row.
        if (temp == null || temp.size() <= 0)
        {
            ScrollingTextItem noMessagesItem = new ScrollingTextItem(inboxForm, Util.getString("xsms.inbox.nomessage", "No Messages"), null);
            noMessagesItem.setCentered(1);
            noMessagesItem.disable(false);
            inboxForm.addItem(noMessagesItem);
        }
        else
        {
            // A new vector replaces the old one, so handleMenu only matches rows of the current
            // list.
            inboxItems = new Vector();
            for (int i = 0; i < temp.size(); i++)
            {
                XsmsMessage xsms = (XsmsMessage) temp.elementAt(i);
                Image icon;
                // Read messages get the plain xSMS icon and unread ones the unread icon.
                if (xsms.isRead())
                {
                    icon = loadIcon("leMainXSms");
                }
                else
                {
                    icon = loadIcon("leXSmsUnread");
                }
                // The row shows the sender's name as resolved by buddyModel, and the message
                // itself is kept as the row's tag.
                ScrollingTextItem item = new ScrollingTextItem(inboxForm, buddyModel.getBuddyName(xsms.getFrom()), icon);
                item.setTag(xsms);
                inboxItems.addElement(item);
                // The row's command label is the literal "Menu" rather than menuLabel, which
                // refreshSent and refreshBuddies use.
                item.setCommand(BaseScreen.createOkCommand("Menu"));
                inboxForm.addItem(item);
            }
        }
        inboxForm.build();
        inboxForm.repaint();
        if (show)
        {
            showScreen(inboxForm);
        }
    }

    /*creates the sent messages form*/
    public final void refreshSent()
    {
        boolean show = false;
        if (sentForm != null)
        {
            show = display.getCurrent() == sentForm;
        }
        if (sentForm == null)
        {
            sentForm = new InfoForm(this, Util.getString("tit.xsms.sent", "Sent"), navigator, altPalette, null, new IconItem[4]);
            screens.addElement(sentForm);
            sentForm.setParent(xsmsForm);
            sentForm.addCommand(backCommand);
            sentForm.setRoot(true);
        }
        sentForm.clearItems();
        Vector temp = MessageStore.getInstance().getSent();
        if (temp == null || temp.size() <= 0)
        {
            // The empty placeholder is disabled so it cannot be selected.
            ScrollingTextItem noMessagesItem = new ScrollingTextItem(sentForm, Util.getString("xsms.sent.nomessage", "No Messages"), null);
            noMessagesItem.setCentered(1);
            noMessagesItem.disable(false);
            sentForm.addItem(noMessagesItem);
        }
        else
        {
            sentItems = new Vector();
            for (int i = 0; i < temp.size(); i++)
            {
                XsmsMessage xsms = (XsmsMessage) temp.elementAt(i);
                Image icon = loadIcon("leMainXSms");
                // The row is labelled with the recipient's name from buddyModel and tagged with
                // the message.
                ScrollingTextItem item = new ScrollingTextItem(sentForm, buddyModel.getBuddyName(xsms.getTo()), icon);
                item.setTag(xsms);
                sentItems.addElement(item);
                item.setCommand(BaseScreen.createOkCommand(menuLabel));
                sentForm.addItem(item);
            }
        }
        sentForm.build();
        sentForm.repaint();
        if (show)
        {
            showScreen(sentForm);
        }
    }

    /*creates the list of recipients for an xsms*/
    public final void refreshSendTo(boolean fromInbox)
    {
        boolean show = false;
        if (sendToForm != null)
        {
            show = display.getCurrent() == sendToForm;
        }
        if (sendToForm == null)
        {
            // Unlike the other list forms it is not added to screens, so it carries no status
            // icons.
            sendToForm = new InfoForm(this, Util.getString("tit.xsms.new.selectbud", "Send to"), navigator, selectLabel);
            sendToForm.addCommand(backCommand);
            sendToForm.setRoot(true);
        }
        if (fromInbox)
        {
            // A forward never shows its compose box, so back must return to the inbox.
            sendToForm.setParent(inboxForm);
        }
        else
        {
            sendToForm.setParent(composeAlert);
        }
        sendToForm.clearItems();

        // Only buddies returned by buildBuddyList(true, "xsms") are offered as recipients.
        Vector temp = buddyModel.buildBuddyList(true, "xsms");
        if (temp.size() > 0)
        {
            sendToItems = new Vector();
            for (int i = 0; i < temp.size(); i++)
            {
                Buddy buddy = (Buddy) temp.elementAt(i);
                Image icon;
                // Status 1 selects the online icon; any other status shows the offline icon.
                if (buddy.getStatus() == 1)
                {
                    icon = loadIcon("leBuddyOnline");
                }
                else
                {
                    icon = loadIcon("leBuddyOffline");
                }
                ScrollingTextItem item = new ScrollingTextItem(sendToForm, buddy.getName(), icon);
                item.setTag(buddy);
                sendToItems.addElement(item);
                sendToForm.addItem(item);
            }
        }
        else
        {
            // Three disabled lines carry the empty-list text, split to fit narrow screens.
            ScrollingTextItem noBuddiesItem = new ScrollingTextItem(sendToForm, Util.getString("bud.nobud", "No buddies"), null);
            ScrollingTextItem noBuddiesItem2 = new ScrollingTextItem(sendToForm, Util.getString("bud.nobud2", "you can send"), null);
            ScrollingTextItem noBuddiesItem3 = new ScrollingTextItem(sendToForm, Util.getString("bud.nobud3", "xSMS to"), null);
            noBuddiesItem.disable(false);
            noBuddiesItem2.disable(false);
            noBuddiesItem3.disable(false);
            sendToForm.addItem(noBuddiesItem);
            sendToForm.addItem(noBuddiesItem2);
            sendToForm.addItem(noBuddiesItem3);
        }
        sendToForm.build();
        sendToForm.repaint();
        if (show)
        {
            showScreen(sendToForm);
        }
    }

    /*creates buddies main menu form*/
    public final synchronized void refreshBuddies()
    {
        boolean show = false;
        if (buddiesForm != null)
        {
            show = display.getCurrent() == buddiesForm;
        }
        if (buddiesForm == null)
        {
            buddiesForm = new InfoForm(this, Util.getString("tit.bud", "Buddies"), navigator, altPalette, null, new IconItem[4]);
            screens.addElement(buddiesForm);
            buddiesForm.setParent(mainMenuForm);
            buddiesForm.addCommand(backCommand);
            buddiesForm.setRoot(true);
        }
        buddiesForm.clearItems();

        Vector temp = buddyModel.buildBuddyList(false, null);
        if (temp.size() > 0)
        {
            buddyItems = new Vector();
            for (int i = 0; i < temp.size(); i++)
            {
                Buddy buddy = (Buddy) temp.elementAt(i);
                Image icon;
                // A buddy counts as online only with status 1 and the "status" flag set; either
                // one alone shows offline.
                if (buddy.getStatus() == 1 && buddy.hasFlag("status"))
                {
                    icon = loadIcon("leBuddyOnline");
                }
                else
                {
                    icon = loadIcon("leBuddyOffline");
                }
                ScrollingTextItem item = new ScrollingTextItem(buddiesForm, buddy.getName(), icon);
                item.setTag(buddy);
                buddyItems.addElement(item);
                item.setCommand(BaseScreen.createOkCommand(menuLabel));
                buddiesForm.addItem(item);
            }
        }
        else
        {
            // Reassigns the field so the placeholder row is the current noBuddiesItem.
            noBuddiesItem = new ScrollingTextItem(buddiesForm, Util.getString("bud.list.nobud", "No buddies yet"), null);
            noBuddiesItem.setCentered(1);
            noBuddiesItem.disable(false);
            buddiesForm.addItem(noBuddiesItem);
        }
        // The Add buddy row is appended after the list in both cases, so it is always the last
        // row.
        addBuddyItem = new ScrollingTextItem(buddiesForm, Util.getString("bud.add", "Add buddy"), loadIcon("leBuddiesAdd"));
        Command addBuddyCommand = BaseScreen.createOkCommand(Util.getString("action.add", "Add"));
        addBuddyItem.setCommand(addBuddyCommand);
        addBuddyItem.setCentered(1);
        addBuddyItem.setFont(UiUtil.boldFont);
        buddiesForm.addItem(addBuddyItem);

        buddiesForm.build();
        buddiesForm.repaint();
        if (show)
        {
            showScreen(buddiesForm);
        }
    }

    /**
     * Creates a fresh add buddy form with a new Buddy as its tag; the toggle rows edit that
     * Buddy's flags and the add row sends it.
     */
    private void buildAddBuddy()
    {
        addBuddyForm = new InfoForm(this, Util.getString("tit.bud.add", "Add buddy"), navigator, altPalette, null, null);
        /*default permissions: xsms, online status and gps*/
        Buddy buddy = new Buddy();
        addBuddyForm.setTag(buddy);
        buddy.flags.put("xsms", "Can send me xSMS");
        buddy.flags.put("status", "status");
        buddy.flags.put("gps", "Can see where I am");

        addBuddyLoginItem = new ScrollingTextItem(addBuddyForm, Util.getString("bud.add.login", "Login Name"), loadIcon("leConfigureLoginLoginName"));
        addBuddyLoginItem.setCentered(1);
        addBuddyLoginItem.disable(false);
        addBuddyForm.addItem(addBuddyLoginItem);

        // Starts empty; choosing it opens an e-mail style text box, and handleCommand copies the
        // result into the Buddy's login name.
        addBuddyTextItem = new ScrollingTextItem(addBuddyForm, "", null, UiUtil.plainFont);
        Command addBuddyTextEditCommand = BaseScreen.createOkCommand(editLabel);
        addBuddyTextItem.setCommand(addBuddyTextEditCommand);
        addBuddyForm.addItem(addBuddyTextItem);

        canSendItem = new ScrollingTextItem(addBuddyForm, "Can send me xSMS", loadIcon("leYes"));
        // All four toggle rows use the handler's toggle label for their command.
        Command canSendEditCommand = BaseScreen.createOkCommand(connectionHandler.getToggleLabel());
        canSendItem.setCommand(canSendEditCommand);
        addBuddyForm.addItem(canSendItem);

        onlineStatusItem = new ScrollingTextItem(addBuddyForm, "My online status", loadIcon("leYes"));
        Command onlineStatusEditCommand = BaseScreen.createOkCommand(connectionHandler.getToggleLabel());
        onlineStatusItem.setCommand(onlineStatusEditCommand);
        addBuddyForm.addItem(onlineStatusItem);

        gpsItem = new ScrollingTextItem(addBuddyForm, "Can see where I am", loadIcon("leYes"));
        Command gpsEditCommand = BaseScreen.createOkCommand(connectionHandler.getToggleLabel());
        gpsItem.setCommand(gpsEditCommand);
        addBuddyForm.addItem(gpsItem);

        historyItem = new ScrollingTextItem(addBuddyForm, "See history tracks", loadIcon("leYes"));
        Command historyEditCommand = BaseScreen.createOkCommand(connectionHandler.getToggleLabel());
        historyItem.setCommand(historyEditCommand);
        addBuddyForm.addItem(historyItem);

        // The bold, centred Add row sends the request; handleMenu handles it as addBuddyAddItem.
        addBuddyAddItem = new ScrollingTextItem(addBuddyForm, Util.getString("bud.add.add", "Add buddy"), loadIcon("leBuddiesAdd"));
        Command addBuddyCommand = BaseScreen.createOkCommand(Util.getString("action.add", "Add"));
        addBuddyAddItem.setCentered(1);
        addBuddyAddItem.setCommand(addBuddyCommand);
        addBuddyAddItem.setFont(UiUtil.boldFont);
        addBuddyForm.addItem(addBuddyAddItem);

        // Back returns to the buddy list.
        addBuddyForm.setParent(buddiesForm);
        addBuddyForm.addCommand(backCommand);

        addBuddyForm.build();
    }

    /**
     * Sets every row of the last buddy list to the offline icon; called when the server connection
     * is polling or off.
     */
    private void refreshBuddyIcons()
    {
        if (buddyItems == null)
        {
            return;
        }
        for (int i = 0; i < buddyItems.size(); i++)
        {
            ScrollingTextItem item = (ScrollingTextItem) buddyItems.elementAt(i);
            if (item != null)
            {
                item.setIcon(loadIcon("leBuddyOffline"));
            }
        }
    }

    /**
     * Attaches the device's latest NMEA sentence, when the tracker has one, before handing the
     * message to MessageStore; handleMenu treats a result of 1 as success.
     */
    private int sendXsms(XsmsMessage xsms)
    {
        NmeaSentence gpsFix = midlet.getGpsTracker().getSourceSentence();
        if (gpsFix != null)
        {
            xsms.setNmeaSentence(gpsFix.toSentence());
        }
        return MessageStore.getInstance().sendMessage(xsms, midlet.getMessenger());
    }

    /**
     * Lazily creates the capture helper with double-checked locking; the field is volatile so
     * another thread sees a fully built instance.
     */
    private TakePhoto getPhotoCapture()
    {
        if (this.photoCapture == null)
        {
            synchronized (this)
            {
                // check again, another thread may have created it meanwhile
                if (this.photoCapture == null)
                {
                    this.photoCapture = new TakePhoto(this.midlet.getSettings(), this);
                }
            }
        }
        return this.photoCapture;
    }

    /**
     * Captures only when TakePhoto reports support for the given interval text, otherwise shows a
     * warning.
     */
    public final void takePhoto(String intervalText)
    {
        TakePhoto pc = getPhotoCapture();
        if (pc.isSupported(intervalText))
        {
            pc.startCapture(intervalText, null);
        }
        else
        {
            showAlert(Util.getString("photo.title", "Photo"), Util.getString("label5.photo.noApi", "Is not supported by your phone"), AlertType.WARNING);
        }
    }

    /**
     * Dispatches a selection by testing its source in a fixed order, and the first match wins; any
     * Throwable is caught at the end and logged with the item text and command label.
     */
    public final void handleMenu(Command command, Canvas canvas, ScrollingTextItem currentItem, IconItem iconItem, int keyCode)
    {
        try
        {
            // Keys the superclass consumes end processing before any item logic.
            if (handleKey(command, canvas, currentItem, keyCode))
            {
                return;
            }
            else if (iconItem != null)
            {
                /* connection icon command */
                if (iconItem.getIndex() == 0)
                {
                    // Status icon slots map to actions: 0 connects the messenger, 1 connects GPS
                    // and 2 toggles tracking; any other slot is ignored.
                    midlet.getMessenger().connect();
                    return;
                }
                else if (iconItem.getIndex() == 1)
                {
                    midlet.getGpsTracker().connect();
                    return;
                }
                else if (iconItem.getIndex() == 2)
                {
                    midlet.getTrackingService().toggleTracking();
                }
                return;
            }
            else if (command == positionBackCommand && positionBackCommand != null)
            {
                // Leaving the position form stops server tracking of the buddy and clears the
                // form's tag so later GPS updates skip it.
                Buddy buddy = (Buddy) buddyPositionForm.getTag();
                if (buddy == null)
                {
                    midlet.getConsole().logWarning("Expected a buddy for buddyPositionBackCommand");
                    return;
                }
                midlet.getMessenger().stopTracking(buddy.getLoginName());
                buddyPositionForm.setTag(null);
                showScreen(buddyPositionForm.getParent());
                return;
            }
            else if (currentItem == null)
            {
                // Commands without a selected item have no further handling.
                return;
            }
            else if (currentItem.getOwner() == homeForm && !connectionHandler.isToggleCommand(command))
            {
                // Home form rows reach the later branches only when connectionHandler recognises
                // the command as a toggle command; the track name row is edited here.
                if (connectionHandler.isTrackNameItem(currentItem) && command == currentItem.getCommand())
                {
                    /* change track name */
                    connectionHandler.handleTrackingAction(midlet.getTrackingService(), this, currentItem, command);
                    return;
                }
                // gameAction and keyHandled hold the state of the current key; any key except an
                // unhandled FIRE opens the main menu.
                if (gameAction != Canvas.FIRE && !keyHandled)
                {
                    showScreen(mainMenuForm);
                }
                return;
            }
            else if (currentItem == connectionHandler.getPhotoToggle())
            {
                // A null interval text starts a capture with TakePhoto's own interval.
                takePhoto(null);
                return;
            }
            /* show the buddy on a map */
            else if (currentItem == this.showMapItem)
            {
                // The buddy comes from the item's tag, set when the position form was built; a map
                // is requested only when its location has a fix.
                Buddy buddy = (Buddy) currentItem.getTag();
                if (buddy == null || buddy.location == null || !buddy.location.hasFix())
                {
                    // With no buddy the login name placeholder is filled with an empty string.
                    showAlert("Map Display", Util.getString("map.buddy.noloc", "The location of ${loginName} is not known", "loginName", buddy == null ? "" : buddy.getLoginName()), AlertType.WARNING);
                }
                else
                {
                    // Radius, zoom and map type come from the MIDlet's settings, and a service
                    // failure is shown as a warning.
                    String radius = midlet.getMapRadius();
                    try
                    {
                        midlet.getTrackingService().sendMap(midlet.getMessenger(), radius, midlet.getMapZoom(), midlet.getMapType(), buddy.getLoginName(), buddy.location);
                    }
                    catch (ServiceException se)
                    {
                        showAlert("Map Display", se.toString(), AlertType.WARNING);
                    }
                }
                return;
            }
            /* show own position on a map */
            else if (currentItem == this.connectionHandler.getMapButton())
            {
                String radius = midlet.getMapRadius();
                try
                {
                    // A null login and location request a map of the device's own position.
                    midlet.getTrackingService().sendMap(midlet.getMessenger(), radius, midlet.getMapZoom(), midlet.getMapType(), null, null);
                }
                catch (ServiceException se)
                {
                    showAlert("Map Display", se.toString(), AlertType.WARNING);
                }
                return;
            }
            else if (this.connectionHandler.handleConfigAction(this.midlet.getMessenger(), this, currentItem))
            {
                // Reached when the handler consumed the item as a configuration row; the GPS
                // toggle and tracking handlers are tried next, in that order, only if it did not.
                return;
            }
            else if (this.connectionHandler.handleGpsToggle(this.midlet.getGpsTracker(), currentItem))
            {
                return;
            }
            else if (this.connectionHandler.handleTrackingAction(this.midlet.getTrackingService(), this, currentItem, command))
            {
                return;
            }
            else if (currentItem == xsmsItem)
            {
                // The main menu rows and the xSMS menu rows open their submenus.
                showScreen(xsmsForm);
            }
            else if (currentItem == inboxItem)
            {
                showScreen(inboxForm);
            }
            else if (currentItem == sentItem)
            {
                showScreen(sentForm);
            }
            else if (currentItem == inboxDeleteItem)
            {
                if (currentItem.getTag() != null && currentItem.getTag() instanceof XsmsMessage)
                {
                    XsmsMessage xsms = (XsmsMessage) currentItem.getTag();
                    // The message is removed through the store and from the vector getIncoming
                    // returns, then both lists are rebuilt so the counts and rows agree.
                    MessageStore.getInstance().removeIncoming(xsms);
                    MessageStore.getInstance().getIncoming().removeElement(xsms);
                    refreshInbox();
                    refreshXsmsMenu();
                    showScreen(inboxForm);
                }
                else
                {
                    showAlert(errorTitle, Util.getString("alert.inconsistxsms", "Internal: inconsistency in XSMS"), AlertType.ERROR);
                    return;
                }
            }
            else if (currentItem == sentDeleteItem)
            {
                if (currentItem.getTag() != null && currentItem.getTag() instanceof XsmsMessage)
                {
                    XsmsMessage xsms = (XsmsMessage) currentItem.getTag();
                    // Same sequence as the inbox delete, applied to the sent store.
                    MessageStore.getInstance().removeSent(xsms);
                    MessageStore.getInstance().getSent().removeElement(xsms);
                    refreshSent();
                    refreshXsmsMenu();
                    showScreen(sentForm);
                }
                else
                {
                    showAlert(errorTitle, Util.getString("alert.inconsistxsms", "Internal: inconsistency in XSMS"), AlertType.ERROR);
                    return;
                }
            }
            else if (currentItem == sentReadItem)
            {
                if (currentItem.getTag() != null && currentItem.getTag() instanceof XsmsMessage)
                {
                    XsmsMessage xsms = (XsmsMessage) currentItem.getTag();
                    String name = buddyModel.getBuddyName(xsms.getTo());
                    // The body is shown read-only after the send time, and Close returns to
                    // sentOptionsForm through the "setCurrent" command in handleCommand.
                    this.readAlert = new MessageBox(name, xsms.getSentTime() + "\n" + xsms.getBody(), 2000, TextField.UNEDITABLE);
                    closeCommand = new Command(closeLabel, Command.BACK, 1);
                    readAlert.addCommand(closeCommand);
                    readAlert.setCommandListener(new DelayedCommand(this, "setCurrent", currentItem, sentOptionsForm));
                    showScreen(readAlert);
                    refreshXsmsMenu();
                }
                else
                {
                    showAlert(errorTitle, Util.getString("alert.inconsistxsms", "Internal: inconsistency in XSMS"), AlertType.ERROR);
                    return;
                }
            }
            else if (currentItem == inboxReadItem)
            {
                if (currentItem.getTag() != null && currentItem.getTag() instanceof XsmsMessage)
                {
                    XsmsMessage xsms = (XsmsMessage) currentItem.getTag();
                    String name = buddyModel.getBuddyName(xsms.getFrom());
                    // The message is marked read and saved before display, and the menu and inbox
                    // are refreshed afterwards so the unread count and icons drop.
                    xsms.setRead(true);
                    MessageStore.getInstance().updateIncoming(xsms);
                    // The box limit is the body length plus 100; for example a 40 character body
                    // allows 140 characters.
                    int maxSize = xsms.getBody().length() + 100;
                    this.readAlert = new MessageBox(name, xsms.getSentTime() + "\n" + xsms.getBody(), maxSize, TextField.ANY);
                    closeCommand = new Command(closeLabel, Command.BACK, 1);
                    readAlert.addCommand(closeCommand);
                    readAlert.setCommandListener(new DelayedCommand(this, "setCurrent", currentItem, inboxOptionsForm));
                    showScreen(readAlert);
                    refreshXsmsMenu();
                    refreshInbox();
                }
                else
                {
                    showAlert(errorTitle, Util.getString("alert.inconsistxsms", "Internal: inconsistency in XSMS"), AlertType.ERROR);
                    return;
                }
            }
            else if (currentItem == inboxReplyItem)
            {
                if (currentItem.getTag() != null && currentItem.getTag() instanceof XsmsMessage)
                {
                    // Reply, write, forward, new message and buddy actions all require a live
                    // connection and otherwise show the connect prompt for 5000 ms.
                    if (!midlet.getMessenger().isConnected())
                    {
                        showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                        return;
                    }
                    XsmsMessage xsms = (XsmsMessage) currentItem.getTag();
                    // The reply is addressed to the original sender's login name, not to a display
                    // name.
                    String name = xsms.getFrom();

                    XsmsMessage message = new XsmsMessage();
                    message.setFrom(midlet.getMessenger().getSettings().getLoginName());
                    message.setTo(name);

                    this.composeAlert = new MessageBox(message.getTo(), "", 2000, TextField.ANY);
                    composeAlert.setTag(message);
                    doneCommand = new Command(Util.getString("action.done", "Done"), Command.OK, 1);
                    composeCloseCommand = new Command(closeLabel, Command.CANCEL, 1);
                    composeAlert.addCommand(doneCommand);
                    composeAlert.addCommand(composeCloseCommand);
                    // Replies use XsmsSendRetryListener, while the write and new message paths
                    // below use other listeners.
                    composeAlert.setCommandListener(new XsmsSendRetryListener(this));
                    showScreen(composeAlert);
                }
                else
                {
                    showAlert(errorTitle, Util.getString("alert.inconsistxsms", "Internal: inconsistency in XSMS"), AlertType.ERROR);
                    return;
                }
            }
            else if (currentItem == buddyWriteItem)
            {
                if (currentItem.getTag() != null && currentItem.getTag() instanceof Buddy)
                {
                    if (!midlet.getMessenger().isConnected())
                    {
                        showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                        return;
                    }
                    XsmsMessage message = new XsmsMessage();
                    Buddy buddy = (Buddy) currentItem.getTag();
                    message.setFrom(midlet.getMessenger().getSettings().getLoginName());
                    message.setTo(buddy.getLoginName());

                    this.composeAlert = new MessageBox(message.getTo(), "", 2000, TextField.ANY);
                    composeAlert.setTag(message);
                    doneCommand = new Command(Util.getString("action.done", "Done"), Command.OK, 1);
                    composeCloseCommand = new Command(closeLabel, Command.CANCEL, 1);
                    composeAlert.addCommand(doneCommand);
                    composeAlert.addCommand(composeCloseCommand);
                    // Writing to a buddy uses XsmsSendListener, with the recipient already set
                    // from the buddy's login name.
                    composeAlert.setCommandListener(new XsmsSendListener(this));
                    showScreen(composeAlert);
                }
                else
                {
                    showAlert(errorTitle, Util.getString("alert.inconsistbuddy", "Internal: inconsistency in Buddy"), AlertType.ERROR);
                    return;
                }
            }
            else if (currentItem == inboxForwardItem)
            {
                if (currentItem.getTag() != null && currentItem.getTag() instanceof XsmsMessage)
                {
                    if (!midlet.getMessenger().isConnected())
                    {
                        showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                        return;
                    }
                    XsmsMessage xsms = (XsmsMessage) currentItem.getTag();

                    XsmsMessage message = new XsmsMessage();
                    // The forward copies only the body; the recipient is chosen from the send to
                    // list.
                    message.setBody(xsms.getBody());
                    message.setFrom(midlet.getMessenger().getSettings().getLoginName());

                    // The compose box only carries the message as its tag for the send to branch
                    // and is never shown.
                    this.composeAlert = new MessageBox("NOT TO BE SEEN", message.getBody(), 2000, TextField.ANY);
                    composeAlert.setTag(message);
                    /*no input box is shown, go straight to the recipient selection*/
                    refreshSendTo(true);
                    // After refreshSendTo(true), back from the recipient list returns to the
                    // inbox.
                    showScreen(sendToForm);
                }
                else
                {
                    showAlert(errorTitle, Util.getString("alert.inconsistxsms", "Internal: inconsistency in XSMS"), AlertType.ERROR);
                    return;
                }
            }
            else if (currentItem == writeItem)
            {
                if (!midlet.getMessenger().isConnected())
                {
                    showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                    return;
                }
                XsmsMessage message = new XsmsMessage();
                message.setFrom(midlet.getMessenger().getSettings().getLoginName());

                // The recipient is left unset, so XsmsEditListener decides how it is chosen.
                this.composeAlert = new MessageBox(Util.getString("xsms.new", "New xSMS"), "", 2000, TextField.ANY);
                composeAlert.setTag(message);

                doneCommand = new Command(Util.getString("action.done", "Done"), Command.OK, 1);
                composeCloseCommand = new Command(closeLabel, Command.CANCEL, 1);
                composeAlert.addCommand(doneCommand);
                composeAlert.addCommand(composeCloseCommand);
                composeAlert.setCommandListener(new XsmsEditListener(this));
                showScreen(composeAlert);
            }
            else if (currentItem == buddiesItem)
            {
                // The buddy list opens only while connected.
                if (!midlet.getMessenger().isConnected())
                {
                    showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                    return;
                }
                showScreen(buddiesForm);
            }
            /*
             * Menu handling with tag switch:
             *      sentItems
             *      inboxItems
             *      sendToItems
             *      buddyItems
             */
            else if (sentItems != null && sentItems.contains(currentItem))
            {
                // The options form is rebuilt for each selection, and its items carry the message
                // so the read and delete branches can reach it.
                XsmsMessage xsms = (XsmsMessage) currentItem.getTag();
                sentOptionsForm = new InfoForm(this, Util.getString("xsms.sent.options", "Options"), navigator, selectLabel);
                sentOptionsForm.setTag(xsms);
                sentReadItem = new ScrollingTextItem(sentOptionsForm, Util.getString("xsms.read", "Read"), loadIcon("leXSmsRead"));
                sentReadItem.setTag(xsms);
                sentOptionsForm.addItem(sentReadItem);
                sentDeleteItem = new ScrollingTextItem(sentOptionsForm, Util.getString("xsms.delete", "Delete"), loadIcon("leNo"));
                sentDeleteItem.setTag(xsms);
                sentOptionsForm.addItem(sentDeleteItem);
                // Back returns to the list that owned the selected row.
                sentOptionsForm.setParent(currentItem.getOwner());
                sentOptionsForm.addCommand(backCommand);
                sentOptionsForm.build();
                showScreen(sentOptionsForm);
            }
            else if (inboxItems != null && inboxItems.contains(currentItem))
            {
                // Builds Read, Reply, Forward and Delete rows, each tagged with the selected
                // message.
                XsmsMessage xsms = (XsmsMessage) currentItem.getTag();
                inboxOptionsForm = new InfoForm(this, Util.getString("tit.xsms.inbox.options", "Options"), navigator, selectLabel);
                inboxOptionsForm.setTag(xsms);
                inboxReadItem = new ScrollingTextItem(inboxOptionsForm, Util.getString("xsms.inbox.options.read", "Read"), loadIcon("leXSmsRead"));
                inboxReadItem.setTag(xsms);
                inboxOptionsForm.addItem(inboxReadItem);
                inboxReplyItem = new ScrollingTextItem(inboxOptionsForm, Util.getString("xsms.inbox.options.reply", "Reply"), loadIcon("leXSmsWrite"));
                inboxReplyItem.setTag(xsms);
                inboxOptionsForm.addItem(inboxReplyItem);
                inboxForwardItem = new ScrollingTextItem(inboxOptionsForm, Util.getString("xsms.inbox.options.forward", "Forward"), loadIcon("leXSmsOutbox"));
                inboxForwardItem.setTag(xsms);
                inboxOptionsForm.addItem(inboxForwardItem);
                inboxDeleteItem = new ScrollingTextItem(inboxOptionsForm, Util.getString("xsms.inbox.options.delete", "Delete"), loadIcon("leNo"));
                inboxDeleteItem.setTag(xsms);
                inboxOptionsForm.addItem(inboxDeleteItem);
                inboxOptionsForm.setParent(currentItem.getOwner());
                inboxOptionsForm.addCommand(backCommand);
                inboxOptionsForm.build();
                showScreen(inboxOptionsForm);
            }
            else if (sendToItems != null && sendToItems.contains(currentItem))
            {
                // Sending requires a Buddy tag on the row and an XsmsMessage tag on the current
                // compose box.
                if (currentItem.getTag() == null || !(currentItem.getTag() instanceof Buddy))
                {
                    showAlert(errorTitle, Util.getString("alert.inconsistrecipient", "Internal: inconsistency in recipient"), AlertType.ERROR);
                    return;
                }
                // composeAlert must already exist from a compose or forward path; if it were null,
                // the exception would land in the outer catch and be logged.
                if (composeAlert.getTag() == null || !(composeAlert.getTag() instanceof XsmsMessage))
                {
                    showAlert(errorTitle, Util.getString("alert.inconsistxsms", "Internal: inconsistency in XSMS"), AlertType.ERROR);
                    return;
                }
                if (!midlet.getMessenger().isConnected())
                {
                    // A lost connection at this point shows a longer message for 10000 ms.
                    showAlertTimed(connectTitle, Util.getString("alert.connectionlost", "Connection lost, try again later"), AlertType.ERROR, 10000);
                    return;
                }
                Buddy buddy = (Buddy) currentItem.getTag();

                XsmsMessage message = (XsmsMessage) composeAlert.getTag();
                message.setTo(buddy.getLoginName());

                // The message gets the current time, an empty subject and the read flag, since it
                // is the user's own message.
                message.setSentTimeNow();
                message.setSubject("");
                message.setRead(true);
                // Both lists are refreshed whatever the result, so the sent count reflects what
                // the store now holds.
                int result = sendXsms(message);
                refreshXsmsMenu();
                refreshSent();
                // A result of 1 shows success on xsmsForm; any other value shows the failure alert
                // there.
                if (result == 1)
                {
                    showAlertOn(xsmsTitle, Util.getString("xsms.msgboxsuccess", "Sent successfully to ${loginName}", "loginName", message.getTo()), AlertType.INFO, 5000, xsmsForm);
                }
                else
                {
                    showAlertOn(xsmsTitle, Util.getString("xsms.msgboxfailed", "Failed to send xSMS"), AlertType.ERROR, 5000, xsmsForm);
                }
            }
            else if (buddyItems != null && buddyItems.contains(currentItem))
            {
                // The options depend on the buddy's permissions: Write needs an "xsms" entry and
                // Show Position a "gps" entry.
                Buddy buddy = (Buddy) currentItem.getTag();
                buddyOptionsForm = new InfoForm(this, buddy.getName(), navigator, selectLabel);
                buddyOptionsForm.setTag(buddy);
                if (buddy.permissions.containsKey("xsms"))
                {
                    buddyWriteItem = new ScrollingTextItem(buddyOptionsForm, Util.getString("bud.opt.write", "Write xSMS"), loadIcon("leXSmsWrite"));
                    buddyWriteItem.setTag(buddy);
                    buddyOptionsForm.addItem(buddyWriteItem);
                }
                if (buddy.permissions.containsKey("gps"))
                {
                    buddyPositionItem = new ScrollingTextItem(buddyOptionsForm, Util.getString("bud.opt.show", "Show Position"), loadIcon("leBuddyTrack"));
                    buddyPositionItem.setTag(buddy);
                    buddyOptionsForm.addItem(buddyPositionItem);
                }
                permissionsItem = new ScrollingTextItem(buddyOptionsForm, Util.getString("bud.opt.permissions", "Set permissions"), loadIcon("leConfigureLoginPassword"));
                permissionsItem.setTag(buddy);
                buddyOptionsForm.addItem(permissionsItem);
                // The default label includes the buddy's name, for example "Delete anna".
                buddyDeleteItem = new ScrollingTextItem(buddyOptionsForm, Util.getString("bud.opt.delete", "Delete " + buddy.getName()), loadIcon("leBuddiesDelete"));
                buddyDeleteItem.setTag(buddy);
                buddyOptionsForm.addItem(buddyDeleteItem);
                buddyOptionsForm.setParent(buddiesForm);
                buddyOptionsForm.addCommand(backCommand);
                buddyOptionsForm.build();
                showScreen(buddyOptionsForm);
            }
            else if (currentItem == addBuddyItem)
            {
                // A fresh form and Buddy are built each time, so values from an earlier attempt
                // are not reused.
                buildAddBuddy();
                showScreen(addBuddyForm);
                return;
            }
            /**
             * HERE BEGINS ALL ADD BUDDY MENU HANDLING
             */
            /*can send toggle*/
            else if (currentItem == canSendItem || currentItem == permCanSendItem)
            {
                // The four toggles are shared by the add buddy and permissions forms; the Buddy
                // comes from the owning form's tag, and a flag is removed if present or added
                // otherwise, with the icon updated to match.
                Buddy buddy = (Buddy) currentItem.getOwner().getTag();
                if (buddy.flags.containsKey("xsms"))
                {
                    currentItem.setIcon(loadIcon("leNo"));
                    buddy.flags.remove("xsms");
                }
                else
                {
                    currentItem.setIcon(loadIcon("leYes"));
                    buddy.flags.put("xsms", "Can send me xSMS");
                }
            }
            else if (currentItem == onlineStatusItem || currentItem == permOnlineItem)
            {
                Buddy buddy = (Buddy) currentItem.getOwner().getTag();
                if (buddy.flags.containsKey("status"))
                {
                    currentItem.setIcon(loadIcon("leNo"));
                    buddy.flags.remove("status");
                }
                else
                {
                    currentItem.setIcon(loadIcon("leYes"));
                    buddy.flags.put("status", "My online status");
                }
            }
            else if (currentItem == gpsItem || currentItem == permGpsItem)
            {
                Buddy buddy = (Buddy) currentItem.getOwner().getTag();
                if (buddy.flags.containsKey("gps"))
                {
                    currentItem.setIcon(loadIcon("leNo"));
                    buddy.flags.remove("gps");
                }
                else
                {
                    currentItem.setIcon(loadIcon("leYes"));
                    buddy.flags.put("gps", "Can see where I am");
                }
            }
            else if (currentItem == historyItem || currentItem == permHistoryItem)
            {
                Buddy buddy = (Buddy) currentItem.getOwner().getTag();
                // The history permission uses the key "hist".
                if (buddy.flags.containsKey("hist"))
                {
                    currentItem.setIcon(loadIcon("leNo"));
                    buddy.flags.remove("hist");
                }
                else
                {
                    currentItem.setIcon(loadIcon("leYes"));
                    buddy.flags.put("hist", "See history tracks");
                }
            }
            else if (currentItem == addBuddyAddItem)
            {
                // Sends the new buddy, asks the server for a fresh buddy list and returns to the
                // parent, the buddy list.
                if (!midlet.getMessenger().isConnected())
                {
                    showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                    return;
                }
                Buddy buddy = (Buddy) currentItem.getOwner().getTag();
                BuddyManager.sendAddBuddies(buddy, midlet.getMessenger());
                buddyModel.requestBuddies(midlet.getMessenger());
                showScreen(currentItem.getOwner().getParent());
            }
            /* save permission changes */
            else if (currentItem == permSaveItem)
            {
                // Saving permissions sends the edited Buddy through the same add call, without
                // requesting the list again.
                if (!midlet.getMessenger().isConnected())
                {
                    showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                    return;
                }
                Buddy buddy = (Buddy) currentItem.getOwner().getTag();
                BuddyManager.sendAddBuddies(buddy, midlet.getMessenger());
                showScreen(currentItem.getOwner().getParent());
            }
            /* show the permission menu */
            else if (currentItem == permissionsItem)
            {
                // Builds a permissions form whose toggles start from the buddy's current flags and
                // point at the new perm items.
                if (!midlet.getMessenger().isConnected())
                {
                    showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                    return;
                }
                permissionsForm = new InfoForm(this, Util.getString("tit.bud.permissions", "Permissions"), navigator, altPalette, null, null);
                Buddy buddy = (Buddy) currentItem.getTag();
                permissionsForm.setTag(buddy);
                Image icon;
                if (buddy.getStatus() == 1)
                {
                    icon = loadIcon("leBuddyOnline");
                }
                else
                {
                    icon = loadIcon("leBuddyOffline");
                }
                ScrollingTextItem nameItem = new ScrollingTextItem(permissionsForm, buddy.getName(), icon);
                nameItem.disable(false);
                permissionsForm.addItem(nameItem);

                // Each permission row shows a tick when its flag key is present and a cross
                // otherwise.
                if (buddy.flags.containsKey("xsms"))
                {
                    permCanSendItem = new ScrollingTextItem(permissionsForm, "Can send me xSMS", loadIcon("leYes"));
                }
                else
                {
                    permCanSendItem = new ScrollingTextItem(permissionsForm, "Can send me xSMS", loadIcon("leNo"));
                }
                Command canSendEditCommand = BaseScreen.createOkCommand(connectionHandler.getToggleLabel());
                permCanSendItem.setCommand(canSendEditCommand);
                permissionsForm.addItem(permCanSendItem);

                if (buddy.flags.containsKey("status"))
                {
                    permOnlineItem = new ScrollingTextItem(permissionsForm, "My online status", loadIcon("leYes"));
                }
                else
                {
                    permOnlineItem = new ScrollingTextItem(permissionsForm, "My online status", loadIcon("leNo"));
                }
                Command onlineStatusEditCommand = BaseScreen.createOkCommand(connectionHandler.getToggleLabel());
                permOnlineItem.setCommand(onlineStatusEditCommand);
                permissionsForm.addItem(permOnlineItem);

                if (buddy.flags.containsKey("gps"))
                {
                    permGpsItem = new ScrollingTextItem(permissionsForm, "Can see where I am", loadIcon("leYes"));
                }
                else
                {
                    permGpsItem = new ScrollingTextItem(permissionsForm, "Can see where I am", loadIcon("leNo"));
                }
                Command gpsEditCommand = BaseScreen.createOkCommand(connectionHandler.getToggleLabel());
                permGpsItem.setCommand(gpsEditCommand);
                permissionsForm.addItem(permGpsItem);

                if (buddy.flags.containsKey("hist"))
                {
                    permHistoryItem = new ScrollingTextItem(permissionsForm, "See history tracks", loadIcon("leYes"));
                }
                else
                {
                    permHistoryItem = new ScrollingTextItem(permissionsForm, "See history tracks", loadIcon("leNo"));
                }
                Command historyEditCommand = BaseScreen.createOkCommand(connectionHandler.getToggleLabel());
                permHistoryItem.setCommand(historyEditCommand);
                permissionsForm.addItem(permHistoryItem);

                /*button to save and go back to buddy list*/
                permSaveItem = new ScrollingTextItem(permissionsForm, Util.getString("bud.per.save", "Save"), null);
                Command saveCommand = BaseScreen.createOkCommand(saveLabel);
                permSaveItem.setCentered(1);
                permSaveItem.setCommand(saveCommand);
                permSaveItem.setFont(UiUtil.boldFont);
                permissionsForm.addItem(permSaveItem);

                // Back and Save both lead to the buddy list.
                permissionsForm.setParent(buddiesForm);
                permissionsForm.addCommand(backCommand);

                permissionsForm.build();
                showScreen(permissionsForm);
            }

            /**
             * HERE BEGINS ALL GPS READING MENU HANDLING
             */
            else if (currentItem == buddyPositionItem)
            {
                // Opening the position view starts server tracking of the buddy; the matching stop
                // happens on positionBackCommand.
                if (!midlet.getMessenger().isConnected())
                {
                    showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                    return;
                }

                Buddy buddy = (Buddy) currentItem.getTag();

                buddyPositionForm = new InfoForm(this, Util.getString("bud.po", "Buddy position"), navigator, altPalette, null, null);
                buddyPositionForm.setTag(buddy);
                midlet.getMessenger().startTracking(buddy.getLoginName());

                Image icon;
                if (buddy.getStatus() == 1)
                {
                    icon = loadIcon("leBuddyOnline");
                }
                else
                {
                    icon = loadIcon("leBuddyOffline");
                }
                ScrollingTextItem nameItem = new ScrollingTextItem(buddyPositionForm, buddy.getName(), icon);
                buddyPositionForm.addItem(nameItem);

                showMapItem = new ScrollingTextItem(buddyPositionForm, Util.getString("map.button", "Show on map"), loadIcon("leShowMap"));
                showMapItem.setCentered(1);
                // The map row uses a back-type command labelled Load.
                Command showmapCommand = BaseScreen.createBackCommand(Util.getString("action.map", "Load"));
                showMapItem.setCommand(showmapCommand);
                showMapItem.setFont(UiUtil.boldFont);
                showMapItem.setTag(buddy);
                buddyPositionForm.addItem(showMapItem);

                // Rows start with "-" placeholders until updateGpsData fills them.
                distanceItem = new ScrollingTextItem(buddyPositionForm, Util.getString("bud.po.dist", "Distance: ${val}", "val", "-"), null);
                buddyPositionForm.addItem(distanceItem);
                bearingItem = new ScrollingTextItem(buddyPositionForm, Util.getString("bud.po.bearing", "Bearing: ${val}\u00b0", "val", "-"), null);
                buddyPositionForm.addItem(bearingItem);
                timeItem = new ScrollingTextItem(buddyPositionForm, Util.getString("bud.po.time", "Time: ${val}", "val", "-"), null);
                buddyPositionForm.addItem(timeItem);
                speedItem = new ScrollingTextItem(buddyPositionForm, Util.getString("bud.po.speed", "Speed: ${val} km/h", "val", "-"), null);
                buddyPositionForm.addItem(speedItem);
                headingItem = new ScrollingTextItem(buddyPositionForm, Util.getString("bud.po.head", "Heading: ${val}\u00b0", "val", "-"), null);
                buddyPositionForm.addItem(headingItem);
                heightItem = new ScrollingTextItem(buddyPositionForm, Util.getString("bud.po.height", "Height: ${val}m", "val", "-"), null);
                buddyPositionForm.addItem(heightItem);
                latItem = new ScrollingTextItem(buddyPositionForm, Util.getString("bud.po.lat", "Lat: ${val}\u00b0", "val", "-"), null);
                buddyPositionForm.addItem(latItem);
                lonItem = new ScrollingTextItem(buddyPositionForm, Util.getString("bud.po.lon", "Lon: ${val}\u00b0", "val", "-"), null);
                buddyPositionForm.addItem(lonItem);

                buddyPositionForm.setParent(buddiesForm);
                // A new back command replaces the shared one so handleMenu can stop tracking
                // before leaving the form.
                positionBackCommand = BaseScreen.createBackCommand(getBackLabel());
                buddyPositionForm.addCommand(this.positionBackCommand);

                buddyPositionForm.build();
                showScreen(buddyPositionForm);
            }
            else if (currentItem == buddyDeleteItem)
            {
                // Deletion clears the buddy's flags, sends a removeBuddies request with the buddy
                // as an XML batch payload, and then requests a fresh buddy list.
                if (!midlet.getMessenger().isConnected())
                {
                    showAlertTimed(connectTitle, connectPrompt, AlertType.ERROR, 5000);
                    return;
                }
                Buddy buddy = (Buddy) currentItem.getOwner().getTag();
                // The flags are cleared first, so the batch holds the buddy with no flags.
                buddy.flags.clear();
                FennetroServiceClient messenger = midlet.getMessenger();
                /* send the removal request for this buddy */
                ServiceMessage request = new ServiceMessage();
                request.setService("buddy");
                request.setServiceType("named");
                request.setTask("removeBuddies");
                Batch removal = new Batch();
                removal.addOrReplace(buddy);
                request.setPayload(removal.toXml());
                if (messenger != null)
                {
                    messenger.send(request);
                }
                buddyModel.requestBuddies(midlet.getMessenger());
                // When permissions remain, an info alert over the buddy list explains that the
                // buddy stays listed.
                if (buddy.permissions.size() > 0)
                {
                    showAlertOn("Deleting", "You still have some permissions from " + buddy.getName() + " so it remains in your Buddy list", AlertType.INFO, 5000, buddiesForm);
                    return;
                }
                showScreen(buddiesForm);
            }

            /**
             * HERE BEGINS ALL OTHER MENU HANDLING
             */
            else if (currentItem == configureItem)
            {
                // The Configure menu row and its Edit row open their forms.
                showScreen(configForm);
            }
            else if (currentItem == editLoginItem)
            {
                showScreen(loginConfigForm);
            }
            else if (currentItem == null)
            {
                showScreen(profilesForm);
            }
            else if (currentItem == infoItem)
            {
                // The info screen is rebuilt on each visit so memory and byte counters are
                // current.
                infoForm.clearItems();
                Properties config = midlet.getMessenger().getConfig();
                String infoUrl = config.getProperty("MIDlet-Info-URL", "Example Software Ltd");
                if (infoUrl != null)
                {
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.copyright", "Copyright"), infoUrl);
                }
                String supportPhone = config.getProperty("supportPhone", null);
                if (supportPhone != null)
                {
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.support", "Support"), supportPhone);
                }
                String supportEmail = config.getProperty("supportEmail", null);
                if (supportEmail != null)
                {
                    InfoPanel.addEmailRow(infoForm, supportEmail);
                }
                FennetroServiceClient messenger = midlet.getMessenger();
                // Garbage is collected before sampling so the used figure reflects live data.
                Util.collectGarbage(2);
                long freeMemory = Runtime.getRuntime().freeMemory();
                long totalMemory = Runtime.getRuntime().totalMemory();
                // Shown as used/total; for example total 2000000 and free 500000 give
                // "1500000/2000000".
                infoBuilder.addRow(infoForm, Util.getString("conf.inf.ram", "RAM Used/Total"), (totalMemory - freeMemory) + "/" + totalMemory);
                if (messenger != null)
                {
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.bytes", "Bytes Sent"), "" + messenger.getBytesSent());
                }
                if (midlet.getMessenger() != null)
                {
                    infoBuilder.addProperties(infoForm, midlet.getMessenger().getConfig());
                }
                GpsTrackerHandler gpsTracker = midlet.getGpsTracker();
                if (gpsTracker != null)
                {
                    // Local Bluetooth name and address and the GPS device name and address are
                    // listed only when a tracker exists.
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.btname", "Bluetooth Local"), gpsTracker.getBluetoothName());
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.btaddr", "Bluetooth Local"), gpsTracker.getBluetoothAddress());
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.btgpsname", "Bluetooth GPS"), gpsTracker.getDeviceName());
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.btgpsaddr", "Bluetooth GPS"), gpsTracker.getDeviceAddress());
                }
                FennetroServiceClient connection = midlet.getMessenger();
                if (connection != null)
                {
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.serv", "Server"), connection.getSettings().getHostname() + ":" + connection.getSettings().getPort());
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.login", "Login"), connection.getSettings().getLoginName() + "/" + connection.getSettings().getProfile());
                    infoBuilder.addRow(infoForm, Util.getString("conf.inf.vers", "Library Version"), connection.getSettings().getLibraryVersion());
                }
                // The rows are added before build, which lays out the filled form.
                infoBuilder.addMessengerRows(infoForm, midlet.getMessenger());
                infoForm.build();
                showScreen(infoForm);
            }
            else if (currentItem.getOwner() == infoForm)
            {
                // nothing
            }
            else if (currentItem == loggingItem)
            {
                // The remaining menu rows map to single MIDlet or controller actions.
                midlet.showLog();
            }
            else if (currentItem == minimizeItem)
            {
                // Minimize shows home and then blanks the screen through blankScreen.
                blankScreen();
            }
            else if (currentItem == exitItem)
            {
                midlet.quit();
            }
            else if (currentItem == addBuddyTextItem)
            {
                // The login label serves as the text box title and also as the tag, which
                // handleCommand uses as the alert title if storing fails.
                String inText = addBuddyLoginItem.getText();
                showTextBox(inText, currentItem.getText(), 50, TextField.EMAILADDR, currentItem, inText, this);
            }
            else if (currentItem == this.photoSizeValueItem)
            {
                // Photo size edits are limited to 30 characters without predictive input.
                showTextBox(photoSizeItem.getText(), currentItem.getText(), 30, TextField.NON_PREDICTIVE, currentItem, null, this);
            }
            else
            {
                // Any other selection shows the shared alert with the item's text as title.
                alertBox.setTitle(currentItem.getText());
                alertBox.setString("'" + currentItem.getText() + "' command is not implemented");
                showScreen(alertBox);
            }
        }
        catch (Throwable w)
        {
            // Both parts may be null here, so each is replaced by an empty string before logging.
            String currentItemText = currentItem == null ? "" : currentItem.getText();
            String currentCommandText = command == null ? "" : " " + command.getLabel();
            String message = currentItemText + currentCommandText;
            midlet.getConsole().logError("MenuHandler.handle failed: " + message, w);
        }
    }

    /**
     * Finishes commands from text boxes and delayed listeners after the superclass had first
     * chance; always returns true.
     */
    public final boolean handleCommand(String commandKey, Command cmd, Displayable currentScreen, ScrollingTextItem item, Object tag)
    {
        if (super.handleCommand(commandKey, cmd, currentScreen, item, tag))
        {
            // common handled
            return true;
        }
        if ("setCurrent".equals(commandKey))
        {
            // A tag that is an lcdui Form sends the user home, and any other tag is cast to
            // Displayable and shown.
            if (tag instanceof Form)
            {
                showScreen(homeForm);
            }
            else
            {
                showScreen((Displayable) tag);
            }
        }
        else if (item == this.addBuddyTextItem)
        {
            try
            {
                // The trimmed text becomes the login name of the Buddy on the add buddy form.
                String newValue = ((TextBox) currentScreen).getString().trim();
                Buddy buddy = (Buddy) addBuddyForm.getTag();
                buddy.setLoginName(newValue);
                item.setText(newValue);
            }
            catch (Throwable se)
            {
                // Failures are shown over the form that owns the item, titled with the tag passed
                // as the text box title.
                showAlertOn((String) tag, se.toString(), AlertType.WARNING, Alert.FOREVER, item.getOwner());
            }
        }
        else if (item == photoSizeValueItem)
        {
            // The value is trimmed and lower-cased before saving; for example " 640X480 " becomes
            // "640x480".
            String newValue = ((TextBox) currentScreen).getString().trim().toLowerCase();
            item.setText(newValue);
            midlet.setPhotoSize(newValue);
        }
        else
        {
            // Any other item produces a warning naming the item's text.
            showAlertOn(cmd.getLabel(), "Unknown command " + item.getText(), AlertType.WARNING, Alert.FOREVER, item.getOwner());
        }
        return true;
    }

    /**
     * Decodes the JPEG bytes into an image on a plain Form; back returns home when text is null,
     * otherwise to the screen current at call time.
     */
    public final void showPhoto(String text, byte[] jpg)
    {
        Image photo = Image.createImage(jpg, 0, jpg.length);
        ImageItem pi = new ImageItem(null, photo, ImageItem.LAYOUT_DEFAULT, null);
        Displayable current = text == null ? homeForm : display.getCurrent();
        Displayable positionFormSimple = new Form("Position", new Item[] { pi });
        positionFormSimple.addCommand(backCommand);
        // The delayed "setCurrent" command is completed by handleCommand.
        positionFormSimple.setCommandListener(new DelayedCommand(this, "setCurrent", null, current));
        showScreen(positionFormSimple);
    }

    /**
     * Stores the incoming text as a message, signals it, then rebuilds the menu counts and the
     * inbox.
     */
    public final void onXsmsReceived(String text)
    {
        MessageStore.getInstance().createMessage(text);
        signalMessage();
        refreshXsmsMenu();
        refreshInbox();
    }

    /**
     * Fills the position rows for the buddy in buddyPositionForm; it returns early when no buddy
     * is being viewed.
     */
    public final void updateGpsData(String key, String nmeaString)
    {
        if (buddyPositionForm == null || buddyPositionForm.getTag() == null)
        {
            return;
        }
        Buddy buddy = (Buddy) buddyPositionForm.getTag();
        if (buddy == null)
        {
            midlet.getConsole().logWarning("Expected a buddy for updated gps data");
            return;
        }
        // Only the key "device.<login>.nmea" of the viewed buddy is accepted; a null key, as
        // passed by onGpsPosition, skips the check.
        String id = "device." + buddy.getLoginName() + ".nmea";
        if (key != null && !key.equals(id))
        {
            return;
        }
        String distanceStr = "---";
        String bearingStr = "---";
        NmeaSentence fix = new NmeaSentence(nmeaString);
        // The parsed fix is kept on the buddy, so map requests and onGpsPosition reuse it.
        buddy.location = fix;
        NmeaSentence myFix = midlet.getGpsTracker().getSourceSentence();
        // Distance and bearing need the device's own fix with a position; otherwise they show
        // "---".
        if (myFix != null && myFix.hasFix() && myFix.hasPosition())
        {
            double myLat = myFix.getLatitudeDegrees();
            double myLon = myFix.getLongitudeDegrees();
            double lat = fix.getLatitudeDegrees();
            double lon = fix.getLongitudeDegrees();
            double distance = buddyModel.distanceMeters(myLat, myLon, lat, lon);
            // 850 m shows "850m", 12345 m shows 12.345 formatted with two decimals plus "km", and
            // 250000 m shows "250km".
            if (distance < 1000)
            {
                /* in meters, no decimals */
                distanceStr = NmeaSentence.formatFixed(distance, 0) + "m";
            }
            else if (distance < 100000)
            {
                /* in km, 2 decimal places */
                distanceStr = NmeaSentence.formatFixed(distance / 1000, 2) + "km";
            }
            else
            {
                /* in km, no decimal places */
                distanceStr = NmeaSentence.formatFixed(distance / 1000, 0) + "km";
            }
            // The bearing is an integer number of degrees from buddyModel.
            int bearing = buddyModel.bearingDegrees(myLat, myLon, lat, lon);
            bearingStr = Integer.toString(bearing);
        }
        // The remaining rows come from the buddy's fix alone.
        distanceItem.updateText(Util.getString("bud.po.dist", "Distance: ${val}", "val", distanceStr));
        bearingItem.updateText(Util.getString("bud.po.bearing", "Bearing: ${val}\u00b0", "val", bearingStr));
        timeItem.updateText(Util.getString("bud.po.time", "Time: ${val}", "val", fix.getLocalTime(false)));
        speedItem.updateText(Util.getString("bud.po.speed", "Speed: ${val} km/h", "val", fix.getSpeedKmh() + ""));
        headingItem.updateText(Util.getString("bud.po.head", "Heading: ${val}\u00b0", "val", NmeaSentence.formatFixed(fix.getCourseDegrees(), 0) + ""));
        heightItem.updateText(Util.getString("bud.po.height", "Height: ${val}m", "val", fix.getAltitudeMeters() + ""));
        latItem.updateText(Util.getString("bud.po.lat", "Lat: ${val}", "val", fix.getLatitudeDms() + ""));
        lonItem.updateText(Util.getString("bud.po.lon", "Lon: ${val}", "val", fix.getLongitudeDms() + ""));
        // One repaint of the owning form covers all the updated rows.
        lonItem.getOwner().repaint();
    }

    /**
     * On connection, subscribes to xSMS, logs in and requests the buddy list with the stored login
     * name, then signals success.
     */
    public final void onServerConnected()
    {
        this.connectionHandler.setServerActiveIcon();
        updateStatusIcon("leConnectionServerAct", 0);
        midlet.getMessenger().subscribeXsms(midlet.getMessenger().getSettings().getLoginName());
        midlet.getMessenger().login(midlet.getMessenger().getSettings().getLoginName());
        buddyModel.requestBuddies(midlet.getMessenger());
        signalSuccess();
    }

    /**
     * Marks the server polling and shows all buddies offline; a previous state of 1 also signals a
     * problem.
     */
    public final void onServerPolling(int lastState)
    {
        this.connectionHandler.setServerPollIcon();
        updateStatusIcon("leConnectionServerPoll", 0);
        refreshBuddyIcons();
        // The other poll callbacks make the same check, against 1 for tracking and 5 for GPS.
        if (lastState == 1)
        {
            signalProblem();
        }
    }

    /**
     * Marks the server off and resets the buddy icons to offline.
     */
    public final void onServerDeactivated()
    {
        this.connectionHandler.setServerOffIcon();
        updateStatusIcon("leConnectionServerDeact", 0);
        refreshBuddyIcons();
    }

    /**
     * Only signals; no screen changes.
     */
    public final void onSendFailed()
    {
        signalProblem();
    }

    /**
     * Signals a message without changing any screen.
     */
    public final void onConfigReceived()
    {
        signalMessage();
    }

    /**
     * Shows the GPS source type as valid and sets slot 1 to the valid icon.
     */
    public final void onGpsValid()
    {
        this.connectionHandler.setGpsStatus(midlet.getGpsTracker().getSourceType());
        updateStatusIcon("leConnectionGpsValid", 1);
    }

    /**
     * Active without satellites; a previous state of 5 signals a problem.
     */
    public final void onGpsActive(int lastState)
    {
        this.connectionHandler.setGpsNoSatellite();
        updateStatusIcon("leConnectionGpsAct", 1);
        if (lastState == 5)
        {
            signalProblem();
        }
    }

    /**
     * Shows the connected source type and sets the active icon in slot 1.
     */
    public final void onGpsConnected(char sourceType)
    {
        this.connectionHandler.setGpsActiveStatus(sourceType);
        updateStatusIcon("leConnectionGpsAct", 1);
    }

    /**
     * Searching; a previous state of 5 also signals a problem and clears the location display.
     */
    public final void onGpsPoll(int lastState)
    {
        this.connectionHandler.setGpsSearching();
        updateStatusIcon("leConnectionGpsPoll", 1);
        if (lastState == 5)
        {
            signalProblem();
            onGpsPosition(null);
        }
    }

    /**
     * Turning GPS off clears the location rows through onGpsPosition(null).
     */
    public final void onGpsDeactivated()
    {
        this.connectionHandler.setGpsOff();
        updateStatusIcon("leConnectionGpsDeact", 1);
        onGpsPosition(null);
    }

    /**
     * Tracking active: updates slot 2 and signals success.
     */
    public final void onTrackingActivated()
    {
        this.connectionHandler.setTrackingActive();
        updateStatusIcon("leConnectionTrackingAct", 2);
        signalSuccess();
    }

    /**
     * A previous state of 1 signals a problem.
     */
    public final void onTrackingPoll(int lastState)
    {
        this.connectionHandler.setTrackingConnecting();
        updateStatusIcon("leConnectionTrackingPoll", 2);
        if (lastState == 1)
        {
            signalProblem();
        }
    }

    /**
     * Marks tracking off in slot 2.
     */
    public final void onTrackingDeactivated()
    {
        this.connectionHandler.setTrackingOff();
        updateStatusIcon("leConnectionTrackingDeact", 2);
    }

    /**
     * Updates the home position rows, then recomputes the viewed buddy's rows so distance and
     * bearing follow the device's new fix.
     */
    public final void onGpsPosition(NmeaSentence fix)
    {
        infoBuilder.updateLocation(this, fix);
        if (buddyPositionForm == null || buddyPositionForm.getTag() == null)
        {
            /* no need to keep updating item */
            return;
        }
        Buddy buddy = (Buddy) buddyPositionForm.getTag();
        NmeaSentence location = buddy.location;
        if (location != null)
        {
            // The buddy's stored sentence is reused with a null key, which updateGpsData always
            // accepts.
            this.updateGpsData(null, location.toSentence());
        }
    }

    /**
     * Opens the message store for the new login before the three rebuilds, so they read that
     * user's messages.
     */
    public final void changeLogin(String loginName)
    {
        loginItem.setText(Util.getString("os.login", "Login: ${name}", "name", loginName));
        MessageStore.getInstance().open(loginName);
        refreshXsmsMenu();
        refreshInbox();
        refreshSent();
    }

    /**
     * With no resource override, 12 points at 30 seconds unscheduled show "#12 interval=30sec".
     */
    public final void showTrackRate(int num, int rate)
    {
        String intervalDesc = midlet.getTrackingService().isScheduled() ? "schedule" : "interval";
        this.trackNumItem.setText(Util.getString("os.track.num", "#${num} " + intervalDesc + "=${rate}sec", "num", num + "", "rate", rate + ""));
    }

    /**
     * @return the homeForm
     */
    public final InfoForm getHomeForm()
    {
        return homeForm;
    }

    /**
     * @return the configForm
     */
    public final InfoForm getConfigForm()
    {
        return configForm;
    }


    /**
     * @return the loginConfigForm
     */
    public final InfoForm getLoginConfigForm()
    {
        return loginConfigForm;
    }

    /**
     * @return the modalShown
     */
    public final boolean getModalShown()
    {
        return modalShown;
    }

    /**
     * @param modalShown the modalShown to set
     */
    public final void setModalShown(boolean modalShown)
    {
        this.modalShown = modalShown;
    }

    /**
     * Writes the text to the console log: INFO as info, any other type as a warning.
     */
    public final void showMessage(String text, AlertType type)
    {
        if (type == AlertType.INFO)
        {
            midlet.getConsole().logInfo(text);
        }
        else
        {
            midlet.getConsole().logWarning(text);
        }
    }

    public final void resetNavigator()
    {
        super.resetNavigator();
    }

    /**
     * Quits the MIDlet rather than redrawing.
     */
    public final void refresh()
    {
        midlet.quit();
    }

    public final Display getDisplay()
    {
        return this.display;
    }

    public final Logger getLogger()
    {
        return this.midlet.getConsole();
    }

    /**
     * Read from the messenger's settings on every call.
     */
    public final String getLoginName()
    {
        return this.midlet.getMessenger().getSettings().getLoginName();
    }

    public final BuddyManager getBuddyModel()
    {
        return this.buddyModel;
    }

    /**
     * The superclass result is discarded; only the MIDlet's answer is returned.
     */
    public final boolean matches(Setting other)
    {
        super.matches(other);
        return this.midlet.matches(other);
    }

    public final boolean matches(ItemTable other)
    {
        return this.midlet.matches(other);
    }

    public final SettingsForm getConnectionHandler()
    {
        return this.connectionHandler;
    }

    /* access for the xsms command listeners */

    static Command getComposeCloseCommand(GuiController controller)
    {
        // These package-level static accessors let the xSMS command listener classes read this
        // controller's private state.
        return controller.composeCloseCommand;
    }

    static InfoForm getInboxOptionsForm(GuiController controller)
    {
        return controller.inboxOptionsForm;
    }

    static MessageBox getComposeAlert(GuiController controller)
    {
        return controller.composeAlert;
    }

    static int sendMessage(GuiController controller, XsmsMessage xsms)
    {
        // Goes through sendXsms, so the device's GPS sentence is attached here too.
        return controller.sendXsms(xsms);
    }

    static String getXsmsTitle(GuiController controller)
    {
        return controller.xsmsTitle;
    }

    static InfoForm getInboxForm(GuiController controller)
    {
        return controller.inboxForm;
    }

    static InfoForm getBuddyOptionsForm(GuiController controller)
    {
        return controller.buddyOptionsForm;
    }

    static InfoForm getBuddiesForm(GuiController controller)
    {
        return controller.buddiesForm;
    }

    static InfoForm getXsmsForm(GuiController controller)
    {
        return controller.xsmsForm;
    }

    static InfoForm getSendToForm(GuiController controller)
    {
        return controller.sendToForm;
    }

}
