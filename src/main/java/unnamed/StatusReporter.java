package unnamed;

public interface StatusReporter {
	public void report(AppScreen originator, String id);
}
