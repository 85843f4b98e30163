package unnamed;

/**
 * Gives short values by index.
 */
public interface ShortSource {
    short get(int index);
}
