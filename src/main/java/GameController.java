/*
 * Static helpers that move the camera and keep shared game state in IceAgeCanvas fields.
 * updateCamera records pointer input, and isWithinRadius later uses it to detect taps. startScroll
 * and centerOnPoint set up a timed camera move, and updateScroll advances that move and then drag
 * inertia each frame; each of these camera moves ends in clampCamera. At launch initGame allocates
 * the layout table and loads the tile layouts and both text layers, while loadTextArrays fills the
 * 19 text pages that getText reads. Screen changes keep one previous screen for restoreScreen, and
 * the tile helpers read and write the short arrays at layouts[x][y].
 */
import javax.microedition.lcdui.Graphics;

public final class GameController {

	public static void setViewPosition(int x, int y) {
		applyCameraPosition(x, y);
	}

	/**
	 * A new press records the press point and restarts the drag measure. A drag that moved widens
	 * maxDragSq to the farthest squared distance from that point. For example, a press at (10,10)
	 * followed by a drag through (16,18) gives 36+64 = 100.
	 */
	public static void updateCamera() {
		if (Platform.isPointerPressed()) {
			IceAgeCanvas.pressX = 0;
			IceAgeCanvas.pressY = 0;
			IceAgeCanvas.maxDragSq = 0;
			IceAgeCanvas.pressX = Platform.pointerX;
			IceAgeCanvas.pressY = Platform.pointerY;
		}
		if (Platform.isPointerDragged()) {
			int dx = Platform.pointerX - Platform.lastPointerX;
			int dy = Platform.pointerY - Platform.lastPointerY;
			if (dx != 0 || dy != 0) {
				int ax = Platform.absValue(Platform.pointerX - IceAgeCanvas.pressX);
				int ay = Platform.absValue(Platform.pointerY - IceAgeCanvas.pressY);
				int dist;
				if ((dist = ax * ax + ay * ay) > IceAgeCanvas.maxDragSq)
					IceAgeCanvas.maxDragSq = dist;
			}
		}
		// Copies this frame's history entries, three ints each, into prevHistory and then empties
		// history, so prevHistoryCount tells how many previous-frame entries are valid.
		for (int i = 0; i < IceAgeCanvas.historyCount; i++)
			for (int j = 0; j < 3; j++)
				IceAgeCanvas.prevHistory[i][j] = IceAgeCanvas.history[i][j];

		IceAgeCanvas.prevHistoryCount = IceAgeCanvas.historyCount;
		IceAgeCanvas.historyCount = 0;

	}

	public static void logError(Exception err) {
		IceAgeCanvas.logMessage(" Exception error :" + err.toString());
	}

	public static void startScroll(int duration, int x, int y) {
		startScrollTransition(duration, x, y);
	}

	/**
	 * Index 0 of a layout cell holds its type, the same value toggleTileFlag branches on.
	 */
	public static int getTileType(int x, int y) {
		return IceAgeCanvas.layouts[x][y][0];
	}

	/**
	 * Every direct camera placement passes through clampCamera, so a point outside the map is
	 * pulled back to the nearest edge.
	 */
	private static void applyCameraPosition(int x, int y) {
		IceAgeCanvas.cameraX = x;
		IceAgeCanvas.cameraY = y;
		clampCamera();
	}

	/**
	 * Subtracts half the screen size so the point lands mid-screen. On a 240x320 screen, point
	 * (500,400) places the camera at (380,240) before clamping.
	 */
	public static void centerOn(int x, int y) {
		setViewPosition(x - (Platform.getScreenWidth() >> 1), y - (Platform
				.getScreenHeight() >> 1));
	}

	/**
	 * Turning inertia off also zeroes the velocity; turning it on keeps whatever velocity is
	 * already set.
	 */
	public static void setScrollInertia(boolean active) {
		IceAgeCanvas.inertiaActive = active;
		if (!IceAgeCanvas.inertiaActive) {
			IceAgeCanvas.scrollVelX = 0;
			IceAgeCanvas.scrollVelY = 0;
		}
	}

	private static void fillSequence(int[] values, int start) {
		for (int i = 0; i < values.length; i++)
			values[i] = i + start;
	}

	public static final short getTileValue(int x, int y, int z) {
		return IceAgeCanvas.layouts[x][y][z];
	}

