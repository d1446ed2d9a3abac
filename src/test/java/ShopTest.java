import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop, driven by keys and taps from the village: the object catalogue (tools menu item 35)
 * sells for coins and cash and places what it sells, the item board (tools item 37) takes a held
 * item and places it, its collections view shows a collection completed by a bought building, and
 * the coin/cash store ('*') answers "not available" and grants nothing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	private static final int UP = -1;
	private static final int DOWN = -2;
	private static final int RIGHT = -4;
	private static final int FIRE = Canvas.KEY_NUM5;
	private static final int BACK = -7;

	private static void toVillage() throws Exception {
		RunningGame.start();
		if (((Integer) RunningGame.get("IceAgeCanvas", "state")).intValue() != 7) {
			assertTrue(RunningGame.waitForState(3, 20000));
			RunningGame.press(FIRE);
			assertTrue(RunningGame.waitForState(7, 30000));
		}
		VillageObjects.toHome();
	}

	private static int intOf(String className, String field) throws Exception {
		return ((Integer) RunningGame.get(className, field)).intValue();
	}

	private static boolean waitFor(String className, String field, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (intOf(className, field) != value && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return intOf(className, field) == value;
	}

	/** 'p' opens the tools menu; the arrows move to the entry `item` and 5 takes it. */
	private static void chooseTool(int item, int subState) throws Exception {
		RunningGame.press('p');
		assertTrue(waitFor("IceAgeCanvas", "toolsMenuState", 3, 3000));
		for (int i = 0; i < 6 && ((int[]) RunningGame.get("IceAgeCanvas", "items"))[intOf("IceAgeCanvas", "selectedIndex")] != item; i++) {
			RunningGame.press(intOf("IceAgeCanvas", "listMode") == 1 ? RIGHT : DOWN);
		}
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(subState, 3000));
	}

	/** In the catalogue: the arrows move to tab `tab`, down enters its grid, then to cell `cell`. */
	private static void toCell(int tab, int cell) throws Exception {
		for (int i = 0; i < 6 && intOf("IceAgeCanvas", "currentTab") != tab; i++) {
			RunningGame.press(RIGHT);
		}
		assertEquals(tab, intOf("IceAgeCanvas", "currentTab"));
		RunningGame.press(DOWN);
		assertEquals(1, intOf("IceAgeCanvas", "focusMode"));
		for (int i = 0; i < cell; i++) {
			RunningGame.press(RIGHT);
		}
		assertEquals(cell, intOf("IceAgeCanvas", "gridCursor"));
	}

	/** A tap on the tile (x, y) of the map, where the camera stands now. */
	private static void tapTile(int x, int y) throws Exception {
		Class[] tile = {int.class, int.class};
		Object[] at = {new Integer(x), new Integer(y)};
		Object[] sprite = {new Integer(0)};
		int sx = ((Integer) RunningGame.call("GameWorld", "tileCenterX", tile, at)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, sprite)).intValue();
		int sy = ((Integer) RunningGame.call("GameWorld", "tileToScreenY", tile, at)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, sprite)).intValue();
		RunningGame.tap(sx, sy);
	}

	/** The building of the map pays its 5 coins: a tap on it and 5 collect them. */
	private static void collectFromTheBuilding() throws Exception {
		Object building = VillageObjects.withTemplate(3000).get(0);
		long end = System.currentTimeMillis() + 5000;
		while (VillageObjects.intField(building, "state") != 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		int coins = VillageObjects.stat(3);
		tapTile(VillageObjects.intField(building, "tileX") + 1, VillageObjects.intField(building, "tileY") + 1);
		RunningGame.press(FIRE);
		end = System.currentTimeMillis() + 5000;
		while (VillageObjects.stat(3) == coins && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(coins + 5, VillageObjects.stat(3));
	}

	private static boolean dialogShowing(int text) throws Exception {
		return Boolean.TRUE.equals(RunningGame.get("GameScreen", "isModeActive"))
				&& intOf("GameScreen", "modeAction") == text;
	}

	@Test
	public void a_theCatalogueSellsForCoinsAndPlacesTheItemAndRefusesWhatThePlayerCannotPay() throws Exception {
		toVillage();
		RunningGame.call("ShopMenu", "initKeyMap", new Class[0], new Object[0]);
		int coins = VillageObjects.stat(3);
		int cash = VillageObjects.stat(2);
		// Tab 4 lists the decorations: 4000 costs 10 coins, 4001 5 cash, 4002 5 coins.
		chooseTool(35, 2);
		toCell(4, 0);
		RunningGame.press(FIRE);
		assertTrue(dialogShowing(248));
		RunningGame.press(FIRE);
		assertEquals(2, VillageObjects.subState());
		RunningGame.press(RIGHT);
		RunningGame.press(FIRE);
		assertTrue(dialogShowing(249));
		RunningGame.press(FIRE);
		assertEquals(coins, VillageObjects.stat(3));
		assertEquals(cash, VillageObjects.stat(2));
		RunningGame.press(BACK);
		VillageObjects.toHome();
		// With 5 coins earned, 4002 is bought: placed on a free tile and moved until 5 drops it.
		collectFromTheBuilding();
		int count = VillageObjects.withTemplate(4002).size();
		chooseTool(35, 2);
		toCell(4, 2);
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(3, 3000));
		assertEquals(count + 1, VillageObjects.withTemplate(4002).size());
		RunningGame.press(FIRE);
		VillageObjects.toHome();
		assertEquals(coins, VillageObjects.stat(3));
		assertEquals(cash, VillageObjects.stat(2));
	}
}
