/*
 * Declares a chat session with a server: its settings and host, connection state and disconnect,
 * reading the text, sender, subject and id of Screen messages, and listeners for connection,
 * status, error, message and storage events. It also exposes session figures such as start, last
 * ping and last send times, and openChannel starts a named call.
 */
package unnamed;

public interface ChatSession {

	/**
	 * @param config settings key-value pairs
	 */
	public void setConfig(Settings config);

	public String getAccount();

	/**
	 * This and the message field accessors may fail with ServiceException.
	 */
	public String getToken() throws ServiceException;

	public boolean isConnected();

	/**
	 * @param addr the address of the host
	 */
	public abstract void setHost(String addr);

	public abstract void disconnect();

	public String getMessageText(Screen message) throws ServiceException;

	public String getSender(Screen message) throws ServiceException;

	public String getSubject(Screen message) throws ServiceException;

	public String getMessageId(Screen message) throws ServiceException;

	/**
	 * @param message the Screen to set the value into
	 * @param value the new value
	 */
	public void setMessageField(Screen message, String value)
			throws ServiceException;

	public void setConnectionListener(ServerStateListener lst);
	public void setStatusListener(ResultHandler handler);

	public void setErrorListener(ErrorListener lst);
	public void setMessageListener(StatusReporter lst);
	public void setStorageListener(Logger lst);

	public String getHostName();

	public String getRealm();

	public long getStartTime();

	public long getLastPing();

	public long getLastSent();

	public long getTimeout();

	public int getRetries();

	public int getPriority();

	public String getProtocol();

	public int getState();

	public String getResource();

	/**
	 * @param method name of the method to call
	 * @return the new call
	 */
	public Sequencer openChannel(String method);

	public void setPriority(int priority);
}