	public static boolean isLocked() {
		return false;
	}

	public static int getLoadProgress() {
		return 0;
	}

	/**
	 * Advances a timed camera move by this frame's Platform.frameDelta. Once elapsed reaches the
	 * duration, the camera snaps exactly to the target and the transition ends.
	 */
	public static void updateScrollTransition() {
		if (!IceAgeCanvas.scrollTransition)
			return;
		IceAgeCanvas.transitionElapsed += Platform.frameDelta;
		if (IceAgeCanvas.transitionElapsed >= IceAgeCanvas.transitionDuration) {
			IceAgeCanvas.scrollTransition = false;
			IceAgeCanvas.cameraX = IceAgeCanvas.transitionToX;
			IceAgeCanvas.cameraY = IceAgeCanvas.transitionToY;
		} else if (IceAgeCanvas.cameraX == IceAgeCanvas.transitionToX
				&& IceAgeCanvas.cameraY == IceAgeCanvas.transitionToY) {
			IceAgeCanvas.scrollTransition = false;
		} else {
			// Both endpoints go through Platform.toWorldUnit and are combined with elapsed and
			// duration by Platform.delta, multiply, divide and add, then returned through
			// toScreenUnit. Each frame therefore places the camera from the stored start point,
			// not from the last frame's position.
			int duration = IceAgeCanvas.transitionDuration;
			int elapsed = IceAgeCanvas.transitionElapsed;
			int fromX = Platform.toWorldUnit(IceAgeCanvas.transitionFromX);
			int fromY = Platform.toWorldUnit(IceAgeCanvas.transitionFromY);
			int toX = Platform.toWorldUnit(IceAgeCanvas.transitionToX);
			int toY = Platform.toWorldUnit(IceAgeCanvas.transitionToY);
			int deltaX = Platform.delta(toX, fromX);
			int deltaY = Platform.delta(toY, fromY);
			int scaledX = Platform.divide(
					Platform.multiply(deltaX, elapsed),
					duration
			);

			int scaledY = Platform.divide(
					Platform.multiply(deltaY, elapsed),
					duration
			);
					
			IceAgeCanvas.cameraX = Platform.toScreenUnit(
					Platform.add(fromX, scaledX)
			);

			IceAgeCanvas.cameraY = Platform.toScreenUnit(
					Platform.add(fromY, scaledY)
			);

		}
		// Clamping runs after every branch, including the snap to the target, so the camera stays
		// inside the map bounds.
		clampCamera();
	}

	/**
	 * Fills one of the 19 text pages. The page table is created on first use, otherwise the old
	 * page is dropped. Each entry is fetched by the key page*1024+i, matching the id % 1024 that
	 * getText uses as its index.
	 */
	private static void loadTextPage(String name, int count, int page) {
		if (IceAgeCanvas.texts == null)
			IceAgeCanvas.texts = new String[19][];
		else
			IceAgeCanvas.texts[page] = null;
		Platform.beginTextLoad();
		Platform.loadTextFile(name, count);
		int size = Platform.getTextCount();
		IceAgeCanvas.texts[page] = new String[size];
		for (int i = 0; i < size; i++)
			IceAgeCanvas.texts[page][i] = Platform
					.getTextEntry((page << 10) + i);
		Platform.beginTextLoad();

	}

	/**
	 * Rebuilds the layer char maps, makes the secondary layer active, then nulls the three layer
	 * fields; the slots keep the layers. buildLayers dereferences primaryLayer and secondaryLayer,
	 * so loadLevelData must run again before another call.
	 */
	public static void resetLevel() {
		buildLayers();
		IceAgeCanvas.activeLayer = IceAgeCanvas.layerSlot2;
		IceAgeCanvas.primaryLayer = null;
		IceAgeCanvas.secondaryLayer = null;
		IceAgeCanvas.tertiaryLayer = null;
	}

	public static int searchArray(int[] values, int value, int start) {
		return IceAgeCanvas.searchTiles(values, value, start, false, 0, 0);
	}

	/**
	 * Loads all 19 pages from the one name MissionController.getCodeSuffix(count) returns.
	 * fillIndices sets indices[i] to i, so page i gets i as its count argument.
	 */
	public static void loadTextArrays(int count) {
		int[] indices;
		fillIndices(indices = new int[19]);
		for (int i = 0; i < indices.length; i++)
			loadTextPage(MissionController.getCodeSuffix(count), indices[i], i);

	}

