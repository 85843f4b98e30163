/*
 * Receives a new server state, with the ServiceException behind it.
 */
package unnamed;

public interface ServerStateListener {

    public abstract void onStateChange(int state, ServiceException cause);

}
