/*
 * In-memory first-in first-out queue of QueueEntry objects, kept in a Vector and capped at
 * maxEntries. put appends at the tail, while peek and removeFirst work at the head. When the queue
 * is full, an entry whose policy is POLICY_REPLACE evicts the oldest entry, and any other policy
 * gets a ServiceException. Errors thrown by Vector operations are wrapped in a ServiceException
 * with code "resource.unavailable". An attachment object of any type can be kept alongside the
 * queue with setValue.
 */
package unnamed;

import java.util.Vector;

public final class RamMiniQueue implements Sequencer {
    private int maxEntries = 50;

    /**
     * Name of the queue, shown by toString().
     */
    private String storageId;

    private Vector queue;

    private Object attachment;

    /**
     * Leaves queue null, so size, peek, clear and put raise a ServiceException wrapping the
     * NullPointerException.
     */
    public RamMiniQueue() {
    }

    public RamMiniQueue(String sid, int maxNumOfEntries) throws ServiceException {
        if (sid != null && sid.length() > 0) {
            // Checks run in this order: a null or empty storageId is rejected first, then a
            // non-positive limit; for example ("q", 0) throws "You must pass maxNumOfEntries > 0".
            if (maxNumOfEntries <= 0) {
                throw new ServiceException("user.illegalArgument",
                        "You must pass maxNumOfEntries > 0");
            }
            storageId = sid;
            maxEntries = (maxNumOfEntries <= 0) ? 50
                    : maxNumOfEntries;
            queue = new Vector(maxEntries);
        } else {
            throw new ServiceException("user.illegalArgument",
                    "You must pass a storageId");
        }
    }

    /**
     * Returns how many entries were removed.
     */
    public synchronized int clear() throws ServiceException {
        try {
            int results = queue.size();
            queue.removeAllElements();
            return results;
        } catch (Throwable t) {
            throw new ServiceException("resource.unavailable", t.toString());
        }
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public int size() throws ServiceException {
        try {
            return queue.size();
        } catch (Throwable t) {
            throw new ServiceException("resource.unavailable", t.toString());
        }
    }

    public synchronized QueueEntry peek() throws ServiceException {
        try {
            if (queue.size() > 0) {
                return (QueueEntry) queue.elementAt(0);
            }
            return null;
        } catch (Throwable t) {
            throw new ServiceException("resource.unavailable", t.toString());
        }
    }

    public synchronized void put(QueueEntry entry) throws ServiceException {
        // Example with maxEntries 2 holding A,B: putting C with POLICY_REPLACE removes A and
        // leaves B,C, while any other policy throws "resource.overflow.queue.entries". The nested
        // synchronized calls reuse the lock already held.
        if (size() >= maxEntries) {
            if (entry.getPolicy() != QueueEntry.POLICY_REPLACE) {
                throw new ServiceException(
                        "resource.overflow.queue.entries",
                        "Queue Max entries = " + maxEntries + " reached");
            }
            removeFirst();
        }
        try {
            queue.addElement(entry);
        } catch (Throwable t) {
            throw new ServiceException("resource.unavailable", t.toString());
        }
    }

    /**
     * Removes the oldest entry, if any.
     */
    public synchronized void removeFirst() throws ServiceException {
        try {
            if (queue.size() > 0) {
                queue.removeElementAt(0);
            }
        } catch (Throwable t) {
            throw new ServiceException("resource.unavailable", t.toString());
        }
    }

    public void start() {
    }

    public Object getValue() {
        return attachment;
    }

    public void setValue(Object obj) {
        attachment = obj;
    }

    /**
     * Produces text such as "RamMiniQueue[q] 3/50"; if size fails, the exception text takes the
     * place of the count.
     */
    public String toString() {
        StringBuffer b = new StringBuffer(1024);
        b.append("RamMiniQueue[" + storageId + "] ");
        try {
            b.append(size());
        } catch (ServiceException sce) {
            b.append(sce.toString());
        }
        b.append("/").append(maxEntries);
        return b.toString();

    }
}
