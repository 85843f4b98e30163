/*
 * Base of the service client. Keeps the connection settings (application properties loginName,
 * password, serverHost, serverPort, maxEntries, nmeaPrio; an edited value is saved in the
 * ConfigStore and read back at the next start), drives the BrokerConnection, turns its state
 * changes into the onConnected/onPolling/onDeactivated hooks, sends service requests to
 * getServiceName() and applies the settings of config messages through the MatchFilter.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class ConfigData implements ResultHandler, ServerStateListener {
    private static final String[] KEYS = { "loginName", "password", "serverHost", "serverPort", "maxEntries", "nmeaPrio" };

    protected BrokerConnection connection;
    protected AppUi gui;
    protected Logger log;
    protected ConfigStore store;
    /** Only the first failure of a connection is shown. */
    protected boolean reportErrors = true;
    private final Settings settings;
    private final MatchFilter filter;
    private int lastState;

    public ConfigData(ConfigStore store, Settings settings, AppUi gui, Logger console, MatchFilter filter) {
        this.store = store;
        this.settings = settings;
        this.gui = gui;
        this.log = console;
        this.filter = filter;
        for (int i = 0; i < KEYS.length; i++) {
            store.getAndSync(KEYS[i], settings);
        }
        connection = new BrokerConnection(settings, console, this);
    }

    protected abstract void onConnected(int lastState);

    protected abstract void onPolling(int lastState);

    protected abstract void onDeactivated(int lastState);

    /** @return the key service requests are published to; answers come on this + ".response" */
    protected abstract String getServiceName();

    /** A state change of the connection: 0 off, 1 alive, 2 polling. */
    public final void onStateChange(int state, ServiceException cause) {
        int last = lastState;
        lastState = state;
        if (cause != null) {
            log.logWarning("Server connection: " + cause.toString());
        }
        if (state == 1) {
            reportErrors = true;
            onConnected(last);
        } else if (state == 2) {
            onPolling(last);
        } else if (state == 0) {
            onDeactivated(last);
        }
    }

    public void connect() {
        connection.connect();
    }

    public void stop() {
        connection.stop();
    }

    /** Switches the connection on or off. */
    public void connectServer() {
        if (connection.isStopped()) {
            connect();
        } else {
            stop();
        }
    }

    public boolean isConnected() {
        return connection.getState() == 1;
    }

    public boolean isOffline() {
        return connection.getState() != 1;
    }

    /** @return true when the connection is switched off */
    public boolean isDisabled() {
        return connection.isStopped();
    }

    public BrokerConnection getConnection() {
        return connection;
    }

    /** @return the connection, which holds the connection settings */
    public BrokerConnection getSettings() {
        return connection;
    }

    /** @return the properties the server sent at login */
    public Properties getConfig() {
        return connection.getConfig();
    }

    public long getBytesSent() {
        return connection.getBytesSent();
    }

    private void save(String key, String value) {
        settings.put(key, value);
        store.putAndSave(key, value);
    }

    public void setLoginName(String login) {
        save("loginName", login);
    }

    public void setPassword(String password) {
        save("password", password);
    }

    public void setHostname(String host) {
        save("serverHost", host);
    }

    public void setPort(int port) {
        save("serverPort", "" + port);
    }

    /** @return the server port, kept when an edited port is no number */
    public int getPort() {
        return connection.getPort();
    }

    /** @param max the size of the client queue, from the next start */
    public void setMaxEntries(int max) {
        save("maxEntries", "" + max);
    }

    /** @return the priority 1-9 of published positions */
    public int getNmeaPrio() {
        return settings.getInt("nmeaPrio", 5);
    }

    public void setNmeaPrio(int prio) {
        save("nmeaPrio", "" + prio);
    }

    /** Registers the device: subscribes to the config messages for login. */
    public void login(String login) {
        try {
            connection.subscribe(new Screen("<key oid='device." + login + ".cfg'/>", "", "<qos><initialUpdate/></qos>"));
            onLogin(login);
        } catch (ServiceException e) {
            log.logWarning("Subscribe config failed: " + e.toString());
        }
    }

    /** Called when the device is registered. */
    public void onLogin(String login) {
        log.logInfo("Logged in as " + login);
    }

    /** Follows the positions login publishes. */
    public void startTracking(String login) {
        try {
            connection.subscribe(new Screen("<key oid='device." + login + ".nmea'/>", "", "<qos/>"));
        } catch (ServiceException e) {
            log.logWarning("Subscribe positions of " + login + " failed: " + e.toString());
        }
    }

    public void stopTracking(String login) {
        try {
            connection.unsubscribe(new Screen("<key oid='device." + login + ".nmea'/>", "", "<qos/>"));
        } catch (ServiceException e) {
            log.logWarning("Unsubscribe positions of " + login + " failed: " + e.toString());
        }
    }

    /** Sends a service request; a failure goes to onError. */
    public void send(ServiceMessage m) {
        try {
            send(m, false);
        } catch (ServiceException e) {
            onError(e);
        }
    }

    /**
     * Sends a service request, queued while the server is unreachable.
     * @param persistent true: a full client queue refuses it rather than drop an older entry for it
     */
    public void send(ServiceMessage m, boolean persistent) throws ServiceException {
        Screen s = new Screen("<key oid='" + getServiceName() + "'/>", m.toXml(), "");
        if (persistent) s.setPersistent(true);
        connection.publish(s);
    }

    /**
     * Reads a config message and applies the settings it carries (task "config", payload
     * <pc><pr oid='name'>value</pr>...</pc>) through the MatchFilter.
     * @return the message, handled when applied; null when it is no service message
     */
    protected ServiceMessage parseConfig(Screen m) {
        ServiceMessage config = ServiceMessage.parse(m.getPayload());
        if (config != null && "config".equals(config.getTask())) {
            try {
                ItemTable table = ItemTable.parse(config.getPayload().getBytes("UTF-8"));
                config.setHandled(table != null && filter.matches(table));
            } catch (UnsupportedEncodingException e) {
                log.logError("Config not applied", e);
            }
        }
        return config;
    }
}
