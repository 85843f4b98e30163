/*
 * Holds one message's fields as strings plus a read flag, and converts it to and from a compact
 * XML form with short tag names under a root <x>. parse accepts child elements in any order,
 * filling the known ones and reading past ft, tt and fl without storing them. toXml writes sent
 * time, sender, recipient, subject and body, optionally the id and read flag, and the NMEA text
 * when it is not empty. Fields default to empty strings and read to true, so absent elements keep
 * those values. Parse errors are printed, and the partly filled message is still returned.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XsmsMessage {
    private String from = "";

    private String to = "";

    private String subject = "";

    private String body = "";

    private String sentTime = "";

    private String id = "";

    private String nmeaSentence = "";

    /**
     * A parsed message without an <rd> element counts as read.
     */
    private boolean read = true;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public static XsmsMessage parse(final String messageAsXml) {
        final XsmsMessage m = new XsmsMessage();
        final KXmlParser parser = new KXmlParser();
        try {
            // An unsupported encoding would surface as an IOException and be caught below; a null
            // argument is not caught.
            parser.setInput(new ByteArrayInputStream(messageAsXml.getBytes("UTF-8")),
                    "UTF-8");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "x");
            for (;;) {
                // An END_TAG here is taken as </x>, which ends the loop.
                if (parser.nextTag() == XmlPullParser.END_TAG) {
                    break;
                } else {
                    // A null name lets any start tag pass; the name is then dispatched below.
                    parser.require(XmlPullParser.START_TAG, null, null);
                    final String tagName = parser.getName();
                    if (tagName.equals("st")) {
                        m.sentTime = parser.nextText();
                    } else if (tagName.equals("ft")) {
                        parser.nextText();// unused
                    } else if (tagName.equals("f")) {
                        m.from = parser.nextText();
                    } else if (tagName.equals("tt")) {
                        parser.nextText();// unused
                    } else if (tagName.equals("to")) {
                        m.to = parser.nextText();
                    } else if (tagName.equals("fl")) {
                        parser.nextText();// unused
                    } else if (tagName.equals("sb")) {
                        m.subject = parser.nextText();
                    } else if (tagName.equals("b")) {
                        m.body = parser.nextText();
                    } else if (tagName.equals("id")) {
                        m.id = parser.nextText();
                    } else if (tagName.equals("rd")) {
                        // Only the exact text "1" means read; "0", "true" or empty text give
                        // false.
                        m.read = parser.nextText().equals("1");
                    } else if (tagName.equals("enmea")) {
                        m.nmeaSentence = parser.nextText();
                    }
                    // An unrecognised element is not consumed, so this check fails and the failure
                    // is only printed. For an empty or text-only unknown element, the next nextTag
                    // then ends the parse, keeping the fields read before it.
                    try {
                        parser.require(XmlPullParser.END_TAG, null, tagName);
                    } catch (XmlPullParserException cex) {
                        System.out.println("XSMS parsing problenm: "
                                + cex.toString() + ": " + messageAsXml);
                    }
                }
            }
            parser.require(XmlPullParser.END_TAG, null, "x");
        } catch (java.io.IOException iex) {
            iex.printStackTrace();
        } catch (XmlPullParserException cex) {
            cex.printStackTrace();
        }
        return m;
    }

    /**
     * Writes elements in the order st, f, to, sb, b, then id and rd when includeLogisticsData is
     * true, then enmea; parse accepts this order.
     */
    public String toXml(final boolean includeLogisticsData) {

        final XmlWriter xml = new XmlWriter(1024);
        xml.appendRaw("<x>");
        xml.appendRaw("<st>").appendText(sentTime).appendRaw("</st>");
        xml.appendRaw("<f>").appendText(from).appendRaw("</f>");
        xml
                .appendRaw("<to>").appendText(
                        to).appendRaw("</to>");
        xml.appendRaw("<sb>").appendText(subject)
                .appendRaw("</sb>");
        xml.appendRaw("<b>").appendText(body).appendRaw("</b>");
        if (includeLogisticsData) {
            // The id goes in through appendRaw, while the other field values go through
            // appendText.
            xml.appendRaw("<id>").appendRaw(id).appendRaw(
                    "</id>");
            if (read) {
                xml.appendRaw("<rd>1</rd>");
            } else {
                xml.appendRaw("<rd>0</rd>");
            }
        }

        // The NMEA element depends only on the text being non-empty, not on includeLogisticsData.
        if (nmeaSentence.length() > 0) {
            xml
                    .appendRaw("<enmea>")
                    .appendText(nmeaSentence).appendRaw("</enmea>");
        }

        xml.appendRaw("</x>");
        return xml.toString();
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getSentTime() {
        return sentTime;
    }

    public void setSentTimeNow() {
        sentTime = Util.now();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNmeaSentence(String nmeaSentence) {
        this.nmeaSentence = nmeaSentence;
    }
}