	public static void selectPrimaryLayer() {
		IceAgeCanvas.activeLayer = IceAgeCanvas.layerSlot1;
	}

	/**
	 * rect is {left, top, right, bottom} and the comparisons are inclusive, so a rect that only
	 * touches the view counts as visible. For example, rect right 0 against view left 0 returns
	 * true.
	 */
	public static boolean isRectVisible(int[] rect, boolean useBounds) {
		if (rect == null)
			return false;
		int left;
		int top;
		int right;
		int bottom;
		// Without a view sprite the rect is tested against the screen at the origin, whatever
		// useBounds says.
		if (IceAgeCanvas.spriteSlotCount > 0) {
			if (useBounds) {
				left = IceAgeCanvas.viewBounds[0];
				top = IceAgeCanvas.viewBounds[1];
				right = IceAgeCanvas.viewBounds[2];
				bottom = IceAgeCanvas.viewBounds[3];
			} else {
				left = IceAgeCanvas.cameraX;
				top = IceAgeCanvas.cameraY;
				right = IceAgeCanvas.cameraX + IceAgeCanvas.getViewWidth();
				bottom = IceAgeCanvas.cameraY + IceAgeCanvas.getViewHeight();
			}
		} else {
			left = 0;
			top = 0;
			right = IceAgeCanvas.getViewWidth();
			bottom = IceAgeCanvas.getViewHeight();
		}
		if (rect[0] <= right && rect[1] <= bottom && rect[2] >= left
				&& rect[3] >= top)
			return true;
		return false;
	}

	/**
	 * Works on a copy of tileCodes, so the stored array keeps its values. Only version 2 codes go
	 * through convertTileCodes, and the secondary layer takes the primary layer's map.
	 */
	private static void buildLayers() {
		int[] codes = new int[IceAgeCanvas.tileCodes.length];
		System.arraycopy(IceAgeCanvas.tileCodes, 0, codes, 0,
				IceAgeCanvas.tileCodes.length);
		if (IceAgeCanvas.tileCodeVersion == 2)
			convertTileCodes(codes);
		IceAgeCanvas.primaryLayer.setCharMap(codes);
		IceAgeCanvas.secondaryLayer.copyCharMap(IceAgeCanvas.primaryLayer);
		IceAgeCanvas.layerSlot1 = IceAgeCanvas.primaryLayer;
		IceAgeCanvas.layerSlot2 = IceAgeCanvas.secondaryLayer;
		IceAgeCanvas.layerSlot3 = IceAgeCanvas.tertiaryLayer;
	}

	public static void selectSecondaryLayer() {
		IceAgeCanvas.activeLayer = IceAgeCanvas.layerSlot3;
	}

	public static int findValue(int[] values, int value, int start) {
		return IceAgeCanvas.scanTiles(values, value, start, false, 0, 0);
	}

	public static boolean isScreen(int screen) {
		if (IceAgeCanvas.currentScreen == screen)
			return true;
		return false;
	}

	public static void drawSprite(Graphics g, int x, int y, boolean flag, int w,
			int h) {
		IceAgeCanvas.drawSprite(g, x, y, flag, w, h, -1);
	}

	/**
	 * Moves the camera against the drag velocity. It stops once both velocity parts are within 1,
	 * or once a frame's move rounds to zero.
	 */
	public static void updateInertia() {
		if (!IceAgeCanvas.inertiaActive)
			return;
		if (Platform.absValue(IceAgeCanvas.scrollVelX) <= 1
				&& Platform.absValue(IceAgeCanvas.scrollVelY) <= 1) {
			IceAgeCanvas.inertiaActive = false;
			return;
		}
		int step;
		// The frame time plus 9 is capped at 100 and rounded down to tens. For example, frameDelta
		// 33 gives 42, then 40, and a velocity of 100 moves 100*40*60/100/1000 = 2 units.
		if ((step = Platform.frameDelta + 9) > 100)
			step = 100;
		int scale = step - step % 10;
		int moveX = IceAgeCanvas.scrollVelX * scale * 60 / 100 / 1 / 1000;
		int moveY = IceAgeCanvas.scrollVelY * scale * 60 / 100 / 1 / 1000;
		IceAgeCanvas.cameraX -= moveX;
		IceAgeCanvas.cameraY -= moveY;
		// velocity decays to 80% each frame
		IceAgeCanvas.scrollVelX = IceAgeCanvas.scrollVelX * 80 / 100;
		IceAgeCanvas.scrollVelY = IceAgeCanvas.scrollVelY * 80 / 100;
		// Integer division can leave a small velocity that no longer moves the camera. Zeroing it
		// here lets the next frame's check end inertia.
		if (moveX == 0 && moveY == 0) {
			IceAgeCanvas.scrollVelX = 0;
			IceAgeCanvas.scrollVelY = 0;
		}
		clampCamera();
	}

