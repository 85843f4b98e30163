/*
 * Keeps two SMS settings, an ask flag defaulting to true and a port defaulting to 50412. Both are
 * synced from the config store on construction and saved back when a matching setting arrives.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public abstract class SmsSettingsScreen extends BaseScreen {

    public SmsSettingsScreen(final Display theDisplay, final Settings theSettings, final ConfigStore theConfigStore) {
        super(theDisplay, theSettings, theConfigStore);
        theConfigStore.getAndSync("smsAsk", theSettings);
        theConfigStore.getAndSync("SMS-Port", theSettings);
    }

    public final boolean isSmsAskEnabled() {
        return settings.getBoolean("smsAsk", true);
    }

    public final int getSmsPort() {
        return settings.getInt("SMS-Port", 50412);
    }

    /**
     * Saves and claims only the smsAsk and SMS-Port settings; any other name returns false.
     */
    public boolean matches(final Setting setting) {
        if ("smsAsk".equals(setting.getName())) {
            saveEntry(setting);
            return true;
        } else if ("SMS-Port".equals(setting.getName())) {
            saveEntry(setting);
            return true;
        }

        return false;
    }

}
