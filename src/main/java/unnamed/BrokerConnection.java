/*
 * The connection to the message server, and its settings. Every call is an HTTP POST of
 *   <xb op='OP' s='SESSION'><login/><password/><security/><timeout/><version/><key/><qos/><content/><id/></xb>
 * (key and qos hold the message's key and QoS XML as text, content is base64; only the fields the
 * operation needs are sent), answered with
 *   <xb><id>ID</id><p n='name'>value</p>...<u><id/><key/><qos/><content/></u>...</xb>
 * or <xb><error code='CODE'>DETAIL</error></xb>. Operations: login, logout, ping, subscribe,
 * unsubscribe, publish, ack, update (hands out the updates waiting for the session).
 * A thread logs in and then polls for updates at the poll interval; the ServerPinger pings at the
 * ping interval. States: 0 off, 1 alive, 2 polling (server lost, login retried at the poll
 * interval), 3 connecting; each change goes to the ServerStateListener, errors to the
 * ResultHandlers, updates to the StatusReporters. Publishing while not alive puts the message
 * into the client queue, which is sent on the next login.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BrokerConnection extends ConnectionBase implements Runnable {
    private final Settings settings;
    private final ServerStateListener listener;
    private final Vector resultHandlers = new Vector();
    private final Vector reporters = new Vector();
    private final Sequencer queue;
    private Properties config = new Properties();
    private volatile int state;
    private volatile String sessionId;
    private volatile Thread thread;
    private ServerPinger pinger;
    private long bytesSent;

    public BrokerConnection(Settings settings, Logger log, ServerStateListener listener) {
        this.settings = settings;
        this.listener = listener;
        logger = log;
        queue = new PriorityQueue("clientQueue", getMaxEntries());
    }

    public String getLoginName() {
        return settings.getString("loginName", "");
    }

    public String getPassword() {
        return settings.getString("password", "");
    }

    public String getHostname() {
        return settings.getString("serverHost", "localhost");
    }

    public int getPort() {
        return settings.getInt("serverPort", 8765);
    }

    public int getMaxEntries() {
        return settings.getInt("maxEntries", 50);
    }

    /** @param name unused: there is one client queue */
    public Sequencer getQueue(String name) {
        return queue;
    }

    public long getPingInterval() {
        return settings.getLong("pingInterval", 10000);
    }

    public long getPollInterval() {
        return settings.getLong("pollInterval", 2000);
    }

    /** @return how long the server keeps a session that neither polls nor pings */
    public long getSessionTimeout() {
        return settings.getLong("sessionTimeout", 60000);
    }

    /** @return the interval of the server's pings to the client: the client polls, so 0 */
    public long getCallbackPingInterval() {
        return 0;
    }

    public String getSecurityService() {
        return settings.getString("securityService", "password");
    }

    public String getProfile() {
        return settings.getString("profile", "default");
    }

    public String getLibraryVersion() {
        return "1.0";
    }

    /** @return the properties the server sent at login */
    public Properties getConfig() {
        return config;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public int getState() {
        return state;
    }

    public void addResultHandler(ResultHandler h) {
        if (!resultHandlers.contains(h)) resultHandlers.addElement(h);
    }

    public void addStatusReporter(StatusReporter r) {
        if (!reporters.contains(r)) reporters.addElement(r);
    }

    /** Starts logging in, unless the connection is already on. */
    public synchronized void connect() {
        if (thread != null) return;
        state = 3;
        thread = new Thread(this);
        thread.start();
        pinger = new ServerPinger(this);
        pinger.start();
    }

    /** Logs out and switches the connection off. */
    public void stop() {
        String session;
        synchronized (this) {
            thread = null;
            if (pinger != null) pinger.terminate();
            session = state == 1 ? sessionId : null;
            sessionId = null;
        }
        setState(0, null);
        if (session != null) {
            try {
                call("logout", session, new XmlWriter(0), null, null);
            } catch (Throwable t) {
                log(4, "Logout failed: " + t);
            }
        }
    }

    public boolean isStopped() {
        return thread == null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            try {
                if (state != 1) {
                    login(me);
                } else {
                    poll();
                }
            } catch (IOException e) {
                reportError(new ServiceException("communication.noConnection", e.toString()));
            } catch (ServiceException e) {
                reportError(e);
            }
            try {
                Thread.sleep(getPollInterval());
            } catch (InterruptedException e) {
                // next round
            }
        }
    }

    private void login(Thread me) throws IOException {
        XmlWriter w = new XmlWriter(256);
        ServiceMessage.add(w, "login", getLoginName());
        ServiceMessage.add(w, "password", getPassword());
        ServiceMessage.add(w, "security", getSecurityService());
        ServiceMessage.add(w, "timeout", "" + getSessionTimeout());
        ServiceMessage.add(w, "version", getLibraryVersion());
        Properties p = new Properties();
        String session;
        try {
            session = call("login", null, w, null, p);
        } catch (ServiceException e) {
            // a refused login: no retry
            synchronized (this) {
                if (thread == me) {
                    thread = null;
                    pinger.terminate();
                }
            }
            setState(0, e);
            return;
        }
        synchronized (this) {
            if (thread != me) return;
            config = p;
            sessionId = session;
        }
        setState(1, null);
        flush();
    }

    /** Publishes what waits in the client queue, highest priority first. */
    private void flush() throws IOException {
        synchronized (queue) {
            try {
                QueueEntry e;
                while (state == 1 && (e = queue.peek()) != null) {
                    try {
                        send("publish", e.getMessage(), null);
                        notifyResult(null);
                    } catch (ServiceException refused) {
                        notifyResult(refused);
                    }
                    queue.removeFirst();
                }
            } catch (ServiceException e) {
                notifyResult(e);
            }
        }
    }

    private void poll() throws IOException, ServiceException {
        Vector updates = new Vector();
        call("update", sessionId, new XmlWriter(0), updates, null);
        for (int i = 0; i + 1 < updates.size(); i += 2) {
            Screen m = (Screen) updates.elementAt(i);
            String id = (String) updates.elementAt(i + 1);
            for (int j = 0; j < reporters.size(); j++) {
                ((StatusReporter) reporters.elementAt(j)).report(m, id);
            }
        }
    }

    /**
     * Subscribes to the key of the message, with its QoS.
     * @return the subscription id
     */
    public String subscribe(Screen m) throws ServiceException {
        return request("subscribe", m, null);
    }

    public String unsubscribe(Screen m) throws ServiceException {
        return request("unsubscribe", m, null);
    }

    /** Acknowledges the update with the id. */
    public void acknowledge(Screen qos, String updateId) throws ServiceException {
        request("ack", qos, updateId);
    }

    /**
     * Publishes the message, or queues it while the server is unreachable or switched off.
     * @return the publish id, "queued" for a queued message
     */
    public String publish(Screen m) throws ServiceException {
        if (state == 1) {
            try {
                return send("publish", m, null);
            } catch (IOException e) {
                reportError(new ServiceException("communication.noConnection", e.toString()));
            }
        }
        queue.put(new QueueEntry(m));
        return "queued";
    }

    private String request(String op, Screen m, String id) throws ServiceException {
        if (state != 1) {
            throw new ServiceException("communication.noConnection", "Not connected to " + getHostname());
        }
        try {
            return send(op, m, id);
        } catch (IOException e) {
            ServiceException se = new ServiceException("communication.noConnection", e.toString());
            reportError(se);
            throw se;
        }
    }

    private String send(String op, Screen m, String id) throws IOException, ServiceException {
        XmlWriter w = new XmlWriter(256);
        ServiceMessage.add(w, "key", m.getFrom());
        ServiceMessage.add(w, "qos", qos(m));
        if (m.getPayload().length > 0) {
            ServiceMessage.add(w, "content", Base64.encode(m.getPayload()));
        }
        ServiceMessage.add(w, "id", id);
        return call(op, sessionId, w, null, null);
    }

    /** The QoS of the message, with its priority and persistence for a publish. */
    private static String qos(Screen m) {
        String text = m.getText();
        if (text.length() > 0) {
            return text;
        }
        return "<qos><priority>" + m.getPriority() + "</priority>" + (m.isPersistent() ? "<persistent/>" : "") + "</qos>";
    }

    public String pingServer() throws ServiceException {
        String session = sessionId;
        if (state != 1 || session == null) {
            return null;
        }
        try {
            call("ping", session, new XmlWriter(0), null, null);
            return null;
        } catch (IOException e) {
            throw new ServiceException("communication.timeout", e.toString());
        }
    }

    /** A failed call or ping: an alive connection goes polling, which logs in again. */
    public void reportError(ServiceException e) {
        if (state == 1 || state == 3) {
            setState(2, e);
        }
    }

    private void setState(int s, ServiceException cause) {
        synchronized (this) {
            if (state == s) return;
            state = s;
        }
        listener.onStateChange(s, cause);
        if (cause != null) {
            notifyResult(cause);
        }
    }

    /** @param e null for a queued message that went out, else the error */
    private void notifyResult(ServiceException e) {
        for (int i = 0; i < resultHandlers.size(); i++) {
            ResultHandler h = (ResultHandler) resultHandlers.elementAt(i);
            if (e == null) h.onResult(Result.OK);
            else h.onError(e);
        }
    }

    /**
     * Posts one operation.
     * @param updates receives each update of the answer as a Screen followed by its id, or null
     * @param props receives the answer's properties, or null
     * @return the id of the answer
     * @throws IOException when the server is unreachable
     * @throws ServiceException when the server refused the operation
     */
    private String call(String op, String session, XmlWriter fields, Vector updates, Properties props) throws IOException, ServiceException {
        XmlWriter w = new XmlWriter(512);
        w.appendRaw("<xb op='" + op + "'");
        if (session != null) w.appendRaw(" s='").appendText(session).appendRaw("'");
        byte[] body = w.appendRaw(">").appendRaw(fields.toString()).appendRaw("</xb>").toString().getBytes("UTF-8");
        HttpConnection c = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open("http://" + getHostname() + ":" + getPort() + "/xb");
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            out = c.openOutputStream();
            out.write(body);
            bytesSent += body.length;
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode() + " from " + getHostname());
            }
            in = new ChunkedInputStream(c.openInputStream(), true);
            return parse(in, updates, props);
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
            if (c != null) c.close();
        }
    }

    private static String parse(InputStream in, Vector updates, Properties props) throws IOException, ServiceException {
        KXmlParser x = new KXmlParser();
        String id = null;
        try {
            x.setInput(in, "UTF-8");
            x.nextTag();
            x.require(XmlPullParser.START_TAG, null, "xb");
            while (x.nextTag() == XmlPullParser.START_TAG) {
                String tag = x.getName();
                if ("u".equals(tag)) {
                    String uid = null, key = null, qos = null;
                    byte[] content = Screen.EMPTY_BYTES;
                    while (x.nextTag() == XmlPullParser.START_TAG) {
                        String t = x.getName();
                        String v = x.nextText();
                        if ("id".equals(t)) uid = v;
                        else if ("key".equals(t)) key = v;
                        else if ("qos".equals(t)) qos = v;
                        else if ("content".equals(t)) content = Base64.decode(v);
                    }
                    updates.addElement(new Screen(key, content, qos));
                    updates.addElement(uid);
                } else if ("p".equals(tag)) {
                    String name = x.getAttributeValue(null, "n");
                    props.setProperty(name, x.nextText());
                } else if ("error".equals(tag)) {
                    String code = x.getAttributeValue(null, "code");
                    throw new ServiceException(code, x.nextText());
                } else {
                    String v = x.nextText();
                    if ("id".equals(tag)) id = v;
                }
            }
            return id;
        } catch (XmlPullParserException e) {
            throw new IOException("Bad answer: " + e.toString());
        }
    }
}
