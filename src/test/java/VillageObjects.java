import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

/**
 * Enters the village of the running game, and reads and drives its objects (VillageObject) and the
 * shop.
 */
final class VillageObjects {

	private VillageObjects() {
	}

	/**
	 * Starts the game once and enters the village; on a new game, plays its guide (the name entry
	 * it ends on closed).
	 */
	static void toVillage() throws Exception {
		RunningGame.start();
		if (!RunningGame.waitForState(7, 50)) {
			// 5 answers the sound question of the first start.
			assertTrue(RunningGame.waitForState(3, 20000));
			RunningGame.press(Canvas.KEY_NUM5);
			assertTrue(RunningGame.waitForState(7, 30000));
		}
		// The village's load ends before its own states run.
		long end = System.currentTimeMillis() + 30000;
		while (Boolean.TRUE.equals(RunningGame.get("IceAgeCanvas", "loading")) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		if (Boolean.TRUE.equals(RunningGame.get("IceAgeCanvas", "tutorialRunning"))) {
			playTheGuide();
		}
	}

	/** Enters the village (toVillage) and brings it to its plain view (toHome). */
	static void enter() throws Exception {
		toVillage();
		toHome();
	}

	private static boolean waitForStage(int stage, long millis) throws Exception {
		return RunningGame.waitFor("stageIndex", stage, millis);
	}

	/**
	 * Presses the key until the guide reaches the stage: its cards turn a page a press, and a
	 * screen still sliding in takes no key.
	 */
	private static void pressUntilStage(int key, int stage, long wait) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (RunningGame.intOf("stageIndex") < stage && System.currentTimeMillis() < end) {
			RunningGame.press(key);
			waitForStage(stage, wait);
		}
		assertEquals(stage, RunningGame.intOf("stageIndex"));
	}

	/** Presses the key until the village shows the sub-state. */
	private static void pressUntilSubState(int key, int state) throws Exception {
		for (int i = 0; i < 10 && subState() != state; i++) {
			RunningGame.press(key);
			waitForSubState(state, 500);
		}
		assertEquals(state, subState());
	}

	/** Taps the first object of the template until the village shows the sub-state. */
	static void tapUntilSubState(int templateId, int state) throws Exception {
		for (int i = 0; i < 10 && subState() != state; i++) {
			Object o = withTemplate(templateId).get(0);
			bringIntoView(o);
			tapOn(o);
			waitForSubState(state, 500);
		}
		assertEquals(state, subState());
	}

