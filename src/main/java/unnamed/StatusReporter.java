/*
 * Reports an id from the Screen that originated it.
 */
package unnamed;

public interface StatusReporter {
	public void report(Screen originator, String id);
}
