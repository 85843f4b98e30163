package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The capture thread started by TakePhoto.startCapture: realizes the camera player, shows the
 * viewfinder with the Capture and Back commands, waits until one of them is chosen, then takes
 * the snapshot in the chosen encoding and shows the preview.
 */
final class CaptureTask implements Runnable {

	private final TakePhoto photo;
	private final Player player;
	private final String title;
	private final ActionHandler handler;
	private final Object tag;
	private final String encoding;

	/**
	 * @param photo the capture whose state and commands are used
	 * @param player the unrealized camera player
	 * @param title title of the viewfinder and of alerts
	 * @param handler gets the viewfinder commands with a one-item array {tag}
	 * @param tag passed on to the preview
	 * @param encoding snapshot encoding such as "encoding=jpeg&width=320&height=240", or null
	 *            for the device default
	 */
	CaptureTask(TakePhoto photo, Player player, String title, ActionHandler handler, Object tag,
			String encoding) {
		this.photo = photo;
		this.player = player;
		this.title = title;
		this.handler = handler;
		this.tag = tag;
		this.encoding = encoding;
	}

	public void run() {
		BaseScreen ui = TakePhoto.getUi(photo);
		try {
			player.realize();
			VideoControl vc = (VideoControl) player.getControl("VideoControl");
			if (vc == null) {
				player.close();
				ui.showAlert(title, Util.getString("label5.photo.noApi",
						"Is not supported by your phone"), AlertType.WARNING);
				return;
			}
			TakePhoto.setVideoControl(photo, vc);

			// The viewfinder; its commands reach handleCommand with a one-item array.
			Form viewfinder = new Form(title);
			viewfinder.append((Item) vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
			viewfinder.addCommand(photo.captureCommand);
			viewfinder.addCommand(ui.getBackCommand());
			viewfinder.setCommandListener(new DelayedCommand(handler, "capture", null,
					new Object[] { tag }));
			ui.showScreen(viewfinder);
			player.start();

			Object lock = TakePhoto.getLock(photo);
			synchronized (lock) {
				while (!TakePhoto.isDone(photo))
					lock.wait();
			}
			TakePhoto.clearDone(photo, false);

			// Back has already been reported as not accepted by handleCommand.
			if (TakePhoto.isCancelled(photo)) {
				player.close();
				return;
			}
			byte[] data = vc.getSnapshot(encoding);
			player.close();
			// The encoding names the format, e.g. "encoding=png&..."; null means the default.
			TakePhoto.showPreview(photo, data, encoding, tag);
		} catch (MediaException e) {
			player.close();
			ui.showAlert(title, e.toString(), AlertType.WARNING);
		} catch (SecurityException e) {
			player.close();
			ui.showAlert(title, e.toString(), AlertType.WARNING);
		} catch (InterruptedException e) {
			player.close();
		}
	}
}
