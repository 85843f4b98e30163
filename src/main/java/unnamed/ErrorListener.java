package unnamed;

/**
 * Told of the errors of a ChatSession (nothing implements it yet).
 */
public interface ErrorListener {
}
