/*
 * Holds one chat message: a sender string, an optional byte payload and the XML text of the
 * message element, plus priority, delivery state and flag values set by callers. The XML text is
 * parsed lazily and at most once, on the first call to getSessionId or toString, to fill the
 * sender, the session number and the client properties. parseRoute splits '/'-separated routes for
 * both uses. getText, getFrom and getPayload replace null fields with empty values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A client-server chat message.
 */
public final class Screen {

	/**
	 * The source of this message, or null.
	 */
	private String from;

	/**
	 * A payload with arbitrary content, or null.
	 */
	private byte[] payload;

	/**
	 * The XML text of this message element.
	 */
	private String text;

	private String sender;
	private int sessionId;
	private String origin;

	private int priority = 5;
	private int deliveryState;
	private long timestamp;

	private transient boolean persistent;

	public static final byte[] EMPTY_BYTES = new byte[0];
	/**
	 * Returned by parseRoute for unusable routes: empty session, key and application parts.
	 */
	private static final String[] EMPTY_PARTS = new String[] { "", "", "" };

	/**
	 * Created by parse; holds the clientProperty settings keyed by their names.
	 */
	private ItemTable properties;
	private boolean parsed;


	public Screen() {

		deliveryState = 0;
		timestamp = 0;
	}

	public Screen(String text) {

		deliveryState = 0;
		timestamp = 0;

		this.text = text;
	}
	
	/**
	 * Creates a UTF-8 encoded chat message.
	 * @param from the sender
	 * @param content all UTF-8 textual content of the actual message
	 * @param stream the XML text of the message element
	 */
	public Screen(String from, String content, String stream) {

		deliveryState = 0;
		timestamp = 0;

		this.from = from;

		try {
			// The content is stored as UTF-8 bytes, or in the platform default encoding if UTF-8
			// is unsupported.
			this.payload = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			this.payload = content.getBytes();
		}
		this.text = stream;
	}

	/**
	 * Creates a chat message with a binary payload
	 * @param from the sender
	 * @param content the message data, binary
	 * @param stream the XML text of the message element
	 */
	public Screen(String from, byte[] content, String stream) {

		deliveryState = 0;
		timestamp = 0;

		this.from = from;
		this.payload = content;
		this.text = stream;
	}

	public final String getText() {

		return text == null ? "" : text;
	}


	public final String getFrom() {

		return from == null ? "" : from;
	}
	
	/**
	 * Gets the key field of the from attribute.
	 * 
	 * @return the key value or an empty string.
	 */
	public final String getKey() {

		String key = Util.findValue(getFrom(), "key", "oid");
		return key == null ? "" : key;
	}
	
	/**
	 * An optional payload with arbitrary content, or an empty array.
	 * 
	 * @return the payload
	 */
	public final byte[] getPayload() {

		return payload == null ? EMPTY_BYTES : payload;
	}

