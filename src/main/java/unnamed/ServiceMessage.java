/*
 * A request to one of the server's services (buddy, track, map) or its answer, also a config
 * message to the device. It travels as the content of a broker message in this XML form:
 * <sm><service/><type/><task/><enc/><label/><mime/><result/><payload/><data/><p n='name'>value</p>...</sm>
 * where data is base64 and every element is left out when empty.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class ServiceMessage {
    private String service = "";
    private String serviceType = "";
    private String task = "";
    private String encoding = "";
    private String label = "";
    private String resultMime = "";
    private String result = "";
    private String payload = "";
    private byte[] data;
    private Hashtable properties = new Hashtable();
    private boolean handled;

    public void setService(String service) {
        this.service = service;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getTask() {
        return task;
    }

    /** @param xml the XML body of the request */
    public void setPayload(String xml) {
        this.payload = xml;
    }

    public String getPayload() {
        return payload;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** @return the binary data of the message (sent base64 encoded), or null */
    public byte[] getData() {
        return data;
    }

    /** @param value ignored when null */
    public void setProperty(String key, String value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    /** @param encoding how the answer's data is to be encoded, e.g. "base64" */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getResultMime() {
        return resultMime;
    }

    public String getResult() {
        return result;
    }

    /** @return true when the receiver already processed the message itself */
    public boolean isHandled() {
        return handled;
    }

    void setHandled(boolean handled) {
        this.handled = handled;
    }

    public String toXml() {
        XmlWriter w = new XmlWriter(256);
        w.appendRaw("<sm>");
        add(w, "service", service);
        add(w, "type", serviceType);
        add(w, "task", task);
        add(w, "enc", encoding);
        add(w, "label", label);
        add(w, "mime", resultMime);
        add(w, "result", result);
        add(w, "payload", payload);
        if (data != null) {
            add(w, "data", Base64.encode(data));
        }
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            w.appendRaw("<p n='").appendText(key).appendRaw("'>").appendText((String) properties.get(key)).appendRaw("</p>");
        }
        return w.appendRaw("</sm>").toString();
    }

    static void add(XmlWriter w, String tag, String value) {
        if (value != null && value.length() > 0) {
            w.appendRaw("<" + tag + ">").appendText(value).appendRaw("</" + tag + ">");
        }
    }

    /**
     * @param xml the UTF-8 XML of a message
     * @return the message, or null when the XML is not one
     */
    public static ServiceMessage parse(byte[] xml) {
        ServiceMessage m = new ServiceMessage();
        KXmlParser x = new KXmlParser();
        try {
            x.setInput(new ByteArrayInputStream(xml), "UTF-8");
            x.nextTag();
            x.require(XmlPullParser.START_TAG, null, "sm");
            while (x.nextTag() == XmlPullParser.START_TAG) {
                String tag = x.getName();
                String key = x.getAttributeValue(null, "n");
                String value = x.nextText();
                if ("p".equals(tag)) m.setProperty(key, value);
                else if ("service".equals(tag)) m.service = value;
                else if ("type".equals(tag)) m.serviceType = value;
                else if ("task".equals(tag)) m.task = value;
                else if ("enc".equals(tag)) m.encoding = value;
                else if ("label".equals(tag)) m.label = value;
                else if ("mime".equals(tag)) m.resultMime = value;
                else if ("result".equals(tag)) m.result = value;
                else if ("payload".equals(tag)) m.payload = value;
                else if ("data".equals(tag)) m.data = Base64.decode(value);
            }
            return m;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