	/**
	 * Adds spacing between characters but not after the last one, so a two-letter string measures
	 * width(a)+spacing+width(b). An empty or null string gives 0.
	 */
	public static int getStringWidth(String s) {
		if (s == null)
			return 0;
		int width = 0;
		int i = 0;
		for (int len = s.length(); i < len; i++) {
			width += IceAgeCanvas.activeLayer.getCharWidth(s.charAt(i));
			if (i < s.length() - 1)
				width += IceAgeCanvas.activeLayer.getCharSpacing();
		}
		return width;
	}

	/**
	 * Only one previous screen is kept for restoreScreen, so a second call overwrites it. Entering
	 * screen 5 resets the menu state first.
	 */
	public static void setScreen(int screen) {
		if (screen == 5)
			GameScreen.resetMenuState();
		IceAgeCanvas.previousScreen = IceAgeCanvas.currentScreen;
		IceAgeCanvas.currentScreen = screen;
	}

	static void applyArrayOffset(int[] values, int value, int start,
			boolean flag) {
		IceAgeCanvas.applyOffset(values, value, start, 0, 0);
	}

	// Folds the value at index b into the high bits of the value at index a
	public static void packShortPair(short[] values, int a, int b) {
		// A negative value at a leaves both entries untouched. Otherwise b is cleared, and a
		// positive b adds b*4096: a=5, b=3 gives 12293. A b of 8 or more passes the short range,
		// and the cast wraps the result negative.
		int first = values[a];
		short second = values[b];
		if (first >= 0) {
			if (second > 0)
				first += second << 12;
			else
				first += 0;
			values[b] = 0;
			values[a] = (short) first;
		}
	}

	/**
	 * Uses the same half-screen offset as centerOn, but the camera scrolls there over duration; a
	 * duration of zero or less jumps at once.
	 */
	public static void centerOnPoint(int duration, int x, int y) {
		startScroll(duration, x - (Platform.getScreenWidth() >> 1), y
				- (Platform.getScreenHeight() >> 1));
	}

	/**
	 * Sets screen 0 with no pending or requested screen and fills the 19x13 cells grid before the
	 * one-time asset load.
	 */
	static void initGame() {
		IceAgeCanvas.currentScreen = 0;
		IceAgeCanvas.pendingScreen = -1;
		IceAgeCanvas.requestedScreen = -1;
		IceAgeCanvas.screenRequested = false;
		IceAgeCanvas.initialized = true;
		IceAgeCanvas.requestedArg = -1;
		IceAgeCanvas.launchTime = System.currentTimeMillis();
		IceAgeCanvas.logMessage("s_game_launchTime====" + IceAgeCanvas.launchTime);
		for (int i = 0; i < 19; i++)
			for (int j = 0; j < 13; j++)
				IceAgeCanvas.cells[i][j] = GameScreen.sameValue(0);
		// The layout table and the fonts are read once, at launch: the loading screen (layout 4)
		// and every menu draw from them, and no load step reads them.
		if (IceAgeCanvas.layouts == null) {
			initTileData();
			loadAllTiles();
			loadLevelData();
		}

	}

	/**
	 * Vertical pointer movement since the last recorded pointer position.
	 */
	public static int getScrollRange() {
		return Platform.pointerY - Platform.lastPointerY;
	}

