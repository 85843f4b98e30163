/*
 * The buddy list of the logged-in user: my buddies (the buddy service's getBuddies result) and those
 * who list me (getFriendOf), kept up to date by the pushed online status; the buddy service requests
 * that fetch and change the list, and distance and bearing between two positions.
 */
package net.fennetro.j2me.gui;

import java.util.Vector;

import unnamed.Batch;
import unnamed.Buddy;
import unnamed.ServiceMessage;

public final class BuddyManager {
    /** Mean earth radius in meters */
    private static final double EARTH_RADIUS = 6371000.0;

    /** My buddies, with the flags I grant them and the permissions they grant me */
    private Batch buddies = new Batch();
    /** Those who list me as their buddy, with the permissions they grant me */
    private Batch friends = new Batch();

    public BuddyManager(GuiController controller) {
    }

    /**
     * The buddies to show: my buddies, then those who list me and are not among them.
     * @param onlyWithFlag true to take only buddies who grant me the permission flag
     * @param flag xsms, status, gps or hist
     * @return a Vector of Buddy
     */
    public Vector buildBuddyList(boolean onlyWithFlag, String flag) {
        Vector list = new Vector();
        Buddy[] mine = buddies.getItems();
        for (int i = 0; i < mine.length; i++) {
            if (!onlyWithFlag || mine[i].permissions.containsKey(flag)) {
                list.addElement(mine[i]);
            }
        }
        Buddy[] others = friends.getItems();
        for (int i = 0; i < others.length; i++) {
            if (buddies.find(others[i].getName()) == null
                    && (!onlyWithFlag || others[i].permissions.containsKey(flag))) {
                list.addElement(others[i]);
            }
        }
        return list;
    }

    /**
     * @param login a login name
     * @return the name of the buddy with that login, or the login when it is no buddy
     */
    public String getBuddyName(String login) {
        Buddy b = buddies.find(login);
        if (b == null) {
            b = friends.find(login);
        }
        return b == null ? login : b.getName();
    }

    /** Takes my buddies from a getBuddies result. */
    public void setBuddies(String resultXml) {
        Batch b = Batch.parse(resultXml, 0);
        if (b != null) {
            buddies = b;
        }
    }

    /** Takes those who list me from a getFriendOf result. */
    public void updateFriends(String resultXml) {
        Batch b = Batch.parse(resultXml, 0);
        if (b != null) {
            friends = b;
        }
    }

    /** Applies a pushed onlineStatus batch: each listed buddy takes the status it carries. */
    public void updateOnlineStatus(String resultXml) {
        Batch b = Batch.parse(resultXml, 0);
        if (b == null) {
            return;
        }
        Buddy[] changed = b.getItems();
        for (int i = 0; i < changed.length; i++) {
            Buddy mine = buddies.find(changed[i].getName());
            if (mine != null) {
                mine.setStatus(changed[i].getStatus());
            }
            Buddy other = friends.find(changed[i].getName());
            if (other != null) {
                other.setStatus(changed[i].getStatus());
            }
        }
    }

    /** Asks the buddy service for my buddies and for those who list me. */
    public void requestBuddies(FennetroServiceClient messenger) {
        send(messenger, "getBuddies", null);
        send(messenger, "getFriendOf", null);
    }

    /** Adds the buddy with the flags I grant, or replaces the flags of a buddy I have. */
    public static void sendAddBuddies(Buddy buddy, FennetroServiceClient messenger) {
        Batch batch = new Batch();
        batch.addOrReplace(buddy);
        send(messenger, "addBuddies", batch.toXml());
    }

    private static void send(FennetroServiceClient messenger, String task, String payload) {
        ServiceMessage m = new ServiceMessage();
        m.setService("buddy");
        m.setServiceType("named");
        m.setTask(task);
        if (payload != null) {
            m.setPayload(payload);
        }
        messenger.send(m);
    }

    /**
     * Great-circle distance (haversine).
     * @return the distance in meters between the two positions given in degrees
     */
    public double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double a = sinLat * sinLat
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
        return EARTH_RADIUS * 2 * atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Initial bearing of the great circle from the first position to the second.
     * @return degrees clockwise from north, 0 to 359
     */
    public int bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1);
        double f2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        int deg = (int) (Math.toDegrees(atan2(y, x)) + 360.5);
        return deg % 360;
    }

    /** atan2 from what CLDC 1.1 has (no Math.atan/atan2). */
    private static double atan2(double y, double x) {
        if (x > 0) {
            return atan(y / x);
        }
        if (x < 0) {
            return y >= 0 ? atan(y / x) + Math.PI : atan(y / x) - Math.PI;
        }
        return y > 0 ? Math.PI / 2 : (y < 0 ? -Math.PI / 2 : 0);
    }

    private static double atan(double v) {
        if (v < 0) {
            return -atan(-v);
        }
        if (v > 1) {
            return Math.PI / 2 - atan(1 / v);
        }
        // halve the angle twice: atan(v) = 2 atan(v / (1 + sqrt(1 + v*v))), then |v| <= tan(pi/16)
        v = v / (1 + Math.sqrt(1 + v * v));
        v = v / (1 + Math.sqrt(1 + v * v));
        double v2 = v * v;
        double term = v;
        double sum = 0;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term = -term * v2;
        }
        return 4 * sum;
    }
}
