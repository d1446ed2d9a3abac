/*
 * Wraps a MIDP Image. createBlank makes a mutable blank image, fromRgb builds one from ARGB pixel
 * data, and getRgb copies pixels out into a caller's array. The no-argument constructor leaves
 * image null until it is assigned.
 */
import javax.microedition.lcdui.Image;

public final class ScreenImage {
    Image image;

    public static ScreenImage createBlank(int width, int height) {
        return new ScreenImage(Image.createImage(width, height));
    }

    public static ScreenImage fromRgb(int[] rgbData, int width, int height, boolean hasAlpha) {
        return new ScreenImage(Image.createRGBImage(rgbData, width, height, hasAlpha));
    }

    public final void getRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        this.image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    public ScreenImage(Image image) {
        this.image = image;
    }

    public ScreenImage() {
    }
}
