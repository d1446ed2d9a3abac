import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import billing.IapStore;

/**
 * The phone services the game files call: the frame's Graphics and clip, key and pointer state fed
 * by the canvas's MIDP callbacks, random and integer math, the resource packs "/0" to "/9", the
 * record store and the byte-array codecs of its records, the text pages, fonts, and the purchase
 * queries answered by the store (a stand-in that answers unpaid). Everything is static; the canvas
 * calls init once, feeds the callbacks and brackets every frame with beginFrame/endFrame.
 */
public final class Platform {

	private Platform() {
	}

	// ------------------------------------------------------------------------------------------
	// Start-up

	/** The running MIDlet; GameController and ShopMenu read its properties and end it. */
	public static MIDlet midlet;
	/** The game canvas the callbacks come from. */
	public static Canvas canvas;

	/** Set by the canvas constructor: keeps the MIDlet and canvas and starts the frame clock. */
	public static void init(MIDlet m, Canvas c) {
		midlet = m;
		canvas = c;
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		startTime = System.currentTimeMillis();
		lastFrameStart = startTime;
		random.setSeed(startTime);
	}

	/** Set from hideNotify (true) and showNotify (false). */
	public static void setSuspended(boolean hidden) {
		suspended = hidden;
		if (hidden) {
			// Keys held while the game is hidden never report their release.
			synchronized (inputLock) {
				liveKeys = 0L;
				heldKey = -1;
				livePointerDown = false;
			}
		}
	}

	private static boolean suspended = false;

	/** True while the game is hidden (between hideNotify and showNotify). */
	public static boolean isSuspendedPlatform() {
		return suspended;
	}

	/** GameWorld's test for "a key is held": true while any game key is down. */
	public static boolean isDisplayReady() {
		return keysDown != 0L;
	}

	// ------------------------------------------------------------------------------------------
	// Frame clock

	/** Frames begun since start. */
	public static int frameCounter = 0;
	/** Milliseconds from start to the beginning of this frame. */
	public static int frameTime = 0;
	/** Milliseconds between the beginnings of the previous frame and this one, at most 250. */
	public static int frameDelta = 0;

	private static final int MAX_FRAME_DELTA = 250;
	private static long startTime = System.currentTimeMillis();
	private static long lastFrameStart = startTime;

	/**
	 * Starts a frame: g becomes the frame's Graphics, the clock advances and the key and pointer
	 * events that came since the last frame become this frame's edges.
	 */
	public static void beginFrame(Graphics g) {
		if (g != null) {
			setGraphics(g);
			frameGraphics = g;
		}
		long now = System.currentTimeMillis();
		long d = now - lastFrameStart;
		if (d < 0) {
			d = 0;
		} else if (d > MAX_FRAME_DELTA) {
			d = MAX_FRAME_DELTA;
		}
		frameDelta = (int) d;
		lastFrameStart = now;
		frameTime = (int) (now - startTime);
		frameCounter++;
		latchInput();
	}

	/** Ends a frame: this frame's key and pointer edges are cleared. */
	public static void endFrame() {
		keysPressed = 0L;
		keysReleased = 0L;
		lastKey = -1;
		pointerPressed = false;
		pointerReleased = false;
		pointerDragged = false;
	}

	/** Stops the caller on a broken state (an animation asked of a missing sprite and the like). */
	public static void raiseError() {
		throw new IllegalStateException("Platform.raiseError");
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	// ------------------------------------------------------------------------------------------
	// Keys. Game key numbers: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 digits 0..9, 16 '*',
	// 17 '#', 18 left soft key, 19 right soft key; ShopMenu binds letters to 33..61.

	private static final Object inputLock = new Object();
	/** Key code (Integer) to the game keys it stands for (Long bit mask), set by bindKey. */
	private static final Hashtable keyTable = new Hashtable();

	private static long liveKeys = 0L;
	private static long pendingPressed = 0L;
	private static long pendingReleased = 0L;
	private static int pendingLastKey = -1;
	private static int heldKey = -1;

	private static long keysDown = 0L;
	private static long keysPressed = 0L;
	private static long keysReleased = 0L;
	private static int lastKey = -1;

	/**
	 * Binds a key code to a game key. A code may stand for several game keys; with replace set the
	 * code's earlier bindings are dropped first.
	 */
	public static void bindKey(boolean replace, int keyCode, int gameKey) {
		Integer code = new Integer(keyCode);
		long bits = 0L;
		Long old = (Long) keyTable.get(code);
		if (old != null && !replace) {
			bits = old.longValue();
		}
		if (gameKey >= 0 && gameKey < 64) {
			bits |= 1L << gameKey;
		}
		keyTable.put(code, new Long(bits));
	}

	private static long mapKey(int keyCode) {
		Long bound = (Long) keyTable.get(new Integer(keyCode));
		if (bound != null) {
			return bound.longValue();
		}
		int key = -1;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			key = 6 + keyCode - Canvas.KEY_NUM0;
		} else if (keyCode == Canvas.KEY_STAR) {
			key = 16;
		} else if (keyCode == Canvas.KEY_POUND) {
			key = 17;
		} else if (keyCode == -6) {
			key = 18;
		} else if (keyCode == -7) {
			key = 19;
		} else if (canvas != null) {
			int action = 0;
			try {
				action = canvas.getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
				action = 0;
			}
			switch (action) {
			case Canvas.UP:
				key = 1;
				break;
			case Canvas.DOWN:
				key = 2;
				break;
			case Canvas.LEFT:
				key = 3;
				break;
			case Canvas.RIGHT:
				key = 4;
				break;
			case Canvas.FIRE:
				key = 5;
				break;
			default:
				break;
			}
		}
		return key < 0 ? 0L : 1L << key;
	}

	private static int lowestKey(long bits) {
		for (int i = 0; i < 64; i++) {
			if ((bits & (1L << i)) != 0) {
				return i;
			}
		}
		return -1;
	}

	/** From the canvas's keyPressed. */
	public static void onKeyPressed(int keyCode) {
		long bits = mapKey(keyCode);
		if (bits == 0L) {
			return;
		}
		synchronized (inputLock) {
			liveKeys |= bits;
			pendingPressed |= bits;
			pendingLastKey = lowestKey(bits);
			heldKey = pendingLastKey;
		}
	}

	/** From the canvas's keyReleased. */
	public static void onKeyReleased(int keyCode) {
		long bits = mapKey(keyCode);
		if (bits == 0L) {
			return;
		}
		synchronized (inputLock) {
			liveKeys &= ~bits;
			pendingReleased |= bits;
			if (heldKey >= 0 && (bits & (1L << heldKey)) != 0) {
				heldKey = lowestKey(liveKeys);
			}
		}
	}

	/** True while the game key is held. */
	public static boolean isKeyDown(int gameKey) {
		return gameKey >= 0 && gameKey < 64 && (keysDown & (1L << gameKey)) != 0;
	}

