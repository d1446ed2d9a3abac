import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas. It goes on the display, runs the game thread and holds the top-level state.
 * Each frame the thread latches input, runs the logic of the current state, and then repaints;
 * paint (in GameCanvas) draws the state through renderGame into the back buffer.
 *
 * Top-level states (state):
 *   2  start-up load (menu sprites, record store); entering it runs LoadManager.finishLoad,
 *      which goes on to the sound question or straight into the village
 *   3  sound question (LoadManager.handleSoundMenu); an answer loads the village
 *   7  the village (GameWorld: renderFrame is the logic pass, updateFrame draws)
 *   8  the fishing mini-game (KungfuFishGame.runStateAction: 0 init, 1 tick, 2 draw, 3 leave)
 *   9  the village again, with its actors reset and placed anew by the load
 *   12 the shop (ShopMenu.saveRecordAt: 1 update, 2 paint)
 * While loading is set, the state named by state is being loaded: LoadManager.update runs the
 * load steps and, once they are done, enters the state through setState(state, false).
 */
public final class IceAgeCanvas extends GameCanvas implements Runnable {

	/**
	 * Shortest frame in ms; animations count their frames in steps of 40 ms.
	 */
	private static final int FRAME_MS = 40;

	public static IceAgeCanvas instance = null;
	public static MIDlet midlet = null;
	public static Display display = null;
	private static Thread thread = null;

	/**
	 * The top-level state; -1 before the start and after shutdown, which ends the game thread.
	 */
	public static int state = -1;
	/**
	 * The top-level state left by the last setState; LoadManager.startLoading reads it.
	 */
	public static int previousState = -1;
	/**
	 * The state whose init has run and whose exit is still due; -1 while loading.
	 */
	private static int enteredState = -1;
	/**
	 * Set while the load steps of state run.
	 */
	private static boolean loading = false;
	public static boolean showLoadingScreen = true;
	public static boolean waitForKeyAfterLoad = false;
	/**
	 * Set when a load has ended and a new screen begins; the next draw clears the whole buffer.
	 */
	public static boolean screenChanged = false;
	/**
	 * Set by pause (and by GameController.setPaused) until resume; while it is set the sound
	 * player starts no new sound. Frames go on running, since the village sets it while it sets
	 * up a level.
	 */
	public static boolean paused = false;

	/**
	 * The sound question (3 sound on, 5 sound off) is ShopMenu's list (items / selectedIndex).
	 * menuSelection: the entry of the menu a tutorial step points at (LoadManager.drawCell).
	 */
	public static int menuSelection = 0;
	public static int soundChoice = -1;

	public IceAgeCanvas(MIDlet m, Display d) {
		super();
		instance = this;
		midlet = m;
		display = d;
		setFullScreenMode(true);
		Platform.init(m, this);
		display.setCurrent(this);
	}

