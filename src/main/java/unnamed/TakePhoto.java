package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Helper class to implement preview and capturing of photos from a device camera.
 */
public final class TakePhoto implements ActionHandler {

	private Settings config;
	private BaseScreen ui;
	private Player player;
	private VideoControl videoControl;

	/**
	 * Monitor that handleCommand notifies on a single-item command; getLock hands the same object
	 * to other package code so it can synchronize on it.
	 */
	private Object lock = new Object();
	/**
	 * Both flags are written by startCapture and handleCommand and read by other package code
	 * through isDone and isCancelled.
	 */
	private boolean done;
	private boolean cancelled;
	final Command captureCommand;

	private Command okCommand;

	private boolean sizeInUrl = false;

	public TakePhoto(Settings config, BaseScreen ui) {
		this.config = config;
		this.ui = ui;

		// Whether the chosen encoding is appended to the capture URL
		sizeInUrl = this.config.getBoolean("photoSizeInUrl", false);
		// Both commands are OK-type commands, so handleCommand tells them apart by identity; the
		// same instances must be the ones added to forms.
		this.captureCommand = BaseScreen.createOkCommand(Util
				.getString("photo.capture", "Capture"));
		okCommand = BaseScreen.createOkCommand(Util.getString(
				"photo.add", "Ok"));
	}
	
	/**
	 * Selects the encoding to use for capturing image.
	 * @param size one of default, small, medium or big, or an actual encoding URL 
	 * @return encoding being used for snapshot capture, or null for the default
	 */
	private String chooseEncoding(String size) {

		// A null or empty size falls back to the photoSize setting, which itself defaults to
		// "default".
		if (size == null || size.length() <= 0)
			size = config.getString("photoSize", "default");

		if ("default".equals(size)) {

			return null;
		}

		// For the three size names, the device's snapshot encodings from the standard
		// video.snapshot.encodings property are scanned and the first whose width falls in the
		// band is returned: small under 200, medium 200 to 399, big 400 and up. For example
		// "encoding=jpeg&width=320&height=240" is picked for medium.
		if ("small".equals(size) || "medium".equals(size) || "big".equals(size)) {

			String vsup;
			// Without that property the default encoding (null) is used.
			if ((vsup = System.getProperty("video.snapshot.encodings")) == null)
				return null;
			String encoding;
			String[] encodings = Util.split(vsup, ' ');
			for (int i = 0; i < encodings.length; i++)
				if ((encoding = encodings[i]) != null) {

					// Each encoding is split into name=value attributes; only width is read, so an
					// entry without a width never matches any band.
					String[] attrs = Util.split(encoding, '&');
					int width = 0;
					for (int k = 0; k < attrs.length; k++) {
						String[] vals = Util.split(attrs[k], '=');
						if (vals.length >= 0) {
							String name = vals[0];
							if ("width".equals(name))
								width = Integer.valueOf(vals[1]).intValue();
							else if ("height".equals(name))
								;
							else if ("encoding".equals(name))
								;
						}
					}

					if (width != 0) {
						if ("small".equals(size)) {

							if (width < 200)
								return encoding;
						} else if ("medium".equals(size)) {

							if (width >= 200 && width < 400)
								return encoding;
						} else if ("big".equals(size)) {

							if (width >= 400)
								return encoding;
						}
					}
				}

			// Fall back to recognized settings
			if ("small".equals(size))
				return "encoding=jpeg&width=160&height=120";
			else if ("medium".equals(size))
				return "encoding=jpeg&width=320&height=240";
			else if ("big".equals(size))
				return "encoding=jpeg&width=640&height=480";
			else
				return null;
		}

		// Treat as encoding URL
		return size;
	}
	
	/**
	 * Indicates whether photo capture is supported with a format of given size.
	 * @param size "default", "small", "medium", "big", or a full URL specifying the encoding
	 * @return true if taking photos is supported with this size
	 */
	public final boolean isSupported(String size) {
		// Support is judged only by whether a player can be created for the chosen encoding;
		// createPlayer already shows an alert when it cannot. The test player is closed again
		// so the camera is free for startCapture.
		Player test = createPlayer(chooseEncoding(size));
		if (test == null)
			return false;
		test.close();
		return true;
	}

	/**
	 * Opens a camera player, reporting the locator as an info message first. I/O and media
	 * failures raise a warning alert, anything else an error alert, and in all those cases null is
	 * returned.
	 */
	private Player createPlayer(String encoding) {
		try {
			String url = "capture://video";
			if (sizeInUrl && encoding != null)
				url += "?" + encoding;

			ui.showMessage(new StringBuffer().append("createPlayer(").append(url).append(")")
					.toString(), AlertType.INFO);
			return Manager.createPlayer(url);
		} catch (IOException ioe) {
			ui.showAlert(Util.getString( "photo.title",
					"Photo"), ioe.toString(), AlertType.WARNING);
		} catch (MediaException e) {
			ui.showAlert(Util.getString( "photo.title",
					"Photo"), e.toString(), AlertType.WARNING);
		} catch (Throwable e) {
			ui.showAlert(Util.getString( "photo.title",
					"Photo"), e.toString(), AlertType.ERROR);
		}
		return null;
	}
	
	/**
	 * Creates a camera player and starts the capture task in a new thread.
	 * 
	 * @param size - either "default", "small", "medium", "big" or a full URL specifying the encoding
	 * @param tag not used
	 * @return true if the player could be created
	 */
	public final boolean startCapture(String size, final Object tag) {
		final String title = Util.getString( "photo.title",
				"Photo");

		// Any earlier player is closed first, so this instance holds at most one camera player.
		closePlayer();
		final String encoding = chooseEncoding(size);
		player = createPlayer(encoding);
		if (player == null)
			return false;

		// Clears the video control and the cancelled flag left by an earlier capture before the
		// new task starts with the chosen encoding.
		videoControl = null;
		cancelled = false;
		Thread thr = new Thread(new CaptureTask(this, player, title, this, null, encoding));
		thr.start();
		return true;
	}
	
