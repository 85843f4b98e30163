/*
 * The client queue: requests that wait while the server is unreachable, oldest first.
 */
package unnamed;

public interface Sequencer {
    /**
     * Removes all entries.
     * @return the number of entries removed
     */
    public int getIndex() throws ServiceException;

    /** @return the maximum number of entries */
    public int getCount();

    /** @return the current number of entries */
    public int getState() throws ServiceException;

    /** @return the next entry to send, or null */
    public QueueEntry getFrame() throws ServiceException;

    /** Adds an entry; a full queue refuses it unless its policy is QueueEntry.POLICY_REPLACE. */
    public void setFrame(QueueEntry entry) throws ServiceException;

    /** Removes the entry getFrame returns. */
    public void reset() throws ServiceException;
}
