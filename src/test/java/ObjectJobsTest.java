import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village's own jobs on the map's animal (template 2000), in the order a player meets them:
 * it grows and its harvest pays coins, cash and experience; the experience raises the level and
 * the unlock screen closes on fire; its menu stays open and moves it; while a worker's slot waits,
 * a tap on the animal opens its screen, which back leaves, and the finished slot is freed from the
 * slot screen; after the guide's three workers, the fourth joins through a production slot sped up
 * for cash and opens the object card; a locked slot asks for cash the player lacks; a closed ground
 * group is bought; the workers, the slots and a building bought and dropped just before come back
 * on the next start. The map's
 * building opens its menu while it produces, whose move drops it on an open spot; the special
 * building 3021, marked large by its 2 x 2 tiles, has a menu that starts the fishing game.
 * Keys and taps go in as the canvas gets them; the program's state is read out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectJobsTest {

	private static final int ANIMAL = 2000;

	private static Object animal() throws Exception {
		return VillageObjects.withTemplate(ANIMAL).get(0);
	}

	private static int state(Object o) throws Exception {
		return VillageObjects.intField(o, "state");
	}

	private static int count() throws Exception {
		return ((int[]) RunningGame.get("GameScreen", "itemCounts"))[0];
	}

	private static int[] slot(int i) throws Exception {
		return ((int[][]) RunningGame.get("GameScreen", "slotState"))[i];
	}

	private static Object canvas(String field) throws Exception {
		return RunningGame.get("IceAgeCanvas", field);
	}

	private static boolean waitFor(String cls, String field, Object value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!value.equals(RunningGame.get(cls, field)) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return value.equals(RunningGame.get(cls, field));
	}

	private static boolean waitForStat(int type, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (VillageObjects.stat(type) != value && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return VillageObjects.stat(type) == value;
	}

	private static boolean waitForObjectState(Object o, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (state(o) != value && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return state(o) == value;
	}

	/**
	 * Taps the map object until it shows the state: a tap that the village's plain view did not
	 * take is tapped again.
	 */
	private static void tapUntilObjectState(Object o, int value) throws Exception {
		for (int i = 0; i < 5 && state(o) != value && VillageObjects.subState() == 0; i++) {
			VillageObjects.bringIntoView(o);
			VillageObjects.tapOn(o);
			waitForObjectState(o, value, 1000);
		}
		assertEquals(value, state(o));
	}

	/** Taps the screen point of the tile: the press picks what stands there, the release acts on it. */
	private static void tapTile(int tileX, int tileY) throws Exception {
		Class[] tile = {int.class, int.class};
		Object[] at = {new Integer(tileX), new Integer(tileY)};
		int x = ((Integer) RunningGame.call("GameWorld", "tileCenterX", tile, at)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		int y = ((Integer) RunningGame.call("GameWorld", "tileToScreenY", tile, at)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		RunningGame.tap(x, y);
	}

	private static void tapAnimal() throws Exception {
		VillageObjects.tapOn(animal());
	}

	/**
	 * Ends the growing stage at once: its start time (the program's own deadline) goes 10 min back.
	 * An animal grown already waits as it is.
	 */
	private static void endGrowth() throws Exception {
		Object a = animal();
		if (state(a) == 1) {
			Field f = RunningGame.type("VillageObject").getDeclaredField("timer");
			f.setAccessible(true);
			f.setLong(a, f.getLong(a) - 600000L);
		}
		assertTrue(waitForObjectState(a, 2, 3000));
	}

	/** Taps the grown animal twice: the coins bar, then the experience bar; it grows again. */
	private static void harvest() throws Exception {
		endGrowth();
		tapAnimal();
		assertTrue(waitForObjectState(animal(), 3, 3000));
		tapAnimal();
		assertTrue(waitForObjectState(animal(), 1, 3000));
	}

	/** Waits for the harvest's experience to raise the level, and closes the unlock screen. */
	private static void closeUnlockScreen(int level) throws Exception {
		assertTrue(waitForStat(0, level, 5000));
		assertTrue(waitFor("GameScreen", "subActive", Boolean.TRUE, 5000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitFor("GameScreen", "subActive", Boolean.FALSE, 3000));
		VillageObjects.toHome();
	}

	@Test
	public void a_theGrownAnimalsHarvestPaysCoinsCashAndExperience() throws Exception {
		VillageObjects.enter();
		assertEquals(2, VillageObjects.stat(0));
		int coins = VillageObjects.stat(3);
		int cash = VillageObjects.stat(2);
		int xp = VillageObjects.stat(1);
		// It grows for 30 s (/8 array 0 column 9): more than a frame, so it is still growing now.
		assertEquals(1, state(animal()));
		harvest();
		// With the guide's three workers the level factor is 150: 30 coins, 1 cash dropped, 450
		// experience, which passes the 300 that level 2 needs.
		assertTrue(waitForStat(3, coins + 30, 5000));
		assertTrue(waitForStat(2, cash + 1, 5000));
		assertTrue(waitForStat(0, 3, 5000));
		assertTrue(waitForStat(1, xp + 450 - 300, 3000));
	}

	@Test
	public void b_theLevelUpOpensTheUnlockScreenAndFireClosesIt() throws Exception {
		assertTrue(waitFor("GameScreen", "subActive", Boolean.TRUE, 5000));
		assertEquals(new Integer(0), RunningGame.get("GameScreen", "subMode"));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitFor("GameScreen", "subActive", Boolean.FALSE, 3000));
		// The village runs on: its frames go on and the animal grows again.
		int frame = RunningGame.frame();
		RunningGame.waitFrames(4);
		assertTrue(RunningGame.frame() > frame + 3);
		VillageObjects.toHome();
		assertEquals(1, state(animal()));
	}

	@Test
	public void c_theAnimalsMenuStaysOpenAndItsMoveEntryMovesIt() throws Exception {
		VillageObjects.enter();
		Object a = animal();
		int x = VillageObjects.intField(a, "tileX");
		int y = VillageObjects.intField(a, "tileY");
		tapAnimal();
		assertTrue(VillageObjects.waitForSubState(13, 3000));
		RunningGame.waitFrames(12);
		assertEquals(13, VillageObjects.subState());
		assertEquals(Arrays.asList(new Integer[] {13, 3, 6}), Arrays.asList(new Integer[] {
				new Integer(((int[]) canvas("items"))[0]), new Integer(((int[]) canvas("items"))[1]),
				new Integer(((int[]) canvas("items"))[2])}));
		RunningGame.press(Canvas.KEY_NUM8);
		assertEquals(new Integer(3), canvas("selectedAction"));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(3, 3000));
		assertTrue(a == canvas("moveActor"));
		// Held right moves it (every third frame by a tile step); fire drops it there.
		RunningGame.hold(Canvas.KEY_NUM6, 15);
		RunningGame.press(Canvas.KEY_NUM5);
		VillageObjects.toHome();
		assertEquals(null, canvas("moveActor"));
		assertTrue(VillageObjects.intField(a, "tileX") != x || VillageObjects.intField(a, "tileY") != y);
	}

	/** Opens the growing animal's menu and confirms its first entry, 13: add a worker. */
	private static void addWorker() throws Exception {
		tapAnimal();
		assertTrue(VillageObjects.waitForSubState(13, 3000));
		assertEquals(new Integer(13), canvas("selectedAction"));
		RunningGame.press(Canvas.KEY_NUM5);
	}

	/** In a slot's choice panel: right flips between cancel (5) and confirm (2), which fire takes. */
	private static void confirmSlotChoice() throws Exception {
		// The panel keeps the choice of its last opening.
		if (!new Integer(2).equals(canvas("choiceCode"))) {
			RunningGame.press(Canvas.KEY_NUM6);
		}
		assertEquals(new Integer(2), canvas("choiceCode"));
		RunningGame.press(Canvas.KEY_NUM5);
	}

	private static boolean waitForSlot(int i, int status, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (slot(i)[0] != status && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return slot(i)[0] == status;
	}

	@Test
	public void c_whileItsSlotWaitsATapOnTheAnimalOpensItsScreenWhichBackLeaves() throws Exception {
		VillageObjects.enter();
		// Add worker runs the free slot 0 (sub-state 6, status 2), which back leaves; once its
		// time is over the slot waits 30 s (status 3), and a tap on the animal opens its screen
		// (sub-state 7). The screen holds while the slot goes on to status 4, and back leaves it.
		addWorker();
		assertTrue(VillageObjects.waitForSubState(6, 3000));
		assertEquals(2, slot(0)[0]);
		RunningGame.press(-7);
		assertTrue(VillageObjects.waitForSubState(0, 3000));
		assertTrue(waitForSlot(0, 3, 15000));
		VillageObjects.tapUntilSubState(ANIMAL, 7);
		assertTrue(animal() == canvas("pendingBuilding"));
		assertTrue(waitForSlot(0, 4, 40000));
		assertEquals(7, VillageObjects.subState());
		RunningGame.press(-7);
		assertTrue(VillageObjects.waitForSubState(0, 3000));
		// A tap on the animal opens the slot screen on slot 0: fire, cancel (the paid wait turns
		// to the release), confirm frees the slot.
		VillageObjects.tapUntilSubState(ANIMAL, 6);
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(new Integer(2), RunningGame.get("GameScreen", "pendingAction"));
		if (!new Integer(5).equals(canvas("choiceCode"))) {
			RunningGame.press(Canvas.KEY_NUM6);
		}
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(new Integer(3), RunningGame.get("GameScreen", "pendingAction"));
		confirmSlotChoice();
		assertArrayEquals(new int[] {1, -1}, slot(0));
		RunningGame.press(-7);
		VillageObjects.toHome();
	}

	@Test
	public void d_theFourthWorkerJoinsThroughItsSlotAndOpensTheAnimalsCard() throws Exception {
		VillageObjects.enter();
		// The guide's three workers have joined. The fourth takes the ready slot 0 (sub-state 6),
		// which is sped up for 1 cash (column 6) instead of waited for; the worker joins and the
		// object card (sub-state 8) opens, which back closes.
		assertEquals(3, count());
		harvest();
		closeUnlockScreen(4);
		int cash = VillageObjects.stat(2);
		addWorker();
		assertTrue(VillageObjects.waitForSubState(6, 3000));
		assertEquals(2, slot(0)[0]);
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(Boolean.TRUE, RunningGame.get("GameScreen", "isSubMenu"));
		confirmSlotChoice();
		assertEquals(3, slot(0)[0]);
		assertTrue(waitForStat(2, cash - 1, 3000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(8, 10000));
		assertEquals(4, count());
		assertTrue(animal() == RunningGame.get("GameScreen", "currentObject"));
		RunningGame.press(-7);
		VillageObjects.toHome();
		assertEquals(null, RunningGame.get("GameScreen", "currentObject"));
	}

	@Test
	public void e_aLockedSlotAsksForTheCashThePlayerLacksAndStaysLocked() throws Exception {
		VillageObjects.enter();
		// 'p' opens the tools menu; its second entry (36) is the slot screen.
		RunningGame.press('p');
		long end = System.currentTimeMillis() + 3000;
		while (((int[]) canvas("items"))[0] != 35 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		RunningGame.press(Canvas.KEY_NUM8);
		assertEquals(new Integer(36), canvas("pressedMenu"));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(6, 3000));
		assertEquals(0, slot(1)[0]);
		int cash = VillageObjects.stat(2);
		assertTrue(cash < 29);
		// Slot 1, fire, the confirm choice, fire: it costs 29 cash (slot 2: 99); the code's own
		// dialog 249 tells of the missing cash.
		RunningGame.press(Canvas.KEY_NUM6);
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(Boolean.TRUE, RunningGame.get("GameScreen", "isSubMenu"));
		confirmSlotChoice();
		assertEquals(Boolean.TRUE, RunningGame.get("GameScreen", "isModeActive"));
		assertEquals(new Integer(249), RunningGame.get("GameScreen", "modeAction"));
		assertEquals(0, slot(1)[0]);
		assertEquals(cash, VillageObjects.stat(2));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitFor("GameScreen", "isModeActive", Boolean.FALSE, 3000));
		RunningGame.press(-7);
		VillageObjects.toHome();
	}

	@Test
	public void f_aClosedGroundGroupIsBoughtForCoinsAndOpens() throws Exception {
		VillageObjects.enter();
		boolean[] closed = (boolean[]) canvas("slotsReady");
		assertTrue(closed[1]);
		int coins = VillageObjects.stat(3);
		assertTrue(coins >= 10);
		// Tile (6, 7) lies in group 1 (rows 7..13), next to the open group 0: a tap on it opens the
		// purchase screen (sub-state 1); right picks the coin price (/8 array 6 column 1), fire buys.
		tapTile(6, 7);
		assertTrue(VillageObjects.waitForSubState(1, 3000));
		RunningGame.press(Canvas.KEY_NUM6);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForStat(3, coins - 10, 3000));
		VillageObjects.toHome();
		assertFalse(((boolean[]) canvas("slotsReady"))[1]);
		assertEquals(new Integer(-1), canvas("hoverIndex"));
		assertNotNull(animal());
	}

	@Test
	public void g_theWorkersTheSlotsAndABuildingJustDroppedComeBackOnTheNextStart() throws Exception {
		VillageObjects.enter();
		// The catalogue's first building (3001) is bought and dropped on the tile it is offered at.
		VillageObjects.buyTheFirstBuilding();
		assertTrue(VillageObjects.waitForSubState(3, 3000));
		Object building = canvas("moveActor");
		int x = VillageObjects.intField(building, "tileX");
		int y = VillageObjects.intField(building, "tileY");
		RunningGame.press(Canvas.KEY_NUM5);
		VillageObjects.toHome();
		assertEquals(4, count());
		int[][] slots = (int[][]) RunningGame.get("GameScreen", "slotState");
		long[] times = (long[]) RunningGame.get("GameScreen", "slotTime");
		// The next start at once: the start-up load reads the record store again, and the village's
		// load, which makes its counts and slots anew, reads them back with its objects.
		RunningGame.call("IceAgeCanvas", "setState", new Class[] {int.class, boolean.class},
				new Object[] {new Integer(2), Boolean.TRUE});
		assertTrue(RunningGame.waitForState(3, 20000));
		VillageObjects.enter();
		assertEquals(4, count());
		for (int i = 0; i < slots.length; i++) {
			assertArrayEquals(slots[i], slot(i));
		}
		assertArrayEquals(times, (long[]) RunningGame.get("GameScreen", "slotTime"));
		Object placed = VillageObjects.withTemplate(3001).get(0);
		assertEquals(x, VillageObjects.intField(placed, "tileX"));
		assertEquals(y, VillageObjects.intField(placed, "tileY"));
	}

	@Test
	public void h_theProducingBuildingsMenuMovesItToAnOpenSpot() throws Exception {
		VillageObjects.enter();
		// A tap collects the ready building 3000, which then produces for 6 s (/8 array 1 column
		// 8, state 1); a tap while it produces opens its menu: move (4) and store (7). Fire on
		// move takes it up (sub-state 3); held down moves it toward the bottom left, off the
		// animals' tiles, and fire drops it there.
		Object b = VillageObjects.readyBuilding();
		tapUntilObjectState(b, 1);
		int x = VillageObjects.intField(b, "tileX");
		int y = VillageObjects.intField(b, "tileY");
		VillageObjects.tapUntilSubState(3000, 13);
		assertEquals(4, ((int[]) canvas("items"))[0]);
		assertEquals(7, ((int[]) canvas("items"))[1]);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(3, 3000));
		assertTrue(b == canvas("moveActor"));
		RunningGame.hold(Canvas.KEY_NUM8, 8);
		assertEquals(Boolean.FALSE, canvas("moveBlocked"));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(0, 3000));
		assertEquals(null, canvas("moveActor"));
		assertTrue(VillageObjects.intField(b, "tileX") != x || VillageObjects.intField(b, "tileY") != y);
	}

	@Test
	public void i_theSpecialBuilding3021sMenuStartsTheFishingGame() throws Exception {
		VillageObjects.enter();
		// The buildings' tab's 21st item, 3021, is bought and placed (sub-state 3), and 5 drops it;
		// it is ready at once (state 2): a tap collects it, and it produces for 6 s (/8 array 1
		// row 21). A tap while it produces opens its menu, whose first entry (30) starts the
		// fishing game (state 11) on its setup list, the village's frame ending first (the game's
		// output shows no exception).
		VillageObjects.buyTheBuilding(20);
		assertTrue(VillageObjects.waitForSubState(3, 5000));
		RunningGame.press(Canvas.KEY_NUM5);
		VillageObjects.toHome();
		Object b = VillageObjects.withTemplate(3021).get(0);
		// Its 2 x 2 tiles mark it as a large object (flag 131072), which the map picks by its tiles.
		assertTrue((VillageObjects.intField(b, "flags") & 131072) != 0);
		assertTrue(waitForObjectState(b, 2, 3000));
		tapUntilObjectState(b, 1);
		VillageObjects.tapUntilSubState(3021, 13);
		assertEquals(new Integer(30), canvas("selectedAction"));
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			RunningGame.press(Canvas.KEY_NUM5);
			assertTrue(RunningGame.waitForState(11, 5000));
			assertTrue(RunningGame.waitFor("gameState", 1, 30000));
		} finally {
			System.setOut(out);
		}
		assertEquals(-1, log.toString().indexOf("Exception error"));
	}
}
