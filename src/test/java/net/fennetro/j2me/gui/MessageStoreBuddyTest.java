/*
 * Checks the message store against the emulator's record store, and the buddy manager's list
 * building, status updates and geometry. The store test depends on the order of its steps:
 * messages are written for one user, the read flag is saved, opening another user shows an empty
 * inbox, and reopening the first user reloads the saved state.
 */
package net.fennetro.j2me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Buddy;
import unnamed.XsmsMessage;

/** The xSMS store on the emulator's record store, and the buddy list and geometry of BuddyManager. */
public class MessageStoreBuddyTest {
    @BeforeClass
    public static void phone() {
        TestPhone.context();
    }

    @Test
    public void receivedXsmsIsUnreadThenReadAndSurvivesReopenUntilDeleted() {
        MessageStore store = MessageStore.getInstance();
        store.open("bob");
        // The body holds an escaped ampersand, which the message returns unescaped.
        store.createMessage("<x><st>2024-05-01 10:00</st><f>alice</f><to>bob</to><sb></sb><b>Hi &amp; bye</b></x>");
        store.createMessage("<x><st>2024-05-01 10:05</st><f>carl</f><to>bob</to><sb></sb><b>second</b></x>");
        assertEquals(2, store.getIncoming().size());
        assertEquals(2, store.getIncoming().getUnreadCount());
        XsmsMessage first = (XsmsMessage) store.getIncoming().elementAt(0);
        assertEquals("alice", first.getFrom());
        assertEquals("Hi & bye", first.getBody());

        first.setRead(true);
        store.updateIncoming(first);
        // Opening another user must show none of the first user's messages.
        store.open("dora");
        assertEquals(0, store.getIncoming().size());

        // Reopening reloads from storage, so an unread count of 1 shows that updateIncoming saved
        // the read flag.
        store.open("bob");
        assertEquals(2, store.getIncoming().size());
        assertEquals(1, store.getIncoming().getUnreadCount());
        XsmsMessage reread = (XsmsMessage) store.getIncoming().elementAt(0);
        assertEquals("Hi & bye", reread.getBody());
        assertTrue(reread.isRead());

        // After the removal and a reopen, only the second message is left.
        store.removeIncoming(reread);
        store.open("bob");
        assertEquals(1, store.getIncoming().size());
        assertEquals("second", ((XsmsMessage) store.getIncoming().elementAt(0)).getBody());
    }

    @Test
    public void buddyListFromResultsAndPushedOnlineStatus() {
        BuddyManager m = new BuddyManager(null);
        m.setBuddies("<bc><b ln='bob' s='1' f='xsms,status' p='xsms,gps'/><b ln='carl' s='0' f='gps' p=''/></bc>");
        // One buddy appears in both inputs but the list has three entries, so the update merges
        // that buddy; the new one comes last.
        m.updateFriends("<bc><b ln='dora' s='1' p='xsms'/><b ln='bob' s='1' p='xsms,gps'/></bc>");

        Vector all = m.buildBuddyList(false, null);
        assertEquals(3, all.size());
        Buddy bob = (Buddy) all.elementAt(0);
        assertEquals("bob", bob.getLoginName());
        assertTrue(bob.hasFlag("status"));
        // Flags come from f and permissions from p, so gps is only a permission here.
        assertFalse(bob.hasFlag("gps"));
        assertTrue(bob.permissions.containsKey("gps"));
        assertEquals(1, bob.getStatus());
        assertEquals("dora", ((Buddy) all.elementAt(2)).getLoginName());

        // Only buddies whose p lists xsms qualify, so the one with an empty p is left out.
        Vector recipients = m.buildBuddyList(true, "xsms");
        assertEquals(2, recipients.size());
        assertEquals("dora", ((Buddy) recipients.elementAt(1)).getLoginName());

        m.updateOnlineStatus("<bc><b ln='bob' s='0'/><b ln='dora' s='0'/></bc>");
        // The buddy object taken earlier changes too, so the status update works on the stored
        // buddies.
        assertEquals(0, bob.getStatus());
        assertEquals(0, ((Buddy) m.buildBuddyList(false, null).elementAt(2)).getStatus());
    }

    @Test
    public void distanceAndBearingForKnownCoordinates() {
        BuddyManager m = new BuddyManager(null);
        // Paris - London, then Sydney - Melbourne: west of north, west of south
        assertEquals(343556, m.distanceMeters(48.8566, 2.3522, 51.5074, -0.1278), 1);
        assertEquals(330, m.bearingDegrees(48.8566, 2.3522, 51.5074, -0.1278));
        assertEquals(230, m.bearingDegrees(-33.8688, 151.2093, -37.8136, 144.9631));
    }
}
