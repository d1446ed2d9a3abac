/*
 * Wraps a MIDP lcdui Image behind one type: the static factories decode encoded bytes, make a
 * blank image or build one from ARGB pixels, and the instance methods hand drawing, size and pixel
 * reads straight to that Image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameImage {
	Image image;

	public static GameImage createFromBytes(byte[] data, int offset, int length) {
		return new GameImage(Image.createImage(data, offset, length));
	}

	public static GameImage createBlank(int width, int height) {
		// Only this factory yields a mutable Image; under MIDP getGraphics on the decoded or RGB
		// images throws IllegalStateException.
		return new GameImage(Image.createImage(width, height));
	}

	public static GameImage createFromRgb(int[] rgb, int width, int height, boolean processAlpha) {
		return new GameImage(Image.createRGBImage(rgb, width, height, processAlpha));
	}

	public final Graphics getGraphics() {
		return image.getGraphics();
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	public final void getRGB(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height) {
		image.getRGB(rgbData, offset, scanLength, x, y, width, height);
	}

	private GameImage(Image image) {
		this.image = image;
	}

	/**
	 * Leaves image null, and every instance method reads it.
	 */
	public GameImage() {
	}

}
