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
 *   8  the neighbours' map (GameController2: the strip of villages, sub-state 0, and the friends
 *      list, sub-state 1; updateGame is the logic pass, updateScene draws)
 *   9  the village again, with its actors reset and placed anew by the load
 *   11 the fishing mini-game (KungfuFishGame.runStateAction: 0 init, 1 tick, 2 draw, 3 leave)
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
	 * Held by the game thread's frame update, the draw of the state and shutdown, so that they do
	 * not run at the same time.
	 */
	private static final Object frameLock = new Object();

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
	/**
	 * Set by setState when the state's load steps are due; startRequestedLoad starts them, after
	 * the update of the frame that asked for them, so the rest of that update runs on the sprites
	 * of the state it leaves.
	 */
	private static boolean loadRequested = false;
	public static boolean showLoadingScreen = true;
	public static boolean waitForKeyAfterLoad = false;
	/**
	 * Set when a load has ended and a new screen begins; the next draw clears the whole buffer.
	 */
	public static boolean screenChanged = false;
	/**
	 * Set by pause until resume; while it is set the sound player starts no new sound and the
	 * village plays no idle event.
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
		GameController2.initInput();
		ShopMenu.initKeyMap();
		LoadManager.initSpriteFlags();
		GameController.initGame();
		setState(2, true);
		startRequestedLoad();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * startApp: shown again, with sound. The canvas stays the display's current screen from the
	 * constructor on, so it is not set current again (that would notify a hide after the show).
	 */
	public void resume() {
		paused = false;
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
		synchronized (frameLock) {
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
	 * first, once the update that asked for them has run (startRequestedLoad), on the loading
	 * screen when showScreen is set, and waiting for a tap once they are done when waitForKey is
	 * set; without it the state is entered at once. LoadManager.update ends a load by calling
	 * setState(state, false).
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
			loadRequested = true;
			return;
		}
		setLoading(false);
		screenChanged = true;
		enteredState = newState;
		runState(newState, 0);
	}

	/**
	 * Starts the load steps that setState asked for: LoadManager.startLoading lists them and frees
	 * the sprites that the new state does not use.
	 */
	private static void startRequestedLoad() {
		if (loadRequested) {
			loadRequested = false;
			LoadManager.startLoading();
		}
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
				// The press point and the farthest drag from it, which tell a tap from a drag
				// (GameController.isWithinRadius), for the village and the shop over it.
				if (message == 1) {
					GameController.updateCamera();
				}
				// The shop (GameController screen 13, openShop) runs over the village until it closes.
				if ((message == 1 || message == 2) && GameController.isScreen(13)) {
					ShopMenu.saveRecordAt(message);
					break;
				}
				// Entering the village: its own state machine changes to state 0, and the village, set up,
				// may pay a completed collection's reward (lockedFlag).
				if (message == 0) {
					GameWorld.resetToVillage();
					GameWorld.setActorsReady(false);
				} else if (message == 1) {
					GameWorld.renderFrame();
				} else if (message == 2) {
					GameWorld.updateFrame();
				}
				break;
			case 8:
				// The map opens on its strip of villages, with the background animation and the
				// slot count made anew; leaving it closes the strip.
				if (message == 0) {
					GameController2.enterGameScene();
					GameController2.setState(0);
				} else if (message == 1) {
					GameController2.updateGame();
				} else if (message == 2) {
					GameController2.updateScene();
				} else if (message == 3) {
					GameController2.exitGameScene();
				}
				break;
			case 11:
				KungfuFishGame.runStateAction(message);
				break;
			case 12:
				if (message == 1) {
					GameController.updateCamera();
				}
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
				synchronized (frameLock) {
					if (state == -1) {
						break;
					}
					latchBack();
					followPointer();
					// A load asked for between frames starts before the frame's update, one asked for
					// by the update once it has run.
					startRequestedLoad();
					if (loading) {
						LoadManager.update();
					} else if (enteredState != -1) {
						runState(enteredState, 1);
					}
					startRequestedLoad();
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
	 * The frame's back press: game key 19 (the right soft key) pressed during the last frame sets
	 * backRequested (read by the village's screens, the dialogs and the fishing game's animal
	 * card; a dialog's back button sets it too, later in the frame) and confirmPressed (read by
	 * the shop's screens), and makes 7, each screen's close button, the key of the last action.
	 */
	private static void latchBack() {
		backRequested = Platform.getLastKey() == 19;
		confirmPressed = backRequested;
		if (backRequested) {
			lastActionKey = 7;
		}
	}

	/**
	 * The frame's pointer drag: while the pointer drags, the view may follow it (followDx/followDy,
	 * the movement since the last frame against the finger, which GameController.applyDragOffset
	 * adds to the camera). A press stops the view's glide; a release lets it glide on at the speed
	 * of the drag that moved it (scrollVelX/scrollVelY, GameController.updateInertia).
	 */
	private static void followPointer() {
		followActive = Platform.isPointerDragged();
		followDx = Platform.lastPointerX - Platform.pointerX;
		followDy = Platform.lastPointerY - Platform.pointerY;
		if (Platform.isPointerPressed()) {
			GameController.setScrollInertia(false);
		}
		if (Platform.isPointerReleased()) {
			GameController.setScrollInertia(true);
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
		synchronized (frameLock) {
			if (loading) {
				LoadManager.handleSoundInput();
			} else if (enteredState != -1) {
				runState(enteredState, 2);
			}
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

// The fishing round's state (0 init .. 6 leave).
	public static int gameState = 0;
	public static boolean playing = false;
	public static int countdown = 0;
// Round clock in ms; initGame starts it at -2000.
	public static int elapsedMs = 0;
	public static int elapsedTicks = 0;
// Seconds left, stored through GameScreen.sameValue.
	public static int timeLeft = 0;
	public static boolean timerFrozen = false;
	public static int endReason = 0;
// Set once the intro sprite of the round has finished.
	public static boolean flagB = false;
	public static boolean flagC = false;
	public static boolean freeRound = false;
// 2 once the free start was chosen in the setup dialog.
	public static int freeStart = 0;
// 2 once the paid start was chosen in the setup dialog.
	public static int paidStart = 0;
	public static int setupQuit = 0;
	public static int pendingQuit = 0;
	public static int retryRequest = 0;
	public static boolean autoPlay = false;
// Test switch: the object menu always takes action 2.
	public static boolean autoFish = false;
	public static boolean musicPending = false;
	public static boolean hintShown = false;
	public static int rankLevel = 0;
	public static int catchCount = 0;
	public static int fishLeft = 0;
	public static int fishLeftIdx = 0;
	public static int comboCount = 0;
	public static int comboScore = 0;
	public static int comboTimer = 0;
	public static int bestCombo = 0;
	public static int resultScore = 0;
	public static int bestScore = 0;
// --- fishing: fish waves, sprites, hook ---
// Allocated by KungfuFishGame.initFishWaves (rows of 9).
	public static int[][] fishWaves = null;
	public static Sprite[] fishPlayers = null;
	public static Sprite[] fishPlayerSprites = null;
	public static int[] fishSlot = null;
	public static Sprite[] effectSprites = null;
	public static Sprite[] dropSprites = null;
	public static int[] dropIdx = null;
	public static int[][] dropPos = null;
	public static Sprite hookSprite = null;
	public static Sprite hookBobber = null;
	public static Sprite cursorSprite = null;
// Score popups: [time left, value, x, y]; allocated by KungfuFishGame.initGame.
	public static int[][] popups = null;
	public static int[][] trailPoints = null;
	public static int[] trailAges = null;
	public static int trailHead = 0;
	public static int trailTail = 0;
	public static boolean trailEnabled = false;
// Touch points of this frame (KungfuFishGame.updateWaterRipples): [kind (2 = dragged), x, y].
	public static int touchCount = 0;
	public static int[][] touchPoints = new int[8][3];
// --- fishing: screen positions read from the layouts (KungfuFishGame.loadGameConfig) ---
	public static int spawnX = 0;
	public static int spawnY = 0;
	public static int hookX = 0;
	public static int hookY = 0;
	public static int waterLevel = 0;
	public static int markerX = 0;
	public static int[] catchRectA = null;
	public static int[] catchRectB = null;
	public static int[] catchRectC = null;
	public static int[][] lifeIconPos = null;
	public static int[] zoneA = null;
	public static int[] zoneB = null;
	public static int[] zoneC = null;
	public static int[] zoneD = null;
	public static int[] zoneE = null;
	public static int[] menuRect = null;
	public static int[] menuPos = null;
	public static int[] menuPos2 = null;
	public static int[] iconPos = null;
	public static int[] bannerPos = null;
	public static int[] animalPos = null;
	public static int[] animalRect = null;
// Filled by GameController.applyArrayOffset for KungfuFishGame.drawMainScreen.
	public static int[] scratchRect = new int[4];
// --- fishing: reward strip (roulette) ---
	public static int scrollStart = 0;
	public static int scrollSpan = 0;
	public static int scrollEnd = 0;
	public static int scrollWrapStart = 0;
	public static int scrollY = 0;
	public static int scrollSpeed = 0;
	public static int scrollPhase = 0;
	public static int scrollTarget = -1;
	public static int scrollOffset = 0;
	public static int rouletteStep = 0;
	public static boolean rewardShown = false;
	public static int[] rewardIds = null;
	public static boolean showAnimalReward = false;
	public static int rewardAnimalId = -1;
	public static int rewardAnimalSprite = 0;
	public static int rewardAnimalFrame = 0;
	public static int rewardAnimalLayer = 0;
// Text id of the reward animal's name (animalTable column 15).
	public static int rewardAnimalName = 0;
	public static long rewardAnimalTime = 0L;
	public static int shownAnimalId = -1;
	public static int shownAnimalSprite = 0;
	public static int shownAnimalFrame = 0;
	public static int shownAnimalName = 0;
	public static int selectedKeyCode = -1;
// --- object menu of the village (KungfuFishGame.startTurn / processPlayerAction / drawMainScreen) ---
	public static VillageObject selectedObj = null;
	public static boolean gameActive = false;
	public static boolean hasSelection = false;
	public static int selectedAction = -1;
	public static boolean isFarm = false;
	public static boolean lockA = false;
	public static boolean lockB = false;
	public static boolean lockC = false;
	public static boolean captureMode = false;
	public static boolean maxedOut = false;
	public static int rewardCount = 0;
	public static int rewardTotal = 0;
	public static boolean pendingMove = false;
	public static VillageObject pendingMoveObj = null;
// Code of the dialog button chosen (selectionSlots[selectionIdx]).
	public static int pendingKey = -1;
	public static boolean altLayout = false;
	public static int screenMode = 0;
	public static int friendCount = 0;
	public static String[] friendEntries = null;
// --- tables: pack arrays 0, 1 and 5 (29, 30 and 31 in the alternate set) ---
// Pack array 0 (29 in the alternate set).
	public static int[][] animalTable = null;
// Pack array 1 (30).
	public static int[][] buildingTable = null;
// Pack array 5 (31).
	public static int[][] decorationTable = null;
// Built by KungfuFishGame.buildAnimalIndex.
	public static int[] animalIndex = null;
// Built by KungfuFishGame.buildBuildingIndex.
	public static int[] buildingIndex = null;
// Built by KungfuFishGame.buildDecorationIndex.
	public static int[] decoIndex = null;
// Fishing rewards per player level, row level - 1: columns 1, 2 and 3 are the coins of the reward
// strip's slots 0, 1 and 2; slot 6 without an animal pays three times column 3. Not
// GameScreen.levelTable, whose column 3 is a text id.
	public static int[][] levelTable = null;
// Combo bonus per combo length, row length - 1: column 1 the points a catch adds; longer combos
// read the last row.
	public static int[][] comboTable = null;
// Reward chances per score tier, rows 0..4: columns 1..7 the percentages of the reward strip's
// slots 0..6.
	public static int[][] rewardChanceTable = null;
// Column 4: animal id an open order asks for. No open order, so no animal is left out of the
// fishing reward.
	public static int[][] orderTable = new int[0][];
// Column 0: animal id already placed in the village.
	public static int[][] placedAnimals = null;
// Animal ids never given as a fishing reward.
	public static int[] blockedIds = new int[0];
// Per animal template: column 0 the level shown in the object menu.
	public static int[][] animalInfo = null;
// --- village screens (GameScreen): dialogs, menus, timers ---
// Arguments GameScreen hands to MapController.executeAction.
	public static int actionA = -1;
	public static int actionB = -1;
	public static int actionC = -1;
// -1 while no dialog of the village is open.
	public static int activeDialog = -1;
	public static boolean backRequested = false;
	public static boolean canAcceptTask = false;
	public static boolean isSaveAllowed = false;
// Element chosen in the slot screen (layout 33), -1 none.
	public static int choiceCode = -1;
	public static int menuState = 0;
	public static boolean flagDone = false;
// Automatic test switch: menus take their default choice.
	public static boolean testMode = false;
	public static boolean isStoreMode = false;
	public static boolean hasPendingPopup = false;
	public static boolean hasShownWelcome = false;
// Weather and other effects are drawn while set: set while the village is loaded (GameController.setPaused).
	public static boolean effectsEnabled = true;
	public static boolean mapDirty = false;
	public static String extraMsg = null;
	public static long lastActionTime = 0L;
	public static long levelStartTime = 0L;
	public static long totalPlayTimeA = 0L;
	public static long totalPlayTimeB = 0L;
	public static int tooltipSlot = -1;
// Filled by GameController.applyArrayOffset.
	public static int[] cursorRect = new int[4];
// Filled by VillageObject.computeIsoCenter.
	public static int[] tmpPoint = new int[2];
	public static VillageObject currentActor = null;
	public static VillageObject pendingBuilding = null;
	public static VillageObject placeActor = null;
	public static int placeX = 0;
	public static int placeY = 0;
// Set by computeScreenPoint.
	public static int screenPointX = 0;
	public static int screenPointY = 0;
// --- shop item dialog ---
	public static int itemType = 0;
// --- gifts, neighbours, social ---
	public static int giftCount = 0;
	public static int giftCountShown = 0;
	public static int giftCountSaved = 0;
	public static boolean hasPendingGifts = false;
	public static int pendingGiftCount = 0;
// Set: a shortfall of coins or cash opens the store on that currency (GameScreen.payCost, addResource)
// instead of dialog 248 / 249. The store stand-in is never available, so it stays clear.
	public static boolean hasFlagAmount = false;
	public static int hitCount = 0;
	public static int socialNotice = 0;
	public static int socialRequests = 0;
	public static String saveKeyPrefix = "";
	public static String[] friendList = null;
// Saved timer entries of the neighbours, "t0,t1,t2,t3," each: one entry per event village above
// type 4 (types 5 and 6, pack "/5" entries 2 and 3). messageLines is the same array, saved and
// loaded as section 4 of "iceagevillagef5". A null entry parses as four zeros (GameScreen.parseLongs).
	public static String[] neighborTimers = new String[2];
// Parsed neighbour timers, 4 columns; column 3 is the gift timer. messageTimes is the same table,
// saved in section 4 with four longs a row. One row per neighborTimers entry (collectAllGifts walks
// both with one index).
	public static long[][] timers = new long[2][4];
// Village id of the first neighbour slot: ids are village levels (getVillageLevel), and neighbour slot i
// is level 5 + i (GameScreen.loadTimers / saveNeighbor: level q > 4 is neighborTimers[q - 5]).
	public static int neighborBase = 5;
// --- tables ---
// Column 0: target id of a pending row (GameScreen.hasDataRow).
	public static int[][] dataRows = null;
// Roamers spawned on the map (GameScreen.spawnInitialItems walks 8 rows): column 0 template id
// (7000..7999: ActorFactory.templateClass 51), 1 sprite, 2 first animation (nine from there,
// Roamer), 3 frame, 4 gate (-1: always; else a mission state id), 5 speed (0: the default).
// type51Data is the same table. Eight roamers on sprite 15 (27 blank animations), none gated.
	public static int[][] spawnTable = {
		{7000, 15, 0, 0, -1, 0}, {7001, 15, 0, 0, -1, 0}, {7002, 15, 0, 0, -1, 0}, {7003, 15, 0, 0, -1, 0},
		{7004, 15, 0, 0, -1, 0}, {7005, 15, 0, 0, -1, 0}, {7006, 15, 0, 0, -1, 0}, {7007, 15, 0, 0, -1, 0}};
// Columns 1 sprite, 2 frame, 3 mode.
	public static int[][] stageTable = null;
// Actor ids of the village the guide and the boosts point at (column 0): row 0 the actor the guide shows first,
// row 51 the one the guide's visitor stands by, row 90 the one shown when no boost is left. Pack "/8" array 8.
	public static int[][] actorTable = null;
// ----- methods (IceAgeCanvas) -----
// Text id (page << 10) + i is string i of text page `page`; GameController.getText reads
// texts[page][id % 1024].
	public static String getText(int id) {
		return GameController.getText(id, id >> 10);
	}
// The first `token` in text becomes the number, written as the game writes numbers
// (MapController.formatNumber).
	public static String replaceToken(String text, String token, int value) {
		return GameController.replaceFirst(text, token, MapController.formatNumber(value));
	}
// Reports event `trigger` with value `actual` to every mission: each of its two objectives (kind
// in taskArray column 13/14, expected id in column 19/20) counts it through
// MissionController.tryApplyAction, which checks the kind, the mission state and the id, and
// records the progress (VillageSave.addLevelValue / setLevelStat). Missions not yet offered (-1)
// or closed (4) are skipped.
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
// Stores the screen position of a map point in screenPointX/Y, which the caller reads back and
// moves by the camera.
	public static void computeScreenPoint(int x, int y) {
		screenPointX = x;
		screenPointY = y;
	}
// Puts the scroll start (field 16, which LoadManager.drawText restarts a scrolling text from) of
// a text element back to `value`.
	public static void setCameraOffset(int layout, int element, int value) {
		GameController.setTileValue(layout, element, 16, value);
	}

// ----- drawing of layout elements (layouts[layout][element], short[] cells) -----
// Cell fields:
//   [0] kind: 1 button (LoadManager.drawCell), 2 image (GameController.drawSprite), 3 text,
//       4 plain sprite frame; [2] x, [3] y;
//   text cells: [5] width, [6] height, [7] font (3 large, 2 bold, 0 normal, 1 small, as
//       LoadManager.dispatchAction selects), [8] colour (2 = highlighted, set by MapController for
//       the chosen row), [11] text id (-1 none), [13] shown (0 hides: toggleTileFlag);
//   sprite cells: [5] sprite, [6] animation (-1 none), [7] frame.
// Text goes through LoadManager.drawText, the program's cell text painter (clipped to the cell,
// centred, long text scrolled from field 16).
	public static void drawText(Graphics g, String text, int layout, int element) {
		drawText(g, text, layout, element, 0, 0);
	}

	public static void drawText(Graphics g, String text, int layout, int element, int dx, int dy) {
		drawCellText(g, text, layout, element, dx, dy, cellTextColor(layouts[layout][element]));
	}
// The outlined form of drawText:
// the text in black one pixel around, then in its colour.
	public static void drawTextAt(Graphics g, String text, int layout, int element, int dx, int dy) {
		drawCellText(g, text, layout, element, dx - 1, dy, 0x000000);
		drawCellText(g, text, layout, element, dx + 1, dy, 0x000000);
		drawCellText(g, text, layout, element, dx, dy - 1, 0x000000);
		drawCellText(g, text, layout, element, dx, dy + 1, 0x000000);
		drawCellText(g, text, layout, element, dx, dy, cellTextColor(layouts[layout][element]));
	}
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
// Kind 4 cells: the cell's sprite frame, or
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
// One element of a layout, as its kind draws it, on the frame's Graphics.
	public static void drawMapCell(int layout, int element) {
		drawElement(Platform.graphics, layout, element, false);
	}
// Elements first..last of a layout; with highlight set, the button whose element is `selected`
// (the chosen entry of the list, items[selectedIndex]) is drawn selected.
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
// Opens a custom event card: GameController3.updateEventPanel (drawn every frame by GameWorld while
// eventList is set) reads a custom event's eventList as "title text id, speaker, layout, then x and y
// offsets" and hands them to GameController3.showMissionCard; GameController3.resetSelectionState
// closes it. As GameController3.setupEventMenu(int[]), only the first list is kept.
	public static void showPopup(int titleId, int speaker, int layout, int x, int y) {
		eventReady = true;
		if (eventList == null) {
			customEvent = true;
			eventStarted = true;
			eventList = new int[] {titleId, speaker, layout, x, y};
		}
	}
// The player lacks `amount` of a currency (coin: coins, otherwise cash): the shop opens on that
// currency with the shortfall noted. ShopMenu shows pendingAmount ("{%0}" of text 3439 / 3438) while
// balanceInCoins matches the selected currency, keeps that currency when it has no tiers only while
// pendingAmount is 0, and clears pendingAmount when the shop closes (resetState).
	public static void addResource(boolean coin, boolean fromDialog, int amount) {
		balanceInCoins = coin;
		pendingAmount = amount;
		openShop(coin, fromDialog);
	}
// ----- item board, collection map and tutorial -----
// Board cell size (sprite 18 frame 42 rect); cells overlap by 3 px.
	public static int cellWidth = 0;
	public static int cellHeight = 0;
// Layout 22 element 0 fields 5 (height) and 6 (view height), field 3 the list top.
	public static int listHeight = 0;
	public static int listViewHeight = 0;
// Top and bottom of the board list (written in place, never allocated by the code).
	public static int[] listBounds = new int[2];
// Height of the collection map view (layout 24 element 2 field 5). Not GameController's camera mapHeight.
	public static int collectionMapHeight = 0;
// Top and bottom of the collection map view (written in place).
	public static int[] mapBounds = new int[2];
// Width of a collection tile (layout 24 element 0 rect).
	public static int tileSize = 0;
// Width of a tier slot (layout 25 element 0 rect).
	public static int slotWidth = 0;
// Streak strip: a fifth of scrollLimit (layout 34 element 1 field 5).
	public static int rowSpacing = 0;
	public static int scrollLimit = 0;
// Height in px of a village unit, used to place the tutorial popup above it.
	public static int unitHeight = 0;
// --- item board and collection map: scrolling, focus and cursor ---
// Vertical scroll of the grid list, 0 at the top, down to scrollMin.
	public static int tabScrollY = 0;
// The most negative tabScrollY (last row in view).
	public static int scrollMin = 0;
// Pointer drag step of the list (pointerY - lastPointerY).
	public static int scrollVelocity = 0;
// A drag that began inside the list.
	public static boolean listDragging = false;
// The pointer is inside layout 22 element 0.
	public static boolean listPressed = false;
	public static boolean dragging = false;
// Board row to highlight for the next text draw: -1 none, -2 focus elsewhere.
	public static int hoverCell = -1;
// 0 tabs, 1 the list (collections / board grid), 2 the tier row.
	public static int focusMode = 0;
// 0 the item board, 1 the collection map.
	public static int viewMode = 0;
// First and last board cells in view (updateScrollLimits); extraRows more rows are kept.
	public static int visibleStart = 0;
	public static int visibleEnd = 0;
	public static int extraRows = 0;
// Live rows at the head of dataRows (updateBoardBounds). Not ShopMenu's itemCount (the open list's length).
	public static int stockCount = 0;
// Board cell to focus when the board opens; -1 none.
	public static int pendingSelection = -1;
// View and cell the tutorial arrow points at; -1 none.
	public static int targetView = -1;
	public static int targetIndex = -1;
// Second tab of the board (MapController.executeAction(21, 9 / 7, 9)).
	public static boolean altTab = false;
	public static boolean infoOpen = false;
// How the collection map was opened: 2 returns to lastMapIndex.
	public static int openMode = 0;
// Collection map scroll in px, turned into a tile index on open.
	public static int mapScroll = 0;
	public static int lastMapIndex = 0;
// selectedIndex when the tier row was last built.
	public static int lastMenuCursor = 0;
// Which elements of the slot panel show (GameController3 allocates 15 each time).
	public static boolean[] menuFlags = null;
// Fade of the next board icon in percent; MapController.setCursorTarget lowers it.
	public static int actorAlpha = 100;
// Icon frame of the next kind-2 element, -1 none (drawSprite's last argument).
	public static int buttonFrame = -1;
// Dim the screen once before the next popup (flushRenderState).
	public static boolean needsClear = false;
	public static boolean redrawRequested = false;
// --- collections (19 rows) and slot states ---
// Collection table, 19 rows: columns 0..3 item ids of the tiers, 4 the reward item, 5 and 6 the reward coins and
// cash, 7..10 text ids. Pack "/8" array 10 (34 in the alternate set; LoadManager.loadArrays).
	public static int[][] collections = null;
// Per collection, per column, the stored state (GameScreen.sameValue form); GameController3.resetBoardGrid allocates it anew.
	public static int[][] slotStates = new int[19][13];
// Start time in s of each collection (written per row, never allocated by the code).
	public static int[] collectionStartTimes = new int[19];
// A collection is complete (completedCollection) and its reward is due: village state 0 pays it
// (GameController3.applySlotUpgrade), clears this and shows the completion (state 17).
	public static boolean collectionCompleted = false;
	public static int completedCollection = -1;
	public static boolean collectionBannerPending = false;
// The two reward slots of the current goal (amount, kind 3 = coins).
	public static int[][] missionGoals = null;
// Unlock banner rows: 0 a number, 1 and 4 text ids.
	public static int[][] unlockMissions = null;
// Text id of each shop tab's name.
	public static int[] categoryNames = null;
// --- banner ---
	public static int bannerIndex = -1;
// -550 is the hidden position; it slides by 40 px a frame.
	public static int bannerY = -550;
	public static int bannerTime = 0;
	public static boolean bannerVisible = false;
	public static boolean bannerShowing = false;
	public static boolean bannerIsCollection = false;
	public static boolean bannerSoundPending = false;
// --- login streak ---
	public static int loginStreak = 0;
	public static int savedStreak = 0;
// Days of Unix time (s / 86400).
	public static int currentDay = 0;
	public static int savedDay = 0;
	public static int lastRewardDay = 0;
	public static boolean dailyPending = false;
	public static boolean streakBroken = false;
	public static boolean streakRewinding = false;
	public static boolean streakShown = false;
	public static int streakStartTime = 0;
// Scroll of the streak strip (not KungfuFishGame's scrollOffset).
	public static int dayScrollX = 0;
// State of the streak row: -1 reset, 0..2 as drawn.
	public static int rowState = 0;
// Daily score by level (row level - 1, up to 50) and streak (column, up to 60): pack "/8" array 4
// (ShopMenu.loadArrayById(4, 2)); computeDailyScore drops it after each use.
	public static int[][] scoreTable = null;
// --- tutorial stages ---
	public static int stageIndex = 0;
	public static int stepIndex = 0;
	public static boolean tutorialDone = false;
// The guide runs (GameController3.isPaused); saved as the option record's flag at byte 8 (VillageSave.loadOptionRecord
// reads it back). A new game, with no option record, keeps this first value.
	public static boolean tutorialRunning = false;
// The item table under another name: the tutorial reads itemTable[0][0].
	public static short[][] tutorialTargets = null;
// Actor ids of the tutorial build targets ([0][0]): pack "/8" array 18 (LoadManager.loadArrays).
	public static int[][] buildTargets = null;
// GameController3.currentTimeSeconds() when the level menu closed (GameScreen); the guide's stage 8 waits 2 s from it.
	public static int tutorialStartTime = 0;
	public static int tutorialTime = 0;
// The tutorial arrow (sprite 136), made on first use.
	public static Sprite arrowSprite = null;
	public static boolean arrowShown = false;
	public static int arrowOffsetX = 0;
	public static int arrowOffsetY = 0;
	public static boolean restricted = false;
	public static boolean jackpotEnabled = false;
	public static boolean showCredits = false;
	public static int loadState = 0;
	public static int debugMissionId = 0;
	public static boolean pendingFlag = false;
// --- event dialogs (hints) ---
// The hint being shown: [1] speaker, [2] layout, or rows of eventTable by step.
	public static int[] eventList = null;
// Hint rows: 0 speaker, 1 title text id, 2 layout, 3 mission index: pack "/8" array 21 (LoadManager.loadArrays).
	public static int[][] eventTable = null;
	public static int eventSpeaker = 0;
	public static int eventLayout = 0;
	public static int eventTitle = -1;
	public static boolean eventStarted = false;
	public static boolean eventReady = false;
	public static boolean eventMultiPage = false;
	public static boolean eventSoundPending = false;
	public static boolean customEvent = false;
	public static boolean hintActive = false;
	public static boolean inputLocked = false;
// Hint dialog tables by message layout (msgId 1..): element ids of layout 60 per part (0 speaker, 1 box, 2..4 the
// text boxes, 5 arrow); per speaker its sprite then its frame per layout; per text box the box's sprite then its
// frame per layout; the arrow's offset per text box. Three layouts (the hint rows name 1, the other cards
// 3), each on the same elements; one speaker.
	public static int[][] hintElements = {{0, 0, 0}, {1, 1, 1}, {2, 2, 2}, {3, 3, 3}, {4, 4, 4}, {5, 5, 5}};
	public static int[][] hintSpeakerFrames = {{0, 0, 0, 0}};
	public static int[][] hintBoxFrames = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
	public static int[][] hintArrowX = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
	public static int[][] hintArrowY = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
// --- sound channels (GameController3.chooseSlot / sendRequest / scheduleTrigger) ---
// The track on each channel (the player has one), -1 none.
	public static int[] channelSound = {-1};
	public static int[] channelFrame = new int[1];
	public static long[] channelTime = new long[1];
	public static int currentSound = -1;
	public static long lastSoundTime = 0L;
	public static int lastSoundFrame = 0;
	public static boolean soundReady = false;
// The volume setting in percent; applyVolume copies it to GameCanvas.volume and the player.
	public static int volumeLevel = 100;
// --- name entry (GameController3.handleNameInput) ---
	public static String nameInput = "";
// GameController3 sets it to the default name.
	public static String defaultName = "";
	public static int charIndex = 0;
	public static int lastKey = -1;
// Hides GameCanvas's private lastKeyTime (multitap), which GameController3 cannot read.
	public static long lastKeyTime = 0L;
	public static int blinkCounter = 0;
	public static boolean cursorBlink = false;
// Letters in upper case (MapController.executeAction(42, 16) toggles it).
	public static boolean capsLock = true;
// Keys give their symbol (MapController.executeAction(42, 70) toggles it).
	public static boolean altKeyboard = false;
// The game keys of the letter keys A..Z (33..58, as ShopMenu.initKeyMap binds them) and of 0 (6). Space (59) and delete (61) are handled apart (MapController.executeAction(42, 14 / 10)).
	public static int[] keyCodes = {33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 6};
// Per key of keyCodes: the letter, and the symbol the QWERTY keyboard has on the same key (used with altKeyboard); the 0 key has only "0" (the last key, which altKeyboard leaves on its first character).
	public static String[][] keyChars = {{"A", "*"}, {"B", "!"}, {"C", "9"}, {"D", "5"}, {"E", "2"}, {"F", "6"}, {"G", "/"}, {"H", ":"}, {"I", "-"}, {"J", ";"}, {"K", "'"}, {"L", "\""}, {"M", "."}, {"N", ","}, {"O", "+"}, {"P", "@"}, {"Q", "#"}, {"R", "3"}, {"S", "4"}, {"T", "("}, {"U", "_"}, {"V", "?"}, {"W", "1"}, {"X", "8"}, {"Y", ")"}, {"Z", "7"}, {"0"}};
// Language of the texts; 17 reads right to left.
	public static int language = 0;
// --- methods ---
// The pointer is inside the element's rect (LoadManager.getRect: cell fields 2, 3, 5, 6) moved by (dx, dy).
	public static boolean isInsidePanel(int layout, int element, int dx, int dy) {
		LoadManager.getRect(tempRect, layout, element);
		return Platform.isPointerInRect(tempRect[0] + dx, tempRect[1] + dy, tempRect[2] - tempRect[0], tempRect[3] - tempRect[1]);
	}
// The shop tab that lists an item (MapController.findItemSlot: 1 the first list, 2..5 the tab ranges),
// -1 for no item: the item's type (MapController.typeOf, id / 1000) less one, so animals 1, buildings 2,
// decorations 3, pets 4.
	public static int getItemCategory(int id) {
		if (id < 0) {
			return -1;
		}
		return id / 1000 - 1;
	}
// --- missions and their screens ---
// Element of activeLayout that the guided turn points at; -1 none.
	public static int activeElement = -1;
// Layout (52 the mission panel) whose element the guided turn points at; -1 none.
	public static int activeLayout = -1;
// Mission button (list entry) chosen when the guided turn started; -1 none.
	public static int activeSlot = -1;
// Set: the option screens use their alternate texts.
	public static boolean altTexts = false;
// Replaces "{%0}" in text 165, the result screen header (MissionController.initOptionLayout).
	public static String argValue = "";
// Fling after a drag of the basic info panel (screen 8) still running.
	public static boolean basicInfoFlinging = false;
// Content height of the basic info panel: top + height of layout 55 element 5.
	public static int basicInfoHeight = 0;
// Lowest scroll of the basic info panel (negative); initScrollBounds sets it before use (divisor).
	public static int basicInfoRange = 0;
// Scroll of the basic info panel, 0 down to basicInfoRange.
	public static int basicInfoScrollY = 0;
	public static int basicInfoSpeed = 0;
	public static int basicInfoTargetY = 0;
// Value given to VillageSave.setLevelStat for the bonus objective kind (MissionController.tryApplyAction).
	public static int bonusValue = 0;
// Stage of the village's busy work during a guided turn; 7 = done (MissionController.checkIntroComplete).
	public static int busyStage = 0;
// Set once the camera was centred on the guided turn's target.
	public static boolean cameraLocked = false;
// Element the cursor of a guided turn points at (MissionController.moveCursorToRect).
	public static int cellSub = -1;
// x, y, w, h of the scroll panels' view; MissionController.loadLayoutConstants allocates it.
	public static int[] clipRect = null;
// Row of taskArray of the mission shown or worked on; -1 none (MissionController.setCurrentMission / getCurrentMissionIndex).
	public static int currentMission = -1;
// 1 or 2 when the current mission targets decoration row 38 or 30.
	public static int cursorMode = 0;
// Test switch: missions need no free slot and keep their counts.
	public static boolean debugFreeze = false;
// Position of the mission dialog (MissionController.prepareSlotOption sets 240, 155).
	public static int dialogX = 0;
	public static int dialogY = 0;
// The quit dialog was confirmed; the game ends after exitTimer passes 1000 ms.
	public static boolean exitRequested = false;
// ms since the quit was confirmed (Platform.frameDelta added per frame).
	public static int exitTimer = 0;
// As basicInfo*, for the extra info panel (layout 57, screen 10).
	public static boolean extraInfoFlinging = false;
	public static int extraInfoHeight = 0;
	public static int extraInfoRange = 0;
	public static int extraInfoScrollY = 0;
	public static int extraInfoSpeed = 0;
	public static int extraInfoTargetY = 0;
// The actor a mission button or guided turn looks up (ActorLinker.findActor).
	public static VillageObject foundActor = null;
// Per mission group (mission id / 10000 - 1): set while one mission of the group is open.
	public static boolean[] groupLocked = new boolean[10];
// A village action is queued for the guided turn.
	public static boolean hasQueuedAction = false;
// Header of the result screen (text 165 with argValue).
	public static String headerText = "";
// Element drawn highlighted on the option screens; -1 none.
	public static int hoverButton = -1;
// The intro of mission 3 was shown (MissionController.checkAutoCompleteTail).
	public static boolean introShown = false;
// Code MissionController.matchesInputEvent stores on a matched input event (24913).
	public static int keyCode = 0;
// Height a popup is raised above its target.
	public static int labelHeight = 0;
// Last input event matched by a guided turn; -1 none.
	public static int lastEventId = -1;
// MissionController.initLayoutOnce ran.
	public static boolean layoutDone = false;
// Number of buttons of the mission panel (1 or 2; -1 none).
	public static int layoutMode = -1;
// x, y of the map point the guided turn highlights; null none.
	public static int[] mapTarget = null;
// Screen position of the open village menu, for the guided turn's popup.
	public static int menuX = 0;
	public static int menuY = 0;
// Set while the mission screens pause the village (MissionController.startMission).
	public static boolean missionPaused = false;
// x, y, w, h of the music volume bar; allocated by MissionController.loadLayoutConstants.
	public static int[] musicBarRect = null;
// Music volume (percent) when music is switched on.
	public static int musicMax = 100;
// The quit confirmation is open over the main menu.
	public static boolean overlayActive = false;
// Pages of the paged list shown (6, 13 or 5).
	public static int pageCount = 0;
// As basicInfo*, for the paged info panel (layout 56, screen 9).
	public static boolean pagedInfoFlinging = false;
	public static int pagedInfoHeight = 0;
	public static int pagedInfoRange = 0;
	public static int pagedInfoScrollY = 0;
	public static int pagedInfoSpeed = 0;
	public static int pagedInfoTargetY = 0;
// Page shown of the help pages (0..5).
	public static int pageIndex = 0;
// First element of the visible page (steps of 3).
	public static int pageStart = 0;
// Mission row just completed, until its panel is closed (no other completes meanwhile); -1 none.
	public static int pendingMission = -1;
// Target id a guided turn waits for; -1 none.
	public static int pendingTarget = -1;
// Popups still shown; the guided turn waits for 0.
	public static int popupCount = 0;
// Fixed position of the guided turn's pointer; 0, 0 = next to the element.
	public static int popupOffsetX = 0;
	public static int popupOffsetY = 0;
// Mission 1's guided turn may jump to step 4 while screen 8 is open.
	public static boolean quickAdvance = false;
// As basicInfo*, for the result text (layout 59, screen 4).
	public static boolean resultFlinging = false;
	public static int resultHeight = 0;
	public static int resultScrollY = 0;
	public static int resultSpeed = 0;
	public static int resultTargetY = 0;
// Track length of the scroll bars (scrollbarRect[3]).
	public static int scaleValue = 0;
// Option / info screen shown by MissionController (2 options, 3, 4 result, 6, 8..10 info); -1 none.
	public static int screenId = -1;
// x, y, w, h of the scroll bar track; allocated by MissionController.loadLayoutConstants.
	public static int[] scrollbarRect = null;
// Entry chosen on the option screens: items[selectedIndex] or the touched element; -1 none.
	public static int selectedItem = -1;
// x, y, w, h of the sound volume bar; allocated by MissionController.loadLayoutConstants.
	public static int[] sfxBarRect = null;
// Sound volume (percent) when sound is switched on.
	public static int sfxMax = 100;
// Skip of the guided turn asked (MissionController.matchesInputEvent).
	public static boolean skipRequested = false;
// Rewards of the current mission: {amount, kind} x 3, stored through GameScreen.sameValue; MissionController.setCurrentMission allocates it.
	public static int[][] slotEntries = null;
// x, y of the 8 animated icons of the mission screen; MissionController.initSpriteSlots allocates it.
	public static int[][] slotPositions = null;
// Animation of each of the 8 icons; allocated by initSpriteSlots.
	public static int[] slotSpriteIds = null;
// The 8 icon players; allocated by initSpriteSlots.
	public static Sprite[] slotSprites = null;
// Per map group: set while still collapsed (MapController.isGroupCollapsed reads it); the map extension
// screen (GameScreen.initRows / buyRow) opens the group that hoverIndex names.
	public static boolean[] slotsReady = null;
// Value (GameScreen.sameValue form) given to VillageSave.setLevelStat / addLevelValue for objective kind 11.
	public static int statIndex = 0;
// The current step of the guided turn has its menu ready.
	public static boolean stepReady = false;
// GameController3.currentTimeSeconds() when the guided step began; 0 none.
	public static int stepStartTime = 0;
// Per mission row: state (-1..4), progress columns and column 3 = rewards paid, each stored through GameScreen.sameValue; MissionController.initTaskStates allocates it [308][5].
	public static int[][] taskStates = null;
// Scratch point filled by GameWorld.tileOffsetToScreen.
	public static int[] tmpPos = new int[2];
// x, y, w, h of the option toggles; allocated by MissionController.loadLayoutConstants.
	public static int[] toggleRect = null;
// Pointer x, y at the previous drag step; MissionController.startMission allocates it.
	public static int[] touchPos = null;
// Pointer x, y at this drag step; allocated with touchPos.
	public static int[] touchPosPrev = null;
// A guided turn waits for its next step.
	public static boolean turnPending = false;
// Step of the guided (tutorial) turn; -1 none (MissionController.setTurnState / getTurnState).
	public static int turnState = -1;
// The special mission was unlocked, saved in the campaign record.
	public static boolean bonusClaimed = false;
// Sound effect volume in percent.
	public static int effectVolume = 100;
// Level of the special mission (GameScreen.sameValue form), saved in the campaign record.
	public static int encodedBonus = 0;
// Game option 1 (toggle elements 5/7 of layout 46), saved at byte 12 of the option record.
	public static boolean firstOption = true;
// Entries of the menu list in items (ShopMenu.setItemList).
	public static int itemCount = 0;
// --- shop items, music and sound ---
// The shop item table: column 0 the item id; rows per tab MissionController.slotRangeStart/End. Pack "/8" array 19 (LoadManager.loadArrays); row 0 is also the item the tutorial points at.
	public static short[][] itemTable = null;
// Music on.
	public static boolean musicEnabled = true;
// Music volume in percent.
	public static int musicVolume = 100;
// Game option 2 (toggle elements 10/12 of layout 46).
	public static boolean secondOption = true;
// Sound effects on.
	public static boolean soundEnabled = true;
// The tutorial task table (pack array 28, ShopMenu.loadArrayById): column 0 the mission id of each of the 12 guided missions.
	public static int[][] tutorialTaskArray = null;

// --- methods ---
// A button element (kind 1) of a layout: LoadManager.drawCell draws its sprite, with the frames of
// field 8/9 when `selected` (the checked / highlighted look) or of field 10/11 when `alternate`.
	public static void drawButton(Graphics g, int layout, int element, boolean selected, boolean alternate) {
		LoadManager.drawCell(g, layout, element, selected, alternate, 0, 0);
	}
// Objective kinds that count only while their mission is in state 2 (in progress): every kind
// but 1, 2, 5, 6, 7 and 19.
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
// The view is put with (x, y) at its centre, as GameController.centerOn does.
	public static void scrollCameraTo(int x, int y) {
		GameController.centerOn(x, y);
	}
// The shop list of `tab` is shown from the top: MapController.switchTab resets the list scroll to 0.
	public static void highlightCell(int tab, int first) {
		MapController.switchTab(tab);
	}
// Mission button action 19 without a target: the collection screen opens on its first entry (with
// a target, GameController3.activateSlot(id) shows that collection entry).
	public static void hasUnlockableItem() {
		showEntry(1, 0);
	}
// The hint box of a guided (tutorial) mission: `mission` is the row of tutorialTaskArray, `side`
// the side of the target it stands on (0 below, 1 above, 2 right, 3 left, as
// MissionController.moveCursorToRect), moved by (dx, dy). queueMenu records the hint for the frame
// that draws it.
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
// The village's screen becomes `screen` through GameController.setScreen; `arg` is not used.
	public static void setScreenState(int screen, int arg) {
		GameController.setScreen(screen);
	}

// --- shop ---
	public static boolean balanceInCoins = false;
	public static boolean cardPayment = false;
	public static boolean checkingPayment = false;
// Digits typed on the redeem keypad (state 10); null outside it.
	public static String codeInput = null;
	public static boolean codeOptionSelected = false;
	public static boolean confirmPressed = false;
	public static int cursorArea = 0;
	public static int cursorAreaWidth = 0;
	public static boolean cursorAtEdge = false;
	public static int cursorMaxX = 0;
	public static int cursorMaxY = 0;
	public static int cursorMinX = 0;
	public static int cursorMinY = 0;
// Bit mask of a disabled list entry (markItemDone stores it, moveCursor skips entries holding all its bits); bit 30, which no item id has.
	public static int disabledFlag = 1 << 30;
	public static int edgeDeltaX = 0;
	public static int edgeDeltaY = 0;
// Message text id per store error code (ShopMenu.handlePurchaseResult).
	public static int[] errorMessages = {};
	public static int[][] extendedTasks = null;
	public static int firstVisible = 0;
	public static int focusedCell = 0;
	public static int focusedTile = 0;
	public static int gridRows = 0;
// Task codes left out of the task cache (ShopMenu.containsCode); empty, so no task is left out.
	public static int[] hiddenCodes = new int[0];
// Per-entry flags of the open list, as items (ShopMenu.setItemList / markItemDone).
	public static int[] itemFlags = new int[19];
// Ids ShopMenu.containsKeyB accepts; empty, no id listed.
	public static int[] keyGroupB = {};
// Ids left out of the game (ShopMenu.containsKeyC): sprites GameWorld.loadNextSprite does not read,
// objects GameWorld.addToUpdateQueue does not draw, animals GameScreen.applyBuildingUnlocks does
// not show. Empty: nothing is left out.
	public static int[] keyGroupC = {};
// Building ids ShopMenu.containsKeyD accepts (GameScreen.applyBuildingUnlocks leaves them out);
// empty, no id listed.
	public static int[] keyGroupD = {};
// byte[][] (from, to) key pairs; GameController2 sets it to TileTables.remapTable.
	public static byte[][] keyMap = null;
	public static int lastVisible = 0;
	public static boolean menuSuspended = false;
	public static boolean overlayVisible = false;
	public static int pageSize = 0;
	public static int pendingAmount = 0;
// Text of the purchase result message (redeemBuy).
	public static String pendingMessage = null;
// Product id of the first non-empty tier of the chosen currency (ShopMenu.loadProductId).
	public static String productId = null;
	public static boolean purchaseCompleted = false;
	public static boolean redeemPending = false;
	public static int requestTarget = 0;
	public static boolean retryPending = false;
	public static boolean returnToCart = false;
	public static int savedSelection = 0;
	public static long scheduleDelay = 0L;
// -1 none (ShopMenu.updateState).
	public static int scheduledAction = -1;
	public static int selectedTile = 0;
	public static int shopOpenCount = 0;
// The shop's sub-state (ShopMenu.setState / updateState / paintState: 0, 1, 2, 5, 7..11, 19).
	public static int shopState = 0;
	public static int storeStatus = 0;
// Per task: row/col, offset, start, end, xp, coins (ShopMenu.updateTaskCache needs its rows to exist: taskArray.length x 6 once taskArray is loaded).
	public static int[][] taskCache = null;
	public static int[] tierAltBackgroundFrames = null;
	public static int[] tierAltButtonFrames = null;
	public static int[] tierBackgroundFrames = null;
	public static int[] tierButtonFrames = null;
	public static int tierCount = 0;
	public static int[] tierIndices = null;
	public static String[] tierLabels = null;
	public static long[] tierSavings = null;
	public static int touchedRow = 0;
// --- village save, pursuit mini-game, options (VillageSave) ---
	public static boolean altMenuActive = false;
	public static Sprite arrowAnim = null;
	public static boolean autoSaving = false;
	public static int bonusCount = 0;
	public static long bonusEndTime = 0L;
	public static long bonusStartTime = 0L;
	public static boolean buffFlag = false;
	public static int[] catchArea = null;
	public static int[] comboBarRect = null;
	public static int comboMultiplier = 0;
	public static int comboProgress = 0;
	public static int[] doorRect = null;
	public static int[] dragEnd = null;
	public static int[] dragStart = null;
	public static int dragTimer = 0;
	public static int endTimer = 0;
	public static Sprite escapeAnim = null;
	public static boolean escapeDone = false;
	public static int escapeSpeedX = 0;
	public static int escapeSpeedY = 0;
	public static int escapeX = 0;
	public static int escapeY = 0;
	public static int fakeMessageCount = 0;
	public static boolean fifthOption = false;
	public static long firstPlayTime = 0L;
	public static boolean firstVisit = false;
	public static int focusX = 0;
	public static int focusY = 0;
	public static boolean fourthOption = false;
	public static long[] friendIds = null;
	public static String[] friendNames = null;
	public static boolean fromLeft = false;
	public static Sprite hintAnim = null;
	public static int holdState = 0;
	public static boolean inputEnabled = false;
	public static Sprite introAnim = null;
	public static long lastLoadTime = 0L;
	public static long lastPlayTime = 0L;
	public static long lastSaveTime = 0L;
	public static long lastVisitTime = 0L;
	public static boolean levelActive = false;
	public static int levelTimer = 0;
	public static boolean messageFlag = false;
// Section 4 of "iceagevillagef5" (a load fills the existing array): the same array as neighborTimers.
	public static String[] messageLines = neighborTimers;
// The timers saved with the entries above: the same table as timers.
	public static long[][] messageTimes = timers;
// The player's own timer entry "t0,t1,t2,t3," (GameScreen.saveNeighbor writes it for village type 4,
// LoadManager parses it for that type). The save needs a string (sizeOfSection calls getBytes) and
// parseLongs needs the four commas: four zero timers until saveNeighbor stores one.
	public static String messageTitle = "0,0,0,0,";
	public static int miniElapsed = 0;
	public static int miniScore = 0;
	public static int miniState = 0;
	public static int miniTotalItems = 0;
	public static int miniTotalScore = 0;
// -1 means unscheduled (VillageSave.updateSnowTimer).
	public static long nextSnowTime = -1L;
// -1 means unscheduled (VillageSave.checkEventTimer).
	public static long nextVisitTime = -1L;
	public static boolean pendingFinish = false;
	public static int playCount = 0;
	public static Sprite pointerAnim = null;
// Saved as section 2 of "iceagevillagef5"; the save needs a string: empty until one is given.
	public static String profileText = "";
	public static String profileTitle = null;
// The record being read by a VillageSave load (null between loads).
	public static byte[] recordBuffer = null;
	public static Sprite rewardAnim = null;
	public static boolean rewardGiven = false;
	public static int[] rewardRect = null;
// Dirty bits of the save records (VillageSave.setFlag/setFlagClear/hasFlag; flushed by loadDisabledFlagsSave below).
	public static int saveFlags = 0;
	public static int savedBest = 0;
	public static int savedLevel = 0;
	public static int savedTotal = 0;
	public static boolean[] seenDecorations = null;
	public static int socialBePraise = 0;
	public static int socialBeTreed = 0;
	public static int socialBeVisit = 0;
	public static int socialScore = 0;
	public static int socialScoreShown = 0;
	public static int startX = 0;
	public static int startY = 0;
// Text ids per stat rank (columns 0 and 1; VillageSave.formatStatText).
	public static int[][] statTextIds = null;
// Record "iceagevillagef2": only its save and its load read the values; saveVillageMap reads
// terrainGrid[0].
	public static int[][] terrainGrid = new int[1][1];
	public static int[][] terrainPoints = null;
// Record "iceagevillagef2" (saveVillageMap/loadTerrainRecord): one entry, as terrainGrid.
	public static int[] terrainTiles = new int[1];
	public static boolean thirdOption = false;
// Column in tierTable.
	public static int tierColumn = 0;
// Row in tierTable.
	public static int tierRow = 0;
// Grid of element ids that moveTierSelection walks (ShopMenu.setTierTable).
	public static int[][] tierTable = null;
	public static long timeOffset = 0L;
	public static long totalPlayTime = 0L;
	public static Sprite tutorialAnim = null;
	public static boolean tutorialPending = false;
	public static boolean tutorialShowing = false;
// Object the hint points at; VillageSave refreshes it.
	public static VillageObject tutorialTarget = null;
	public static int tutorialX = 0;
	public static int tutorialY = 0;
// Version stored in "RMSHeader" as four decimal digits.
	public static int versionNumber = 0;
	public static Sprite visitorAnim = null;
	public static boolean visitorCaught = false;
	public static boolean visitorDue = false;
	public static boolean visitorLeft = false;
	public static int visitorPhase = 0;
	public static boolean visitorReady = false;
	public static int[] visitorRect = null;
	public static boolean visitorScared = false;
	public static int visitorSlot = 0;
	public static boolean visitorTapped = false;
	public static int visitorTarget = 0;
	public static int visitorX = 0;
	public static int visitorY = 0;
// --- camera, draw list, lists, layouts and tables ---
	public static int cameraX = 0;
	public static int cameraY = 0;
// The shop lists coin tiers when set, cash tiers otherwise.
	public static boolean coinCurrency = false;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int dailyCounter = 0;
	public static int[][] dataArray10 = null;
	public static short[][] dataArray20 = null;
	public static int[][] dataArray3 = null;
	public static int[][] dataArray18 = null;
	public static short[][] dataArray19 = null;
	public static int[][] dataArray7 = null;
// Number of entries in drawList.
	public static int drawCount = 0;
// The objects on screen in draw order (GameWorld allocates it, new VillageObject[80]).
	public static VillageObject[] drawList = null;
	public static int gridCellCount = 0;
	public static int gridColumns = 0;
	public static int gridCursor = 0;
	public static int gridOffset = 0;
	public static int gridPageSize = 0;
// Entries of the open list; ShopMenu.setItemList / initList open it. 19: the longest list opened
// (ShopMenu.loadTiers reads up to 19 tiers).
	public static int[] items = new int[19];
// The layout table (layout, element, field); GameController.initTileData allocates it.
	public static short[][][] layouts = null;
	public static int listMode = 0;
	public static int listScrollY = 0;
	public static int listTop = 0;
	public static int[][] loadedArray = null;
	public static short[][] loadedShortArray = null;
	public static VillageObject moveActor = null;
// -1 none.
	public static int pendingScreen = -1;
	public static int previousScreen = 0;
// Pack-array set: ids 0..28 when set, the alternates 29..37 when clear (LoadManager.loadArrays,
// ShopMenu.loadArrayById). "/8" holds arrays 0..30, so the primary set loads.
	public static boolean primaryDataSet = true;
// Pending menu choice: layout (MapController.dispatchAction stores it; -1 none).
	public static int selectedCol = -1;
	public static int selectedIndex = 0;
// Pending menu choice: element (-1 none).
	public static int selectedRow = -1;
// Pending menu choice: index (-1 none).
	public static int selectedSlot = -1;
	public static int selectedTier = 0;
	public static int snowCount = 0;
// The loaded sprite data by id: 206 entries, as LoadManager's spriteFlags; ShopMenu.loadSprite
// fills one entry.
	public static Drawable[] sprites = new Drawable[206];
// Mission table (LoadManager loads it from pack array 26).
	public static int[][] taskArray = null;
// Scratch rectangle (left, top, right, bottom) filled by GameController.applyArrayOffset / LoadManager.getRect.
	public static int[] tempRect = new int[4];
	public static String[] tierNames = null;
	public static long[] tierPrices = null;
	public static int visitState = 0;
// --- methods ---
// Sound `id` with `loops`: GameController3.scheduleTrigger(type, delay) does the work (its second
// argument goes to Sprite.queuePlay as the loop count).
	public static void playSound(int id, int loops) {
		GameController3.scheduleTrigger(id, loops);
	}
// Opens a list of `count` entries: first shown entry `top`, selection `selected`, `size` entries a page,
// `mode` 0 vertical / 1 horizontal keys (ShopMenu.moveCursor). Each entry is its position: the entries of
// the list open before are gone. The entries start enabled: moveCursor and markItemDone test itemFlags
// against disabledFlag, and a tier list (ShopMenu.loadTiers) sets no flags.
	public static void initList(int top, int selected, int count, int size, int mode) {
		listTop = top;
		selectedIndex = selected;
		itemCount = count;
		pageSize = size;
		listMode = mode;
		for (int i = 0; i < count && i < itemFlags.length; i++) {
			items[i] = i;
			itemFlags[i] = 0;
		}
	}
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
// Writes every record whose dirty bit is set in saveFlags, then clears the bits: 1 the header,
// 2 options "f1", 4 "f2", 8 "f3", 16 "f5", 32 "f6", 64 campaign "f4", 128 "f7" (the map record:
// the worker counts and the production slots, which 32 writes too, so that they go with the objects).
// Moving objects or items sets 4, the mission states 8, stats, levels and timers 16, objects 32
// (every tick); a purchase sets 255, all of them.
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
		if ((flags & (32 | 128)) != 0) {
			VillageSave.saveMapRecord();
		}
	}

// --- village objects ---
public static int highlightFrame = 0;
public static boolean overlayPending = false;
public static boolean rewardSoundPending = false;
public static boolean forceBonusDrops = false;
public static boolean noBonusDrops = false;
public static boolean notifyClicks = false;
public static int actionCount = 0;
public static boolean actionCounted = false;
public static boolean limitActive = false;
public static int effectX = 0;
public static int effectY = 0;
public static int pointerX = 0;
public static int pointerY = 0;
// Icon bounds: left, top, right, bottom.
public static int[] pointerBounds = new int[4];
public static String messageText = null;
public static int rewardBase = 0;
public static boolean socialTreeReady = false;
// Timers and village id that the objects hand to GameScreen.saveNeighbor.
public static long[] socialTimers = new long[4];
public static int socialSaveKey = 0;
public static int progressValue = 0;
public static boolean drawAmbient = false;
public static VillageObject firstSnow = null;
public static boolean firstSnowFound = false;
public static int firstSnowX = 0;
public static int firstSnowY = 0;
public static boolean trackFirstSnow = false;
// Data tables (rows searched with GameScreen.findRowIndex(int[][], col, value)).
public static int[][] animTable = null;
// Row 0 column 0: the item the guide has join a building (VillageObject's join). Pack "/8" array 11.
public static int[][] helperTable = null;
public static int[][] vehicleTable = null;
public static int[][] type51Data = spawnTable; // one table with spawnTable (see there)
public static int[][] type5Data = null;
// Level thresholds, [level][1] for 25 levels (as IdGenerator reads them); VillageObject.initField
// reads them for the vehicle of template 22 fields.
public static int[][] levelThresholds = null;
/** Whether (x, y) lies in rect {left, top, right, bottom}, corners inclusive (as Platform.rectsIntersect). */
public static boolean contains(int x, int y, int[] rect) {
	return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
}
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
// The cells are moved by (x, y), as LoadManager.isCellPressed(layer, cell, dx, dy) takes them.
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

// The social account line ("name:id"); the id after ':' is parsed by Platform.parseId. Set by the social service.
	public static String accountInfo = null;
// Set once the social account is linked.
	public static boolean accountLinked = false;
// The actor whose activity runs (updateActorState hands over to nextActiveActor).
	public static VillageObject activeActor = null;
// Frame (field 7) of the avatar element, layout 28 element 1.
	public static int avatarFrame = 0;
// Sprite (field 5) of the avatar element, layout 28 element 1; 9 is the small (40 px) avatar.
	public static int avatarSprite = 0;
// The slot screen's background animation (sprite sheet 23), made by enterGameScene.
	public static Sprite backgroundAnim = null;
// The bonus slot is on offer (shown in the friends list until taken).
	public static boolean bonusOffer = false;
// The bonus (mission 40001 done) is owned.
	public static boolean bonusOwned = false;
// The bonus offer has been shown this visit.
	public static boolean bonusShown = false;
// Number of bonus slots (bonusPrices.length), added to the slot strip by resetGameVars.
	public static int bonusSlotCount = 0;
// Boosts are on: key 0 (key action 6) opens the sweep with one, and the HUD shows the boost entries
// (layout 8 items 20..22).
	public static boolean boostEnabled = true;
// Encoded count (GameScreen.sameValue) of boost items: a bought item of type 9 adds its column 7
// (MapController.purchaseItem), the sweep (key 0) takes one.
	public static int boostItem = 0;
// Non-zero while something blocks the idle events.
	public static int busyCount = 0;
// Text cache of the level label (textCacheState).
	public static String cachedLevel = null;
// Text cache of the player name label.
	public static String cachedName = null;
// Text cache of timer label A.
	public static String cachedTimerA = null;
// Text cache of timer label B.
	public static String cachedTimerB = null;
// Text cache of timer label C.
	public static String cachedTimerC = null;
// Text cache of timer label D.
	public static String cachedTimerD = null;
// Back/cancel request of this frame.
	public static boolean cancelRequested = false;
// Digits typed for the debug code (MapController builds it: cheatCode * 10 + digit).
	public static int cheatCode = 0;
// The village state (GameWorld.applyPendingState sets it; 3 is moving an object, 13 an object's menu).
	public static int currentState = -1;
// Pointer x movement of this frame while dragging (IceAgeCanvas.updateDrag).
	public static int dragDelta = 0;
// Event flag, cleared by GameController2.resetFlags.
	public static boolean eventClosed = false;
// Event counter, cleared by GameController2.resetFlags.
	public static int eventCount = 0;
// Event data, cleared by GameController2.resetFlags.
	public static int[] eventData = null;
// Event goal, cleared by GameController2.resetFlags.
	public static int eventGoal = 0;
// Event index, -1 none (GameController2.resetFlags).
	public static int eventIndex = -1;
// Event progress, cleared by GameController2.resetFlags.
	public static int eventProgress = 0;
// Event flag, cleared by GameController2.resetFlags.
	public static boolean eventRewarded = false;
// Event flag (GameWorld.changeState(9) clears it).
	public static boolean eventShown = false;
// Event step, cleared by GameController2.resetFlags.
	public static int eventStep = 0;
// Event's object, cleared by GameController2.resetFlags.
	public static VillageObject eventTarget = null;
// Event text, cleared by GameController2.resetFlags.
	public static String eventText = null;
// Event timer, cleared by GameController2.resetFlags.
	public static int eventTimer = 0;
// Extra slots after the first four (resetGameVars).
	public static int extraSlotCount = 0;
// End of the extra slots (resetGameVars sets 4 and adds bonusSlotCount).
	public static int extraSlotEnd = 4;
// The player's village name shown in the friends list.
	public static String farmName = null;
// First extra slot index (resetGameVars).
	public static int firstExtraSlot = 4;
// First visible row of the friends grid (computeVisibleRange).
	public static int firstVisibleRow = 0;
// Object of the fourth daily timer (GameController2 reads its state and sets it with setStateValue).
	public static VillageObject fourthTimerTarget = null;
// The bonus is free this time.
	public static boolean freeBonus = false;
// Stage goal 1 met (isStageGoalMet).
	public static boolean goalFirstMet = false;
// Stage goal 2 met.
	public static boolean goalSecondMet = false;
// Stage goal 3 met.
	public static boolean goalThirdMet = false;
// drawOverlays draws nothing while set.
	public static boolean hideOverlay = false;
// Tools-menu entry the hint points at, -1 none.
	public static int hintMenu = -1;
// Slot the hint points at.
	public static int hintSlot = -1;
// Hint target, -1 none (clears hintActive).
	public static int hintTarget = -1;
// Screen x of the hint arrow.
	public static int hintX = 0;
// Screen y of the hint arrow.
	public static int hintY = 0;
// Slot under the pointer.
	public static int hoveredSlot = -1;
// Which of the 7 idle sounds played (updateIdleTimer reallocates it when all played).
	public static boolean[] idleEventsUsed = new boolean[7];
// Frame counter of the last idle sound.
	public static int lastIdleFrame = 0;
// Time of the last idle sound (VillageSave.currentTimeOffset clock).
	public static long lastIdleTime = 0L;
// Slot of the previous tap (a second tap closes the slot menu).
	public static int lastSlot = -1;
// Last visible row of the friends grid.
	public static int lastVisibleRow = 0;
// Limited (guest) social mode.
	public static boolean limitedMode = false;
// The 'bonus locked' notice (text 9245) shows.
	public static boolean lockedNoticeVisible = false;
// Offset at which a sliding menu is fully closed (a 480 px screen, 6 steps).
	public static int menuSlideSteps = 6;
// The move and tools menus are shown (setMenuVisible).
	public static boolean menuVisible = false;
// The mission panel (layout 8) is shown (setPanelVisible).
	public static boolean missionPanelVisible = false;
// The moved actor's footprint is blocked.
	public static boolean moveBlocked = false;
// The moved actor has left its start tile.
	public static boolean moveChanged = false;
// The move cursor menu is shown.
	public static boolean moveMenuVisible = false;
// Frame of the footprint shadow (sprite 14), -1 none.
	public static int moveShadowFrame = -1;
// The move menu shows the extra (turn) entry.
	public static boolean moveShowExtra = false;
// The moved actor was turned when the move started.
	public static boolean moveStartFlipped = false;
// Start tile x of the move.
	public static int moveStartX = 0;
// Start tile y of the move.
	public static int moveStartY = 0;
// Frame of the tile highlight (sprite 14), -1 none.
	public static int moveTileFrame = -1;
// The move tutorial step is pending.
	public static boolean moveTutorialPending = false;
// Move tutorial step.
	public static int moveTutorialStep = 0;
// 0 move, 1 place from inventory, 2 place a copy (selectActor).
	public static int moveType = 0;
// Set by switchState so the next frame redraws.
	public static boolean needsRedraw = false;
// Network features are on.
	public static boolean networkEnabled = false;
// The actor that takes over from activeActor.
	public static VillageObject nextActiveActor = null;
// State requested by GameController2.setState, -1 none; switchState applies it.
	public static int nextState = -1;
// Text of the notice panel (text 3181 with the player name).
	public static String noticeText = null;
// Player experience for the level bar (VillageSave.getLevelProgress).
	public static int playerExp = 0;
// Player level shown in the friends list.
	public static int playerLevel = 0;
// The farm's name: the name entry (village sub-state 10) sets it from nameInput; saved in section 1 of
// "iceagevillagef5" and read back from it at start.
	public static String playerName = null;
// Element of the menu pressed this frame, -1 none.
	public static int pressedMenu = -1;
// Scroll offsets of the remark texts (LoadManager.drawScrollingText).
	public static short[] remarkScroll = null;
// Cleared when state 3 is requested.
	public static boolean resumeAllowed = true;
// Resume request of this frame.
	public static boolean resumeRequested = false;
// Back returns to the previous screen (with returnViaMap).
	public static boolean returnArmed = false;
// The screen was entered from the map.
	public static boolean returnViaMap = false;
// The slot scene has been drawn once.
	public static boolean sceneShown = false;
// Row of the task menu under the cursor, -1 none.
	public static int selectedTaskRow = -1;
// Show message 3175 once.
	public static boolean showWelcomeNotice = false;
// Slots on the strip (resetGameVars: 4 plus bonusSlotCount).
	public static int slotCount = 4;
// The slot's menu is open.
	public static boolean slotMenuOpen = false;
// Horizontal scroll of the slot strip.
	public static int slotScrollX = 0;
// Text scroll start per slot (setState(0) reallocates it: new short[slotCount]).
	public static short[] slotTextScroll = null;
// The village name needs the small font (more than one line).
	public static boolean smallFont = false;
// Sub state of the village UI (14 blocks the tutorial update).
	public static int subState = 0;
// Slide offset of the task menu.
	public static int taskMenuOffset = 0;
// Task menu: 0 closing, 1 opening, 2 closed, 3 open.
	public static int taskMenuState = 2;
// Row height of the task menu (initMoveState).
	public static int taskRowHeight = 0;
// -1 rebuilds the cached label texts.
	public static int textCacheState = -1;
// Object of the third daily timer (GameController2 reads its state and calls markReady).
	public static VillageObject thirdTimerTarget = null;
// Tickets shown in the menu.
	public static int ticketCount = 0;
// Tile {x, y} found by findFreeArea / findEmptyTile.
	public static int[] tilePos = new int[2];
// Start times of the four daily timers (GameScreen.loadTimers refills it).
	public static long[] timerStarts = new long[4];
// Slide offset of the tools menu.
	public static int toolsMenuOffset = 0;
// Tools menu: 0 closing, 1 opening, 2 closed, 3 open.
	public static int toolsMenuState = 2;
// A slot is kept for the tutorial.
	public static boolean tutorialSlotReserved = false;
// The tutorial slot is shown.
	public static boolean tutorialSlotShown = false;
// Slot strip positions, x/y pairs of the 16 slots of one strip of the neighbours' map: a card every
// 120 px, in a zigzag of two rows.
	public static int[] stripPositions = {40, 140, 160, 200, 280, 140, 400, 200, 520, 140, 640, 200, 760, 140, 880, 200, 1000, 140, 1120, 200, 1240, 140, 1360, 200, 1480, 140, 1600, 200, 1720, 140, 1840, 200};
// Frame per bonus slot, one per bonusPrices entry.
	public static int[] bonusIcons = {0, 0};
// Price per bonus slot. A bonus slot is an event neighbour (its name is text 3285 + slot, as
// GameScreen.loadTimers names neighbour q - 5), so there is one entry per neighborTimers entry.
	public static int[] bonusPrices = {0, 0};
// Sound ids to load: GameController2.setupKeyGroups allocates it (new boolean[92]), GameWorld.applySettings fills it, GameWorld.setFlags clears groups, GameWorld.loadFlaggedSprites loads the set ones.
	public static boolean[] spriteLoaded = null;
// Sound slot to track rows {slot, track} (TileTables.remapTable, set by GameController2.initKeyBindings): findKeyForCode gives a track's slot, findKeyIndexValue a slot's track.
	public static byte[][] soundKeyMap = null;

// --- methods ---
// Whether any tile of the w x h area from (col, row) has a bit of mask in the physics map; tiles
// off the map count as blocked (GameWorld.hasPhysicsFlag).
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
// Looks for a w x h area free of mask nearest to (col, row), in rings of growing distance, and
// writes its tile into out[0], out[1]; false when the map holds none.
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
// Whether the pointer (down or just released) is on the rectangle of element `element` of layout
// `layout` moved by (dx, dy).
	public static boolean isCellPressed(int layout, int element, int dx, int dy) {
		if (!Platform.isPointerDown() && !Platform.isPointerReleased()) {
			return false;
		}
		LoadManager.getRect(tempRect, layout, element);
		return Platform.isPointerInRect(tempRect[0] + dx, tempRect[1] + dy, tempRect[2] - tempRect[0], tempRect[3] - tempRect[1]);
	}

// One entry of spriteLoaded, the sounds GameWorld.loadFlaggedSprites loads. Ids outside the array are
// passed over, as LoadManager.setFlag does for the sprite flags: the program's key groups
// (TileTables.navigationKeys) name sounds 92 and 93, past the 92 entries setupKeyGroups makes.
	public static void setFlag(int index, boolean value) {
		if (index >= 0 && index < spriteLoaded.length) {
			spriteLoaded[index] = value;
		}
	}
// Per frame: dragging while the pointer drags, dragDelta the x movement since the last frame, so
// that the slot strip follows the finger (slotScrollX -= dragDelta).
	public static void updateDrag() {
		dragging = Platform.isPointerDragged();
		dragDelta = dragging ? Platform.lastPointerX - Platform.pointerX : 0;
	}

// Elements first..last of a layout as their kind draws them, moved by (dx, dy), the button
// `selected` highlighted when `highlight` is set (the move cursor menu, layout 18, drawn beside the
// moved actor).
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


// The font text is measured and drawn with (GameController.select*Layer picks one of the three slots).
	public static Drawable activeLayer = null;
// Entry of "/5" the village load reads its map objects from (0 own village, village type - 3 for event villages).
	public static int actorDataIndex = 0;
// Actor entries kept across levels: column 0 the key GameScreen.sameValueAlt rates (setupLevel drops those rated 3 or more).
	public static int[][] actorKeys = null;
// Values of the actorKeys entries (row nulled when dropped; 10001 in column 0 keeps it while paused).
	public static int[][] actorValues = null;
// GameWorld.renderFrame: the cursor may move this frame (reopened every frame).
	public static boolean allowCursor = true;
// GameWorld.renderFrame: taps act on the map this frame.
	public static boolean allowInteraction = true;
// GameWorld.renderFrame: the map may scroll this frame.
	public static boolean allowScroll = true;
// Point the camera centres on in mission 1, step 6, away from the base level (GameWorld.setupLevel).
	public static int anchorX = 0;
// See anchorX.
	public static int anchorY = 0;
// Pack "/8" array ids of the current load step 4 (LoadManager.loadArrays).
	public static int[] arraysToLoad = null;
// A purchase check is due once the level is set up (GameWorld.setupLevel -> ShopMenu.checkPurchase).
	public static boolean awaitingPurchase = false;
// Level in play; 0 is the player's own village (GameWorld.isAtBaseLevel).
	public static int baseLevel = 0;
// A cancel is pending this frame: the map takes no tap (GameWorld.updateGameplay).
	public static boolean cancelFlag = false;
// Cell GameScreen.dispatchCell draws in village state 0; -1 none (initState(-1), exitState(1)).
	public static int cellIndex = -1;
// Layout cells with cell[13] > 0 stay hidden until |cellRevealProgress| exceeds cell[13] (LoadManager.drawCell).
	public static int cellRevealProgress = 0;
// Per-screen cell values GameController.initGame resets (19 x 13, GameScreen.sameValue(0)).
	public static int[][] cells = new int[19][13];
// Dirty rects collected this frame (GameWorld.addClipRect).
	public static int clipCount = 0;
// Dirty rects {left, top, right, bottom}; GameWorld.resetClipRects allocates 30 and addClipRect grows it.
	public static int[][] clipRects = null;
// Kind of each dirty rect (51 and 4: objects drawn over it); GameWorld.addClipRect allocates and grows it.
	public static int[] clipTypes = null;
// Union of the dirty rects that GameWorld.redrawInClipRects clips to.
	public static int[] clipUnion = new int[4];
// Level being set up; setupLevel copies it to baseLevel.
	public static int curLevel = 0;
// Object menu being shown (GameWorld.switchMenuPanel falls back to rootMenu). GameWorld asks it isHighlighted() and refresh()es it.
	public static VillageObject currentMenu = null;
// Owner id of the village being loaded: playerId for type 0, else neighborId (LoadManager load step 18).
	public static String currentOwnerId = null;
// GameController.setScreen / isScreen: the screen in front.
	public static int currentScreen = 0;
// Daily-bonus record data, dropped once GameWorld.updateDailyState has run.
	public static byte[] dailyData = null;
// drawList needs sorting (GameWorld.sortPendingActors).
	public static boolean drawListDirty = false;
// Extra delay added to the 25000 units between village event flags (GameWorld.renderFrame / limitEventDelay).
	public static int eventInterval = 0;
// The camera follows by (followDx, followDy) each frame (GameController).
	public static boolean followActive = false;
// See followActive.
	public static int followDx = 0;
// See followActive.
	public static int followDy = 0;
// The next visibility pass rebuilds every actor (GameWorld.setFullRefresh).
	public static boolean fullRefresh = false;
// A setup screen is shown: the first gameplay frame only clears setupActive.
	public static boolean hasSetup = false;
// Pointer events of this frame, 3 columns; GameController.updateCamera moves them to prevHistory. Only read while historyCount > 0.
	public static int[][] history = null;
// See history.
	public static int historyCount = 0;
// Images of load step 6 (GameWorld.loadNextImage allocates it).
	public static javax.microedition.lcdui.Image[] images = null;
// Drag inertia moves the camera (GameController.setScrollInertia / updateInertia).
	public static boolean inertiaActive = false;
// GameController.initGame has run.
	public static boolean initialized = false;
// 1 when the level in play is read from curLevel instead of baseLevel (GameWorld.isAtBaseLevel / getCurrentPhase).
	public static int isDualLevel = 0;
// The village is rebuilt from its objects record (GameWorld.loadVillage sets it).
	public static boolean isVillageLoad = false;
// Server time (VillageSave.currentTimeOffset) of the last event flags.
	public static long lastEventTime = 0L;
// Time of the launch (GameController.initGame).
	public static long launchTime = 0L;
// Font slot 1 (GameController.selectLayers/buildLayers: primaryLayer).
	public static Drawable layerSlot1 = null;
// Font slot 2 (secondaryLayer; the default activeLayer).
	public static Drawable layerSlot2 = null;
// Font slot 3 (tertiaryLayer).
	public static Drawable layerSlot3 = null;
// Every load step of the current load has run (LoadManager.advanceStep).
	public static boolean loadFinished = false;
// Entry GameWorld.loadTextBatch reads next (its own step counter).
	public static int loadIndex = 0;
// Progress units done in this load (the loading bar).
	public static int loadProgress = 0;
// Progress units of this load (LoadManager.sumStepWeights).
	public static int loadProgressTotal = 0;
// Step of loadSteps GameWorld.loadTextBatch works on.
	public static int loadStep = 0;
// Load steps queued (LoadManager.addLoadStep).
	public static int loadStepCount = 0;
// Load step running.
	public static int loadStepIndex = 0;
// Units done in the running step (GameWorld.loadNextSprite / loadResourceBatch advance it too).
	public static int loadStepProgress = 0;
// Units per queued step (LoadManager.resetLoadSteps allocates 20).
	public static int[] loadStepTotals = null;
// Kind of each queued step (LoadManager.resetLoadSteps allocates 20).
	public static int[] loadStepTypes = null;
// Entry counts per step for GameWorld.loadTextBatch.
	public static int[] loadSteps = null;
// Cleared when the tile-layer sprite of a slot is reloaded (GameWorld.loadResourceBatch).
	public static boolean loadedFlag = false;
// The loading screen starts its animation on its first frame (LoadManager.handleSoundInput).
	public static boolean loadingScreenFirstFrame = false;
// Sprite ids the loading screen needs; kept loaded (LoadManager.releaseUnused).
	public static int[] loadingScreenSprites = null;
// The village is busy being set up (GameWorld.prepareActors / setActorsReady); no mission reward then.
	public static boolean lockedFlag = false;
// See mapMinX.
	public static int mapHeight = 0;
// Camera limits: GameController.clampCamera keeps the view inside mapMinX .. mapMinX + mapWidth.
	public static int mapMinX = 0;
// See mapMinX.
	public static int mapMinY = 0;
// Height of tile layer 0 (GameWorld.initLayers).
	public static int mapPixelHeight = 0;
// Width of tile layer 0 (GameWorld.initLayers).
	public static int mapPixelWidth = 0;
// See mapMinX.
	public static int mapWidth = 0;
// Largest squared distance from the press point this press (GameController.isWithinRadius).
	public static int maxDragSq = 0;
// The menus were counted once (GameWorld.renderFrame state 0).
	public static boolean menuInitDone = false;
// Pending menu target of screen 5 (GameController.restoreScreen clears it).
	public static int menuTarget = -1;
// Object that holds village state 15 open while a worker joins it (VillageSave.setCurrentTarget sets it).
	public static VillageObject modalTarget = null;
// Village state 0 reloads the task array once nothing is queued (GameWorld.initState(0)).
	public static boolean needsReload = false;
// Count of the visited village.
	public static int neighborCount = 0;
// Flags of the visited village.
	public static int neighborFlags = 0;
// Social id of the neighbour being visited.
	public static String neighborId = null;
// Map data of the visited village.
	public static byte[] neighborMap = null;
// Name of the village being visited (load step 18 takes pendingNeighborName).
	public static String neighborName = null;
// Time of the visited village.
	public static long neighborTime = 0L;
// Value of the visited village.
	public static int neighborValue = 0;
// The tile layers scrolled this frame (GameWorld.updateLayerScroll).
	public static boolean offsetChanged = false;
// View offset of the tile layers (GameWorld.worldToViewX, Sprite.setLayerPosition).
	public static int offsetX = 0;
// See offsetX.
	public static int offsetY = 0;
// A MissionController overlay screen takes input and draw (GameWorld.renderFrame / updateFrame).
	public static boolean overlayShown = false;
// Scripted pause: gameplay of state 0 waits for setupDone.
	public static boolean pauseRequested = false;
// GameController.resetFlags clears it with the input.
	public static boolean pendingFlag1 = false;
// See pendingFlag1.
	public static boolean pendingFlag2 = false;
// See pendingNeighborName.
	public static int pendingNeighborCount = 0;
// See pendingNeighborName.
	public static int pendingNeighborFlags = 0;
// See pendingNeighborName.
	public static byte[] pendingNeighborMap = null;
// Neighbour data received and waiting for load step 18 (then moved to neighbor* and cleared).
	public static String pendingNeighborName = null;
// See pendingNeighborName.
	public static int pendingNeighborSlot = -1;
// See pendingNeighborName.
	public static long pendingNeighborTime = 0L;
// Timer entry ("t0,t1,t2,t3,") received with the neighbour data. See pendingNeighborName.
	public static String pendingNeighborTimers = null;
// See pendingNeighborName.
	public static int pendingNeighborValue = 0;
// Village sub-state requested by GameWorld.changeState; -1 none (GameWorld.applyPendingState).
	public static int pendingState = -1;
// Save flag 32 is set every third frame while this counts down from a value >= 0 (GameWorld.renderFrame).
	public static int pendingTimer = -1;
// Tile flags of the map (GameWorld.initPhysicsMap allocates it).
	public static byte[] physicsMap = null;
// The player's social id.
	public static String playerId = null;
// Pointer press point (GameController.updateCamera).
	public static int pressX = 0;
// See pressX.
	public static int pressY = 0;
// Last frame's history (same size as history).
	public static int[][] prevHistory = null;
// See prevHistory.
	public static int prevHistoryCount = 0;
// Font read from "/3" entry 2 (GameController.loadLevelData).
	public static Drawable primaryLayer = null;
// Record "iceagevillagef6" read for a visited village (LoadManager.startLoading -> VillageSave.loadPursuit).
	public static byte[] pursuitData = null;
// VillageSave.loadPursuit accepted pursuitData.
	public static boolean pursuitLoaded = false;
// A pursuit request is pending: the pursuit record is not read (LoadManager.startLoading).
	public static boolean pursuitPending = false;
// First flag of the last GameController.requestScreen.
	public static boolean requestFlag1 = false;
// Second flag of the last GameController.requestScreen.
	public static boolean requestFlag2 = false;
// A timed pause (timerStart .. timerEnd) is requested in village state 0.
	public static boolean requestPause = false;
// Screen that GameController.requestScreen passes on through screen 1.
	public static int requestedArg = -1;
// Screen GameController.requestScreen asked for; -1 none.
	public static int requestedScreen = -1;
// The start-up load goes straight to the village instead of the sound question (LoadManager.finishLoad).
	public static boolean resumeVillage = false;
// Root of the object menu (flags 128, 256, 512 cleared by GameWorld.switchMenuPanel).
	public static VillageObject rootMenu = null;
// When clear, GameWorld.renderFrame writes the flagged records every frame (VillageSave.clearGameData).
	public static boolean saveEnabled = false;
// Clip saved around a clipped text draw (LoadManager.getClipBounds / setClipBounds).
	public static int[] savedClip = new int[4];
// Saved state of a friend village (types 1 and 3) that GameWorld.updateWorldActors hands to GameScreen.loadState.
	public static byte[] savedState = null;
// Saved times; [2] the last daily bonus (GameWorld.updateDailyState).
	public static long[] savedTimes = new long[3];
// Scratch buffer of GameController's text edits.
	public static StringBuffer sb = new StringBuffer();
// Village state 0 drew its scene this frame (GameWorld.updateCurrentState).
	public static boolean sceneDrawn = false;
// Bounds of one actor for the visibility test (GameWorld.updateVisibleActors).
	public static int[] scratchBounds = new int[4];
// GameController.requestScreen set requestedScreen.
	public static boolean screenRequested = false;
// Union of the dirty parts of tile layer 0 (GameWorld.computeViewBounds).
	public static int[] scrollBounds = new int[4];
// Layer scroll offset (GameWorld.initLayers resets it).
	public static int scrollOffsetX = 0;
// See scrollOffsetX.
	public static int scrollOffsetY = 0;
// A timed camera move runs (GameController.startScrollTransition / updateScrollTransition).
	public static boolean scrollTransition = false;
// Drag inertia velocity (GameController.updateInertia).
	public static int scrollVelX = 0;
// See scrollVelX.
	public static int scrollVelY = 0;
// Font read from "/3" entry 1, linked to primaryLayer (GameController.loadLevelData).
	public static Drawable secondaryLayer = null;
// See hasSetup.
	public static boolean setupActive = false;
// The scripted setup finished (GameWorld.resetSelection).
	public static boolean setupDone = false;
// While pauseRequested, the frame allows no scroll, tap or cursor.
	public static boolean setupPending = false;
// Social (online) play: loads wait for neighbour data. The social service is a stand-in that is not available, so it stays false.
	public static boolean socialMode = false;
// Time of the social request (load step 18 gives up after 30000 ms).
	public static long socialRequestTime = 0L;
// Last social status message.
	public static String socialStatus = null;
// Load step 18 timed out waiting for neighbour data.
	public static boolean socialTimedOut = false;
// What load step 18 is waiting for.
	public static String socialWaitMessage = null;
// A social request is pending (LoadManager.update waits).
	public static boolean socialWaiting = false;
// Font whose custom characters are the softkey icons (LoadManager.setupSoftkeyAreas: Drawable.setCustomChars).
	public static Drawable softkeyLayout = null;
// The five characters that stand for the softkey icons (see softkeyLayout).
	public static char[] softkeyRects = null;
// Tile data of the tile-layer slots (GameWorld.loadResourceBatch; resetSprites reallocates).
	public static byte[][] spriteDataA = new byte[5][];
// Extra data of the tile-layer slots.
	public static byte[][] spriteExtra = new byte[5][];
// Per sprite id: bit 2 reset cache, bit 1 build cache 0 (LoadManager.initSpriteFlags allocates 206).
	public static byte[] spriteFlags = null;
// Tile height of the layers.
	public static int spriteH = 0;
// Size info of the tile-layer slots.
	public static byte[][] spriteInfo = new byte[5][4];
// Sprite ids to load in this load (LoadManager.initFlags / setFlag).
	public static boolean[] spriteLoadFlags = null;
// Tile sprites of the tile-layer slots (GameWorld.releaseSprites reallocates).
	public static Drawable[] spriteObjects = new Drawable[5];
// Tile-layer slots loaded.
	public static int spriteSlotCount = 0;
// Tile width of the layers (GameWorld.initLayers).
	public static int spriteW = 0;
// Tile layers exist (GameWorld.initLayers).
	public static boolean spritesReady = false;
// Sprite ids of the current load step 5 (GameWorld.loadNextSprite).
	public static int[] spritesToLoad = null;
// Entries of spritesToLoad in use (LoadManager.collectFlaggedIndices).
	public static int spritesToLoadCount = 0;
// Intro countdown: the camera holds while above 800 (GameWorld.updateCamera).
	public static int stormTimer = 0;
// tagText with the tags replaced so far.
	public static String tagMask = null;
// Text whose "^NNN" image tags LoadManager.parseTagLayout replaces.
	public static String tagText = null;
// Third font slot (GameController.resetLevel clears it).
	public static Drawable tertiaryLayer = null;
// Strings GameWorld.loadTextBatch decodes, one per entry.
	public static String[] textTable = null;
// Text pages (GameController.loadTextArrays / getText).
	public static String[][] texts = null;
// 2: GameController.buildLayers converts the tile codes.
	public static int tileCodeVersion = 0;
// Unconverted tile codes of the fonts ("/3" array 3).
	public static int[] tileCodes = null;
// "/6" entry ids of load step 7, six per tile-layer slot (GameWorld.loadResourceBatch).
	public static int[] tileMapsToLoad = null;
// End of the requested pause (see requestPause).
	public static long timerEnd = 0L;
// Start of the requested pause (see requestPause).
	public static long timerStart = 0L;
// collectionCompleted under another name (its reward is due in village state 0).
	public static boolean toggleState = false;
// The map holds the touch (MapController.tickModeState).
	public static boolean touchHeld = false;
// See scrollTransition.
	public static int transitionDuration = 0;
// See scrollTransition.
	public static int transitionElapsed = 0;
// See scrollTransition.
	public static int transitionFromX = 0;
// See scrollTransition.
	public static int transitionFromY = 0;
// See scrollTransition.
	public static int transitionToX = 0;
// See scrollTransition.
	public static int transitionToY = 0;
// Tutorial highlight of layout 16 element 22 (LoadManager.drawCell).
	public static boolean tutorialActive = false;
// See tutorialActive.
	public static boolean tutorialStepDone = false;
// Entries of updateList.
	public static int updateCount = 0;
// Actors updated every frame (GameWorld.allocUpdateQueue allocates it).
	public static VillageObject[] updateList = null;
// View rect in tile-layer pixels (GameWorld.updateBackground).
	public static int[] viewBounds = new int[4];
// Start view y of the level.
	public static int viewHeight = 0;
// Start view x of the level (map record 203 or setupLevel).
	public static int viewWidth = 0;
// The village's objects record "iceagevillagef6" (GameWorld.loadVillage reads it; VillageSave.loadVillageObjects / loadDisabledFlags parse it).
	public static byte[] villageData = null;
// The visited village was saved on this entry (LoadManager.update).
	public static boolean villageEntered = false;
// Timers of the village being loaded (load step 18: GameScreen.parseLongs).
	public static long[] villageTimers = null;
// Villages visited.
	public static int villageVisitCount = 0;
// Load step 18 waits for other neighbour data.
	public static boolean waitingForData = false;
// Load step 18 waits for the neighbour's map.
	public static boolean waitingForMap = false;
// Load step 18 waits for the neighbour's timers.
	public static boolean waitingForTimer = false;
// ----- methods -----
// Reads the saved game back, record by record, with VillageSave's loaders: the header first
// (validateHeader writes a fresh one when there is none), then the options ("f1"), the terrain
// ("f2"), the levels ("f3"), the timers ("f5") and the campaign ("f4", which resets its fields when
// missing). Each loader leaves its fields untouched (or at their defaults) when its record is missing,
// so a first start reads nothing. The village's own records, its objects ("f6") and its map record
// ("f7"), are read by the village load (GameWorld.loadVillage).
	public static void readRecordStore() {
		// The mission table ("f3" is read into it, and the village's jobs and saves walk it) is
		// allocated here: every mission at -1 until its record is read.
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
	}
// Layout i of the layout table: pack "/4" entry i is a 2-dimension short array (element, field).
	public static void initTile(int i) {
		layouts[i] = (short[][]) Platform.readPackArray(i);
	}
	public static int getViewWidth() {
		return Platform.getScreenWidth();
	}
	public static int getViewHeight() {
		return Platform.getScreenHeight();
	}
// Bounds {left, top, right, bottom} of a layout element (LoadManager.getRect), moved by (dx, dy).
	public static void applyOffset(int[] out, int layout, int element, int dx, int dy) {
		LoadManager.getRect(out, layout, element);
		out[0] += dx;
		out[1] += dy;
		out[2] += dx;
		out[3] += dy;
	}
// Fills out with the element's bounds (applyOffset) and returns its width.
	public static int searchTiles(int[] out, int layout, int element, boolean unused, int dx, int dy) {
		applyOffset(out, layout, element, dx, dy);
		return out[2] - out[0];
	}
// The same bounds as searchTiles; returns the height.
	public static int scanTiles(int[] out, int layout, int element, boolean unused, int dx, int dy) {
		applyOffset(out, layout, element, dx, dy);
		return out[3] - out[1];
	}
// Like isCellPressed, with the press state given by the caller.
	public static boolean isCellTouched(int layout, int element, boolean pressed, int dx, int dy) {
		if (!pressed) {
			return false;
		}
		LoadManager.getRect(tempRect, layout, element);
		return Platform.isPointerInRect(tempRect[0] + dx, tempRect[1] + dy, tempRect[2] - tempRect[0], tempRect[3] - tempRect[1]);
	}
// A tap that ends on the element: the pointer is released inside its bounds.
	public static boolean isCellClicked(int layout, int element, int dx, int dy) {
		if (!Platform.isPointerReleased()) {
			return false;
		}
		LoadManager.getRect(tempRect, layout, element);
		return Platform.isPointerInRect(tempRect[0] + dx, tempRect[1] + dy, tempRect[2] - tempRect[0], tempRect[3] - tempRect[1]);
	}
// One element of a layout as its kind draws it (as drawMapCell); an element of kind 1 is moved by
// (dx, dy), and a text given here is drawn in the element in place of its text id.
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
// The animation a layout element plays: its info id is the animation index of its sprite (drawMapCell
// draws cell[6] as the animation directly).
	public static int getAnimId(short infoId) {
		return infoId;
	}
// The text of a cell's text id (cell[11]).
	public static String getString(short id) {
		return getText(id);
	}
// The per-frame update of an element: an animated element (cell[6] >= 0) moves on one frame; its frame
// index is cell[7], which drawCell / drawMapCell draw modulo the animation's frame count.
// Only a sprite element (type 2) animates: an area (type 0) or a button (type 1) holds its width and
// height in fields 5 and 6 (LoadManager.getRect, which the buttons' hit tests read).
	public static void resetCell(int layout, int element) {
		short[] cell = layouts[layout][element];
		if (cell == null || cell[0] != 2 || cell[6] < 0) {
			return;
		}
		Drawable sp = sprites[cell[5]];
		int frames = sp != null ? sp.getFrameCount(getAnimId(cell[6])) : 0;
		cell[7] = (short) (frames > 0 ? (cell[7] + 1) % frames : 0);
	}
// Starts the element's animation from its first frame (resetCell moves it on).
	public static void startCellAnimation(int layout, int element) {
		short[] cell = layouts[layout][element];
		if (cell != null) {
			cell[7] = 0;
		}
	}
// Shows animation anim, frame `frame`, in the element (cell[6], cell[7]).
	public static void selectCell(int layout, int element, int anim, int frame) {
		short[] cell = layouts[layout][element];
		if (cell != null) {
			cell[6] = (short) anim;
			cell[7] = (short) frame;
		}
	}
// Elements first .. first + count - 1 of a layout, each through resetCell (as LoadManager.initLayer does).
	public static void initCells(int layout, int first, int count) {
		for (int i = first; i < first + count; i++) {
			resetCell(layout, i);
		}
	}
// Draws one actor of the draw list; only what is on screen is drawn (VillageObject.draw(cull);
// GameWorld.redrawInClipRects draws with false inside its clip).
	public static void addLayerActor(VillageObject obj) {
		obj.draw(true);
	}
// A music track, looped (loop count -1, as MMAPI counts it), while music is on.
	public static void playMusic(int track) {
		if (musicEnabled) {
			GameController3.scheduleTrigger(track, -1);
		}
	}
// Village values by index: setValue sets one, addStat adds to one. Value 11 is 1 in village type 4
// and -1 in types 1, 2 and 5+; value 12 counts the daily timers used.
	public static int[] statValues = new int[13];
	public static void setValue(int index, int value) {
		statValues[index] = value;
	}
// Marks (or clears) every sprite id of a list in this load's sprite set, spriteLoadFlags
// (LoadManager.setFlag, which skips ids outside the flags).
	public static void setSpriteFlags(int[] ids, boolean value) {
		for (int i = 0; ids != null && i < ids.length; i++) {
			LoadManager.setFlag(ids[i], value);
		}
	}
// The phase of a level: a level is numbered by its village type, so the phase of level n is n
// (0 the player's own, 1 a friend's, 4 the own event village, above 4 the event village q - 5).
	public static int getLevelPhase(int level) {
		return level;
	}

// Map shown now; MapController.resetGameState returns it to homeMap.
	public static int activeMap = 0;
// buildTargets under another name (row 0 column 0 the item id tutorial stage 10 waits for).
	public static int[][] altItemTable = null;
// The reward panel closes by itself.
	public static boolean autoClose = false;
// The back key is ignored on the shop screens.
	public static boolean backBlocked = false;
// The 30x30 background tile layer: [0] tile id (4 = empty), [1] tile flag; MapController.initLayerData allocates it [2][900].
	public static byte[][] bigLayerData = null;
// A bonus waits to be given.
	public static boolean bonusPending = false;
// The bundle offer shows its default entry.
	public static boolean bundleDefault = false;
// Shop buttons answer a pointer release.
	public static boolean buttonsEnabled = true;
// Entries of each of the six shop tabs: tabs 2..5 the rows of their MissionController.slotRange
// (tab 5 the four boosts); tab 0 MapController.buildShopList counts; tab 1 lists up to 76 (the
// list's room, MapController.buildAvailableList), which also sizes slotDisabled for every tab.
	public static int[] categoryCounts = {0, 76, 22, 46, 0, 4};
// Currency (stat 2, 3 or 5) of the item MapController.getItemCost priced last, -1 none.
	public static int cellKind = -1;
// Pixels per header row in the shop list scroll; MapController.initLayoutMetrics sets 1.
	public static int cellStep = 1;
// x, y that VillageObject.getCornerA fills for the camera after a placement.
	public static int[] centerBuf = new int[2];
// Centre x between tab buttons, filled by MapController.computeColumnBounds (one fewer than tabButtons).
	public static int[] columnCenters = new int[GameConstants.tabButtons.length - 1];
// Right edge x of each tab, filled by MapController.computeColumnBounds.
	public static int[] columnEdges = new int[GameConstants.tabButtons.length - 1];
// Shop tab shown; MapController.getCurrentTab returns it.
	public static int currentTab = 0;
// Entries of dataIds, the shop's new-items tab 0.
	public static int dataCount = 0;
// Item ids of shop tab 0; MapController.buildShopList allocates it [10].
	public static int[] dataIds = null;
// A load runs, so the shop's store key waits.
	public static boolean dataLoading = false;
// Debug toggle handed to KungfuFishGame.setAutoPlay.
	public static boolean debugFlag = false;
// The debug menu is open.
	public static boolean debugMenuOpen = false;
// Debug overlay shown.
	public static boolean debugOverlay = false;
// The debug code entry is open (debug menu item 1 opens it, keys 18/19 close it).
	public static boolean debugQuestMode = false;
// Milliseconds the debug menu moves the clock forward (a day, an hour, ten minutes or a minute per press).
	public static long debugTimeOffset = 0L;
// Debug toggle.
	public static boolean debugToggle = false;
// Non-zero while a shop dialog is busy.
	public static int dialogBusy = 0;
// A shop dialog is open.
	public static boolean dialogOpen = false;
// The land expansion was confirmed.
	public static boolean expansionConfirmed = false;
// Land expansions bought.
	public static int expansionCount = 0;
// A land expansion is offered.
	public static boolean expansionPending = false;
// The store key (16) is available.
	public static boolean featureEnabled = false;
// First shop cell shown.
	public static int firstIndex = 0;
// Which elements 1..23 of layout 12 a shop cell draws; MapController.buildItemFlags allocates it [24].
	public static boolean[] flagSlots = null;
// Grid row of the pending selection; startLevel starts the grid page there (MapController.openShopAt sets it).
	public static int highlightPageRow = 0;
// Shop tab of the pending selection, -1 none.
	public static int highlightTab = -1;
// The pointer holds the object being edited; a press or release clears it.
	public static boolean holdingTarget = false;
// The player's own map.
	public static int homeMap = 0;
// Map group under the pointer, -1 none.
	public static int hoverIndex = -1;
// The object under the pointer.
	public static VillageObject hoveredObject = null;
// Frame of the icon MapController.setCursorTarget / setIconFromItem chose.
	public static int iconFrame = -1;
// Sprite of that icon.
	public static int iconSet = -1;
// Taps on the map are read.
	public static boolean inputAllowed = true;
// Game key of the last action; 7 is each screen's close button.
	public static int lastActionKey = -1;
// Last shop cell shown.
	public static int lastIndex = 0;
// Tab bar entry chosen last.
	public static int lastTabIndex = 0;
// Item ids of shop tab 1; MapController.buildAvailableList allocates it [76].
	public static int[] listIds = null;
// Entries of listIds.
	public static int listSize = 0;
// Width of the shop list, layout 12 element 0 field 5.
	public static int listWidth = 0;
// Map header: [2], [3] map size, [8], [9] tile steps; GameWorld.loadMapHeader allocates it [10].
	public static short[] mapInfo = null;
// The name entry was confirmed.
	public static boolean nameEditDone = false;
// MapController.purchaseItem created a new object.
	public static boolean objectCreated = false;
// Row of offerTable shown.
	public static int offerIndex = 0;
// Offer rows, columns 2 and 3 the icon sprite and frame. Pack data.
	public static int[][] offerTable = null;
// Header rows of each shop tab; MapController.buildShopList allocates it [6].
	public static int[] pageCounts = null;
// Points in pathX/pathY.
	public static int pathCount = 0;
// x of the points MapController.addPoint collects; resetPointList allocates it [10].
	public static int[] pathX = null;
// y of those points.
	public static int[] pathY = null;
// Special action waiting for the next purchase (24913, 24914), -1 none.
	public static int pendingActionId = -1;
// Path waiting to be walked; MapController.resetGameState clears it.
	public static int[][] pendingPath = null;
// Object picked and waiting for its menu; MapController.resetGameState clears it.
	public static VillageObject pendingPick = null;
// Table of type 5 items (id / 1000 == 5), 13 rows of 6 columns. Pack data.
	public static int[][] petData = null;
// Which type 5 items each animal offers: row 0 the ids, row n+1 flags. Pack data.
	public static int[][] petTable = null;
// A tap the map's open state took (GameWorld.updateGameplay: the object menu, sub-state 13): while set
// the map neither picks (MapController.updateInteraction) nor drags (MapController.updateMenuLayer); the
// next pointer press or release clears it (MapController.resetFlagsIfReady / resetFlagsIfPressed).
	public static boolean pinching = false;
// The player's avatar object.
	public static VillageObject player = null;
// Debug purchase toggle.
	public static boolean purchaseToggle = false;
// 1 while the mission button (layout 51 element 3) is disabled.
	public static int questButtonState = 0;
// The upgrade tutorial waits for its grid pick.
	public static boolean questTutorial = false;
// Scratch rectangle (left, top, right, bottom) for the unit icon.
	public static int[] rect = new int[4];
// Scratch rectangle of layout cells.
	public static int[] rectBuf = new int[4];
// The shop replaces an owned animal.
	public static boolean replaceMode = false;
// The replacement needs a free slot first.
	public static boolean replaceNeedsSlot = false;
// Village sub-state left by the last GameWorld.applyPendingState (not previousState, the top-level
// state LoadManager.startLoading reads): the state a screen's back returns to.
	public static int returnState = 0;
// Entries of saleItems.
	public static int saleCount = 0;
// Items on sale; MapController.resetTurnState allocates it.
	public static int[] saleItems = null;
// Time of the pending save; MapController.resetGameState clears it.
	public static long saveTimer = 0L;
// A save runs, so the shop's store key waits.
	public static boolean saving = false;
// Height of the shop list view, layout 12 element 0 field 6.
	public static int scrollMax = 0;
// Item id picked for the shop.
	public static int selectedItemId = -1;
// Entry of listIds marked in upgrade mode, -1 none.
	public static int selectedListIndex = -1;
// Object selected; MapController.resetGameState clears it.
	public static VillageObject selectedObject = null;
// Row of GameConstants.bonusIcons chosen, -1 none.
	public static int selectedReward = -1;
// Height of a shop cell, from sprite 12/2's frame rectangle (MapController.initLayoutMetrics). GameController3's board keeps its own cellHeight, set in the same setupLevel.
	public static int shopCellHeight = 0;
// Width of a shop cell, listWidth / 3.
	public static int shopCellWidth = 0;
// Top and bottom y of the shop list (MapController.initLayoutMetrics).
	public static int[] shopListBounds = new int[2];
// Non-zero while the chest shop is locked.
	public static int shopLocked = 0;
// VillageSave.currentTimeMs() when the shop opened, 0 closed.
	public static long shopOpenTime = 0L;
// Row of shopTable in the detail panel.
	public static int shopRow = 0;
// Milliseconds spent in the shop.
	public static long shopTotalTime = 0L;
// Debug: every shop item unlocked.
	public static boolean showAllItems = false;
// Locked cells of the shop tab; MapController.buildItemFlagsForTab allocates it.
	public static boolean[] slotDisabled = null;
// Row of petData for each listIds entry; MapController.buildAvailableList allocates it.
	public static int[] slotIndexMap = null;
// Table of type 9 items (the boosts), 4 rows of 8 columns, pack "/8" array 17: column 0 the id,
// 1 and 2 sprite and frame, 3 the level it needs, 5 its cash price, 6 its name, 7 the boosts it adds.
	public static int[][] specialData = null;
// Count badge of each shop tab, null none.
	public static int[] tabBadges = null;
// x offset that centres the chosen tab.
	public static int tabScrollX = 0;
// GameController3.currentTimeSeconds() when each milestone level was reached.
	public static int[] tabTimestamps = new int[GameConstants.milestoneLevels.length];
// System.currentTimeMillis() from which map taps are ignored for 4000 ms.
	public static long tapBlockTime = 0L;
// Map column under cursorX/cursorY.
	public static int tileX = 0;
// Map row under the pointer.
	public static int tileY = 0;
// A UI transition blocks map drags.
	public static boolean uiBusy = false;
// The shop picks an upgrade for an owned animal.
	public static boolean upgradeMode = false;
// Shop rows shown.
	public static int visibleRows = 2;
// A zoom gesture is under way.
	public static boolean zooming = false;


// --- methods ---
// The kind-2 cell painter: the cell's sprite (field 5) at its position (fields 2, 3) moved by
// (dx, dy), as its animation (field 6) or its frame (field 7). `palette` is the palette to draw with,
// -1 the sprite's own (MapController.setIconFromItem takes it from animalTable column 17,
// decorationTable 16). `mirrored` flips the frame horizontally.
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
// The width in pixels of text in the font of the text cell (field 7). The name entry puts its "_"
// cursor after the typed name with it.
	public static int measureText(int layout, int element, String text) {
		if (text == null) {
			return 0;
		}
		return cellFont(layouts[layout][element]).stringWidth(text);
	}

// ----- offsets, tiles, hints, shop and board, music, saves, villages -----

// An offset from an object's sprite (the icon or a worker slot), turned into the offset it is drawn at.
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

// Clears mask on every tile of the w x h area from (col, row), as GameWorld.clearPhysicsFlags does for
// one (markTiles sets it).
	public static void unmarkTiles(int col, int row, int w, int h, int mask) {
		for (int dy = 0; dy < h; dy++) {
			for (int dx = 0; dx < w; dx++) {
				GameWorld.clearPhysicsFlags(col + dx, row + dy, mask);
			}
		}
	}

// Shows hint card `hint` (a row of the event table) as GameController3.setupEventMenu shows one:
// only when no card is up (the first list is kept), drawn by GameController3.updateEventPanel and
// closed by resetSelectionState.
	public static void triggerHint(int hint) {
		eventReady = true;
		if (eventList == null) {
			customEvent = false;
			eventStarted = true;
			eventList = new int[] {hint};
		}
	}

// Opens the shop, GameController screen 13, on the coin or the cash tiers (coinCurrency), at ShopMenu state 0,
// which asks the store for its tiers; the store's answers lead on (the tier list, the shop's main menu, or
// the store's message, which closes the shop). Opened from a dialog, the dialog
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
		ShopMenu.setState(0);
	}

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

// The held item is taken from the board: the board opens on the items' grid (kind 0) at that row, where
// GameController3.sendMoveCommand places it on the map.
	public static void applyEntry(int kind, int index) {
		showEntry(kind, index);
	}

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

// The level of a village id. The ids are the levels themselves (VillageObject hands
// GameWorld.getCurrentPhase's village type over as socialSaveKey; the neighbour slots start at
// neighborBase = 5): 1 a friend, 4 the player's own entry, above 4 neighbour slot q - 5 (getLevelPhase).
	public static int getVillageLevel(int type) {
		return getLevelPhase(type);
	}

// Screen 17 takes taps on the map: the frame's allowInteraction (GameWorld.renderFrame sets it each frame).
	public static void setTouchEnabled(boolean enabled) {
		allowInteraction = enabled;
	}

// Adds to value `index` of the village values that setValue sets.
	public static void addStat(int index, int amount) {
		statValues[index] += amount;
	}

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

// The arrow of a mission's guided turn that points at a slot card: GameController2 leaves its place in
// hintX / hintY and its slot in hintSlot; it is drawn pointing down (GameController3.showPopupAt) for
// the frame that set it.
	public static void drawHints() {
		if (hintSlot == -1) {
			return;
		}
		GameController3.showPopupAt(hintX, hintY, 1);
		hintSlot = -1;
	}

// On/off options by number (option 14 is switched off before the map screen opens).
	public static boolean[] options = new boolean[16];

	public static void setOption(int option, boolean on) {
		options[option] = on;
	}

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
