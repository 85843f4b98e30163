/*
 * Static helpers that pass copies between ByteSink instances and plain byte arrays on to the
 * ByteSink's own methods, with a zero-count copy between sinks returning before any call.
 */
package unnamed;

public class BufferUtil {
    public static void copyRange(ByteSink src, int srcOffset, ByteSink dest, int destOffset, int count) {
        if (count == 0) {
            return;
        }
        src.forwardTo(srcOffset, dest, destOffset, count);
    }

    public static void writeBytes(byte[] data, int offset, ByteSink dest, int destOffset, int count) {
        dest.writeBytes(data, offset, destOffset, count);
    }

    public static final void readBytes(ByteSink src, int srcOffset, byte[] dest, int destOffset, int count) {
        src.readBytes(srcOffset, dest, destOffset, count);
    }
}