	/**
	 * Allocates 87 empty slots, the same count loadAllTiles walks with IceAgeCanvas.initTile.
	 */
	public static void initTileData() {
		IceAgeCanvas.layouts = new short[87][][];
		for (int i = 0; i < 87; i++)
			IceAgeCanvas.layouts[i] = (short[][]) null;

	}

	public static void resetCamera() {
		IceAgeCanvas.cameraX = 0;
		IceAgeCanvas.cameraY = 0;
		IceAgeCanvas.scrollTransition = false;
		IceAgeCanvas.inertiaActive = false;
	}

	/**
	 * Stores the start, target and duration for updateScrollTransition. If the target already
	 * equals the camera, the call returns before touching the flag, so a transition already
	 * running keeps going.
	 */
	public static void startScrollTransition(int duration, int x, int y) {
		if (duration <= 0) {
			applyCameraPosition(x, y);
			IceAgeCanvas.scrollTransition = false;
			return;
		}
		if (x == IceAgeCanvas.cameraX && y == IceAgeCanvas.cameraY)
			return;
		IceAgeCanvas.transitionDuration = duration;
		IceAgeCanvas.transitionElapsed = 0;
		IceAgeCanvas.transitionFromX = IceAgeCanvas.cameraX;
		IceAgeCanvas.transitionFromY = IceAgeCanvas.cameraY;
		IceAgeCanvas.transitionToX = x;
		IceAgeCanvas.transitionToY = y;
		IceAgeCanvas.scrollTransition = true;
	}

	public static boolean isReady() {
		if (Platform.isPointerReleased())
			return true;
		return false;
	}

	/**
	 * Index 11 of a cell holds a text id; a negative id yields an empty label.
	 */
	public static String getTileLabel(int x, int y) {
		String label = "";
		short[] cell;
		if ((cell = IceAgeCanvas.layouts[x][y])[11] >= 0)
			label = IceAgeCanvas.getText(cell[11]);
		return label;
	}

	public static boolean isBusy() {
		if (Platform.isPointerReleased() || Platform.isPointerDown())
			return true;
		return false;
	}

	/**
	 * The far bound is the map edge plus the map size minus the screen size. When the map is
	 * narrower than the screen, the later max check wins: mapMinX 0, width 200 and screen 240
	 * leave the camera at -40.
	 */
	public static void clampCamera() {
		int minX = IceAgeCanvas.mapMinX;
		int maxX = IceAgeCanvas.mapMinX + IceAgeCanvas.mapWidth
				- Platform.getScreenWidth();
		int minY = IceAgeCanvas.mapMinY;
		int maxY = IceAgeCanvas.mapMinY + IceAgeCanvas.mapHeight
				- Platform.getScreenHeight();
		if (IceAgeCanvas.cameraX < minX)
			IceAgeCanvas.cameraX = minX;
		if (IceAgeCanvas.cameraX > maxX)
			IceAgeCanvas.cameraX = maxX;
		if (IceAgeCanvas.cameraY < minY)
			IceAgeCanvas.cameraY = minY;
		if (IceAgeCanvas.cameraY > maxY)
			IceAgeCanvas.cameraY = maxY;
	}

	private static void selectLayers() {
		IceAgeCanvas.layerSlot3 = IceAgeCanvas.tertiaryLayer;
		IceAgeCanvas.layerSlot1 = IceAgeCanvas.primaryLayer;
		IceAgeCanvas.layerSlot2 = IceAgeCanvas.secondaryLayer;
		IceAgeCanvas.activeLayer = IceAgeCanvas.secondaryLayer;
	}

	/**
	 * Drops every cell at index x; reading layouts[x][y] afterwards throws until the slot is
	 * filled again.
	 */
	public static void clearTileRow(int x) {
		IceAgeCanvas.layouts[x] = (short[][]) null;
	}

	/**
	 * Type 3 cells store the flag as 0 or 1 at index 13. Type 2 and type 1 cells keep it as the
	 * bit of value 2 at indices 12 and 14, leaving the other bits untouched. Other types ignore
	 * the call.
	 */
	public static void toggleTileFlag(int x, int y, boolean flag) {
		short[] cell;
		short type;
		if ((type = (cell = IceAgeCanvas.layouts[x][y])[0]) == 3)
			if (flag)
				setTileValue(x, y, 13, 1);
			else
				setTileValue(x, y, 13, 0);
		else if (type == 2) {
			short value = getTileValue(x, y, 12);
			if (!flag)
				setTileValue(x, y, 12, value & ~2);
			else
				setTileValue(x, y, 12, value | 2);
		} else if (type == 1) {
			short value = getTileValue(x, y, 14);
			if (flag)
				setTileValue(x, y, 14, value | 2);
			else
				setTileValue(x, y, 14, value & ~2);
		}
	}

