package unnamed;

/**
 * A captured picture as it is handed on for publishing: the encoded bytes, their MIME type and a
 * description (the picture size, for example "640x480").
 */
public final class ImageData {

	/** The encoded picture. */
	public byte[] data;
	/** MIME type of data, for example "image/jpeg"; null when unknown. */
	public String mimeType;
	/** Free text about the picture; empty when there is none. */
	public String description = "";
}
