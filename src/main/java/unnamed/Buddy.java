/*
 * A buddy, the element of a Batch: one "b" element of the buddy service,
 * <b ln='LOGIN' s='1|0' f='xsms,status,gps,hist' p='xsms,gps'/>, with the login name, the online
 * status, the flags the list's owner grants the buddy (f), the permissions the buddy grants the owner
 * (p) and the buddy's last known position.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Buddy
 * <p>A buddy of the logged-in user. The keys of flags and permissions are
 * xsms, status, gps and hist.
 */
public final class Buddy {
	/** What I grant this buddy: key -> label */
	public Hashtable flags = new Hashtable();
	/** What this buddy grants me: key -> label */
	public Hashtable permissions = new Hashtable();
	/** The last position received from this buddy, or null */
	public NmeaSentence location;
	private String loginName = "";
	private int status;

	public Buddy() {
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/** The name shown for this buddy: the login name, as the buddy list carries no other.
	 * @return the display name
	 */
	public String getName() {
		return loginName;
	}

	/** @return 1 when the buddy is online, else 0 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** @param key xsms, status, gps or hist
	 * @return true if I grant this buddy the flag
	 */
	public boolean hasFlag(String key) {
		return flags.containsKey(key);
	}

	/** Reads the "b" element the parser stands on and leaves the parser on its end tag.
	 * @param x the parser, on the start tag of a b element
	 * @param pk the kind of the batch as Batch.parse got it; a b element carries all its data itself
	 * @return the buddy
	 */
	public static Buddy parse(KXmlParser x, int pk) throws IOException, XmlPullParserException {
		Buddy b = new Buddy();
		String v = x.getAttributeValue("", "ln");
		if (v != null) {
			b.loginName = v;
		}
		b.status = "1".equals(x.getAttributeValue("", "s")) ? 1 : 0;
		putAll(b.flags, x.getAttributeValue("", "f"));
		putAll(b.permissions, x.getAttributeValue("", "p"));
		x.nextTag();
		return b;
	}

	private static void putAll(Hashtable table, String list) {
		if (list == null) {
			return;
		}
		String[] keys = Util.split(list, ',');
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i].trim();
			if (key.length() > 0) {
				table.put(key, key);
			}
		}
	}

	/** Produces the "b" element of this buddy.
	 * @return the XML text
	 */
	public String toXml() {
		XmlWriter w = new XmlWriter(128);
		w.appendRaw("<b ln='").appendText(loginName).appendRaw("' s='").appendRaw(status == 1 ? "1" : "0");
		w.appendRaw("' f='").appendText(join(flags)).appendRaw("' p='").appendText(join(permissions));
		w.appendRaw("'/>");
		return w.toString();
	}

	private static String join(Hashtable table) {
		StringBuffer sb = new StringBuffer();
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append((String) keys.nextElement());
		}
		return sb.toString();
	}
}