	/**
	 * Returns true only when the app property named conectivity is exactly "on"; a missing
	 * property gives false.
	 */
	public static boolean isConnectivityEnabled() {
		String property;
		return (property = Platform.midlet.getAppProperty("conectivity")) != null
				&& "on".equals(property);
	}

	public static void setPaused(boolean paused) {
		IceAgeCanvas.effectsEnabled = paused;
	}

	/**
	 * Shifts x by half the screen width's difference from 800. Width 960 gives 80, so type 5, 6 or
	 * 7 at x 100 returns 20. For type 8, ids 26-33 and 20-22 move left and ids 34-42 move right;
	 * anything else is returned as is.
	 */
	public static int adjustXOffset(int type, int id, short x) {
		if (type == 8) {
			if (id >= 26 && id <= 33)
				return x - (IceAgeCanvas.screenWidth - 800) / 2;
			else if (id >= 34 && id <= 42)
				return x + (IceAgeCanvas.screenWidth - 800) / 2;
			else if (id >= 20 && id <= 22)
				return x - (IceAgeCanvas.screenWidth - 800) / 2;
		} else if (type == 5 || type == 6 || type == 7)
			return x - (IceAgeCanvas.screenWidth - 800) / 2;
		return x;
	}

	/**
	 * Each initTile call runs while resource /4 is open, and the resource is closed only after the
	 * last of the 87.
	 */
	public static void loadAllTiles() {
		Platform.openResource("/4");
		for (int i = 0; i < 87; i++)
			IceAgeCanvas.initTile(i);

		Platform.closeResource();
	}

	/**
	 * The index is id % 1024 and the page is passed separately. A page past the array, an index
	 * past the page, or a missing page or entry each yields a marker string instead of throwing.
	 */
	public static String getText(int id, int page) {
		if (IceAgeCanvas.texts == null)
			return "! Text Array is Null ";
		int index = id % 1024;
		if (page >= IceAgeCanvas.texts.length
				|| (IceAgeCanvas.texts[page] != null && index >= IceAgeCanvas.texts[page].length))
			return "!Text Out Of Bound";
		else if (IceAgeCanvas.texts[page] == null)
			return "!!Text Is Null";
		else if (IceAgeCanvas.texts[page][index] == null)
			return "!!Text Is Null";
		else
			return IceAgeCanvas.texts[page][index];
	}

	private static void fillIndices(int[] values) {
		fillSequence(values, 0);
	}

	/**
	 * Reads parts 2 and 1 of resource /3 into the primary and secondary layers, and part 3 as the
	 * shared char map, which is kept in tileCodes for buildLayers. The resource is closed before
	 * every palette's module images are built and freed. selectLayers then makes the secondary
	 * layer active.
	 */
	public static void loadLevelData() {
		Platform.openResource("/3");
		byte[] primaryBytes = Platform.readResource(2);
		IceAgeCanvas.primaryLayer = new Drawable();
		IceAgeCanvas.primaryLayer.load(primaryBytes, 0);
		byte[] secondaryBytes = Platform.readResource(1);
		IceAgeCanvas.secondaryLayer = new Drawable();
		IceAgeCanvas.secondaryLayer.load(secondaryBytes, 0);
		int[] codes = (int[]) Platform.readPackArray(3);
		IceAgeCanvas.primaryLayer.setCharMap(codes);
		IceAgeCanvas.secondaryLayer.copyCharMap(IceAgeCanvas.primaryLayer);
		IceAgeCanvas.tileCodes = codes;
		Platform.closeResource();
		int primaryCount = IceAgeCanvas.primaryLayer.getPaletteCount();
		for (int i = 0; i < primaryCount; i++)
			IceAgeCanvas.primaryLayer.buildModuleImages(i, 0, -1, -1);

		int secondaryCount = IceAgeCanvas.secondaryLayer.getPaletteCount();
		for (int i = 0; i < secondaryCount; i++)
			IceAgeCanvas.secondaryLayer.buildModuleImages(i, 0, -1, -1);

		IceAgeCanvas.primaryLayer.freeModuleImages();
		IceAgeCanvas.secondaryLayer.freeModuleImages();
		selectLayers();
	}

