package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream, optionally reading only a single byte per bulk read.
 */
public class ChunkedInputStream extends InputStream {

    /**
     * the wrapped stream
     */
    private volatile InputStream wrapped = null;

    private boolean singleByte = false;

    /**
     * Wraps the input stream.
     * 
     * @param theWrapped a good input stream
     * @param theSingleByte whether bulk reads return only one byte
     */
    protected ChunkedInputStream(final InputStream theWrapped, final boolean theSingleByte) {
        wrapped = theWrapped;
        singleByte = theSingleByte;
    }

    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {

        return wrapped.read();
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    public int read(final byte[] b) throws IOException {

        return read(b, 0, b.length);
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(final byte[] b, final int offset, final int userBufferLen) throws IOException {

        return readBytes(b, offset, userBufferLen);
    }

    /**
     * Reads into the buffer, only one byte if single byte mode is set.
     * 
     * @param b the buffer
     * @param offset start offset in the buffer
     * @param readLimitLeft maximum number of bytes to read
     * @return bytes read, or -1 at the end of the stream
     * @exception IOException when error
     */
    public final int readBytes(final byte[] b, final int offset, final int readLimitLeft)
            throws IOException {
        if (readLimitLeft == 0) {
            return 0;
        }

        if (singleByte) {

            final int value = wrapped.read();
            if (value < 0) {
                return -1;
            }
            b[offset] = (byte) value;
            return 1;

        } else {
            return wrapped.read(b, offset, readLimitLeft);
        }
    }

    /**
     * @see java.io.InputStream#skip(long)
     */
    public long skip(final long n) throws IOException {

        return wrapped.skip(n);
    }

    public int available() throws IOException {
        return availableCount();
    }

    public final int availableCount() throws IOException {
        return wrapped.available();
    }

    public void close() throws IOException {
        wrapped.close();
    }

    /**
     * @see java.io.InputStream#mark(int)
     */
    public synchronized void mark(final int readLimit) {

        wrapped.mark(readLimit);
    }

    /**
     * @see java.io.InputStream#reset()
     */
    public synchronized void reset() throws IOException {

        wrapped.reset();
    }

    /**
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {

        return wrapped.markSupported();
    }
}