	/**
	 * Decodes the payload the same way it was encoded; an absent payload gives an empty string.
	 */
	public final String getContentString() {
		try {
			return new String(getPayload(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			return new String(getPayload());
		}
	}

	public final long getSize() {

		// Counts the characters of the text and the sender plus the payload bytes, e.g. 40 + 10 +
		// 100 = 150.
		return getText().length() + getFrom().length() + getPayload().length;
	}

	private void parse() {

		if (parsed)
			return;

		// Set before parsing, so a parse that fails is not retried.
		parsed = true;

		// Blank text leaves properties null and every parsed field at its default.
		if (text == null || text.trim().length() <= 0)
			return;

		KXmlParser parser = new KXmlParser();
		String currentTag = "";
		Setting cp = null;	// Set if inside clientProperty
		properties = new ItemTable();

		try {
			parser.setInput(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
					.next()) {
				if (type == XmlPullParser.START_DOCUMENT)
				/* ignore */;
				else if (type == XmlPullParser.END_DOCUMENT)
					/* ignore */;
				else {
					if (type == XmlPullParser.START_TAG) {
						currentTag = parser.getName();
						// The session number is the last '/'-separated part of the name attribute,
						// e.g. "a/b/42" gives 42.
						if ("session".equals(currentTag)) {
							final String sourceJid = parser.getAttributeValue(null, "name");
							final String[] parts = parseRoute(sourceJid);
							sessionId = Util.parseInt(parts[2], 0);
						} else if ("persistent".equals(currentTag))
							/* ignore */;
						else if ("clientProperty".equals(currentTag)) {
							// A named clientProperty opens a pending Setting; its value arrives
							// with the next text event.
							String name = parser.getAttributeValue(null, "name");
							if (name != null) {
								cp = new Setting(name, "");
								String vtype = parser.getAttributeValue(null, "type");
								if (vtype != null)
									/* ignore */;
							}
						} else if ("qos".equals(currentTag))
							/* ignore */;
						else
							System.out.println(new StringBuffer().append("Ignoring start tag ")
									.append(currentTag).toString());
					} else if (type == XmlPullParser.END_TAG)
						/* ignore */;
					else if (type == XmlPullParser.TEXT) {

						// Text belongs to the most recent start tag, since end tags do not reset
						// currentTag.
						String value = parser.getText();
						if ("sender".equals(currentTag))
							sender = value;
						else if ("priority".equals(currentTag))
							/* ignore */;
						else if ("persistent".equals(currentTag)) {

							if ("false".equals(value))
								/* ignore */;
						} else if ("clientProperty".equals(currentTag)) {

							// The completed property is stored under its name and the pending
							// setting is cleared.
							if (cp != null) {
								cp.setValue(value);
								properties.getEntries().put(cp.getName(), cp);
								cp = null;
							}
						}
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (XmlPullParserException ex) {
			ex.printStackTrace();
		}
	}

	private String getSenderName() {

		if (!parsed)
			parse();

		return sender;
	}

	public final boolean isPersistent() {

		return persistent;
	}

	public final void setPersistent(boolean persistent) {

		this.persistent = persistent;
	}

	public final int getDeliveryState() {

		return deliveryState;
	}

	public final void setDeliveryState(int state) {

		deliveryState = state;
	}


	public final int getPriority() {

		return priority;
	}

	public final void setPriority(int h) {

		priority = h;
	}

	public final long getExpiry() {

		return timestamp;
	}
	
	/**
	 * The session number parsed from the message.
	 * 
	 * @return the session number, or 0
	 */
	public final int getSessionId() {

		if (!parsed)
			parse();

		return sessionId;
	}

	/**
	 * Splits a route at '/' and picks three of its parts.
	 * 
	 * @param sourceJid a route separated by '/'
	 * @return an array of the fifth-last part (or ""), the key part and the last part, or empty parts
	 */
	private static String[] parseRoute(String sourceJid) {

		String[] parts;

		// Fewer than two parts leave no key and application part to pick.
		if (sourceJid == null || sourceJid.length() < 0
				|| (parts = Util.split(sourceJid, '/')).length < 2)

			return EMPTY_PARTS;

		try {
			String sessionId = "", key;
			// For "h/s1/u/res/session/app": "app" is the last part, the "session" before it is
			// skipped so the key is "res", and with six or more parts the fifth-last, "s1", is the
			// session part.
			final String appid = parts[parts.length - 1];
			key = parts[parts.length - 2];
			// Skip a "session" part before the last one
			if (parts.length > 2 && "session".equals(parts[parts.length - 2])) {
				key = parts[parts.length - 3];
			}
			if (parts.length >= 6) {
				sessionId = parts[parts.length - 5];
			}

			return new String[] { sessionId, key, appid };
		} catch (Throwable e) {
			e.printStackTrace();
			return EMPTY_PARTS;
		}
	}

	/**
	 * Gets a short text tip for this message suitable as a screen menu item.
	 * 
	 * @return the Message text suitable to be shown as a menu item
	 */
	public final String toString() {
		// The origin is taken once from the key part of the parsed sender and cached for later
		// calls.
		if (getSenderName() != null)
			return getKey() + " from " + (origin != null ? origin : (origin = parseRoute(getSenderName())[1]));
		else
			return getKey();
	}
}