	/** True when the game key was released during the last frame. */
	public static boolean isKeyReleased(int gameKey) {
		return gameKey >= 0 && gameKey < 64 && (keysReleased & (1L << gameKey)) != 0;
	}

	/** The game key pressed during the last frame, or -1. */
	public static int getLastKey() {
		return lastKey;
	}

	/** The game key held now (the latest one pressed that is still down), or -1. */
	public static int getHeldKey() {
		return heldKey;
	}

	/** Forgets every held key, so none counts as down until it is pressed again. */
	public static void releaseKeys() {
		synchronized (inputLock) {
			liveKeys = 0L;
			heldKey = -1;
			keysDown = 0L;
		}
	}

	/** Fire (key 5 or the keypad's 5, key 11) pressed, or a tap released, during the last frame. */
	public static boolean isFirePressed() {
		return (keysPressed & ((1L << 5) | (1L << 11))) != 0 || pointerReleased;
	}

	/** Clears every key and pointer state; the pointer position is kept. */
	public static void resetInput() {
		synchronized (inputLock) {
			liveKeys = 0L;
			pendingPressed = 0L;
			pendingReleased = 0L;
			pendingLastKey = -1;
			heldKey = -1;
			livePointerDown = false;
			pendingPointerPressed = false;
			pendingPointerReleased = false;
			pendingPointerDragged = false;
		}
		keysDown = 0L;
		endFrame();
		pointerDown = false;
	}

	// ------------------------------------------------------------------------------------------
	// Pointer

	/** Pointer position this frame. */
	public static int pointerX = 0;
	public static int pointerY = 0;
	/** Pointer position the frame before (equal to pointerX/Y on the frame of a press). */
	public static int lastPointerX = 0;
	public static int lastPointerY = 0;

	private static int livePointerX = 0;
	private static int livePointerY = 0;
	private static boolean livePointerDown = false;
	private static boolean pendingPointerPressed = false;
	private static boolean pendingPointerReleased = false;
	private static boolean pendingPointerDragged = false;

	private static boolean pointerDown = false;
	private static boolean pointerPressed = false;
	private static boolean pointerReleased = false;
	private static boolean pointerDragged = false;

	public static void onPointerPressed(int x, int y) {
		synchronized (inputLock) {
			livePointerX = x;
			livePointerY = y;
			livePointerDown = true;
			pendingPointerPressed = true;
		}
	}

	public static void onPointerDragged(int x, int y) {
		synchronized (inputLock) {
			livePointerX = x;
			livePointerY = y;
			livePointerDown = true;
			pendingPointerDragged = true;
		}
	}

	public static void onPointerReleased(int x, int y) {
		synchronized (inputLock) {
			livePointerX = x;
			livePointerY = y;
			livePointerDown = false;
			pendingPointerReleased = true;
		}
	}

	private static void latchInput() {
		synchronized (inputLock) {
			keysDown = liveKeys | pendingPressed;
			keysPressed = pendingPressed;
			keysReleased = pendingReleased;
			lastKey = pendingLastKey;
			pendingPressed = 0L;
			pendingReleased = 0L;
			pendingLastKey = -1;

			lastPointerX = pointerX;
			lastPointerY = pointerY;
			pointerX = livePointerX;
			pointerY = livePointerY;
			pointerPressed = pendingPointerPressed;
			pointerReleased = pendingPointerReleased;
			pointerDragged = pendingPointerDragged && !pendingPointerPressed;
			pointerDown = livePointerDown || pendingPointerPressed;
			pendingPointerPressed = false;
			pendingPointerReleased = false;
			pendingPointerDragged = false;
		}
		if (pointerPressed) {
			lastPointerX = pointerX;
			lastPointerY = pointerY;
		}
	}

	/** The pointer went down during the last frame. */
	public static boolean isPointerPressed() {
		return pointerPressed;
	}

	/** The pointer moved while down during the last frame. */
	public static boolean isPointerDragged() {
		return pointerDragged;
	}

	/** The pointer was lifted during the last frame (a tap or the end of a drag). */
	public static boolean isPointerReleased() {
		return pointerReleased;
	}

	/** The pointer is down. */
	public static boolean isPointerDown() {
		return pointerDown;
	}

	public static boolean isPointerInRect(int x, int y, int w, int h) {
		return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
	}

	// ------------------------------------------------------------------------------------------
	// Screen, graphics and clip

	/** The Graphics every draw call of this frame goes to (the canvas's back buffer). */
	public static Graphics graphics;
	/** The back buffer's Graphics that beginFrame was given (drawRegionToTarget's buffer). */
	private static Graphics frameGraphics;

	private static int color = 0;
	private static int blendMode = 0;
	/** setBlend mode: colours with an alpha byte other than 0 and 0xFF are blended. */
	public static final int BLEND_ALPHA = 0;

	public static void setGraphics(Graphics g) {
		graphics = g;
		graphics.setColor(color & 0xFFFFFF);
	}

	private static int screenWidth = GameCanvas.screenWidth;
	private static int screenHeight = GameCanvas.screenHeight;

	/** From the canvas when its buffer takes a new size. */
	public static void onSizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		if (graphics != null) {
			graphics.setClip(0, 0, w, h);
		}
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/** Asks the canvas to paint again. */
	public static void refresh() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	/** Resets the view: no scale or other effect, origin at the corner, clip over the screen. */
	public static void clearPage() {
		for (int i = 0; i < effectParams.length; i++) {
			endScale(i);
		}
		scalingPosition = false;
		if (graphics != null) {
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
		}
	}

	public static void setClip(int x, int y, int w, int h) {
		setClip(graphics, x, y, w, h);
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** Narrows g's clip to its intersection with the rectangle. */
	public static void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	/** True when g has a clip area to draw in (drawing can then skip what lies outside it). */
	public static boolean isClipEnabled(Graphics g) {
		return g != null && g.getClipWidth() > 0 && g.getClipHeight() > 0;
	}

	/** Whether rectangles (l1,t1)-(r1,b1) and (l2,t2)-(r2,b2), corners inclusive, overlap. */
	public static boolean rectsIntersect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
		return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
	}

	/** Grows rect (left, top, right, bottom) to hold (l, t)-(r, b); an empty rect takes it as is. */
	public static void unionRect(int[] rect, int l, int t, int r, int b) {
		if (rect[2] <= rect[0] || rect[3] <= rect[1]) {
			rect[0] = l;
			rect[1] = t;
			rect[2] = r;
			rect[3] = b;
			return;
		}
		rect[0] = Math.min(rect[0], l);
		rect[1] = Math.min(rect[1], t);
		rect[2] = Math.max(rect[2], r);
		rect[3] = Math.max(rect[3], b);
	}

	public static int getClipX(Graphics g) {
		return g.getClipX();
	}

	public static int getClipY(Graphics g) {
		return g.getClipY();
	}

	public static int getClipWidth(Graphics g) {
		return g.getClipWidth();
	}

