/*
 * The client queue: one RamMiniQueue per priority 0-9, created when first used. peek hands out
 * the oldest entry of the highest priority; the maximum number of entries holds for all together.
 */
package unnamed;

public final class PriorityQueue implements Sequencer {
    private final String name;
    private final int maxEntries;
    /**
     * The index is the priority that QueueEntry.getPriority clamps to 0-9; a slot stays null until
     * put first uses it.
     */
    private final Sequencer[] queues = new Sequencer[10];

    public PriorityQueue(String name, int maxEntries) {
        this.name = name;
        this.maxEntries = maxEntries;
    }

    /** @return the queue of each priority, null where none was used */
    public Sequencer[] getQueues() {
        return queues;
    }

    public synchronized int clear() throws ServiceException {
        int n = 0;
        for (int i = 0; i < queues.length; i++) {
            if (queues[i] != null) n += queues[i].clear();
        }
        return n;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public synchronized int size() throws ServiceException {
        int n = 0;
        for (int i = 0; i < queues.length; i++) {
            if (queues[i] != null) n += queues[i].size();
        }
        return n;
    }

    /**
     * Scans from priority 9 down and returns the first non-empty queue, so peek and removeFirst
     * act on the same queue; null when every queue is empty.
     */
    private Sequencer first() throws ServiceException {
        for (int i = queues.length - 1; i >= 0; i--) {
            if (queues[i] != null && queues[i].size() > 0) return queues[i];
        }
        return null;
    }

    public synchronized QueueEntry peek() throws ServiceException {
        Sequencer q = first();
        return q == null ? null : q.peek();
    }

    public synchronized void put(QueueEntry entry) throws ServiceException {
        int p = entry.getPriority();
        if (queues[p] == null) {
            queues[p] = new RamMiniQueue(name + p, maxEntries);
        }
        // The limit counts entries across all priorities, so low-priority entries filling the
        // queue also block a high-priority one.
        if (size() >= maxEntries) {
            // A full queue refuses a POLICY_KEEP entry, and also a replacing entry whose own
            // priority has nothing to drop, e.g. a first entry at priority 3 while other
            // priorities hold all maxEntries.
            if (entry.getPolicy() != QueueEntry.POLICY_REPLACE || queues[p].size() == 0) {
                throw new ServiceException("resource.overflow.queue.entries",
                        "Queue Max entries = " + maxEntries + " reached");
            }
            // Dropping the oldest entry of the same priority keeps the total at maxEntries after
            // the put.
            queues[p].removeFirst();
        }
        queues[p].put(entry);
    }

    public synchronized void removeFirst() throws ServiceException {
        Sequencer q = first();
        if (q != null) q.removeFirst();
    }
}
