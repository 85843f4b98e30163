/*
 * Processes a slice of an int array using a frequency value.
 */
package unnamed;

public interface IntArrayProcessor {
    void process(final int[] array, final int offset, final int length,
            final int frequency);

    int transform(final int frequency);
}
