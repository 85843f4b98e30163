package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML pull parser over kXML2. Event types: 0 start document, 1 end document, 2 start tag,
 * 3 end tag, 4 text. Parse errors come as XmlParseException.
 */
public class XmlParser {
    private final KXmlParser parser = new KXmlParser();

    public void setInput(InputStream in, String encoding) throws XmlParseException {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    public void open(InputStream in, String encoding) throws XmlParseException {
        setInput(in, encoding);
    }

    public int getEventType() throws XmlParseException {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    public int next() throws XmlParseException, IOException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    /** The next start or end tag, skipping whitespace. */
    public int nextTag() throws XmlParseException, IOException {
        try {
            return parser.nextTag();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    /** The text of the current element; leaves the parser on its end tag. */
    public String nextText() throws XmlParseException, IOException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    /** Fails unless the current event has the type and, where not null, the namespace and name. */
    public void require(int type, String namespace, String name) throws XmlParseException, IOException {
        try {
            parser.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    public String getName() {
        return parser.getName();
    }

    public String getText() {
        return parser.getText();
    }

    public int getAttributeCount() {
        return parser.getAttributeCount();
    }

    public String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    public String getAttributeValue(String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }

    private static XmlParseException wrap(XmlPullParserException e) {
        return new XmlParseException(e.getMessage());
    }
}
