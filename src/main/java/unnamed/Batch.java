/*
 * Converts a named batch of elements to and from a "bc" XML element whose ln and t attributes hold
 * the name and type and whose "b" children are parsed by Buddy.parse. Lookup, replacement and
 * removal go by element name and scan the items Vector while holding its lock, so a scan and the
 * change it leads to see the same contents. getItems hands out an array snapshot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Batch
 * <p>Represents a named batch of named elements.
 * Element vector access is synchronized.
 */
public final class Batch {
	public Vector items = new Vector();
	private String name = "";
	/**
	 * Type "all" is the default and is left out of the XML.
	 */
	public String type = "all";

	public Batch() {
	}
	/** Deserializes a batch from an XML element.
	 * @param s the XML text
	 * @param pk int
	 * @return Batch, or null on error
	 */
	public static Batch parse(String s, int pk) {
		Batch b = new Batch();
		KXmlParser x = new KXmlParser();
		try {
			// Any XML or I/O error makes the whole parse return null rather than a partial batch.
			x.setInput(new ByteArrayInputStream(s.getBytes("UTF-8")), "UTF-8");
			x.nextTag();
			x.require(XmlPullParser.START_TAG, null, "bc");
			b.name = x.getAttributeValue("", "ln");
			String type = x.getAttributeValue("", "t");
			if (type != null)
				b.type = type;
			// Children are read until the closing tag. For a b child, Buddy.parse must leave the
			// parser on that child's end tag, which the following check expects, and a null result
			// is skipped.
			while (x.nextTag() != XmlPullParser.END_TAG) {
				x.require(XmlPullParser.START_TAG, null, null);
				String tagname = x.getName();
				if (tagname.equals("b")) {
					Buddy e = Buddy.parse(x, pk);
					if (e != null) {
						b.items.addElement(e);
					}
				}
				x.require(XmlPullParser.END_TAG, null, tagname);
			}
			x.require(XmlPullParser.END_TAG, null, "bc");
			return b;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		} catch (XmlPullParserException xpe) {
			xpe.printStackTrace();
			return null;
		}

	}
	/** Produces the XML element of this batch
	 * @return the XML text
	 */
	public final String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append("bc");
		// A null or empty name and a null or "all" type are omitted, so a default batch serializes
		// as "<bc></bc>".
		if (name != null && name.length() > 0) {
			sb.append(" ln='").append(new XmlWriter(name.length()).appendText(name).toString()).append("'");
		}
		if (type != null && !"all".equals(type)) {
			sb.append(" t='").append(new XmlWriter(type.length()).appendText(type).toString()).append("'");
		}
		sb.append(">");
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Buddy e = (Buddy) items.elementAt(i);
				sb.append(e.toXml());
			}
		}
		sb.append("</").append("bc").append(">");
		return sb.toString();
	}
	/** Adds or replaces an named element in the batch. Excludes duplicate names.
	 * @param e Adds an element to this batch, overwriting and returning a prior element with the same name.
	 */
	public final Buddy addOrReplace(Buddy e) {
		// A same-named element is replaced at its position and the old one returned; otherwise e
		// is appended and null returned, so adding "x" twice keeps one "x".
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Buddy x = (Buddy) items.elementAt(i);
				if (e != null && x.getName().equals(e.getName())) {
					items.setElementAt(e, i);
					return x;
				}
			}
			items.addElement(e);
		}
		return null;
	}

	/** Removes an element by name and returns it.
	 * @param id String
	 * @return Buddy
	 */
	public final Buddy remove(String id) {
		// Only the first element with that name is removed; null means there was no match.
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Buddy x = (Buddy) items.elementAt(i);
				if (x.getName().equals(id)) {
					items.removeElementAt(i);
					return x;
				}
			}
		}
		return null;
	}

	/** Locates an element by name and returns it.
	 * @param name String
	 * @return Buddy
	 */
	public final Buddy find(String name) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Buddy x = (Buddy) items.elementAt(i);
				if (x.getName().equals(name)) {
					return x;
				}
			}
		}
		return null;
	}

	/** Returns the batch as a copy in an array of elements.
	 * @return Buddy[]
	 */
	public final Buddy[] getItems() {
		// The array is filled under the lock, so its length and contents match one moment of the
		// Vector.
		synchronized (items) {
			Buddy[] result = new Buddy[items.size()];
			for (int i = 0; i < items.size(); i++) {
				result[i] = (Buddy) items.elementAt(i);
			}
			return result;
		}
	}
}
