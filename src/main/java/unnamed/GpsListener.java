package unnamed;

/**
 * A GPS data source as its FixListener sees it: the provider of the current sentence.
 */
public interface GpsListener {
    /** @return the current sentence or null */
    NmeaSentence getData();
}
