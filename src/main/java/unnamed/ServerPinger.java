/*
 * Background thread that pings the server through its owner at the owner's ping interval and
 * reports a communication timeout when a ping identifier from the previous round is still set.
 * Each round sleeps, checks that identifier, then sends a new ping unless paused. Other threads
 * control it through terminate, shutdown, setWaiting and the owner's stopped state.
 */
package unnamed;

public final class ServerPinger extends Thread {

	private volatile boolean running = true;
	private ConnectionBase owner;

	private long interval;
	private final Object lock = new Object();
	/**
	 * "init" marks that no ping has been sent yet, so the first round reports nothing; null also
	 * means nothing is pending.
	 */
	private String lastPing = "init";
	private boolean waiting;

	public ServerPinger(ConnectionBase owner) {

		this.owner = owner;
		interval = owner.getPingInterval();
	}
	
	/**
	 * Suspends further pings and forgets the pending one.
	 */
	public final void shutdown() {

		setWaiting(true);
		synchronized (lock) {
			lastPing = null;
		}
	}
	public final void run() {

		try {
			while (running && !owner.isStopped()) {

				try {
					Thread.sleep(interval);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				if (!running || owner.isStopped())
					break;

				if (lastPing != null && !"init".equals(lastPing)) {
					ConnectionBase.log(4,
							new StringBuffer().append(
									"There is a ping '").append(lastPing)
									.append("' without a response").toString());
					owner
							.reportError(new ServiceException(
									"communication.timeout",
									new StringBuffer().append(
											"There is a ping '").append(
											lastPing).append(
											"' without a response").toString()));
				}
				// Skip pinging while paused
				if (isWaiting())
					continue;

				try {
					// The ping runs under lock, so shutdown's clearing of lastPing waits until the
					// new identifier is stored.
					synchronized (lock) {
						lastPing = owner.pingServer();
					}
				} catch (Throwable t) {
					// A failed ping is logged and reported, but the loop carries on with the next
					// round.
					t.printStackTrace();
					ConnectionBase.log(4,
							new StringBuffer().append(
									"Ping to server failed: ").append(
									t.toString()).toString());
					owner.reportError(new ServiceException(
							"communication.timeout", new StringBuffer()
									.append("Ping to server failed: ").append(
											t.toString()).toString()));
				}

			}
		} catch (Throwable t) {
			t.printStackTrace();
			ConnectionBase.log(4,
					new StringBuffer().append("XbPinger: ").append(
							t.toString()).toString());
			owner.reportError(new ServiceException(
					"communication.timeout",
					new StringBuffer().append(
							"Problem in XbPinger: ").append(
							t.toString()).toString()));
		}

		if (ConnectionBase.isLoggable(1))
			ConnectionBase
					.log(1,
							"XbPinger - exiting");
	}

	private synchronized boolean isWaiting() {
		return waiting;
	}

	public final synchronized void setWaiting(boolean f) {
		waiting = f;
	}
	
	/**
	 * Signals the thread to stop the loop and return.
	 */
	public final void terminate() {

		running = false;
	}
}
