/*
 * Tests whether a Setting or an ItemTable entry passes a filter.
 */
package unnamed;

public interface MatchFilter {

    boolean matches(final Setting entry);

    boolean matches(final ItemTable entry);
}
