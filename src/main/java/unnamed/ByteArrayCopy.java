/*
 * Stores its own copy of the given bytes, made at construction; getData returns that internal
 * array itself, not another copy.
 */
package unnamed;

/**
 * Holds a copy of a byte array.
 */
public final class ByteArrayCopy implements ByteSource {

    private byte[] data;

    public ByteArrayCopy(byte[] src) {
        this(src, 0, src.length);
    }

    private ByteArrayCopy(byte[] src, int off, int len) {
        data = new byte[len];
        System.arraycopy(src, 0, data, 0, len);
    }

    public byte[] getData() {
        return data;
    }

}
