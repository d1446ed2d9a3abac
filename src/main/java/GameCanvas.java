/*
 * Adapts a game canvas to BlackBerry handsets, with most of its state held in static fields shared
 * by every instance. The constructor reads the device name and software version once, chooses a
 * screen size and input flags from the model number, allocates an off-screen buffer and registers
 * the canvas as a key, trackwheel, system and global-event listener. Key and trackwheel callbacks
 * turn raw codes into Canvas key codes for keyPressed/keyReleased, and handle volume and a few
 * system keys themselves. System and global events set flags such as suspended, backgrounded and
 * repaintPending and cycle hideNotify/showNotify. paint reads those flags, has the subclass draw
 * into backBuffer through renderGame, then copies the buffer to the screen or shows a
 * wrong-orientation notice.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.rim.device.api.lcdui.BlackBerryCanvas;
import net.rim.device.api.system.Application;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.system.TrackwheelListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.Screen;
import net.rim.device.api.ui.TouchEvent;
import net.rim.device.api.ui.Ui;
import net.rim.device.api.ui.UiApplication;

public abstract class GameCanvas extends BlackBerryCanvas implements KeyListener, TrackwheelListener, GlobalEventListener,
		SystemListener2 {

	/**
	 * Value returned by most listener callbacks, so it decides whether the platform also receives
	 * the event.
	 */
	public static boolean consumeEvents = false;
	public static boolean useNumericKeys = true;
	public static boolean trackwheelAsKeys = false;
	public static boolean useClipDraw = true;
	public static int screenHeight = 240;
	public static int screenWidth = 320;

	public static int deviceModel = 88;
	public static int deviceModelCode = 9500;
	public static int landscapeWidth = 360;
	public static int landscapeHeight = 480;
	public static int nativeWidth = 480;
	public static int nativeHeight = 360;

	/**
	 * Last code seen by handleVolumeKey, shown on the debug overlay.
	 */
	public static int lastKeyCode = 100;

	public Image backBuffer = null;
	public Graphics backGraphics = null;

	/**
	 * Set by the constructor with scaledMode; the next paint that gets past the focus and
	 * orientation checks clears it and calls hideNotify once.
	 */
	private boolean needsRefresh = false;
	/**
	 * When false, the first focused paint on models 95 and 98 sets the acceptable directions and
	 * then sets this so that happens once; model 99 sets it up front to skip that step.
	 */
	private boolean fallbackDirections = false;
	/**
	 * Set when paint runs without focus or with the backlight off, so the next focused paint does
	 * a hideNotify/showNotify cycle before drawing.
	 */
	static boolean repaintPending = false;
	/**
	 * True when the buffer size differs from nativeWidth x nativeHeight.
	 */
	private boolean sizeMismatch = false;

	/**
	 * While true, paint draws the unsupported-orientation notice instead of the game buffer.
	 */
	private boolean scaledMode = false;
	/**
	 * Selects the message set: 1 pairs with the portrait text and 2 with the landscape text, and
	 * it also selects the case in resizeBuffer and the direction value in paint.
	 */
	public static int orientation = 1;
	private static String[] portraitMessage = {"This game is not supported in",
			"portrait mode. Please switch your", "device back to landscape mode."};
	private static String[] landscapeMessage = {"This game is not supported",
			"in landscape mode. Please switch", "your device back to portrait mode."};

	public static String deviceName;

	public static boolean showDebug = false;
	static int frameHistorySize = 4;
	/**
	 * Initial capacity only; drawDebugOverlay prints one line per String it holds.
	 */
	static Vector fpsLog = new Vector(frameHistorySize);
	static long lastFrameTime;

	public static int softwareVersion;

	public static Screen activeScreen;
	public static boolean repaintOnBacklight = true;
	public static boolean backgrounded = false;
	public static boolean suspended = false;
	public static boolean backlightOn = true;
	public static boolean backlightOff = false;

	/**
	 * Compared against the event ID in eventOccurred; only eventIdC is checked on models 81 and
	 * 82.
	 */
	public static long eventIdA = -1270659756336956134L;
	public static long eventIdB = -8246942408779309615L;
	public static long eventIdC = 945659952435832745L;
	public static boolean poweredOff = false;
	public static int volume = 100;
	// Multitap stuff
	public static char lastChar;
	private static long lastKeyTime = 0;
	private static char lastMultitapChar = '\0';
	/**
	 * Each row is one multitap group; the first character is the key that starts the group, and
	 * repeated presses within 1500 ms step through the rest.
	 */
	final static char multitapTable[][] = {{'Q', 'W'},
			{'E', 'R', '1'}, {'T', 'Y', '2'}, {'U', 'I', '3'},
			{'O', 'P'}, {'A', 'S'}, {'D', 'F', '4'},
			{'G', 'H', '5'}, {'J', 'K', '6'}, {'L'},
			{'Z', 'X'}, {'C', 'V', '7'}, {'B', 'N', '8'},
			{'M', '9'}, {' ', '0'},};
	private static int multitapIndex = 0;
	/**
	 * Time of the last key down mapped to -7, or -1 when none is held; keyRepeat uses it to detect
	 * a long press.
	 */
	public static long backPressTime = -1;
	public static boolean softKeyMode = false;
	public static byte languageIndex = 0; // for internationalization

	/**
	 * Both substrings are parsed as integers, so a device name that does not begin with four
	 * digits throws NumberFormatException. For a name beginning "9800", deviceModel becomes 98 and
	 * deviceModelCode 9800.
	 */
	public GameCanvas() {
		deviceName = DeviceInfo.getDeviceName();
		deviceModel = Integer.parseInt(deviceName.substring(0, 2));
		deviceModelCode = Integer.parseInt(deviceName.substring(0, 4));
		String swver = DeviceInfo.getSoftwareVersion();
		softwareVersion = Integer
				.parseInt(new StringBuffer().append(String.valueOf(swver.charAt(0)))
						.append(String.valueOf(swver.charAt(2))).toString());

		// model 91 is handled like model 82
		if (deviceModel == 91) {
			deviceModel = 82;
		}

		if (deviceModel == 87) {
			useNumericKeys = false;
			trackwheelAsKeys = false;
			useClipDraw = true;
		} else if (deviceModel == 83) {
			useNumericKeys = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			consumeEvents = true;

		} else if (deviceModel == 81) {
			screenWidth = 240;
			screenHeight = 260;
			useNumericKeys = true;
			trackwheelAsKeys = false;
			useClipDraw = true;
		} else if (deviceModel == 90) {
			screenWidth = 480;
			screenHeight = 320;
			useNumericKeys = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			consumeEvents = true;
		} else if (deviceModel == 89) {
			screenWidth = 480;
			screenHeight = 360;
			useNumericKeys = true;
			trackwheelAsKeys = false;
			useClipDraw = true;
			consumeEvents = true;

		} else if (deviceModel == 82) {
			screenWidth = 240;
			screenHeight = 320;
			useNumericKeys = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			consumeEvents = true;
		} else if (deviceModel == 95 || deviceModel == 98 || deviceModel == 93) {
			// Code 9810 uses a fixed 480 x 360 size; the other models in this group take the
			// canvas's current size. Both set the native size to 480 x 360.
			if (deviceModelCode == 9810) {
				screenHeight = 360;
				screenWidth = 480;
				landscapeWidth = 360;
				landscapeHeight = 480;
				nativeWidth = landscapeHeight;
				nativeHeight = landscapeWidth;
			} else {
				screenHeight = getHeight();
				screenWidth = getWidth();
				landscapeWidth = 360;
				landscapeHeight = 480;
				nativeWidth = landscapeHeight;
				nativeHeight = landscapeWidth;
			}

			// Only the width is compared here; resizeBuffer also checks the height.
			if (screenWidth != nativeWidth) {
				sizeMismatch = true;
			}

			useNumericKeys = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			consumeEvents = true;
		} else if (deviceModel == 99) {
			screenHeight = getHeight();
			screenWidth = getWidth();
			fallbackDirections = true;
			useNumericKeys = true;
			trackwheelAsKeys = false;
			useClipDraw = true;
		} else { // DEFAULT MINIMUM SIZE
			screenHeight = getHeight();
			screenWidth = getWidth();
			useNumericKeys = true;
			trackwheelAsKeys = false;
			useClipDraw = true;
		}


		// The buffer is sized from the chosen screen dimensions, which is why every model branch
		// sets them first.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		Application.getApplication().addKeyListener(this);
		Application.getApplication().addTrackwheelListener(this);
		Application.getApplication().addSystemListener(this);
		Application.getApplication().addGlobalEventListener(this);

		// Model 93 shares the size branch above but is left out here, so it never starts in
		// scaledMode.
		if (deviceModel == 95 || deviceModel == 98) {
			if (sizeMismatch && orientation == 1)
				scaledMode = needsRefresh = true;
			else if (!sizeMismatch && orientation == 2)
				scaledMode = needsRefresh = true;
		}

		// Must run after languageIndex is set, since it picks the message rows by that index.
		loadMessages();
	}

	/**
	 * batteryStatusChange - refreshes the canvas when the status is 0.
	 *
	 * @see net.rim.device.api.system.SystemListener2#batteryStatusChange(int)
	 */
	public void batteryStatusChange(int status) {
		// Only a focused foreground screen with repaintOnBacklight set is refreshed, and only for
		// status 0.
		if (Application.getApplication().isForeground()) {
			Screen fg = UiApplication.getUiApplication().getActiveScreen();
			if (fg.isFocus() && repaintOnBacklight) {
				if (status == 0) {
					hideNotify();
					showNotify();
				}
			}
		}

	}

	/**
	 * batteryLow - NOT USED
	 *
	 * @see net.rim.device.api.system.SystemListener#batteryLow()
	 */
	public void batteryLow() {

	}

	/**
	 * batteryGood - NOT USED
	 *
	 * @see net.rim.device.api.system.SystemListener#batteryGood()
	 */
	public void batteryGood() {

	}

	/**
	 * cradleMismatch - NOT USED
	 *
	 * @see net.rim.device.api.system.SystemListener2#cradleMismatch(boolean)
	 */
	public void cradleMismatch(boolean mismatch) {

	}

	/**
	 * fastReset - NOT USED
	 *
	 * @see net.rim.device.api.system.SystemListener2#fastReset()
	 */
	public void fastReset() {

	}

	public void powerOff() {
		poweredOff = true;

	}

	public void powerOffRequested(int cause) {
		poweredOff = true;

	}

	public void powerUp() {
		poweredOff = false;

	}

	public void backlightStateChange(boolean on) {
		backlightOn = on;
		backlightOff = !on;

		// Backlight off while in the foreground marks the game as both backgrounded and suspended;
		// eventOccurred ignores every event while suspended is set. Turning it back on clears
		// suspended and refreshes the canvas, but leaves backgrounded set.
		if (!on && Application.getApplication().isForeground()) {
			backgrounded = true;
			suspended = true;
			hideNotify();
		} else if (on || !poweredOff) {
			if (Application.getApplication().isForeground()) {
				suspended = false;
				hideNotify();
				showNotify();
			}
		}
	}

	public void usbConnectionStateChange(int state) {
		// Only models 90, 82, 95 and 98 refresh on USB state 1, and only when in the foreground.
		if (deviceModel == 90 || deviceModel == 82 || deviceModel == 95 || deviceModel == 98) {
			if (state == 1 && Application.getApplication().isForeground()) {
				hideNotify();
				showNotify();
			}
		}
	}

	/**
	 * Reads the flags in a fixed order: backlight, focus, any pending refresh, orientation setup,
	 * then rendering. A frame can end early at each step.
	 */
	public void paint(Graphics g) {
		if (backlightOff) {
			return;
		}

		// The active screen is cached on the first paint and never looked up again.
		if (activeScreen == null)
			activeScreen = UiApplication.getUiApplication().getActiveScreen();

		// Without focus the last buffer contents are shown unchanged, and repaintPending makes the
		// next focused paint run a hideNotify/showNotify cycle first.
		if (!activeScreen.isFocus() || !backlightOn) {
			g.drawImage(backBuffer, 0, 0, 0);
			repaintPending = true;
			hideNotify();
			return;
		}

		if (repaintPending) {
			repaintPending = false;
			hideNotify();
			showNotify();
		}

		// Runs once per canvas on models 95 and 98; it sets acceptable directions to 10 for
		// orientation 1 or 1 for orientation 2, and skips drawing for that frame.
		if ((deviceModel == 98 || deviceModel == 95) && !fallbackDirections
				&& Ui.getUiEngineInstance() != null) {
			if (orientation == 1)
				Ui.getUiEngineInstance().setAcceptableDirections(10);
			else if (orientation == 2)
				Ui.getUiEngineInstance().setAcceptableDirections(1);
			fallbackDirections = true;
			return;
		}

		// Fetched again every frame because resizeBuffer can replace backBuffer.
		backGraphics = backBuffer.getGraphics();

		if (needsRefresh) {
			needsRefresh = false;
			hideNotify();
		}

		// Subclasses draw the whole frame into the off-screen buffer here; the screen is only
		// touched afterward.
		renderGame(backGraphics);

		// In scaledMode the buffer is rebuilt every frame to fit the current canvas size, and only
		// the notice is drawn to the screen.
		if (scaledMode) {
			if (getWidth() == nativeWidth && getHeight() == nativeHeight) {
				sizeMismatch = false;
				resizeBuffer(nativeWidth, nativeHeight);
			} else {
				sizeMismatch = true;
				resizeBuffer(landscapeWidth, landscapeHeight);
			}
			drawUnsupportedMessage(g);
		} else {
			g.drawImage(backBuffer, 0, 0, 0);
		}

		if (showDebug)
			drawDebugOverlay(g);
	}

	/**
	 * Sizes are accepted only when the width equals one of the two known widths and the height one
	 * of the two known heights, checked independently. With the defaults, 480 x 360 and 360 x 480
	 * pass but 320 x 240 is ignored.
	 */
	protected void sizeChanged(int width, int height) {
		if ((width != nativeWidth && width != landscapeWidth)
				|| (height != nativeHeight && height != landscapeHeight))
			return;
		resizeBuffer(width, height);
	}

	/**
	 * Replaces backBuffer and backGraphics, so anything drawn before is lost.
	 */
	public final void resizeBuffer(int width, int height) {
		screenWidth = width;
		screenHeight = height;

		if ((screenWidth == nativeWidth) && (screenHeight == nativeHeight))
			sizeMismatch = false;
		else
			sizeMismatch = true;

		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();

		// A mismatch in orientation 1, or a native size in orientation 2, turns on the notice with
		// a single hideNotify. The other two combinations turn it off and run a full
		// hideNotify/showNotify cycle.
		if (sizeMismatch && orientation == 1)
			scaledMode = true;
		else if (!sizeMismatch && orientation == 2)
			scaledMode = true;
		else if (sizeMismatch && orientation == 2) {
			scaledMode = false;
			hideNotify();
			showNotify();
			return;
		} else if (!sizeMismatch && orientation == 1) {
			scaledMode = false;
			hideNotify();
			showNotify();
			return;
		} else
			return;

		hideNotify();
	}

	/**
	 * Clears the screen to white and draws black text. Line i is bottom-anchored at screenHeight/2
	 * + i * font height, horizontally centered, so the block starts one line above the middle. The
	 * caller's color and font are restored at the end.
	 */
	public static void drawUnsupportedMessage(Graphics g) {
		int tmpColor = g.getColor();
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x00000000);
		Font tmpFont = g.getFont();
		Font newFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		g.setFont(newFont);
		// For orientations other than 1 and 2 only the white fill is drawn.
		if (orientation == 1) {
			for (int i = 0; i < portraitMessage.length; i++) {
				g.drawString(portraitMessage[i], screenWidth / 2, screenHeight / 2
						+ (i * newFont.getHeight()), Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else if (orientation == 2) {
			for (int i = 0; i < landscapeMessage.length; i++) {
				g.drawString(landscapeMessage[i], screenWidth / 2, screenHeight / 2
						+ (i * newFont.getHeight()), Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		g.setFont(tmpFont);
		g.setColor(tmpColor);
	}

	/**
	 * Subclasses override this to draw a frame; paint passes the back-buffer Graphics.
	 */
	public void renderGame(Graphics g) {

	}

	/**
	 * eventOccurred - refreshes or hides the canvas on global events.
	 *
	 * @see net.rim.device.api.system.GlobalEventListener#eventOccurred(long,
	 * int, int, java.lang.Object, java.lang.Object)
	 */
	public void eventOccurred(long eventID, int data0, int data1, Object data2,
			Object data3) {
		// While suspended every global event is dropped until backlightStateChange clears the
		// flag.
		if (suspended)
			return;

		// isTrial returns false here, so this guard only applies where it is overridden.
		if (isTrial() && !Application.getApplication().isForeground()) {
			return; // no event processing for trial in background.
		}

		// Models 81 and 82 send every event except eventIdC with both data values zero to
		// handleFocusEvent, and never reach the ID checks below.
		if (deviceModel == 81 || deviceModel == 82) {
			if (eventID == eventIdC && data0 == 0x0 && data1 == 0) {
				return;
			}
			handleFocusEvent(data0, data1, Application.getApplication()
					.isForeground());
			return;
		}

		// eventIdA always refreshes, eventIdB hides only in the foreground, and other events are
		// chosen by data0: 1 refreshes in the foreground, while 0 or 2 refreshes in the foreground
		// and hides otherwise.
		if (eventID == eventIdA) {
			hideNotify();
			showNotify();
			return;
		}
		if (eventID == eventIdB) {
			if (!Application.getApplication().isForeground())
				return;
			hideNotify();
		} else if (data0 == 0x1) {
			if (Application.getApplication().isForeground()) {
				hideNotify();
				showNotify();
			}
			return;
		} else if (data0 == 0x2 || data0 == 0x0) {
			if (Application.getApplication().isForeground()) {
				hideNotify();
				showNotify();
			} else {
				hideNotify();
				return;
			}
		}

	}

	public static boolean isTrial() {
		return false;
	}

	/**
	 * The (1, 0) pair hides the canvas on every model; from version 47 up it also marks
	 * repaintPending so the next focused paint shows it again.
	 */
	public final void handleFocusEvent(int data0, int data1,
			boolean foreground) {

		if (data0 == 0x1 && data1 == 0) {
			hideNotify();
			if (softwareVersion > 46)
				repaintPending = true;
			return;
		}

		if (deviceModel != 81 && deviceModel != 82) {
			return;
		}
		// For models 81 and 82, the pairs (0, 0), (2, 0) and (2, 1) refresh the canvas only in the
		// foreground.
		if ((data0 == 0x0 && data1 == 0) || (data0 == 0x2 && data1 == 0x0)
				|| (data0 == 0x2 && data1 == 0x1)) {
			if(foreground) {
				hideNotify();
				showNotify();
			}
			return;
		}
		if  (((data0 == 0x0 && data1 == 0) || (data0 == 0x2 && data1 == 0x0))
				&& foreground) {
			hideNotify();
			showNotify();
			return;
		}
	}

	public void touchEvent(TouchEvent message) {
		message.getX(1);
		message.getY(1);
		message.getEvent();
	}

	/**
	 * With trackwheelAsKeys set a click is delivered as KEY_NUM5 and always consumed; otherwise
	 * consumeEvents decides.
	 */
	public boolean trackwheelClick(int status, int time) {
		if (trackwheelAsKeys) {
			keyPressed(Canvas.KEY_NUM5);
			return true;
		} else
			return consumeEvents;
	}

	public boolean trackwheelRoll(int amount, int status, int time) {
		if (trackwheelAsKeys) {
			// Rolling up (negative amount) gives KEY_NUM2 and rolling down gives KEY_NUM8; zero
			// sends nothing.
			if (amount < 0) {
				keyPressed(Canvas.KEY_NUM2);
			} else if (amount > 0) {
				keyPressed(Canvas.KEY_NUM8);
			}
		}
		return consumeEvents;
	}

	public boolean trackwheelUnclick(int status, int time) {
		// Sends a KEY_NUM5 release even when trackwheelAsKeys is off and no press was sent.
		keyReleased(Canvas.KEY_NUM5);
		return consumeEvents;
	}

	/**
	 * mapKeyCode
	 *
	 * Maps a few RIM key constants to the key codes used by the game;
	 * all other keys are returned as reported by Keypad.key().
	 *
	 * @param keyCode As received in RIM keyDown events
	 * @return The key code used by the game
	 *
	 */
	public static int mapKeyCode(int keyCode) {
		// Keypad.key pulls the key out of the packed code; five of its values are remapped to the
		// game's codes and every other value passes through.
		int key = Keypad.key(keyCode);
		if (key == 27) {
			return -7;
		} else if (key == 18) {
			return 2001;
		} else if (key == 4098) {
			return -6;
		} else if (key == 17) {
			return 2000;
		} else if (key == 211) {
			return 19;
		}

		return key;
	}

	/**
	 * Records every mapped key for the debug overlay. 4096 raises and 4097 lowers the volume by
	 * 10, held within 0 to 100.
	 */
	public final boolean handleVolumeKey(int keyCode) {
		lastKeyCode = keyCode;
		if (keyCode == 4096) {
			volumeUp(10);
			return true;
		} else if (keyCode == 4097) {
			volumeDown(10);
			return true;
		}
		return false;
	}

	/**
	 * A true result makes keyDown return false, so the platform still handles the key. For 2001
	 * and 2000 Sprite.finish runs, and 2000 also hides the canvas. -7 is swallowed only once after
	 * the game was backgrounded, and 19 only on devices with a camera.
	 */
	public final boolean handleSpecialKey(int keyCode) {
		if (keyCode == 2001) {
			if (softwareVersion > 46)
				repaintPending = true;
			Sprite.finish();
			return true;
		} else if (keyCode == 2000) {
			if (softwareVersion > 46)
				repaintPending = true;
			Sprite.finish();
			hideNotify();
			return true;
		} else if (keyCode == -7 && backgrounded) {
			backgrounded = false;
			return true;
		} else if (keyCode == 19 && DeviceInfo.hasCamera()) {
			if (softwareVersion > 46)
				repaintPending = true;
			return true;
		}

		return false;
	}

	/**
	 * Must match the keys handleSpecialKey claims, other than -7, so keyUp skips the release for
	 * the same keys.
	 */
	private static boolean isSpecialKey(int keyCode) {
		return keyCode == 2001 || keyCode == 2000
				|| (keyCode == 19 && DeviceInfo.hasCamera());
	}

	public static void volumeUp(int amount) {
		volume += amount;
		if (volume > 100)
			volume = 100;
	}

	public static void volumeDown(int amount) {
		volume -= amount;
		if (volume < 0)
			volume = 0;
	}

	/**
	 * Only a key equal to the first character of a group starts cycling; any other key comes back
	 * unchanged. Pressing 'E' four times within 1500 ms gives 'E', 'R', '1', then 'E' again,
	 * because the last member is not matched in the search loop and val falls back to 0.
	 */
	private static char nextMultitapChar(char key) {
		int i;
		int max;
		int val = 0;
		char candidate;
		long tempKeyTime = System.currentTimeMillis();
		int groupIndex = -1;

		for (int j = 0; j < multitapTable.length; j++)
			if (key == multitapTable[j][0])
				groupIndex = j;

		if (groupIndex == -1)
			return key;
		else
			multitapIndex = groupIndex;

		// The search looks for the previous character in this group; a recent press from another
		// group finds no match and starts at the group's first character.
		if (tempKeyTime - lastKeyTime < 1500) {
			max = multitapTable[groupIndex].length - 1;

			for (i = 0; i < max; i++) {
				if (lastMultitapChar == multitapTable[groupIndex][i]) {
					val = i + 1;
					break;
				}
			}
			if (i >= max)
				val = 0;
			candidate = multitapTable[groupIndex][val];
		} else {
			candidate = key;
			val = 0;
		}

		// Stores the character actually returned, so the next press continues from it.
		lastMultitapChar = multitapTable[groupIndex][val];
		lastKeyTime = tempKeyTime;
		return candidate;
	}

	/**
	 * lastChar is taken from the raw code before remapping; on models 81 and 82 it goes through
	 * the multitap cycle.
	 */
	public boolean keyDown(int keyCode, int status) {
		lastChar = (char) Keypad.key(keyCode);

		if (deviceModel == 81 || deviceModel == 82) {
			lastChar = nextMultitapChar(lastChar);
		}

		keyCode = mapKeyCode(keyCode);
		// A mapped code of -1 is not consumed.
		if (keyCode != -1) {
			if (handleVolumeKey(keyCode)) {
				try {
					// Failures from Sprite.setMaxVolume are ignored; the volume key is still
					// consumed.
					Sprite.setMaxVolume(volume);
				} catch (Exception ex) {
				}
				return true; // stop processing here
			} else {
				if (handleSpecialKey(keyCode))
					return false;
				// Recording the press time lets keyRepeat send the app to the background after a
				// hold of more than 1500 ms.
				if (keyCode == -7) {
					backPressTime = System.currentTimeMillis();
				}
				keyPressed(mapToGameKey(keyCode));
				return true;
			}
		} else
			return false;
	}

	public boolean keyUp(int keyCode, int status) {
		// 0xffff marks that no key is down.
		lastChar = (char) 0xffff;
		keyCode = mapKeyCode(keyCode);

		if (keyCode != -1) {
			// Volume and special keys get no keyReleased, to match keyDown, which sent them no
			// keyPressed.
			if (keyCode != 4096 && keyCode != 4097 && !isSpecialKey(keyCode)) {
				if (keyCode == -7) {
					backPressTime = -1;
				}
				keyCode = mapToGameKey(keyCode);
				keyReleased(keyCode);
			}
			if (!isSpecialKey(keyCode))
				return true;
			return false;
		} else
			return false;
	}

	public boolean keyChar(char c, int status, int time) {
		return consumeEvents;
	}

	public boolean keyRepeat(int keyCode, int status) {
		// mapKeyCode is computed again for each check. Key 273 held in the foreground returns
		// false so the platform gets it.
		if ((mapKeyCode(keyCode) == -7) && (backPressTime != -1) &&
				(System.currentTimeMillis() - backPressTime > 1500))
			Application.getApplication().requestBackground();
		else if (mapKeyCode(keyCode) == 273) {
			if (Application.getApplication().isForeground())
				return false;
		}
		return consumeEvents;
	}

	public boolean keyStatus(int keyCode, int status) {
		return consumeEvents;
	}

	/**
	 * Map To Game Key
	 * <p/>
	 * Maps directional codes and keypad characters to the canvas key codes
	 * the game expects. Models 98 and 99 keep the key code unchanged.
	 *
	 * @param keyCode the mapped key code
	 * @return the canvas key code
	 */
	protected static int mapToGameKey(int keyCode) {
		// Models 98 and 99 get the mapped code unchanged, so their directional and digit keys are
		// not converted.
		if (deviceModel == 98 || deviceModel == 99)
			return keyCode;

		// Codes 1, 2, 5 and 6 become KEY_NUM2, 4, 6 and 8; code 36 becomes -7 only in softKeyMode
		// and otherwise falls through to the character mapping.
		switch (keyCode) {
			case 1:
				return Canvas.KEY_NUM2;
			case 2:
				return Canvas.KEY_NUM4;
			case 5:
				return Canvas.KEY_NUM6;
			case 6:
				return Canvas.KEY_NUM8;
			case 36:
				if (softKeyMode) {
					return -7;
				}
				break;
			default:
				break;
		}

		// Keypad.map turns the code into a character, and digits, '*' and '#' become Canvas key
		// codes. When useNumericKeys is off and softKeyMode is off (model 87), '#' gives -6 and
		// '@' gives -7.
		switch (Keypad.map(keyCode, 257)) {
			case '\n':
				if (softKeyMode) {
					return -6;
				}
				break;
			case '#':
				if (!useNumericKeys && !softKeyMode) {
					return -6;
				}
				return Canvas.KEY_POUND;
			case '*':
				return Canvas.KEY_STAR;
			case '0':
				return Canvas.KEY_NUM0;
			case '1':
				return Canvas.KEY_NUM1;
			case '2':
				return Canvas.KEY_NUM2;
			case '3':
				return Canvas.KEY_NUM3;
			case '4':
				return Canvas.KEY_NUM4;
			case '5':
				return Canvas.KEY_NUM5;
			case '6':
				return Canvas.KEY_NUM6;
			case '7':
				return Canvas.KEY_NUM7;
			case '8':
				return Canvas.KEY_NUM8;
			case '9':
				return Canvas.KEY_NUM9;
			case '@':
				if (!useNumericKeys && !softKeyMode) {
					return -7;
				}
				return keyCode;
			default:
				break;
		}
		return keyCode;
	}

	// draws an image region, using a clipped drawImage for untransformed regions when useClipDraw is set
	public static void drawImageRegion(Graphics g, Image image, int x_src,
			int y_src, int width, int height, int transform, int x_dest,
			int y_dest, int anchor) {
		if (!useClipDraw) {
			g.drawRegion(image, x_src, y_src, width, height, transform, x_dest,
					y_dest, anchor);
			return;
		}

		// A transformed region, or useClipDraw off, uses drawRegion. Otherwise the clip is
		// narrowed to the target rectangle and the whole image is drawn shifted by the source
		// offset: x_src 32 at x_dest 100 draws the image at 68, so pixel 32 lands at 100.
		if (transform == javax.microedition.lcdui.game.Sprite.TRANS_NONE) {
			// TOP|HCENTER becomes anchor 0 (TOP|LEFT) by shifting left by half the width of the
			// region.
			if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
				// A 40-pixel-wide region with x_dest 100 moves to 80 with a TOP|LEFT anchor, which
				// keeps it centered.
				x_dest -= width / 2;
				anchor = 0;
			}
			int originalClipX = g.getClipX();
			int originalClipY = g.getClipY();
			int originalClipWidth = g.getClipWidth();
			int originalClipHeight = g.getClipHeight();
			setClipRect(g, x_dest, y_dest, width, height);
			g.drawImage(image, x_dest - x_src, y_dest - y_src, anchor);
			// Restores the caller's clip, which setClipRect narrowed.
			g.setClip(originalClipX, originalClipY, originalClipWidth,
					originalClipHeight);
		} else {
			g.drawRegion(image, x_src, y_src, width, height, transform, x_dest,
					y_dest, anchor);

		}
	}

	public static void setClipRect(Graphics g, int x, int y, int w, int h) {
		int originalClipX = g.getClipX();
		int originalClipY = g.getClipY();
		int originalClipWidth = g.getClipWidth();
		int originalClipHeight = g.getClipHeight();

		// The new clip is the overlap of the current clip and the rectangle. With clip
		// (0,0,320,240) and rectangle (300,10,50,20) it becomes (300,10,20,20). Rectangles that
		// don't meet give a width or height of zero or less.
		int newClipX = Math.max(originalClipX, x);
		int newClipY = Math.max(originalClipY, y);
		int newClipWidth = Math.min(originalClipX + originalClipWidth, x + w)
				- newClipX;
		int newClipHeight = Math.min(originalClipY + originalClipHeight, y + h)
				- newClipY;
		g.setClip(newClipX, newClipY, newClipWidth, newClipHeight);
	}

	// negative x/y are handled by translating the graphics origin.
	public static void drawRgbClipped(Graphics g, int[] RgbData, int offset,
			int scanlength, int x, int y, int width, int height,
			boolean processAlpha) {
		// With a negative x or y, the origin is moved to (x, y), the data is drawn at 0,0 and the
		// move is undone, which places the pixels at the same spot.
		if (x >= 0 && y >= 0) {
			g.drawRGB(RgbData, offset, scanlength, x, y, width, height,
					processAlpha);
		} else {
			g.translate(x, y);
			g.drawRGB(RgbData, offset, scanlength, 0, 0, width, height,
					processAlpha);
			g.translate(-x, -y);
		}
	}

	public static void drawDebugOverlay(Graphics g) {
		// The frame time is the gap since the last overlay call, so the FPS figure only holds when
		// this runs every frame: 40 ms gives 25, and a 0 ms gap is counted as 1 ms.
		long delta = System.currentTimeMillis() - lastFrameTime;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int tmpColor = g.getColor();
		Font tmpFont = g.getFont();
		Font newFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// The clip limits drawing to one line of font height + 2 pixels per log entry, at least
		// one line, so the full-screen black fill below only covers that band.
		int count = fpsLog.size() == 0 ? 1 : fpsLog.size();
		int clipHeightNew = (newFont.getHeight() + 2) * count;
		g.setClip(0, 0, screenWidth, clipHeightNew);

		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setFont(newFont);
		g.setColor(0x00ffffff);
		if (fpsLog.size() > 0) {
			for (int i = 0; i < fpsLog.size(); i++) {
				g.drawString((String) fpsLog.elementAt(i), 0, i
						* (newFont.getHeight() + 2), 0);
			}
		}
		// The top line gets a dark blue bar holding the FPS, last key and volume values at fixed x
		// positions.
		g.setColor(0xAA);
		g.fillRect(0, 0, screenWidth, newFont.getHeight() + 2);
		g.setColor(0x00ffff00);
		g.drawString("FPS: "
				+ (1000 / (delta == 0 ? 1 : delta)), 2, 0, 0);
		g.drawString("key: " + lastKeyCode, 150, 0, 0);
		g.drawString("down: 4097", 300, 0, 0);
		g.drawString("up 4096", 450, 0, 0);
		g.drawString("snd: " + volume, 550, 0, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(tmpColor);
		g.setFont(tmpFont);
		// Stamped at the end so the next call measures a full frame.
		lastFrameTime = System.currentTimeMillis();
	}

	public int getGameAction(int keyCode) {
		if (deviceModel == 81 || deviceModel == 82) {
			// On models 81 and 82, 48 and 53 equal Canvas.KEY_NUM0 and KEY_NUM5: the first maps to
			// no action and the second to FIRE; other codes use the superclass mapping.
			if (keyCode == 48) {
				return 0;
			} else if (keyCode == 53) {
				return Canvas.FIRE;
			}
		}
		// Call BlackBerryCanvas.getGameAction()
		return super.getGameAction(keyCode);
	}

	/**
	 * Both tables are indexed by languageIndex. The portrait table has 8 rows and the landscape
	 * table 10, so only indexes 0 to 7 work for both. Rows can hold more than three lines, and
	 * drawUnsupportedMessage draws every line.
	 */
	public static void loadMessages() {
		String[][] pmsgs = {
				{"This game is not supported in", "portrait mode. Please switch your", "device back to landscape mode."}, // ENGLISH
				{"Este jogo não roda no modo retrato.", "Favor mudar seu aparelho para", "o modo paisagem."}, // BRAZILIAN PORTUGUESE
				{"Dieses Spiel funktioniert nicht im", "Hochformat. Stelle das Display", "auf Querformat um."}, // DEUTSCH
				{"Ce jeu n'est pas supporté en", "mode portrait. Veuillez passer", "en mode paysage."}, // FRENCH
				{"Questo gioco non supporta la", "modalità portrait. Riporta il tuo", "dispositivo in modalità landscape."}, // ITALIANO
				{"Este jogo não é suportado em", "modo vertical. Por favor, troca o", "teu dispositivo para o modo", "horizontal."}, // PORTUGUESE
				{"El juego no es compatible con el", "modo retrato. Por favor, cambia tu", "dispositivo a modo apaisado."}, // SPANISH
				{"Oyun, portre modunu", "desteklemiyor. L\u00f0\u00b4\u00a6\u00a5n", "manzara moduna geri d\u00f2\u00ae\u00bc\u00ae."} // TURKISH
		};

		String[][] lmsgs = {
				{"This game is not supported in", "landscape mode. Please switch your", "device back to portrait mode."}, // ENGLISH
				{"Este jogo não roda no modo paisagem.", "Favor mudar seu aparelho para", "o modo retrato."}, // BRAZILIAN PORTUGUESE
				{"Dieses Spiel funktioniert nicht im", "Querformat. Stelle das Display", "auf Hochformat um."}, // DEUTSCH
				{"Ce jeu n'est pas supporté en", "mode paysage. Veuillez passer", "en mode portrait."}, // FRENCH
				{"Questo gioco non supporta la", "modalità landscape. Riporta il tuo", "dispositivo in modalità portrait."}, // ITALIANO
				{"Este jogo não é suportado em modo", "horizontal. Por favor, troca o teu", "dispositivo para o modo vertical."}, // PORTUGUESE
				{"El juego no es compatible con el", "modo apaisado. Por favor, cambia tu", "dispositivo a modo retrato."}, // SPANISH
				{"Bu oyun manzara", "modunda \u00e7al\u0131\u015famaz. L\u00fctfen telefonunuz u ", "portre modunda tutun."} , // TURKISH
				{"This game is not supported in", "landscape mode. Please switch your", "device back to portrait mode."} , // ENGLISH
				{"This game is not supported in", "landscape mode. Please switch your", "device back to portrait mode."} // ENGLISH
		};

		// Replaces the defaults set in the static initializers.
		portraitMessage = pmsgs[languageIndex];
		landscapeMessage = lmsgs[languageIndex];
	}

}
