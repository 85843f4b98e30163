/*
 * The client queue: requests that wait while the server is unreachable, oldest first.
 */
package unnamed;

public interface Sequencer {
    /**
     * Removes all entries.
     * @return the number of entries removed
     */
    public int clear() throws ServiceException;

    /** @return the maximum number of entries */
    public int getMaxEntries();

    /** @return the current number of entries */
    public int size() throws ServiceException;

    /** @return the next entry to send, or null */
    public QueueEntry peek() throws ServiceException;

    /** Adds an entry; a full queue refuses it unless its policy is QueueEntry.POLICY_REPLACE. */
    public void put(QueueEntry entry) throws ServiceException;

    /** Removes the entry peek returns. */
    public void removeFirst() throws ServiceException;
}
