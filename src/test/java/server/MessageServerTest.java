/*
 * Exercises the server's request handling directly through MessageServer.handle, with no HTTP in
 * between. Each request is an xb element naming the operation and the session, and login answers
 * with the session id. Keys and service messages travel escaped inside elements, and contents are
 * Base64 encoded. A new server is started for each test, so sessions, grants and kept messages
 * never carry over.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.fennetro.j2me.gui.TestPhone;

/** The message server stand-in, through the requests of its protocol. */
public class MessageServerTest {
    private MessageServer server;

    @Before
    public void start() throws Exception {
        server = TestPhone.server(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private String call(String op, String session, String fields) {
        // fields is inserted as raw XML, so callers escape any XML meant to travel as text, as key
        // does.
        return server.handle(("<xb op='" + op + "' s='" + session + "'>" + fields + "</xb>").getBytes(StandardCharsets.UTF_8));
    }

    private String login(String name, String password) {
        String answer = call("login", "", "<login>" + name + "</login><password>" + password + "</password><version>1.0</version>");
        Matcher m = Pattern.compile("<id>(.*?)</id>").matcher(answer);
        // Without an id in the answer, the whole answer is returned instead, so a refused login
        // surfaces as an unknown session in later calls.
        return m.find() ? m.group(1) : answer;
    }

    private static String key(String oid) {
        // The key element is escaped so the server reads it as the text of the outer key element.
        return "<key>&lt;key oid='" + oid + "'/&gt;</key>";
    }

    private String publish(String session, String oid, String content, boolean persistent) {
        return call("publish", session, key(oid) + (persistent ? "<qos>&lt;qos&gt;&lt;persistent/&gt;&lt;/qos&gt;</qos>" : "")
                + "<content>" + Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)) + "</content>");
    }

    private void grant(String session, String buddy, String flags) {
        // The session's owner grants buddy the comma-separated flags, using the same buddy service
        // message the phone sends, with the bc payload escaped as text.
        String sm = "<sm><service>buddy</service><task>addBuddies</task><payload>&lt;bc&gt;&lt;b ln='" + buddy + "' f='" + flags
                + "'/&gt;&lt;/bc&gt;</payload></sm>";
        publish(session, "fennetro.service", sm, false);
    }

    /** @return the decoded contents of the session's updates, each followed by its update id in [] */
    private String updates(String session) {
        StringBuilder b = new StringBuilder();
        // Each update yields its decoded content followed by its id in brackets. Content hi with
        // id 3 gives hi[3], and no updates give an empty string.
        Matcher m = Pattern.compile("<u><id>(.*?)</id>.*?<content>(.*?)</content></u>").matcher(call("update", session, ""));
        while (m.find()) {
            b.append(new String(Base64.getDecoder().decode(m.group(2)), StandardCharsets.UTF_8)).append('[').append(m.group(1)).append(']');
        }
        return b.toString();
    }

    @Test
    public void unknownSessionRefused() {
        // Nobody has logged in on this fresh server, so session 42 cannot be known.
        assertTrue(call("ping", "42", "").contains("<error"));
    }

    @Test
    public void positionsReachOnlySubscribersGrantedGps() {
        String alice = login("alice", "secret");
        String bob = login("bob", "secret");
        String carol = login("carol", "secret");
        call("subscribe", bob, key("device.alice.nmea"));
        call("subscribe", carol, key("device.alice.nmea"));
        grant(alice, "bob", "gps,status");
        // Reading alice's updates clears whatever the grant left pending for her before the
        // position is published.
        updates(alice);

        publish(alice, "device.alice.nmea", "$GPRMC,120000,A,4700.0,N,00800.0,E,0.0,0.0,010124,,,A*00,t=walk", false);

        // Bob subscribed and was granted gps, while carol only subscribed, so only bob receives
        // the sentence. Its t=walk field files the point under alice's track named walk.
        assertTrue(updates(bob).startsWith("$GPRMC,120000"));
        assertEquals("", updates(carol));
        assertEquals(1, server.state.tracks.get("alice").get("walk").points.size());
    }

    @Test
    public void xsmsNeedsTheRecipientsPermission() {
        String alice = login("alice", "secret");
        String bob = login("bob", "secret");
        // Until bob grants alice xsms, her publish on his key is refused with user.notAuthorized.
        assertTrue(publish(alice, "device.bob.xsms", "<x/>", true).contains("code='user.notAuthorized'"));
        grant(bob, "alice", "xsms");
        assertFalse(publish(alice, "device.bob.xsms", "<x/>", true).contains("<error"));
    }

    @Test
    public void keptMessageIsDeliveredOnceAcknowledged() {
        String bob = login("bob", "secret");
        grant(bob, "alice", "xsms");
        call("logout", bob, "");
        String alice = login("alice", "secret");
        publish(alice, "device.bob.xsms", "<x><b>hi</b></x>", true);

        // Bob logs in again after logging out, so the persistent message published in between must
        // have been kept for him.
        bob = login("bob", "secret");
        call("subscribe", bob, key("device.bob.xsms"));
        String first = updates(bob);
        assertTrue(first, first.startsWith("<x><b>hi</b></x>"));
        // The id between the brackets acknowledges the delivery. The next login then receiving
        // nothing shows the kept message was dropped.
        call("ack", bob, "<id>" + first.substring(first.indexOf('[') + 1, first.indexOf(']')) + "</id>");
        call("logout", bob, "");

        bob = login("bob", "secret");
        call("subscribe", bob, key("device.bob.xsms"));
        assertEquals("", updates(bob));
    }
}
