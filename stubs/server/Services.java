/*
 * STAND-IN part of the message server: the services the client publishes to "fennetro.service".
 * A request is the client's service message <sm><service/><type/><task/><label/><payload/><data/>
 * <p n='name'>value</p>...</sm>; the answer goes to the requesting session only, on key
 * "fennetro.service.response", as <sm><task/><mime/><result/><label/><data/></sm>.
 *   buddy: getBuddies, getFriendOf, addBuddies, removeBuddies (payload and result: a batch
 *          <bc><b ln='LOGIN' s='1|0' f='granted by the list's owner' p='granted to the owner'/></bc>),
 *          and onlineStatus pushed to the buddies granted "status" when a login comes or goes;
 *   track: the positions published to device.LOGIN.nmea kept under their track name (t=), and
 *          addPhoto (data, data:type, data:size, data:nmea) kept with the track;
 *   map:   getMap answers with a PNG of data:width x data:height: a blank background, a marker in
 *          the middle, the label and the requested position (no map renderer is rebuilt).
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Services {
    static final String BUDDY_LIST = "application/fennetro.service.buddy.buddylist";
    static final String EXCEPTION = "application/fennetro.service.exception";

    private final MessageServer server;

    Services(MessageServer server) {
        this.server = server;
    }

    void request(MessageServer.Session s, String xml) {
        String task = "";
        try {
            Element sm = MessageServer.parse(xml.getBytes(StandardCharsets.UTF_8));
            task = MessageServer.text(sm, "task");
            Map<String, String> p = new HashMap<>();
            for (Node n = sm.getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("p".equals(n.getNodeName())) p.put(((Element) n).getAttribute("n"), n.getTextContent());
            }
            String service = MessageServer.text(sm, "service");
            if ("buddy".equals(service)) {
                buddy(s, task, MessageServer.text(sm, "payload"));
            } else if ("track".equals(service) && "addPhoto".equals(task)) {
                String nmea = p.getOrDefault("data:nmea", "");
                byte[] data = Base64.getMimeDecoder().decode(MessageServer.text(sm, "data"));
                track(s.login, nmea).photos.add(new Object[] { p.get("data:type"), p.get("data:size"), nmea, data });
                server.save();
            } else if ("map".equals(service) && "getMap".equals(task)) {
                String label = p.getOrDefault("data:label", MessageServer.text(sm, "label"));
                reply(s, task, "image/png", "", label, map(p, label));
            } else {
                throw new MessageServer.Refused("user.illegalArgument", "Unknown service " + service + " task " + task);
            }
        } catch (MessageServer.Refused e) {
            reply(s, task, EXCEPTION, e.getMessage(), "", null);
        } catch (Exception e) {
            reply(s, task, EXCEPTION, e.toString(), "", null);
        }
    }

    /** @return the track of login named by the t= value of the sentence */
    MessageServer.Track track(String login, String nmea) {
        int i = nmea.indexOf(",t=");
        int end = i < 0 ? -1 : nmea.indexOf(',', i + 3);
        String name = i < 0 ? "" : nmea.substring(i + 3, end < 0 ? nmea.length() : end);
        return server.state.tracks.computeIfAbsent(login, k -> new HashMap<>()).computeIfAbsent(name, k -> new MessageServer.Track());
    }

    private void buddy(MessageServer.Session s, String task, String payload) throws Exception {
        Map<String, Map<String, Set<String>>> grants = server.state.grants;
        Map<String, Set<String>> mine = grants.computeIfAbsent(s.login, k -> new LinkedHashMap<>());
        StringBuilder b = new StringBuilder("<bc>");
        if ("getBuddies".equals(task)) {
            for (String buddy : mine.keySet()) {
                b.append(entry(s.login, buddy));
            }
        } else if ("getFriendOf".equals(task)) {
            for (Map.Entry<String, Map<String, Set<String>>> e : grants.entrySet()) {
                if (e.getValue().containsKey(s.login)) b.append(entry(s.login, e.getKey()));
            }
        } else if ("addBuddies".equals(task) || "removeBuddies".equals(task)) {
            Element bc = MessageServer.parse(payload.getBytes(StandardCharsets.UTF_8));
            String unknown = null;
            for (Node n = bc.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                String login = ((Element) n).getAttribute("ln");
                String f = ((Element) n).getAttribute("f");
                if ("removeBuddies".equals(task)) {
                    mine.remove(login);
                } else if (!server.accounts.containsKey(login)) {
                    unknown = login;
                } else {
                    mine.put(login, new LinkedHashSet<>(f.isEmpty() ? Arrays.<String>asList() : Arrays.asList(f.split(","))));
                }
            }
            server.save();
            if (unknown != null) {
                throw new MessageServer.Refused("user.illegalArgument", "There is no user '" + unknown + "'");
            }
            return;
        } else {
            throw new MessageServer.Refused("user.illegalArgument", "Unknown buddy task " + task);
        }
        reply(s, task, BUDDY_LIST, b.append("</bc>").toString(), "", null);
    }

    /** @return the b element of buddy in the list of owner */
    private String entry(String owner, String buddy) {
        boolean online = server.isOnline(buddy) && server.granted(buddy, owner, "status");
        return "<b ln='" + MessageServer.esc(buddy) + "' s='" + (online ? 1 : 0) + "' f='" + flags(owner, buddy) + "' p='" + flags(buddy, owner) + "'/>";
    }

    private String flags(String owner, String buddy) {
        Map<String, Set<String>> list = server.state.grants.get(owner);
        return list == null || !list.containsKey(buddy) ? "" : String.join(",", list.get(buddy));
    }

    /** Tells the online buddies login grants "status" that login came or went. */
    void pushStatus(String login, boolean online) {
        Map<String, Set<String>> list = server.state.grants.get(login);
        if (list == null) return;
        String result = "<bc><b ln='" + MessageServer.esc(login) + "' s='" + (online ? 1 : 0) + "'/></bc>";
        for (MessageServer.Session t : server.sessions.values()) {
            if (list.containsKey(t.login) && list.get(t.login).contains("status")) {
                reply(t, "onlineStatus", BUDDY_LIST, result, "", null);
            }
        }
    }

    private byte[] map(Map<String, String> p, String label) throws IOException {
        int w = Math.max(1, parse(p.get("data:width"), 176));
        int h = Math.max(1, parse(p.get("data:height"), 208));
        String where = p.containsKey("data:lat")
                ? "lat " + p.get("data:lat") + " lon " + p.get("data:lon")
                : "cell " + p.get("data:cellid") + " lac " + p.get("data:lac") + " mcc " + p.get("data:cmcc") + " mnc " + p.get("data:cmnc");
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE6));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.RED);
        g.fillOval(w / 2 - 5, h / 2 - 5, 10, 10);
        g.setColor(Color.BLACK);
        g.drawString(label, w / 2 + 8, h / 2 + 4);
        g.drawString(where, 4, h - 18);
        if (p.containsKey("data:radius")) g.drawString("radius " + p.get("data:radius") + " m", 4, h - 4);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static int parse(String number, int dflt) {
        try {
            return Integer.parseInt(number.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** Sends an answer to the session only. */
    private void reply(MessageServer.Session s, String task, String mime, String result, String label, byte[] data) {
        String sm = "<sm><task>" + MessageServer.esc(task) + "</task><mime>" + mime + "</mime><result>" + MessageServer.esc(result)
                + "</result><label>" + MessageServer.esc(label) + "</label>"
                + (data == null ? "" : "<data>" + Base64.getEncoder().encodeToString(data) + "</data>") + "</sm>";
        server.deliver(s, new MessageServer.Message("fennetro.service.response", "<qos><sender>server</sender></qos>",
                sm.getBytes(StandardCharsets.UTF_8)), false);
    }
}
