import javax.microedition.lcdui.Display;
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
	 * Sound question options (3 sound on, 5 sound off) and the one selected.
	 */
	public static int[] menuOptions = null;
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
					menuOptions = new int[] {3, 5};
					menuSelection = 0;
					soundChoice = -1;
				} else if (message == 1) {
					if (LoadManager.handleSoundMenu()) {
						setState(7, true, true, false);
					}
				}
				break;
			case 7:
			case 9:
				if (message == 1) {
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
}
