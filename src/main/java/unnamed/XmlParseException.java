package unnamed;

/**
 * Malformed or unexpected XML met by XmlParser.
 */
public class XmlParseException extends Exception {
    public XmlParseException(String message) {
        super(message);
    }
}
