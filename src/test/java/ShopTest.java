import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop, driven by keys and taps from the village: the object catalogue (tools menu item 35)
 * refuses what the player cannot pay in coins or cash and sells for coins and places what it
 * sells, a collection completes once its building stands and pays its reward, the item board
 * (tools item 37) shows it and takes a held item out and places it, and the coin/cash store ('*')
 * answers "not available" and grants nothing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	private static final int DOWN = -2;
	private static final int RIGHT = -4;
	private static final int FIRE = Canvas.KEY_NUM5;
	private static final int BACK = -7;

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

	/**
	 * In the catalogue, which keeps the cursor it had: up leaves the grid for the tabs, the arrows
	 * move to tab `tab`, down enters its grid, then to cell `cell`.
	 */
	private static void toCell(int tab, int cell) throws Exception {
		for (int i = 0; i < 8 && intOf("IceAgeCanvas", "focusMode") == 1; i++) {
			RunningGame.press(-1);
		}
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

	/** Buys the catalogue's cell `cell` of tab `tab`: 5 buys it, the placing state holds it, 5 drops it. */
	private static void buyAndDrop(int tab, int cell) throws Exception {
		chooseTool(35, 2);
		toCell(tab, cell);
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(3, 3000));
		RunningGame.press(FIRE);
		VillageObjects.toHome();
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

	/** The building of the map pays its 5 coins: a tap on it collects them. */
	private static void collectFromTheBuilding() throws Exception {
		Object building = VillageObjects.readyBuilding();
		int coins = VillageObjects.stat(3);
		tapTile(VillageObjects.intField(building, "tileX") + 1, VillageObjects.intField(building, "tileY") + 1);
		long end = System.currentTimeMillis() + 5000;
		while (VillageObjects.stat(3) == coins && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(coins + 5, VillageObjects.stat(3));
	}

	private static boolean dialogShowing(int text) throws Exception {
		return Boolean.TRUE.equals(RunningGame.get("GameScreen", "isModeActive"))
				&& intOf("GameScreen", "modeAction") == text;
	}

	/*
	 * The tests run in this order on one game: the coins earned in a pay in b, and the reward of
	 * the collection completed in c is the held item of d.
	 */

	@Test
	public void a_theCatalogueRefusesWhatThePlayerCannotPayAndOffersTheShortfall() throws Exception {
		VillageObjects.enter();
		collectFromTheBuilding();
		int coins = VillageObjects.stat(3);
		int cash = VillageObjects.stat(2);
		// Tab 3 lists the decorations: 4000 costs 20 coins, 4001 5 cash; 5 coins (the building's;
		// the guide spent the new game's) and no cash are at hand.
		chooseTool(35, 2);
		toCell(3, 0);
		RunningGame.press(FIRE);
		assertTrue(dialogShowing(248));
		assertEquals(20 - coins, ((int[]) RunningGame.get("GameScreen", "modeArgs"))[0]);
		RunningGame.press(FIRE);
		assertEquals(2, VillageObjects.subState());
		RunningGame.press(RIGHT);
		RunningGame.press(FIRE);
		assertTrue(dialogShowing(249));
		RunningGame.press(FIRE);
		RunningGame.press(BACK);
		VillageObjects.toHome();
		assertEquals(coins, VillageObjects.stat(3));
		assertEquals(cash, VillageObjects.stat(2));
		assertEquals(1, VillageObjects.withTemplate(4000).size());
		assertEquals(0, VillageObjects.withTemplate(4001).size());
	}

	@Test
	public void b_theCatalogueSellsForCoinsAndPlacesTheItem() throws Exception {
		VillageObjects.enter();
		int coins = VillageObjects.stat(3);
		// Decoration 4002 costs 5 coins: placed on a free tile, moved until 5 drops it, paid.
		buyAndDrop(3, 2);
		assertEquals(coins - 5, VillageObjects.stat(3));
		assertEquals(1, VillageObjects.withTemplate(4002).size());
	}

	@Test
	public void c_aCollectionCompletesOnceItsBuildingStandsAndPaysItsReward() throws Exception {
		VillageObjects.enter();
		int coins = VillageObjects.stat(3);
		// Collection 0 asks for building 3002 (tab 2, second cell, free): bought and dropped.
		buyAndDrop(2, 1);
		// The board's collections view shows collection 0 complete.
		chooseTool(37, 4);
		RunningGame.press(RIGHT);
		assertEquals(1, intOf("IceAgeCanvas", "viewMode"));
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "collectionCompleted"));
		assertEquals(0, intOf("IceAgeCanvas", "completedCollection"));
		// Back in the village its reward is paid (10 coins, decoration 4003 to the held items) and
		// the completion shows (state 17) until 5 closes it.
		RunningGame.press(BACK);
		assertTrue(VillageObjects.waitForSubState(17, 3000));
		assertEquals(coins + 10, VillageObjects.stat(3));
		assertEquals(Boolean.FALSE, RunningGame.get("IceAgeCanvas", "collectionCompleted"));
		RunningGame.press(FIRE);
		VillageObjects.toHome();
		assertEquals(0, intOf("IceAgeCanvas", "bannerIndex"));
	}

	@Test
	public void d_theBoardTakesAHeldItemOutAndPlacesIt() throws Exception {
		VillageObjects.enter();
		// The board opens on the view it showed last; the arrows switch to the held items,
		// decoration 4003 (collection 0's reward): its cell takes it out and places it on a free
		// tile; 5 drops it.
		chooseTool(37, 4);
		if (intOf("IceAgeCanvas", "viewMode") != 0) {
			RunningGame.press(RIGHT);
		}
		assertEquals(0, intOf("IceAgeCanvas", "viewMode"));
		assertEquals(1, intOf("IceAgeCanvas", "stockCount"));
		RunningGame.press(DOWN);
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(3, 3000));
		assertEquals(1, VillageObjects.withTemplate(4003).size());
		RunningGame.press(FIRE);
		VillageObjects.toHome();
		assertEquals(1, VillageObjects.withTemplate(4003).size());
		assertEquals(0, ((Integer) RunningGame.call("GameController3", "getItemLevel", new Class[] {int.class},
				new Object[] {new Integer(4003)})).intValue());
	}
	@Test
	public void e_theStoreAnswersNotAvailableAndGrantsNothing() throws Exception {
		VillageObjects.enter();
		int coins = VillageObjects.stat(3);
		int cash = VillageObjects.stat(2);
		// '*' opens the store (GameController screen 13) on the coin tiers; it asks the store,
		// which is not available: its message shows, and 5 closes it and the store.
		RunningGame.press(Canvas.KEY_STAR);
		assertTrue(waitFor("IceAgeCanvas", "currentScreen", 13, 3000));
		long end = System.currentTimeMillis() + 3000;
		while (!dialogShowing(3376) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(dialogShowing(3376));
		RunningGame.press(FIRE);
		assertTrue(waitFor("IceAgeCanvas", "currentScreen", 0, 3000));
		assertEquals(Boolean.FALSE, RunningGame.get("IceAgeCanvas", "purchaseCompleted"));
		assertEquals(coins, VillageObjects.stat(3));
		assertEquals(cash, VillageObjects.stat(2));
		VillageObjects.toHome();
	}
}
