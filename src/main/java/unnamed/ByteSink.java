package unnamed;

/**
 * Byte consumer.
 */
public interface ByteSink {

    void writeBytes(byte[] data, int offset, int length, int flags);

    void writeBytesAt(int dstOffset, byte[] content, int srcOffset, int length);

    void forwardTo(int dstOffset, ByteSink src, int srcOffset, int length);

    void setFlags(int flags);

}
