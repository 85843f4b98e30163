/*
 * The xSMS inbox and sent box of the logged-in user, kept in the phone's record store per login
 * (record stores "in.<login>" and "sent.<login>", one record per message, its record id is the
 * message id), so they survive a restart.
 */
package net.fennetro.j2me.gui;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.XsmsMessage;

public final class MessageStore {
    private static MessageStore instance;

    private String login = "";
    private final Inbox incoming = new Inbox();
    private final Vector sent = new Vector();

    /** The received messages; getUnreadCount() is the number of unread ones. */
    public static final class Inbox extends Vector {
        public int getUnreadCount() {
            int unread = 0;
            for (int i = 0; i < size(); i++) {
                if (!((XsmsMessage) elementAt(i)).isRead()) {
                    unread++;
                }
            }
            return unread;
        }
    }

    private MessageStore() {
    }

    public static synchronized MessageStore getInstance() {
        if (instance == null) {
            instance = new MessageStore();
        }
        return instance;
    }

    public Inbox getIncoming() {
        return incoming;
    }

    public Vector getSent() {
        return sent;
    }

    /** Loads the inbox and the sent box of a login. */
    public synchronized void open(String login) {
        this.login = login;
        load("in." + login, incoming);
        load("sent." + login, sent);
    }

    /** Stores a received xSMS as unread. */
    public synchronized void createMessage(String xml) {
        XsmsMessage m = XsmsMessage.parse(xml);
        m.setRead(false);
        save("in." + login, m, true);
        incoming.addElement(m);
    }

    /**
     * Publishes the xSMS to its recipient and keeps it in the sent box.
     * @return 1 if it was published, else 0
     */
    public synchronized int sendMessage(XsmsMessage xsms, FennetroServiceClient messenger) {
        int result = messenger.sendXsms(xsms.toXml(false), xsms.getTo());
        if (result == 1) {
            save("sent." + login, xsms, true);
            sent.addElement(xsms);
        }
        return result;
    }

    public synchronized void removeIncoming(XsmsMessage xsms) {
        delete("in." + login, xsms);
        incoming.removeElement(xsms);
    }

    public synchronized void removeSent(XsmsMessage xsms) {
        delete("sent." + login, xsms);
        sent.removeElement(xsms);
    }

    /** Stores the changed state (read) of a received xSMS. */
    public synchronized void updateIncoming(XsmsMessage xsms) {
        save("in." + login, xsms, false);
    }

    private static void load(String storeName, Vector into) {
        into.removeAllElements();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration en = store.enumerateRecords(null, null, false);
            // the enumeration's order is not defined: keep the messages in record id order
            while (en.hasNextElement()) {
                int id = en.nextRecordId();
                XsmsMessage m = XsmsMessage.parse(new String(store.getRecord(id), "UTF-8"));
                m.setId(Integer.toString(id));
                int i = 0;
                while (i < into.size() && Integer.parseInt(((XsmsMessage) into.elementAt(i)).getId()) < id) {
                    i++;
                }
                into.insertElementAt(m, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    /** Adds the message as a new record (it takes the record id as its id) or rewrites its record. */
    private static void save(String storeName, XsmsMessage m, boolean add) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (add) {
                m.setId(Integer.toString(store.getNextRecordID()));
            }
            byte[] record = m.toXml(true).getBytes("UTF-8");
            if (add) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(Integer.parseInt(m.getId()), record, 0, record.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void delete(String storeName, XsmsMessage m) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            store.deleteRecord(Integer.parseInt(m.getId()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // ignored
            }
        }
    }
}
