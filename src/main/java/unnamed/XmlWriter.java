/*
 * Collects XML in one growing buffer: appendRaw adds markup unchanged, appendText escapes the five
 * XML special characters, and both return the writer so calls can chain before toString reads the
 * result.
 */
package unnamed;

/**
 * Builds XML text: raw markup, and text with &amp; &lt; &gt; &quot; &apos; escaped.
 */
public class XmlWriter {
    private final StringBuffer buffer;

    public XmlWriter(int capacity) {
        buffer = new StringBuffer(capacity);
    }

    public XmlWriter appendRaw(String s) {
        buffer.append(s);
        return this;
    }

    /** Appends the text escaped; null is "". */
    public XmlWriter appendText(String s) {
        // A null text appends nothing but still returns the writer, so a chain goes on.
        if (s == null) {
            return this;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            case '\'':
                buffer.append("&apos;");
                break;
            default:
                // All other characters, control and non-ASCII ones included, are copied unchanged.
                buffer.append(c);
            }
        }
        return this;
    }

    public String toString() {
        return buffer.toString();
    }
}
