package unnamed;

/**
 * Common base class of the array views; holds nothing.
 */
public class EmptyBase {
}
