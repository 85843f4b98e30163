/*
 * The client queue: one RamMiniQueue per priority 0-9, created when first used. getFrame hands out
 * the oldest entry of the highest priority; the maximum number of entries holds for all together.
 */
package unnamed;

public final class PriorityQueue implements Sequencer {
    private final String name;
    private final int maxEntries;
    private final Sequencer[] queues = new Sequencer[10];

    public PriorityQueue(String name, int maxEntries) {
        this.name = name;
        this.maxEntries = maxEntries;
    }

    /** @return the queue of each priority, null where none was used */
    public Sequencer[] getQueues() {
        return queues;
    }

    public synchronized int getIndex() throws ServiceException {
        int n = 0;
        for (int i = 0; i < queues.length; i++) {
            if (queues[i] != null) n += queues[i].getIndex();
        }
        return n;
    }

    public int getCount() {
        return maxEntries;
    }

    public synchronized int getState() throws ServiceException {
        int n = 0;
        for (int i = 0; i < queues.length; i++) {
            if (queues[i] != null) n += queues[i].getState();
        }
        return n;
    }

    private Sequencer first() throws ServiceException {
        for (int i = queues.length - 1; i >= 0; i--) {
            if (queues[i] != null && queues[i].getState() > 0) return queues[i];
        }
        return null;
    }

    public synchronized QueueEntry getFrame() throws ServiceException {
        Sequencer q = first();
        return q == null ? null : q.getFrame();
    }

    public synchronized void setFrame(QueueEntry entry) throws ServiceException {
        int p = entry.getPriority();
        if (queues[p] == null) {
            queues[p] = new RamMiniQueue(name + p, maxEntries);
        }
        if (getState() >= maxEntries) {
            if (entry.getPolicy() != QueueEntry.POLICY_REPLACE || queues[p].getState() == 0) {
                throw new ServiceException("resource.overflow.queue.entries",
                        "Queue Max entries = " + maxEntries + " reached");
            }
            queues[p].reset();
        }
        queues[p].setFrame(entry);
    }

    public synchronized void reset() throws ServiceException {
        Sequencer q = first();
        if (q != null) q.reset();
    }
}
