/*
 * Wraps a single MIDP lcdui Image. Static factories build it from bytes, a resource, RGB pixels, a
 * blank size or a region of another wrapper, and the instance methods pass calls straight to the
 * image.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWrapper {

    Image image;

    /**
     * Leaves image null, and every instance method dereferences it.
     */
    public ImageWrapper() {
    }

    /**
     * Image.getGraphics works only on mutable images, such as those from createBlank; images from
     * the other factories are immutable.
     */
    public final Graphics getGraphics() {
        return this.image.getGraphics();
    }

    public static ImageWrapper fromBytes(byte[] imgData, int imgOffset, int imgLength) {
        return new ImageWrapper(Image.createImage(imgData, imgOffset, imgLength));
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        this.image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    /**
     * The region is in the source image's coordinates, and transform is a Sprite transform
     * constant applied to it.
     */
    public static ImageWrapper cropFrom(ImageWrapper source, int srcX, int srcY, int width, int height, int transform) {
        return new ImageWrapper(Image.createImage(source.image, srcX, srcY, width, height, transform));
    }

    public static ImageWrapper createBlank(int width, int height) {
        return new ImageWrapper(Image.createImage(width, height));
    }

    /**
     * Loads the named resource from the application's JAR and throws IOException if it cannot be
     * read.
     */
    public static ImageWrapper fromResource(String resourcePath) throws IOException {
        return new ImageWrapper(Image.createImage(resourcePath));
    }

    /**
     * With processAlpha false, every pixel is treated as fully opaque.
     */
    public static ImageWrapper fromRgb(int[] rgbData, int width, int height, boolean processAlpha) {
        return new ImageWrapper(Image.createRGBImage(rgbData, width, height, processAlpha));
    }

    private ImageWrapper(Image image) {
        this.image = image;
    }
}