	/**
	 * Returns to the screen saved by setScreen. previousScreen is not updated here, so a second
	 * call stays on the same screen. Leaving screen 5 clears the menu target and the pending flag.
	 */
	public static void restoreScreen() {
		int screen = IceAgeCanvas.currentScreen;
		IceAgeCanvas.currentScreen = IceAgeCanvas.previousScreen;
		if (screen == 5) {
			IceAgeCanvas.menuTarget = -1;
			GameScreen.isMenuPending = false;
		}
	}

	public static String toDisplayText(String text) {
		return text;
	}

	/**
	 * Restores the three slots from the layer fields without changing activeLayer; screen 17 also
	 * turns touch on.
	 */
	public static void selectLayersForScreen(int screen) {
		IceAgeCanvas.layerSlot1 = IceAgeCanvas.primaryLayer;
		IceAgeCanvas.layerSlot2 = IceAgeCanvas.secondaryLayer;
		IceAgeCanvas.layerSlot3 = IceAgeCanvas.tertiaryLayer;
		if (screen == 17)
			IceAgeCanvas.setTouchEnabled(true);
	}

	/**
	 * Input is reset before the request is recorded. With flag set, the request goes to screen 1,
	 * and the wanted screen travels in requestedArg along with both flags.
	 */
	public static void requestScreen(int screen, boolean flag, boolean arg1,
			boolean arg2) {
		Platform.resetInput();
		if (flag) {
			IceAgeCanvas.requestedScreen = 1;
			IceAgeCanvas.requestedArg = screen;
			IceAgeCanvas.requestFlag1 = arg1;
			IceAgeCanvas.requestFlag2 = arg2;
		} else
			IceAgeCanvas.requestedScreen = screen;
		IceAgeCanvas.screenRequested = true;
	}

	/**
	 * Adds the follow offset only while followActive, then clamps like the other camera moves.
	 */
	public static void applyDragOffset() {
		if (IceAgeCanvas.followActive) {
			IceAgeCanvas.cameraX += IceAgeCanvas.followDx;
			IceAgeCanvas.cameraY += IceAgeCanvas.followDy;
			clampCamera();
		}
	}

	public static void selectTertiaryLayer() {
		IceAgeCanvas.activeLayer = IceAgeCanvas.layerSlot2;
	}

	public static void setLanguage(int language) {
		// The texts of the language are read by loadTextArrays(language) (MissionController.getCodeSuffix).
		IceAgeCanvas.language = language;
	}

	/**
	 * Moves the camera for this frame: a running scroll transition first, then drag inertia.
	 */
	public static void updateScroll() {
		updateScrollTransition();
		updateInertia();
	}

	public static boolean isTransitioning() {
		return IceAgeCanvas.scrollTransition;
	}

	/**
	 * A release counts as a tap when the farthest drag stayed within radius, compared squared. For
	 * example, radius 10 allows a drag to (6,8) from the press point, since 36+64 = 100.
	 */
	public static boolean isWithinRadius(int radius) {
		if (Platform.isPointerReleased()
				&& IceAgeCanvas.maxDragSq <= radius * radius)
			return true;
		return false;
	}

	public static void selectQuaternaryLayer() {
		IceAgeCanvas.activeLayer = IceAgeCanvas.layerSlot2;
	}

	public static void resetFlags() {
		Platform.resetInput();
		IceAgeCanvas.pendingFlag1 = false;
		IceAgeCanvas.pendingFlag2 = false;
	}

	static int getRawTileValue(int x, int y, int z) {
		return IceAgeCanvas.layouts[x][y][z];
	}

	/**
	 * The value is cast to short, so only its low 16 bits are kept; 70000 stores 4464.
	 */
	public static void setTileValue(int x, int y, int z, int value) {
		IceAgeCanvas.layouts[x][y][z] = (short) value;
	}

