package unnamed;

/**
 * Receives the data of a GPS source: each new sentence is announced by handing over the source,
 * whose getData() returns it.
 */
public interface FixListener {
    /** New data is available.
     * @param source provider of the current sentence */
    void onGpsData(GpsListener source);
}