	public static int getClipHeight(Graphics g) {
		return g.getClipHeight();
	}

	/** Sets the colour of the next draws; 0xAARRGGBB, where alpha 0 means opaque. */
	public static void setColor(int c) {
		color = c;
		if (graphics != null) {
			graphics.setColor(c & 0xFFFFFF);
		}
	}

	public static int getColor() {
		if (graphics != null && graphics.getColor() != (color & 0xFFFFFF)) {
			return graphics.getColor();
		}
		return color;
	}

	public static void setBlend(int mode) {
		blendMode = mode;
	}

	/** Fills with the current colour, blended when it carries alpha and the blend mode allows. */
	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		int alpha = color >>> 24;
		if (blendMode != BLEND_ALPHA || alpha == 0 || alpha == 0xFF) {
			g.setColor(color & 0xFFFFFF);
			g.fillRect(x, y, w, h);
			return;
		}
		blendRect(g, x, y, w, h, color);
	}

	/** Blends the colour argb, by its alpha byte, over the rectangle. */
	private static void blendRect(Graphics g, int x, int y, int w, int h, int argb) {
		// Only the part inside the clip is drawn, one row at a time.
		int x0 = Math.max(x, g.getClipX());
		int y0 = Math.max(y, g.getClipY());
		int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
		if (x1 <= x0 || y1 <= y0) {
			return;
		}
		int[] row = new int[x1 - x0];
		for (int i = 0; i < row.length; i++) {
			row[i] = argb;
		}
		if (drawRGBBlends()) {
			for (int j = y0; j < y1; j++) {
				g.drawRGB(row, 0, row.length, x0, j, row.length, 1, true);
			}
			return;
		}
		Image line = Image.createRGBImage(row, row.length, 1, true);
		for (int j = y0; j < y1; j++) {
			g.drawImage(line, x0, j, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** 1 when Graphics.drawRGB blends by alpha on this display, 0 when it does not, -1 untried. */
	private static int rgbBlending = -1;

	/**
	 * Whether drawRGB with processAlpha blends into a mutable image (the back buffer) here. Some
	 * implementations copy the pixels over and drop their alpha; the draws then go through an RGB
	 * image, which every one blends.
	 */
	private static boolean drawRGBBlends() {
		if (rgbBlending < 0) {
			Image probe = Image.createImage(1, 1);
			Graphics g = probe.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 1, 1);
			g.drawRGB(new int[] {0x00FFFFFF}, 0, 1, 0, 0, 1, 1, true);
			int[] px = new int[1];
			probe.getRGB(px, 0, 1, 0, 0, 1, 1);
			rgbBlending = (px[0] & 0xFFFFFF) == 0 ? 1 : 0;
		}
		return rgbBlending == 1;
	}

	/** Graphics.drawRGB, with alpha blended where the display's drawRGB does not blend. */
	private static void drawPixels(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h,
			boolean alpha) {
		if (!alpha || drawRGBBlends()) {
			g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
			return;
		}
		int[] packed = rgb;
		if (offset != 0 || scan != w) {
			packed = new int[w * h];
			for (int j = 0; j < h; j++) {
				System.arraycopy(rgb, offset + j * scan, packed, j * w, w);
			}
		}
		g.drawImage(Image.createRGBImage(packed, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills with the current colour taken as 0xAARRGGBB whatever the blend mode: alpha 0 draws
	 * nothing, 0xFF fills opaque, anything between is blended (Drawable's translucent effect 12).
	 */
	public static void fillRectAlpha(Graphics g, int x, int y, int w, int h) {
		int alpha = color >>> 24;
		if (alpha == 0xFF) {
			g.setColor(color & 0xFFFFFF);
			g.fillRect(x, y, w, h);
		} else if (alpha != 0 && w > 0 && h > 0) {
			blendRect(g, x, y, w, h, color);
		}
	}

	/** As Graphics.drawRect (a w+1 x h+1 outline) in the colour argb, blended by its alpha byte. */
	public static void drawRectAlpha(Graphics g, int x, int y, int w, int h, int argb) {
		int alpha = argb >>> 24;
		if (alpha == 0xFF) {
			g.setColor(argb & 0xFFFFFF);
			g.drawRect(x, y, w, h);
			return;
		}
		if (alpha == 0 || w < 0 || h < 0) {
			return;
		}
		blendRect(g, x, y, w + 1, 1, argb);
		if (h > 0) {
			blendRect(g, x, y + h, w + 1, 1, argb);
			blendRect(g, x, y + 1, 1, h - 1, argb);
			if (w > 0) {
				blendRect(g, x + w, y + 1, 1, h - 1, argb);
			}
		}
	}

	/** Sets the colour of the next draws on g; 0xAARRGGBB as setColor(int). */
	public static void setColor(Graphics g, int c) {
		color = c;
		g.setColor(c & 0xFFFFFF);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.setColor(color & 0xFFFFFF);
		g.drawRect(x, y, w, h);
	}

	public static void drawLine(int x1, int y1, int x2, int y2) {
		drawLine(graphics, x1, y1, x2, y2);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.setColor(color & 0xFFFFFF);
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawImage(Image img, int x, int y, int anchor) {
		drawImage(graphics, img, x, y, anchor);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor);
		}
	}

	public static void drawImage(Graphics g, GameImage img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img.image, x, y, anchor);
		}
	}

	/** The region (sx, sy, w, h) of img, turned by transform (a Sprite.TRANS_ constant). */
	public static void drawRegion(Graphics g, GameImage img, int sx, int sy, int w, int h, int transform, int x, int y,
			int anchor) {
		if (img != null) {
			g.drawRegion(img.image, sx, sy, w, h, transform, x, y, anchor);
		}
	}

	/**
	 * As drawRegion on the draw target: graphics, or with toBuffer the back buffer this frame was
	 * begun on (beginFrame), even while graphics points elsewhere. Drawable draws its cell buffers
	 * with it.
	 */
	public static void drawRegionToTarget(GameImage img, int sx, int sy, int w, int h, int transform, int x, int y,
			int anchor, boolean toBuffer) {
		Graphics g = toBuffer && frameGraphics != null ? frameGraphics : graphics;
		if (g != null) {
			drawRegion(g, img, sx, sy, w, h, transform, x, y, anchor);
		}
	}

	public static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		if (w > 0 && h > 0) {
			drawPixels(g, rgb, offset, scan, x, y, w, h, alpha);
		}
	}

	/** rgb (w x h, rows scan apart) drawn turned by Drawable's flags (1 flip x, 2 flip y, 4 turn 90). */
	public static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha,
			int transform) {
		drawRGB(g, rgb, offset, scan, x, y, w, h, alpha, true, transform);
	}

	/**
	 * As drawRGB(.., alpha, transform). With alpha set the pixels' alpha bytes count; processAlpha
	 * false then draws each pixel either opaque or not at all (alpha from 0x80 up is opaque), with
	 * no blending.
	 */
	public static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha,
			boolean processAlpha, int transform) {
		if (w <= 0 || h <= 0) {
			return;
		}
		transform &= 7;
		if (transform == 0 && (!alpha || processAlpha)) {
			drawPixels(g, rgb, offset, scan, x, y, w, h, alpha);
			return;
		}
		int tw = (transform & 4) != 0 ? h : w;
		int th = (transform & 4) != 0 ? w : h;
		int[] out = rgb == effectPixels ? new int[tw * th] : getEffectPixels(tw * th);
		int mode = !alpha ? PIXELS_OPAQUE : processAlpha ? PIXELS_ALPHA : PIXELS_MASK;
		resample(rgb, offset, scan, w, h, transform, mode, 100, 0, tw, th, 0, 0, tw, th, out);
		drawPixels(g, out, 0, tw, x, y, tw, th, alpha);
	}

	// Images (GameImage wraps a MIDP Image).

	public static GameImage createBlankImage(int w, int h) {
		return GameImage.createBlank(w, h);
	}

	public static GameImage createImage(int[] rgb, int w, int h, boolean alpha) {
		return GameImage.createFromRgb(rgb, w, h, alpha);
	}

	/** The Graphics that draws into image (a mutable one, createBlankImage). */
	public static Graphics getGraphics(GameImage image) {
		return image.getGraphics();
	}

	public static void getRGB(GameImage image, int[] rgb, int offset, int scan, int x, int y, int w, int h) {
		image.getRGB(rgb, offset, scan, x, y, w, h);
	}

	private static int displayColorAsked = -1;
	private static int displayColor = -1;

	/**
	 * The RGB that a pixel of colour c reads back as from a mutable image: a display of fewer
	 * colours rounds it, so Drawable finds its magenta key in what it rendered by this value.
	 */
	public static int toDisplayColor(int c) {
		c &= 0xFFFFFF;
		if (c != displayColorAsked) {
			Image probe = Image.createImage(1, 1);
			Graphics g = probe.getGraphics();
			g.setColor(c);
			g.fillRect(0, 0, 1, 1);
			int[] px = new int[1];
			probe.getRGB(px, 0, 1, 0, 0, 1, 1);
			displayColor = px[0] & 0xFFFFFF;
			displayColorAsked = c;
		}
		return displayColor;
	}

	public static void drawString(String text, int x, int y, int anchor) {
		if (text != null) {
			graphics.drawString(text, x, y, anchor);
		}
	}

	public static Font getFont() {
		return graphics != null ? graphics.getFont() : Font.getDefaultFont();
	}

	public static void setFont(Font f) {
		if (graphics != null) {
			graphics.setFont(f != null ? f : Font.getDefaultFont());
		}
	}

	// Drawing effects: effect 18 scales what the sprites draw (param 1: percent) and turns it
	// (param 2: angle, 1024 a turn; params 3 and 4: the pivot Drawable turns a frame's modules
	// about), effect 12 draws them translucent (param 1: alpha, 0 to 255), effect 9 tints them
	// (param 1: colour 0xRRGGBB, param 2: strength, 0 none to 255 all). beginScale switches an
	// effect on (its bit in drawFlags), applyScale sets one of its parameters, endScale switches
	// it off and clears its parameters.

	/** Bit n is set while effect n is on. */
	public static int drawFlags = 0;
	private static final int[][] effectParams = new int[32][8];
	private static boolean scalingPosition = false;

	public static void beginScale(int effect) {
		drawFlags |= 1 << effect;
	}

	/** Sets the scale percent of the scale effect (18). */
	public static void setScale(int percent) {
		applyScale(18, 1, percent);
	}

	/** With the scale effect on: whether draw positions are scaled too, not only sizes. */
	public static void setScaling(boolean positions) {
		scalingPosition = positions;
	}

	public static boolean isScalingPosition() {
		return scalingPosition;
	}

	public static void applyScale(int effect, int param, int value) {
		effectParams[effect][param] = value;
	}

	public static void endScale(int effect) {
		drawFlags &= ~(1 << effect);
		for (int i = 0; i < effectParams[effect].length; i++) {
			effectParams[effect][i] = 0;
		}
	}

	public static boolean isEffectEnabled(int effect) {
		return (drawFlags & (1 << effect)) != 0;
	}

	public static int getEffectParam(int effect, int param) {
		return effectParams[effect][param];
	}

	/** The parameters of effect n (the live array: Drawable keys its cell buffers by them). */
	public static int[] getEffectParams(int effect) {
		return effectParams[effect];
	}

	/** The scale percent of effect 18, across and down. */
	public static int getScaleX() {
		return effectParams[18][1];
	}

	public static int getScaleY() {
		return effectParams[18][1];
	}

	/** The angle effect 18 turns by, 1024 a turn; Drawable turns only by what is no quarter turn. */
	public static int getRotation() {
		return effectParams[18][2];
	}

	public static void setPivotX(int x) {
		effectParams[18][3] = x;
	}

	public static void setPivotY(int y) {
		effectParams[18][4] = y;
	}

	public static int getPivotX() {
		return effectParams[18][3];
	}

	public static int getPivotY() {
		return effectParams[18][4];
	}

	/**
	 * The effect that the pixel pass (applyEffect) works now, 0 when none: 18 while it scales or
	 * turns, else 12 while on, else 9 while on. The pass works every one of them that is on.
	 */
	public static int getPixelEffect() {
		if (isEffectEnabled(18) && (getScaleX() != 100 || (getRotation() & 255) != 0)) {
			return 18;
		}
		if (isEffectEnabled(12)) {
			return 12;
		}
		if (isEffectEnabled(9)) {
			return 9;
		}
		return 0;
	}

	/** The effect a pixel-pass result is made under (Drawable's cell buffer key). */
	public static int getEffectId() {
		return getPixelEffect();
	}

	/** A key for params[offset .. offset+length) under effect, to tell cached results apart. */
	public static int hash(int[] params, int offset, int length, int effect) {
		int h = effect;
		for (int i = offset; i < offset + length; i++) {
			h = h * 31 + params[i];
		}
		return h;
	}

	/** Colour c (0xAARRGGBB) tinted by effect 9 when it is on; the alpha byte is kept. */
	public static int applyColorEffect(int c) {
		if (!isEffectEnabled(9)) {
			return c;
		}
		int tint = effectParams[9][1];
		int k = effectParams[9][2];
		k = k < 0 ? 0 : k > 255 ? 255 : k;
		int r = (c >> 16) & 0xFF;
		int gr = (c >> 8) & 0xFF;
		int b = c & 0xFF;
		r += (((tint >> 16) & 0xFF) - r) * k / 255;
		gr += (((tint >> 8) & 0xFF) - gr) * k / 255;
		b += ((tint & 0xFF) - b) * k / 255;
		return (c & 0xFF000000) | (r << 16) | (gr << 8) | b;
	}

	// The pixel pass. applyEffect makes the pixels of a module or frame as the effects on draw
	// them and tells where they go: resultX/resultY (top-left), resultWidth/resultHeight (the
	// array's rows are resultWidth long), resultHasAlpha (whether to draw with alpha).

	public static int resultX;
	public static int resultY;
	public static int resultWidth;
	public static int resultHeight;
	public static boolean resultHasAlpha;

	/** The transparent pixel of the pass (Drawable's magenta key with alpha 0). */
	private static final int CLEAR_PIXEL = 0x00FF00FF;
	/** How resample reads the source's alpha bytes: all opaque, opaque or not, as they are. */
	private static final int PIXELS_OPAQUE = 0;
	private static final int PIXELS_MASK = 1;
	private static final int PIXELS_ALPHA = 2;

	/** Results drawn at once share this array; kept results get their own. */
	private static int[] effectPixels;
	/** The pixels read back from an image for the pass. */
	private static int[] imagePixels;
	private static final int[] effectBox = new int[2];

	private static int[] getEffectPixels(int size) {
		if (effectPixels == null || effectPixels.length < size) {
			effectPixels = new int[size];
		}
		return effectPixels;
	}

	/**
	 * Works the effects that are on over rgb (w x h, rows w apart) to be drawn at (x, y) after
	 * Drawable's flags transform (1 flip x, 2 flip y, 4 turn 90): scaled and turned (18), made
	 * translucent (12), tinted (9). transparent says rgb has transparent pixels, alpha that it has
	 * translucent ones (otherwise its alpha bytes are 0 or 0xFF). With drawNow the result is drawn
	 * at once and not kept: only its part inside g's clip is made, in a shared array; otherwise the
	 * whole result is made in a new array. Returns null when nothing of it is to be drawn.
	 */
	public static int[] applyEffect(Graphics g, int[] rgb, int x, int y, int w, int h, int transform,
			boolean transparent, boolean alpha, boolean drawNow) {
		return effectPass(g, rgb, w, x, y, w, h, transform, transparent, alpha, drawNow);
	}

	/** As applyEffect on the pixels of img's top-left w x h. */
	public static int[] applyEffect(Graphics g, GameImage img, int x, int y, int w, int h, int transform,
			boolean transparent, boolean alpha, boolean drawNow) {
		if (img == null) {
			return effectPass(g, null, 0, x, y, 0, 0, transform, transparent, alpha, drawNow);
		}
		w = Math.min(w, img.getWidth());
		h = Math.min(h, img.getHeight());
		if (w > 0 && h > 0) {
			if (imagePixels == null || imagePixels.length < w * h) {
				imagePixels = new int[w * h];
			}
			img.getRGB(imagePixels, 0, w, 0, 0, w, h);
		}
		return effectPass(g, imagePixels, w, x, y, w, h, transform, transparent, alpha, drawNow);
	}

	private static int[] effectPass(Graphics g, int[] src, int scan, int x, int y, int w, int h, int transform,
			boolean transparent, boolean alpha, boolean drawNow) {
		resultX = x;
		resultY = y;
		resultWidth = 0;
		resultHeight = 0;
		resultHasAlpha = transparent;
		if (src == null || w <= 0 || h <= 0) {
			return null;
		}
		transform &= 7;
		int tw = (transform & 4) != 0 ? h : w;
		int th = (transform & 4) != 0 ? w : h;
		int percent = 100;
		int angle = 0;
		if (isEffectEnabled(18)) {
			percent = getScaleX();
			if ((getRotation() & 255) != 0) {
				angle = getRotation();
			}
		}
		if (percent <= 0) {
			return null;
		}
		// The box of the result: as Drawable places it, the turned size scaled.
		int bw = tw;
		int bh = th;
		if (angle != 0) {
			getRotatedSize(angle, tw, th, effectBox);
			bw = effectBox[0];
			bh = effectBox[1];
		}
		bw = bw * percent / 100;
		bh = bh * percent / 100;
		int ox = 0;
		int oy = 0;
		int ow = bw;
		int oh = bh;
		if (drawNow && g != null) {
			int cx = g.getClipX() - x;
			int cy = g.getClipY() - y;
			ox = Math.max(0, cx);
			oy = Math.max(0, cy);
			ow = Math.min(bw, cx + g.getClipWidth()) - ox;
			oh = Math.min(bh, cy + g.getClipHeight()) - oy;
		}
		if (ow <= 0 || oh <= 0) {
			return null;
		}
		int[] out = drawNow ? getEffectPixels(ow * oh) : new int[ow * oh];
		int mode = !transparent ? PIXELS_OPAQUE : alpha ? PIXELS_ALPHA : PIXELS_MASK;
		resample(src, 0, scan, w, h, transform, mode, percent, angle, bw, bh, ox, oy, ow, oh, out);
		int fade = 255;
		if (isEffectEnabled(12)) {
			fade = getEffectParam(12, 1);
			fade = fade < 0 ? 0 : fade > 255 ? 255 : fade;
		}
		boolean tint = isEffectEnabled(9);
		if (tint || fade < 255) {
			for (int i = ow * oh - 1; i >= 0; i--) {
				int p = out[i];
				if (tint) {
					p = applyColorEffect(p);
				}
				if (fade < 255) {
					p = (((p >>> 24) * fade / 255) << 24) | (p & 0xFFFFFF);
				}
				out[i] = p;
			}
		}
		resultX = x + ox;
		resultY = y + oy;
		resultWidth = ow;
		resultHeight = oh;
		resultHasAlpha = transparent || angle != 0 || fade < 255;
		return out;
	}

	/**
	 * Fills out (ow x oh, rows ow long) with the window (ox, oy, ow, oh) of a bw x bh picture of
	 * src (w x h from offset, rows scan apart) after Drawable's flags transform (flip, then turn
	 * 90 clockwise), scaled to bw x bh; with an angle (1024 a turn, no quarter turn) the picture is
	 * scaled by percent and turned clockwise by it about the centre of the bw x bh box. Points
	 * outside the picture become CLEAR_PIXEL; mode says how the source's alpha bytes are read.
	 */
	private static void resample(int[] src, int offset, int scan, int w, int h, int transform, int mode, int percent,
			int angle, int bw, int bh, int ox, int oy, int ow, int oh, int[] out) {
		int tw = (transform & 4) != 0 ? h : w;
		int th = (transform & 4) != 0 ? w : h;
		// Per step along a row and down a column, the point in the transformed picture moves by
		// (ax, ay) and (bx, by), in 16.16 units doubled (so that pixel centres are whole).
		long ax, ay, bx, by, rowX, rowY;
		if (angle == 0) {
			ax = ((long) tw << 17) / bw;
			ay = 0;
			bx = 0;
			by = ((long) th << 17) / bh;
			rowX = ((2L * ox + 1) * tw << 16) / bw;
			rowY = ((2L * oy + 1) * th << 16) / bh;
		} else {
			int sin = sin(angle);
			int cos = cos(angle);
			ax = 200L * cos / percent;
			ay = -200L * sin / percent;
			bx = 200L * sin / percent;
			by = 200L * cos / percent;
			long dx = 2 * ox + 1 - bw;
			long dy = 2 * oy + 1 - bh;
			rowX = (dx * cos + dy * sin) * 100 / percent + ((long) tw << 16);
			rowY = (dy * cos - dx * sin) * 100 / percent + ((long) th << 16);
		}
		int at = 0;
		for (int j = 0; j < oh; j++) {
			long px = rowX;
			long py = rowY;
			for (int i = 0; i < ow; i++) {
				int p = CLEAR_PIXEL;
				if (px >= 0 && py >= 0) {
					int tx = (int) (px >> 17);
					int ty = (int) (py >> 17);
					if (tx < tw && ty < th) {
						int fx = tx;
						int fy = ty;
						if ((transform & 4) != 0) {
							fx = ty;
							fy = h - 1 - tx;
						}
						if ((transform & 1) != 0) {
							fx = w - 1 - fx;
						}
						if ((transform & 2) != 0) {
							fy = h - 1 - fy;
						}
						p = src[offset + fy * scan + fx];
						if (mode == PIXELS_OPAQUE) {
							p |= 0xFF000000;
						} else if (mode == PIXELS_MASK) {
							p = (p >>> 24) >= 0x80 ? p | 0xFF000000 : p & 0xFFFFFF;
						}
					}
				}
				out[at++] = p;
				px += ax;
				py += ay;
			}
			rowX += bx;
			rowY += by;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Random and integer math

	private static final Random random = new Random();

	/** A raw random int (any sign). */
	public static int nextRandom() {
		return random.nextInt();
	}

	/** A random int from min up to but not including max; min when the range is empty. */
	public static int randomRange(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + (random.nextInt() >>> 1) % (max - min);
	}

	public static int absValue(int v) {
		return v < 0 ? -v : v;
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	// Angles: 1024 a turn (256 a quarter turn), clockwise on the screen; sin and cos in 16.16.

	/** Degrees to the angle unit. */
	public static int toAngle(int degrees) {
		return degrees * 1024 / 360;
	}

	public static int addAngles(int a, int b) {
		return (a + b) & 1023;
	}

	public static int sin(int angle) {
		return (int) (Math.sin((angle & 1023) * Math.PI / 512) * 65536);
	}

	public static int cos(int angle) {
		return (int) (Math.cos((angle & 1023) * Math.PI / 512) * 65536);
	}

	/** Width and height (out[0], out[1]) of the box that holds a w x h box turned by sin/cos. */
	public static void getRotatedBounds(int sin, int cos, int w, int h, int[] out) {
		long s = sin < 0 ? -sin : sin;
		long c = cos < 0 ? -cos : cos;
		out[0] = (int) ((w * c + h * s) >> 16);
		out[1] = (int) ((w * s + h * c) >> 16);
	}

	public static void getRotatedSize(int angle, int w, int h, int[] out) {
		getRotatedBounds(sin(angle), cos(angle), w, h, out);
	}

	/** Turns point (x, y) about the origin by angle; the result goes in out[0], out[1]. */
	public static void rotatePoint(int angle, int x, int y, int[] out) {
		long s = sin(angle);
		long c = cos(angle);
		out[0] = (int) ((x * c - y * s) >> 16);
		out[1] = (int) ((x * s + y * c) >> 16);
	}

	/** Integer square root, rounded down; 0 for negative input. */
	public static int sqrt(int v) {
		if (v <= 0) {
			return 0;
		}
		int r = (int) Math.sqrt(v);
		while (r * r > v) {
			r--;
		}
		while ((r + 1) * (r + 1) <= v) {
			r++;
		}
		return r;
	}

	// Fixed point with 8 fraction bits: world units are screen units shifted left by 8.

	private static final int FIXED_SHIFT = 8;

	public static int toWorldUnit(int v) {
		return v << FIXED_SHIFT;
	}

	public static int toScreenUnit(int v) {
		return v >> FIXED_SHIFT;
	}

	public static int add(int a, int b) {
		return a + b;
	}

	/** The difference to - from. */
	public static int delta(int to, int from) {
		return to - from;
	}

	public static int multiply(int a, int b) {
		return (int) (((long) a * b) >> FIXED_SHIFT);
	}

	public static int divide(int a, int b) {
		if (b == 0) {
			return 0;
		}
		return (int) (((long) a << FIXED_SHIFT) / b);
	}

	public static String replaceAll(String text, String from, String to) {
		if (text == null || from == null || from.length() == 0) {
			return text;
		}
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = text.indexOf(from, start)) >= 0) {
			out.append(text.substring(start, at)).append(to);
			start = at + from.length();
		}
		out.append(text.substring(start));
		return out.toString();
	}

	// ------------------------------------------------------------------------------------------
	// Resource packs "/0" to "/9". Layout (little-endian):
	//   u16 count; count x { u8 type; u32 length }; then the entries' bytes in order.
	// An array entry holds: u8 element kind (0 byte, 1 short, 2 int), u8 dimensions (1 or 2),
	// then for 1: u16 length and the elements; for 2: u16 rows, each u16 length and elements.

	private static byte[] packData;
	private static int[] packOffsets;
	private static int[] packLengths;
	private static byte[] packTypes;
	/** The type byte of the entry read last, or -1. */
	public static int lastResourceType = -1;

	private static byte[] readAll(String name) {
		InputStream in = null;
		try {
			in = Platform.class.getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Parses a pack's table into offsets, lengths and types; false when it is malformed. */
	private static boolean parsePack(byte[] data, int[][] table, byte[][] types) {
		if (data == null || data.length < 2) {
			return false;
		}
		int count = readShort(data, 0) & 0xFFFF;
		int pos = 2;
		int dataStart = 2 + 5 * count;
		if (dataStart > data.length) {
			return false;
		}
		int[] offsets = new int[count];
		int[] lengths = new int[count];
		byte[] kinds = new byte[count];
		int at = dataStart;
		for (int i = 0; i < count; i++) {
			kinds[i] = data[pos];
			lengths[i] = readInt(data, pos + 1);
			offsets[i] = at;
			at += lengths[i];
			pos += 5;
		}
		if (at > data.length) {
			return false;
		}
		table[0] = offsets;
		table[1] = lengths;
		types[0] = kinds;
		return true;
	}

	/** Opens a pack; the packs are read whole. An open pack is closed first. */
	public static void openResource(String name) {
		closeResource();
		byte[] data = readAll(name);
		int[][] table = new int[2][];
		byte[][] types = new byte[1][];
		if (!parsePack(data, table, types)) {
			System.out.println("Platform: pack " + name + " missing or malformed");
			return;
		}
		packData = data;
		packOffsets = table[0];
		packLengths = table[1];
		packTypes = types[0];
	}

	/** The bytes of entry id of the open pack, or null when there is none. */
	public static byte[] readResource(int id) {
		if (packData == null || id < 0 || id >= packOffsets.length) {
			lastResourceType = -1;
			return null;
		}
		byte[] out = new byte[packLengths[id]];
		System.arraycopy(packData, packOffsets[id], out, 0, out.length);
		lastResourceType = packTypes[id];
		return out;
	}

	/** Entry id of the open pack read as an array: byte[], short[], int[] or their 2-D forms. */
	public static Object readPackArray(int id) {
		byte[] d = readResource(id);
		if (d == null || d.length < 4) {
			return null;
		}
		int kind = d[0];
		int dims = d[1];
		int[] pos = new int[] {2};
		if (dims == 1) {
			return readArrayRow(d, pos, kind);
		}
		int rows = readU16(d, pos);
		Object out;
		if (kind == 0) {
			byte[][] a = new byte[rows][];
			for (int i = 0; i < rows; i++) {
				a[i] = (byte[]) readArrayRow(d, pos, kind);
			}
			out = a;
		} else if (kind == 1) {
			short[][] a = new short[rows][];
			for (int i = 0; i < rows; i++) {
				a[i] = (short[]) readArrayRow(d, pos, kind);
			}
			out = a;
		} else {
			int[][] a = new int[rows][];
			for (int i = 0; i < rows; i++) {
				a[i] = (int[]) readArrayRow(d, pos, kind);
			}
			out = a;
		}
		return out;
	}

	private static int readU16(byte[] d, int[] pos) {
		int v = readShort(d, pos[0]) & 0xFFFF;
		pos[0] += 2;
		return v;
	}

	private static Object readArrayRow(byte[] d, int[] pos, int kind) {
		int n = readU16(d, pos);
		if (kind == 0) {
			byte[] a = new byte[n];
			System.arraycopy(d, pos[0], a, 0, n);
			pos[0] += n;
			return a;
		} else if (kind == 1) {
			short[] a = new short[n];
			for (int i = 0; i < n; i++) {
				a[i] = (short) readU16(d, pos);
			}
			return a;
		}
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = readInt(d, pos[0]);
			pos[0] += 4;
		}
		return a;
	}

	/** Closes the open pack and frees its bytes. */
	public static void closeResource() {
		packData = null;
		packOffsets = null;
		packLengths = null;
		packTypes = null;
	}

	/** Bytes taken as UTF-8 text (the packs store text in UTF-8). */
	public static String decodeString(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(data, offset, length);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Text pages: entry n of a text pack holds page n, as u16 count and count strings, each a u16
	// byte length and UTF-8 bytes (DataInputStream.readUTF). Text id (page << 10) + i is string i.

	private static String[] textPage;

	/** Drops the loaded text page. */
	public static void beginTextLoad() {
		textPage = null;
	}

	/** Loads page `page` from text pack `pack` (the pack open for packs stays as it is). */
	public static void loadTextFile(String pack, int page) {
		textPage = null;
		byte[] data = readAll(pack);
		int[][] table = new int[2][];
		byte[][] types = new byte[1][];
		if (!parsePack(data, table, types) || page < 0 || page >= table[0].length) {
			System.out.println("Platform: text page " + page + " of " + pack + " missing");
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, table[0][page],
					table[1][page]));
			int count = in.readUnsignedShort();
			String[] texts = new String[count];
			for (int i = 0; i < count; i++) {
				texts[i] = in.readUTF();
			}
			textPage = texts;
		} catch (IOException e) {
			System.out.println("Platform: text page " + page + " of " + pack + " malformed");
		}
	}

	public static int getTextCount() {
		return textPage == null ? 0 : textPage.length;
	}

	public static String getTextEntry(int id) {
		int i = id & 1023;
		if (textPage == null || i >= textPage.length) {
			return null;
		}
		return textPage[i];
	}

	/**
	 * Draws the custom characters of a Drawable font (Drawable.setCustomChars) at their pen
	 * position: the game may set its own. This one draws the character in the system font and the
	 * current colour; a system-font Drawable passes the bottom of the line, a bitmap font its top.
	 */
	public static Drawable.CharRenderer customCharRenderer = new Drawable.CharRenderer() {
		public void drawChar(Drawable font, char c, int x, int y) {
			if (graphics != null) {
				graphics.drawChar(c, x, y, font.systemFont ? Graphics.BOTTOM | Graphics.LEFT : Graphics.TOP
						| Graphics.LEFT);
			}
		}
	};

	/**
	 * Puts the right-to-left parts (Hebrew and Arabic letters) of text[0 .. length) into the left
	 * to right order Drawable draws in, in place. With reorder set, each run of right-to-left
	 * letters, with the spaces and marks between them, is reversed and its brackets mirrored; with
	 * keepNumbers set the numbers inside a run keep their order. Line ends, the wrap character and
	 * Drawable's two-character codes (1 palette, 2 glyph, '\\' escape) end a run and stay in place.
	 */
	public static void shapeText(char[] text, int length, boolean reorder, boolean keepNumbers) {
		if (!reorder || text == null) {
			return;
		}
		length = Math.min(length, text.length);
		int i = 0;
		while (i < length) {
			char c = text[i];
			if (c == '\u0001' || c == '\u0002' || c == '\\') {
				i += 2;
				continue;
			}
			if (!isRightToLeft(c)) {
				i++;
				continue;
			}
			int last = i;
			for (int j = i + 1; j < length; j++) {
				char d = text[j];
				if (d < ' ' || d == '\\' || d == Drawable.wrapChar || isLeftToRight(d)) {
					break;
				}
				if (isRightToLeft(d)) {
					last = j;
				}
			}
			for (int a = i, b = last; a < b; a++, b--) {
				char t = text[a];
				text[a] = text[b];
				text[b] = t;
			}
			for (int j = i; j <= last; j++) {
				int k = "()[]{}<>".indexOf(text[j]);
				if (k >= 0) {
					text[j] = ")(][}{><".charAt(k);
				} else if (keepNumbers && isDigit(text[j])) {
					int end = j;
					while (end < last && isDigit(text[end + 1])) {
						end++;
					}
					for (int a = j, b = end; a < b; a++, b--) {
						char t = text[a];
						text[a] = text[b];
						text[b] = t;
					}
					j = end;
				}
			}
			i = last + 1;
		}
	}

	private static boolean isRightToLeft(char c) {
		return c >= '\u0590' && c <= '\u08FF' && !isDigit(c) || c >= '\uFB1D' && c <= '\uFDFF'
				|| c >= '\uFE70' && c <= '\uFEFF';
	}

	private static boolean isLeftToRight(char c) {
		return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '\u00C0' && c < '\u0590' && c != '\u00D7'
				&& c != '\u00F7';
	}

	/** ASCII and Arabic-Indic digits. */
	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9' || c >= '\u0660' && c <= '\u0669' || c >= '\u06F0' && c <= '\u06F9';
	}

	// ------------------------------------------------------------------------------------------
	// Record store: record `key` of namespace `namespace` is record 1 of the store namespace + key.

	private static String storeName(String key, String namespace) {
		return namespace == null ? key : namespace + key;
	}

	/** The bytes saved under key, or null when nothing is saved or the store fails. */
	public static byte[] loadRecord(String key, String namespace) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName(key, namespace), false);
			if (rs.getNumRecords() == 0) {
				return null;
			}
			return rs.getRecord(1);
		} catch (RecordStoreException e) {
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	/** Saves data under key, replacing what was saved; store errors go to the caller. */
	public static void saveRecord(String key, byte[] data, String namespace) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(storeName(key, namespace), true);
		try {
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	// Record fields and pack data, little-endian like the game's own data. The writers return the index after the written field.

	public static byte readByte(byte[] data, int index) {
		return data[index];
	}

	public static int writeByte(byte[] data, int index, byte value) {
		data[index] = value;
		return index + 1;
	}

	public static short readShort(byte[] data, int index) {
		return (short) ((data[index] & 0xFF) | (data[index + 1] << 8));
	}

	public static int readInt(byte[] data, int index) {
		return (data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8)
				| ((data[index + 2] & 0xFF) << 16) | ((data[index + 3] & 0xFF) << 24);
	}

	public static int writeInt(byte[] data, int index, int value) {
		data[index] = (byte) value;
		data[index + 1] = (byte) (value >>> 8);
		data[index + 2] = (byte) (value >>> 16);
		data[index + 3] = (byte) (value >>> 24);
		return index + 4;
	}

	public static long readLong(byte[] data, int index) {
		return (readInt(data, index) & 0xFFFFFFFFL) | ((long) readInt(data, index + 4) << 32);
	}

	public static int writeLong(byte[] data, int index, long value) {
		writeInt(data, index, (int) value);
		writeInt(data, index + 4, (int) (value >>> 32));
		return index + 8;
	}

	// ------------------------------------------------------------------------------------------
	// Purchases. The queries read the store's answers; the store is a stand-in that answers
	// "not available" and never pays.

	public static final IapStore store = new IapStore();
	/** What the store said last, for the log. */
	public static String purchaseInfo = "";

	private static String requestUrl;
	private static long requestStart;
	private static long requestTimeout;
	private static boolean requestPending = false;

	/** The store server address of a request target. */
	public static String getRequestKey(int target) {
		return store.getServiceUrl(target);
	}

	/** Sends a store request after delay ms; it is cancelled when unanswered after timeout ms. */
	public static void startTimedRequest(String url, long delay, long timeout) {
		requestUrl = url;
		requestStart = System.currentTimeMillis() + delay;
		requestTimeout = timeout;
		requestPending = true;
		store.request(url, delay, timeout);
		purchaseInfo = store.getInfo();
	}

	public static void cancelRequest() {
		requestPending = false;
		store.cancel();
		purchaseInfo = store.getInfo();
	}

	public static int getPurchaseState() {
		if (requestPending) {
			if (store.getState() != IapStore.STATE_IDLE) {
				requestPending = false;
			} else if (System.currentTimeMillis() - requestStart > requestTimeout) {
				System.out.println("Platform: store request " + requestUrl + " timed out");
				cancelRequest();
			}
		}
		purchaseInfo = store.getInfo();
		return store.getState();
	}

	public static int getErrorCode() {
		return store.getErrorCode();
	}

	public static boolean hasPendingPurchase() {
		return store.hasPendingPurchase();
	}

	public static String getPurchasedCurrency() {
		return store.getPurchasedCurrency();
	}

	public static long getPurchasedAmount() {
		return store.getPurchasedAmount();
	}

	public static String[] getRewardItems() {
		return store.getRewardItems();
	}

	public static String getPaymentMethod() {
		return store.getPaymentMethod();
	}

	public static int getStoreStatus() {
		return store.getStoreStatus();
	}

	public static void refreshTiers() {
		store.refreshTiers();
		purchaseInfo = store.getInfo();
	}

	public static boolean redeemCode(int code) {
		boolean ok = store.redeem(code);
		purchaseInfo = store.getInfo();
		return ok;
	}

	public static String getProductId(int tier, String currency) {
		return store.getProductId(tier, currency);
	}

	public static int getTierCount(String currency) {
		return store.getTierCount(currency);
	}

	public static String getTierName(int tier, String currency) {
		return store.getTierName(tier, currency);
	}

	public static int getTierLevel(int tier, String currency) {
		return store.getTierLevel(tier, currency);
	}

	public static long getTierPrice(int tier, String currency) {
		return store.getTierPrice(tier, currency);
	}

	public static int getTierType(int tier, String currency) {
		return store.getTierType(tier, currency);
	}

// Forgets this frame's key press, so code later in the same frame does not handle it again. Unlike
// resetInput it keeps held keys and the pointer.
	public static void clearKey() {
		keysPressed = 0L;
		lastKey = -1;
	}
// The support link of main-menu item 5, from the application property URL-SUPPORT. The menu item is
// shown only while the property is set, not "0" and not empty.
	public static String getSupportUrl() {
		return midlet.getAppProperty("URL-SUPPORT");
	}
// Asks the phone to open the link (MIDlet.platformRequest); the caller ignores a failure.
	public static void openUrl(String url) throws javax.microedition.io.ConnectionNotFoundException {
		midlet.platformRequest(url);
	}
// Ends the game from the quit dialog: the canvas leaves its state and stops sound, then the MIDlet
// is destroyed.
	public static void quit() {
		IceAgeCanvas.shutdown();
		midlet.notifyDestroyed();
	}
// The vendor feature panel of main-menu items 22/24 and key 17, a service outside the game. Its
// stand-in, like the store's (stubs/billing), says the service is not present, so the menu drops its
// items and moves their elements off screen.
	public static boolean isFeatureSupported() {
		return FeaturePanel.isSupported();
	}

	public static boolean isFeatureVisible() {
		return isFeatureSupported();
	}

	public static void openFeature() {
		if (!isFeatureSupported()) {
			GameController3.queueMessage(65);
		}
	}

// The numeric id of the social account line after ':'; 0 when it is not a number.
	public static long parseId(String id) {
		try {
			return Long.parseLong(id.trim());
		} catch (Exception e) {
			return 0L;
		}
	}
// The social avatar picture, from the social server; null draws the icon instead. The server's
// stand-in (stubs/SocialServer) has none.
	public static javax.microedition.lcdui.Image getAvatarImage() {
		return SocialServer.getAvatarImage();
	}
// The main menu leaves out its last two entries, the vendor feature panel's, where the phone has none.
	public static boolean isCompactMenu() {
		return !isFeatureSupported();
	}
// Element 18 of layout 8, the feature panel's button, is hidden where the phone has no feature panel.
	public static boolean isFeatureHidden() {
		return !isFeatureSupported();
	}
}