	// Gives accented letters (Latin-1 codes) the values of their base letters
	private static void convertTileCodes(int[] codes) {
		// codes[0] counts the leading (key, value) pairs at indices 1 to 2*count. After them come
		// sections, each made of one skipped entry, a pair count and that many pairs.
		int count = codes[0];
		int[] mapped = new int[6];
		// The first two passes record, for each of six keys, the last value seen; a key that never
		// appears leaves 0 in mapped.
		for (int i = 1; i < count * 2; i += 2)
			switch (codes[i]) {
			case 65:
				mapped[0] = codes[i + 1];
				break;

			case 69:
				mapped[1] = codes[i + 1];
				break;

			case 73:
				mapped[2] = codes[i + 1];
				break;

			case 79:
				mapped[3] = codes[i + 1];
				break;

			case 85:
				mapped[4] = codes[i + 1];
				break;

			case 67:
				mapped[5] = codes[i + 1];
				break;
			}

		int i;
		for (i = 1 + (count << 1); i < codes.length;) {
			i++;
			int off = codes[i++];
			int j = 0;
			for (int len = off; j < len; j++) {
				switch (codes[i]) {
				case 65:
					mapped[0] = codes[i + 1];
					break;
				case 69:
					mapped[1] = codes[i + 1];
					break;
				case 73:
					mapped[2] = codes[i + 1];
					break;
				case 79:
					mapped[3] = codes[i + 1];
					break;
				case 85:
					mapped[4] = codes[i + 1];
					break;
				case 67:
					mapped[5] = codes[i + 1];
					break;
				}
				i += 2;
			}
		}

		// The last two passes give every pair whose key is in the second key set the value
		// recorded for its group, first in the leading pairs and then in each section.
		for (i = 1; i < count * 2; i += 2)
			switch (codes[i]) {
			case 192:
			case 194:
				codes[i + 1] = mapped[0];
				break;
			case 200:
			case 201:
			case 202:
			case 203:
				codes[i + 1] = mapped[1];
				break;
			case 206:
			case 207:
				codes[i + 1] = mapped[2];
				break;
			case 212:
				codes[i + 1] = mapped[3];
				break;
			case 217:
			case 219:
				codes[i + 1] = mapped[4];
				break;
			case 199:
				codes[i + 1] = mapped[5];
				break;
			}

		i = 1 + (count << 1);
		while (i < codes.length) {
			i++;
			int off = codes[i++];
			int j = 0;
			for (int len = off; j < len;) {
				switch (codes[i]) {
				case 192:
				case 194:
					codes[i + 1] = mapped[0];
					break;
				case 200:
				case 201:
				case 202:
				case 203:
					codes[i + 1] = mapped[1];
					break;
				case 206:
				case 207:
					codes[i + 1] = mapped[2];
					break;
				case 212:
					codes[i + 1] = mapped[3];
					break;
				case 217:
				case 219:
					codes[i + 1] = mapped[4];
					break;
				case 199:
					codes[i + 1] = mapped[5];
					break;
				}
				i += 2;
				j++;
			}
		}

	}

	/**
	 * Replaces only the first match, building the result in the shared IceAgeCanvas.sb after
	 * clearing it. No match returns the text unchanged, and an empty target inserts the
	 * replacement at the start.
	 */
	static String replaceFirst(String text, String target,
			String replacement) {
		int index = text.indexOf(target);
		int length = target.length();
		IceAgeCanvas.sb.delete(0, IceAgeCanvas.sb.length());
		IceAgeCanvas.sb.append(text);
		if (index >= 0) {
			IceAgeCanvas.sb.delete(index, index + length);
			IceAgeCanvas.sb.insert(index, replacement);
		}
		return IceAgeCanvas.sb.toString();
	}

// The height / width of element `element` of layout `layout`; rect receives its {left, top, right,
// bottom} (LoadManager.getRect).
	public static int getItemHeight(int[] rect, int layout, int element) {
		LoadManager.getRect(rect, layout, element);
		return rect[3] - rect[1];
	}

	public static int getItemWidth(int[] rect, int layout, int element) {
		LoadManager.getRect(rect, layout, element);
		return rect[2] - rect[0];
	}
// Whether the social server is reachable; its stand-in (stubs/SocialServer) answers "not available".
public static boolean isConnected() {
	return SocialServer.isConnected();
}
}
