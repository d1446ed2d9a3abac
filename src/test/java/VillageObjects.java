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

	/** Starts the game once, enters the village and brings it to its plain view (toHome). */
	static void enter() throws Exception {
		RunningGame.start();
		if (!RunningGame.waitForState(7, 50)) {
			// 5 answers the sound question of the first start.
			assertTrue(RunningGame.waitForState(3, 20000));
			RunningGame.press(Canvas.KEY_NUM5);
			assertTrue(RunningGame.waitForState(7, 30000));
		}
		toHome();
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

	/**
	 * 'p' opens the tools menu, whose first entry (5) is the catalogue; the arrows go to the
	 * buildings' tab (the third) and down into its list, to the first item, the special building,
	 * which 5 buys. Menu (once its five entries are back), tab and list keep the cursor they had, so
	 * the keys follow it.
	 */
	static void buyTheFirstBuilding() throws Exception {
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
		for (int i = 0; i < 8 && RunningGame.intOf("currentTab") != 2; i++) {
			RunningGame.press(RunningGame.intOf("currentTab") < 2 ? -4 : -3);
		}
		RunningGame.press(-2);
		for (int i = 0; i < 8 && RunningGame.intOf("gridCursor") + RunningGame.intOf("gridOffset") > 0; i++) {
			RunningGame.press(-3);
		}
		assertEquals(2, RunningGame.intOf("currentTab"));
		assertEquals(0, RunningGame.intOf("gridCursor") + RunningGame.intOf("gridOffset"));
		RunningGame.press(Canvas.KEY_NUM5);
	}
}
