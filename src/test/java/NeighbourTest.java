import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The neighbours' map (top-level state 8) and the fishing game (state 11), entered from the
 * village and left back to it: on the map the gifts and the invitation answer as they do without
 * the social server, and back loads the player's own village; a second special building bought
 * in the shop starts the fishing game, whose back key returns to the village.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NeighbourTest {

	private static final int BACK = -7;

	private static void toVillage() throws Exception {
		RunningGame.start();
		if (((Integer) RunningGame.get("IceAgeCanvas", "state")).intValue() != 7 && RunningGame.waitForState(3, 20000)) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		assertTrue(RunningGame.waitForState(7, 30000));
		assertTrue(loaded(30000));
		VillageObjects.toHome();
	}

	private static boolean loaded(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!((Boolean) RunningGame.get("IceAgeCanvas", "loading")).booleanValue()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static Object mode(String field) throws Exception {
		return RunningGame.get("GameScreen", field);
	}

	@Test
	public void a_theMapAnswersGiftsAndInvitationOfflineAndBackLoadsTheOwnVillage() throws Exception {
		toVillage();
		int objects = VillageObjects.all().size();
		// The tools menu's map entry (open from level 6 with mission 40001) makes this call: the map
		// loads and opens on its strip of villages.
		RunningGame.call("IceAgeCanvas", "setState", new Class[] {int.class, boolean.class, boolean.class},
				new Object[] {new Integer(8), Boolean.TRUE, Boolean.FALSE});
		assertTrue(loaded(20000));
		assertEquals(new Integer(8), RunningGame.get("IceAgeCanvas", "state"));
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "currentState"));
		// '#' asks to send every neighbour a gift; right moves to yes, 5 sends: without the bonus
		// there is no neighbour to send to, and the map says so.
		key(Canvas.KEY_POUND);
		assertEquals(new Integer(3447), mode("modeAction"));
		key(-4);
		key(Canvas.KEY_NUM5);
		assertEquals(new Integer(16433), mode("modeAction"));
		key(Canvas.KEY_NUM5);
		assertEquals(Boolean.FALSE, mode("isModeActive"));
		// '0' invites friends: no request waits at the social server, so the invitation text shows.
		key(Canvas.KEY_NUM0);
		assertEquals(new Integer(3409), mode("modeAction"));
		key(Canvas.KEY_NUM5);
		assertEquals(Boolean.FALSE, mode("isModeActive"));
		// Back leaves the map for the player's own village, loaded anew with its objects.
		key(BACK);
		assertTrue(RunningGame.waitForState(7, 5000));
		assertTrue(loaded(30000));
		VillageObjects.toHome();
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "baseLevel"));
		assertEquals(objects, VillageObjects.all().size());
	}

	@Test
	public void b_aSecondSpecialBuildingBoughtStartsTheFishingGameAndBackReturnsToTheVillage() throws Exception {
		toVillage();
		short[][] items = (short[][]) RunningGame.get("IceAgeCanvas", "itemTable");
		int special = items[89][0];
		int count = VillageObjects.withTemplate(special).size();
		// The first one bought is placed in the village (sub-state 3) and 5 drops it.
		buyTheFirstBuilding();
		assertTrue(VillageObjects.waitForSubState(3, 5000));
		assertEquals(count + 1, VillageObjects.withTemplate(special).size());
		key(Canvas.KEY_NUM5);
		VillageObjects.toHome();
		// The second one is not built: the fishing game loads instead and opens on its setup list.
		buyTheFirstBuilding();
		assertTrue(RunningGame.waitForState(11, 5000));
		assertTrue(loaded(20000));
		long end = System.currentTimeMillis() + 10000;
		while (((Integer) RunningGame.get("IceAgeCanvas", "gameState")).intValue() != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(new Integer(1), RunningGame.get("IceAgeCanvas", "gameState"));
		// Back on the setup list returns to the village, which is placed anew (state 9).
		key(BACK);
		assertTrue(RunningGame.waitForState(9, 5000));
		assertTrue(loaded(30000));
		assertTrue(VillageObjects.all().size() > 0);
	}

	/**
	 * 'p' opens the tools menu, whose first entry (5) is the catalogue; the arrows go to the
	 * buildings' tab (the third) and down into its list, to the first item, the special building,
	 * which 5 buys. Menu (once its five entries are back), tab and list keep the cursor they had, so
	 * the keys follow it.
	 */
	private static void buyTheFirstBuilding() throws Exception {
		key('p');
		long end = System.currentTimeMillis() + 3000;
		while ((value("toolsMenuState") != 3 || value("itemCount") != 5) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		for (int i = 0; i < 8 && value("selectedIndex") > 0; i++) {
			key(i % 2 == 0 ? -1 : -3);
		}
		key(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(2, 3000));
		for (int i = 0; i < 8 && value("currentTab") != 2; i++) {
			key(value("currentTab") < 2 ? -4 : -3);
		}
		key(-2);
		for (int i = 0; i < 8 && value("gridCursor") + value("gridOffset") > 0; i++) {
			key(-3);
		}
		assertEquals(2, value("currentTab"));
		assertEquals(0, value("gridCursor") + value("gridOffset"));
		key(Canvas.KEY_NUM5);
	}

	private static int value(String field) throws Exception {
		return ((Integer) RunningGame.get("IceAgeCanvas", field)).intValue();
	}

	/**
	 * A key press and release as the display hands them to the canvas, one frame apart. The display
	 * is called directly: a method called often through reflection gets an accessor class that the
	 * MIDlet's class loader cannot define.
	 */
	private static void key(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(120);
		display.keyReleased(keyCode);
		Thread.sleep(120);
	}
}
