/*
 * One message waiting in the client queue to be published on reconnect. A persistent message keeps
 * its place in a full queue; any other message (a position) replaces the oldest one of its priority.
 */
package unnamed;

public final class QueueEntry {
    /** A full queue refuses the entry. */
    public static final int POLICY_KEEP = 0;
    /** A full queue drops its oldest entry for this one. */
    public static final int POLICY_REPLACE = 1;

    private final Screen message;

    public QueueEntry(Screen message) {
        this.message = message;
    }

    public Screen getMessage() {
        return message;
    }

    /** @return the priority 0-9 of the message, 9 first */
    public int getPriority() {
        int p = message.getPriority();
        return p < 0 ? 0 : (p > 9 ? 9 : p);
    }

    public int getPolicy() {
        return message.isPersistent() ? POLICY_KEEP : POLICY_REPLACE;
    }
}
