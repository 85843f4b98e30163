/*
 * STAND-IN for the message server the phone client talks to, which can't be had. It listens on
 * this machine's loopback only and speaks the protocol of unnamed.BrokerConnection: each request is
 * an HTTP POST to /xb of
 *   <xb op='login|logout|ping|subscribe|unsubscribe|publish|ack|update' s='SESSION'>
 *     <login/><password/><security/><timeout/><version/><key/><qos/><content/><id/></xb>
 * (key and qos carry the message's key and QoS XML as text, content is base64), answered with
 *   <xb><id/><p n='name'>value</p>...<u><id/><key/><qos/><content/></u>...</xb>
 * or <xb><error code='CODE'>DETAIL</error></xb>.
 * It keeps sessions (login with the password of the accounts file, logout, ping, expiry after the
 * session timeout), routes published messages to the subscribers of their key, keeps a persistent
 * message (an xSMS) until a recipient acknowledges it, and answers the services published to
 * "fennetro.service" (see Services). Buddy lists, kept messages and tracks survive a restart when
 * a data file is given.
 *
 * Start:    java -cp target/classes server.MessageServer --port 8765 --accounts stubs/server/accounts.txt [--data FILE]
 * Accounts: one "login password" per line, blank lines and lines starting with # are skipped.
 * Console:  "cfg LOGIN TASK [PAYLOAD]" sends a config message to device LOGIN, e.g. "cfg alice clearAll".
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MessageServer {
    /** What survives a restart. */
    static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        /** owner -> buddy -> what the owner grants the buddy (xsms, status, gps, hist) */
        final Map<String, Map<String, Set<String>>> grants = new LinkedHashMap<>();
        /** key -> persistent messages no recipient has acknowledged yet */
        final Map<String, List<Message>> kept = new HashMap<>();
        /** login -> track name -> track */
        final Map<String, Map<String, Track>> tracks = new HashMap<>();
    }

    static final class Message implements Serializable {
        private static final long serialVersionUID = 1L;
        final String key;
        final String qos;
        final byte[] content;

        Message(String key, String qos, byte[] content) {
            this.key = key;
            this.qos = qos;
            this.content = content;
        }
    }

    static final class Track implements Serializable {
        private static final long serialVersionUID = 1L;
        /** the NMEA sentences published while tracking */
        final List<String> points = new ArrayList<>();
        /** type, size, position and picture of each photo */
        final List<Object[]> photos = new ArrayList<>();
    }

    static final class Session {
        final String id;
        final String login;
        final long timeout;
        long lastSeen = System.currentTimeMillis();
        /** key -> subscription id */
        final Map<String, String> subscriptions = new HashMap<>();
        /** update id -> message, in delivery order */
        final Map<String, Message> updates = new LinkedHashMap<>();
        /** update id -> persistent message waiting for its acknowledgement */
        final Map<String, Message> unacknowledged = new HashMap<>();

        Session(String id, String login, long timeout) {
            this.id = id;
            this.login = login;
            this.timeout = timeout;
        }
    }

    /** A refused request: the code and detail of the error answer. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Refused(String code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    final Map<String, String> accounts = new HashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    State state = new State();
    private final File dataFile;
    private final Services services = new Services(this);
    private final HttpServer http;
    private int counter;

    /**
     * @param port the port on the loopback, 0 for a free one
     * @param dataFile where the state is kept across restarts, or null
     */
    public MessageServer(int port, File accountsFile, File dataFile) throws IOException, ClassNotFoundException {
        for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && !f[0].startsWith("#")) {
                accounts.put(f[0], f[1]);
            }
        }
        this.dataFile = dataFile;
        if (dataFile != null && dataFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dataFile))) {
                state = (State) in.readObject();
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/xb", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        Thread sweeper = new Thread(this::expireSessions, "session-expiry");
        sweeper.setDaemon(true);
        sweeper.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        File accounts = new File("stubs/server/accounts.txt");
        File data = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
            else if ("--accounts".equals(args[i])) accounts = new File(args[i + 1]);
            else if ("--data".equals(args[i])) data = new File(args[i + 1]);
        }
        MessageServer server = new MessageServer(port, accounts, data);
        System.out.println("Message server stand-in on http://localhost:" + server.getPort() + "/xb, "
                + server.accounts.size() + " accounts; console: cfg LOGIN TASK [PAYLOAD]");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null;) {
            String[] f = line.trim().split("\\s+", 4);
            if (f.length >= 3 && "cfg".equals(f[0])) {
                server.sendConfig(f[1], f[2], f.length > 3 ? f[3] : "");
                System.out.println("Config " + f[2] + " sent to " + f[1]);
            } else if (line.trim().length() > 0) {
                System.out.println("Usage: cfg LOGIN TASK [PAYLOAD]");
            }
        }
    }

    /** Publishes a config message with the task to device.LOGIN.cfg, kept until the device acknowledges it. */
    public synchronized void sendConfig(String login, String task, String payload) {
        String sm = "<sm><task>" + esc(task) + "</task>" + (payload.isEmpty() ? "" : "<payload>" + esc(payload) + "</payload>") + "</sm>";
        route("server", "device." + login + ".cfg", true, sm.getBytes(StandardCharsets.UTF_8));
    }

    private void exchange(HttpExchange x) throws IOException {
        byte[] answer;
        try (InputStream in = x.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            answer = handle(body.toByteArray()).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        x.sendResponseHeaders(200, answer.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Answers one request of the protocol. */
    public synchronized String handle(byte[] request) {
        try {
            Element r = parse(request);
            String op = r.getAttribute("op");
            if ("login".equals(op)) {
                return login(r);
            }
            Session s = sessions.get(r.getAttribute("s"));
            if (s == null) {
                throw new Refused("communication.noConnection", "Unknown session, please log in");
            }
            s.lastSeen = System.currentTimeMillis();
            String key = oid(text(r, "key"));
            String id = null;
            StringBuilder b = new StringBuilder();
            if ("logout".equals(op)) {
                end(s);
            } else if ("ping".equals(op)) {
                id = "ping" + (++counter);
            } else if ("subscribe".equals(op)) {
                id = subscribe(s, key);
            } else if ("unsubscribe".equals(op)) {
                s.subscriptions.remove(key);
            } else if ("publish".equals(op)) {
                id = publish(s, key, text(r, "qos").contains("<persistent"), Base64.getMimeDecoder().decode(text(r, "content")));
            } else if ("ack".equals(op)) {
                Message m = s.unacknowledged.remove(text(r, "id"));
                if (m != null && state.kept.containsKey(m.key) && state.kept.get(m.key).remove(m)) {
                    save();
                }
            } else if ("update".equals(op)) {
                for (Map.Entry<String, Message> u : s.updates.entrySet()) {
                    Message m = u.getValue();
                    b.append("<u><id>").append(u.getKey()).append("</id><key>").append(esc("<key oid='" + esc(m.key) + "'/>"))
                            .append("</key><qos>").append(esc(m.qos)).append("</qos><content>")
                            .append(Base64.getEncoder().encodeToString(m.content)).append("</content></u>");
                }
                s.updates.clear();
            } else {
                throw new Refused("user.illegalArgument", "Unknown operation " + op);
            }
            return "<xb>" + (id == null ? "" : "<id>" + esc(id) + "</id>") + b + "</xb>";
        } catch (Refused e) {
            return "<xb><error code='" + esc(e.code) + "'>" + esc(e.getMessage()) + "</error></xb>";
        } catch (Exception e) {
            return "<xb><error code='internal'>" + esc(e.toString()) + "</error></xb>";
        }
    }

    private String login(Element r) throws Refused {
        String login = text(r, "login");
        String version = text(r, "version");
        if (!version.startsWith("1.")) {
            throw new Refused("user.version", "Client version " + version + " is not served");
        }
        if (!accounts.containsKey(login) || !accounts.get(login).equals(text(r, "password"))) {
            throw new Refused("user.security.authentication.accessDenied", "Login refused for '" + login + "'");
        }
        long timeout = text(r, "timeout").isEmpty() ? 60000 : Long.parseLong(text(r, "timeout"));
        boolean first = !isOnline(login);
        Session s = new Session("" + (++counter), login, timeout);
        sessions.put(s.id, s);
        if (first) {
            services.pushStatus(login, true);
        }
        return "<xb><id>" + s.id + "</id><p n='server'>Message server stand-in</p><p n='sessionTimeout'>" + timeout + "</p></xb>";
    }

    private void end(Session s) {
        sessions.remove(s.id);
        if (!isOnline(s.login)) {
            services.pushStatus(s.login, false);
        }
    }

    private void expireSessions() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Session s : new ArrayList<>(sessions.values())) {
                    if (now - s.lastSeen > s.timeout) {
                        end(s);
                    }
                }
            }
        }
    }

    boolean isOnline(String login) {
        for (Session s : sessions.values()) {
            if (s.login.equals(login)) return true;
        }
        return false;
    }

    /** @return true when owner grants buddy the permission */
    boolean granted(String owner, String buddy, String permission) {
        Map<String, Set<String>> list = state.grants.get(owner);
        return list != null && list.containsKey(buddy) && list.get(buddy).contains(permission);
    }

    /** @return {owner, kind} of a key device.OWNER.KIND, else null */
    private static String[] device(String key) {
        int dot = key.lastIndexOf('.');
        return key.startsWith("device.") && dot > 7 ? new String[] { key.substring(7, dot), key.substring(dot + 1) } : null;
    }

    /** Whether login receives the messages of the key: a device's own keys, and positions its owner grants "gps". */
    private boolean mayReceive(String login, String key) {
        String[] d = device(key);
        return d == null || d[0].equals(login) || ("nmea".equals(d[1]) && granted(d[0], login, "gps"));
    }

    private String subscribe(Session s, String key) {
        String id = s.subscriptions.get(key);
        if (id == null) {
            id = "sub" + (++counter);
            s.subscriptions.put(key, id);
        }
        List<Message> kept = state.kept.get(key);
        if (kept != null && mayReceive(s.login, key)) {
            for (Message m : kept) {
                deliver(s, m, true);
            }
        }
        return id;
    }

    private String publish(Session s, String key, boolean persistent, byte[] content) throws Refused {
        String[] d = device(key);
        if ("fennetro.service".equals(key)) {
            services.request(s, new String(content, StandardCharsets.UTF_8));
        } else if (d != null && "xsms".equals(d[1]) && !d[0].equals(s.login) && !granted(d[0], s.login, "xsms")) {
            throw new Refused("user.notAuthorized", d[0] + " accepts no xSMS from " + s.login);
        } else {
            if (d != null && "nmea".equals(d[1])) {
                String nmea = new String(content, StandardCharsets.UTF_8);
                services.track(d[0], nmea).points.add(nmea);
                save();
            }
            route(s.login, key, persistent, content);
        }
        return "pub" + (++counter);
    }

    /** Delivers to every subscriber allowed to receive it; a persistent message is kept until acknowledged. */
    private void route(String sender, String key, boolean persistent, byte[] content) {
        Message m = new Message(key, "<qos><sender>client/" + esc(sender) + "/session/1</sender>" + (persistent ? "<persistent/>" : "") + "</qos>", content);
        if (persistent) {
            state.kept.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
            save();
        }
        for (Session t : sessions.values()) {
            if (t.subscriptions.containsKey(key) && mayReceive(t.login, key)) {
                deliver(t, m, persistent);
            }
        }
    }

    /** Puts the message into the session's updates, answered at its next poll. */
    void deliver(Session s, Message m, boolean acknowledge) {
        String id = "u" + (++counter);
        s.updates.put(id, m);
        if (acknowledge) {
            s.unacknowledged.put(id, m);
        }
    }

    void save() {
        if (dataFile == null) return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dataFile))) {
            out.writeObject(state);
        } catch (IOException e) {
            System.out.println("State not saved: " + e);
        }
    }

    static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /** @return the text of the first child element with the tag, "" when there is none */
    static String text(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) return n.getTextContent();
        }
        return "";
    }

    /** @return the oid of a key XML <key oid='K'/> */
    private static String oid(String keyXml) {
        int i = keyXml.indexOf("oid=");
        if (i < 0) return "";
        char q = keyXml.charAt(i + 4);
        return keyXml.substring(i + 5, keyXml.indexOf(q, i + 5));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