	/**
	 * Runs once, on the first startApp: starts the sound player, sets up the game and starts the
	 * start-up load and the game thread.
	 */
	public void init() {
		Sprite.initialize();
		LoadManager.initSpriteFlags();
		GameController.initGame();
		setState(2, true);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * startApp after a pause: back on the display, with sound.
	 */
	public void resume() {
		paused = false;
		display.setCurrent(this);
		Platform.setSuspended(false);
		repaint();
	}

	/**
	 * pauseApp: the sound stops, and starts no new sound until resume.
	 */
	public void pause() {
		paused = true;
		Platform.setSuspended(true);
		Sprite.finish();
	}

	/**
	 * destroyApp: leaves the current state, stops the sound and ends the game thread.
	 */
	public static void shutdown() {
		if (enteredState != -1) {
			runState(enteredState, 3);
			enteredState = -1;
		}
		state = -1;
		try {
			Sprite.shutdown();
		} catch (Exception ex) {
		}
	}

	/**
	 * The game's debug log; GameController.logError reports the game thread's exceptions here.
	 */
	public static void logMessage(String message) {
		System.out.println(message);
	}

	public static void setLoading(boolean on) {
		loading = on;
	}

	public static void setState(int newState, boolean load) {
		setState(newState, load, load, false);
	}

	public static void setState(int newState, boolean load, boolean showScreen) {
		setState(newState, load, showScreen, false);
	}

	/**
	 * Leaves the entered state and goes to newState. With load set, the state's load steps run
	 * first (on the loading screen when showScreen is set, and waiting for a tap once they are
	 * done when waitForKey is set); without it the state is entered at once. LoadManager.update
	 * ends a load by calling setState(state, false).
	 */
	public static void setState(int newState, boolean load, boolean showScreen, boolean waitForKey) {
		if (enteredState != -1) {
			int left = enteredState;
			enteredState = -1;
			runState(left, 3);
		}
		if (!(loading && newState == state)) {
			previousState = state;
		}
		state = newState;
		Platform.resetInput();
		if (load) {
			showLoadingScreen = showScreen;
			waitForKeyAfterLoad = waitForKey;
			setLoading(true);
			LoadManager.startLoading();
			return;
		}
		setLoading(false);
		screenChanged = true;
		enteredState = newState;
		runState(newState, 0);
	}

	/**
	 * Runs one message for a top-level state: 0 init, 1 update, 2 draw, 3 exit.
	 */
	private static void runState(int s, int message) {
		switch (s) {
			case 2:
				if (message == 0) {
					LoadManager.finishLoad();
				}
				break;
			case 3:
				if (message == 0) {
					ShopMenu.setItemList(0, new int[] {3, 5}, 2, 0);
					soundChoice = -1;
				} else if (message == 1) {
					if (LoadManager.handleSoundMenu()) {
						setState(7, true, true, false);
					}
				}
				break;
			case 7:
			case 9:
				// The shop (GameController screen 13, openShop) runs over the village until it closes.
				if ((message == 1 || message == 2) && GameController.isScreen(13)) {
					ShopMenu.saveRecordAt(message);
					break;
				}
				// Entering the village: its own state machine starts at state 0 (GameWorld.resetToVillage,
				// which no file calls; the copy GameLoop.resetToStart alike).
				if (message == 0) {
					GameWorld.resetToVillage();
				} else if (message == 1) {
					GameWorld.renderFrame();
				} else if (message == 2) {
					GameWorld.updateFrame();
				}
				break;
			case 8:
				KungfuFishGame.runStateAction(message);
				break;
			case 12:
				ShopMenu.saveRecordAt(message);
				break;
			default:
				break;
		}
	}

	public void run() {
		while (state != -1) {
			long frameStart = System.currentTimeMillis();
			try {
				Platform.beginFrame(backBuffer.getGraphics());
				if (loading) {
					LoadManager.update();
				} else if (enteredState != -1) {
					runState(enteredState, 1);
				}
				repaint();
				serviceRepaints();
				Platform.endFrame();
			} catch (Exception ex) {
				GameController.logError(ex);
			}
			long wait = FRAME_MS - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Draws the current state into the back buffer; GameCanvas.paint shows it.
	 */
	public void renderGame(Graphics g) {
		Platform.setGraphics(g);
		if (screenChanged) {
			screenChanged = false;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (loading) {
			LoadManager.handleSoundInput();
		} else if (enteredState != -1) {
			runState(enteredState, 2);
		}
	}

	protected void keyPressed(int keyCode) {
		Platform.onKeyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		Platform.onKeyReleased(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		Platform.onPointerPressed(x, y);
	}

	protected void pointerDragged(int x, int y) {
		Platform.onPointerDragged(x, y);
	}

	protected void pointerReleased(int x, int y) {
		Platform.onPointerReleased(x, y);
	}

	protected void hideNotify() {
		Platform.setSuspended(true);
	}

	protected void showNotify() {
		Platform.setSuspended(false);
		repaint();
	}

	protected void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);
		Platform.onSizeChanged(screenWidth, screenHeight);
	}

// member gameState: callers KungfuFishGame.java:210 KungfuFishGame.java:1637 KungfuFishGame.java:2182 KungfuFishGame.java:2247 KungfuFishGame.java:2388 KungfuFishGame.java:2390 (+9 more)
// also used by: MissionController.java VillageSave.java
// Sub-state: the fishing round's (0 init .. 6 leave) and the village's (VillageObject reads 3 = moving an object).
	public static int gameState = 0;
// member playing: callers KungfuFishGame.java:2221 KungfuFishGame.java:2418 KungfuFishGame.java:2450 KungfuFishGame.java:2458
	public static boolean playing = false;
// member countdown: callers KungfuFishGame.java:963 KungfuFishGame.java:1007 KungfuFishGame.java:1020 KungfuFishGame.java:2220 KungfuFishGame.java:2547 KungfuFishGame.java:2548 (+4 more)
	public static int countdown = 0;
// member elapsedMs: callers KungfuFishGame.java:1383 KungfuFishGame.java:1431 KungfuFishGame.java:1601 KungfuFishGame.java:2199
// Round clock in ms; initGame starts it at -2000.
	public static int elapsedMs = 0;
// member elapsedTicks: callers KungfuFishGame.java:2222 KungfuFishGame.java:2435
	public static int elapsedTicks = 0;
// member timeLeft: callers KungfuFishGame.java:295 KungfuFishGame.java:296 KungfuFishGame.java:301 KungfuFishGame.java:1601 KungfuFishGame.java:2184 KungfuFishGame.java:2445
// Seconds left, stored through GameScreen.sameValue.
	public static int timeLeft = 0;
// member timerFrozen: callers KungfuFishGame.java:1430 KungfuFishGame.java:2200 KungfuFishGame.java:2447 KungfuFishGame.java:2456
	public static boolean timerFrozen = false;
// member endReason: callers KungfuFishGame.java:251 KungfuFishGame.java:1709 KungfuFishGame.java:1727 KungfuFishGame.java:2446 KungfuFishGame.java:2455
	public static int endReason = 0;
// member flagB: callers KungfuFishGame.java:1666 KungfuFishGame.java:2197 KungfuFishGame.java:2423
// Set once the intro sprite of the round has finished.
	public static boolean flagB = false;
// member flagC: callers KungfuFishGame.java:1723 KungfuFishGame.java:2198 KungfuFishGame.java:2464
	public static boolean flagC = false;
// member freeRound: callers KungfuFishGame.java:952 KungfuFishGame.java:2181 KungfuFishGame.java:2408 KungfuFishGame.java:2543
	public static boolean freeRound = false;
// member freeStart: callers KungfuFishGame.java:1227 KungfuFishGame.java:2206 KungfuFishGame.java:2406 KungfuFishGame.java:2409
// 2 once the free start was chosen in the setup dialog.
	public static int freeStart = 0;
// member paidStart: callers KungfuFishGame.java:1244 KungfuFishGame.java:2207 KungfuFishGame.java:2412 KungfuFishGame.java:2414
// 2 once the paid start was chosen in the setup dialog.
	public static int paidStart = 0;
// member setupQuit: callers KungfuFishGame.java:1221 KungfuFishGame.java:2208 KungfuFishGame.java:2401 KungfuFishGame.java:2403
	public static int setupQuit = 0;
// member pendingQuit: callers KungfuFishGame.java:903 KungfuFishGame.java:913 KungfuFishGame.java:2210 KungfuFishGame.java:2491 KungfuFishGame.java:2493
	public static int pendingQuit = 0;
// member retryRequest: callers KungfuFishGame.java:928 KungfuFishGame.java:2209 KungfuFishGame.java:2482 KungfuFishGame.java:2483
	public static int retryRequest = 0;
// member autoPlay: callers KungfuFishGame.java:54 KungfuFishGame.java:2708
	public static boolean autoPlay = false;
// member autoFish: callers KungfuFishGame.java:497 KungfuFishGame.java:2551
// Test switch: the object menu always takes action 2.
	public static boolean autoFish = false;
// member musicPending: callers KungfuFishGame.java:1679 KungfuFishGame.java:1682 KungfuFishGame.java:1728 KungfuFishGame.java:1731 KungfuFishGame.java:1735 KungfuFishGame.java:1738 (+3 more)
	public static boolean musicPending = false;
// member hintShown: callers KungfuFishGame.java:2223 KungfuFishGame.java:2580 KungfuFishGame.java:2582 KungfuFishGame.java:2673 KungfuFishGame.java:2680 KungfuFishGame.java:2686
	public static boolean hintShown = false;
// member backPressed: callers KungfuFishGame.java:2570
// also used by: MapController.java
	public static boolean backPressed = false;
// member rankLevel: callers KungfuFishGame.java:916 KungfuFishGame.java:918 KungfuFishGame.java:929 KungfuFishGame.java:956 KungfuFishGame.java:1009 KungfuFishGame.java:1230 (+5 more)
	public static int rankLevel = 0;
// member catchCount: callers KungfuFishGame.java:308 KungfuFishGame.java:1025 KungfuFishGame.java:2073 KungfuFishGame.java:2074 KungfuFishGame.java:2183 KungfuFishGame.java:2468 (+1 more)
	public static int catchCount = 0;
// member fishLeft: callers KungfuFishGame.java:298 KungfuFishGame.java:299 KungfuFishGame.java:318 KungfuFishGame.java:1298 KungfuFishGame.java:1299 KungfuFishGame.java:2185 (+2 more)
	public static int fishLeft = 0;
// member fishLeftIdx: callers KungfuFishGame.java:2102 KungfuFishGame.java:2103 KungfuFishGame.java:2104 KungfuFishGame.java:2105 KungfuFishGame.java:2106 KungfuFishGame.java:2120 (+5 more)
	public static int fishLeftIdx = 0;
// member comboCount: callers KungfuFishGame.java:64 KungfuFishGame.java:1116 KungfuFishGame.java:2075 KungfuFishGame.java:2079 KungfuFishGame.java:2080 KungfuFishGame.java:2081 (+4 more)
	public static int comboCount = 0;
// member comboScore: callers KungfuFishGame.java:2081 KungfuFishGame.java:2083 KungfuFishGame.java:2087 KungfuFishGame.java:2190 KungfuFishGame.java:2468 KungfuFishGame.java:2709
	public static int comboScore = 0;
// member comboTimer: callers KungfuFishGame.java:61 KungfuFishGame.java:62 KungfuFishGame.java:63 KungfuFishGame.java:2088
// also used by: VillageSave.java
	public static int comboTimer = 0;
// member bestCombo: callers KungfuFishGame.java:1026 KungfuFishGame.java:2089 KungfuFishGame.java:2090 KungfuFishGame.java:2187
	public static int bestCombo = 0;
// member resultScore: callers KungfuFishGame.java:1027 KungfuFishGame.java:2189 KungfuFishGame.java:2467 KungfuFishGame.java:2469 KungfuFishGame.java:2470
	public static int resultScore = 0;
// member bestScore: callers KungfuFishGame.java:2469 KungfuFishGame.java:2470
	public static int bestScore = 0;
// --- fishing: fish waves, sprites, hook ---
// member fishWaves: callers KungfuFishGame.java:108 KungfuFishGame.java:128 KungfuFishGame.java:132 KungfuFishGame.java:140 KungfuFishGame.java:142 KungfuFishGame.java:145 (+61 more)
// Allocated by KungfuFishGame.initFishWaves (rows of 9).
	public static int[][] fishWaves = null;
// member fishPlayers: callers KungfuFishGame.java:86 KungfuFishGame.java:87 KungfuFishGame.java:232 KungfuFishGame.java:233 KungfuFishGame.java:234 KungfuFishGame.java:245 (+25 more)
	public static Sprite[] fishPlayers = null;
// member fishPlayerSprites: callers KungfuFishGame.java:235 KungfuFishGame.java:248 KungfuFishGame.java:1393 KungfuFishGame.java:1399 KungfuFishGame.java:2136 KungfuFishGame.java:2138 (+4 more)
	public static Sprite[] fishPlayerSprites = null;
// member fishSlot: callers KungfuFishGame.java:1392 KungfuFishGame.java:2202 KungfuFishGame.java:2525
	public static int[] fishSlot = null;
// member effectSprites: callers KungfuFishGame.java:238 KungfuFishGame.java:239 KungfuFishGame.java:240 KungfuFishGame.java:1110 KungfuFishGame.java:1111 KungfuFishGame.java:1114 (+16 more)
	public static Sprite[] effectSprites = null;
// member dropSprites: callers KungfuFishGame.java:214 KungfuFishGame.java:216 KungfuFishGame.java:1641 KungfuFishGame.java:1642 KungfuFishGame.java:1644 KungfuFishGame.java:1646 (+2 more)
	public static Sprite[] dropSprites = null;
// member dropIdx: callers KungfuFishGame.java:1436 KungfuFishGame.java:1437 KungfuFishGame.java:1439 KungfuFishGame.java:1440 KungfuFishGame.java:1441 KungfuFishGame.java:1442 (+1 more)
	public static int[] dropIdx = null;
// member dropPos: callers KungfuFishGame.java:1645 KungfuFishGame.java:1967 KungfuFishGame.java:1968 KungfuFishGame.java:1970 KungfuFishGame.java:1971 KungfuFishGame.java:1972 (+5 more)
	public static int[][] dropPos = null;
// member hookSprite: callers KungfuFishGame.java:221 KungfuFishGame.java:222 KungfuFishGame.java:256 KungfuFishGame.java:257 KungfuFishGame.java:1654 KungfuFishGame.java:1655 (+19 more)
	public static Sprite hookSprite = null;
// member hookBobber: callers KungfuFishGame.java:224 KungfuFishGame.java:225 KungfuFishGame.java:1667 KungfuFishGame.java:1668 KungfuFishGame.java:1670 KungfuFishGame.java:1689 (+2 more)
	public static Sprite hookBobber = null;
// member cursorSprite: callers KungfuFishGame.java:229 KungfuFishGame.java:230 KungfuFishGame.java:252 KungfuFishGame.java:253 KungfuFishGame.java:1831 KungfuFishGame.java:1832 (+16 more)
	public static Sprite cursorSprite = null;
// member popups: callers KungfuFishGame.java:1312 KungfuFishGame.java:1313 KungfuFishGame.java:1314 KungfuFishGame.java:1315 KungfuFishGame.java:1316 KungfuFishGame.java:1317 (+13 more)
// Score popups: [time left, value, x, y]; allocated by KungfuFishGame.initGame.
	public static int[][] popups = null;
// member trailPoints: callers KungfuFishGame.java:1809 KungfuFishGame.java:1810 KungfuFishGame.java:1819 KungfuFishGame.java:1820 KungfuFishGame.java:2169 KungfuFishGame.java:2170 (+3 more)
	public static int[][] trailPoints = null;
// member trailAges: callers KungfuFishGame.java:1791 KungfuFishGame.java:1794 KungfuFishGame.java:1821 KungfuFishGame.java:2192
	public static int[] trailAges = null;
// member trailHead: callers KungfuFishGame.java:1788 KungfuFishGame.java:1789 KungfuFishGame.java:1792 KungfuFishGame.java:1816 KungfuFishGame.java:1817 KungfuFishGame.java:2155 (+5 more)
	public static int trailHead = 0;
// member trailTail: callers KungfuFishGame.java:1788 KungfuFishGame.java:1796 KungfuFishGame.java:1809 KungfuFishGame.java:1810 KungfuFishGame.java:1814 KungfuFishGame.java:1816 (+8 more)
	public static int trailTail = 0;
// member trailEnabled: callers KungfuFishGame.java:1802 KungfuFishGame.java:2196
	public static boolean trailEnabled = false;
// member touchCount: callers KungfuFishGame.java:1803
// Touch points of this frame (KungfuFishGame.updateWaterRipples): [kind (2 = dragged), x, y]. Nothing fills them yet: see the note at the end.
	public static int touchCount = 0;
// member touchPoints: callers KungfuFishGame.java:1804 KungfuFishGame.java:1807 KungfuFishGame.java:1808
	public static int[][] touchPoints = new int[8][3];
// --- fishing: screen positions read from the layouts (KungfuFishGame.loadGameConfig) ---
// member spawnX: callers KungfuFishGame.java:1656 KungfuFishGame.java:1669 KungfuFishGame.java:1705 KungfuFishGame.java:1833 KungfuFishGame.java:1865
	public static int spawnX = 0;
// member spawnY: callers KungfuFishGame.java:1656 KungfuFishGame.java:1669 KungfuFishGame.java:1705 KungfuFishGame.java:1833 KungfuFishGame.java:1866
	public static int spawnY = 0;
// member hookX: callers KungfuFishGame.java:1839 KungfuFishGame.java:1867
	public static int hookX = 0;
// member hookY: callers KungfuFishGame.java:1839 KungfuFishGame.java:1868 KungfuFishGame.java:2355
	public static int hookY = 0;
// member waterLevel: callers KungfuFishGame.java:165 KungfuFishGame.java:166 KungfuFishGame.java:1869 KungfuFishGame.java:2118
	public static int waterLevel = 0;
// member markerX: callers KungfuFishGame.java:1937 KungfuFishGame.java:2636 KungfuFishGame.java:2641 KungfuFishGame.java:2642
	public static int markerX = 0;
// member catchRectA: callers KungfuFishGame.java:155 KungfuFishGame.java:1870 KungfuFishGame.java:1871 KungfuFishGame.java:1873 KungfuFishGame.java:1874 KungfuFishGame.java:1875 (+1 more)
	public static int[] catchRectA = null;
// member catchRectB: callers KungfuFishGame.java:157 KungfuFishGame.java:1877 KungfuFishGame.java:1878 KungfuFishGame.java:1880 KungfuFishGame.java:1881 KungfuFishGame.java:1882 (+1 more)
	public static int[] catchRectB = null;
// member catchRectC: callers KungfuFishGame.java:1884 KungfuFishGame.java:1885 KungfuFishGame.java:1887 KungfuFishGame.java:1888 KungfuFishGame.java:1889 KungfuFishGame.java:1890
	public static int[] catchRectC = null;
// member lifeIconPos: callers KungfuFishGame.java:1891 KungfuFishGame.java:1892 KungfuFishGame.java:1894 KungfuFishGame.java:1895 KungfuFishGame.java:1896 KungfuFishGame.java:1897 (+8 more)
	public static int[][] lifeIconPos = null;
// member zoneA: callers KungfuFishGame.java:1900 KungfuFishGame.java:1901 KungfuFishGame.java:1903 KungfuFishGame.java:1904 KungfuFishGame.java:1905 KungfuFishGame.java:1906 (+1 more)
	public static int[] zoneA = null;
// member zoneB: callers KungfuFishGame.java:1907 KungfuFishGame.java:1908 KungfuFishGame.java:1910 KungfuFishGame.java:1911 KungfuFishGame.java:1912 KungfuFishGame.java:1913 (+1 more)
	public static int[] zoneB = null;
// member zoneC: callers KungfuFishGame.java:1914 KungfuFishGame.java:1915 KungfuFishGame.java:1917 KungfuFishGame.java:1918 KungfuFishGame.java:1919 KungfuFishGame.java:1920 (+1 more)
	public static int[] zoneC = null;
// member zoneD: callers KungfuFishGame.java:1921 KungfuFishGame.java:1922 KungfuFishGame.java:1924 KungfuFishGame.java:1925 KungfuFishGame.java:1926 KungfuFishGame.java:1927 (+1 more)
	public static int[] zoneD = null;
// member zoneE: callers KungfuFishGame.java:1928 KungfuFishGame.java:1929 KungfuFishGame.java:1931 KungfuFishGame.java:1932 KungfuFishGame.java:1933 KungfuFishGame.java:1934 (+1 more)
	public static int[] zoneE = null;
// member menuRect: callers KungfuFishGame.java:976 KungfuFishGame.java:977 KungfuFishGame.java:1940 KungfuFishGame.java:1941 KungfuFishGame.java:1943 KungfuFishGame.java:1944 (+2 more)
	public static int[] menuRect = null;
// member menuPos: callers KungfuFishGame.java:34 KungfuFishGame.java:35 KungfuFishGame.java:1947 KungfuFishGame.java:1948 KungfuFishGame.java:1950 KungfuFishGame.java:1951
	public static int[] menuPos = null;
// member menuPos2: callers KungfuFishGame.java:38 KungfuFishGame.java:39 KungfuFishGame.java:1952 KungfuFishGame.java:1953 KungfuFishGame.java:1955 KungfuFishGame.java:1956
	public static int[] menuPos2 = null;
// member iconPos: callers KungfuFishGame.java:43 KungfuFishGame.java:46 KungfuFishGame.java:47 KungfuFishGame.java:1957 KungfuFishGame.java:1958 KungfuFishGame.java:1960 (+1 more)
	public static int[] iconPos = null;
// member bannerPos: callers KungfuFishGame.java:1962 KungfuFishGame.java:1963 KungfuFishGame.java:1965 KungfuFishGame.java:1966 KungfuFishGame.java:2025 KungfuFishGame.java:2028 (+1 more)
	public static int[] bannerPos = null;
// member animalPos: callers KungfuFishGame.java:969 KungfuFishGame.java:1978 KungfuFishGame.java:1979 KungfuFishGame.java:1981 KungfuFishGame.java:1982
	public static int[] animalPos = null;
// member animalRect: callers KungfuFishGame.java:43 KungfuFishGame.java:969 KungfuFishGame.java:983 KungfuFishGame.java:1983 KungfuFishGame.java:1984 KungfuFishGame.java:1986 (+4 more)
	public static int[] animalRect = null;
// member scratchRect: callers KungfuFishGame.java:766 KungfuFishGame.java:767
// Filled by GameController.applyArrayOffset for KungfuFishGame.drawMainScreen.
	public static int[] scratchRect = new int[4];
// --- fishing: reward strip (roulette) ---
// member scrollStart: callers KungfuFishGame.java:25 KungfuFishGame.java:1935 KungfuFishGame.java:1939 KungfuFishGame.java:2596 KungfuFishGame.java:2597 KungfuFishGame.java:2610 (+6 more)
	public static int scrollStart = 0;
// member scrollSpan: callers KungfuFishGame.java:25 KungfuFishGame.java:1939 KungfuFishGame.java:2596 KungfuFishGame.java:2597 KungfuFishGame.java:2612 KungfuFishGame.java:2629
	public static int scrollSpan = 0;
// member scrollEnd: callers KungfuFishGame.java:27 KungfuFishGame.java:28 KungfuFishGame.java:2214 KungfuFishGame.java:2596 KungfuFishGame.java:2615 KungfuFishGame.java:2632
	public static int scrollEnd = 0;
// member scrollWrapStart: callers KungfuFishGame.java:28 KungfuFishGame.java:2597 KungfuFishGame.java:2616 KungfuFishGame.java:2633
	public static int scrollWrapStart = 0;
// member scrollY: callers KungfuFishGame.java:983 KungfuFishGame.java:985 KungfuFishGame.java:988 KungfuFishGame.java:1936
	public static int scrollY = 0;
// member scrollSpeed: callers KungfuFishGame.java:2213 KungfuFishGame.java:2593 KungfuFishGame.java:2610 KungfuFishGame.java:2611 KungfuFishGame.java:2618 KungfuFishGame.java:2619 (+3 more)
// also used by: ShopMenu.java
	public static int scrollSpeed = 0;
// member scrollPhase: callers KungfuFishGame.java:2215 KungfuFishGame.java:2611 KungfuFishGame.java:2612 KungfuFishGame.java:2613 KungfuFishGame.java:2628 KungfuFishGame.java:2629 (+1 more)
	public static int scrollPhase = 0;
// member scrollTarget: callers KungfuFishGame.java:997 KungfuFishGame.java:1001 KungfuFishGame.java:1004 KungfuFishGame.java:2216 KungfuFishGame.java:2598 KungfuFishGame.java:2626 (+10 more)
	public static int scrollTarget = -1;
// member scrollOffset: callers KungfuFishGame.java:1259 KungfuFishGame.java:2195
	public static int scrollOffset = 0;
// member rouletteStep: callers KungfuFishGame.java:2211 KungfuFishGame.java:2591 KungfuFishGame.java:2599 KungfuFishGame.java:2621 KungfuFishGame.java:2637 KungfuFishGame.java:2643
	public static int rouletteStep = 0;
// member rewardShown: callers KungfuFishGame.java:995 KungfuFishGame.java:2212 KungfuFishGame.java:2574 KungfuFishGame.java:2650
	public static boolean rewardShown = false;
// member rewardIds: callers KungfuFishGame.java:988 KungfuFishGame.java:1163 KungfuFishGame.java:1164 KungfuFishGame.java:1167 KungfuFishGame.java:1168 KungfuFishGame.java:1169 (+7 more)
	public static int[] rewardIds = null;
// member showAnimalReward: callers KungfuFishGame.java:963 KungfuFishGame.java:1007 KungfuFishGame.java:1020 KungfuFishGame.java:2219 KungfuFishGame.java:2537 KungfuFishGame.java:2547 (+5 more)
	public static boolean showAnimalReward = false;
// member rewardAnimalId: callers KungfuFishGame.java:41 KungfuFishGame.java:1173 KungfuFishGame.java:1453 KungfuFishGame.java:1456 KungfuFishGame.java:1466 KungfuFishGame.java:1471 (+14 more)
	public static int rewardAnimalId = -1;
// member rewardAnimalSprite: callers KungfuFishGame.java:42 KungfuFishGame.java:1461 KungfuFishGame.java:1485 KungfuFishGame.java:1540 KungfuFishGame.java:1543 KungfuFishGame.java:1544 (+2 more)
	public static int rewardAnimalSprite = 0;
// member rewardAnimalFrame: callers KungfuFishGame.java:42 KungfuFishGame.java:1174 KungfuFishGame.java:1462 KungfuFishGame.java:1541 KungfuFishGame.java:2024 KungfuFishGame.java:2604
	public static int rewardAnimalFrame = 0;
// member rewardAnimalLayer: callers KungfuFishGame.java:1463 KungfuFishGame.java:1485 KungfuFishGame.java:1542 KungfuFishGame.java:1544
	public static int rewardAnimalLayer = 0;
// member rewardAnimalName: callers KungfuFishGame.java:44 KungfuFishGame.java:1460 KungfuFishGame.java:1539 KungfuFishGame.java:2026 KungfuFishGame.java:2605
// Text id of the reward animal's name (animalTable column 15).
	public static int rewardAnimalName = 0;
// member rewardAnimalTime: callers KungfuFishGame.java:1493 KungfuFishGame.java:1496 KungfuFishGame.java:1506 KungfuFishGame.java:1538 KungfuFishGame.java:2049 KungfuFishGame.java:2051
	public static long rewardAnimalTime = 0L;
// member shownAnimalId: callers KungfuFishGame.java:981 KungfuFishGame.java:998 KungfuFishGame.java:2602
	public static int shownAnimalId = -1;
// member shownAnimalSprite: callers KungfuFishGame.java:968 KungfuFishGame.java:982 KungfuFishGame.java:2603
	public static int shownAnimalSprite = 0;
// member shownAnimalFrame: callers KungfuFishGame.java:968 KungfuFishGame.java:982 KungfuFishGame.java:2604
	public static int shownAnimalFrame = 0;
// member shownAnimalName: callers KungfuFishGame.java:966 KungfuFishGame.java:999 KungfuFishGame.java:2605
	public static int shownAnimalName = 0;
// member selectedKeyCode: callers KungfuFishGame.java:909 KungfuFishGame.java:955 KungfuFishGame.java:964 KungfuFishGame.java:965 KungfuFishGame.java:1008 KungfuFishGame.java:1217 (+4 more)
	public static int selectedKeyCode = -1;
// --- object menu of the village (KungfuFishGame.startTurn / processPlayerAction / drawMainScreen) ---
// member selectedObj: callers KungfuFishGame.java:372 KungfuFishGame.java:378 KungfuFishGame.java:379 KungfuFishGame.java:380 KungfuFishGame.java:386 KungfuFishGame.java:409 (+46 more)
	public static VillageObject selectedObj = null;
// member gameActive: callers KungfuFishGame.java:341 KungfuFishGame.java:589 KungfuFishGame.java:1068 KungfuFishGame.java:1770 KungfuFishGame.java:2699
	public static boolean gameActive = false;
// member hasSelection: callers KungfuFishGame.java:346 KungfuFishGame.java:602 KungfuFishGame.java:1054 KungfuFishGame.java:1065 KungfuFishGame.java:1078 KungfuFishGame.java:1775
	public static boolean hasSelection = false;
// member selectedAction: callers KungfuFishGame.java:349 KungfuFishGame.java:352 KungfuFishGame.java:355 KungfuFishGame.java:358 KungfuFishGame.java:366 KungfuFishGame.java:480 (+10 more)
	public static int selectedAction = -1;
// member isFarm: callers KungfuFishGame.java:614 KungfuFishGame.java:1055 KungfuFishGame.java:1056 KungfuFishGame.java:1082 KungfuFishGame.java:1776
	public static boolean isFarm = false;
// member lockA: callers KungfuFishGame.java:611 KungfuFishGame.java:1056 KungfuFishGame.java:1079 KungfuFishGame.java:1774
	public static boolean lockA = false;
// member lockB: callers KungfuFishGame.java:617 KungfuFishGame.java:1059 KungfuFishGame.java:1061 KungfuFishGame.java:1081 KungfuFishGame.java:1773
	public static boolean lockB = false;
// member lockC: callers KungfuFishGame.java:620 KungfuFishGame.java:1779
	public static boolean lockC = false;
// member captureMode: callers KungfuFishGame.java:453 KungfuFishGame.java:617 KungfuFishGame.java:691 KungfuFishGame.java:801 KungfuFishGame.java:1061 KungfuFishGame.java:1063 (+2 more)
	public static boolean captureMode = false;
// member maxedOut: callers KungfuFishGame.java:454 KungfuFishGame.java:801 KungfuFishGame.java:1063 KungfuFishGame.java:1778
	public static boolean maxedOut = false;
// member rewardCount: callers KungfuFishGame.java:718 KungfuFishGame.java:789
	public static int rewardCount = 0;
// member rewardTotal: callers KungfuFishGame.java:720 KungfuFishGame.java:789 KungfuFishGame.java:1780
	public static int rewardTotal = 0;
// member pendingMove: callers KungfuFishGame.java:456
	public static boolean pendingMove = false;
// member pendingMoveObj: callers KungfuFishGame.java:457
	public static VillageObject pendingMoveObj = null;
// member pendingKey: callers KungfuFishGame.java:900 KungfuFishGame.java:907 KungfuFishGame.java:909 KungfuFishGame.java:910 KungfuFishGame.java:911 KungfuFishGame.java:1208 (+9 more)
// Code of the dialog button chosen (selectionSlots[selectionIdx]).
	public static int pendingKey = -1;
// member altLayout: callers KungfuFishGame.java:970
	public static boolean altLayout = false;
// member screenMode: callers KungfuFishGame.java:1028
	public static int screenMode = 0;
// member friendCount: callers KungfuFishGame.java:556 KungfuFishGame.java:1142 KungfuFishGame.java:1144 KungfuFishGame.java:1155
// also used by: VillageSave.java
	public static int friendCount = 0;
// member friendEntries: callers KungfuFishGame.java:557 KungfuFishGame.java:1145 KungfuFishGame.java:1156
// also used by: VillageSave.java
	public static String[] friendEntries = null;
// --- tables: animalTable/buildingTable/decorationTable are the pack arrays that LoadManager loads as
//     IceAgeCanvas.dataArray0 / dataArray1 / dataArray5 (ShopMenu: animalData/buildingData/decorationData):
//     LoadManager's lines should point at these names (one name for each table).
// member animalTable: callers KungfuFishGame.java:271 KungfuFishGame.java:272 KungfuFishGame.java:273 KungfuFishGame.java:280 KungfuFishGame.java:281 KungfuFishGame.java:287 (+58 more)
// also used by: GameController3.java LoadManager.java MapController.java ShopMenu.java VillageObject.java
// Pack array 0 (29 in the alternate set). Also used by VillageObject; GameScreen's itemTable is pointed here.
	public static int[][] animalTable = null;
// member buildingTable: callers KungfuFishGame.java:578 KungfuFishGame.java:1996 KungfuFishGame.java:1997 KungfuFishGame.java:1998 KungfuFishGame.java:2005 KungfuFishGame.java:2006 (+5 more)
// also used by: GameController3.java LoadManager.java MapController.java MissionController.java ShopMenu.java VillageObject.java
// Pack array 1 (30). Also used by VillageObject.
	public static int[][] buildingTable = null;
// member decorationTable: callers KungfuFishGame.java:1100 KungfuFishGame.java:1327 KungfuFishGame.java:1328 KungfuFishGame.java:1329 KungfuFishGame.java:1336 KungfuFishGame.java:1337 (+1 more)
// also used by: GameController2.java LoadManager.java MapController.java MissionController.java PhysicsMask.java ShopMenu.java VillageObject.java VillageSave.java
// Pack array 5 (31). Also used by VillageObject.
	public static int[][] decorationTable = null;
// member animalIndex: callers KungfuFishGame.java:279 KungfuFishGame.java:283 KungfuFishGame.java:284 KungfuFishGame.java:2237 KungfuFishGame.java:2238
// Built by KungfuFishGame.buildAnimalIndex (LoadManager's onDataArray0Loaded is that method).
	public static int[] animalIndex = null;
// member buildingIndex: callers KungfuFishGame.java:1558 KungfuFishGame.java:1559 KungfuFishGame.java:2004 KungfuFishGame.java:2008 KungfuFishGame.java:2009
// Built by KungfuFishGame.buildBuildingIndex (LoadManager's onDataArray1Loaded).
	public static int[] buildingIndex = null;
// member decoIndex: callers KungfuFishGame.java:1335 KungfuFishGame.java:1339 KungfuFishGame.java:1340 KungfuFishGame.java:1854 KungfuFishGame.java:1855
// Built by KungfuFishGame.buildDecorationIndex (LoadManager's onDataArray5Loaded).
	public static int[] decoIndex = null;
// member levelTable: callers KungfuFishGame.java:2032 KungfuFishGame.java:2288 KungfuFishGame.java:2291 KungfuFishGame.java:2295 KungfuFishGame.java:2297 KungfuFishGame.java:2303 (+1 more)
// Fishing rewards per player level (columns 1, 2, 3). Not GameScreen.levelTable (whose column 3 is a text id). Pack array not identified: the lead's load must fill it.
// No version holds it (no copy of the fishing game exists): a least content, one row per level
// (1..50, as GameScreen.levelTable), OPEN (values): rewards 0.
	public static int[][] levelTable = new int[50][4];
// member comboTable: callers KungfuFishGame.java:2080 KungfuFishGame.java:2081 KungfuFishGame.java:2083
// Combo bonus per combo length (column 1). Pack array not identified; no version holds it. Least
// content: one row (longer combos read the last row), OPEN (values): bonus 0.
	public static int[][] comboTable = new int[1][2];
// member rewardChanceTable: callers KungfuFishGame.java:2727 KungfuFishGame.java:2728
// Reward chances per tier (columns 1..). Pack array not identified; no version holds it. Least
// content: the five score tiers of KungfuFishGame.rollReward, OPEN (values): each gives slot 0 (100 %).
	public static int[][] rewardChanceTable = {{0, 100}, {0, 100}, {0, 100}, {0, 100}, {0, 100}};
// member orderTable: callers KungfuFishGame.java:1479 KungfuFishGame.java:1480 KungfuFishGame.java:1528 KungfuFishGame.java:1529
// Column 4: animal id an open order asks for. Pack array not identified (the copy ScreenController
// reads it as Game.pens, allocated in no version). Least content: no open order, so no animal is
// left out of the fishing reward.
	public static int[][] orderTable = new int[0][];
// member placedAnimals: callers KungfuFishGame.java:1468 KungfuFishGame.java:1469 KungfuFishGame.java:1470 KungfuFishGame.java:1517 KungfuFishGame.java:1518 KungfuFishGame.java:1519
// Column 0: animal id already placed in the village.
	public static int[][] placedAnimals = null;
// member blockedIds: callers KungfuFishGame.java:1351 KungfuFishGame.java:1352
// Animal ids never given as a fishing reward.
	public static int[] blockedIds = new int[0];
// member animalInfo: callers KungfuFishGame.java:713
// Per animal template: column 0 the level shown in the object menu.
	public static int[][] animalInfo = null;
// --- village screens (GameScreen): dialogs, menus, timers ---
// member actionA: callers GameScreen.java:3248 GameScreen.java:3252
// Arguments GameScreen hands to MapController.executeAction.
	public static int actionA = -1;
// member actionB: callers GameScreen.java:3249 GameScreen.java:3252
	public static int actionB = -1;
// member actionC: callers GameScreen.java:3250 GameScreen.java:3252
	public static int actionC = -1;
// member activeDialog: callers GameScreen.java:3559
// also used by: MissionController.java
// -1 while no dialog of the village is open.
	public static int activeDialog = -1;
// member backRequested: callers GameScreen.java:2216 GameScreen.java:2698 GameScreen.java:3205
// also used by: MissionController.java
	public static boolean backRequested = false;
// member canAcceptTask: callers GameScreen.java:2872
	public static boolean canAcceptTask = false;
// member isSaveAllowed: callers GameScreen.java:2875
	public static boolean isSaveAllowed = false;
// member choiceCode: callers GameScreen.java:1364 GameScreen.java:1366 GameScreen.java:1377 GameScreen.java:1378 GameScreen.java:1384 GameScreen.java:1388 (+9 more)
// Element chosen in the slot screen (layout 33), -1 none.
	public static int choiceCode = -1;
// member menuState: callers GameScreen.java:1368
	public static int menuState = 0;
// member flagDone: callers GameScreen.java:1407
	public static boolean flagDone = false;
// member testMode: callers GameScreen.java:372 GameScreen.java:1365 GameScreen.java:2183 GameScreen.java:2683 GameScreen.java:3135 GameScreen.java:3136 (+3 more)
// Automatic test switch: menus take their default choice.
	public static boolean testMode = false;
// member tutorialStep: callers GameScreen.java:3200
// also used by: GameController3.java
	public static int tutorialStep = 0;
// member isStoreMode: callers GameScreen.java:3314
	public static boolean isStoreMode = false;
// member hasPendingPopup: callers GameScreen.java:3185 GameScreen.java:3186
	public static boolean hasPendingPopup = false;
// member hasShownWelcome: callers GameScreen.java:3165 GameScreen.java:3166
	public static boolean hasShownWelcome = false;
// (GameScreen.java:3162 said musicOn / sfxOn for musicEnabled / soundEnabled, the names the copy GameUi uses there.)
// member effectsEnabled: callers GameScreen.java:4125
// Weather and other effects are drawn while set.
	public static boolean effectsEnabled = true;
// member mapDirty: callers GameScreen.java:3961
	public static boolean mapDirty = false;
// member extraMsg: callers GameScreen.java:3461
	public static String extraMsg = null;
// member menuCloseTime: callers GameScreen.java:2196 GameScreen.java:2217
// GameController3.currentTimeSeconds() when the level menu closed.
	public static int menuCloseTime = 0;
// member lastActionTime: callers GameScreen.java:1426
	public static long lastActionTime = 0L;
// member levelStartTime: callers GameScreen.java:2010 GameScreen.java:2015 GameScreen.java:2021 GameScreen.java:2022 GameScreen.java:2026
	public static long levelStartTime = 0L;
// member totalPlayTimeA: callers GameScreen.java:2013 GameScreen.java:2018 GameScreen.java:2021 GameScreen.java:2024
	public static long totalPlayTimeA = 0L;
// member totalPlayTimeB: callers GameScreen.java:2014 GameScreen.java:2019 GameScreen.java:2022 GameScreen.java:2025
	public static long totalPlayTimeB = 0L;
// member tooltipSlot: callers GameScreen.java:1596 GameScreen.java:1600
	public static int tooltipSlot = -1;
// member cursorRect: callers GameScreen.java:1523 GameScreen.java:1524 GameScreen.java:1785 GameScreen.java:1786
// also used by: MissionController.java
// Filled by GameController.applyArrayOffset.
	public static int[] cursorRect = new int[4];
// member tmpPoint: callers GameScreen.java:1422 GameScreen.java:1423 GameScreen.java:3287 GameScreen.java:3288
// Filled by VillageObject.computeIsoCenter.
	public static int[] tmpPoint = new int[2];
// member currentActor: callers GameScreen.java:1419 GameScreen.java:1421 GameScreen.java:1422 GameScreen.java:1424
	public static VillageObject currentActor = null;
// member pendingBuilding: callers GameScreen.java:3268 GameScreen.java:3282 GameScreen.java:3283 GameScreen.java:3284 GameScreen.java:3285 GameScreen.java:3286 (+2 more)
// also used by: VillageObject.java
	public static VillageObject pendingBuilding = null;
// member placeActor: callers GameScreen.java:905
	public static VillageObject placeActor = null;
// member placeX: callers GameScreen.java:903
	public static int placeX = 0;
// member placeY: callers GameScreen.java:904
	public static int placeY = 0;
// member selectedCell: callers GameScreen.java:3793 GameScreen.java:3794 GameScreen.java:3913 GameScreen.java:3959 GameScreen.java:3964
	public static int selectedCell = -1;
// member cellLocked: callers GameScreen.java:3830 GameScreen.java:3831 GameScreen.java:3913 GameScreen.java:4011
// Locked cells of the map extension screen.
	public static boolean[] cellLocked = null;
// member screenPointX: callers GameScreen.java:4015
// Set by computeScreenPoint.
	public static int screenPointX = 0;
// member screenPointY: callers GameScreen.java:4016
	public static int screenPointY = 0;
// --- shop item dialog ---
// member itemType: callers GameScreen.java:3479 GameScreen.java:3480 GameScreen.java:3484
	public static int itemType = 0;
// --- gifts, neighbours, social ---
// member giftCount: callers GameScreen.java:4159 GameScreen.java:4160
	public static int giftCount = 0;
// member giftCountShown: callers GameScreen.java:4160 GameScreen.java:4162
	public static int giftCountShown = 0;
// member giftCountSaved: callers GameScreen.java:4162
	public static int giftCountSaved = 0;
// member hasPendingGifts: callers GameScreen.java:3335
	public static boolean hasPendingGifts = false;
// member pendingGiftCount: callers GameScreen.java:3335
	public static int pendingGiftCount = 0;
// member hasFlagAmount: callers GameScreen.java:4416 GameScreen.java:4424
	public static boolean hasFlagAmount = false;
// member hitCount: callers GameScreen.java:2783 GameScreen.java:2786 GameScreen.java:4255 GameScreen.java:4262
	public static int hitCount = 0;
// member socialNotice: callers GameScreen.java:4256 GameScreen.java:4257
	public static int socialNotice = 0;
// member socialRequests: callers GameScreen.java:4260
	public static int socialRequests = 0;
// member saveKeyPrefix: callers GameScreen.java:4268
	public static String saveKeyPrefix = "";
// member friendList: callers GameScreen.java:4319 GameScreen.java:4322 GameScreen.java:4323 GameScreen.java:4338 GameScreen.java:4342 GameScreen.java:4345 (+6 more)
	public static String[] friendList = null;
// member neighborTimers: callers GameScreen.java:4179 GameScreen.java:4180 GameScreen.java:4217 GameScreen.java:4241 GameScreen.java:4284
// also used by: VillageObject.java
// Saved timer entries of the neighbours, "t0,t1,t2,t3," each. NOT VillageObject's neighborTimers[..][3] (a long): that is GameScreen's IceAgeCanvas.timers.
// The same array is VillageSave's messageLines (section 4 of "iceagevillagef5" saves and loads it;
// the copy GameLoader reads its timers from messageLines[type - 5] as LoadManager does from here).
// Allocated by nobody in the sources: one entry per event village above type 4 (types 5 and 6,
// pack "/5" entries 2 and 3); a null entry parses as four zeros (GameScreen.parseLongs).
	public static String[] neighborTimers = new String[2];
// member timers: callers GameScreen.java:4144 GameScreen.java:4148 GameScreen.java:4156 GameScreen.java:4166 GameScreen.java:4190 GameScreen.java:4226
// also used by: GameController2.java
// Parsed neighbour timers, 4 columns; column 3 is the gift timer (VillageObject's neighborTimers[..][3] is this table).
// The same table is VillageSave's messageTimes (saved in section 4 with four longs a row); one row
// per neighborTimers entry (collectAllGifts walks both with one index).
	public static long[][] timers = new long[2][4];
// member neighborBase: callers GameScreen.java:4191
// Village id of the first neighbour slot: ids are village levels (getVillageLevel), and neighbour slot i
// is level 5 + i (GameScreen.loadTimers / saveNeighbor: level q > 4 is neighborTimers[q - 5]).
	public static int neighborBase = 5;
// --- tables ---
// member dataRows: callers GameScreen.java:1320 GameScreen.java:1321 GameScreen.java:1322
// also used by: GameController3.java MapController.java
// Column 0: target id of a pending row (GameScreen.hasDataRow).
	public static int[][] dataRows = null;
// member spawnTable: callers GameScreen.java:777 GameScreen.java:786 GameScreen.java:792 GameScreen.java:824 GameScreen.java:844 GameScreen.java:847 (+1 more)
// Roamers spawned on the map (GameScreen.spawnInitialItems walks 8 rows): column 0 template id
// (7000..7999: ActorFactory.templateClass 51), 1 sprite, 2 first animation (nine from there,
// Roamer), 3 frame, 4 gate (-1: always; else a mission state id), 5 speed (0: the default).
// The same table is Roamer's type51Data (the copies GameEngine and MapSprite read both jobs from
// one table, GameScreen.costTable). No version holds the values: a packs-like least content,
// eight roamers on sprite 15 (27 blank animations), none gated.
	public static int[][] spawnTable = {
		{7000, 15, 0, 0, -1, 0}, {7001, 15, 0, 0, -1, 0}, {7002, 15, 0, 0, -1, 0}, {7003, 15, 0, 0, -1, 0},
		{7004, 15, 0, 0, -1, 0}, {7005, 15, 0, 0, -1, 0}, {7006, 15, 0, 0, -1, 0}, {7007, 15, 0, 0, -1, 0}};
// member stageTable: callers GameScreen.java:2127 GameScreen.java:2313 GameScreen.java:2314
// Columns 1 sprite, 2 frame, 3 mode. Pack array not identified.
	public static int[][] stageTable = null;
// member actorTable: callers GameScreen.java:825
// also used by: GameController2.java
// Row 51 column 0: id of the anchor actor. Pack array not identified.
	public static int[][] actorTable = null;
// ----- methods (IceAgeCanvas) -----
// member getText: callers KungfuFishGame.java:44 KungfuFishGame.java:578 GameScreen.java:418 GameScreen.java:683 (+60 more)
// also used by: GameController.java, GameController2.java, VillageObject.java (IceAgeCanvas.getText(int)).
// Text id (page << 10) + i is string i of text page `page` (pack-layout.txt); GameController.getText
// reads IceAgeCanvas.texts[page][id % 1024].
	public static String getText(int id) {
		return GameController.getText(id, id >> 10);
	}
// member replaceToken: callers GameScreen.java:1492 GameScreen.java:1497 GameScreen.java:2249 KungfuFishGame.java:842
// also used by: ShopMenu.java:1797 (IceAgeCanvas.replaceToken(String, String, int)).
// The first `token` in text becomes the number, written as the game writes numbers
// (MapController.formatNumber: GameScreen.java:683 fills the same text 3216 with
// GameController.replaceFirst(text, "{%0}", MapController.formatNumber(value)), where
// KungfuFishGame.java:842 says replaceToken(text, "{%0}", base); names.tsv GameState.replaceNumber).
	public static String replaceToken(String text, String token, int value) {
		return GameController.replaceFirst(text, token, MapController.formatNumber(value));
	}
// member checkMissionFinish: callers GameScreen.java:1895 GameScreen.java:1896 GameScreen.java:1899 GameScreen.java:2007 KungfuFishGame.java:1225 KungfuFishGame.java:1242 (+6 more)
// also used by: Roamer.java, VillageSave.java (as Game.checkMissionFinish).
// Reports event `trigger` with value `actual` to every mission: each of its two objectives (kind
// in taskArray column 13/14, expected id in column 19/20) counts it through
// MissionController.tryApplyAction, which checks the kind, the mission state and the id, and
// records the progress (VillageSave.addLevelValue / setLevelStat). No caller in the program
// calls tryApplyAction otherwise. Missions not yet offered (-1) or closed (4) are skipped.
	public static void checkMissionFinish(int trigger, int actual) {
		if (taskArray == null || taskStates == null) {
			return;
		}
		for (int i = 0; i < taskStates.length && i < taskArray.length; i++) {
			if (taskArray[i] == null || taskStates[i] == null) {
				continue;
			}
			int state = GameScreen.sameValueAlt(taskStates[i][0]);
			if (state < 0 || state >= 4) {
				continue;
			}
			MissionController.tryApplyAction(i, true, taskArray[i][13], trigger, taskArray[i][19], actual);
			MissionController.tryApplyAction(i, false, taskArray[i][14], trigger, taskArray[i][20], actual);
		}
	}
// member computeScreenPoint: callers GameScreen.java:4014
// Stores the screen position of a map point in screenPointX/Y, which the caller reads back and
// moves by the camera (the copies: setMarker / setAnchor / toScreen, "setAnchor stores the screen
// position, and anchorX and anchorY are read back right after it").
	public static void computeScreenPoint(int x, int y) {
		screenPointX = x;
		screenPointY = y;
	}
// member setCameraOffset: callers GameScreen.java:2924
// GameScreen.clearMode puts the scroll start (field 16, which LoadManager.drawText restarts a
// scrolling text from) of the dialog's text element back to `value` (the copies: GameEngine
// shiftCell(57, 15, -20), GameUi resetElementParam(56, 15, 16)).
	public static void setCameraOffset(int layout, int element, int value) {
		GameController.setTileValue(layout, element, 16, value);
	}

// ----- drawing of layout elements (IceAgeCanvas.layouts[layout][element], short[] cells) -----
// Cell fields as the program reads them (LoadManager.getRect/drawCell/drawText/countLines,
// GameController.getTileLabel/toggleTileFlag, MapController.drawLayer):
//   [0] kind: 1 button (LoadManager.drawCell), 2 image (GameController.drawSprite), 3 text,
//       4 plain sprite frame; [2] x, [3] y;
//   text cells: [5] width, [6] height, [7] font (3 large, 2 bold, 0 normal, 1 small, as
//       LoadManager.dispatchAction selects), [8] colour (2 = highlighted, set by MapController for
//       the chosen row), [11] text id (-1 none), [13] shown (0 hides: toggleTileFlag);
//   sprite cells: [5] sprite, [6] animation (-1 none), [7] frame.
// Text goes through LoadManager.drawText, the program's cell text painter (clipped to the cell,
// centred, long text scrolled from field 16).
// member drawText: callers KungfuFishGame.java:36 KungfuFishGame.java:40 (+19 more; 4 arguments) GameScreen.java:684 GameScreen.java:1503 (+5 more; 6 arguments)
// also used by: ShopMenu.java:1805 (4 arguments). MapController's IceAgeCanvas.a(g, label, group, element, x, y) is the 6-argument one.
	public static void drawText(Graphics g, String text, int layout, int element) {
		drawText(g, text, layout, element, 0, 0);
	}

	public static void drawText(Graphics g, String text, int layout, int element, int dx, int dy) {
		drawCellText(g, text, layout, element, dx, dy, cellTextColor(layouts[layout][element]));
	}
// member drawTextAt: callers KungfuFishGame.java:725 KungfuFishGame.java:860 KungfuFishGame.java:1588 KungfuFishGame.java:1591
// The outlined form of drawText (the copies: GameLoader.drawTextOutlined = IceAgeCanvas.drawTextAt):
// the text in black one pixel around, then in its colour.
	public static void drawTextAt(Graphics g, String text, int layout, int element, int dx, int dy) {
		drawCellText(g, text, layout, element, dx - 1, dy, 0x000000);
		drawCellText(g, text, layout, element, dx + 1, dy, 0x000000);
		drawCellText(g, text, layout, element, dx, dy - 1, 0x000000);
		drawCellText(g, text, layout, element, dx, dy + 1, 0x000000);
		drawCellText(g, text, layout, element, dx, dy, cellTextColor(layouts[layout][element]));
	}
// member drawLabel: callers GameScreen.java:1779 GameScreen.java:1783 GameScreen.java:1791 GameScreen.java:1795 (+1 more)
// A dialog's message: the text wrapped on words to the cell's width and drawn line by line from
// the cell's top, centred, as many lines as the cell's height holds.
	public static void drawLabel(Graphics g, String text, int layout, int element) {
		short[] cell = layouts[layout][element];
		if (text == null) {
			if (cell[11] < 0) {
				return;
			}
			text = getText(cell[11]);
		}
		if (text == null) {
			return;
		}
		Font font = cellFont(cell);
		int width = cell[5];
		int lineHeight = font.getHeight();
		int maxLines = cell[6] >= lineHeight ? cell[6] / lineHeight : 1;
		Graphics old = Platform.graphics;
		if (g != old) {
			Platform.setGraphics(g);
		}
		Font oldFont = Platform.getFont();
		int oldColor = Platform.getColor();
		Platform.setFont(font);
		Platform.setColor(cellTextColor(cell));
		int y = cell[3];
		int line = 0;
		int start = 0;
		int length = text.length();
		while (start < length && line < maxLines) {
			int end = start;
			int lastBreak = -1;
			// takes words while they fit; a word longer than the width is cut at the width
			while (end < length && text.charAt(end) != '\n') {
				if (text.charAt(end) == ' ') {
					lastBreak = end;
				}
				if (font.substringWidth(text, start, end - start + 1) > width && end > start) {
					break;
				}
				end++;
			}
			if (end < length && text.charAt(end) != '\n' && lastBreak > start) {
				end = lastBreak;
			}
			Platform.drawString(text.substring(start, end), cell[2] + (width >> 1), y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight;
			line++;
			start = end;
			while (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
				start++;
			}
		}
		Platform.setColor(oldColor);
		Platform.setFont(oldFont);
		if (g != old && old != null) {
			Platform.setGraphics(old);
		}
	}
// member drawIcon: callers KungfuFishGame.java:815 KungfuFishGame.java:866
// Kind 4 cells (MapController.drawLayer: "kind 4 to the plain draw"): the cell's sprite frame, or
// the current frame of its animation, at the cell's position moved by (dx, dy).
	public static void drawIcon(Graphics g, int layout, int element, int dx, int dy) {
		short[] cell = layouts[layout][element];
		if (cell[5] < 0 || cell[5] >= sprites.length) {
			return;
		}
		Drawable sp = sprites[cell[5]];
		if (sp == null) {
			return;
		}
		if (cell[6] >= 0) {
			sp.draw(g, cell[6], cell[7] % sp.getFrameCount(cell[6]), cell[2] + dx, cell[3] + dy, 0);
		} else if (cell[7] >= 0) {
			sp.paintFrame(g, cell[7], cell[2] + dx, cell[3] + dy, 0);
		}
	}
// member drawMapCell: callers KungfuFishGame.java:302 KungfuFishGame.java:310 KungfuFishGame.java:312 (+16 more)
// One element of a layout, as its kind draws it, on the frame's Graphics.
	public static void drawMapCell(int layout, int element) {
		drawElement(Platform.graphics, layout, element, false);
	}
// member drawButtonRange: callers KungfuFishGame.java:955 KungfuFishGame.java:964 KungfuFishGame.java:965 KungfuFishGame.java:1008 KungfuFishGame.java:2022 KungfuFishGame.java:2036 GameScreen.java:1775
// Elements first..last of a layout; with highlight set, the button whose element is `selected`
// (the chosen entry of the list, IceAgeCanvas.items[selectedIndex]) is drawn selected. The copies:
// GameState.drawButtonRange, GameUi drawDialogFrame(g, 56, 0, 5, lastChoice, true) (GameScreen's
// drawPanel, pointed here).
	public static void drawButtonRange(Graphics g, int layout, int first, int last, int selected, boolean highlight) {
		for (int i = first; i <= last && i < layouts[layout].length; i++) {
			drawElement(g, layout, i, highlight && i == selected);
		}
	}

	private static void drawElement(Graphics g, int layout, int element, boolean selected) {
		short[] cell = layouts[layout][element];
		if (cell == null) {
			return;
		}
		switch (cell[0]) {
			case 1:
				LoadManager.drawCell(g, layout, element, selected, false, 0, 0);
				break;
			case 2:
				GameController.drawSprite(g, layout, element, false, 0, 0);
				break;
			case 3:
				// field 13 is the text's shown flag (GameController.toggleTileFlag sets 1 / 0)
				if (cell[13] != 0) {
					drawText(g, null, layout, element, 0, 0);
				}
				break;
			case 4:
				drawIcon(g, layout, element, 0, 0);
				break;
			default:
				break;
		}
	}

	private static void drawCellText(Graphics g, String text, int layout, int element, int dx, int dy, int color) {
		short[] cell = layouts[layout][element];
		if (text == null) {
			if (cell[11] < 0) {
				return;
			}
			text = getText(cell[11]);
		}
		if (text == null || text.length() == 0) {
			return;
		}
		Font font = cellFont(cell);
		// LoadManager.drawText paints on Platform.graphics
		Graphics old = Platform.graphics;
		if (g != old) {
			Platform.setGraphics(g);
		}
		LoadManager.drawText(text, cell[2] + dx, cell[3] + dy, color, font.getStyle(), font.getSize(), layout, element, (short) 0);
		if (g != old && old != null) {
			Platform.setGraphics(old);
		}
	}

	/** The font of a text cell: field 7, 3 large, 2 bold, 1 small, otherwise normal. */
	private static Font cellFont(short[] cell) {
		switch (cell[7]) {
			case 3:
				return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			case 2:
				return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			case 1:
				return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			default:
				return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
	}

	/** The colour of a text cell: field 8, 2 the highlighted (chosen) row, otherwise white. */
	private static int cellTextColor(short[] cell) {
		return cell[8] == 2 ? 0xFFCC00 : 0xFFFFFF;
	}
// member showPopup: callers KungfuFishGame.java:460 (showPopup(3402, 1, 3, 50, 40): "popup 3402 is shown and the menu closes")
// Opens a custom event card: GameController3.updateEventPanel (drawn every frame by GameWorld while
// eventList is set) reads a custom event's eventList as "title text id, speaker, layout, then x and y
// offsets" and hands them to GameController3.showMissionCard; GameController3.resetSelectionState
// closes it. The non-custom twin is GameController3.setupEventMenu(int[]), whose flags this follows
// (only the first list is kept). The copy GameLoader.drawHint(group, index, action, x, y) draws the same
// card (text 3402 is one of its actions). eventList / customEvent / eventStarted / eventReady:
// gamecontroller3-needs.java.
	public static void showPopup(int titleId, int speaker, int layout, int x, int y) {
		eventReady = true;
		if (eventList == null) {
			customEvent = true;
			eventStarted = true;
			eventList = new int[] {titleId, speaker, layout, x, y};
		}
	}
// member addResource: callers GameScreen.java:4417 GameScreen.java:4425
// GameScreen.payCost: the player lacks `amount` of a currency (stat 3 -> true, stat 2 -> false, the
// `coin` flag of openShop) and hasFlagAmount is set: the shop opens on that currency with the
// shortfall noted. ShopMenu shows pendingAmount ("{%0}" of text 3439 / 3438) while balanceInCoins
// matches the selected currency, keeps that currency when it has no tiers only while pendingAmount
// is 0, and clears pendingAmount when the shop closes (resetState); nothing else sets them. The
// copies: GameUi GameState.openShopForAmount(false, false, lack) / (true, false, lack) at the same
// place, GameEngine GameScreen.buyItem, GameSession GameScreen.openStoreFor. balanceInCoins,
// pendingAmount: save-shop-needs.java; openShop: save-shop-needs.java (still to write there).
	public static void addResource(boolean coin, boolean fromDialog, int amount) {
		balanceInCoins = coin;
		pendingAmount = amount;
		openShop(coin, fromDialog);
	}
// ----- members of IceAgeCanvas my files use that another fragment declares (or that belong to another
// file's helper); my callers, for the merge. Types as my files use them. -----
// member cellWidth: callers GameController3.java:13 GameController3.java:235 GameController3.java:746
// Board cell size (sprite 18 frame 42 rect); cells overlap by 3 px.
	public static int cellWidth = 0;
// member cellHeight: callers GameController3.java:14 GameController3.java:236 GameController3.java:369 GameController3.java:377 GameController3.java:746 GameController3.java:1694 GameController3.java:1696
	public static int cellHeight = 0;
// member listHeight: callers GameController3.java:230 GameController3.java:233 GameController3.java:377
// Layout 22 element 0 fields 5 (height) and 6 (view height), field 3 the list top.
	public static int listHeight = 0;
// member listViewHeight: callers GameController3.java:231 GameController3.java:1694 GameController3.java:1696
	public static int listViewHeight = 0;
// member listBounds: callers GameController3.java:232 GameController3.java:233
// Top and bottom of the board list (written in place, never allocated by the code).
	public static int[] listBounds = new int[2];
// member collectionMapHeight: callers GameController3.java:237 GameController3.java:239 GameController3.java:1701
// Height of the collection map view (layout 24 element 2 field 5). Not GameController's camera mapHeight.
	public static int collectionMapHeight = 0;
// member mapBounds: callers GameController3.java:238 GameController3.java:239
// Top and bottom of the collection map view (written in place).
	public static int[] mapBounds = new int[2];
// member tileSize: callers GameController3.java:241 GameController3.java:795 GameController3.java:1701
// Width of a collection tile (layout 24 element 0 rect).
	public static int tileSize = 0;
// member slotWidth: callers GameController3.java:243 GameController3.java:437
// Width of a tier slot (layout 25 element 0 rect).
	public static int slotWidth = 0;
// member rowSpacing: callers GameController3.java:415 GameController3.java:1510 GameController3.java:2258 GameController3.java:2438
// Streak strip: a fifth of scrollLimit (layout 34 element 1 field 5).
	public static int rowSpacing = 0;
// member scrollLimit: callers GameController3.java:1378 GameController3.java:1452 GameController3.java:2255 GameController3.java:2258
	public static int scrollLimit = 0;
// member unitHeight: callers GameController3.java:511 GameController3.java:558
// Height in px of a village unit, used to place the tutorial popup above it. No built file sets it (the copies: GameState.tileHeight, also never set).
	public static int unitHeight = 0;
// --- item board and collection map: scrolling, focus and cursor ---
// member tabScrollY: callers GameController3.java:14 GameController3.java:369 GameController3.java:746 GameController3.java:764 GameController3.java:773 GameController3.java:1892 GameController3.java:1894 GameController3.java:1895 (+2 more)
// Vertical scroll of the grid list, 0 at the top, down to scrollMin. MapController says the same (was cJ).
	public static int tabScrollY = 0;
// member scrollMin: callers GameController3.java:387 GameController3.java:388 GameController3.java:1692 GameController3.java:1694 GameController3.java:1696 GameController3.java:1701 GameController3.java:1705 GameController3.java:1706 (+2 more)
// The most negative tabScrollY (last row in view). MapController says the same (was cK).
	public static int scrollMin = 0;
// member scrollVelocity: callers GameController3.java:1882 GameController3.java:1888 GameController3.java:1891 GameController3.java:1892 GameController3.java:1902 GameController3.java:1905
// Pointer drag step of the list (pointerY - lastPointerY). GameController2 says the same; MapController says shopScrollVelocity (was cx; names.tsv Globals.scrollVelocity = IceAgeCanvas.cx): one name is enough.
	public static int scrollVelocity = 0;
// member listDragging: callers GameController3.java:1877 GameController3.java:1883 GameController3.java:1886 GameController3.java:1891
// A drag that began inside the list. MapController says the same (was cu).
	public static boolean listDragging = false;
// member listPressed: callers GameController3.java:1875 GameController3.java:1877
// The pointer is inside layout 22 element 0. MapController says the same (was ct).
	public static boolean listPressed = false;
// member dragging: callers GameController3.java:591
// Also GameController2.
	public static boolean dragging = false;
// member hoverCell: callers GameController3.java:57 GameController3.java:59 GameController3.java:66
// Board row to highlight for the next text draw: -1 none, -2 focus elsewhere. MapController says the same (was cp).
	public static int hoverCell = -1;
// member focusMode: callers GameController3.java:26 GameController3.java:48 GameController3.java:56 GameController3.java:754 GameController3.java:772 GameController3.java:778 GameController3.java:789 GameController3.java:793 (+13 more)
// 0 tabs, 1 the list (collections / board grid), 2 the tier row. MapController says the same (was cq).
	public static int focusMode = 0;
// member viewMode: callers GameController3.java:363 GameController3.java:744 GameController3.java:762 GameController3.java:774 GameController3.java:786 GameController3.java:1319 GameController3.java:1334 GameController3.java:1336 (+10 more)
// 0 the item board, 1 the collection map.
	public static int viewMode = 0;
// member visibleStart: callers GameController3.java:369 GameController3.java:370 GameController3.java:371 GameController3.java:378 GameController3.java:765
// First and last board cells in view (updateScrollLimits); extraRows more rows are kept.
	public static int visibleStart = 0;
// member visibleEnd: callers GameController3.java:378 GameController3.java:379 GameController3.java:380
	public static int visibleEnd = 0;
// member extraRows: callers GameController3.java:365 GameController3.java:377
	public static int extraRows = 0;
// member stockCount: callers GameController3.java:379 GameController3.java:380 GameController3.java:776 GameController3.java:1322 GameController3.java:1686 GameController3.java:1687 GameController3.java:1691 GameController3.java:2083
// Live rows at the head of dataRows (updateBoardBounds). Not ShopMenu's itemCount (the open list's length).
	public static int stockCount = 0;
// member pendingSelection: callers GameController3.java:590 GameController3.java:777 GameController3.java:781 GameController3.java:782 GameController3.java:785 GameController3.java:1320 GameController3.java:1324 GameController3.java:1325 (+1 more)
// Board cell to focus when the board opens; -1 none. MapController says the same.
	public static int pendingSelection = -1;
// member targetView: callers GameController3.java:743 GameController3.java:744 GameController3.java:2311 GameController3.java:2443
// View and cell the tutorial arrow points at; -1 none.
	public static int targetView = -1;
// member targetIndex: callers GameController3.java:743 GameController3.java:744 GameController3.java:746 GameController3.java:2312 GameController3.java:2444
	public static int targetIndex = -1;
// member altTab: callers GameController3.java:775 GameController3.java:1321 GameController3.java:2066 GameController3.java:2067
// Second tab of the board (MapController.executeAction(21, 9 / 7, 9)).
	public static boolean altTab = false;
// member infoOpen: callers GameController3.java:754 GameController3.java:771 GameController3.java:1916 GameController3.java:2038 GameController3.java:2045 GameController3.java:2049 GameController3.java:2562
	public static boolean infoOpen = false;
// member openMode: callers GameController3.java:788
// How the collection map was opened: 2 returns to lastMapIndex. No built file sets it yet.
	public static int openMode = 0;
// member mapScroll: callers GameController3.java:763 GameController3.java:792 GameController3.java:795 GameController3.java:797
// Collection map scroll in px, turned into a tile index on open.
	public static int mapScroll = 0;
// member lastMapIndex: callers GameController3.java:790 GameController3.java:1911
	public static int lastMapIndex = 0;
// member lastMenuCursor: callers GameController3.java:791 GameController3.java:796 GameController3.java:800 GameController3.java:2076 GameController3.java:2582 GameController3.java:2583
// selectedIndex when the tier row was last built.
	public static int lastMenuCursor = 0;
// member gridCursorMax: callers GameController3.java:2589
// Tier row: up returns to the collection list while gridCursor < gridCursorMax. No built file sets it (left open: the copies have no such field).
	public static int gridCursorMax = 0;
// member menuFlags: callers GameController3.java:1562 GameController3.java:1564 GameController3.java:1565 GameController3.java:1567 GameController3.java:1570 GameController3.java:1571 GameController3.java:1573 GameController3.java:1575 (+15 more)
// Which elements of the slot panel show (GameController3 allocates 15 each time).
	public static boolean[] menuFlags = null;
// member selectedPanel: callers GameController3.java:442 GameController3.java:1331 GameController3.java:1463 GameController3.java:1542 GameController3.java:1796
// Element under the key cursor, -1 none (GameController3.handleKeyInput).
	public static int selectedPanel = -1;
// member selectedElement: callers GameController3.java:443 GameController3.java:1332 GameController3.java:1464 GameController3.java:1543 GameController3.java:1797
	public static int selectedElement = -1;
// member selectedArg: callers GameController3.java:444 GameController3.java:1333 GameController3.java:1544 GameController3.java:1798
	public static int selectedArg = -1;
// member actorAlpha: callers GameController3.java:33 GameController3.java:35 GameController3.java:37 GameController3.java:41
// Fade of the next board icon in percent; MapController.setCursorTarget lowers it. MapController says the same (was cy).
	public static int actorAlpha = 100;
// member buttonFrame: callers GameController3.java:40
// Icon frame of the next kind-2 element, -1 none (drawSprite's last argument). MapController says the same (was cB).
	public static int buttonFrame = -1;
// member needsClear: callers GameController3.java:458 GameController3.java:530 GameController3.java:1635 GameController3.java:1636 GameController3.java:1647 GameController3.java:1656
// Dim the screen once before the next popup (flushRenderState).
	public static boolean needsClear = false;
// member redrawRequested: callers GameController3.java:1643
// Also GameWorld.
	public static boolean redrawRequested = false;
// --- collections (19 rows) and slot states ---
// member collections: callers GameController3.java:268 GameController3.java:272 GameController3.java:276 GameController3.java:280 GameController3.java:658 GameController3.java:683 GameController3.java:909 GameController3.java:912 (+13 more)
// Collection table, 19 rows: columns 0..3 item ids of the tiers, 5 and 6 amounts, 7 and 9 text ids. Data: no built file loads it yet (left open; the copies: GameState.collectionData, never loaded either).
	public static int[][] collections = null;
// member slotStates: callers GameController3.java:680 GameController3.java:682 GameController3.java:684 GameController3.java:688 GameController3.java:690 GameController3.java:691 GameController3.java:693 GameController3.java:694 (+19 more)
// Per collection, per column, the stored state (GameScreen.sameValue form); GameController3.resetBoardGrid allocates it anew.
	public static int[][] slotStates = new int[19][13];
// member collectionStartTimes: callers GameController3.java:704 GameController3.java:706
// Start time in s of each collection (written per row, never allocated by the code).
	public static int[] collectionStartTimes = new int[19];
// member collectionCompleted: callers GameController3.java:712 GameController3.java:724
	public static boolean collectionCompleted = false;
// member completedCollection: callers GameController3.java:725 GameController3.java:736 GameController3.java:1172 GameController3.java:1175 GameController3.java:1178 GameController3.java:1181 GameController3.java:1440 GameController3.java:2201 (+3 more)
	public static int completedCollection = -1;
// member collectionBannerPending: callers GameController3.java:2303
// No built file sets it yet.
	public static boolean collectionBannerPending = false;
// member missionGoals: callers GameController3.java:1147 GameController3.java:1150 GameController3.java:1153 GameController3.java:1156 GameController3.java:1159 GameController3.java:1162
// The two reward slots of the current goal (amount, kind 3 = coins). MapController says the same (was kX). No built file fills it yet.
	public static int[][] missionGoals = null;
// member unlockMissions: callers GameController3.java:1196 GameController3.java:1203 GameController3.java:1210 GameController3.java:1239 GameController3.java:1246
// Unlock banner rows: 0 a number, 1 and 4 text ids. Data: no built file loads it yet.
	public static int[][] unlockMissions = null;
// member categoryNames: callers GameController3.java:887
// Text id of each shop tab's name. Data: no built file loads it yet.
	public static int[] categoryNames = null;
// --- banner ---
// member bannerIndex: callers GameController3.java:736 GameController3.java:1196 GameController3.java:1201 GameController3.java:1203 GameController3.java:1208 GameController3.java:1210 GameController3.java:1249 GameController3.java:1786 (+4 more)
	public static int bannerIndex = -1;
// member bannerY: callers GameController3.java:737 GameController3.java:1250 GameController3.java:1787 GameController3.java:2183 GameController3.java:2185 GameController3.java:2460 GameController3.java:2461 GameController3.java:2466 (+1 more)
// -550 is the hidden position; it slides by 40 px a frame.
	public static int bannerY = -550;
// member bannerTime: callers GameController3.java:738 GameController3.java:1251 GameController3.java:1788 GameController3.java:2462 GameController3.java:2463
	public static int bannerTime = 0;
// member bannerVisible: callers GameController3.java:734 GameController3.java:1247 GameController3.java:1784 GameController3.java:2176 GameController3.java:2179 GameController3.java:2449 GameController3.java:2452
	public static boolean bannerVisible = false;
// member bannerShowing: callers GameController3.java:735 GameController3.java:1248 GameController3.java:1785 GameController3.java:2459 GameController3.java:2464
	public static boolean bannerShowing = false;
// member bannerIsCollection: callers GameController3.java:739 GameController3.java:1190 GameController3.java:1200 GameController3.java:1207 GameController3.java:1252 GameController3.java:2174 GameController3.java:2448
	public static boolean bannerIsCollection = false;
// member bannerSoundPending: callers GameController3.java:1783 GameController3.java:2185 GameController3.java:2187
	public static boolean bannerSoundPending = false;
// --- login streak ---
// member loginStreak: callers GameController3.java:85 GameController3.java:92 GameController3.java:97 GameController3.java:328 GameController3.java:333 GameController3.java:641 GameController3.java:949 GameController3.java:950 (+14 more)
	public static int loginStreak = 0;
// member savedStreak: callers GameController3.java:85 GameController3.java:2319
	public static int savedStreak = 0;
// member currentDay: callers GameController3.java:84 GameController3.java:89 GameController3.java:90 GameController3.java:2320
// Days of Unix time (s / 86400).
	public static int currentDay = 0;
// member savedDay: callers GameController3.java:89 GameController3.java:90 GameController3.java:91 GameController3.java:2320
	public static int savedDay = 0;
// member lastRewardDay: callers GameController3.java:83 GameController3.java:1966
	public static int lastRewardDay = 0;
// member dailyPending: callers GameController3.java:100 GameController3.java:1657
	public static boolean dailyPending = false;
// member streakBroken: callers GameController3.java:94 GameController3.java:598 GameController3.java:638 GameController3.java:949 GameController3.java:1457 GameController3.java:1545 GameController3.java:1770
	public static boolean streakBroken = false;
// member streakRewinding: callers GameController3.java:1451 GameController3.java:1455
	public static boolean streakRewinding = false;
// member streakShown: callers GameController3.java:1366 GameController3.java:1370 GameController3.java:1377 GameController3.java:1381 GameController3.java:2321
	public static boolean streakShown = false;
// member streakStartTime: callers GameController3.java:1377 GameController3.java:1654
	public static int streakStartTime = 0;
// member dayScrollX: callers GameController3.java:415 GameController3.java:618 GameController3.java:628 GameController3.java:1378 GameController3.java:1379 GameController3.java:1452 GameController3.java:1453 GameController3.java:1510 (+2 more)
// Scroll of the streak strip (not KungfuFishGame's scrollOffset).
	public static int dayScrollX = 0;
// member rowState: callers GameController3.java:957 GameController3.java:959 GameController3.java:961 GameController3.java:1738 GameController3.java:1745 GameController3.java:1747 GameController3.java:1749 GameController3.java:1756 (+6 more)
// State of the streak row: -1 reset, 0..2 as drawn.
	public static int rowState = 0;
// member scoreTable: callers GameController3.java:322 GameController3.java:328 GameController3.java:342 GameController3.java:345 GameController3.java:346
// Daily score by level (row level - 1, up to 50) and streak (column, up to 60): pack "/8" array 4, which
// ShopMenu.loadArrayById(4, 2) and the load's array step read (they called it dataArray4);
// computeDailyScore drops it after each use.
	public static int[][] scoreTable = null;
// --- tutorial stages ---
// member stageIndex: callers GameController3.java:1226 GameController3.java:1522
	public static int stageIndex = 0;
// member stepIndex: callers GameController3.java:222 GameController3.java:431 GameController3.java:1617
	public static int stepIndex = 0;
// member tutorialDone: callers GameController3.java:209
	public static boolean tutorialDone = false;
// member tutorialRunning: callers GameController3.java:1967 GameController3.java:2133
// The guide runs (GameController3.isPaused); saved as the option record's flag at byte 8 (VillageSave.loadOptionRecord
// reads it back; it was held there a second time as pausedOption).
	public static boolean tutorialRunning = false;
// member tutorialTargets: callers GameController3.java:147 GameController3.java:168 GameController3.java:493 GameController3.java:501 GameController3.java:564
// Item ids the tutorial points at ([0][0]). Data: no built file loads it yet.
	public static short[][] tutorialTargets = null;
// member buildTargets: callers GameController3.java:541
// Actor ids of the tutorial build targets ([0][0]). Data: no built file loads it yet.
	public static int[][] buildTargets = null;
// member tutorialStartTime: callers GameController3.java:177 GameController3.java:185 GameController3.java:186
// No built file sets it yet.
	public static int tutorialStartTime = 0;
// member tutorialTime: callers GameController3.java:182 GameController3.java:186
	public static int tutorialTime = 0;
// member arrowSprite: callers GameController3.java:1294 GameController3.java:1295 GameController3.java:1296 GameController3.java:1301 GameController3.java:1304 GameController3.java:1307 GameController3.java:1310 GameController3.java:1313 (+3 more)
// The tutorial arrow (sprite 136), made on first use.
	public static Sprite arrowSprite = null;
// member arrowShown: callers GameController3.java:498 GameController3.java:512 GameController3.java:514 GameController3.java:537 GameController3.java:540 GameController3.java:544 GameController3.java:561 GameController3.java:575 (+1 more)
	public static boolean arrowShown = false;
// member arrowOffsetX: callers GameController3.java:545
	public static int arrowOffsetX = 0;
// member arrowOffsetY: callers GameController3.java:546
	public static int arrowOffsetY = 0;
// member restricted: callers GameController3.java:450
// No built file sets it yet.
	public static boolean restricted = false;
// member jackpotEnabled: callers GameController3.java:1123
// No built file sets it yet.
	public static boolean jackpotEnabled = false;
// member showCredits: callers GameController3.java:2397
// No built file sets it yet.
	public static boolean showCredits = false;
// member loadState: callers GameController3.java:2371
// No built file sets it yet.
	public static int loadState = 0;
// member debugMissionId: callers GameController3.java:1218
// No built file sets it yet.
	public static int debugMissionId = 0;
// member pendingFlag: callers GameController3.java:311 GameController3.java:312
// No built file sets it true yet (the copies: GameState.skipNextCheck).
	public static boolean pendingFlag = false;
// --- event dialogs (hints) ---
// member eventList: callers GameController3.java:460 GameController3.java:469 GameController3.java:482 GameController3.java:504 GameController3.java:550 GameController3.java:811 GameController3.java:835 GameController3.java:836 (+13 more)
// The hint being shown: [1] speaker, [2] layout, or rows of eventTable by step.
	public static int[] eventList = null;
// member eventTable: callers GameController3.java:841 GameController3.java:842 GameController3.java:843 GameController3.java:2148 GameController3.java:2153
// Hint rows: 0 speaker, 1 frame, 2 layout, 3 mission id. Data: no built file loads it yet.
	public static int[][] eventTable = null;
// member eventSpeaker: callers GameController3.java:836 GameController3.java:841 GameController3.java:848 GameController3.java:849
	public static int eventSpeaker = 0;
// member eventLayout: callers GameController3.java:837 GameController3.java:842 GameController3.java:849
	public static int eventLayout = 0;
// member eventTitle: callers GameController3.java:2342 GameController3.java:2343
	public static int eventTitle = -1;
// member eventStarted: callers GameController3.java:1353 GameController3.java:1417 GameController3.java:2371
// Also GameController2.
	public static boolean eventStarted = false;
// member eventReady: callers GameController3.java:1356 GameController3.java:1415 GameController3.java:1667
	public static boolean eventReady = false;
// member eventMultiPage: callers GameController3.java:1357 GameController3.java:1424
	public static boolean eventMultiPage = false;
// member eventSoundPending: callers GameController3.java:1358 GameController3.java:1429 GameController3.java:1431
	public static boolean eventSoundPending = false;
// member customEvent: callers GameController3.java:834 GameController3.java:852 GameController3.java:1348 GameController3.java:1355 GameController3.java:1414 GameController3.java:2371
	public static boolean customEvent = false;
// member hintActive: callers GameController3.java:865 GameController3.java:2371
// Also GameController2.
	public static boolean hintActive = false;
// member inputLocked: callers GameController3.java:149
// Also GameController2, GameWorld.
	public static boolean inputLocked = false;
// member hintElements: callers GameController3.java:2348 GameController3.java:2350 GameController3.java:2365 GameController3.java:2366 GameController3.java:2367 GameController3.java:2368 GameController3.java:2369 GameController3.java:2370 (+2 more)
// Hint dialog tables by message layout (msgId 1..): element ids per part (0 speaker, 1 box, 2..4 text, 5 arrow), speaker and box frames, arrow offsets. Data: no built file holds them (left open).
	public static int[][] hintElements = null;
// member hintSpeakerFrames: callers GameController3.java:848 GameController3.java:2365 GameController3.java:2366
	public static int[][] hintSpeakerFrames = null;
// member hintBoxFrames: callers GameController3.java:2368 GameController3.java:2369
	public static int[][] hintBoxFrames = null;
// member hintArrowX: callers GameController3.java:2352 GameController3.java:2356 GameController3.java:2361
	public static int[][] hintArrowX = null;
// member hintArrowY: callers GameController3.java:2353 GameController3.java:2357 GameController3.java:2362
	public static int[][] hintArrowY = null;
// --- sound channels (GameController3.chooseSlot / sendRequest / scheduleTrigger) ---
// member channelSound: callers GameController3.java:1977 GameController3.java:1989 GameController3.java:1995 GameController3.java:2001 GameController3.java:2008 GameController3.java:2014 GameController3.java:2017 GameController3.java:2123 (+3 more)
// The track on each channel (the player has one), -1 none.
	public static int[] channelSound = {-1};
// member channelFrame: callers GameController3.java:2021 GameController3.java:2124
	public static int[] channelFrame = new int[1];
// member channelTime: callers GameController3.java:1979 GameController3.java:1997 GameController3.java:2125
	public static long[] channelTime = new long[1];
// member currentSound: callers GameController3.java:1425 GameController3.java:1426 GameController3.java:2237
	public static int currentSound = -1;
// member lastSoundTime: callers GameController3.java:2247
	public static long lastSoundTime = 0L;
// member lastSoundFrame: callers GameController3.java:2248
	public static int lastSoundFrame = 0;
// member soundBank: callers GameController3.java:1393 GameController3.java:2617 GameController3.java:2666
// First sound slot of the current bank of tracks (GameController3.getSoundIndex / mapSound).
	public static int soundBank = 0;
// member soundReady: callers GameController3.java:1388 GameController3.java:2262 GameController3.java:2655 GameController3.java:2662
// Also GameController2 (sets it).
	public static boolean soundReady = false;
// member volumeLevel: callers GameController3.java:2380
// The volume setting in percent; applyVolume copies it to GameCanvas.volume and the player.
	public static int volumeLevel = 100;
// --- name entry (GameController3.handleNameInput) ---
// member nameInput: callers GameController3.java:108 GameController3.java:988 GameController3.java:990 GameController3.java:1816 GameController3.java:1835 GameController3.java:1839 GameController3.java:1840 GameController3.java:1842 (+2 more)
// MapController says the same (was eh).
	public static String nameInput = "";
// member defaultName: callers GameController3.java:108 GameController3.java:2193
// GameController3 sets it to the default name.
	public static String defaultName = "";
// member charIndex: callers GameController3.java:109 GameController3.java:1841 GameController3.java:1842 GameController3.java:1848 GameController3.java:1850 GameController3.java:1853
	public static int charIndex = 0;
// member lastKey: callers GameController3.java:110 GameController3.java:1866 GameController3.java:1868
	public static int lastKey = -1;
// member lastKeyTime: callers GameController3.java:1834 GameController3.java:1867
// Hides GameCanvas's private lastKeyTime (multitap), which GameController3 cannot read.
	public static long lastKeyTime = 0L;
// member blinkCounter: callers GameController3.java:107 GameController3.java:1799 GameController3.java:1801
	public static int blinkCounter = 0;
// member cursorBlink: callers GameController3.java:987 GameController3.java:1802 GameController3.java:1804
	public static boolean cursorBlink = false;
// member capsLock: callers GameController3.java:1021 GameController3.java:1842 GameController3.java:1853
// Letters in upper case (MapController.executeAction(42, 16) toggles it). MapController says the same.
	public static boolean capsLock = true;
// member altKeyboard: callers GameController3.java:1840 GameController3.java:1844
// Keys give their symbol (MapController.executeAction(42, 70) toggles it). MapController says the same.
	public static boolean altKeyboard = false;
// member keyCodes: callers GameController3.java:1826 GameController3.java:1827 GameController3.java:1847
// The game keys of the letter keys A..Z (33..58, as ShopMenu.initKeyMap binds them) and of 0 (6). Space (59) and delete (61) are handled apart (MapController.executeAction(42, 14 / 10)).
	public static int[] keyCodes = {33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 6};
// member keyChars: callers GameController3.java:1842 GameController3.java:1853
// Per key of keyCodes: the letter, and the symbol the BlackBerry QWERTY keyboard has on the same key (used with altKeyboard); the 0 key has only "0" (the last key, which altKeyboard leaves on its first character). Guess: no built file or copy holds this table.
	public static String[][] keyChars = {{"A", "*"}, {"B", "!"}, {"C", "9"}, {"D", "5"}, {"E", "2"}, {"F", "6"}, {"G", "/"}, {"H", ":"}, {"I", "-"}, {"J", ";"}, {"K", "'"}, {"L", "\""}, {"M", "."}, {"N", ","}, {"O", "+"}, {"P", "@"}, {"Q", "#"}, {"R", "3"}, {"S", "4"}, {"T", "("}, {"U", "_"}, {"V", "?"}, {"W", "1"}, {"X", "8"}, {"Y", ")"}, {"Z", "7"}, {"0"}};
// member language: callers GameController3.java:422 GameController3.java:970 GameController3.java:1069 GameController3.java:1074
// Also LoadManager (language == 17 reads right to left).
	public static int language = 0;
// --- methods ---
// member isInsidePanel: callers GameController3.java:1875
// The pointer is inside the element's rect (LoadManager.getRect: cell fields 2, 3, 5, 6) moved by (dx, dy). Also MapController (was a short name). The copies: GameState.isPointerInPanel(20, 0, 0, 0).
	public static boolean isInsidePanel(int layout, int element, int dx, int dy) {
		LoadManager.getRect(tempRect, layout, element);
		return Platform.isPointerInRect(tempRect[0] + dx, tempRect[1] + dy, tempRect[2] - tempRect[0], tempRect[3] - tempRect[1]);
	}
// member getItemCategory: callers GameController3.java:149
// also used by: MapController.java (was IceAgeCanvas.s). The type of an item id, which is also the shop tab that
// lists it (MapController.findItemSlot: 1 the first list, 2..5 the tab ranges): id / 1000, -1 for no item.
// Body from the copies (MenuScreens.getItemType; GameScreenController calls it GameState.getItemType).
	public static int getItemCategory(int id) {
		if (id < 0) {
			return -1;
		}
		return id / 1000;
	}
// --- needed, but no built file nor copy shows what they do (left open; no body written) ---
// member activeElement: callers MissionController.java:1094 MissionController.java:1162 MissionController.java:2190 MissionController.java:3410
// Element of activeLayout that the guided turn points at; -1 none.
	public static int activeElement = -1;
// member activeLayout: callers MissionController.java:1093 MissionController.java:1161 MissionController.java:2189 MissionController.java:3409
// Layout (52 the mission panel) whose element the guided turn points at; -1 none. (MC said activeLayer; renamed: GameController's IceAgeCanvas.activeLayer is the Font in use.)
	public static int activeLayout = -1;
// member activeSlot: callers MissionController.java:1095 MissionController.java:1163 MissionController.java:2191 MissionController.java:3411
// Mission button (list entry) chosen when the guided turn started; -1 none.
	public static int activeSlot = -1;
// member altTexts: callers MissionController.java:961 MissionController.java:967 MissionController.java:2239 MissionController.java:2290
// Set: the option screens use their alternate texts.
	public static boolean altTexts = false;
// member argValue: callers MissionController.java:1220
// Replaces "{%0}" in text 165, the result screen header (MissionController.initOptionLayout).
	public static String argValue = "";
// member basicInfoFlinging: callers MissionController.java:1685 MissionController.java:1728 MissionController.java:1733 MissionController.java:1738 MissionController.java:1744 MissionController.java:2739
// Fling after a drag of the basic info panel (screen 8) still running.
	public static boolean basicInfoFlinging = false;
// member basicInfoHeight: callers MissionController.java:1649 MissionController.java:1742 MissionController.java:2731 MissionController.java:2734 MissionController.java:3113
// Content height of the basic info panel: top + height of layout 55 element 5.
	public static int basicInfoHeight = 0;
// member basicInfoRange: callers MissionController.java:2325 MissionController.java:2734
// Lowest scroll of the basic info panel (negative); initScrollBounds sets it before use (divisor).
	public static int basicInfoRange = 0;
// member basicInfoScrollY: callers MissionController.java:1647 MissionController.java:1648 MissionController.java:1649 MissionController.java:1651 MissionController.java:1669 MissionController.java:1683 MissionController.java:1684 MissionController.java:1729 (+10 more)
// Scroll of the basic info panel, 0 down to basicInfoRange.
	public static int basicInfoScrollY = 0;
// member basicInfoSpeed: callers MissionController.java:1684 MissionController.java:1731 MissionController.java:1736
	public static int basicInfoSpeed = 0;
// member basicInfoTargetY: callers MissionController.java:1683 MissionController.java:1684 MissionController.java:1730 MissionController.java:1732 MissionController.java:1737 MissionController.java:2738
	public static int basicInfoTargetY = 0;
// member bonusValue: callers MissionController.java:1949
// Value given to VillageSave.setLevelStat for the bonus objective kind (MissionController.tryApplyAction).
	public static int bonusValue = 0;
// member busyStage: callers MissionController.java:2443 MissionController.java:2492 MissionController.java:2503 MissionController.java:2534 MissionController.java:2606
// Stage of the village's busy work during a guided turn; 7 = done (MissionController.checkIntroComplete).
	public static int busyStage = 0;
// member cameraLocked: callers MissionController.java:2575 MissionController.java:2577 MissionController.java:3297
// Set once the camera was centred on the guided turn's target.
	public static boolean cameraLocked = false;
// member cellSub: callers MissionController.java:2128
// Element the cursor of a guided turn points at (MissionController.moveCursorToRect).
	public static int cellSub = -1;
// member clipRect: callers MissionController.java:766 MissionController.java:934 MissionController.java:1649 MissionController.java:1657 MissionController.java:1664 MissionController.java:1742 MissionController.java:1763 MissionController.java:1783 (+10 more)
// x, y, w, h of the scroll panels' view; MissionController.loadLayoutConstants allocates it.
	public static int[] clipRect = null;
// member currentMission: callers MissionController.java:1478 MissionController.java:3051
// Row of taskArray of the mission shown or worked on; -1 none (MissionController.setCurrentMission / getCurrentMissionIndex).
	public static int currentMission = -1;
// member cursorMode: callers MissionController.java:908 MissionController.java:910
// 1 or 2 when the current mission targets decoration row 38 or 30.
	public static int cursorMode = 0;
// member debugFreeze: callers MissionController.java:625 MissionController.java:3214
// Test switch: missions need no free slot and keep their counts.
	public static boolean debugFreeze = false;
// member dialogX: callers MissionController.java:2194
// Position of the mission dialog (MissionController.prepareSlotOption sets 240, 155).
	public static int dialogX = 0;
// member dialogY: callers MissionController.java:2195
	public static int dialogY = 0;
// member exitRequested: callers MissionController.java:2025 MissionController.java:2047
// The quit dialog was confirmed; the game ends after exitTimer passes 1000 ms.
	public static boolean exitRequested = false;
// member exitTimer: callers MissionController.java:2026 MissionController.java:2029
// ms since the quit was confirmed (Platform.frameDelta added per frame).
	public static int exitTimer = 0;
// member extraInfoFlinging: callers MissionController.java:1695 MissionController.java:1769 MissionController.java:1774 MissionController.java:1779 MissionController.java:2745
// As basicInfo*, for the extra info panel (layout 57, screen 10).
	public static boolean extraInfoFlinging = false;
// member extraInfoHeight: callers MissionController.java:1664 MissionController.java:1783 MissionController.java:2733 MissionController.java:2736 MissionController.java:3115
	public static int extraInfoHeight = 0;
// member extraInfoRange: callers MissionController.java:993 MissionController.java:2736
	public static int extraInfoRange = 0;
// member extraInfoScrollY: callers MissionController.java:993 MissionController.java:1662 MissionController.java:1663 MissionController.java:1664 MissionController.java:1665 MissionController.java:1693 MissionController.java:1694 MissionController.java:1770 (+9 more)
	public static int extraInfoScrollY = 0;
// member extraInfoSpeed: callers MissionController.java:1694 MissionController.java:1772 MissionController.java:1777
	public static int extraInfoSpeed = 0;
// member extraInfoTargetY: callers MissionController.java:1693 MissionController.java:1694 MissionController.java:1771 MissionController.java:1773 MissionController.java:1778 MissionController.java:2744
	public static int extraInfoTargetY = 0;
// member foundActor: callers MissionController.java:202 MissionController.java:209 MissionController.java:210 MissionController.java:218 MissionController.java:221 MissionController.java:223 MissionController.java:2541 MissionController.java:2542 (+6 more)
// The actor a mission button or guided turn looks up (ActorLinker.findActor).
	public static VillageObject foundActor = null;
// member groupLocked: callers MissionController.java:137 MissionController.java:296 MissionController.java:298 MissionController.java:313 MissionController.java:378
// Per mission group (mission id / 10000 - 1): set while one mission of the group is open. Size: GUESS, ten groups (ids 10000..109999); nothing in the code allocates it.
	public static boolean[] groupLocked = new boolean[10];
// member hasQueuedAction: callers MissionController.java:2591
// A village action is queued for the guided turn.
	public static boolean hasQueuedAction = false;
// member headerText: callers MissionController.java:492 MissionController.java:1220
// Header of the result screen (text 165 with argValue).
	public static String headerText = "";
// member hoverButton: callers MissionController.java:275 MissionController.java:493 MissionController.java:535 MissionController.java:539 MissionController.java:541 MissionController.java:547 MissionController.java:549 MissionController.java:569 (+22 more)
// Element drawn highlighted on the option screens; -1 none.
	public static int hoverButton = -1;
// member introShown: callers MissionController.java:2624 MissionController.java:2625 MissionController.java:2637
// The intro of mission 3 was shown (MissionController.checkAutoCompleteTail).
	public static boolean introShown = false;
// member keyCode: callers MissionController.java:1317
// Code MissionController.matchesInputEvent stores on a matched input event (24913).
	public static int keyCode = 0;
// member labelHeight: callers MissionController.java:2572
// Height a popup is raised above its target.
	public static int labelHeight = 0;
// member lastEventId: callers MissionController.java:3147
// Last input event matched by a guided turn; -1 none.
	public static int lastEventId = -1;
// member layoutDone: callers MissionController.java:2699 MissionController.java:2721
// MissionController.initLayoutOnce ran.
	public static boolean layoutDone = false;
// member layoutMode: callers MissionController.java:662 MissionController.java:665 MissionController.java:667 MissionController.java:670 MissionController.java:1164 MissionController.java:1165
// Number of buttons of the mission panel (1 or 2; -1 none).
	public static int layoutMode = -1;
// member mapTarget: callers MissionController.java:1416 MissionController.java:1418 MissionController.java:1419 MissionController.java:2378
// x, y of the map point the guided turn highlights; null none.
	public static int[] mapTarget = null;
// member menuX: callers MissionController.java:2461
// Screen position of the open village menu, for the guided turn's popup.
	public static int menuX = 0;
// member menuY: callers MissionController.java:2461
	public static int menuY = 0;
// member missionPaused: callers MissionController.java:858 MissionController.java:1107 MissionController.java:1435 MissionController.java:2399 MissionController.java:2849 MissionController.java:3014 MissionController.java:3242
// Set while the mission screens pause the village (MissionController.startMission).
	public static boolean missionPaused = false;
// member musicBarRect: callers MissionController.java:3089 MissionController.java:3090 MissionController.java:3093 MissionController.java:3094 MissionController.java:3095 MissionController.java:3096 MissionController.java:3439 MissionController.java:3441
// x, y, w, h of the music volume bar; allocated by MissionController.loadLayoutConstants.
	public static int[] musicBarRect = null;
// member musicMax: callers MissionController.java:518 MissionController.java:3369
// Music volume (percent) when music is switched on.
	public static int musicMax = 100;
// member overlayActive: callers MissionController.java:272 MissionController.java:680 MissionController.java:694 MissionController.java:744 MissionController.java:1609 MissionController.java:2035 MissionController.java:2036 MissionController.java:2051 (+1 more)
// The quit confirmation is open over the main menu.
	public static boolean overlayActive = false;
// member pageCount: callers MissionController.java:21 MissionController.java:37 MissionController.java:38 MissionController.java:44 MissionController.java:50 MissionController.java:767 MissionController.java:980 MissionController.java:984 (+4 more)
// Pages of the paged list shown (6, 13 or 5).
	public static int pageCount = 0;
// member pagedInfoFlinging: callers MissionController.java:1690 MissionController.java:1749 MissionController.java:1754 MissionController.java:1759 MissionController.java:2742
// As basicInfo*, for the paged info panel (layout 56, screen 9).
	public static boolean pagedInfoFlinging = false;
// member pagedInfoHeight: callers MissionController.java:1657 MissionController.java:1763 MissionController.java:2732 MissionController.java:2735 MissionController.java:3114
	public static int pagedInfoHeight = 0;
// member pagedInfoRange: callers MissionController.java:837 MissionController.java:2735
	public static int pagedInfoRange = 0;
// member pagedInfoScrollY: callers MissionController.java:809 MissionController.java:812 MissionController.java:814 MissionController.java:819 MissionController.java:823 MissionController.java:828 MissionController.java:837 MissionController.java:1655 (+15 more)
	public static int pagedInfoScrollY = 0;
// member pagedInfoSpeed: callers MissionController.java:1689 MissionController.java:1752 MissionController.java:1757
	public static int pagedInfoSpeed = 0;
// member pagedInfoTargetY: callers MissionController.java:1688 MissionController.java:1689 MissionController.java:1751 MissionController.java:1753 MissionController.java:1758 MissionController.java:2741
	public static int pagedInfoTargetY = 0;
// member pageIndex: callers MissionController.java:591 MissionController.java:770 MissionController.java:774 MissionController.java:777 MissionController.java:778 MissionController.java:780 MissionController.java:790 MissionController.java:792 (+3 more)
// Page shown of the help pages (0..5).
	public static int pageIndex = 0;
// member pageStart: callers MissionController.java:20 MissionController.java:21 MissionController.java:26 MissionController.java:27 MissionController.java:33 MissionController.java:34 MissionController.java:37 MissionController.java:38 (+17 more)
// First element of the visible page (steps of 3). (MC said scrollOffset; KungfuFishGame's IceAgeCanvas.scrollOffset is another, the fishing clock.)
	public static int pageStart = 0;
// member pendingMission: callers MissionController.java:2897 MissionController.java:2909
// Mission row to select once the current screen closes; -1 none.
	public static int pendingMission = -1;
// member pendingTarget: callers MissionController.java:863 MissionController.java:1263 MissionController.java:1267 MissionController.java:1271 MissionController.java:1301 MissionController.java:1333 MissionController.java:3153
// Target id a guided turn waits for; -1 none.
	public static int pendingTarget = -1;
// member popupCount: callers MissionController.java:1015 MissionController.java:2445 MissionController.java:2452 MissionController.java:2457 MissionController.java:2492
// Popups still shown; the guided turn waits for 0.
	public static int popupCount = 0;
// member popupOffsetX: callers MissionController.java:861 MissionController.java:2132 MissionController.java:2169 MissionController.java:3151
// Fixed position of the guided turn's pointer; 0, 0 = next to the element.
	public static int popupOffsetX = 0;
// member popupOffsetY: callers MissionController.java:862 MissionController.java:2132 MissionController.java:2169 MissionController.java:3152
	public static int popupOffsetY = 0;
// member quickAdvance: callers MissionController.java:2433
// Mission 1's guided turn may jump to step 4 while screen 8 is open.
	public static boolean quickAdvance = false;
// member readyFlag: callers MissionController.java:2637
// Third condition (with introShown, bonusClaimed) of MissionController.canAdvanceMission.
	public static boolean readyFlag = false;
// member resultFlinging: callers MissionController.java:1680 MissionController.java:1708 MissionController.java:1713 MissionController.java:1718
// As basicInfo*, for the result text (layout 59, screen 4).
	public static boolean resultFlinging = false;
// member resultHeight: callers MissionController.java:1218 MissionController.java:1642 MissionController.java:1722 MissionController.java:3116
	public static int resultHeight = 0;
// member resultScrollY: callers MissionController.java:1219 MissionController.java:1635 MissionController.java:1636 MissionController.java:1642 MissionController.java:1643 MissionController.java:1675 MissionController.java:1679 MissionController.java:1709 (+8 more)
	public static int resultScrollY = 0;
// member resultSpeed: callers MissionController.java:1679 MissionController.java:1711 MissionController.java:1716
	public static int resultSpeed = 0;
// member resultTargetY: callers MissionController.java:1675 MissionController.java:1679 MissionController.java:1710 MissionController.java:1712 MissionController.java:1717
	public static int resultTargetY = 0;
// member scaleValue: callers MissionController.java:837 MissionController.java:993 MissionController.java:2325 MissionController.java:3125
// Track length of the scroll bars (scrollbarRect[3]).
	public static int scaleValue = 0;
// member screenId: callers MissionController.java:437 MissionController.java:1110 MissionController.java:1633 MissionController.java:1673 MissionController.java:1706 MissionController.java:2331 MissionController.java:2333 MissionController.java:2660 (+3 more)
// Option / info screen shown by MissionController (2 options, 3, 4 result, 6, 8..10 info); -1 none.
	public static int screenId = -1;
// member scrollbarRect: callers MissionController.java:3117 MissionController.java:3118 MissionController.java:3121 MissionController.java:3122 MissionController.java:3123 MissionController.java:3124 MissionController.java:3125
// x, y, w, h of the scroll bar track; allocated by MissionController.loadLayoutConstants.
	public static int[] scrollbarRect = null;
// member selectedItem: callers MissionController.java:508 MissionController.java:566 MissionController.java:568 MissionController.java:569 MissionController.java:572 MissionController.java:582 MissionController.java:584 MissionController.java:704 (+26 more)
// Entry chosen on the option screens: items[selectedIndex] or the touched element; -1 none.
	public static int selectedItem = -1;
// member sfxBarRect: callers MissionController.java:3081 MissionController.java:3082 MissionController.java:3085 MissionController.java:3086 MissionController.java:3087 MissionController.java:3088 MissionController.java:3432 MissionController.java:3434
// x, y, w, h of the sound volume bar; allocated by MissionController.loadLayoutConstants.
	public static int[] sfxBarRect = null;
// member sfxMax: callers MissionController.java:512 MissionController.java:3356
// Sound volume (percent) when sound is switched on.
	public static int sfxMax = 100;
// member skipRequested: callers MissionController.java:1259
// Skip of the guided turn asked (MissionController.matchesInputEvent).
	public static boolean skipRequested = false;
// member slotEntries: callers MissionController.java:144 MissionController.java:145 MissionController.java:146 MissionController.java:147 MissionController.java:148 MissionController.java:149 MissionController.java:150 MissionController.java:151 (+10 more)
// Rewards of the current mission: {amount, kind} x 3, stored through GameScreen.sameValue; MissionController.setCurrentMission allocates it.
	public static int[][] slotEntries = null;
// member slotPositions: callers MissionController.java:65 MissionController.java:66 MissionController.java:67 MissionController.java:68 MissionController.java:69 MissionController.java:70 MissionController.java:71 MissionController.java:72 (+12 more)
// x, y of the 8 animated icons of the mission screen; MissionController.initSpriteSlots allocates it.
	public static int[][] slotPositions = null;
// member slotSpriteIds: callers MissionController.java:87 MissionController.java:88 MissionController.java:89 MissionController.java:90 MissionController.java:91 MissionController.java:92 MissionController.java:93 MissionController.java:94 (+3 more)
// Animation of each of the 8 icons; allocated by initSpriteSlots.
	public static int[] slotSpriteIds = null;
// member slotSprites: callers MissionController.java:99 MissionController.java:100 MissionController.java:103 MissionController.java:104 MissionController.java:105 MissionController.java:115 MissionController.java:116 MissionController.java:117 (+4 more)
// The 8 icon players; allocated by initSpriteSlots.
	public static Sprite[] slotSprites = null;
// member slotsReady: callers MissionController.java:917 MissionController.java:918
// Per map group: set while still collapsed. The same state as MapController's IceAgeCanvas.cj (MapController.isGroupCollapsed reads it; names.tsv GameState.doneFlags).
	public static boolean[] slotsReady = null;
// member statIndex: callers MissionController.java:1876 MissionController.java:1881
// Value (GameScreen.sameValue form) given to VillageSave.setLevelStat / addLevelValue for objective kind 11.
	public static int statIndex = 0;
// member stepReady: callers MissionController.java:2507 MissionController.java:3148
// The current step of the guided turn has its menu ready.
	public static boolean stepReady = false;
// member stepStartTime: callers MissionController.java:1344 MissionController.java:1349
// GameController3.currentTimeSeconds() when the guided step began; 0 none. (MC said timerStart; GameWorld's IceAgeCanvas.timerStart is the pause timer.)
	public static int stepStartTime = 0;
// member taskStates: callers MissionController.java:131 MissionController.java:163 MissionController.java:287 MissionController.java:292 MissionController.java:297 MissionController.java:301 MissionController.java:1057 MissionController.java:1061 (+23 more)
// Per mission row: state (-1..4), progress columns and column 3 = rewards paid, each stored through GameScreen.sameValue; MissionController.initTaskStates allocates it [308][5].
	public static int[][] taskStates = null;
// member tmpPos: callers MissionController.java:923 MissionController.java:924 MissionController.java:925
// Scratch point filled by GameWorld.tileOffsetToScreen.
	public static int[] tmpPos = new int[2];
// member toggleRect: callers MissionController.java:3097 MissionController.java:3098 MissionController.java:3101 MissionController.java:3102 MissionController.java:3103 MissionController.java:3104
// x, y, w, h of the option toggles; allocated by MissionController.loadLayoutConstants.
	public static int[] toggleRect = null;
// member touchPos: callers MissionController.java:1623 MissionController.java:1624 MissionController.java:1628 MissionController.java:1629 MissionController.java:1636 MissionController.java:1648 MissionController.java:1656 MissionController.java:1663 (+6 more)
// Pointer x, y at the previous drag step; MissionController.startMission allocates it.
	public static int[] touchPos = null;
// member touchPosPrev: callers MissionController.java:1625 MissionController.java:1626 MissionController.java:1628 MissionController.java:1629 MissionController.java:1630 MissionController.java:1631 MissionController.java:1636 MissionController.java:1648 (+8 more)
// Pointer x, y at this drag step; allocated with touchPos.
	public static int[] touchPosPrev = null;
// member turnPending: callers MissionController.java:859 MissionController.java:2445 MissionController.java:2452 MissionController.java:2457 MissionController.java:2476 MissionController.java:2478 MissionController.java:2492 MissionController.java:2591 (+1 more)
// A guided turn waits for its next step.
	public static boolean turnPending = false;
// member turnState: callers MissionController.java:672 MissionController.java:860 MissionController.java:1412 MissionController.java:2382 MissionController.java:3145
// Step of the guided (tutorial) turn; -1 none (MissionController.setTurnState / getTurnState).
	public static int turnState = -1;
// member bonusClaimed: callers MissionController.java:385 MissionController.java:2637
// The special mission was unlocked, saved in the campaign record. VillageSave says Game.bonusClaimed; MissionController said tasksFlag.
	public static boolean bonusClaimed = false;
// member effectVolume: callers MissionController.java:512 MissionController.java:514 MissionController.java:3018 MissionController.java:3352 MissionController.java:3356 MissionController.java:3432
// Sound effect volume in percent. Also GameController3.sendRequest; VillageSave says Game.soundVolume, MissionController said sfxVolume (one piece of state).
	public static int effectVolume = 100;
// member encodedBonus: callers MissionController.java:384
// Level of the special mission (GameScreen.sameValue form), saved in the campaign record. VillageSave says Game.encodedBonus (saveCampaignRecord); MissionController said savedValue.
	public static int encodedBonus = 0;
// member firstOption: callers MissionController.java:538 MissionController.java:544 MissionController.java:844 MissionController.java:847 MissionController.java:2100
// Game option 1 (toggle elements 5/7 of layout 46). VillageSave says Game.firstOption (option record byte 12); MissionController said firstOptionOn; MapController IceAgeCanvas.cg.
	public static boolean firstOption = true;
// member itemCount: callers MissionController.java:506 MissionController.java:1164 MissionController.java:2020
// Entries of the menu list in items (ShopMenu.setItemList). Also ShopMenu.
	public static int itemCount = 0;
// --- state other built files use too (no fragment declared it when this was written) ---
// member itemTable: callers MissionController.java:208 MissionController.java:2557
// The shop item table: column 0 the item id; rows per tab MissionController.slotRangeStart/End. MapController calls it IceAgeCanvas.jy (names.tsv GameState.itemTable = IceAgeCanvas.jy, 25). Its pack array is the lead's to load (short rows: MissionController reads a short).
	public static short[][] itemTable = null;
// member musicEnabled: callers MissionController.java:517 MissionController.java:3362 MissionController.java:3363 MissionController.java:3449
// Music on. Also GameController3; VillageSave says Game.musicEnabled.
	public static boolean musicEnabled = true;
// member musicVolume: callers MissionController.java:518 MissionController.java:520 MissionController.java:3017 MissionController.java:3364 MissionController.java:3369 MissionController.java:3439
// Music volume in percent. Also GameController3.sendRequest; VillageSave says Game.musicVolume.
	public static int musicVolume = 100;
// member secondOption: callers MissionController.java:546 MissionController.java:552 MissionController.java:845 MissionController.java:848 MissionController.java:2106
// Game option 2 (toggle elements 10/12 of layout 46). VillageSave says Game.secondOption; MissionController said secondOptionOn; MapController IceAgeCanvas.bP.
	public static boolean secondOption = true;
// member soundEnabled: callers MissionController.java:511 MissionController.java:3350 MissionController.java:3351 MissionController.java:3448
// Sound effects on. Also GameController3 (setInputEnabled, scheduleTrigger); VillageSave says Game.soundEnabled.
	public static boolean soundEnabled = true;
// member tutorialTaskArray: callers MissionController.java:383 MissionController.java:1994
// The tutorial task table (pack array 28, ShopMenu.loadArrayById): column 0 the mission id of each of the 12 guided missions. Also ShopMenu.
	public static int[][] tutorialTaskArray = null;

// --- methods ---
// member drawButton: callers MissionController.java:493 MissionController.java:535 MissionController.java:539 MissionController.java:541 MissionController.java:547 MissionController.java:549 MissionController.java:3159 MissionController.java:3160 (+5 more)
// also used by: GameScreen.java (IceAgeCanvas.drawButton(Platform.graphics, 58, i, choiceIndex == i, false)).
// A button element (kind 1) of a layout: LoadManager.drawCell draws its sprite, with the frames of
// field 8/9 when `selected` (the checked / highlighted look) or of field 10/11 when `alternate`.
// MissionController's copies name it Game.drawButton / GameState.drawButton (names.tsv
// Game.setButtonState = Game.drawButton, 9); MissionController said setButtonState(layout, element,
// selected, alternate) without the Graphics, now drawButton(Platform.graphics, ...).
	public static void drawButton(Graphics g, int layout, int element, boolean selected, boolean alternate) {
		LoadManager.drawCell(g, layout, element, selected, alternate, 0, 0);
	}
// member isSelectableAction: callers MissionController.java:1797
// Objective kinds that count only while their mission is in state 2 (in progress): every kind
// but 1, 2, 5, 6, 7 and 19. Carried over from Mission.isOverlayType (names.tsv
// MissionController.tryApplyAction = Mission.applyEffect, 0.98) and GameLoader.applyTrigger.
	public static boolean isSelectableAction(int kind) {
		switch (kind) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 19:
				return false;
			default:
				return true;
		}
	}
// member scrollCameraTo: callers MissionController.java:925 MissionController.java:2181
// The copies: ScreenController Game.centerViewOn(x, y) after Layout.scrollTo (= GameController.
// centerOnPoint), GameLoader GameState.setCenter(x, y) after the same scroll. GUESS from the names
// (no copy shows the body): the view is put with (x, y) at its centre, as GameController.centerOn
// does; the scroll transition that centerOnPoint started ends at the same place.
	public static void scrollCameraTo(int x, int y) {
		GameController.centerOn(x, y);
	}
// member highlightCell: callers MissionController.java:2590
// The copy ScreenController calls it Game.scrollTab(Hud.currentTab(), 0) (the tutorial step that
// points at the shop list of the current tab). GUESS (no copy shows the body): the shop list of
// `tab` is shown from the top; MapController.switchTab resets the list scroll to 0, which is the
// `first` row every caller passes (the one caller passes 0).
	public static void highlightCell(int tab, int first) {
		MapController.switchTab(tab);
	}
// member hasUnlockableItem: callers MissionController.java:248
// Mission button action 19 without a target (with a target: GameController3.activateSlot(id) shows
// that collection entry, IceAgeCanvas.showEntry(1, index)). The copy ScreenController names it
// Game.handleEmptyTarget(). GUESS (no copy shows the body): the collection screen opens on its
// first entry.
	public static void hasUnlockableItem() {
		showEntry(1, 0);
	}
// member queueMenu: callers MissionController.java:2424 MissionController.java:2462 MissionController.java:2470 MissionController.java:2521 MissionController.java:2592 MissionController.java:2856
// The hint box of a guided (tutorial) mission: `mission` is the row of tutorialTaskArray, `side`
// the side of the target it stands on (0 below, 1 above, 2 right, 3 left, as
// MissionController.moveCursorToRect), moved by (dx, dy). The copy ScreenController names it
// Game.showHint(mission, side, dx, dy). GUESS (no copy shows the body, and the drawing side is not
// identified): it records the hint for the frame that draws it.
	public static int hintMission = -1;
	public static int hintSide = 0;
	public static int hintDx = 0;
	public static int hintDy = 0;

	public static void queueMenu(int mission, int side, int dx, int dy) {
		hintMission = mission;
		hintSide = side;
		hintDx = dx;
		hintDy = dy;
	}
// member setScreenState: callers MissionController.java:1427
// MissionController.setScreenFromInput(screen) (no caller in the built files by that name).
// GUESS (no copy shows the body): the village's screen becomes `screen` through
// GameController.setScreen; `arg` (-1 from the caller) is the screen's argument, none.
	public static void setScreenState(int screen, int arg) {
		GameController.setScreen(screen);
	}

// --- members save-shop-needs.java declares; MissionController uses them too ---
// member balanceInCoins: callers ShopMenu.java:604 ShopMenu.java:1079 ShopMenu.java:1083
	public static boolean balanceInCoins = false;
// member cardPayment: callers ShopMenu.java:257 ShopMenu.java:353 ShopMenu.java:911 ShopMenu.java:942 ShopMenu.java:986 ShopMenu.java:1067 (+2 more)
	public static boolean cardPayment = false;
// member checkingPayment: callers ShopMenu.java:1352 ShopMenu.java:1354 ShopMenu.java:1488 ShopMenu.java:1765 ShopMenu.java:1828 ShopMenu.java:1829
	public static boolean checkingPayment = false;
// member codeInput: callers ShopMenu.java:31 ShopMenu.java:313 ShopMenu.java:319 ShopMenu.java:322 ShopMenu.java:323 ShopMenu.java:330 (+13 more)
// Digits typed on the redeem keypad (state 10); null outside it.
	public static String codeInput = null;
// member codeOptionSelected: callers ShopMenu.java:252 ShopMenu.java:267 ShopMenu.java:279 ShopMenu.java:1455 ShopMenu.java:1466
	public static boolean codeOptionSelected = false;
// member confirmPressed: callers ShopMenu.java:260 ShopMenu.java:1463 ShopMenu.java:1687 ShopMenu.java:1690 ShopMenu.java:1820 ShopMenu.java:1824
	public static boolean confirmPressed = false;
// member cursorArea: callers ShopMenu.java:806 ShopMenu.java:813 ShopMenu.java:817 ShopMenu.java:821 ShopMenu.java:1770 ShopMenu.java:1853 (+1 more)
	public static int cursorArea = 0;
// member cursorAreaWidth: callers ShopMenu.java:153 ShopMenu.java:159 ShopMenu.java:180 ShopMenu.java:186
	public static int cursorAreaWidth = 0;
// member cursorAtEdge: callers ShopMenu.java:60 ShopMenu.java:93 ShopMenu.java:106 ShopMenu.java:121 ShopMenu.java:132 ShopMenu.java:142 (+3 more)
	public static boolean cursorAtEdge = false;
// member cursorMaxX: callers ShopMenu.java:128 ShopMenu.java:129 ShopMenu.java:161 ShopMenu.java:162 ShopMenu.java:188 ShopMenu.java:189
	public static int cursorMaxX = 0;
// member cursorMaxY: callers ShopMenu.java:103 ShopMenu.java:166 ShopMenu.java:174 ShopMenu.java:181 ShopMenu.java:187
	public static int cursorMaxY = 0;
// member cursorMinX: callers ShopMenu.java:117 ShopMenu.java:118 ShopMenu.java:148 ShopMenu.java:149 ShopMenu.java:175 ShopMenu.java:176
	public static int cursorMinX = 0;
// member cursorMinY: callers ShopMenu.java:90 ShopMenu.java:139 ShopMenu.java:147 ShopMenu.java:154 ShopMenu.java:160
	public static int cursorMinY = 0;
// member disabledFlag: callers ShopMenu.java:749 ShopMenu.java:765 ShopMenu.java:1634 ShopMenu.java:1643
// Bit mask of a disabled list entry (markItemDone stores it, moveCursor skips entries holding all its bits). The sources never set it; it must be a bit no item id has, or moveCursor never ends: bit 30 (a guess).
	public static int disabledFlag = 1 << 30;
// member edgeDeltaX: callers ShopMenu.java:61 ShopMenu.java:91 ShopMenu.java:104 ShopMenu.java:119 ShopMenu.java:130 ShopMenu.java:140 (+3 more)
	public static int edgeDeltaX = 0;
// member edgeDeltaY: callers ShopMenu.java:62 ShopMenu.java:92 ShopMenu.java:105 ShopMenu.java:120 ShopMenu.java:131 ShopMenu.java:141 (+3 more)
	public static int edgeDeltaY = 0;
// member errorMessages: callers ShopMenu.java:1041 ShopMenu.java:1042 ShopMenu.java:1109 ShopMenu.java:1110
// Message text id per store error code (ShopMenu.handlePurchaseResult). Content not in the sources.
	public static int[] errorMessages = {};
// member extendedTasks: callers ShopMenu.java:524 ShopMenu.java:532
	public static int[][] extendedTasks = null;
// member firstVisible: callers ShopMenu.java:984 ShopMenu.java:1747 ShopMenu.java:1751 ShopMenu.java:1752
	public static int firstVisible = 0;
// member focusedCell: callers ShopMenu.java:255 ShopMenu.java:257 ShopMenu.java:258 ShopMenu.java:261 ShopMenu.java:268 ShopMenu.java:271 (+31 more)
	public static int focusedCell = 0;
// member focusedTile: callers ShopMenu.java:256 ShopMenu.java:262 ShopMenu.java:269 ShopMenu.java:272 ShopMenu.java:310 ShopMenu.java:609 (+14 more)
	public static int focusedTile = 0;
// member gridRows: callers ShopMenu.java:593 ShopMenu.java:594
	public static int gridRows = 0;
// member hiddenCodes: callers ShopMenu.java:408 ShopMenu.java:409
// Task codes left out of the task cache (ShopMenu.containsCode). Content not in the sources:
// empty, so no task is left out (the copy GameLoader.isCellVisible: an empty list gives false).
	public static int[] hiddenCodes = new int[0];
// member itemFlags: callers ShopMenu.java:710 ShopMenu.java:749 ShopMenu.java:765 ShopMenu.java:1634 ShopMenu.java:1643
// Per-entry flags of the open list, as items (ShopMenu.setItemList / markItemDone).
	public static int[] itemFlags = new int[19];
// member keyGroupB: callers ShopMenu.java:1367 ShopMenu.java:1368
// Ids ShopMenu.containsKeyB accepts (the copy GameLoader: containsIdB, the sprites a map layer may load).
// Content not in the sources: empty, no id listed.
	public static int[] keyGroupB = {};
// member keyGroupC: callers ShopMenu.java:1014 ShopMenu.java:1015
// Ids left out of the game, ShopMenu.containsKeyC (the copy GameLoader: containsIdC): sprites GameWorld.loadNextSprite
// does not read, objects GameWorld.addToUpdateQueue does not draw, animals GameScreen.applyBuildingUnlocks does
// not show. Content not in the sources: empty, nothing is left out.
	public static int[] keyGroupC = {};
// member keyGroupD: callers ShopMenu.java:1618 ShopMenu.java:1619
// Building ids ShopMenu.containsKeyD accepts (GameScreen.applyBuildingUnlocks leaves them out). Content not in the
// sources: empty, no id listed.
	public static int[] keyGroupD = {};
// member keyMap: callers ShopMenu.java:857 ShopMenu.java:858 ShopMenu.java:859
// byte[][] (from, to) key pairs; GameController2 sets it to TileTables.remapTable.
	public static byte[][] keyMap = null;
// member lastVisible: callers ShopMenu.java:985 ShopMenu.java:1749 ShopMenu.java:1754 ShopMenu.java:1755
	public static int lastVisible = 0;
// member menuSuspended: callers ShopMenu.java:1318
	public static boolean menuSuspended = false;
// member overlayVisible: callers ShopMenu.java:56 ShopMenu.java:1363 ShopMenu.java:1974
	public static boolean overlayVisible = false;
// member pageSize: callers ShopMenu.java:745 ShopMenu.java:747 ShopMenu.java:757 ShopMenu.java:1417 ShopMenu.java:1422 ShopMenu.java:1423
	public static int pageSize = 0;
// member pendingAmount: callers ShopMenu.java:486 ShopMenu.java:574 ShopMenu.java:602 ShopMenu.java:1079 ShopMenu.java:1083
	public static int pendingAmount = 0;
// member pendingMessage: callers ShopMenu.java:211 ShopMenu.java:222 ShopMenu.java:565
// Text of the purchase result message (redeemBuy).
	public static String pendingMessage = null;
// member productId: callers ShopMenu.java:9 ShopMenu.java:12 ShopMenu.java:13 ShopMenu.java:572 ShopMenu.java:1359
// Product id of the first non-empty tier of the chosen currency (ShopMenu.loadProductId).
	public static String productId = null;
// member purchaseCompleted: callers ShopMenu.java:486 ShopMenu.java:490 ShopMenu.java:575 ShopMenu.java:837 ShopMenu.java:840
	public static boolean purchaseCompleted = false;
// member redeemPending: callers ShopMenu.java:802 ShopMenu.java:803 ShopMenu.java:1777
	public static boolean redeemPending = false;
// member requestTarget: callers ShopMenu.java:243
	public static int requestTarget = 0;
// member retryPending: callers ShopMenu.java:576 ShopMenu.java:1059 ShopMenu.java:1060 ShopMenu.java:1410
	public static boolean retryPending = false;
// member returnToCart: callers ShopMenu.java:25 ShopMenu.java:333 ShopMenu.java:1068
	public static boolean returnToCart = false;
// member savedSelection: callers ShopMenu.java:977
	public static int savedSelection = 0;
// member scheduleDelay: callers ShopMenu.java:446 ShopMenu.java:447 ShopMenu.java:1025
	public static long scheduleDelay = 0L;
// member scheduledAction: callers ShopMenu.java:442 ShopMenu.java:450 ShopMenu.java:452 ShopMenu.java:455 ShopMenu.java:1023
// -1 none (ShopMenu.updateState).
	public static int scheduledAction = -1;
// member selectedTile: callers ShopMenu.java:901 ShopMenu.java:1317 ShopMenu.java:1614
	public static int selectedTile = 0;
// member shopOpenCount: callers ShopMenu.java:633
	public static int shopOpenCount = 0;
// member shopState: callers ShopMenu.java:22 ShopMenu.java:459 ShopMenu.java:566 ShopMenu.java:652 ShopMenu.java:657 ShopMenu.java:663 (+3 more)
// The shop's sub-state (ShopMenu.setState / updateState / paintState: 0, 1, 2, 5, 7..11, 19).
	public static int shopState = 0;
// member storeStatus: callers ShopMenu.java:351 ShopMenu.java:611 ShopMenu.java:616 ShopMenu.java:937 ShopMenu.java:991 ShopMenu.java:1064 (+2 more)
	public static int storeStatus = 0;
// member taskCache: callers ShopMenu.java:539 ShopMenu.java:550 ShopMenu.java:551 ShopMenu.java:552 ShopMenu.java:553 ShopMenu.java:554 (+1 more)
// Per task: row/col, offset, start, end, xp, coins (ShopMenu.updateTaskCache needs its rows to exist: taskArray.length x 6 once taskArray is loaded).
	public static int[][] taskCache = null;
// member tierAltBackgroundFrames: callers ShopMenu.java:580 ShopMenu.java:1002 ShopMenu.java:1009
	public static int[] tierAltBackgroundFrames = null;
// member tierAltButtonFrames: callers ShopMenu.java:579 ShopMenu.java:1000 ShopMenu.java:1008
	public static int[] tierAltButtonFrames = null;
// member tierBackgroundFrames: callers ShopMenu.java:578 ShopMenu.java:996 ShopMenu.java:1007
	public static int[] tierBackgroundFrames = null;
// member tierButtonFrames: callers ShopMenu.java:577 ShopMenu.java:994 ShopMenu.java:1006
	public static int[] tierButtonFrames = null;
// member tierCount: callers ShopMenu.java:512 ShopMenu.java:569 ShopMenu.java:599 ShopMenu.java:798 ShopMenu.java:941 ShopMenu.java:955 (+5 more)
	public static int tierCount = 0;
// member tierIndices: callers ShopMenu.java:568 ShopMenu.java:938 ShopMenu.java:955 ShopMenu.java:966 ShopMenu.java:1774
	public static int[] tierIndices = null;
// member tierLabels: callers ShopMenu.java:571 ShopMenu.java:928 ShopMenu.java:961
	public static String[] tierLabels = null;
// member tierSavings: callers ShopMenu.java:931 ShopMenu.java:973
	public static long[] tierSavings = null;
// member touchedRow: callers ShopMenu.java:981 ShopMenu.java:1707 ShopMenu.java:1709 ShopMenu.java:1710 ShopMenu.java:1711 ShopMenu.java:1712 (+2 more)
	public static int touchedRow = 0;
// --- village save, pursuit mini-game, options (VillageSave; the copies called it Game.x) ---
// member altMenuActive: callers VillageSave.java:23 VillageSave.java:1398
	public static boolean altMenuActive = false;
// member arrowAnim: callers VillageSave.java:716 VillageSave.java:1011 VillageSave.java:1012 VillageSave.java:1014 VillageSave.java:1015 VillageSave.java:1017 (+4 more)
	public static Sprite arrowAnim = null;
// member autoSaving: callers VillageSave.java:2109 VillageSave.java:2121
	public static boolean autoSaving = false;
// member bonusCount: callers VillageSave.java:234
	public static int bonusCount = 0;
// member bonusEndTime: callers VillageSave.java:238 VillageSave.java:2385
	public static long bonusEndTime = 0L;
// member bonusStartTime: callers VillageSave.java:236 VillageSave.java:2384
	public static long bonusStartTime = 0L;
// member buffFlag: callers VillageSave.java:397 VillageSave.java:2014
	public static boolean buffFlag = false;
// member catchArea: callers VillageSave.java:655 VillageSave.java:1226 VillageSave.java:1227 VillageSave.java:1229 VillageSave.java:1230 VillageSave.java:1231 (+5 more)
	public static int[] catchArea = null;
// member comboBarRect: callers VillageSave.java:1233 VillageSave.java:1234 VillageSave.java:1236 VillageSave.java:1237 VillageSave.java:1238 VillageSave.java:1239 (+1 more)
	public static int[] comboBarRect = null;
// member comboMultiplier: callers VillageSave.java:669 VillageSave.java:772 VillageSave.java:1410 VillageSave.java:1453 VillageSave.java:1548
	public static int comboMultiplier = 0;
// member comboProgress: callers VillageSave.java:665 VillageSave.java:666 VillageSave.java:668 VillageSave.java:1451 VillageSave.java:1545
	public static int comboProgress = 0;
// member doorRect: callers VillageSave.java:1802 VillageSave.java:1803 VillageSave.java:1805 VillageSave.java:1806 VillageSave.java:1807 VillageSave.java:1808
	public static int[] doorRect = null;
// member dragEnd: callers VillageSave.java:649 VillageSave.java:650 VillageSave.java:678 VillageSave.java:679 VillageSave.java:680 VillageSave.java:681 (+5 more)
	public static int[] dragEnd = null;
// member dragStart: callers VillageSave.java:647 VillageSave.java:648 VillageSave.java:676 VillageSave.java:677 VillageSave.java:681 VillageSave.java:686 (+2 more)
	public static int[] dragStart = null;
// member dragTimer: callers VillageSave.java:642 VillageSave.java:651 VillageSave.java:675 VillageSave.java:684 VillageSave.java:685 VillageSave.java:690 (+2 more)
	public static int dragTimer = 0;
// member endTimer: callers VillageSave.java:791 VillageSave.java:794 VillageSave.java:1454
	public static int endTimer = 0;
// member escapeAnim: callers VillageSave.java:715 VillageSave.java:719 VillageSave.java:722 VillageSave.java:1416 VillageSave.java:2255 VillageSave.java:2256 (+5 more)
	public static Sprite escapeAnim = null;
// member escapeDone: callers VillageSave.java:1045 VillageSave.java:2092 VillageSave.java:2446
	public static boolean escapeDone = false;
// member escapeSpeedX: callers VillageSave.java:2096 VillageSave.java:2427 VillageSave.java:2429 VillageSave.java:2431 VillageSave.java:2436
	public static int escapeSpeedX = 0;
// member escapeSpeedY: callers VillageSave.java:2095 VillageSave.java:2437 VillageSave.java:2442 VillageSave.java:2443
	public static int escapeSpeedY = 0;
// member escapeX: callers VillageSave.java:720 VillageSave.java:1041 VillageSave.java:2087 VillageSave.java:2256 VillageSave.java:2276 VillageSave.java:2281 (+2 more)
	public static int escapeX = 0;
// member escapeY: callers VillageSave.java:720 VillageSave.java:1041 VillageSave.java:2088 VillageSave.java:2256 VillageSave.java:2276 VillageSave.java:2281 (+4 more)
	public static int escapeY = 0;
// member fakeMessageCount: callers VillageSave.java:390 VillageSave.java:391 VillageSave.java:2010
	public static int fakeMessageCount = 0;
// member fifthOption: callers VillageSave.java:212 VillageSave.java:2317 VillageSave.java:2377
	public static boolean fifthOption = false;
// member firstPlayTime: callers VillageSave.java:223 VillageSave.java:2325 VillageSave.java:2379
	public static long firstPlayTime = 0L;
// member firstVisit: callers VillageSave.java:261 VillageSave.java:284 VillageSave.java:433 VillageSave.java:1020 VillageSave.java:1062 VillageSave.java:1066 (+7 more)
	public static boolean firstVisit = false;
// member focusX: callers VillageSave.java:1650
	public static int focusX = 0;
// member focusY: callers VillageSave.java:1650
	public static int focusY = 0;
// member fourthOption: callers VillageSave.java:210 VillageSave.java:2315 VillageSave.java:2376
	public static boolean fourthOption = false;
// member friendIds: callers VillageSave.java:349 VillageSave.java:350 VillageSave.java:351 VillageSave.java:352 VillageSave.java:1841 VillageSave.java:1842 (+2 more)
	public static long[] friendIds = null;
// member friendNames: callers VillageSave.java:340 VillageSave.java:341 VillageSave.java:342 VillageSave.java:343 VillageSave.java:344 VillageSave.java:1834 (+5 more)
	public static String[] friendNames = null;
// member fromLeft: callers VillageSave.java:88 VillageSave.java:89 VillageSave.java:1013 VillageSave.java:1569 VillageSave.java:1573 VillageSave.java:2089 (+2 more)
	public static boolean fromLeft = false;
// member hintAnim: callers VillageSave.java:1417 VillageSave.java:2217 VillageSave.java:2218 VillageSave.java:2219 VillageSave.java:2279 VillageSave.java:2281 (+2 more)
	public static Sprite hintAnim = null;
// member holdState: callers VillageSave.java:1188
	public static int holdState = 0;
// member inputEnabled: callers VillageSave.java:646 VillageSave.java:805
	public static boolean inputEnabled = false;
// member introAnim: callers VillageSave.java:707 VillageSave.java:708 VillageSave.java:1414 VillageSave.java:2202 VillageSave.java:2203 VillageSave.java:2205 (+3 more)
	public static Sprite introAnim = null;
// member lastLoadTime: callers VillageSave.java:231 VillageSave.java:2333 VillageSave.java:2383
	public static long lastLoadTime = 0L;
// member lastPlayTime: callers VillageSave.java:225 VillageSave.java:2327 VillageSave.java:2380
	public static long lastPlayTime = 0L;
// member lastSaveTime: callers VillageSave.java:229 VillageSave.java:2331 VillageSave.java:2382
	public static long lastSaveTime = 0L;
// member lastVisitTime: callers VillageSave.java:263 VillageSave.java:435 VillageSave.java:2164
	public static long lastVisitTime = 0L;
// member levelActive: callers VillageSave.java:479 VillageSave.java:2353
	public static boolean levelActive = false;
// member levelTimer: callers VillageSave.java:480
	public static int levelTimer = 0;
// member messageFlag: callers VillageSave.java:387 VillageSave.java:2000
	public static boolean messageFlag = false;
// member messageLines: callers VillageSave.java:372 VillageSave.java:373 VillageSave.java:374 VillageSave.java:375 VillageSave.java:1857 VillageSave.java:1858 (+3 more)
// Section 4 of "iceagevillagef5" (a load fills the existing array): GameScreen's neighborTimers,
// one array under two names (see there).
	public static String[] messageLines = neighborTimers;
// member messageTimes: callers VillageSave.java:380 VillageSave.java:382 VillageSave.java:1863 VillageSave.java:1992 VillageSave.java:1994
// The timers saved with the entries above: GameScreen's timers, one table under two names.
	public static long[][] messageTimes = timers;
// member messageTitle: callers VillageSave.java:370 VillageSave.java:371 VillageSave.java:1855 VillageSave.java:1978
// The player's own timer entry "t0,t1,t2,t3," (GameScreen.saveNeighbor writes it for village type 4,
// LoadManager parses it for that type; the program named it neighborSave there). The save needs a
// string (sizeOfSection calls getBytes) and parseLongs needs the four commas: four zero timers
// until saveNeighbor stores one.
	public static String messageTitle = "0,0,0,0,";
// member miniElapsed: callers VillageSave.java:768 VillageSave.java:771 VillageSave.java:1450 VillageSave.java:1550 VillageSave.java:1552
	public static int miniElapsed = 0;
// member miniScore: callers VillageSave.java:1410 VillageSave.java:1455 VillageSave.java:2516 VillageSave.java:2547
	public static int miniScore = 0;
// member miniState: callers VillageSave.java:754 VillageSave.java:756 VillageSave.java:759 VillageSave.java:764 VillageSave.java:773 VillageSave.java:777 (+6 more)
	public static int miniState = 0;
// member miniTotalItems: callers VillageSave.java:1459 VillageSave.java:2518 VillageSave.java:2532
	public static int miniTotalItems = 0;
// member miniTotalScore: callers VillageSave.java:1458 VillageSave.java:2517 VillageSave.java:2548
	public static int miniTotalScore = 0;
// member nextSnowTime: callers VillageSave.java:1626 VillageSave.java:1627 VillageSave.java:1629 VillageSave.java:1631 VillageSave.java:1632 VillageSave.java:1637
// -1 means unscheduled (VillageSave.updateSnowTimer).
	public static long nextSnowTime = -1L;
// member nextVisitTime: callers VillageSave.java:2596 VillageSave.java:2597 VillageSave.java:2599 VillageSave.java:2601 VillageSave.java:2604 VillageSave.java:2608 (+1 more)
// -1 means unscheduled (VillageSave.checkEventTimer).
	public static long nextVisitTime = -1L;
// member pendingFinish: callers VillageSave.java:1730 VillageSave.java:1731
	public static boolean pendingFinish = false;
// member playCount: callers VillageSave.java:221 VillageSave.java:2323 VillageSave.java:2378
	public static int playCount = 0;
// member pointerAnim: callers VillageSave.java:720 VillageSave.java:721 VillageSave.java:1008 VillageSave.java:1009 VillageSave.java:1010 VillageSave.java:2073 (+2 more)
	public static Sprite pointerAnim = null;
// member profileName: callers VillageSave.java:328 VillageSave.java:329 VillageSave.java:330 VillageSave.java:1826 VillageSave.java:1827 VillageSave.java:1920 (+1 more)
	public static String profileName = null;
// member profileText: callers VillageSave.java:361 VillageSave.java:362 VillageSave.java:1848 VillageSave.java:1960 VillageSave.java:1961
// Saved as section 2 of "iceagevillagef5" (the copies: GameState.gameTitle, the player's name, set
// by the name input); the save needs a string: empty until a name is given.
	public static String profileText = "";
// member profileTitle: callers VillageSave.java:334 VillageSave.java:335 VillageSave.java:336 VillageSave.java:1830 VillageSave.java:1831 VillageSave.java:1928 (+1 more)
	public static String profileTitle = null;
// member recordBuffer: callers VillageSave.java:37 VillageSave.java:44 VillageSave.java:45 VillageSave.java:46 VillageSave.java:47 VillageSave.java:48 (+41 more)
// The record being read by a VillageSave load (null between loads).
	public static byte[] recordBuffer = null;
// member rewardAnim: callers VillageSave.java:786 VillageSave.java:984 VillageSave.java:987 VillageSave.java:988 VillageSave.java:990 VillageSave.java:991 (+4 more)
	public static Sprite rewardAnim = null;
// member rewardGiven: callers VillageSave.java:787 VillageSave.java:789 VillageSave.java:1456
	public static boolean rewardGiven = false;
// member rewardRect: callers VillageSave.java:985 VillageSave.java:986 VillageSave.java:1240 VillageSave.java:1241 VillageSave.java:1243 VillageSave.java:1244 (+4 more)
	public static int[] rewardRect = null;
// member saveFlags: callers VillageSave.java:9 VillageSave.java:970 VillageSave.java:1714 VillageSave.java:2358
// Dirty bits of the save records (VillageSave.setFlag/setFlagClear/hasFlag; flushed by loadDisabledFlagsSave below).
	public static int saveFlags = 0;
// member savedBest: callers VillageSave.java:366 VillageSave.java:1967
	public static int savedBest = 0;
// member savedLevel: callers VillageSave.java:367 VillageSave.java:1969
	public static int savedLevel = 0;
// member savedTotal: callers VillageSave.java:365 VillageSave.java:1965
	public static int savedTotal = 0;
// member seenDecorations: callers VillageSave.java:2563 VillageSave.java:2564 VillageSave.java:2566 VillageSave.java:2572 VillageSave.java:2573 VillageSave.java:2579 (+1 more)
	public static boolean[] seenDecorations = null;
// member socialBePraise: callers VillageSave.java:412 VillageSave.java:2049 VillageSave.java:2054
	public static int socialBePraise = 0;
// member socialBeTreed: callers VillageSave.java:326 VillageSave.java:413 VillageSave.java:2051 VillageSave.java:2053 VillageSave.java:2056
	public static int socialBeTreed = 0;
// member socialBeVisit: callers VillageSave.java:411 VillageSave.java:2047 VillageSave.java:2055
	public static int socialBeVisit = 0;
// member socialScore: callers VillageSave.java:326 VillageSave.java:327 VillageSave.java:1912 VillageSave.java:1913 VillageSave.java:2056 VillageSave.java:2057
	public static int socialScore = 0;
// member socialScoreShown: callers VillageSave.java:1913 VillageSave.java:2057
	public static int socialScoreShown = 0;
// member startX: callers VillageSave.java:90 VillageSave.java:93 VillageSave.java:2203 VillageSave.java:2226
	public static int startX = 0;
// member startY: callers VillageSave.java:91 VillageSave.java:94 VillageSave.java:2203 VillageSave.java:2226
	public static int startY = 0;
// member statTextIds: callers VillageSave.java:1498 VillageSave.java:1503
// Text ids per stat rank (columns 0 and 1; VillageSave.formatStatText). Content not in the sources.
	public static int[][] statTextIds = null;
// member terrainGrid: callers VillageSave.java:1257 VillageSave.java:1265 VillageSave.java:1781
// Record "iceagevillagef2"; allocated by nobody in the sources (the copies Mission.saveTerrain /
// loadTerrain read a fixed-size table too). No job reads its values besides the save and the load;
// the size is not in the sources: one cell (saveVillageMap reads terrainGrid[0]).
	public static int[][] terrainGrid = new int[1][1];
// member terrainPoints: callers VillageSave.java:1259 VillageSave.java:1260 VillageSave.java:1266 VillageSave.java:1267 VillageSave.java:1268 VillageSave.java:1787 (+1 more)
	public static int[][] terrainPoints = null;
// member terrainTiles: callers VillageSave.java:1256 VillageSave.java:1264 VillageSave.java:1780
// Record "iceagevillagef2" (saveVillageMap/loadTerrainRecord); allocated by nobody in the sources,
// size not in them: one entry, as terrainGrid.
	public static int[] terrainTiles = new int[1];
// member thirdOption: callers VillageSave.java:208 VillageSave.java:2313 VillageSave.java:2375
	public static boolean thirdOption = false;
// member tierColumn: callers VillageSave.java:493 VillageSave.java:1760 VillageSave.java:1767 ShopMenu.java:878 ShopMenu.java:885 ShopMenu.java:888 (+8 more)
// Column in tierTable (VillageSave: menuColumn).
	public static int tierColumn = 0;
// member tierRow: callers VillageSave.java:493 VillageSave.java:1760 VillageSave.java:1767 ShopMenu.java:874 ShopMenu.java:875 ShopMenu.java:876 (+9 more)
// Row in tierTable (VillageSave: menuRow).
	public static int tierRow = 0;
// member tierTable: callers VillageSave.java:493 VillageSave.java:1760 VillageSave.java:1767 ShopMenu.java:875 ShopMenu.java:878 ShopMenu.java:885 (+3 more)
// Grid of element ids that moveTierSelection walks (ShopMenu.setTierTable); VillageSave called it menuTargets.
	public static int[][] tierTable = null;
// member timeOffset: callers VillageSave.java:1691
	public static long timeOffset = 0L;
// member totalPlayTime: callers VillageSave.java:227 VillageSave.java:2329 VillageSave.java:2381
	public static long totalPlayTime = 0L;
// member tutorialAnim: callers VillageSave.java:592 VillageSave.java:593 VillageSave.java:1647 VillageSave.java:1648 VillageSave.java:1649 VillageSave.java:1652 (+2 more)
	public static Sprite tutorialAnim = null;
// member tutorialPending: callers VillageSave.java:270 VillageSave.java:443 VillageSave.java:588 VillageSave.java:1646 VillageSave.java:1660 VillageSave.java:2168
	public static boolean tutorialPending = false;
// member tutorialShowing: callers VillageSave.java:588 VillageSave.java:1646 VillageSave.java:1661 VillageSave.java:2594
	public static boolean tutorialShowing = false;
// member tutorialTarget: callers VillageSave.java:1654 VillageSave.java:1655 VillageSave.java:1662
// Object the hint points at; VillageSave calls refresh() on it, which VillageObject does not have yet (report).
	public static VillageObject tutorialTarget = null;
// member tutorialX: callers VillageSave.java:1648 VillageSave.java:1657
	public static int tutorialX = 0;
// member tutorialY: callers VillageSave.java:1648 VillageSave.java:1657
	public static int tutorialY = 0;
// member versionNumber: callers VillageSave.java:877 VillageSave.java:878 VillageSave.java:879 VillageSave.java:880
// Version stored in "RMSHeader" as four decimal digits. The sources give no value.
	public static int versionNumber = 0;
// member visitorAnim: callers VillageSave.java:713 VillageSave.java:714 VillageSave.java:1415 VillageSave.java:2223 VillageSave.java:2226 VillageSave.java:2229 (+13 more)
	public static Sprite visitorAnim = null;
// member visitorCaught: callers VillageSave.java:259 VillageSave.java:431 VillageSave.java:1042 VillageSave.java:1047 VillageSave.java:1051 VillageSave.java:2163 (+1 more)
	public static boolean visitorCaught = false;
// member visitorDue: callers VillageSave.java:1067 VillageSave.java:1624 VillageSave.java:2606
	public static boolean visitorDue = false;
// member visitorLeft: callers VillageSave.java:1049 VillageSave.java:2093 VillageSave.java:2408 VillageSave.java:2410
	public static boolean visitorLeft = false;
// member visitorPhase: callers VillageSave.java:96 VillageSave.java:1564 VillageSave.java:2224 VillageSave.java:2343 VillageSave.java:2401
	public static int visitorPhase = 0;
// member visitorReady: callers VillageSave.java:2090 VillageSave.java:2416 VillageSave.java:2418
	public static boolean visitorReady = false;
// member visitorRect: callers VillageSave.java:1795 VillageSave.java:1796 VillageSave.java:1798 VillageSave.java:1799 VillageSave.java:1800 VillageSave.java:1801
	public static int[] visitorRect = null;
// member visitorScared: callers VillageSave.java:1570 VillageSave.java:1574 VillageSave.java:2091 VillageSave.java:2395 VillageSave.java:2397
	public static boolean visitorScared = false;
// member visitorSlot: callers VillageSave.java:265 VillageSave.java:437 VillageSave.java:2165
	public static int visitorSlot = 0;
// member visitorTapped: callers VillageSave.java:1039 VillageSave.java:1566 VillageSave.java:2094
	public static boolean visitorTapped = false;
// member visitorTarget: callers VillageSave.java:267 VillageSave.java:439 VillageSave.java:2166
	public static int visitorTarget = 0;
// member visitorX: callers VillageSave.java:2218 VillageSave.java:2241 VillageSave.java:2283 VillageSave.java:2428
	public static int visitorX = 0;
// member visitorY: callers VillageSave.java:1809 VillageSave.java:2218 VillageSave.java:2241 VillageSave.java:2283
	public static int visitorY = 0;
// --- shared with other built files; no fragment declared these when this was written (declare each once) ---
// member cameraX: callers VillageSave.java:1041 VillageSave.java:1410 VillageSave.java:2463 VillageSave.java:2469
// also used by: GameScreen.java, GameController.java, GameController2.java, GameController3.java
	public static int cameraX = 0;
// member cameraY: callers VillageSave.java:1041 VillageSave.java:1410 VillageSave.java:2478 VillageSave.java:2484
// also used by: GameScreen.java, GameController.java, GameController2.java, GameController3.java
	public static int cameraY = 0;
// member coinCurrency: callers ShopMenu.java:10 ShopMenu.java:604 ShopMenu.java:606 ShopMenu.java:628 ShopMenu.java:808 ShopMenu.java:822 (+29 more)
// also used by: GameScreen.java
// The shop lists coin tiers when set, cash tiers otherwise.
	public static boolean coinCurrency = false;
// member cursorX: callers ShopMenu.java:116 ShopMenu.java:117 ShopMenu.java:118 ShopMenu.java:127 ShopMenu.java:128 ShopMenu.java:129 (+17 more)
// also used by: GameController2.java, MapController.java
	public static int cursorX = 0;
// member cursorY: callers ShopMenu.java:90 ShopMenu.java:96 ShopMenu.java:103 ShopMenu.java:109 ShopMenu.java:139 ShopMenu.java:147 (+7 more)
// also used by: GameController2.java, MapController.java
	public static int cursorY = 0;
// member dailyCounter: callers VillageSave.java:408 VillageSave.java:2040
// also used by: GameController3.java
	public static int dailyCounter = 0;
// member dataArray10: callers ShopMenu.java:2072 ShopMenu.java:2073
// also used by: LoadManager.java
	public static int[][] dataArray10 = null;
// member dataArray11: callers ShopMenu.java:2077 ShopMenu.java:2078
// also used by: LoadManager.java
	public static int[][] dataArray11 = null;
// member dataArray12: callers ShopMenu.java:2082 ShopMenu.java:2083
// also used by: LoadManager.java
	public static int[][] dataArray12 = null;
// member dataArray13: callers ShopMenu.java:2087 ShopMenu.java:2088
// also used by: LoadManager.java
	public static int[][] dataArray13 = null;
// member dataArray14: callers ShopMenu.java:2092 ShopMenu.java:2093
// also used by: LoadManager.java
	public static int[][] dataArray14 = null;
// member dataArray17: callers ShopMenu.java:2105 ShopMenu.java:2106
// also used by: LoadManager.java
	public static int[][] dataArray17 = null;
// member dataArray18: callers ShopMenu.java:2110 ShopMenu.java:2111
// also used by: LoadManager.java
	public static int[][] dataArray18 = null;
// member dataArray19: callers ShopMenu.java:2115 ShopMenu.java:2116
// also used by: LoadManager.java
	public static short[][] dataArray19 = null;
// member dataArray20: callers ShopMenu.java:2120 ShopMenu.java:2121
// also used by: LoadManager.java
	public static short[][] dataArray20 = null;
// member dataArray21: callers ShopMenu.java:2125 ShopMenu.java:2126
// also used by: LoadManager.java
	public static int[][] dataArray21 = null;
// member dataArray3: callers ShopMenu.java:2036 ShopMenu.java:2037
// also used by: LoadManager.java
	public static int[][] dataArray3 = null;
// member dataArray7: callers ShopMenu.java:2057 ShopMenu.java:2058
// also used by: LoadManager.java
	public static int[][] dataArray7 = null;
// member dataArray8: callers ShopMenu.java:2062 ShopMenu.java:2063
// also used by: LoadManager.java
	public static int[][] dataArray8 = null;
// member drawCount: callers VillageSave.java:1129
// also used by: GameWorld.java, MapController.java
// Number of entries in drawList.
	public static int drawCount = 0;
// member drawList: callers VillageSave.java:1131 VillageSave.java:1134 VillageSave.java:1138
// also used by: GameWorld.java, MapController.java
// The objects on screen in draw order (GameWorld allocates it, new VillageObject[80]); VillageSave called it
// visibleActors, and drawCount visibleCount (the copy Mission: GameState.actors).
	public static VillageObject[] drawList = null;
// member gridCellCount: callers ShopMenu.java:589 ShopMenu.java:1246 ShopMenu.java:1251 ShopMenu.java:1260 ShopMenu.java:1271 ShopMenu.java:1274 (+2 more)
// also used by: GameController3.java, MapController.java
	public static int gridCellCount = 0;
// member gridColumns: callers ShopMenu.java:592 ShopMenu.java:594 ShopMenu.java:1239 ShopMenu.java:1240 ShopMenu.java:1246 ShopMenu.java:1247 (+7 more)
// also used by: GameController3.java
	public static int gridColumns = 0;
// member gridCursor: callers ShopMenu.java:591 ShopMenu.java:1236 ShopMenu.java:1239 ShopMenu.java:1240 ShopMenu.java:1246 ShopMenu.java:1247 (+21 more)
// also used by: GameController3.java, MapController.java
	public static int gridCursor = 0;
// member gridOffset: callers ShopMenu.java:590 ShopMenu.java:1246 ShopMenu.java:1251 ShopMenu.java:1260 ShopMenu.java:1262 ShopMenu.java:1271 (+5 more)
// also used by: GameController3.java, MapController.java
	public static int gridOffset = 0;
// member gridPageSize: callers ShopMenu.java:594 ShopMenu.java:1247 ShopMenu.java:1260 ShopMenu.java:1262 ShopMenu.java:1268 ShopMenu.java:1274 (+4 more)
// also used by: GameController3.java, MapController.java
	public static int gridPageSize = 0;
// member items: callers ShopMenu.java:709 ShopMenu.java:1633
// also used by: GameScreen.java, GameController2.java, GameController3.java, KungfuFishGame.java, MissionController.java
// Entries of the open list; ShopMenu.setItemList / initList open it. 19: the longest list opened
// (GameController3 initMenuCursor(0, 0, 19, 19, 1); ShopMenu.loadTiers reads up to 19 tiers).
	public static int[] items = new int[19];
// member layouts: callers ShopMenu.java:1521 ShopMenu.java:1836 ShopMenu.java:1838 ShopMenu.java:1840 ShopMenu.java:1863
// also used by: GameScreen.java, GameController2.java, GameController3.java, KungfuFishGame.java, LoadManager.java, MapController.java, MissionController.java
// The layout table (layout, element, field), one table under several names (fish-screen-needs.java: GameController's tileData is the same; GameController.initTileData allocates it).
	public static short[][][] layouts = null;
// member listMode: callers ShopMenu.java:707 ShopMenu.java:733 ShopMenu.java:734 ShopMenu.java:753 ShopMenu.java:754
// also used by: GameController3.java, KungfuFishGame.java, MapController.java
	public static int listMode = 0;
// member listScrollY: callers ShopMenu.java:982 ShopMenu.java:1663 ShopMenu.java:1707 ShopMenu.java:1720 ShopMenu.java:1726 ShopMenu.java:1730 (+7 more)
// also used by: GameController2.java
	public static int listScrollY = 0;
// member listTop: callers ShopMenu.java:514 ShopMenu.java:738 ShopMenu.java:739 ShopMenu.java:745 ShopMenu.java:757 ShopMenu.java:758 (+3 more)
// also used by: GameController2.java
	public static int listTop = 0;
// member loadedArray: callers ShopMenu.java:2020 ShopMenu.java:2026 ShopMenu.java:2032 ShopMenu.java:2037 ShopMenu.java:2042 ShopMenu.java:2047 (+15 more)
// also used by: LoadManager.java
	public static int[][] loadedArray = null;
// member loadedShortArray: callers ShopMenu.java:297 ShopMenu.java:300 ShopMenu.java:2116 ShopMenu.java:2121
// also used by: LoadManager.java
	public static short[][] loadedShortArray = null;
// member moveActor: callers VillageSave.java:1188
// also used by: GameController2.java, VillageObject.java, ActorStats.java
	public static VillageObject moveActor = null;
// member pendingScreen: callers ShopMenu.java:420 ShopMenu.java:422 ShopMenu.java:425
// also used by: GameController.java, MapController.java
// -1 none (ShopMenu.checkPending, GameController).
	public static int pendingScreen = -1;
// member previousScreen: callers ShopMenu.java:633
// also used by: GameController.java
	public static int previousScreen = 0;
// member primaryDataSet: callers ShopMenu.java:2019 ShopMenu.java:2025 ShopMenu.java:2046 ShopMenu.java:2052 ShopMenu.java:2057 ShopMenu.java:2072 (+2 more)
// also used by: LoadManager.java
// Pack-array set: ids 0..28 when set, the alternates 29..37 when clear (LoadManager.loadArrays, ShopMenu.
// loadArrayById). Nothing in the sources sets it; pack-layout.txt's "/8" holds arrays 0..30, so only the
// primary set loads: true.
	public static boolean primaryDataSet = true;
// member selectedCol: callers VillageSave.java:20 VillageSave.java:492 VillageSave.java:1759 VillageSave.java:2362
// also used by: GameWorld.java, MapController.java
// Pending menu choice: layout (MapController.dispatchAction stores it; -1 none). VillageSave called it nextMenuId.
	public static int selectedCol = -1;
// member selectedIndex: callers ShopMenu.java:731 ShopMenu.java:736 ShopMenu.java:738 ShopMenu.java:741 ShopMenu.java:744 ShopMenu.java:749 (+18 more)
// also used by: GameScreen.java, GameController2.java, GameController3.java, KungfuFishGame.java, MapController.java, MissionController.java
	public static int selectedIndex = 0;
// member selectedRow: callers VillageSave.java:21 VillageSave.java:493 VillageSave.java:1760 VillageSave.java:2363
// also used by: GameWorld.java, MapController.java
// Pending menu choice: element (-1 none). VillageSave called it nextMenuParam.
	public static int selectedRow = -1;
// member selectedSlot: callers VillageSave.java:22 VillageSave.java:2364
// also used by: GameWorld.java, GameController2.java, MapController.java
// Pending menu choice: index (-1 none). VillageSave called it nextMenuExtra.
	public static int selectedSlot = -1;
// member selectedTier: callers ShopMenu.java:451 ShopMenu.java:1485 ShopMenu.java:1774 ShopMenu.java:1775 ShopMenu.java:1802 ShopMenu.java:1922
// also used by: GameScreen.java
	public static int selectedTier = 0;
// member snowCount: callers VillageSave.java:1624
// also used by: VillageObject.java, SnowSpawner.java
	public static int snowCount = 0;
// member sprites: callers VillageSave.java:987 VillageSave.java:1009 VillageSave.java:1012 VillageSave.java:1648 VillageSave.java:2203 VillageSave.java:2218 (+6 more)
// also used by: GameScreen.java, GameController2.java, GameController3.java, KungfuFishGame.java, LoadManager.java, MapController.java, MissionController.java, VillageObject.java, Roamer.java, EffectManager.java
// The loaded sprite data by id: 206 entries, as LoadManager's spriteFlags (fish-screen-needs.java says the same);
// ShopMenu.loadSprite fills one entry.
	public static Drawable[] sprites = new Drawable[206];
// member taskArray: callers VillageSave.java:822 VillageSave.java:833 VillageSave.java:841 VillageSave.java:2115 VillageSave.java:2116 ShopMenu.java:526 (+13 more)
// also used by: GameController3.java, LoadManager.java, MapController.java, MissionController.java
// Mission table (LoadManager loads it from pack array 26); VillageSave called it levelInfo.
	public static int[][] taskArray = null;
// member tempRect: callers ShopMenu.java:506 ShopMenu.java:507 ShopMenu.java:508 ShopMenu.java:509 ShopMenu.java:510 ShopMenu.java:1668 (+5 more)
// also used by: GameController2.java, GameController3.java, LoadManager.java
// Scratch rectangle (left, top, right, bottom) filled by GameController.applyArrayOffset / LoadManager.getRect.
	public static int[] tempRect = new int[4];
// member tierNames: callers ShopMenu.java:567 ShopMenu.java:925 ShopMenu.java:953 ShopMenu.java:1802
// also used by: GameScreen.java
	public static String[] tierNames = null;
// member tierPrices: callers ShopMenu.java:570 ShopMenu.java:934 ShopMenu.java:963 ShopMenu.java:973
// also used by: GameScreen.java
	public static long[] tierPrices = null;
// member visitState: callers VillageSave.java:704 VillageSave.java:1006 VillageSave.java:1024 VillageSave.java:1027 VillageSave.java:1030 VillageSave.java:1040 (+6 more)
// also used by: LoadManager.java
	public static int visitState = 0;
// --- declared in another fragment: not repeated here ---
// member playSound: callers VillageSave.java:776 2209 2238 2258 2260 (was Game.playSoundEffect)
// also used by: GameController3.java:1792 (queueMessage), VillageObject.java, KungfuFishGame.java (see
// fish-screen-needs.java: "member playSound(int id, int loops): also used by"), MissionController.java (playSoundEffect).
// Sound `id` with `loops`: GameController3.scheduleTrigger(type, delay) does the work (its second
// argument goes to Sprite.queuePlay as the loop count; GameController3.queueMessage(id) is playSound(id, 1)).
	public static void playSound(int id, int loops) {
		GameController3.scheduleTrigger(id, loops);
	}
// member initList: callers ShopMenu.java:978
// also used by: GameScreen.java:1285 1369 (fish-screen-needs.java names it ShopMenu's); GameController3.java:2085
// calls the same as initMenuCursor(0, 0, 19, 19, 1).
// Opens a list of `count` entries: first shown entry `top`, selection `selected`, `size` entries a page,
// `mode` 0 vertical / 1 horizontal keys (ShopMenu.moveCursor). The entries start enabled: moveCursor and
// markItemDone test itemFlags against disabledFlag, and a tier list (ShopMenu.loadTiers) sets no flags.
	public static void initList(int top, int selected, int count, int size, int mode) {
		listTop = top;
		selectedIndex = selected;
		itemCount = count;
		pageSize = size;
		listMode = mode;
		for (int i = 0; i < count && i < itemFlags.length; i++) {
			itemFlags[i] = 0;
		}
	}
// member findCellAt: callers ShopMenu.java:1719
// also used by: LoadManager.java:22 (isInside(layout, first, last) = findCellAt(layout, first, last, 0, 0)).
// The first element of layout `layout` from `first` to `last` whose rectangle, moved by (dx, dy),
// holds the pointer while it is down or just released (as LoadManager.findTouchedCell); -1 for none.
	public static int findCellAt(int layout, int first, int last, int dx, int dy) {
		if (!Platform.isPointerDown() && !Platform.isPointerReleased()) {
			return -1;
		}
		for (int i = first; i <= last; i++) {
			LoadManager.getRect(tempRect, layout, i);
			if (Platform.isPointerInRect(tempRect[0] + dx, tempRect[1] + dy, tempRect[2] - tempRect[0],
					tempRect[3] - tempRect[1])) {
				return i;
			}
		}
		return -1;
	}
// member loadDisabledFlagsSave: callers VillageSave.java:313 (clearGameData, which GameWorld,
// KungfuFishGame, MissionController and VillageSave.tickGameState call after VillageSave.setFlag).
// Writes every record whose dirty bit is set in saveFlags, then clears the bits. Bits to records:
// the callers set 4 after moving objects / items (GameController2, GameController3), 8 with the
// mission states (VillageSave.addLevelValue), 16 with stats, levels and timers (GameScreen), 32 with
// objects (every tick); 255 all (purchase). That is the order of VillageSave.touchAllRecords
// (f1, f2, f3, f5, f6, f4) from bit 2: 2 options "f1", 4 "f2", 8 "f3", 16 "f5", 32 "f6", 64 campaign "f4".
// Bits 1 and 128 are set by 255 alone: the header and "f7" (the map record), a guess.
	public static void loadDisabledFlagsSave() {
		int flags = saveFlags;
		if (flags == 0) {
			return;
		}
		saveFlags = 0;
		if ((flags & 1) != 0) {
			VillageSave.saveVersionHeader();
		}
		if ((flags & 2) != 0) {
			VillageSave.saveOptionRecord();
		}
		if ((flags & 4) != 0) {
			VillageSave.saveVillageMap();
		}
		if ((flags & 8) != 0) {
			VillageSave.saveVillageRecord();
		}
		if ((flags & 16) != 0) {
			VillageSave.saveAllRecords();
		}
		if ((flags & 32) != 0) {
			VillageSave.saveObjectsRecord();
		}
		if ((flags & 64) != 0) {
			VillageSave.saveCampaignRecord();
		}
		if ((flags & 128) != 0) {
			VillageSave.saveMapRecord();
		}
	}

// STILL TO WRITE (no copy holds the work and the program does not show it; evidence for the writer):
// member highlightFrame: callers VillageObject.java:1120 (setKindFromPair sets it) :1063 (drawSpecial draws frame 14 with it)
public static int highlightFrame = 0;
// member overlayPending: callers VillageObject.java:1127 :3432 (a progress bar or bonus was drawn this frame)
public static boolean overlayPending = false;
// member rewardSoundPending: callers VillageObject.java:2336 :2361 :2363 :3068 :3090 (reward sound 77 still to play)
public static boolean rewardSoundPending = false;
// member forceBonusDrops: callers VillageObject.java:2344 :2351 :3074 :3081 and updateSnow (every bonus drop forced)
public static boolean forceBonusDrops = false;
// member noBonusDrops: callers VillageObject.java:2344 :2347 :3074 :3077 (bonus drops switched off)
public static boolean noBonusDrops = false;
// member notifyClicks: callers VillageObject.java:1739 (setPlacement fires mission target 20 on every move)
public static boolean notifyClicks = false;
// member actionCount, actionCounted, limitActive: callers VillageObject.java:3114 :3772 :3802 :3804 (daily limit of 5 social actions)
public static int actionCount = 0;
public static boolean actionCounted = false;
public static boolean limitActive = false;
// member effectX, effectY: callers VillageObject.java:3818 :3819 (screen point of the running kind 10000 effect)
public static int effectX = 0;
public static int effectY = 0;
// member pointerX, pointerY: callers VillageObject.java:3872 :3873 (where the tutorial pointer is drawn)
public static int pointerX = 0;
public static int pointerY = 0;
// member pointerBounds: callers VillageObject.java:1368 :1372 (icon bounds, left/top/right/bottom)
public static int[] pointerBounds = new int[4];
// member messageText: callers VillageObject.java:3832-3846 (text of the reward message)
public static String messageText = null;
// member rewardBase: callers VillageObject.java:3830 :3831 :3838 (multiplier base of the kind 10000 rewards)
public static int rewardBase = 0;
// member socialTreeReady: callers VillageObject.java:3026 :3028 :3037 :3107 (the social tree can be collected)
public static boolean socialTreeReady = false;
// member socialTimers, socialSaveKey: callers VillageObject.java:3042 :3044 :3049 :3053 :3120 :3799 (GameScreen.saveNeighbor(long[], int, boolean))
public static long[] socialTimers = new long[4];
public static int socialSaveKey = 0;
// member progressValue: callers VillageObject.java:2826 (value whose level picks the vehicle of a template 22 field)
public static int progressValue = 0;
// member drawAmbient: callers VillageObject.java:3525 (updateRoad: kind 600 wanderers are drawn only when set)
public static boolean drawAmbient = false;
// member firstSnow, firstSnowFound, firstSnowX, firstSnowY, trackFirstSnow: callers SnowSpawner.java:12-19
public static VillageObject firstSnow = null;
public static boolean firstSnowFound = false;
public static int firstSnowX = 0;
public static int firstSnowY = 0;
public static boolean trackFirstSnow = false;
// member type51Data, type5Data: callers Roamer.java:54-75 :517
// Data tables (rows searched with GameScreen.findRowIndex(int[][], col, value)); they are read
// from the packs where animalTable/buildingTable/decorationTable are read (the owner's loader).
public static int[][] animTable = null;
public static int[][] helperTable = null;
public static int[][] pointerTable = null;
public static int[][] vehicleTable = null;
public static int[][] type51Data = spawnTable; // one table with spawnTable (see there)
public static int[][] type5Data = null;
// member levelThresholds: callers IdGenerator.levelForValue (carried from DrawHelper, the copy of
// IdGenerator, which reads Game.levelThresholds[level][1] for 25 levels), used by
// VillageObject.initField for the vehicle of template 22 fields. Read with the other tables.
public static int[][] levelThresholds = null;
// member contains: callers VillageObject.java:780 :798 (hit tests against frame / fmodule rects)
/** Whether (x, y) lies in rect {left, top, right, bottom}, corners inclusive (as Platform.rectsIntersect). */
public static boolean contains(int x, int y, int[] rect) {
	return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
}
// member markTiles: callers VillageObject.java:1668 (setPhysicsMask)
/** Sets mask on every tile of the w x h area from (col, row); tiles off the map are passed over. */
public static void markTiles(int col, int row, int w, int h, int mask) {
	for (int dy = 0; dy < h; dy++) {
		for (int dx = 0; dx < w; dx++) {
			int idx = GameWorld.tileToIndex(col + dx, row + dy);
			if (idx >= 0 && GameWorld.isValidIndex(idx)) {
				physicsMap[idx] |= (byte) mask;
			}
		}
	}
}
// member hitIcon: callers VillageObject.java:1425 (hitTestBuildArea: hitIcon(5, size, size, x, y) != -1)
// :3757 (updateEffect: hitIcon(5, 9, 9, cx, cy)); Actor's copy calls it GameScreen.hitSprite.
// Carried over from LoadManager.findTouchedCell(layer, first, last), with the cells moved by (x, y)
// as LoadManager.checkVisible's isCellPressed(layer, cell, dx, dy) allows.
/** The first cell of layer from first to last (inclusive) pressed at offset (x, y), or -1. */
public static int hitIcon(int layer, int first, int last, int x, int y) {
	if (Platform.isPointerDown() || Platform.isPointerReleased()) {
		for (int i = first; i <= last; i++) {
			if (GameController.getTileType(layer, i) == 1 && LoadManager.isCellEnabled(layer, i) && isCellPressed(layer, i, x, y)) {
				return i;
			}
		}
	}
	return -1;
}

// member accountInfo: callers GameController2.java:2058 GameController2.java:2060 GameController2.java:2061 GameController2.java:2232 GameController2.java:2233 GameController2.java:2234
// The social account line ("name:id"); the id after ':' is parsed by Platform.parseId. Set by the social service (none in this build).
	public static String accountInfo = null;
// member accountLinked: callers GameController2.java:2053
// Set once the social account is linked.
	public static boolean accountLinked = false;
// member activeActor: callers GameController2.java:3004 GameController2.java:3005 GameController2.java:3007 GameController2.java:3008 GameController2.java:3011
// The actor whose activity runs (updateActorState hands over to nextActiveActor).
	public static VillageObject activeActor = null;
// member avatarFrame: callers GameController2.java:2228
// Frame (field 7) of the avatar element, layout 28 element 1.
	public static int avatarFrame = 0;
// member avatarSprite: callers GameController2.java:2227 GameController2.java:2243
// Sprite (field 5) of the avatar element, layout 28 element 1; 9 is the small (40 px) avatar.
	public static int avatarSprite = 0;
// member backgroundAnim: callers GameController2.java:636 GameController2.java:637 GameController2.java:1521 GameController2.java:2283 GameController2.java:2284
// The slot screen's background animation (sprite sheet 23), made by enterGameScene.
	public static Sprite backgroundAnim = null;
// member bonusOffer: callers GameController2.java:43 GameController2.java:122 GameController2.java:150 GameController2.java:153 GameController2.java:1519 GameController2.java:3294 (+5 more)
// The bonus slot is on offer (shown in the friends list until taken).
	public static boolean bonusOffer = false;
// member bonusOwned: callers GameController2.java:42 GameController2.java:305 GameController2.java:337 GameController2.java:1515 GameController2.java:1807 GameController2.java:1850 (+5 more)
// The bonus (mission 40001 done) is owned.
	public static boolean bonusOwned = false;
// member bonusShown: callers GameController2.java:152 GameController2.java:306 GameController2.java:338 GameController2.java:1516 GameController2.java:1807 GameController2.java:2343 (+4 more)
// The bonus offer has been shown this visit.
	public static boolean bonusShown = false;
// member bonusSlotCount: callers GameController2.java:1357 GameController2.java:1358 GameController2.java:1359 GameController2.java:2622
// Number of bonus slots (bonusPrices.length), added to the slot strip by resetGameVars.
	public static int bonusSlotCount = 0;
// member boostEnabled: callers GameController2.java:2765 GameController2.java:2832
// The boost item (key 6) is available.
	public static boolean boostEnabled = false;
// member boostItem: callers GameController2.java:2766 GameController2.java:2774 GameController2.java:2866
// Encoded count (GameScreen.sameValue) of boost items.
	public static int boostItem = 0;
// member busyCount: callers GameController2.java:680
// Non-zero while something blocks the idle events.
	public static int busyCount = 0;
// member cachedLevel: callers GameController2.java:2178 GameController2.java:2179 GameController2.java:2181
// Text cache of the level label (textCacheState).
	public static String cachedLevel = null;
// member cachedName: callers GameController2.java:2171 GameController2.java:2172 GameController2.java:2174
// Text cache of the player name label.
	public static String cachedName = null;
// member cachedTimerA: callers GameController2.java:2199 GameController2.java:2200 GameController2.java:2202
// Text cache of timer label A.
	public static String cachedTimerA = null;
// member cachedTimerB: callers GameController2.java:2206 GameController2.java:2207 GameController2.java:2209
// Text cache of timer label B.
	public static String cachedTimerB = null;
// member cachedTimerC: callers GameController2.java:2185 GameController2.java:2186 GameController2.java:2188
// Text cache of timer label C.
	public static String cachedTimerC = null;
// member cachedTimerD: callers GameController2.java:2192 GameController2.java:2193 GameController2.java:2195
// Text cache of timer label D.
	public static String cachedTimerD = null;
// member cancelRequested: callers GameController2.java:55 GameController2.java:63 GameController2.java:920 GameController2.java:964
// Back/cancel request of this frame (also LoadManager.java:146).
	public static boolean cancelRequested = false;
// member cheatCode: callers GameController2.java:88
// Digits typed for the debug code (MapController builds it: cheatCode * 10 + digit).
	public static int cheatCode = 0;
// member currentState: callers GameController2.java:889 GameController2.java:896 GameController2.java:897 GameController2.java:1422 GameController2.java:1440 GameController2.java:2992
// The village state (GameWorld.applyPendingState sets it; GameWorld, MapController and GameController2 read it).
	public static int currentState = -1;
// member dragDelta: callers GameController2.java:3368
// Pointer x movement of this frame while dragging (IceAgeCanvas.updateDrag).
	public static int dragDelta = 0;
// member eventClosed: callers GameController2.java:3034
// Event flag, cleared by GameController2.resetFlags.
	public static boolean eventClosed = false;
// member eventCount: callers GameController2.java:3048
// Event counter, cleared by GameController2.resetFlags.
	public static int eventCount = 0;
// member eventData: callers GameController2.java:3044
// Event data, cleared by GameController2.resetFlags (type from the copy GameLoader.resetLevel: none shown; int[] is a guess).
	public static int[] eventData = null;
// member eventGoal: callers GameController2.java:3052
// Event goal, cleared by GameController2.resetFlags.
	public static int eventGoal = 0;
// member eventIndex: callers GameController2.java:3058
// Event index, -1 none (GameController2.resetFlags).
	public static int eventIndex = -1;
// member eventProgress: callers GameController2.java:3050
// Event progress, cleared by GameController2.resetFlags.
	public static int eventProgress = 0;
// member eventRewarded: callers GameController2.java:3032
// Event flag, cleared by GameController2.resetFlags.
	public static boolean eventRewarded = false;
// member eventShown: callers GameController2.java:3030
// Event flag (also GameWorld.changeState(9) clears it).
	public static boolean eventShown = false;
// member eventStep: callers GameController2.java:3056
// Event step, cleared by GameController2.resetFlags.
	public static int eventStep = 0;
// member eventTarget: callers GameController2.java:3042
// Event's object (GameLoader.resetLevel: focusedWidget, a unit), cleared by resetFlags.
	public static VillageObject eventTarget = null;
// member eventText: callers GameController2.java:3046
// Event text, cleared by GameController2.resetFlags.
	public static String eventText = null;
// member eventTimer: callers GameController2.java:3054
// Event timer, cleared by GameController2.resetFlags.
	public static int eventTimer = 0;
// member extraSlotCount: callers GameController2.java:432 GameController2.java:440 GameController2.java:1354 GameController2.java:1358 GameController2.java:2255
// Extra slots after the first four (resetGameVars).
	public static int extraSlotCount = 0;
// member extraSlotEnd: callers GameController2.java:1353 GameController2.java:1359 GameController2.java:1376 GameController2.java:1381 GameController2.java:2362 GameController2.java:2455
// End of the extra slots (resetGameVars sets 4 and adds bonusSlotCount).
	public static int extraSlotEnd = 4;
// member farmName: callers GameController2.java:2339 GameController2.java:2877
// The player's village name shown in the friends list.
	public static String farmName = null;
// member firstExtraSlot: callers GameController2.java:434 GameController2.java:440 GameController2.java:1352 GameController2.java:1375 GameController2.java:1380 GameController2.java:2356 (+2 more)
// First extra slot index (resetGameVars).
	public static int firstExtraSlot = 4;
// member firstVisibleRow: callers GameController2.java:132 GameController2.java:208 GameController2.java:210 GameController2.java:211 GameController2.java:3619
// First visible row of the friends grid (computeVisibleRange).
	public static int firstVisibleRow = 0;
// member fourthTimerTarget: callers GameController2.java:2070 GameController2.java:2152 GameController2.java:2153
// Object of the fourth daily timer (GameController2 reads its state and sets it with setStateValue).
	public static VillageObject fourthTimerTarget = null;
// member freeBonus: callers GameController2.java:3294
// The bonus is free this time.
	public static boolean freeBonus = false;
// member goalFirstMet: callers GameController2.java:2617 GameController2.java:3036
// Stage goal 1 met (isStageGoalMet).
	public static boolean goalFirstMet = false;
// member goalSecondMet: callers GameController2.java:2617 GameController2.java:3038
// Stage goal 2 met.
	public static boolean goalSecondMet = false;
// member goalThirdMet: callers GameController2.java:2617 GameController2.java:3040
// Stage goal 3 met.
	public static boolean goalThirdMet = false;
// member hideOverlay: callers GameController2.java:1589
// drawOverlays draws nothing while set.
	public static boolean hideOverlay = false;
// member hintMenu: callers GameController2.java:2674 GameController2.java:2681
// Tools-menu entry the hint points at, -1 none.
	public static int hintMenu = -1;
// member hintSlot: callers GameController2.java:2395 GameController2.java:2401 GameController2.java:2407 GameController2.java:2413 GameController2.java:2420 GameController2.java:3632
// Slot the hint points at.
	public static int hintSlot = -1;
// member hintTarget: callers GameController2.java:2680 GameController2.java:2957
// Hint target, -1 none (clears hintActive).
	public static int hintTarget = -1;
// member hintX: callers GameController2.java:561 GameController2.java:565 GameController2.java:2393 GameController2.java:2399 GameController2.java:2405 GameController2.java:2411 (+2 more)
// Screen x of the hint arrow.
	public static int hintX = 0;
// member hintY: callers GameController2.java:562 GameController2.java:566 GameController2.java:2394 GameController2.java:2400 GameController2.java:2406 GameController2.java:2412 (+2 more)
// Screen y of the hint arrow.
	public static int hintY = 0;
// member hoveredSlot: callers GameController2.java:2474 GameController2.java:3263
// Slot under the pointer.
	public static int hoveredSlot = -1;
// member idleEventsUsed: callers GameController2.java:694 GameController2.java:696 GameController2.java:703 GameController2.java:715 GameController2.java:721
// Which of the 7 idle sounds played (updateIdleTimer reallocates it when all played).
	public static boolean[] idleEventsUsed = new boolean[7];
// member lastIdleFrame: callers GameController2.java:710
// Frame counter of the last idle sound.
	public static int lastIdleFrame = 0;
// member lastIdleTime: callers GameController2.java:711
// Time of the last idle sound (VillageSave.currentTimeOffset clock).
	public static long lastIdleTime = 0L;
// member lastSlot: callers GameController2.java:3274 GameController2.java:3280
// Slot of the previous tap (a second tap closes the slot menu).
	public static int lastSlot = -1;
// member lastVisibleRow: callers GameController2.java:132 GameController2.java:209 GameController2.java:213 GameController2.java:214 GameController2.java:3620
// Last visible row of the friends grid.
	public static int lastVisibleRow = 0;
// member limitedMode: callers GameController2.java:366 GameController2.java:401 GameController2.java:2053
// Limited (guest) social mode.
	public static boolean limitedMode = false;
// member lockedNoticeVisible: callers GameController2.java:1603 GameController2.java:1606 GameController2.java:2721
// The 'bonus locked' notice (text 9245) shows.
	public static boolean lockedNoticeVisible = false;
// member menuSlideSteps: callers GameController2.java:659 GameController2.java:660 GameController2.java:1624 GameController2.java:1722 GameController2.java:1860 GameController2.java:1940 (+5 more)
// Offset at which a sliding menu is fully closed (GameController2.drawMoveMenu: "a 480 px screen, 6 steps"; taskMenuOffset != 6).
	public static int menuSlideSteps = 6;
// member menuVisible: callers GameController2.java:589 GameController2.java:1597 GameController2.java:2632
// The move and tools menus are shown (setMenuVisible).
	public static boolean menuVisible = false;
// member missionPanelVisible: callers GameController2.java:1593 GameController2.java:1814 GameController2.java:2632
// The mission panel (layout 8) is shown (setPanelVisible).
	public static boolean missionPanelVisible = false;
// member moveBlocked: callers GameController2.java:519 GameController2.java:523 GameController2.java:977 GameController2.java:1093 GameController2.java:2298 GameController2.java:2299 (+3 more)
// The moved actor's footprint is blocked.
	public static boolean moveBlocked = false;
// member moveChanged: callers GameController2.java:536 GameController2.java:2824 GameController2.java:3585
// The moved actor has left its start tile.
	public static boolean moveChanged = false;
// member moveMenuVisible: callers GameController2.java:478 GameController2.java:2825 GameController2.java:2941
// The move cursor menu is shown.
	public static boolean moveMenuVisible = false;
// member moveShadowFrame: callers GameController2.java:230 GameController2.java:233 GameController2.java:526 GameController2.java:782 GameController2.java:1097 GameController2.java:2814
// Frame of the footprint shadow (sprite 14), -1 none.
	public static int moveShadowFrame = -1;
// member moveShowExtra: callers GameController2.java:531 GameController2.java:533 GameController2.java:931 GameController2.java:945 GameController2.java:1105 GameController2.java:2823
// The move menu shows the extra (turn) entry.
	public static boolean moveShowExtra = false;
// member moveStartFlipped: callers GameController2.java:495 GameController2.java:766 GameController2.java:1151 GameController2.java:1159 GameController2.java:1483 GameController2.java:2819
// The moved actor was turned when the move started.
	public static boolean moveStartFlipped = false;
// member moveStartX: callers GameController2.java:493 GameController2.java:756 GameController2.java:1150 GameController2.java:1163 GameController2.java:1484 GameController2.java:1488 (+1 more)
// Start tile x of the move (also VillageObject).
	public static int moveStartX = 0;
// member moveStartY: callers GameController2.java:494 GameController2.java:757 GameController2.java:1150 GameController2.java:1163 GameController2.java:1484 GameController2.java:1488 (+1 more)
// Start tile y of the move (also VillageObject).
	public static int moveStartY = 0;
// member moveTileFrame: callers GameController2.java:221 GameController2.java:223 GameController2.java:646 GameController2.java:649 GameController2.java:781 GameController2.java:2813
// Frame of the tile highlight (sprite 14), -1 none.
	public static int moveTileFrame = -1;
// member moveTutorialPending: callers GameController2.java:982 GameController2.java:984
// The move tutorial step is pending.
	public static boolean moveTutorialPending = false;
// member moveTutorialStep: callers GameController2.java:983
// Move tutorial step.
	public static int moveTutorialStep = 0;
// member moveType: callers GameController2.java:476 GameController2.java:502 GameController2.java:755 GameController2.java:777 GameController2.java:790 GameController2.java:823 (+9 more)
// 0 move, 1 place from inventory, 2 place a copy (selectActor).
	public static int moveType = 0;
// member needsRedraw: callers GameController2.java:901
// Set by switchState so the next frame redraws.
	public static boolean needsRedraw = false;
// member networkEnabled: callers GameController2.java:2787 GameController2.java:2834
// Network features are on.
	public static boolean networkEnabled = false;
// member nextActiveActor: callers GameController2.java:3005 GameController2.java:3011
// The actor that takes over from activeActor.
	public static VillageObject nextActiveActor = null;
// member nextState: callers GameController2.java:8 GameController2.java:11 GameController2.java:12 GameController2.java:13 GameController2.java:18 GameController2.java:22 (+7 more)
// State requested by GameController2.setState, -1 none; switchState applies it.
	public static int nextState = -1;
// member noticeText: callers GameController2.java:293 GameController2.java:320 GameController2.java:324 GameController2.java:384 GameController2.java:385 GameController2.java:2072 (+1 more)
// Text of the notice panel (text 3181 with the player name).
	public static String noticeText = null;
// member playerExp: callers GameController2.java:2220
// Player experience for the level bar (VillageSave.getLevelProgress).
	public static int playerExp = 0;
// member playerLevel: callers GameController2.java:2178 GameController2.java:2220
// Player level shown in the friends list.
	public static int playerLevel = 0;
// member playerName: callers GameController2.java:385 GameController2.java:2171
// Player name (MapController sets it from nameInput).
	public static String playerName = null;
// member popupActive: callers GameController2.java:72 GameController2.java:79 GameController2.java:1605
// A popup is open (also MapController).
	public static boolean popupActive = false;
// member pressedMenu: callers GameController2.java:95 GameController2.java:104 GameController2.java:106 GameController2.java:136 GameController2.java:138 GameController2.java:291 (+56 more)
// Element of the menu pressed this frame, -1 none.
	public static int pressedMenu = -1;
// member remarkScroll: callers GameController2.java:3647 GameController2.java:3648 GameController2.java:3650
// Scroll offsets of the remark texts (LoadManager.drawScrollingText).
	public static short[] remarkScroll = null;
// member resumeAllowed: callers GameController2.java:14
// Cleared when state 3 is requested.
	public static boolean resumeAllowed = true;
// member resumeRequested: callers GameController2.java:56 GameController2.java:71 GameController2.java:920
// Resume request of this frame.
	public static boolean resumeRequested = false;
// member returnArmed: callers GameController2.java:294 GameController2.java:298 GameController2.java:336 GameController2.java:350
// Back returns to the previous screen (with returnViaMap).
	public static boolean returnArmed = false;
// member returnViaMap: callers GameController2.java:294 GameController2.java:297 GameController2.java:335 GameController2.java:349
// The screen was entered from the map.
	public static boolean returnViaMap = false;
// member sceneShown: callers GameController2.java:1441 GameController2.java:1442
// The slot scene has been drawn once.
	public static boolean sceneShown = false;
// member selectedTaskRow: callers GameController2.java:655 GameController2.java:1743 GameController2.java:3464 GameController2.java:3485
// Row of the task menu under the cursor, -1 none.
	public static int selectedTaskRow = -1;
// member showWelcomeNotice: callers GameController2.java:2986 GameController2.java:2988
// Show message 3175 once.
	public static boolean showWelcomeNotice = false;
// member slotCount: callers GameController2.java:20 GameController2.java:1351 GameController2.java:1357 GameController2.java:1374 GameController2.java:1379 GameController2.java:1385 (+3 more)
// Slots on the strip (resetGameVars: 4 plus bonusSlotCount).
	public static int slotCount = 4;
// member slotMenuOpen: callers GameController2.java:902 GameController2.java:1251 GameController2.java:1511 GameController2.java:2282 GameController2.java:2481 GameController2.java:3112 (+9 more)
// The slot's menu is open.
	public static boolean slotMenuOpen = false;
// member slotScrollX: callers GameController2.java:1239 GameController2.java:1256 GameController2.java:1513 GameController2.java:2324 GameController2.java:3232 GameController2.java:3359 (+6 more)
// Horizontal scroll of the slot strip.
	public static int slotScrollX = 0;
// member slotTextScroll: callers GameController2.java:20 GameController2.java:1384 GameController2.java:2433 GameController2.java:2435
// Text scroll start per slot (setState(0) reallocates it: new short[slotCount]).
	public static short[] slotTextScroll = null;
// member smallFont: callers GameController2.java:2881 GameController2.java:2883
// The village name needs the small font (more than one line).
	public static boolean smallFont = false;
// member subState: callers GameController2.java:73 GameController2.java:79 GameController2.java:685 GameController2.java:1448 GameController2.java:1449 GameController2.java:3172 (+3 more)
// Sub state of the village UI (14 blocks the tutorial update).
	public static int subState = 0;
// member taskMenuOffset: callers GameController2.java:660 GameController2.java:877 GameController2.java:1714 GameController2.java:1722 GameController2.java:1725 GameController2.java:1762 (+8 more)
// Slide offset of the task menu.
	public static int taskMenuOffset = 0;
// member taskMenuState: callers GameController2.java:62 GameController2.java:67 GameController2.java:657 GameController2.java:875 GameController2.java:876 GameController2.java:879 (+17 more)
// Task menu: 0 closing, 1 opening, 2 closed, 3 open.
	public static int taskMenuState = 2;
// member taskRowHeight: callers GameController2.java:669 GameController2.java:1723 GameController2.java:1746 GameController2.java:1756
// Row height of the task menu (initMoveState).
	public static int taskRowHeight = 0;
// member textCacheState: callers GameController2.java:2170 GameController2.java:2177 GameController2.java:2184 GameController2.java:2191 GameController2.java:2198 GameController2.java:2205 (+2 more)
// -1 rebuilds the cached label texts.
	public static int textCacheState = -1;
// member thirdTimerTarget: callers GameController2.java:2132 GameController2.java:2133
// Object of the third daily timer (GameController2 reads its state and calls markReady).
	public static VillageObject thirdTimerTarget = null;
// member ticketCount: callers GameController2.java:1269 GameController2.java:2833 GameController2.java:2869
// Tickets shown in the menu.
	public static int ticketCount = 0;
// member tilePos: callers GameController2.java:1080 GameController2.java:1081 GameController2.java:1315 GameController2.java:1323 GameController2.java:1324 GameController2.java:1328 (+5 more)
// Tile {x, y} found by findFreeArea / findEmptyTile.
	public static int[] tilePos = new int[2];
// member timerStarts: callers GameController2.java:315 GameController2.java:316 GameController2.java:382 GameController2.java:392 GameController2.java:411 GameController2.java:463 (+6 more)
// Start times of the four daily timers (GameScreen.loadTimers refills it).
	public static long[] timerStarts = new long[4];
// member toolsMenuOffset: callers GameController2.java:659 GameController2.java:1617 GameController2.java:1618 GameController2.java:1623 GameController2.java:1624 GameController2.java:1860 (+4 more)
// Slide offset of the tools menu.
	public static int toolsMenuOffset = 0;
// member toolsMenuState: callers GameController2.java:62 GameController2.java:64 GameController2.java:658 GameController2.java:1616 GameController2.java:1619 GameController2.java:1622 (+17 more)
// Tools menu: 0 closing, 1 opening, 2 closed, 3 open.
	public static int toolsMenuState = 2;
// member tutorialSlotReserved: callers GameController2.java:1363 GameController2.java:1366 GameController2.java:1369 GameController2.java:1378 GameController2.java:2353
// A slot is kept for the tutorial.
	public static boolean tutorialSlotReserved = false;
// member tutorialSlotShown: callers GameController2.java:1362 GameController2.java:1365 GameController2.java:1370 GameController2.java:1373 GameController2.java:2356 GameController2.java:3292
// The tutorial slot is shown.
	public static boolean tutorialSlotShown = false;
// member stripPositions: callers GameController2.java:2324 GameController2.java:2325 GameController2.java:3231 GameController2.java:3232 GameController2.java:3233 GameController2.java:3349 (+3 more)
// Slot strip positions, x/y pairs of the 16 slots of one strip (was MapConst.slotPositions; IceAgeCanvas.slotPositions is the mission screen's int[][]). Data not found in the program or the copies: it comes with the pack data (owner of the loader).
	public static int[] stripPositions = null;
// member bonusIcons: callers GameController2.java:2372 GameController2.java:2373
// Frame per bonus slot (was MapConst.bonusIcons). Data not found: one per bonusPrices entry;
// OPEN (values): frame 0.
	public static int[] bonusIcons = {0, 0};
// member bonusPrices: callers GameController2.java:2377 GameController2.java:2622
// Price per bonus slot (was MapConst.bonusPrices). Data not found. A bonus slot is an event
// neighbour (its name is text 3285 + slot, as GameScreen.loadTimers names neighbour q - 5), so one
// entry per neighborTimers entry; OPEN (values): 0.
	public static int[] bonusPrices = {0, 0};
// member spriteLoaded: callers GameController2.java:3498
// Sound ids to load: GameController2.setupKeyGroups allocates it (new boolean[92]), GameWorld.applySettings fills it, GameWorld.setFlags clears groups, GameWorld.loadFlaggedSprites loads the set ones (also GameWorld.java:657 1118 1868).
	public static boolean[] spriteLoaded = null;
// member soundKeyMap: callers GameController2.java:625 GameController2.java:1211 GameController2.java:1466 GameController2.java:1493
// Key to sound id rows {key, sound} (TileTables.remapTable, set by GameController2.initKeyBindings; findKeyIndexValue reads it). Not IceAgeCanvas.soundBank: GameController3 keeps an int bank offset under that name (mapSound).
	public static byte[][] soundKeyMap = null;

// --- methods (IceAgeCanvas) ---
// member isAreaBlocked: callers GameController2.java:733 GameController2.java:2521 GameController2.java:2522 GameController2.java:2523 GameController2.java:2524
// Whether any tile of the w x h area from (col, row) has a bit of mask in the physics map; tiles
// off the map count as blocked (GameWorld.hasPhysicsFlag). The copy GameLoader calls it
// hasFlagInArea (names.tsv); no copy holds its body.
	public static boolean isAreaBlocked(int col, int row, int w, int h, int mask) {
		for (int dy = 0; dy < h; dy++) {
			for (int dx = 0; dx < w; dx++) {
				if (GameWorld.hasPhysicsFlag(col + dx, row + dy, mask)) {
					return true;
				}
			}
		}
		return false;
	}
// member findFreeArea: callers GameController2.java:1080 GameController2.java:3546
// Looks for a w x h area free of mask nearest to (col, row), in rings of growing distance, and
// writes its tile into out[0], out[1]; false when the map holds none. The copy GameLoader calls it
// findEmptyArea (names.tsv: GameController2.findEmptyTile = GameLoader.findEmptyArea); no copy
// holds its body: written from its callers (placeActorOnEmptyTile, the turn in moveToward).
	public static boolean findFreeArea(int[] out, int col, int row, int w, int h, int mask) {
		int limit = GameWorld.getMapWidth() > GameWorld.getMapHeight() ? GameWorld.getMapWidth() : GameWorld.getMapHeight();
		for (int r = 0; r <= limit; r++) {
			for (int dy = -r; dy <= r; dy++) {
				for (int dx = -r; dx <= r; dx++) {
					if (dx != -r && dx != r && dy != -r && dy != r) {
						continue;
					}
					if (!isAreaBlocked(col + dx, row + dy, w, h, mask)) {
						out[0] = col + dx;
						out[1] = row + dy;
						return true;
					}
				}
			}
		}
		return false;
	}
// member isCellPressed: callers GameController2.java:134 GameController2.java:3235 GameController2.java:3236 GameController2.java:3237 GameController2.java:3240
// also used by: MapController.java:2292 (the same name and arguments), IceAgeCanvas.hitIcon (IceAgeCanvas.java).
// Whether the pointer (down or just released) is on the rectangle of element `element` of layout
// `layout` moved by (dx, dy): LoadManager.isCellHit with an offset (GameController2 said
// isMenuItemHit).
	public static boolean isCellPressed(int layout, int element, int dx, int dy) {
		if (!Platform.isPointerDown() && !Platform.isPointerReleased()) {
			return false;
		}
		LoadManager.getRect(tempRect, layout, element);
		return Platform.isPointerInRect(tempRect[0] + dx, tempRect[1] + dy, tempRect[2] - tempRect[0], tempRect[3] - tempRect[1]);
	}

// hitTestCursorMenu(layout, first, last, dx, dy) (GameController2.java:934) -> IceAgeCanvas.hitIcon (IceAgeCanvas.java: the
//   same form and work, from objects-needs.java). MapController.java:2306 still says hitTestCursorMenu.
// member setFlag: callers GameWorld.java:1912 (GameWorld.setFlags, which GameController2.setupKeyGroups
// now calls for the sound groups: was WorldDraw.setKeyGroup(group, false)).
// One entry of spriteLoaded, the sounds GameWorld.loadFlaggedSprites loads. Ids outside the array are
// passed over, as LoadManager.setFlag does for the sprite flags: the program's key groups
// (TileTables.navigationKeys) name sounds 92 and 93, past the 92 entries setupKeyGroups makes.
	public static void setFlag(int index, boolean value) {
		if (index >= 0 && index < spriteLoaded.length) {
			spriteLoaded[index] = value;
		}
	}
// member updateDrag: callers GameController2.java:3365 (was Sprite2.updateDrag; the sprites helper
// pointed it here: not sprite work).
// Per frame: dragging while the pointer drags, dragDelta the x movement since the last frame, so
// that the slot strip follows the finger (slotScrollX -= dragDelta). The copies' list drags
// (GameController3.updateTouchDrag, StageScreen.updateDrag) take the pointer movement the same way,
// pointerY - lastPointerY.
	public static void updateDrag() {
		dragging = Platform.isPointerDragged();
		dragDelta = dragging ? Platform.lastPointerX - Platform.pointerX : 0;
	}

// setMenuClosed / openSettings (were Sprite2.setMenuClosed / openSettings; the sprites helper pointed them
//   here) are held by ShopMenu, and GameController2 now calls them there:
//   setMenuClosed(closed) -> ShopMenu.setCoinFlag(closed) (IceAgeCanvas.overlayVisible: the key-driven map
//   cursor that ShopMenu.updatePlayerMove moves and ShopMenu.drawOverlay draws at cursorX / cursorY; it
//   hides while the tools or task menu is open and shows again when the menu closes or an entry is taken),
//   GameController2.java:955 2656 2660 2698 2738 2746 2751 2772 3467;
//   openSettings(true) -> ShopMenu.setActive(true) (key 16 opens the shop in coins, as in
//   MapController.toggleHint: "fj == 16 && featureEnabled -> ShopMenu.setActive(true)", and the copy
//   MenuScreens: "key == 16 && touchScreen -> GameState.openStore(true, false)"), GameController2.java:2790.
//   Sprite2.setMenuItems -> ShopMenu.setItemList, Sprite2.updateMenuCursor -> ShopMenu.moveCursor (2672 2684 3461).
// (drawHints, setTouchEnabled, addStat: declared at the end of this file.)
// refreshMenuItem(8, 18) (GameController2.java:2909, before element 18 of layout 8 is drawn) -> IceAgeCanvas.resetCell(8, 18),
//   the per-element cell update LoadManager runs on every element of a layer each frame (initLayer) and
//   on 4/5 (initStep); resetCell is not declared in any fragment yet (LoadManager's helper). Candidate:
//   same form (layout, element), nothing else in the program takes it.
// setSoftKeys(58, 32) (GameController2.java:3108, each frame of the slot screen input) -> IceAgeCanvas.drawMapCell(58, 32)
//   (fish-screen-needs.java): ShopMenu draws the same element 58/32 there (drawTitle, the keypad), the copies
//   as GameCanvas.drawFrameAnim(58, 32). also used by: GameController2.java:3108.
// member drawButtonRange (8 arguments): callers GameController2.java:1109 GameController2.java:1690 (was drawCursorMenu)
// The 6-argument drawButtonRange of fish-screen-needs.java moved by (dx, dy): elements first..last
// of a layout as their kind draws them, the button `selected` highlighted when `highlight` is set
// (the move cursor menu, layout 18, drawn beside the moved actor).
	public static void drawButtonRange(Graphics g, int layout, int first, int last, int selected, boolean highlight, int dx, int dy) {
		for (int i = first; i <= last && i < layouts[layout].length; i++) {
			short[] cell = layouts[layout][i];
			if (cell == null) {
				continue;
			}
			switch (cell[0]) {
				case 1:
					LoadManager.drawCell(g, layout, i, highlight && i == selected, false, dx, dy);
					break;
				case 2:
					GameController.drawSprite(g, layout, i, false, dx, dy);
					break;
				case 3:
					drawText(g, null, layout, i, dx, dy);
					break;
				case 4:
					drawIcon(g, layout, i, dx, dy);
					break;
				default:
					break;
			}
		}
	}

// (openSlotScreen: declared at the end of this file.)

// member activeLayer: callers GameController.java:159 GameController.java:178 GameController.java:231 GameController.java:288 GameController.java:290 GameController.java:437 (+2 more)
// The font text is measured and drawn with (GameController.select*Layer picks one of the three slots).
	public static Drawable activeLayer = null;
// member actorDataIndex: callers LoadManager.java:601 LoadManager.java:602 LoadManager.java:604 LoadManager.java:810
// Entry of "/5" the village load reads its map objects from (0 own village, village type - 3 for event villages).
	public static int actorDataIndex = 0;
// member actorKeys: callers GameWorld.java:423 GameWorld.java:424 GameWorld.java:919 GameWorld.java:920 GameWorld.java:926 GameWorld.java:930
// Actor entries kept across levels: column 0 the key GameScreen.sameValueAlt rates (setupLevel drops those rated 3 or more).
	public static int[][] actorKeys = null;
// member actorValues: callers GameWorld.java:426 GameWorld.java:922 GameWorld.java:929 GameWorld.java:932
// Values of the actorKeys entries (row nulled when dropped; 10001 in column 0 keeps it while paused).
	public static int[][] actorValues = null;
// member allowCursor: callers GameWorld.java:368 GameWorld.java:389 GameWorld.java:581 GameWorld.java:583
// GameWorld.renderFrame: the cursor may move this frame (reopened every frame).
	public static boolean allowCursor = true;
// member allowInteraction: callers GameWorld.java:367 GameWorld.java:388 GameWorld.java:549 GameWorld.java:553 GameWorld.java:576
// GameWorld.renderFrame: taps act on the map this frame.
	public static boolean allowInteraction = true;
// member allowScroll: callers GameWorld.java:366 GameWorld.java:387 GameWorld.java:548 GameWorld.java:552 GameWorld.java:563
// GameWorld.renderFrame: the map may scroll this frame.
	public static boolean allowScroll = true;
// member anchorX: callers GameWorld.java:979
// Point the camera centres on in mission 1, step 6, away from the base level (GameWorld.setupLevel).
	public static int anchorX = 0;
// member anchorY: callers GameWorld.java:979
// See anchorX.
	public static int anchorY = 0;
// member arraysToLoad: callers LoadManager.java:405 LoadManager.java:531 LoadManager.java:532 LoadManager.java:654 LoadManager.java:655 LoadManager.java:656 (+4 more)
// Pack "/8" array ids of the current load step 4 (LoadManager.loadArrays).
	public static int[] arraysToLoad = null;
// member awaitingPurchase: callers GameWorld.java:973 GameWorld.java:974
// A purchase check is due once the level is set up (GameWorld.setupLevel -> ShopMenu.checkPurchase).
	public static boolean awaitingPurchase = false;
// member baseLevel: callers GameWorld.java:910 GameWorld.java:1149 GameWorld.java:1664 GameWorld.java:1685 GameWorld.java:1688
// Level in play; 0 is the player's own village (GameWorld.isAtBaseLevel).
	public static int baseLevel = 0;
// member bounds: callers GameController.java:192 GameController.java:193 GameController.java:194 GameController.java:195
// Left, top, right, bottom of the view GameController.isRectVisible tests against when boundsCount > 0.
	public static int[] bounds = new int[4];
// member boundsCount: callers GameController.java:190
// Number of bounds set (0: the screen at the origin).
	public static int boundsCount = 0;
// member cancelFlag: callers GameWorld.java:576
// A cancel is pending this frame: the map takes no tap (GameWorld.updateGameplay).
	public static boolean cancelFlag = false;
// member cellIndex: callers GameWorld.java:1029 GameWorld.java:1331 GameWorld.java:1548
// Cell GameScreen.dispatchCell draws in village state 0; -1 none (initState(-1), exitState(1)).
	public static int cellIndex = -1;
// member cellRevealProgress: callers LoadManager.java:1248
// Layout cells with cell[13] > 0 stay hidden until |cellRevealProgress| exceeds cell[13] (LoadManager.drawCell).
	public static int cellRevealProgress = 0;
// member cells: callers GameController.java:342
// Per-screen cell values GameController.initGame resets (19 x 13, GameScreen.sameValue(0)).
	public static int[][] cells = new int[19][13];
// member clipCount: callers GameWorld.java:54 GameWorld.java:55 GameWorld.java:65 GameWorld.java:66 GameWorld.java:68 GameWorld.java:69 (+8 more)
// Dirty rects collected this frame (GameWorld.addClipRect).
	public static int clipCount = 0;
// member clipRects: callers GameWorld.java:49 GameWorld.java:54 GameWorld.java:55 GameWorld.java:56 GameWorld.java:57 GameWorld.java:58 (+16 more)
// Dirty rects {left, top, right, bottom}; GameWorld.resetClipRects allocates 30 and addClipRect grows it.
	public static int[][] clipRects = null;
// member clipTypes: callers GameWorld.java:72 GameWorld.java:75 GameWorld.java:76 GameWorld.java:78 GameWorld.java:80 GameWorld.java:1423
// Kind of each dirty rect (51 and 4: objects drawn over it); GameWorld.addClipRect allocates and grows it.
	public static int[] clipTypes = null;
// member clipUnion: callers GameWorld.java:1442 GameWorld.java:1443 GameWorld.java:1446 GameWorld.java:1447 GameWorld.java:1450 GameWorld.java:1451 (+9 more)
// Union of the dirty rects that GameWorld.redrawInClipRects clips to.
	public static int[] clipUnion = new int[4];
// member curLevel: callers GameWorld.java:910 GameWorld.java:1146 GameWorld.java:1662
// Level being set up; setupLevel copies it to baseLevel.
	public static int curLevel = 0;
// member currentMenu: callers GameWorld.java:205 GameWorld.java:206 GameWorld.java:207 GameWorld.java:209
// Object menu being shown (GameWorld.switchMenuPanel falls back to rootMenu). GameWorld asks it isHighlighted() and refresh()es it.
	public static VillageObject currentMenu = null;
// member currentOwnerId: callers LoadManager.java:885 LoadManager.java:887
// Owner id of the village being loaded: playerId for type 0, else neighborId (LoadManager load step 18).
	public static String currentOwnerId = null;
// member currentScreen: callers GameController.java:239 GameController.java:300 GameController.java:301 GameController.java:332 GameController.java:555 GameController.java:556
// GameController.setScreen / isScreen: the screen in front.
	public static int currentScreen = 0;
// member dailyData: callers GameWorld.java:1724
// Daily-bonus record data, dropped once GameWorld.updateDailyState has run.
	public static byte[] dailyData = null;
// member drawListDirty: callers GameWorld.java:214 GameWorld.java:217 GameWorld.java:675 GameWorld.java:1004 GameWorld.java:1286 GameWorld.java:1308 (+1 more)
// drawList needs sorting (GameWorld.sortPendingActors).
	public static boolean drawListDirty = false;
// member eventInterval: callers GameWorld.java:503 GameWorld.java:1495 GameWorld.java:1496
// Extra delay added to the 25000 units between village event flags (GameWorld.renderFrame / limitEventDelay).
	public static int eventInterval = 0;
// member followActive: callers GameController.java:591
// The camera follows by (followDx, followDy) each frame (GameController).
	public static boolean followActive = false;
// member followDx: callers GameController.java:592
// See followActive.
	public static int followDx = 0;
// member followDy: callers GameController.java:593
// See followActive.
	public static int followDy = 0;
// member fullRefresh: callers GameWorld.java:1223 GameWorld.java:1224 GameWorld.java:1324
// The next visibility pass rebuilds every actor (GameWorld.setFullRefresh).
	public static boolean fullRefresh = false;
// member hasSetup: callers GameWorld.java:540
// A setup screen is shown: the first gameplay frame only clears setupActive.
	public static boolean hasSetup = false;
// member history: callers GameController.java:35
// Pointer events of this frame, 3 columns; GameController.updateCamera moves them to prevHistory. Only read while historyCount > 0.
	public static int[][] history = null;
// member historyCount: callers GameController.java:33 GameController.java:37 GameController.java:38
// See history.
	public static int historyCount = 0;
// member images: callers GameWorld.java:2006 GameWorld.java:2010 GameWorld.java:2011 GameWorld.java:2016
// Images of load step 6 (GameWorld.loadNextImage allocates it).
	public static javax.microedition.lcdui.Image[] images = null;
// member inertiaActive: callers GameController.java:68 GameController.java:69 GameController.java:250 GameController.java:254 GameController.java:369
// Drag inertia moves the camera (GameController.setScrollInertia / updateInertia).
	public static boolean inertiaActive = false;
// member initialized: callers GameController.java:336
// GameController.initGame has run.
	public static boolean initialized = false;
// member isDualLevel: callers GameWorld.java:1145 GameWorld.java:1661
// 1 when the level in play is read from curLevel instead of baseLevel (GameWorld.isAtBaseLevel / getCurrentPhase).
	public static int isDualLevel = 0;
// member isVillageLoad: callers GameWorld.java:785 GameWorld.java:813 GameWorld.java:838 GameWorld.java:1941 GameWorld.java:1942
// The village is rebuilt from its objects record (GameWorld.loadVillage sets it).
	public static boolean isVillageLoad = false;
// member lastEventTime: callers GameWorld.java:503 GameWorld.java:504 GameWorld.java:1495 GameWorld.java:1496
// Server time (VillageSave.currentTimeOffset) of the last event flags.
	public static long lastEventTime = 0L;
// member launchTime: callers GameController.java:338 GameController.java:339
// Time of the launch (GameController.initGame; GameScreen reads it).
	public static long launchTime = 0L;
// member layerSlot1: callers GameController.java:178 GameController.java:225 GameController.java:435 GameController.java:569
// Font slot 1 (GameController.selectLayers/buildLayers: primaryLayer).
	public static Drawable layerSlot1 = null;
// member layerSlot2: callers GameController.java:159 GameController.java:226 GameController.java:436 GameController.java:570 GameController.java:599 GameController.java:628
// Font slot 2 (secondaryLayer; the default activeLayer).
	public static Drawable layerSlot2 = null;
// member layerSlot3: callers GameController.java:227 GameController.java:231 GameController.java:434 GameController.java:571
// Font slot 3 (tertiaryLayer).
	public static Drawable layerSlot3 = null;
// member loadFinished: callers LoadManager.java:154 LoadManager.java:164 LoadManager.java:355 LoadManager.java:361 LoadManager.java:409 LoadManager.java:481
// Every load step of the current load has run (LoadManager.advanceStep).
	public static boolean loadFinished = false;
// member loadIndex: callers GameWorld.java:1313 GameWorld.java:1314 GameWorld.java:1315 GameWorld.java:1316 GameWorld.java:1318
// Entry GameWorld.loadTextBatch reads next (its own step counter).
	public static int loadIndex = 0;
// member loadProgress: callers LoadManager.java:357 LoadManager.java:509 LoadManager.java:957
// Progress units done in this load (the loading bar).
	public static int loadProgress = 0;
// member loadProgressTotal: callers LoadManager.java:355 LoadManager.java:357 LoadManager.java:510 LoadManager.java:717
// Progress units of this load (LoadManager.sumStepWeights).
	public static int loadProgressTotal = 0;
// member loadStep: callers GameWorld.java:1313 GameWorld.java:1318
// Step of loadSteps GameWorld.loadTextBatch works on.
	public static int loadStep = 0;
// member loadStepCount: callers LoadManager.java:444 LoadManager.java:456 LoadManager.java:460 LoadManager.java:461 LoadManager.java:462 LoadManager.java:467 (+2 more)
// Load steps queued (LoadManager.addLoadStep).
	public static int loadStepCount = 0;
// member loadStepIndex: callers GameWorld.java:157 GameWorld.java:854 GameWorld.java:893 GameWorld.java:2009 LoadManager.java:159 LoadManager.java:477 (+8 more)
// Load step running.
	public static int loadStepIndex = 0;
// member loadStepProgress: callers GameWorld.java:154 GameWorld.java:158 GameWorld.java:159 GameWorld.java:162 GameWorld.java:164 GameWorld.java:165 (+61 more)
// Units done in the running step (GameWorld.loadNextSprite / loadResourceBatch advance it too).
	public static int loadStepProgress = 0;
// member loadStepTotals: callers GameWorld.java:157 GameWorld.java:854 GameWorld.java:893 GameWorld.java:2009 LoadManager.java:452 LoadManager.java:461 (+5 more)
// Units per queued step (LoadManager.resetLoadSteps allocates 20).
	public static int[] loadStepTotals = null;
// member loadStepTypes: callers LoadManager.java:445 LoadManager.java:451 LoadManager.java:456 LoadManager.java:460 LoadManager.java:504 LoadManager.java:740 (+1 more)
// Kind of each queued step (LoadManager.resetLoadSteps allocates 20).
	public static int[] loadStepTypes = null;
// member loadSteps: callers GameWorld.java:1313 GameWorld.java:1318
// Entry counts per step for GameWorld.loadTextBatch.
	public static int[] loadSteps = null;
// member loadedFlag: callers GameWorld.java:872
// Cleared when the tile-layer sprite of a slot is reloaded (GameWorld.loadResourceBatch).
	public static boolean loadedFlag = false;
// member loadingScreenFirstFrame: callers LoadManager.java:347 LoadManager.java:349 LoadManager.java:514
// The loading screen starts its animation on its first frame (LoadManager.handleSoundInput).
	public static boolean loadingScreenFirstFrame = false;
// member loadingScreenSprites: callers LoadManager.java:36 LoadManager.java:37 LoadManager.java:38 LoadManager.java:314 LoadManager.java:315 LoadManager.java:316 (+14 more)
// Sprite ids the loading screen needs; kept loaded (LoadManager.releaseUnused).
	public static int[] loadingScreenSprites = null;
// member lockedFlag: callers GameWorld.java:610 GameWorld.java:1953 GameWorld.java:1993
// The village is busy being set up (GameWorld.prepareActors / setActorsReady); no mission reward then.
	public static boolean lockedFlag = false;
// member mapHeight: callers GameController.java:419
// See mapMinX.
	public static int mapHeight = 0;
// member mapMinX: callers GameController.java:415 GameController.java:416
// Camera limits: GameController.clampCamera keeps the view inside mapMinX .. mapMinX + mapWidth.
	public static int mapMinX = 0;
// member mapMinY: callers GameController.java:418 GameController.java:419
// See mapMinX.
	public static int mapMinY = 0;
// member mapPixelHeight: callers GameWorld.java:1008 GameWorld.java:1654
// Height of tile layer 0 (GameWorld.initLayers).
	public static int mapPixelHeight = 0;
// member mapPixelWidth: callers GameWorld.java:1081 GameWorld.java:1653
// Width of tile layer 0 (GameWorld.initLayers).
	public static int mapPixelWidth = 0;
// member mapWidth: callers GameController.java:416
// See mapMinX.
	public static int mapWidth = 0;
// member maxDragSq: callers GameController.java:14 GameController.java:27 GameController.java:28 GameController.java:622
// Largest squared distance from the press point this press (GameController.isWithinRadius).
	public static int maxDragSq = 0;
// member menuInitDone: callers GameWorld.java:409 GameWorld.java:410
// The menus were counted once (GameWorld.renderFrame state 0).
	public static boolean menuInitDone = false;
// member menuTarget: callers GameController.java:559
// Pending menu target of screen 5 (GameController.restoreScreen clears it).
	public static int menuTarget = -1;
// member modalTarget: callers GameWorld.java:593 GameWorld.java:599
// Object that holds village state 15 open while a worker joins it (VillageSave.setCurrentTarget sets it; it was
// held there a second time as currentTarget).
	public static VillageObject modalTarget = null;
// member needsReload: callers GameWorld.java:420 GameWorld.java:430 GameWorld.java:1336
// Village state 0 reloads the task array once nothing is queued (GameWorld.initState(0)).
	public static boolean needsReload = false;
// member neighborCount: callers LoadManager.java:865
// Count of the visited village.
	public static int neighborCount = 0;
// member neighborFlags: callers LoadManager.java:867
// Flags of the visited village.
	public static int neighborFlags = 0;
// member neighborId: callers LoadManager.java:887
// Social id of the neighbour being visited. OPEN: nothing sets it.
	public static String neighborId = null;
// member neighborMap: callers LoadManager.java:863
// Map data of the visited village.
	public static byte[] neighborMap = null;
// member neighborName: callers LoadManager.java:862 LoadManager.java:902
// Name of the village being visited (load step 18 takes pendingNeighborName).
	public static String neighborName = null;
// member neighborTime: callers LoadManager.java:866
// Time of the visited village.
	public static long neighborTime = 0L;
// member neighborValue: callers LoadManager.java:864
// Value of the visited village.
	public static int neighborValue = 0;
// member offsetChanged: callers GameWorld.java:1223 GameWorld.java:1511
// The tile layers scrolled this frame (GameWorld.updateLayerScroll).
	public static boolean offsetChanged = false;
// member offsetX: callers GameWorld.java:43 GameWorld.java:1476 GameWorld.java:1507
// View offset of the tile layers (GameWorld.worldToViewX, Sprite.setLayerPosition).
	public static int offsetX = 0;
// member offsetY: callers GameWorld.java:1211 GameWorld.java:1476 GameWorld.java:1507
// See offsetX.
	public static int offsetY = 0;
// member overlayShown: callers GameWorld.java:254 GameWorld.java:330 GameWorld.java:334 GameWorld.java:380 GameWorld.java:488
// A MissionController overlay screen takes input and draw (GameWorld.renderFrame / updateFrame).
	public static boolean overlayShown = false;
// member pauseRequested: callers GameWorld.java:334 GameWorld.java:386 GameWorld.java:395 GameWorld.java:1793
// Scripted pause: gameplay of state 0 waits for setupDone.
	public static boolean pauseRequested = false;
// member pendingFlag1: callers GameController.java:633
// GameController.resetFlags clears it with the input.
	public static boolean pendingFlag1 = false;
// member pendingFlag2: callers GameController.java:634
// See pendingFlag1.
	public static boolean pendingFlag2 = false;
// member pendingNeighborCount: callers LoadManager.java:865 LoadManager.java:876
// See pendingNeighborName.
	public static int pendingNeighborCount = 0;
// member pendingNeighborFlags: callers LoadManager.java:867 LoadManager.java:879
// See pendingNeighborName.
	public static int pendingNeighborFlags = 0;
// member pendingNeighborMap: callers LoadManager.java:863 LoadManager.java:872
// See pendingNeighborName.
	public static byte[] pendingNeighborMap = null;
// member pendingNeighborName: callers LoadManager.java:862 LoadManager.java:871 LoadManager.java:927
// Neighbour data received and waiting for load step 18 (then moved to neighbor* and cleared). OPEN: the social service stand-in never fills them.
	public static String pendingNeighborName = null;
// member pendingNeighborSlot: callers LoadManager.java:880
// See pendingNeighborName.
	public static int pendingNeighborSlot = -1;
// member pendingNeighborTime: callers LoadManager.java:866 LoadManager.java:878
// See pendingNeighborName.
	public static long pendingNeighborTime = 0L;
// member pendingNeighborTimers: callers LoadManager.java:873
// Timer entry ("t0,t1,t2,t3,") received with the neighbour data. See pendingNeighborName.
	public static String pendingNeighborTimers = null;
// member pendingNeighborValue: callers LoadManager.java:864 LoadManager.java:875
// See pendingNeighborName.
	public static int pendingNeighborValue = 0;
// member pendingState: callers GameWorld.java:11 GameWorld.java:12 GameWorld.java:15 GameWorld.java:18 GameWorld.java:23 GameWorld.java:26 (+11 more)
// Village sub-state requested by GameWorld.changeState; -1 none (GameWorld.applyPendingState). Also GameScreen.java:1441.
	public static int pendingState = -1;
// member pendingTimer: callers GameWorld.java:519 GameWorld.java:522
// Save flag 32 is set every third frame while this counts down from a value >= 0 (GameWorld.renderFrame).
	public static int pendingTimer = -1;
// member physicsMap: callers GameWorld.java:124 GameWorld.java:715 GameWorld.java:1398 GameWorld.java:1401 GameWorld.java:1669 GameWorld.java:1779
// Tile flags of the map (GameWorld.initPhysicsMap allocates it).
	public static byte[] physicsMap = null;
// member playerId: callers LoadManager.java:885
// The player's social id. OPEN: nothing in the program sets it (social service stand-in: none).
	public static String playerId = null;
// member pressX: callers GameController.java:12 GameController.java:15 GameController.java:24
// Pointer press point (GameController.updateCamera).
	public static int pressX = 0;
// member pressY: callers GameController.java:13 GameController.java:16 GameController.java:25
// See pressX.
	public static int pressY = 0;
// member prevHistory: callers GameController.java:35
// Last frame's history (same size as history).
	public static int[][] prevHistory = null;
// member prevHistoryCount: callers GameController.java:37
// See prevHistory.
	public static int prevHistoryCount = 0;
// member previousSubState: callers GameWorld.java:22
// Village sub-state left by the last GameWorld.applyPendingState (not IceAgeCanvas.previousState, the top-level state LoadManager.startLoading reads). GameScreen.java:1441 1442 read the sub-state: its owner should say previousSubState there.
	public static int previousSubState = -1;
// member primaryLayer: callers GameController.java:160 GameController.java:223 GameController.java:224 GameController.java:225 GameController.java:435 GameController.java:530 (+7 more)
// Font read from "/3" entry 2 (GameController.loadLevelData).
	public static Drawable primaryLayer = null;
// member pursuitData: callers LoadManager.java:564 LoadManager.java:565
// Record "iceagevillagef6" read for a visited village (LoadManager.startLoading -> VillageSave.loadPursuit).
	public static byte[] pursuitData = null;
// member pursuitLoaded: callers LoadManager.java:565 LoadManager.java:567
// VillageSave.loadPursuit accepted pursuitData.
	public static boolean pursuitLoaded = false;
// member pursuitPending: callers LoadManager.java:546 LoadManager.java:570
// A pursuit request is pending: the pursuit record is not read (LoadManager.startLoading).
	public static boolean pursuitPending = false;
// member requestFlag1: callers GameController.java:583
// First flag of the last GameController.requestScreen.
	public static boolean requestFlag1 = false;
// member requestFlag2: callers GameController.java:584
// Second flag of the last GameController.requestScreen.
	public static boolean requestFlag2 = false;
// member requestPause: callers GameWorld.java:331 GameWorld.java:607
// A timed pause (timerStart .. timerEnd) is requested in village state 0.
	public static boolean requestPause = false;
// member requestedArg: callers GameController.java:337 GameController.java:582
// Screen that GameController.requestScreen passes on through screen 1.
	public static int requestedArg = -1;
// member requestedScreen: callers GameController.java:334 GameController.java:581 GameController.java:586
// Screen GameController.requestScreen asked for; -1 none.
	public static int requestedScreen = -1;
// member resumeVillage: callers LoadManager.java:1349 LoadManager.java:1354
// The start-up load goes straight to the village instead of the sound question (LoadManager.finishLoad).
	public static boolean resumeVillage = false;
// member rootMenu: callers GameWorld.java:200 GameWorld.java:201 GameWorld.java:202 GameWorld.java:203 GameWorld.java:205 GameWorld.java:209
// Root of the object menu (flags 128, 256, 512 cleared by GameWorld.switchMenuPanel).
	public static VillageObject rootMenu = null;
// member saveEnabled: callers GameWorld.java:529
// When clear, GameWorld.renderFrame writes the flagged records every frame (VillageSave.clearGameData).
	public static boolean saveEnabled = false;
// member savedClip: callers LoadManager.java:1441 LoadManager.java:1443 LoadManager.java:1476 LoadManager.java:1479 LoadManager.java:1481 LoadManager.java:1512
// Clip saved around a clipped text draw (LoadManager.getClipBounds / setClipBounds).
	public static int[] savedClip = new int[4];
// member savedState: callers GameWorld.java:783
// Saved state of a friend village (types 1 and 3) that GameWorld.updateWorldActors hands to GameScreen.loadState. OPEN: nothing fills it yet (the neighbour map of load step 18 is the candidate).
	public static byte[] savedState = null;
// member savedTimes: callers GameWorld.java:1719
// Saved times; [2] the last daily bonus (GameWorld.updateDailyState).
	public static long[] savedTimes = new long[3];
// member sb: callers GameController.java:783 GameController.java:784 GameController.java:786 GameController.java:787 GameController.java:789
// Scratch buffer of GameController's text edits.
	public static StringBuffer sb = new StringBuffer();
// member sceneDrawn: callers GameWorld.java:345 GameWorld.java:1066
// Village state 0 drew its scene this frame (GameWorld.updateCurrentState).
	public static boolean sceneDrawn = false;
// member scratchBounds: callers GameWorld.java:1243 GameWorld.java:1245 GameWorld.java:1247 GameWorld.java:1276 GameWorld.java:1278 GameWorld.java:1280
// Bounds of one actor for the visibility test (GameWorld.updateVisibleActors).
	public static int[] scratchBounds = new int[4];
// member screenRequested: callers GameController.java:335 GameController.java:587
// GameController.requestScreen set requestedScreen.
	public static boolean screenRequested = false;
// member scrollBounds: callers GameWorld.java:986 GameWorld.java:987 GameWorld.java:988 GameWorld.java:989 GameWorld.java:990 GameWorld.java:992 (+3 more)
// Union of the dirty parts of tile layer 0 (GameWorld.computeViewBounds).
	public static int[] scrollBounds = new int[4];
// member scrollOffsetX: callers GameWorld.java:1655
// Layer scroll offset (GameWorld.initLayers resets it).
	public static int scrollOffsetX = 0;
// member scrollOffsetY: callers GameWorld.java:1656
// See scrollOffsetX.
	public static int scrollOffsetY = 0;
// member scrollTransition: callers GameController.java:93 GameController.java:99 GameController.java:104 GameController.java:368 GameController.java:377 GameController.java:390 (+1 more)
// A timed camera move runs (GameController.startScrollTransition / updateScrollTransition).
	public static boolean scrollTransition = false;
// member scrollVelX: callers GameController.java:70 GameController.java:252 GameController.java:264 GameController.java:269 GameController.java:274
// Drag inertia velocity (GameController.updateInertia).
	public static int scrollVelX = 0;
// member scrollVelY: callers GameController.java:71 GameController.java:253 GameController.java:265 GameController.java:270 GameController.java:275
// See scrollVelX.
	public static int scrollVelY = 0;
// member secondaryLayer: callers GameController.java:161 GameController.java:224 GameController.java:226 GameController.java:436 GameController.java:437 GameController.java:533 (+6 more)
// Font read from "/3" entry 1, linked to primaryLayer (GameController.loadLevelData).
	public static Drawable secondaryLayer = null;
// member setupActive: callers GameWorld.java:540 GameWorld.java:541 GameWorld.java:551 GameWorld.java:558 GameWorld.java:559 GameWorld.java:572 (+1 more)
// See hasSetup.
	public static boolean setupActive = false;
// member setupDone: callers GameWorld.java:338 GameWorld.java:395 GameWorld.java:1794
// The scripted setup finished (GameWorld.resetSelection).
	public static boolean setupDone = false;
// member setupPending: callers GameWorld.java:386
// While pauseRequested, the frame allows no scroll, tap or cursor.
	public static boolean setupPending = false;
// member socialMode: callers LoadManager.java:145 LoadManager.java:181 LoadManager.java:190 LoadManager.java:369 LoadManager.java:537 LoadManager.java:557 (+1 more)
// Social (online) play: loads wait for neighbour data. The social service is a stand-in that is not available, so it stays false.
	public static boolean socialMode = false;
// member socialRequestTime: callers LoadManager.java:938
// Time of the social request (load step 18 gives up after 30000 ms).
	public static long socialRequestTime = 0L;
// member socialStatus: callers LoadManager.java:923 LoadManager.java:948
// Last social status message.
	public static String socialStatus = null;
// member socialTimedOut: callers LoadManager.java:949
// Load step 18 timed out waiting for neighbour data.
	public static boolean socialTimedOut = false;
// member socialWaitMessage: callers LoadManager.java:927 LoadManager.java:947
// What load step 18 is waiting for.
	public static String socialWaitMessage = null;
// member socialWaiting: callers LoadManager.java:145 LoadManager.java:369
// A social request is pending (LoadManager.update waits).
	public static boolean socialWaiting = false;
// member softkeyLayout: callers LoadManager.java:215
// Font whose custom characters are the softkey icons (LoadManager.setupSoftkeyAreas: Drawable.setCustomChars; the copy: fontBold.applyLayout(charSet, sizes)). OPEN: which font; only social mode reaches it.
	public static Drawable softkeyLayout = null;
// member softkeyRects: callers LoadManager.java:215
// The five characters that stand for the softkey icons (see softkeyLayout; the copy: charSet). OPEN: values.
	public static char[] softkeyRects = null;
// member spriteDataA: callers GameWorld.java:857 GameWorld.java:1016 GameWorld.java:1618 GameWorld.java:1645 GameWorld.java:1646
// Tile data of the tile-layer slots (GameWorld.loadResourceBatch; resetSprites reallocates).
	public static byte[][] spriteDataA = new byte[5][];
// member spriteExtra: callers GameWorld.java:883 GameWorld.java:1018 GameWorld.java:1621 GameWorld.java:1647 GameWorld.java:1648
// Extra data of the tile-layer slots.
	public static byte[][] spriteExtra = new byte[5][];
// member spriteFlags: callers GameWorld.java:181 LoadManager.java:105 LoadManager.java:110 LoadManager.java:113 LoadManager.java:132 LoadManager.java:133 (+1 more)
// Per sprite id: bit 2 reset cache, bit 1 build cache 0 (LoadManager.initSpriteFlags allocates 206).
	public static byte[] spriteFlags = null;
// member spriteH: callers GameWorld.java:1111 GameWorld.java:1636 GameWorld.java:1639 GameWorld.java:1641
// Tile height of the layers.
	public static int spriteH = 0;
// member spriteInfo: callers GameWorld.java:860 GameWorld.java:863 GameWorld.java:1017 GameWorld.java:1620 GameWorld.java:1645 GameWorld.java:1646
// Size info of the tile-layer slots.
	public static byte[][] spriteInfo = new byte[5][4];
// member spriteLoadFlags: callers LoadManager.java:12 LoadManager.java:13 LoadManager.java:139 LoadManager.java:418 LoadManager.java:422 LoadManager.java:423 (+3 more)
// Sprite ids to load in this load (LoadManager.initFlags / setFlag).
	public static boolean[] spriteLoadFlags = null;
// member spriteObjects: callers GameWorld.java:868 GameWorld.java:869 GameWorld.java:870 GameWorld.java:876 GameWorld.java:878 GameWorld.java:879 (+12 more)
// Tile sprites of the tile-layer slots (GameWorld.releaseSprites reallocates).
	public static Drawable[] spriteObjects = new Drawable[5];
// member spriteSlotCount: callers GameWorld.java:42 GameWorld.java:852 GameWorld.java:857 GameWorld.java:860 GameWorld.java:863 GameWorld.java:868 (+14 more)
// Tile-layer slots loaded.
	public static int spriteSlotCount = 0;
// member spriteW: callers GameWorld.java:1110 GameWorld.java:1635 GameWorld.java:1638 GameWorld.java:1641
// Tile width of the layers (GameWorld.initLayers).
	public static int spriteW = 0;
// member spritesReady: callers GameWorld.java:249 GameWorld.java:1024 GameWorld.java:1524 GameWorld.java:1631
// Tile layers exist (GameWorld.initLayers).
	public static boolean spritesReady = false;
// member spritesToLoad: callers GameWorld.java:159 GameWorld.java:165 GameWorld.java:166 GameWorld.java:167 GameWorld.java:168 GameWorld.java:169 (+31 more)
// Sprite ids of the current load step 5 (GameWorld.loadNextSprite).
	public static int[] spritesToLoad = null;
// member spritesToLoadCount: callers LoadManager.java:32 LoadManager.java:408 LoadManager.java:429 LoadManager.java:432 LoadManager.java:706
// Entries of spritesToLoad in use (LoadManager.collectFlaggedIndices).
	public static int spritesToLoadCount = 0;
// member stormTimer: callers GameWorld.java:969 GameWorld.java:1896 GameWorld.java:1898 GameWorld.java:1899 GameWorld.java:1900 GameWorld.java:1911 (+1 more)
// Intro countdown: the camera holds while above 800 (GameWorld.updateCamera).
	public static int stormTimer = 0;
// member tagMask: callers LoadManager.java:251 LoadManager.java:296
// tagText with the tags replaced so far.
	public static String tagMask = null;
// member tagText: callers LoadManager.java:234 LoadManager.java:235 LoadManager.java:238 LoadManager.java:243 LoadManager.java:250 LoadManager.java:296 (+5 more)
// Text whose "^NNN" image tags LoadManager.parseTagLayout replaces.
	public static String tagText = null;
// member tertiaryLayer: callers GameController.java:162 GameController.java:227 GameController.java:434 GameController.java:571
// Third font slot; nothing in the program loads it (GameController.resetLevel clears it).
	public static Drawable tertiaryLayer = null;
// member textLayout: callers LoadManager.java:1373 LoadManager.java:1375
// Font countLines wraps text with (wrapText / getLineHeight / getLineSpacing): the font the layout draws in. OPEN: which of the three fonts; nothing assigns it.
	public static Drawable textLayout = null;
// member textTable: callers GameWorld.java:1315
// Strings GameWorld.loadTextBatch decodes, one per entry.
	public static String[] textTable = null;
// member texts: callers GameController.java:140 GameController.java:141 GameController.java:143 GameController.java:147 GameController.java:149 GameController.java:505 (+5 more)
// Text pages (GameController.loadTextArrays / getText).
	public static String[][] texts = null;
// member tileCodeVersion: callers GameController.java:221
// 2: GameController.buildLayers converts the tile codes.
	public static int tileCodeVersion = 0;
// member tileCodes: callers GameController.java:218 GameController.java:219 GameController.java:220 GameController.java:539
// Unconverted tile codes of the fonts ("/3" array 3).
	public static int[] tileCodes = null;
// member tileMapsToLoad: callers GameWorld.java:857 GameWorld.java:859 GameWorld.java:867 GameWorld.java:877 GameWorld.java:882 GameWorld.java:883 (+4 more)
// "/6" entry ids of load step 7, six per tile-layer slot (GameWorld.loadResourceBatch).
	public static int[] tileMapsToLoad = null;
// member timerEnd: callers GameWorld.java:607
// End of the requested pause (see requestPause).
	public static long timerEnd = 0L;
// member timerStart: callers GameWorld.java:607
// Start of the requested pause (see requestPause).
	public static long timerStart = 0L;
// member toggleState: callers GameWorld.java:610 GameWorld.java:612
// The mission reward of village state 0 is due once (GameWorld.updateGameplay).
	public static boolean toggleState = false;
// member touchHeld: callers GameWorld.java:564 GameWorld.java:566 GameWorld.java:568 GameWorld.java:576
// The map holds the touch (MapController.tickModeState).
	public static boolean touchHeld = false;
// member touchLatched: callers GameWorld.java:571 GameWorld.java:576
// The touch was taken this frame.
	public static boolean touchLatched = false;
// member transitionDuration: callers GameController.java:98 GameController.java:108 GameController.java:384
// See scrollTransition.
	public static int transitionDuration = 0;
// member transitionElapsed: callers GameController.java:95 GameController.java:98 GameController.java:109 GameController.java:385
// See scrollTransition.
	public static int transitionElapsed = 0;
// member transitionFromX: callers GameController.java:110 GameController.java:386
// See scrollTransition.
	public static int transitionFromX = 0;
// member transitionFromY: callers GameController.java:111 GameController.java:387
// See scrollTransition.
	public static int transitionFromY = 0;
// member transitionToX: callers GameController.java:100 GameController.java:102 GameController.java:112 GameController.java:388
// See scrollTransition.
	public static int transitionToX = 0;
// member transitionToY: callers GameController.java:101 GameController.java:103 GameController.java:113 GameController.java:389
// See scrollTransition.
	public static int transitionToY = 0;
// member tutorialActive: callers LoadManager.java:1283
// Tutorial highlight of layout 16 element 22 (LoadManager.drawCell).
	public static boolean tutorialActive = false;
// member tutorialStepDone: callers LoadManager.java:1283
// See tutorialActive.
	public static boolean tutorialStepDone = false;
// member updateCount: callers GameWorld.java:680 GameWorld.java:705 GameWorld.java:734 GameWorld.java:737 GameWorld.java:1098 GameWorld.java:1676 (+2 more)
// Entries of updateList.
	public static int updateCount = 0;
// member updateList: callers GameWorld.java:679 GameWorld.java:706 GameWorld.java:707 GameWorld.java:728 GameWorld.java:732 GameWorld.java:733 (+7 more)
// Actors updated every frame (GameWorld.allocUpdateQueue allocates it).
	public static VillageObject[] updateList = null;
// member viewBounds: callers GameWorld.java:1110 GameWorld.java:1111 GameWorld.java:1112 GameWorld.java:1113 GameWorld.java:1115 GameWorld.java:1116 (+2 more)
// View rect in tile-layer pixels (GameWorld.updateBackground).
	public static int[] viewBounds = new int[4];
// member viewHeight: callers GameWorld.java:942 GameWorld.java:945 GameWorld.java:948 GameWorld.java:971 GameWorld.java:1077 GameWorld.java:1201
// Start view y of the level.
	public static int viewHeight = 0;
// member viewWidth: callers GameWorld.java:941 GameWorld.java:944 GameWorld.java:948 GameWorld.java:971 GameWorld.java:1076 GameWorld.java:1200
// Start view x of the level (map record 203 or setupLevel) (name from the caller).
	public static int viewWidth = 0;
// member villageData: callers GameWorld.java:788 GameWorld.java:839 GameWorld.java:1937 GameWorld.java:1939 GameWorld.java:1941 GameWorld.java:1943
// The village's objects record "iceagevillagef6" (GameWorld.loadVillage reads it; VillageSave.loadVillageObjects / loadDisabledFlags parse it).
	public static byte[] villageData = null;
// member villageEntered: callers LoadManager.java:170 LoadManager.java:175
// The visited village was saved on this entry (LoadManager.update).
	public static boolean villageEntered = false;
// member villageTimers: callers LoadManager.java:892 LoadManager.java:897 LoadManager.java:904 LoadManager.java:906 LoadManager.java:909 LoadManager.java:911 (+1 more)
// Timers of the village being loaded (load step 18: GameScreen.parseLongs).
	public static long[] villageTimers = null;
// member villageVisitCount: callers LoadManager.java:173
// Villages visited.
	public static int villageVisitCount = 0;
// member waitingForData: callers LoadManager.java:932
// Load step 18 waits for other neighbour data.
	public static boolean waitingForData = false;
// member waitingForMap: callers LoadManager.java:928 LoadManager.java:932
// Load step 18 waits for the neighbour's map.
	public static boolean waitingForMap = false;
// member waitingForTimer: callers LoadManager.java:928 LoadManager.java:932
// Load step 18 waits for the neighbour's timers.
	public static boolean waitingForTimer = false;
// ----- methods -----
// member readRecordStore: callers LoadManager.java:770 (load step 2 "read rms" of the start-up load, state 2)
// Reads the saved game back, record by record, with VillageSave's loaders, which no other caller runs:
// the header first (validateHeader writes a fresh one when there is none), then the options ("f1"),
// the terrain ("f2"), the levels ("f3"), the timers ("f5"), the campaign ("f4", which resets its fields
// when missing) and the map record ("f7"). Each loader leaves its fields untouched (or at their defaults)
// when its record is missing, so a first start reads nothing. The copy GameLoader's "read rms" step
// reads the same records ("f2", "f3", "f5", then "f4"). The objects record "f6" is read by the village
// load (GameWorld.loadVillage).
	public static void readRecordStore() {
		// The mission table ("f3" is read into it, and the village's jobs and saves walk it) is
		// allocated by MissionController.initTaskStates, which no file calls: every mission at -1
		// until its record is read.
		MissionController.initTaskStates();
		// The player's stats start at their defaults; section 0 of "iceagevillagef5" reads into them.
		GameScreen.initStats();
		if (!VillageSave.validateHeader()) {
			logMessage("RMS: no saved game");
		}
		VillageSave.loadOptionRecord();
		VillageSave.loadTerrainRecord();
		VillageSave.loadLevelRecord();
		VillageSave.loadTimerRecord();
		VillageSave.loadHeaderRecord();
		VillageSave.loadMapRecord();
	}
// member initTile: callers GameController.java:492 (GameController.loadAllTiles, "/4" open, i = 0..86)
// Layout i of the layout table: pack "/4" entry i is a 2-dimension short array (element, field), as
// /work/frag/pack-layout.txt describes pack arrays. The copy: GameState.loadTiles(i) under
// beginResource("/4").
	public static void initTile(int i) {
		layouts[i] = (short[][]) Platform.readPackArray(i);
	}
// member getViewWidth: callers GameController.java:199 GameController.java:205 (names.tsv: GameCanvas.getWidth)
	public static int getViewWidth() {
		return Platform.getScreenWidth();
	}
// member getViewHeight: callers GameController.java:200 GameController.java:206 (names.tsv: GameCanvas.getHeight)
	public static int getViewHeight() {
		return Platform.getScreenHeight();
	}
// member applyOffset: callers GameController.java:306 (GameController.applyArrayOffset(out, layout, element, flag);
//   MapController.java:587 passes IceAgeCanvas.rectBuf, layout 11 and a tab button's element)
// Bounds {left, top, right, bottom} of a layout element (LoadManager.getRect), moved by (dx, dy).
	public static void applyOffset(int[] out, int layout, int element, int dx, int dy) {
		LoadManager.getRect(out, layout, element);
		out[0] += dx;
		out[1] += dy;
		out[2] += dx;
		out[3] += dy;
	}
// member searchTiles: callers GameController.java:166 (GameController.searchArray(out, layout, element): GameScreen.java:1270
//   drawUpgradeIcon takes its result as the full width of the fill element whose bounds it put in out)
// Fills out with the element's bounds (applyOffset) and returns its width.
	public static int searchTiles(int[] out, int layout, int element, boolean unused, int dx, int dy) {
		applyOffset(out, layout, element, dx, dy);
		return out[2] - out[0];
	}
// member scanTiles: callers GameController.java:235 (GameController.findValue(out, layout, element); no program caller yet)
// The same bounds as searchTiles; returns the height (GameController's pair to searchArray's width: a guess from the pair).
	public static int scanTiles(int[] out, int layout, int element, boolean unused, int dx, int dy) {
		applyOffset(out, layout, element, dx, dy);
		return out[3] - out[1];
	}
// member isCellTouched: callers LoadManager.java:70 (LoadManager.isTouched(layout, element): pressed = pointer down or released)
// Like isCellPressed, with the press state given by the caller.
	public static boolean isCellTouched(int layout, int element, boolean pressed, int dx, int dy) {
		if (!pressed) {
			return false;
		}
		LoadManager.getRect(tempRect, layout, element);
		return Platform.isPointerInRect(tempRect[0] + dx, tempRect[1] + dy, tempRect[2] - tempRect[0], tempRect[3] - tempRect[1]);
	}
// member isCellClicked: callers LoadManager.java:1324 (LoadManager.checkCell(layout, element))
// A tap that ends on the element: the pointer is released inside its bounds.
	public static boolean isCellClicked(int layout, int element, int dx, int dy) {
		if (!Platform.isPointerReleased()) {
			return false;
		}
		LoadManager.getRect(tempRect, layout, element);
		return Platform.isPointerInRect(tempRect[0] + dx, tempRect[1] + dy, tempRect[2] - tempRect[0], tempRect[3] - tempRect[1]);
	}
// member drawGuiElement: callers LoadManager.java:1320 (LoadManager.drawAt(layout, element) passes (Platform.graphics, null, layout, element, 0, 0))
// One element of a layout as its kind draws it: LoadManager.drawAt is the same work as drawMapCell
// (declared above, drawElement); an element of kind 1 is moved by (dx, dy), and a text given here is
// drawn in the element in place of its text id.
	public static void drawGuiElement(Graphics g, String text, int layout, int element, int dx, int dy) {
		short[] cell = layouts[layout][element];
		if (cell == null) {
			return;
		}
		if (cell[0] == 1 && (dx != 0 || dy != 0)) {
			LoadManager.drawCell(g, layout, element, false, false, dx, dy);
		} else {
			drawElement(g, layout, element, false);
		}
		if (text != null) {
			LoadManager.drawText(text, cell[2] + dx, cell[3] + dy, 0, 0, 0, layout, element, (short) 0);
		}
	}
// member drawGuiFrame: callers LoadManager.java:1316 (LoadManager.drawSprite(g, layout, element, frameId) passes palette -1, flip false)
// Frame frameId of the element's sprite at the element's position; palette -1 keeps the sprite's
// palette, flip draws it mirrored (transform 1, as Drawable.paintFrame takes it).
	public static void drawGuiFrame(Graphics g, int layout, int element, int frameId, int palette, boolean flip) {
		short[] cell = layouts[layout][element];
		Drawable sp = sprites[cell[5]];
		if (sp == null) {
			return;
		}
		int oldPalette = sp.currentPalette;
		if (palette >= 0) {
			sp.setPalette(palette);
		}
		sp.paintFrame(g, frameId, cell[2], cell[3], flip ? 1 : 0);
		sp.setPalette(oldPalette);
	}
// member getAnimId: callers LoadManager.java:1220 LoadManager.java:1272 (a cell's info id, cell[6] / [8] / [10])
// The animation a layout element plays: its info id is the animation index of its sprite (drawMapCell
// above draws cell[6] as the animation directly). No table maps them in any version.
	public static int getAnimId(short infoId) {
		return infoId;
	}
// member getString: callers LoadManager.java:1360 LoadManager.java:1402 (a cell's text id, cell[11])
	public static String getString(short id) {
		return getText(id);
	}
// member resetCell: callers LoadManager.java:1180 (initLayer(layout): every element of layout 4, each loading frame)
//   LoadManager.java:500 (initStep: 4/5); also used by: GameController2.java:2909 (8/18, before it is drawn)
// The per-frame update of an element: an animated element (cell[6] >= 0) moves on one frame; its frame
// index is cell[7], which drawCell / drawMapCell draw modulo the animation's frame count. (Reading of the
// callers: initLayer runs it on every element of the loading layout each frame; the copies have no body.)
	public static void resetCell(int layout, int element) {
		short[] cell = layouts[layout][element];
		if (cell == null || cell[6] < 0) {
			return;
		}
		Drawable sp = sprites[cell[5]];
		int frames = sp != null ? sp.getFrameCount(getAnimId(cell[6])) : 0;
		cell[7] = (short) (frames > 0 ? (cell[7] + 1) % frames : 0);
	}
// member startCellAnimation: callers LoadManager.java:348 (4/0 on the loading screen's first frame) LoadManager.java:370 (4/8 while a social request waits)
// Starts the element's animation from its first frame (resetCell moves it on).
	public static void startCellAnimation(int layout, int element) {
		short[] cell = layouts[layout][element];
		if (cell != null) {
			cell[7] = 0;
		}
	}
// member selectCell: callers LoadManager.java:18 (LoadManager.setupCell(anim, frame) -> selectCell(4, 5, anim, frame), states 8 and 11)
// Shows animation anim, frame `frame`, in the element (cell[6], cell[7]).
	public static void selectCell(int layout, int element, int anim, int frame) {
		short[] cell = layouts[layout][element];
		if (cell != null) {
			cell[6] = (short) anim;
			cell[7] = (short) frame;
		}
	}
// member initCells: callers LoadManager.java:496 (LoadManager.reloadTiles(level) -> initCells(level, 0, layouts[level].length))
// Elements first .. first + count - 1 of a layout, each through resetCell (as LoadManager.initLayer does).
	public static void initCells(int layout, int first, int count) {
		for (int i = first; i < first + count; i++) {
			resetCell(layout, i);
		}
	}
// member addLayerActor: callers GameWorld.java:1087 (GameWorld.refreshLayers -> updateLayerActors(layer), in the draw pass
//   of village state 0: the actors of buckets 0..4 in draw-list order)
// Draws one actor of the draw list; only what is on screen is drawn (VillageObject.draw(cull);
// GameWorld.redrawInClipRects draws with false inside its clip).
	public static void addLayerActor(VillageObject obj) {
		obj.draw(true);
	}
// member playMusic: callers LoadManager.java:182 LoadManager.java:191 (track 11 once a social load ends)
// A music track, looped (loop count -1, as MMAPI counts it), while music is on.
	public static void playMusic(int track) {
		if (musicEnabled) {
			GameController3.scheduleTrigger(track, -1);
		}
	}
// member setValue: callers GameWorld.java:1711 GameWorld.java:1713 GameWorld.java:1716 (GameWorld.updateDailyState:
//   value 11 is 1 in village type 4, -1 in types 5+, 1 and 2; the copy GameLoop: GameState.setStatValue(11, v))
// OPEN: what reads value 11 (not GameScreen's stats, which hold 6). Stored here under the caller's name; addStat
// (GameController2: value 12, a daily timer used) adds to the same table.
	public static int[] statValues = new int[13];
	public static void setValue(int index, int value) {
		statValues[index] = value;
	}
// member setSpriteFlags: callers LoadManager.java:523 LoadManager.java:575 LoadManager.java:576 LoadManager.java:577 LoadManager.java:578 LoadManager.java:579 (+21 more)
// Marks (or clears) every sprite id of a list in this load's sprite set, spriteLoadFlags
// (LoadManager.setFlag, which skips ids outside the flags).
	public static void setSpriteFlags(int[] ids, boolean value) {
		for (int i = 0; ids != null && i < ids.length; i++) {
			LoadManager.setFlag(ids[i], value);
		}
	}
// member getLevelPhase: callers GameWorld.java:1662 GameWorld.java:1664 (GameWorld.getCurrentPhase, the village type
//   LoadManager and GameController2 read: 0 the player's own, 1 a friend's, 4 the own event village, above 4
//   the event village q - 5; GameLoop: GameState.getStageIndex(level), no body in any copy)
// OPEN reading: a level is numbered by its village type, so the phase of level n is n (nothing in the program
// sets curLevel / baseLevel but to 0 yet). GameScreen's getVillageLevel(type) (fish-screen-needs.java) reads the same.
	public static int getLevelPhase(int level) {
		return level;
	}
// ----- notes on merged members (for the lead) -----
// IceAgeCanvas.java:2444 (hitIcon, merged from objects-needs.java) calls GameController.getCellType(layer, i): GameController
//   holds it as getTileType(x, y) (layouts[x][y][0]); LoadManager.java:1189 says so now.
// IceAgeCanvas.itemTable (short[][], the shop rows) is not GameWorld's table: GameWorld.setupLevel allocated
//   new int[308][6] for ShopMenu.updateTaskCache ("taskCache rows must already exist"): GameWorld.java:913 915
//   now say IceAgeCanvas.taskCache.
// IceAgeCanvas.previousState (top-level state) is no longer written by GameWorld.applyPendingState, which keeps
//   its sub-state in previousSubState above; GameScreen.java:1441 1442 compare the sub-state (== 4, back to it):
//   GameScreen's owner should read IceAgeCanvas.previousSubState there.

// member activeMap: callers MapController.java:2185
// Map shown now (GSC GameState.activeMap); MapController.resetGameState returns it to homeMap. MapController: IceAgeCanvas.bH.
	public static int activeMap = 0;
// member altItemTable: callers MapController.java:1940
// Table whose row 0 column 0 is the item id tutorial stage 10 waits for (GSC GameState.altItemTable). Pack data for the loader. MapController: IceAgeCanvas.jG.
	public static int[][] altItemTable = null;
// member autoClose: callers MapController.java:3094
// The reward panel closes by itself (GSC GameState.autoClose). MapController: IceAgeCanvas.gs.
	public static boolean autoClose = false;
// member backBlocked: callers MapController.java:1492 MapController.java:2380
// The back key is ignored on the shop screens (GSC GameState.backBlocked). MapController: IceAgeCanvas.eQ.
	public static boolean backBlocked = false;
// member bigLayerData: callers MapController.java:1278 MapController.java:1279 MapController.java:1280 MapController.java:1281 MapController.java:1657 MapController.java:2094 MapController.java:2097 MapController.java:3517
// The 30x30 background tile layer: [0] tile id (4 = empty), [1] tile flag; MapController.initLayerData allocates it [2][900]. MapController: IceAgeCanvas.co.
	public static byte[][] bigLayerData = null;
// member bonusCounter: callers MapController.java:3924
// Bonus points bought with items, kept through GameScreen.sameValue (GSC GameState.bonusCounter). MapController: IceAgeCanvas.my.
	public static int bonusCounter = 0;
// member bonusPending: callers MapController.java:2574
// A bonus waits to be given (MenuScreens GameState.bonusPending). MapController: IceAgeCanvas.gw.
	public static boolean bonusPending = false;
// member bundleDefault: callers MapController.java:1333 MapController.java:3422
// The bundle offer shows its default entry (MenuScreens GameState.bundleDefault). MapController: IceAgeCanvas.eU.
	public static boolean bundleDefault = false;
// member buttonsEnabled: callers MapController.java:2404
// Shop buttons answer a pointer release (GSC GameState.buttonsEnabled). MapController: IceAgeCanvas.dr.
	public static boolean buttonsEnabled = true;
// member categoryCounts: callers MapController.java:164 MapController.java:165 MapController.java:311 MapController.java:2069 MapController.java:2124 MapController.java:2125 MapController.java:2127 MapController.java:2128 (+4 more)
// Entries of each of the six shop tabs (GSC GameState.categoryCounts; pageCounts has the same six). MapController: IceAgeCanvas.df.
	public static int[] categoryCounts = new int[6];
// member cellKind: callers MapController.java:227 MapController.java:230 MapController.java:242 MapController.java:258 MapController.java:261 MapController.java:271 MapController.java:273 MapController.java:292 (+16 more)
// Currency (stat 2, 3 or 5) of the item MapController.getItemCost priced last, -1 none (GSC GameState.cellKind). MapController: IceAgeCanvas.cP.
	public static int cellKind = -1;
// member cellStep: callers MapController.java:327 MapController.java:1827 MapController.java:2112 MapController.java:2116 MapController.java:2117 MapController.java:2119 MapController.java:2121 MapController.java:2440
// Pixels per header row in the shop list scroll; MapController.initLayoutMetrics sets 1 (GSC GameState.cellStep). MapController: IceAgeCanvas.cX.
	public static int cellStep = 1;
// member centerBuf: callers MapController.java:3867 MapController.java:3868
// x, y that VillageObject.g fills for the camera after a placement (GSC GameState.centerBuf). MapController: IceAgeCanvas.aB.
	public static int[] centerBuf = new int[2];
// member columnCenters: callers MapController.java:592 MapController.java:3739
// Centre x between tab buttons, filled by MapController.computeColumnBounds (one fewer than tabButtons). MapController: IceAgeCanvas.dc.
	public static int[] columnCenters = new int[GameConstants.tabButtons.length - 1];
// member columnEdges: callers MapController.java:590 MapController.java:591
// Right edge x of each tab, filled by MapController.computeColumnBounds. MapController: IceAgeCanvas.dd.
	public static int[] columnEdges = new int[GameConstants.tabButtons.length - 1];
// member currentTab: callers MapController.java:1269 MapController.java:1621 MapController.java:2066 MapController.java:2497 MapController.java:2499 MapController.java:2506
// Shop tab shown (MenuScreens GameState.currentTab); MapController.getCurrentTab returns it. MapController: IceAgeCanvas.cC.
	public static int currentTab = 0;
// member dataCount: callers MapController.java:187 MapController.java:1071 MapController.java:1343 MapController.java:2141 MapController.java:2550 MapController.java:3692 MapController.java:3698 MapController.java:3699 (+5 more)
// Entries of dataIds, the shop's new-items tab 0 (GSC GameState.dataCount, MenuScreens newItemCount). MapController: IceAgeCanvas.cT.
	public static int dataCount = 0;
// member dataIds: callers MapController.java:190 MapController.java:1076 MapController.java:2553 MapController.java:3693 MapController.java:3698 MapController.java:3705 MapController.java:3713
// Item ids of shop tab 0; MapController.buildShopList allocates it [10]. MapController: IceAgeCanvas.cU.
	public static int[] dataIds = null;
// member dataLoading: callers MapController.java:2570
// A load runs, so the shop's store key waits (GSC GameState.loading; IceAgeCanvas's own private loading is the canvas's load screen). MapController: IceAgeCanvas.gv.
	public static boolean dataLoading = false;
// member debugFlag: callers MapController.java:3032 MapController.java:3033
// Debug toggle handed to KungfuFishGame.setAutoPlay (GSC GameState.debugFlag). MapController: IceAgeCanvas.mB.
	public static boolean debugFlag = false;
// member debugMenuOpen: callers MapController.java:1418 MapController.java:1436 MapController.java:2316 MapController.java:2334 MapController.java:2947
// The debug menu is open (GSC GameState.debugMenuOpen). MapController: IceAgeCanvas.mA.
	public static boolean debugMenuOpen = false;
// member debugOverlay: callers MapController.java:3062
// Debug overlay shown (GSC GameState.debugOverlay). MapController: IceAgeCanvas.mD.
	public static boolean debugOverlay = false;
// member debugQuestMode: callers MapController.java:3036 MapController.java:3142 MapController.java:3145
// The debug code entry is open (debug menu item 1 opens it, keys 18/19 close it). MapController: IceAgeCanvas.mE.
	public static boolean debugQuestMode = false;
// member debugTimeOffset: callers MapController.java:3022 MapController.java:3024 MapController.java:3026 MapController.java:3028
// Milliseconds the debug menu moves the clock forward (a day, an hour, ten minutes or a minute per press). MapController: IceAgeCanvas.mI.
	public static long debugTimeOffset = 0L;
// member debugToggle: callers MapController.java:2953
// Debug toggle (GSC GameState.debugToggle). MapController: IceAgeCanvas.do_.
	public static boolean debugToggle = false;
// member dialogBusy: callers MapController.java:2660
// Non-zero while a shop dialog is busy (GSC GameState.dialogBusy). MapController: IceAgeCanvas.dH.
	public static int dialogBusy = 0;
// member dialogOpen: callers MapController.java:2631 MapController.java:2640 MapController.java:2648
// A shop dialog is open (GSC GameState.dialogOpen). MapController: IceAgeCanvas.dy.
	public static boolean dialogOpen = false;
// member expansionConfirmed: callers MapController.java:2729
// The land expansion was confirmed (GSC GameState.expansionConfirmed). MapController: IceAgeCanvas.eq.
	public static boolean expansionConfirmed = false;
// member expansionCount: callers MapController.java:2737
// Land expansions bought (GSC GameState.expansionCount). MapController: IceAgeCanvas.eu.
	public static int expansionCount = 0;
// member expansionPending: callers MapController.java:1467 MapController.java:2359 MapController.java:2736
// A land expansion is offered (GSC GameState.expansionPending). MapController: IceAgeCanvas.ep.
	public static boolean expansionPending = false;
// member featureEnabled: callers MapController.java:2529 MapController.java:3640
// The store key (16) is available (GSC GameState.featureEnabled). MapController: IceAgeCanvas.am.
	public static boolean featureEnabled = false;
// member firstIndex: callers MapController.java:162 MapController.java:163 MapController.java:170 MapController.java:2117 MapController.java:2118 MapController.java:2121 MapController.java:2122 MapController.java:2124 (+1 more)
// First shop cell shown (GSC GameState.firstIndex). MapController: IceAgeCanvas.cE.
	public static int firstIndex = 0;
// member flagSlots: callers MapController.java:199 MapController.java:200 MapController.java:201 MapController.java:204 MapController.java:205 MapController.java:209 MapController.java:211 MapController.java:215 (+34 more)
// Which elements 1..23 of layout 12 a shop cell draws; MapController.buildItemFlags allocates it [24]. MapController: IceAgeCanvas.cv.
	public static boolean[] flagSlots = null;
// member highlightPageRow: callers MapController.java:796 MapController.java:2424 MapController.java:2516
// Grid row of the pending selection; startLevel starts the grid page there (MapController.openShopAt sets it). MapController: IceAgeCanvas.cs.
	public static int highlightPageRow = 0;
// member highlightTab: callers MapController.java:794 MapController.java:1527 MapController.java:1641 MapController.java:2424
// Shop tab of the pending selection, -1 none (GSC GameState.highlightTab). MapController: IceAgeCanvas.cR.
	public static int highlightTab = -1;
// member holdingTarget: callers MapController.java:1734 MapController.java:1995 MapController.java:2018 MapController.java:2021 MapController.java:3754 MapController.java:3945
// The pointer holds the object being edited (GSC GameState.holdingTarget); a press or release clears it. MapController: IceAgeCanvas.bP.
	public static boolean holdingTarget = false;
// member homeMap: callers MapController.java:2185
// The player's own map (GSC GameState.homeMap). MapController: IceAgeCanvas.bG.
	public static int homeMap = 0;
// member hoverIndex: callers MapController.java:143 MapController.java:1962 MapController.java:1991 MapController.java:2011
// Map group under the pointer, -1 none (GSC GameState.hoverIndex). MapController: IceAgeCanvas.cn.
	public static int hoverIndex = -1;
// member hoveredObject: callers MapController.java:1950 MapController.java:1972 MapController.java:1975 MapController.java:1978 MapController.java:1987 MapController.java:1988 MapController.java:1989 MapController.java:1994 (+6 more)
// The object under the pointer (GSC GameState.hoveredObject). MapController: IceAgeCanvas.bN.
	public static VillageObject hoveredObject = null;
// member iconFrame: callers MapController.java:3189 MapController.java:3202 MapController.java:3203 MapController.java:3208 MapController.java:3209 MapController.java:3232 MapController.java:3233 MapController.java:3238 (+31 more)
// Frame of the icon MapController.setCursorTarget / setIconFromItem chose (GSC GameState.iconFrame). MapController: IceAgeCanvas.cA.
	public static int iconFrame = -1;
// member iconSet: callers MapController.java:3188 MapController.java:3201 MapController.java:3203 MapController.java:3207 MapController.java:3209 MapController.java:3231 MapController.java:3233 MapController.java:3237 (+31 more)
// Sprite of that icon (GSC GameState.iconSet). MapController: IceAgeCanvas.cz.
	public static int iconSet = -1;
// member inputAllowed: callers MapController.java:2003
// Taps on the map are read (GSC local inputAllowed). MapController: IceAgeCanvas.on.
	public static boolean inputAllowed = true;
// member lastActionKey: callers MapController.java:1435 MapController.java:2333
// Game key of the last action; 7 is each screen's close button (GSC GameState.lastKeyCode; GameCanvas.lastKeyCode is the raw key code, another thing). MapController: IceAgeCanvas.d_2.
	public static int lastActionKey = -1;
// member lastIndex: callers MapController.java:163 MapController.java:164 MapController.java:165 MapController.java:167 MapController.java:168 MapController.java:2118 MapController.java:2122 MapController.java:2127 (+3 more)
// Last shop cell shown (GSC GameState.lastIndex). MapController: IceAgeCanvas.cF.
	public static int lastIndex = 0;
// member lastTabIndex: callers MapController.java:2053 MapController.java:2063 MapController.java:2064 MapController.java:2504 MapController.java:2512
// Tab bar entry chosen last (MenuScreens GameState.lastTabIndex). MapController: IceAgeCanvas.cr.
	public static int lastTabIndex = 0;
// member listIds: callers MapController.java:192 MapController.java:604 MapController.java:605 MapController.java:1078 MapController.java:1306 MapController.java:1745 MapController.java:1767 MapController.java:1769 (+7 more)
// Item ids of shop tab 1; MapController.buildAvailableList allocates it [76]. MapController: IceAgeCanvas.dg.
	public static int[] listIds = null;
// member listSize: callers MapController.java:167 MapController.java:168 MapController.java:314 MapController.java:1744 MapController.java:1771 MapController.java:1775 MapController.java:1776 MapController.java:1790 (+12 more)
// Entries of listIds (GSC GameState.listSize). MapController: IceAgeCanvas.dh.
	public static int listSize = 0;
// member listWidth: callers MapController.java:1821 MapController.java:1825
// Width of the shop list, layout 12 element 0 field 5 (GSC GameState.listWidth). MapController: IceAgeCanvas.cM.
	public static int listWidth = 0;
// member mapInfo: callers MapController.java:663 MapController.java:866 MapController.java:867 MapController.java:1054 MapController.java:1630 MapController.java:1633 MapController.java:3682 MapController.java:3761 (+1 more)
// Map header: [2], [3] map size, [8], [9] tile steps; GameWorld.loadMapHeader allocates it [10]. Also GameWorld, VillageObject. MapController: IceAgeCanvas.bt.
	public static short[] mapInfo = null;
// member nameEditDone: callers MapController.java:1381
// The name entry was confirmed (GSC GameState.nameEditDone). MapController: IceAgeCanvas.ed.
	public static boolean nameEditDone = false;
// member objectCreated: callers MapController.java:3883 MapController.java:3889 MapController.java:3898
// MapController.purchaseItem created a new object. MapController: IceAgeCanvas.dp.
	public static boolean objectCreated = false;
// member offerIndex: callers MapController.java:3427 MapController.java:3428
// Row of offerTable shown (GSC GameState.offerIndex). MapController: IceAgeCanvas.eX.
	public static int offerIndex = 0;
// member offerTable: callers MapController.java:3423 MapController.java:3424 MapController.java:3427 MapController.java:3428
// Offer rows, columns 2 and 3 the icon sprite and frame (GSC GameState.offerTable). Pack data. MapController: IceAgeCanvas.jN.
	public static int[][] offerTable = null;
// member pageCounts: callers MapController.java:170 MapController.java:319 MapController.java:327 MapController.java:2112 MapController.java:2116 MapController.java:2117 MapController.java:2119 MapController.java:2121 (+4 more)
// Header rows of each shop tab; MapController.buildShopList allocates it [6]. MapController: IceAgeCanvas.cZ.
	public static int[] pageCounts = null;
// member pathCount: callers MapController.java:137 MapController.java:151 MapController.java:406 MapController.java:410 MapController.java:411 MapController.java:412 MapController.java:3633
// Points in pathX/pathY (GSC GameState.pathCount). MapController: IceAgeCanvas.ck.
	public static int pathCount = 0;
// member pathX: callers MapController.java:138 MapController.java:152 MapController.java:406 MapController.java:407 MapController.java:410 MapController.java:3634
// x of the points MapController.addPoint collects; resetPointList allocates it [10]. MapController: IceAgeCanvas.cl.
	public static int[] pathX = null;
// member pathY: callers MapController.java:138 MapController.java:153 MapController.java:408 MapController.java:411 MapController.java:3635
// y of those points. MapController: IceAgeCanvas.cm.
	public static int[] pathY = null;
// member pendingActionId: callers MapController.java:2883 MapController.java:3870 MapController.java:3871 MapController.java:3872 MapController.java:3873 MapController.java:3874 MapController.java:3875 MapController.java:3876 (+1 more)
// Special action waiting for the next purchase (24913, 24914), -1 none (GSC GameState.pendingActionId). MapController: IceAgeCanvas.nM.
	public static int pendingActionId = -1;
// member pendingPath: callers MapController.java:2171
// Path waiting to be walked (GSC GameState.pendingPath); MapController.resetGameState clears it. MapController: IceAgeCanvas.mL.
	public static int[][] pendingPath = null;
// member pendingPick: callers MapController.java:2168 MapController.java:2170
// Object picked and waiting for its menu (GSC GameState.pendingSelection, an object there; the int pendingSelection is the shop slot); MapController.resetGameState clears it. MapController: IceAgeCanvas.bR.
	public static VillageObject pendingPick = null;
// member petData: callers MapController.java:10 MapController.java:722 MapController.java:1200 MapController.java:1202 MapController.java:1791 MapController.java:2257 MapController.java:2258 MapController.java:2261 (+2 more)
// Table of type 5 items (id / 1000 == 5), 13 rows of 6 columns (MenuScreens GameState.petData). Pack data. MapController: IceAgeCanvas.jK.
	public static int[][] petData = null;
// member petTable: callers MapController.java:1787 MapController.java:1789 MapController.java:1790 MapController.java:1791
// Which type 5 items each animal offers: row 0 the ids, row n+1 flags (MenuScreens GameState.petTable). Pack data. MapController: IceAgeCanvas.jL.
	public static int[][] petTable = null;
// member pinching: callers MapController.java:1733 MapController.java:3748 MapController.java:3944
// A two-finger pinch is under way (GSC GameState.pinching); a press or release clears it. (missioncontroller-needs.java reads IceAgeCanvas.cg as option 1 from a names.tsv row; MapController's use is this gesture flag.) MapController: IceAgeCanvas.cg.
	public static boolean pinching = false;
// member player: callers MapController.java:19 MapController.java:27 MapController.java:28 MapController.java:48 MapController.java:1546 MapController.java:1782 MapController.java:1784 MapController.java:4018
// The player's avatar object (GSC GameState.player). MapController: IceAgeCanvas.dl.
	public static VillageObject player = null;
// member popupData: callers MapController.java:1038
// Arguments of the popup shown (GSC GameState.popupData). MapController: IceAgeCanvas.hA.
	public static int[] popupData = null;
// member purchaseToggle: callers MapController.java:2602
// Debug purchase toggle (GSC GameState.purchaseToggle). MapController: IceAgeCanvas.eD.
	public static boolean purchaseToggle = false;
// member questButtonState: callers MapController.java:1343
// 1 while the mission button (layout 51 element 3) is disabled. MapController: IceAgeCanvas.kS.
	public static int questButtonState = 0;
// member questTutorial: callers MapController.java:2146 MapController.java:2147 MapController.java:3670 MapController.java:4013
// The upgrade tutorial waits for its grid pick (MenuScreens GameState.questTutorial). MapController: IceAgeCanvas.kT.
	public static boolean questTutorial = false;
// member rect: callers MapController.java:37 MapController.java:39
// Scratch rectangle (left, top, right, bottom) for the unit icon (GSC GameState.rect). MapController: IceAgeCanvas.aA.
	public static int[] rect = new int[4];
// member rectBuf: callers MapController.java:587 MapController.java:588 MapController.java:1824 MapController.java:1826 MapController.java:2425 MapController.java:2432 MapController.java:2436 MapController.java:2440 (+2 more)
// Scratch rectangle of layout cells (GSC GameState.rectBuf). MapController: IceAgeCanvas.da.
	public static int[] rectBuf = new int[4];
// member replaceMode: callers MapController.java:733 MapController.java:1240 MapController.java:1611 MapController.java:1743 MapController.java:1772 MapController.java:2478 MapController.java:2703 MapController.java:3577 (+6 more)
// The shop replaces an owned animal (GSC GameState.replaceMode). MapController: IceAgeCanvas.di.
	public static boolean replaceMode = false;
// member replaceNeedsSlot: callers MapController.java:1743 MapController.java:2704 MapController.java:3837 MapController.java:3849 MapController.java:4016
// The replacement needs a free slot first (GSC GameState.replaceNeedsSlot). MapController: IceAgeCanvas.dj.
	public static boolean replaceNeedsSlot = false;
// member returnState: callers MapController.java:1497 MapController.java:2384 MapController.java:2464 MapController.java:2467 MapController.java:2496 MapController.java:2582 MapController.java:2585 MapController.java:2648 (+3 more)
// GameWorld state the shop returns to (GSC GameState.returnScreen). MapController: IceAgeCanvas.cc.
	public static int returnState = 0;
// member saleCount: callers MapController.java:3965 MapController.java:3993 MapController.java:3994 MapController.java:4003
// Entries of saleItems (GSC GameState.saleCount). MapController: IceAgeCanvas.cW.
	public static int saleCount = 0;
// member saleItems: callers MapController.java:3966 MapController.java:3990 MapController.java:3993
// Items on sale; MapController.resetTurnState allocates it. MapController: IceAgeCanvas.cY.
	public static int[] saleItems = null;
// member saveTimer: callers MapController.java:2181
// Time of the pending save (GSC GameState.saveTimer); MapController.resetGameState clears it. MapController: IceAgeCanvas.fn.
	public static long saveTimer = 0L;
// member saving: callers MapController.java:2570
// A save runs, so the shop's store key waits (GSC GameState.saving). MapController: IceAgeCanvas.gu.
	public static boolean saving = false;
// member scrollMax: callers MapController.java:327 MapController.java:1820 MapController.java:1823 MapController.java:2116
// Height of the shop list view, layout 12 element 0 field 6 (GSC GameState.scrollMax). MapController: IceAgeCanvas.cL.
	public static int scrollMax = 0;
// member selectedItemId: callers MapController.java:1318 MapController.java:2621 MapController.java:2622
// Item id picked for the shop (GSC GameState.selectedItemId). MapController: IceAgeCanvas.dt.
	public static int selectedItemId = -1;
// member selectedListIndex: callers MapController.java:280 MapController.java:1343 MapController.java:1785 MapController.java:1793 MapController.java:2149 MapController.java:4022
// Entry of listIds marked in upgrade mode, -1 none (GSC GameState.selectedSlot). MapController: IceAgeCanvas.dm.
	public static int selectedListIndex = -1;
// member selectedMission: callers MapController.java:1483 MapController.java:2864 MapController.java:3082
// Mission chosen in the mission panel, -1 none (GSC GameState.selectedMission). MapController: IceAgeCanvas.kV.
	public static int selectedMission = -1;
// member selectedObject: callers MapController.java:2169
// Object selected (GSC GameState.selectedObject); MapController.resetGameState clears it. MapController: IceAgeCanvas.bO.
	public static VillageObject selectedObject = null;
// member selectedReward: callers MapController.java:3321 MapController.java:3322 MapController.java:3323
// Row of GameConstants.bonusIcons chosen, -1 none (GSC GameState.selectedReward). MapController: IceAgeCanvas.ez.
	public static int selectedReward = -1;
// member shopCategory: callers MapController.java:2562 MapController.java:2689 MapController.java:2693 MapController.java:2694 MapController.java:2698 MapController.java:2706
// Row of shopTable shown (GSC GameState.shopCategory). MapController: IceAgeCanvas.dF.
	public static int shopCategory = 0;
// member shopCellHeight: callers MapController.java:327 MapController.java:1083 MapController.java:1826 MapController.java:2116 MapController.java:2117 MapController.java:2119 MapController.java:2121 MapController.java:2440
// Height of a shop cell, from sprite 12/2's frame rectangle (MapController.initLayoutMetrics). GameController3's board keeps its own cellHeight, set in the same setupLevel. MapController: IceAgeCanvas.cN.
	public static int shopCellHeight = 0;
// member shopCellWidth: callers MapController.java:1082 MapController.java:1825 MapController.java:2432 MapController.java:2436
// Width of a shop cell, listWidth / 3. MapController: IceAgeCanvas.cO.
	public static int shopCellWidth = 0;
// member shopListBounds: callers MapController.java:1822 MapController.java:1823
// Top and bottom y of the shop list (MapController.initLayoutMetrics). MapController: IceAgeCanvas.db.
	public static int[] shopListBounds = new int[2];
// member shopLocked: callers MapController.java:2689
// Non-zero while the chest shop is locked (GSC GameState.shopLocked). MapController: IceAgeCanvas.dM.
	public static int shopLocked = 0;
// member shopOpenTime: callers MapController.java:2536 MapController.java:4026 MapController.java:4027 MapController.java:4028
// VillageSave.currentTimeMs() when the shop opened, 0 closed (GSC GameState.shopOpenTime). MapController: IceAgeCanvas.nN.
	public static long shopOpenTime = 0L;
// member shopRow: callers MapController.java:1316
// Row of shopTable in the detail panel (GSC GameState.shopRow). MapController: IceAgeCanvas.dY.
	public static int shopRow = 0;
// member shopTotalTime: callers MapController.java:4027
// Milliseconds spent in the shop (GSC GameState.shopTotalTime). MapController: IceAgeCanvas.nK.
	public static long shopTotalTime = 0L;
// member shopViewMode: callers MapController.java:1343 MapController.java:1354 MapController.java:1389
// Cell view of the shop list: 0, 1 or 2 (GameLoader's copy of drawLayer calls it listMode). MapController: IceAgeCanvas.du.
	public static int shopViewMode = 0;
// member showAllItems: callers MapController.java:1591 MapController.java:3039
// Debug: every shop item unlocked (GSC GameState.showAllItems). MapController: IceAgeCanvas.mF.
	public static boolean showAllItems = false;
// member slotDisabled: callers MapController.java:214 MapController.java:1343 MapController.java:2605 MapController.java:3532 MapController.java:3546
// Locked cells of the shop tab; MapController.buildItemFlagsForTab allocates it. MapController: IceAgeCanvas.cw.
	public static boolean[] slotDisabled = null;
// member slotIndexMap: callers MapController.java:9 MapController.java:1769 MapController.java:1791 MapController.java:4021
// Row of petData for each listIds entry; MapController.buildAvailableList allocates it. MapController: IceAgeCanvas.dn.
	public static int[] slotIndexMap = null;
// member specialData: callers MapController.java:689 MapController.java:690 MapController.java:725 MapController.java:1216 MapController.java:1218 MapController.java:1606 MapController.java:2271 MapController.java:3594 (+1 more)
// Table of type 9 items, 4 rows of 8 columns (MenuScreens GameState.specialData). Pack data. MapController: IceAgeCanvas.jM.
	public static int[][] specialData = null;
// member tabBadges: callers MapController.java:3553
// Count badge of each shop tab, null none (GSC GameState.tabBadges). MapController: IceAgeCanvas.cV.
	public static int[] tabBadges = null;
// member tabScrollX: callers MapController.java:1248 MapController.java:3739
// x offset that centres the chosen tab (GSC GameState.tabScrollX). MapController: IceAgeCanvas.cD.
	public static int tabScrollX = 0;
// member tabTimestamps: callers MapController.java:1263 MapController.java:3978 MapController.java:3981 MapController.java:3984
// GameController3.currentTimeSeconds() when each milestone level was reached (GSC GameState.tabTimestamps). MapController: IceAgeCanvas.ds.
	public static int[] tabTimestamps = new int[GameConstants.milestoneLevels.length];
// member tapBlockTime: callers MapController.java:1934
// System.currentTimeMillis() from which map taps are ignored for 4000 ms. MapController: IceAgeCanvas.ci.
	public static long tapBlockTime = 0L;
// member tileX: callers MapController.java:977 MapController.java:1958 MapController.java:1960 MapController.java:1996 MapController.java:3512
// Map column under cursorX/cursorY (GSC GameState.tileX). MapController: IceAgeCanvas.bK.
	public static int tileX = 0;
// member tileY: callers MapController.java:977 MapController.java:1958 MapController.java:1960 MapController.java:1996 MapController.java:3513
// Map row under the pointer (GSC GameState.tileY). MapController: IceAgeCanvas.bL.
	public static int tileY = 0;
// member uiBusy: callers MapController.java:3754
// A UI transition blocks map drags (GSC GameState.uiBusy). MapController: IceAgeCanvas.K.
	public static boolean uiBusy = false;
// member upgradeMode: callers MapController.java:1092 MapController.java:1244 MapController.java:1343 MapController.java:1354 MapController.java:1367 MapController.java:1611 MapController.java:1768 MapController.java:1781 (+9 more)
// The shop picks an upgrade for an owned animal (GSC GameState.upgradeMode, MenuScreens petSelectMode). MapController: IceAgeCanvas.dk.
	public static boolean upgradeMode = false;
// member visibleRows: callers MapController.java:161 MapController.java:163 MapController.java:323 MapController.java:325 MapController.java:327 MapController.java:2111 MapController.java:2116 MapController.java:2118 (+2 more)
// Shop rows shown (GSC GameState.visibleRows). MapController: IceAgeCanvas.cQ.
	public static int visibleRows = 2;
// member zooming: callers MapController.java:3748
// A zoom gesture is under way (GSC GameState.zooming). MapController: IceAgeCanvas.cf.
	public static boolean zooming = false;

// --- notes for the merge (IceAgeCanvas) ---
// missioncontroller-needs.java reads MapController's cb as IceAgeCanvas.gameState and cg / bP as firstOption /
// secondOption (from names.tsv rows). MapController's code says otherwise: cb is what MapController.tickModeState
// switches on with the cases GameWorld.updateCurrentState has (0, 1 with GameScreen.sceneId, 3 moving, 13 the
// fishing menu), GameWorld.changeState sets it and GameWorld.updateGameplay calls tickModeState: GameWorld's
// currentState (gamecontroller2-needs.java agrees); cg and bP are cleared on every pointer press or release
// (MapController.resetFlagsIfReady / resetFlagsIfPressed), bP is set while the moved object is held, and both skip the
// map drag: the pinch and hold flags of GameScreenController (GSC GameState.pinching / holdingTarget), not game options.
// lastActionKey (was d_2) and tapBlockTime (was ci) are read by MapController only; no built file sets them yet.

// --- methods ---
// member drawSprite(Graphics, int, int, boolean, int, int, int): callers MapController.java:1105 MapController.java:1363
// also used by: GameController3.java:40, GameController.java:246 (GameController.drawSprite passes -1); gamecontroller3-needs.java
// lists it as needed and not declared. MapController called it IceAgeCanvas.a(g, layout, element, false, x, y, cB); the copies:
// GameState.drawImageItem. The kind-2 cell painter: the cell's sprite (field 5) at its position (fields 2, 3) moved by
// (dx, dy), as its animation (field 6) or its frame (field 7). `palette` is the palette to draw with, -1 the sprite's
// own: MapController.setIconFromItem takes it from animalTable column 17 (decorationTable 16), the column
// GameScreen.drawCard hands to Drawable.setPalette around the same kind of draw and restores after. `mirrored` flips
// the frame horizontally; no built caller passes true.
	public static void drawSprite(Graphics g, int layout, int element, boolean mirrored, int dx, int dy, int palette) {
		short[] cell = layouts[layout][element];
		if (cell[5] < 0 || cell[5] >= sprites.length || sprites[cell[5]] == null) {
			return;
		}
		Drawable sp = sprites[cell[5]];
		int oldPalette = sp.currentPalette;
		if (palette >= 0) {
			sp.setPalette(palette);
		}
		int flags = mirrored ? 1 : 0;
		if (cell[6] >= 0) {
			sp.draw(g, cell[6], cell[7] % sp.getFrameCount(cell[6]), cell[2] + dx, cell[3] + dy, flags);
		} else if (cell[7] >= 0) {
			sp.paintFrame(g, cell[7], cell[2] + dx, cell[3] + dy, flags);
		}
		if (palette >= 0) {
			sp.setPalette(oldPalette);
		}
	}
// member measureText: callers MapController.java:1382 MapController.java:1383
// MapController called it IceAgeCanvas.a(layout, element, text) (the copies: GameState.measureText): the width in pixels
// of text in the font of the text cell (field 7, as fish-screen-needs.java's cellFont reads it). The name entry puts
// its "_" cursor after the typed name with it.
	public static int measureText(int layout, int element, String text) {
		if (text == null) {
			return 0;
		}
		return cellFont(layouts[layout][element]).stringWidth(text);
	}

// ----- members the program's files call on IceAgeCanvas that no fragment declared (this helper's) -----

// member transform, transformedX, transformedY: callers VillageObject.java:1253 1379 1414 2549 2566 2572 2582
//   3750 3866 (an offset from an object's sprite, the icon or a worker slot, turned into the offset it is
//   drawn at; Actor's copy: GameScreen.setCursor / cursorOffsetX / cursorOffsetY, no body in any copy).
// The offset follows what the sprites are drawn with: while Platform's scale effect (18) is on and
// scales positions (Platform.setScaling(true)), it is scaled by the effect's percent and turned by its
// angle, as Drawable scales and turns the frame the offset belongs to; otherwise it is kept as it is.
	public static int transformedX = 0;
	public static int transformedY = 0;

	public static void transform(int x, int y) {
		if (Platform.isEffectEnabled(18) && Platform.isScalingPosition()) {
			int sx = Platform.getScaleX();
			int sy = Platform.getScaleY();
			if (sx > 0) {
				x = x * sx / 100;
			}
			if (sy > 0) {
				y = y * sy / 100;
			}
			int angle = Platform.getRotation();
			if (angle != 0) {
				int sin = Platform.sin(angle);
				int cos = Platform.cos(angle);
				int tx = (int) (((long) x * cos - (long) y * sin) >> 16);
				int ty = (int) (((long) x * sin + (long) y * cos) >> 16);
				x = tx;
				y = ty;
			}
		}
		transformedX = x;
		transformedY = y;
	}

// member unmarkTiles: callers VillageObject.java:1685 (setTileMask), GameController2.java:1484 1488 (updateActorRect)
// Clears mask on every tile of the w x h area from (col, row), as GameWorld.clearPhysicsFlags does for
// one (objects-needs.java; markTiles above sets it).
	public static void unmarkTiles(int col, int row, int w, int h, int mask) {
		for (int dy = 0; dy < h; dy++) {
			for (int dx = 0; dx < w; dx++) {
				GameWorld.clearPhysicsFlags(col + dx, row + dy, mask);
			}
		}
	}

// member triggerHint: callers VillageObject.java:3634 (updateSnow: the snowman is tapped; Actor's copy:
//   GameScreen.triggerHint(9), no body in any copy)
// Shows hint card `hint` (a row of the event table) as GameController3.setupEventMenu shows one:
// only when no card is up (the first list is kept), drawn by GameController3.updateEventPanel and
// closed by resetSelectionState.
	public static void triggerHint(int hint) {
		customEvent = false;
		eventReady = true;
		if (eventList == null) {
			eventStarted = true;
			eventList = new int[] {hint};
		}
	}

// member openShop: callers ShopMenu.java:775 (setActive(coin)), GameScreen.java:3237 3242 (the buy dialogs
//   3087 / 3088: cash / coins), IceAgeCanvas.addResource (save-shop-needs.java: "still to write")
// Opens the shop, GameController screen 13, on the coin or the cash tiers (coinCurrency), at the shop's
// main menu (ShopMenu state 9, where returnToCart brings the shop back). Opened from a dialog, the dialog
// is kept (GameScreen.saveMode) and comes back when the shop closes (ShopMenu.returnToMainMenu:
// restoreMode, restoreScreen). shopOpenCount counts the openings (returnToMainMenu reads it). While
// screen 13 is up, the village's top-level state runs the shop instead of the village (runState).
	public static void openShop(boolean coin, boolean fromDialog) {
		if (fromDialog) {
			GameScreen.saveMode();
		}
		coinCurrency = coin;
		shopOpenCount++;
		Platform.resetInput();
		GameController.setScreen(13);
		ShopMenu.setState(9);
	}

// member showEntry: callers GameController3.java:255 (activateSlot: kind 1, the collection row that holds
//   the id), IceAgeCanvas.hasUnlockableItem (kind 1, row 0); the copy StageScreen: GameState.openDialog(1, row)
// Opens the board (village state 4, GameController3.drawScene / refreshSceneState) on view `kind`
// (0 the held items' grid, 1 the collections) with entry `row` in focus: refreshBoardView (the state's
// init) focuses pendingSelection in the grid, and lastMapIndex in the collections when openMode is 2.
	public static void showEntry(int kind, int row) {
		viewMode = kind;
		if (kind == 0) {
			pendingSelection = row;
		} else {
			openMode = 2;
			lastMapIndex = row;
		}
		GameWorld.changeState(4);
	}

// member applyEntry: callers GameController3.java:2554 (useItem: row `index` of the held items, dataRows,
//   has the item; the copy StageScreen: GameState.useStock(0, index))
// The held item is taken from the board: the board opens on the items' grid (kind 0) at that row, where
// GameController3.sendMoveCommand places it on the map.
	public static void applyEntry(int kind, int index) {
		showEntry(kind, index);
	}

// member setMusicEnabled(int, boolean, boolean): callers GameScreen.java:3163 (the welcome dialog 3175 is
//   closed while music or sound is on; GameUi: GameState.applySetting(8, true, true) there)
// Starts music `track` (8, the village's), looped or once; restart plays it from the start even when it
// is the track already playing. Only while music is on (as playMusic).
	public static void setMusicEnabled(int track, boolean loop, boolean restart) {
		if (!musicEnabled) {
			return;
		}
		if (restart && currentSound == track) {
			Sprite.stopAllChannels();
		}
		GameController3.scheduleTrigger(track, loop ? -1 : 1);
	}

// member setEffectsEnabled / setMusicEnabled(boolean): callers GameController3.java:2322 2323
//   (resetRoundCounters, the day's streak is saved; the twin StageScreen.commitDayProgress calls
//   GameFlow.setProfileDirty(true) / setStatsDirty(true) at these lines)
// Mark the player's profile (the option record: play count, times, bonus; save flag 2) and the stats
// (save flag 16) as changed, so VillageSave.clearGameData writes them; false takes the mark back.
	public static void setEffectsEnabled(boolean changed) {
		if (changed) {
			VillageSave.setFlag(2);
		} else {
			VillageSave.setFlagClear(2);
		}
	}

	public static void setMusicEnabled(boolean changed) {
		if (changed) {
			VillageSave.setFlag(16);
		} else {
			VillageSave.setFlagClear(16);
		}
	}

// member getVillageLevel: callers GameScreen.java:4213 4237 4278 (loadTimers / checkNeighborReady /
//   saveNeighbor; the copies: GameState.getNeighborKind, GameScreen.getStatusCode, no body)
// The level of a village id. The ids are the levels themselves (VillageObject hands
// GameWorld.getCurrentPhase's village type over as socialSaveKey; the neighbour slots start at
// neighborBase = 5): 1 a friend, 4 the player's own entry, above 4 neighbour slot q - 5 (getLevelPhase).
	public static int getVillageLevel(int type) {
		return getLevelPhase(type);
	}

// member setTouchEnabled: callers GameController.java:573 (GameController.selectLayersForScreen(17))
// Screen 17 takes taps on the map: the frame's allowInteraction (GameWorld.renderFrame sets it each frame).
	public static void setTouchEnabled(boolean enabled) {
		allowInteraction = enabled;
	}

// member addStat: callers GameController2.java:380 (a daily timer used at stage 4 and above: addStat(12, 1))
// Adds to value `index` of the village values that setValue sets (the copy's GameState.setStatValue table).
	public static void addStat(int index, int amount) {
		statValues[index] += amount;
	}

// member openSlotScreen: callers GameController2.java:445 3324 (a slot of the slot strip is chosen by key 48
//   or by its card; the last four arguments carry a message for a social screen: none is sent here)
// The slot strip's side menu opens on the card of `slot` (GameController2 draws it beside the card while
// slotMenuOpen). With keepScroll the strip stays where it is; otherwise it scrolls back to its start so
// the chosen card is shown.
	public static void openSlotScreen(int slot, boolean keepScroll, boolean fromSocial, String title, String text,
			Object data, int page) {
		selectedSlot = slot;
		slotMenuOpen = true;
		if (!keepScroll) {
			slotScrollX = 0;
		}
	}

// member drawHints: callers GameController2.java:1451 (GameController2.updateScene, state 0 after the slot
//   strip). GameController2 leaves the arrow's place in hintX / hintY and its slot in hintSlot while a
//   mission's guided turn points at a slot card; the arrow is the program's (GameController3.showPopupAt,
//   pointing down), and it is drawn for the frame that set it.
	public static void drawHints() {
		if (hintSlot == -1) {
			return;
		}
		GameController3.showPopupAt(hintX, hintY, 1);
		hintSlot = -1;
	}

// member setOption: callers KungfuFishGame.java:470 (the special building's menu entry 30: option 14 is
//   switched off before the map screen, 7, opens). No copy holds the body; the reading: a table of on/off
//   options by number, which the caller switches.
	public static boolean[] options = new boolean[16];

	public static void setOption(int option, boolean on) {
		options[option] = on;
	}

// member drawListItem: callers ShopMenu.java:514 (drawScrollArea: tier row `index` at (x, y) inside the clip of
//   layout 72 element 5; the copy IapScreenController.drawTitle: GameState.setAt(i, 0, y), no body)
// One tier row of the shop list: layout 73 (the row) moved by (x, y) below the list's top, its button
// (element 5, 11 for the selected row) with this tier's frames (ShopMenu.drawShopScreen reads them from
// layout 73 into the tier arrays), its first text cell with the tier's name and the next with its label.
	public static void drawListItem(int index, int x, int y) {
		if (index < 0 || index >= tierCount) {
			return;
		}
		LoadManager.getRect(tempRect, 72, 5);
		int dx = x;
		int dy = y;
		boolean selected = index == selectedIndex;
		int button = selected ? 11 : 5;
		int[] buttonFrames = selected ? tierAltButtonFrames : tierButtonFrames;
		int[] backFrames = selected ? tierAltBackgroundFrames : tierBackgroundFrames;
		if (buttonFrames != null && index < buttonFrames.length && backFrames != null && index < backFrames.length) {
			GameController.setTileValue(73, button, 14, buttonFrames[index]);
			GameController.setTileValue(73, button, 16, backFrames[index]);
		}
		LoadManager.drawCell(Platform.graphics, 73, button, selected, false, dx, dy);
		int texts = 0;
		for (int i = 0; i < layouts[73].length && texts < 2; i++) {
			short[] cell = layouts[73][i];
			if (cell == null || cell[0] != 3) {
				continue;
			}
			String text = texts == 0 ? (tierNames != null ? tierNames[index] : null)
					: (tierLabels != null ? tierLabels[index] : null);
			if (text != null) {
				drawText(Platform.graphics, text, 73, i, dx, dy);
			}
			texts++;
		}
	}
}
