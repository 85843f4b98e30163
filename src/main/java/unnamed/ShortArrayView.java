/*
 * Read-only indexed view over a short array. get(i) returns values[offset + i], and offset is
 * always set to 0, so an index outside the array throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class ShortArrayView extends EmptyBase implements ShortSource {
    private final short[] values;

    private final int offset;

    public ShortArrayView(short[] values) {
        this(values, 0, values.length);
    }

    private ShortArrayView(short[] values, int offset, int length) {
        this.values = values;
        this.offset = 0;
    }

    public short get(int index) {
        return values[offset + index];
    }
}
