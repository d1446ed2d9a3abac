/*
 * Stand-in for the outside sharing overlay that the village screen offers after some actions (the
 * prompt chosen by id, drawn over the soft keys, and a post of a text to a slot). The service is
 * not rebuilt: it is never available, so no prompt opens and nothing is posted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SoftKeys {

	private static Image backImage;
	private static Image middleImage;

	private SoftKeys() {
	}

	/** Opens prompt id (0 polls the open one); true once a prompt has been answered. None opens here. */
	static boolean choose(int id) {
		return false;
	}

	/** Keeps the soft key images that the prompt draws with. */
	static void setImages(Image back, Image middle) {
		backImage = back;
		middleImage = middle;
	}

	/** Draws the open prompt; none is open here. */
	static void paint(Graphics g) {
	}

	static boolean isAvailable() {
		return false;
	}

	static boolean isActive() {
		return false;
	}

	static void hide() {
	}

	/** Posts text to slot; the service is not available, so nothing is sent. */
	static void show(String text, int slot) {
	}
}
