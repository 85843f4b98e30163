package unnamed;

/**
 * Byte consumer.
 */
public interface ByteSink {

    /** Writes length bytes of block from blockStart into this sink at offset. */
    void writeBytes(byte[] block, int blockStart, int offset, int length);

    /** Reads length bytes of this sink from blockStart into dst at offset. */
    void readBytes(int blockStart, byte[] dst, int offset, int length);

    /** Writes length bytes of this sink from offset into sink at sinkPos. */
    void forwardTo(int offset, ByteSink sink, int sinkPos, int length);

    /** Clears this sink from pos to its end. */
    void clearFrom(int pos);

}