	/**
	 * In a synchronized fashion, cleans up the media player
	 */
	private synchronized void closePlayer() {
		// The field is read and cleared before closing, so a second call finds null and does
		// nothing.
		Player pl = this.player;
		player = null;
		if (pl != null)
			pl.close();
	}

	public final boolean handleCommand(String appid, Command c, Displayable parent,
			ScrollingTextItem item, Object extra) {
		// The array length picks the source: four items come from the preview form built by
		// showPreview, one item from another caller.
		Object[] params = (Object[]) extra;
		if (params.length == 4) {	// from the preview form

			// Take captured image
			final byte[] bytes = (byte[]) params[0];
			final String mime = (String) params[1];
			final Image image = (Image) params[2];

			ImageData attachment = new ImageData();
			attachment.data = bytes;

			String lc;
			if (mime == null)
				lc = null;
			else
				lc = mime.toLowerCase();
			// The MIME type is matched by substring anywhere, so "png" and "image/png" both match;
			// a null MIME counts as JPEG, and one matching none of the three leaves mimeType unset.
			if (lc == null || lc.indexOf("jpeg") >= 0 || lc.indexOf("jpg") >= 0)
				attachment.mimeType = "image/jpeg";
			else if (lc.indexOf("png") >= 0)
				attachment.mimeType = "image/png";
			else if (lc.indexOf("gif") >= 0)
				attachment.mimeType = "image/gif";

			// The description records the full image size, for example "640x480". The second
			// argument is true only for the OK command, so the back command reports the photo as
			// not accepted.
			attachment.description = new StringBuffer().append(image.getWidth()).append("x").append(image.getHeight()).toString();
			ui.onPhotoTaken(attachment, c == okCommand);
			return true;
		} else if (params.length == 1) {
			// Marks the capture finished and wakes every thread waiting on lock; for any command
			// other than capture cancelled is set as well, so no snapshot is taken.
			if (c != captureCommand)
				cancelled = true;
			done = true;
			synchronized (lock) {
				lock.notifyAll();
			}	// Any other command than capture reports an empty image
			if (c != captureCommand) {

				ImageData attachment = new ImageData();
				attachment.data = new byte[0];
				ui.onPhotoTaken(attachment, false);
			}

			return true;
		}
		// Any other array length is reported as an error but still counts as handled.
		ui.showMessage("Unknown command in TakePhoto", AlertType.ERROR);
		return true;
	}

	/**
	 * These static accessors give package code access to this instance's private state; the
	 * capture task started by startCapture is built with this instance.
	 */
	static void setVideoControl(TakePhoto photo, VideoControl videoControl) {
		photo.videoControl = videoControl;
	}

	static VideoControl getVideoControl(TakePhoto photo) {
		return photo.videoControl;
	}

	static BaseScreen getUi(TakePhoto photo) {
		return photo.ui;
	}

	static Object getLock(TakePhoto photo) {
		return photo.lock;
	}

	static boolean isDone(TakePhoto photo) {
		return photo.done;
	}

	static void clearDone(TakePhoto photo, boolean value) {
		photo.done = false;
	}

	static boolean isCancelled(TakePhoto photo) {
		return photo.cancelled;
	}

	/**
	 * Creates a form showing a scaled preview of a captured image, and allows the user to 
	 * decide whether to use the image or not. The form executes the "photoIsTaken"
	 * action, passing Object array of {byte[] data, String mime, Image image, Object tag} 
	 * as actionData.
	 */
	static void showPreview(TakePhoto photo, byte[] data, String mime, Object tag) {
		// The preview width is the current displayable's width less 10 pixels, or 160 when that is
		// zero, and the height keeps the aspect ratio: 640x480 into 230 gives 230x172.
		Image image = Image.createImage(data, 0, data.length);
		int previewWidth = photo.ui.getDisplay().getCurrent().getWidth() - 10;
		int width = image.getWidth();
		int height = image.getHeight();
		if (previewWidth == 0)
			previewWidth = 160;
		int previewHeight = previewWidth * height / width;

		// Scale the image down pixel by pixel
		Image scaled = Image.createImage(previewWidth, previewHeight);
		Graphics g = scaled.getGraphics();
		// Nearest-neighbour scaling: a 1x1 clip at (x, y) plus an offset draw makes source pixel
		// (x*width/previewWidth, y*height/previewHeight) land there. With width 640 and
		// previewWidth 230, column 100 shows source column 278.
		for (int y = 0; y < previewHeight; y++) {
			for (int x = 0; x < previewWidth; x++) {
				g.setClip(x, y, 1, 1);
				g.drawImage(image, x - x * width / previewWidth, y - y * height / previewHeight,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		// Makes an immutable copy of the drawn buffer for the ImageItem.
		Image preview = Image.createImage(scaled);
		String label = new StringBuffer().append(image.getWidth()).append("x").append(image.getHeight())
				.append(", ").append(data.length).append(" bytes").toString();
		ImageItem imageItem = new ImageItem(label, preview, ImageItem.LAYOUT_CENTER, "Preview");
		Form form = new Form(Util.getString("photo.title", "Photo"));
		form.append(imageItem);
		form.addCommand(photo.okCommand);
		form.addCommand(photo.ui.getBackCommand());
		// The action gets the four-item array that handleCommand expects on its preview path.
		form.setCommandListener(new DelayedCommand(photo, "photoIsTaken", null,
				new Object[] { data, mime, image, tag }));
		photo.ui.showScreen(form);
	}
}
