package unnamed;

/**
 * Gives its bytes.
 */
public interface ByteSource {
    byte[] getData();
}