	/**
	 * The guide of a new game, played from the village's first entry by keys and taps as it asks,
	 * up to its end on the name entry, which a name and enter close: the storm intro, its cards,
	 * the tools menu, the catalogue at the guide's animal, which fire buys and places (its first
	 * worker joins); the map's animal's menu and a second worker (level 2, whose unlock screen fire
	 * closes); more cards; the
	 * visitor 7001, who offers task 10001 (a third worker), taken in its panel; the worker's slot run
	 * at once for 1 cash and collected, which does the task; its panel closed.
	 */
	static void playTheGuide() throws Exception {
		assertTrue(waitForStage(1, 30000));
		pressUntilStage(Canvas.KEY_NUM5, 3, 300);
		pressUntilStage('p', 4, 1000);
		long end = System.currentTimeMillis() + 3000;
		while ((RunningGame.intOf("toolsMenuState") != 3 || RunningGame.intOf("itemCount") != 5) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		pressUntilStage(Canvas.KEY_NUM5, 5, 1000);
		assertTrue(waitForSubState(2, 3000));
		// The catalogue takes fire once it has slid in on the animal's tab; the animal bought is
		// placed and its worker joins.
		pressUntilStage(Canvas.KEY_NUM5, 6, 1500);
		tapUntilSubState(2000, 13);
		assertTrue(waitForStage(7, 3000));
		pressUntilStage(Canvas.KEY_NUM5, 8, 1500);
		end = System.currentTimeMillis() + 5000;
		while (!Boolean.TRUE.equals(RunningGame.get("GameScreen", "subActive")) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		pressUntilStage(Canvas.KEY_NUM5, 9, 3000);
		pressUntilStage(Canvas.KEY_NUM5, 10, 300);
		Object visitor = withTemplate(7001).get(0);
		end = System.currentTimeMillis() + 15000;
		while (RunningGame.intOf("stageIndex") == 10 && System.currentTimeMillis() < end) {
			tapWhereItStands(visitor);
		}
		assertTrue(waitForStage(11, 3000) && waitForSubState(12, 3000));
		int mission = RunningGame.intOf("currentMission");
		for (int i = 0; i < 10 && ((int[][]) RunningGame.get("IceAgeCanvas", "taskStates"))[mission][0] == 0; i++) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		pressUntilStage(-7, 12, 1000);
		tapUntilSubState(2000, 13);
		pressUntilSubState(Canvas.KEY_NUM5, 6);
		for (int i = 0; i < 10 && !Boolean.TRUE.equals(RunningGame.get("GameScreen", "isSubMenu")); i++) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		for (int i = 0; i < 10 && ((int[][]) RunningGame.get("GameScreen", "slotState"))[0][0] != 3; i++) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		pressUntilStage(Canvas.KEY_NUM5, 13, 1000);
		assertTrue(waitForSubState(12, 3000));
		pressUntilSubState(Canvas.KEY_NUM5, 10);
		RunningGame.press('W');
		pressUntilSubState(10, 0);
	}

	/**
	 * The map's building 3000, once its production (6 s, from the guide's end or its last
	 * collection) has ended and it waits to be collected (state 2).
	 */
	static Object readyBuilding() throws Exception {
		Object building = withTemplate(3000).get(0);
		long end = System.currentTimeMillis() + 15000;
		while (intField(building, "state") != 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(2, intField(building, "state"));
		return building;
	}

	/** 'p' opens the tools menu, its first entry (5) the catalogue (village sub-state 2), and back leaves it. */
	static void openAndLeaveTheCatalogue() throws Exception {
		RunningGame.press('p');
		assertTrue(RunningGame.waitFor("toolsMenuState", 3, 3000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitFor("currentState", 2, 3000));
		RunningGame.press(-7);
	}

	/** The village's periodic save comes due (its deadline set back) and writes every changed record. */
	static void saveNow() throws Exception {
		RunningGame.set("IceAgeCanvas", "lastEventTime", new Long(0L));
		long end = System.currentTimeMillis() + 5000;
		while ((((Long) RunningGame.get("IceAgeCanvas", "lastEventTime")).longValue() == 0L
				|| !new Integer(0).equals(RunningGame.get("IceAgeCanvas", "saveFlags"))) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(((Long) RunningGame.get("IceAgeCanvas", "lastEventTime")).longValue() > 0L);
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "saveFlags"));
		// The bits are cleared before the records are written: the frame that writes them ends.
		RunningGame.waitFrames(2);
	}

	/** The screen point of a map object's sprite (a blank frame of 8 x 8 pixels from its position). */
	static int[] screenPoint(Object o) throws Exception {
		Object[] sprite = {new Integer(0)};
		return new int[] {intField(o, "posX") + 4 - ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, sprite)).intValue(),
				intField(o, "posY") + 4 - ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, sprite)).intValue()};
	}

	/** A drag that moves the view so that the screen point comes toward the middle (480 x 360). */
	static void dragTowardTheMiddle(int[] at) throws Exception {
		int dx = Math.max(-200, Math.min(200, at[0] - 240));
		int dy = Math.max(-120, Math.min(120, at[1] - 180));
		RunningGame.drag(240 + dx, 180 + dy, 240, 180);
		waitForTheView();
	}

	/**
	 * Waits until the view rests, at most 5 s: neither a drag's glide (inertia) nor a scroll to a
	 * point moves the camera, and the layers stand where it is.
	 */
	static void waitForTheView() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while ((Boolean.TRUE.equals(RunningGame.get("IceAgeCanvas", "inertiaActive"))
				|| Boolean.TRUE.equals(RunningGame.get("IceAgeCanvas", "scrollTransition"))
				|| RunningGame.intOf("offsetX") != RunningGame.intOf("cameraX")
				|| RunningGame.intOf("offsetY") != RunningGame.intOf("cameraY")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/**
	 * Drags the view until the object's screen point lies in the screen's open middle, or the view
	 * stands at the map's edge.
	 */
	static void bringIntoView(Object o) throws Exception {
		int[] at = screenPoint(o);
		for (int i = 0; i < 6 && !(at[0] > 20 && at[0] < 460 && at[1] > 60 && at[1] < 300); i++) {
			int x = RunningGame.intOf("cameraX");
			int y = RunningGame.intOf("cameraY");
			dragTowardTheMiddle(at);
			at = screenPoint(o);
			if (RunningGame.intOf("cameraX") == x && RunningGame.intOf("cameraY") == y) {
				break;
			}
		}
	}

	/**
	 * One tap on a map object that may walk, where it stands: the view, once at rest, is brought
	 * over it (bringIntoView), and its screen point is read just before the tap; at the map's edge
	 * the tap goes to the part of its frame (8 x 8) that the screen (480 x 360) shows. The press
	 * picks what is under it on the frame that takes it, the release acts on that.
	 */
	static void tapWhereItStands(Object o) throws Exception {
		waitForTheView();
		bringIntoView(o);
		int[] at = screenPoint(o);
		int x = (Math.max(at[0] - 4, 0) + Math.min(at[0] + 4, 480)) / 2;
		int y = (Math.max(at[1] - 4, 0) + Math.min(at[1] + 4, 360)) / 2;
		if (x >= at[0] - 4 && x < at[0] + 4 && y >= at[1] - 4 && y < at[1] + 4) {
			RunningGame.tap(x, y);
		}
	}

	/** Taps the screen point of the tile below and right of the object's: the press picks it, the release acts on it. */
	static void tapOn(Object o) throws Exception {
		Class[] tile = {int.class, int.class};
		Object[] at = {new Integer(intField(o, "tileX") + 1), new Integer(intField(o, "tileY") + 1)};
		int x = ((Integer) RunningGame.call("GameWorld", "tileCenterX", tile, at)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		int y = ((Integer) RunningGame.call("GameWorld", "tileToScreenY", tile, at)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		RunningGame.tap(x, y);
	}

	/**
	 * In the village (state 7) on its plain view (sub-state 0), once the village has checked for
	 * tasks to offer on entering it (needsReload); the daily board and task panels are closed.
	 */
	static void toHome() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (RunningGame.waitForState(7, 50) && subState() == 0
					&& Boolean.FALSE.equals(RunningGame.get("IceAgeCanvas", "needsReload"))) {
				return;
			}
			if (subState() == 11) {
				// The streak board of a new day opens over the village; 5 closes it.
				RunningGame.press(Canvas.KEY_NUM5);
			} else if (subState() == 12) {
				// A task's panel: 5 opens an offered task (state 0), back takes an open one (1, 2)
				// and closes the panel; 5 closes the panel of a done task (3, 4). An offered task
				// of the first rows opens its panel by itself.
				int mission = ((Integer) RunningGame.get("IceAgeCanvas", "currentMission")).intValue();
				int state = mission < 0 ? 3 : ((int[][]) RunningGame.get("IceAgeCanvas", "taskStates"))[mission][0];
				if (state == 0 || state >= 3) {
					RunningGame.press(Canvas.KEY_NUM5);
				}
				if (state <= 2) {
					RunningGame.press(-7);
				}
			}
			Thread.sleep(100);
		}
		assertEquals(0, subState());
	}

	static int subState() throws Exception {
		return ((Integer) RunningGame.get("IceAgeCanvas", "currentState")).intValue();
	}

	static Object field(Object o, String name) throws Exception {
		for (Class c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	static int intField(Object o, String name) throws Exception {
		return ((Integer) field(o, name)).intValue();
	}

	/** Every object of the village (the eight cell lists). */
	static List all() throws Exception {
		List list = new ArrayList();
		Object[] heads = (Object[]) RunningGame.get("VillageObject", "cellHeads");
		for (int i = 0; i < heads.length; i++) {
			for (Object o = heads[i]; o != null; o = field(o, "nextInCell")) {
				list.add(o);
			}
		}
		return list;
	}

	static List withTemplate(int templateId) throws Exception {
		List found = new ArrayList();
		List list = all();
		for (int i = 0; i < list.size(); i++) {
			if (intField(list.get(i), "templateId") == templateId) {
				found.add(list.get(i));
			}
		}
		return found;
	}

	/** Template ids of the objects in the draw list. */
	static List drawn() throws Exception {
		List ids = new ArrayList();
		Object[] list = (Object[]) RunningGame.get("IceAgeCanvas", "drawList");
		int count = ((Integer) RunningGame.get("IceAgeCanvas", "drawCount")).intValue();
		for (int i = 0; list != null && i < count; i++) {
			if (list[i] != null) {
				ids.add(field(list[i], "templateId"));
			}
		}
		return ids;
	}

	/**
	 * The value of a stat that the game checks and charges (GameScreen.maxStats; 3 coins, 5 cash).
	 * Read as a field: a method called often through reflection gets an accessor class that the
	 * MIDlet's class loader cannot define.
	 */
	static int stat(int type) throws Exception {
		return ((int[]) RunningGame.get("GameScreen", "maxStats"))[type];
	}

	static boolean waitForSubState(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (subState() == state) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Buys the first item of the buildings' tab, the special building (buyTheBuilding). */
	static void buyTheFirstBuilding() throws Exception {
		buyTheBuilding(0);
	}

	static void buyTheBuilding(int place) throws Exception {
		buy(2, place);
	}

	/**
	 * 'p' opens the tools menu, whose first entry (5) is the catalogue; the arrows go to the
	 * given tab (2 the buildings', 5 the boosts') and down into its list, to the first item, and
	 * right on to the item of the given place, which 5 buys. Menu (once its five entries are
	 * back), tab and list keep the cursor they had, so the keys follow it.
	 */
	static void buy(int tab, int place) throws Exception {
		RunningGame.press('p');
		long end = System.currentTimeMillis() + 3000;
		while ((RunningGame.intOf("toolsMenuState") != 3 || RunningGame.intOf("itemCount") != 5) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		for (int i = 0; i < 8 && RunningGame.intOf("selectedIndex") > 0; i++) {
			RunningGame.press(i % 2 == 0 ? -1 : -3);
		}
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForSubState(2, 3000));
		for (int i = 0; i < 8 && RunningGame.intOf("focusMode") == 1; i++) {
			RunningGame.press(-1);
		}
		for (int i = 0; i < 8 && RunningGame.intOf("currentTab") != tab; i++) {
			RunningGame.press(RunningGame.intOf("currentTab") < tab ? -4 : -3);
		}
		RunningGame.press(-2);
		for (int i = 0; i < 8 && RunningGame.intOf("gridCursor") + RunningGame.intOf("gridOffset") > 0; i++) {
			RunningGame.press(-3);
		}
		for (int i = 0; i < place; i++) {
			RunningGame.press(-4);
		}
		assertEquals(tab, RunningGame.intOf("currentTab"));
		assertEquals(place, RunningGame.intOf("gridCursor") + RunningGame.intOf("gridOffset"));
		RunningGame.press(Canvas.KEY_NUM5);
	}
}
