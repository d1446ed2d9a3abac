import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village's events and the mini-games, from the player's keys and taps: the daily board pays
 * its score, the visitor is scared off and caught by taps, a snow pile pays when tapped, the
 * catalogue's boosts refuse what the player cannot pay; from level 6 and its task the tools menu
 * opens the neighbours' map, and a second special building bought starts the fishing game, whose
 * rounds run and whose end returns to the village; a boost bought in the catalogue opens the sweep
 * with key 0, which captures on a drag.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

	private static boolean waitForStat(int type, int want, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (VillageObjects.stat(type) != want) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** A fishing round's counters are kept encoded (GameScreen.sameValue). */
	private static int plain(String field) throws Exception {
		return ((Integer) RunningGame.call("GameScreen", "sameValueAlt", new Class[] {int.class},
				new Object[] {RunningGame.get("IceAgeCanvas", field)})).intValue();
	}

	/**
	 * Back on the village's plain view: the streak board and a task's panel are closed as
	 * VillageObjects.toHome does, back closes the screen that a task's panel opens (the rating, the
	 * catalogue).
	 */
	private static void toHome() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (RunningGame.intOf("currentState") != 0 && System.currentTimeMillis() < end) {
			if (RunningGame.intOf("currentState") == 11 || RunningGame.intOf("currentState") == 12) {
				VillageObjects.toHome();
			} else if (RunningGame.intOf("currentState") == 16 || RunningGame.intOf("currentState") == 2) {
				RunningGame.press(-7);
			}
			Thread.sleep(100);
		}
		assertEquals(0, RunningGame.intOf("currentState"));
	}

	/** Screen point of a map object's tile (as the input tests tap the building). */
	private static int[] onScreen(Object o, int dx, int dy) throws Exception {
		Class[] tile = {int.class, int.class};
		Object[] at = {new Integer(VillageObjects.intField(o, "tileX") + dx), new Integer(VillageObjects.intField(o, "tileY") + dy)};
		int x = ((Integer) RunningGame.call("GameWorld", "tileCenterX", tile, at)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		int y = ((Integer) RunningGame.call("GameWorld", "tileToScreenY", tile, at)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		return new int[] {x, y};
	}

	/** Where the sprite's frame is drawn: its position moved by its animation frame's offset (/7). */
	private static int[] spriteAt(String field) throws Exception {
		Object s = RunningGame.get("IceAgeCanvas", field);
		if (s == null) {
			return null;
		}
		Object d = VillageObjects.field(s, "sprite");
		int i = ((short[]) VillageObjects.field(d, "animFrameStart"))[VillageObjects.intField(s, "animation")] + VillageObjects.intField(s, "frame");
		return new int[] {VillageObjects.intField(s, "x") + ((byte[]) VillageObjects.field(d, "aframeOffsetXByte"))[i],
				VillageObjects.intField(s, "y") + ((byte[]) VillageObjects.field(d, "aframeOffsetYByte"))[i]};
	}

	@Test
	public void a_theDailyBoardPaysTheScoreOfTheLevelWhenConfirmed() throws Exception {
		VillageObjects.enter();
		// The guide's end records its day as paid. On a later day (the day paid held one back)
		// the next start's village load (the game saved first) finds the new day, and the board
		// opens when the village's plain view comes back (the catalogue opened from the tools menu
		// and left with back); fire pays /8 array 4's score for level 2, day 1.
		// The start's load frees the sprite of the pointing arrow (136), which a new start has not
		// made yet: the arrow made in this run is dropped with it.
		VillageObjects.saveNow();
		RunningGame.set("IceAgeCanvas", "lastRewardDay", new Integer(RunningGame.intOf("lastRewardDay") - 1));
		RunningGame.set("IceAgeCanvas", "arrowSprite", null);
		RunningGame.call("IceAgeCanvas", "setState", new Class[] {int.class, boolean.class},
				new Object[] {new Integer(2), Boolean.TRUE});
		VillageObjects.enter();
		assertTrue(RunningGame.waitFor("toolsMenuState", 2, 5000));
		VillageObjects.openAndLeaveTheCatalogue();
		assertTrue(RunningGame.waitFor("currentState", 11, 3000));
		int coins = VillageObjects.stat(3);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForStat(3, coins + 15, 3000));
		toHome();
	}

	/**
	 * A tap on the visitor, drawn on the screen (480 x 360) for a while, scares it off; a tap on
	 * the fleeing sprite catches it. Each is tapped where it stands (its frame, 8 x 8, from its
	 * position) until the tap tells: the fleeing sprite moves every frame, and a press is tested
	 * against its position of the frame before, so its position is read once a frame has moved it.
	 */
	private static void scareAndCatchTheVisitor() throws Exception {
		assertTrue(RunningGame.waitFor("visitState", 3, 5000));
		long end = System.currentTimeMillis() + 5000;
		while (spriteAt("visitorAnim") == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// It stays while a player sees it: five frames on, it still stands on the screen.
		RunningGame.waitFrames(5);
		assertEquals(3, RunningGame.intOf("visitState"));
		int[] on = spriteAt("visitorAnim");
		assertTrue(on[0] >= 0 && on[0] + 8 <= 480 && on[1] >= 0 && on[1] + 8 <= 360);
		end = System.currentTimeMillis() + 5000;
		while (RunningGame.intOf("visitorPhase") != 2 && System.currentTimeMillis() < end) {
			int[] at = spriteAt("visitorAnim");
			if (at != null) {
				RunningGame.tap(at[0] + 4, at[1] + 4);
			}
			Thread.sleep(20);
		}
		assertEquals(2, RunningGame.intOf("visitorPhase"));
		end = System.currentTimeMillis() + 5000;
		while (RunningGame.intOf("visitState") == 3 && System.currentTimeMillis() < end) {
			int[] was = spriteAt("escapeAnim");
			Thread.sleep(2);
			int[] at = spriteAt("escapeAnim");
			if (was != null && at != null && !java.util.Arrays.equals(at, was)) {
				RunningGame.tap(at[0] + 4, at[1] + 4);
			}
		}
	}

	@Test
	public void b_aTapScaresTheVisitorOffAndASecondTapCatchesItForCoins() throws Exception {
		toHome();
		int coins = VillageObjects.stat(3);
		// The visitor's own deadline, brought forward.
		RunningGame.set("IceAgeCanvas", "nextVisitTime", new Long(0));
		assertTrue(RunningGame.waitFor("currentState", 14, 5000));
		scareAndCatchTheVisitor();
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "visitorCaught"));
		// Level 2 pays 180 coins (VillageSave.computeRewardAmount).
		assertTrue(RunningGame.waitFor("currentState", 0, 10000));
		assertTrue(waitForStat(3, coins + 180, 5000));
		// A later visit plays the visitor's walk once (/7 sprite 135), and it stands there while
		// the walk plays: caught again, it pays again.
		RunningGame.set("IceAgeCanvas", "nextVisitTime", new Long(0));
		assertTrue(RunningGame.waitFor("currentState", 14, 5000));
		assertEquals(Boolean.FALSE, RunningGame.get("IceAgeCanvas", "firstVisit"));
		scareAndCatchTheVisitor();
		assertTrue(RunningGame.waitFor("currentState", 0, 10000));
		assertTrue(waitForStat(3, coins + 360, 5000));
	}

	/** Screen point of a snow pile: its frame (8 x 8) is drawn and hit at its map position. */
	private static int[] snowPoint(Object snow) throws Exception {
		return new int[] {VillageObjects.intField(snow, "posX") - RunningGame.intOf("offsetX") + 2, VillageObjects.intField(snow, "posY") - RunningGame.intOf("offsetY") + 2};
	}

	/**
	 * Snow piles not yet in their last state that no other object stands on: snow also falls on
	 * ground that a decoration leaves passable (physics bit 16), and a tap there picks the
	 * decoration (its frame, 8 x 8, from its position, covers the pile's point).
	 */
	private static List snowPiles() throws Exception {
		List all = VillageObjects.all();
		List piles = new java.util.ArrayList();
		for (int i = 0; i < all.size(); i++) {
			if (VillageObjects.intField(all.get(i), "kind") == 11 && VillageObjects.intField(all.get(i), "state") < 2) {
				int x = VillageObjects.intField(all.get(i), "posX") + 2;
				int y = VillageObjects.intField(all.get(i), "posY") + 2;
				boolean covered = false;
				for (int j = 0; j < all.size(); j++) {
					int ox = VillageObjects.intField(all.get(j), "posX");
					int oy = VillageObjects.intField(all.get(j), "posY");
					covered |= VillageObjects.intField(all.get(j), "kind") != 11 && x >= ox && x < ox + 8 && y >= oy && y < oy + 8;
				}
				if (!covered) {
					piles.add(all.get(i));
				}
			}
		}
		return piles;
	}

	/** A snow pile not yet in its last state, in the screen's open middle, or null. */
	private static Object snowOnScreen() throws Exception {
		List piles = snowPiles();
		for (int i = 0; i < piles.size(); i++) {
			int[] at = snowPoint(piles.get(i));
			if (at[0] > 20 && at[0] < 460 && at[1] > 60 && at[1] < 300) {
				return piles.get(i);
			}
		}
		return null;
	}

	@Test
	public void c_aTapOnASnowPileClearsItAStepAndPaysACoin() throws Exception {
		toHome();
		// Snow falls where it finds room, on screen or not: the view is dragged to bring each pile in
		// turn to the screen's middle (one at the map's edge stays at the edge), and the snow's deadline
		// is brought forward for another pile when none comes.
		Object snow = null;
		for (int n = 0; n < 20 && (snow = snowOnScreen()) == null; n++) {
			List piles = snowPiles();
			if (n >= 2 * piles.size()) {
				RunningGame.set("IceAgeCanvas", "nextSnowTime", new Long(0));
				RunningGame.waitFor("snowCount", RunningGame.intOf("snowCount") + 1, 3000);
				continue;
			}
			VillageObjects.dragTowardTheMiddle(snowPoint(piles.get(n % piles.size())));
		}
		assertNotNull(snow);
		int state = VillageObjects.intField(snow, "state");
		int coins = VillageObjects.stat(3);
		int[] at = snowPoint(snow);
		RunningGame.tap(at[0], at[1]);
		// Before its last state a tap moves the pile on a state and drops one coin, which flies to
		// the counter.
		assertTrue(waitForObjectState(snow, state + 1, 3000));
		assertTrue(waitForStat(3, coins + 1, 5000));
	}

	@Test
	public void d_theCatalogueRefusesABoostThePlayerCannotPay() throws Exception {
		toHome();
		// The catalogue's tab 5 lists the boosts (/8 array 17): the dearest (its fourth cell, 10
		// cash) is more than the player holds, so fire shows the game's cash dialog and takes nothing.
		int cash = VillageObjects.stat(2);
		assertTrue(cash < 10);
		VillageObjects.buy(5, 3);
		assertEquals(Boolean.TRUE, mode("isModeActive"));
		assertEquals(new Integer(249), mode("modeAction"));
		RunningGame.press(Canvas.KEY_NUM5);
		RunningGame.press(-7);
		toHome();
		assertEquals(cash, VillageObjects.stat(2));
		assertEquals(0, plain("boostItem"));
	}

	/** Taps the screen point of the tile and presses fire, as the player picks what stands there. */
	private static void tapTileAndFire(Object o) throws Exception {
		int[] at = onScreen(o, 1, 1);
		RunningGame.tap(at[0], at[1]);
		RunningGame.press(Canvas.KEY_NUM5);
	}

	private static int missionStatus(int id) throws Exception {
		return ((Integer) RunningGame.call("MissionController", "getMissionStatus", new Class[] {int.class}, new Object[] {new Integer(id)})).intValue();
	}

	private static boolean waitForSub(boolean open, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Boolean.valueOf(open).equals(RunningGame.get("GameScreen", "subActive")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return Boolean.valueOf(open).equals(RunningGame.get("GameScreen", "subActive"));
	}

	private static boolean waitForObjectState(Object o, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (VillageObjects.intField(o, "state") != value && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return VillageObjects.intField(o, "state") == value;
	}

	/** A level's unlock screen, when one is open, is closed with fire. */
	private static void closeUnlockScreen() throws Exception {
		while (Boolean.TRUE.equals(RunningGame.get("GameScreen", "subActive"))) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
	}

	/**
	 * Picks the object and collects from it; an unlock screen or a task panel that opens meanwhile
	 * is closed first.
	 */
	private static void collect(Object o, int next) throws Exception {
		for (int i = 0; i < 3 && VillageObjects.intField(o, "state") != next; i++) {
			closeUnlockScreen();
			toHome();
			tapTileAndFire(o);
			waitForObjectState(o, next, 1400);
		}
		assertEquals(next, VillageObjects.intField(o, "state"));
	}

	/**
	 * The map's animal is harvested: its growth, unless it has grown already, ends at once (its
	 * start time, the program's own deadline, goes 10 min back), and two taps collect the coins
	 * and the experience.
	 */
	private static void harvestAnimal() throws Exception {
		Object animal = VillageObjects.withTemplate(2000).get(0);
		if (VillageObjects.intField(animal, "state") != 2) {
			assertTrue(waitForObjectState(animal, 1, 3000));
			Field f = RunningGame.type("VillageObject").getDeclaredField("timer");
			f.setAccessible(true);
			f.setLong(animal, f.getLong(animal) - 600000L);
		}
		assertTrue(waitForObjectState(animal, 2, 3000));
		collect(animal, 3);
		collect(animal, 1);
	}

	private static boolean loaded(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (Boolean.TRUE.equals(RunningGame.get("IceAgeCanvas", "loading")) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return Boolean.FALSE.equals(RunningGame.get("IceAgeCanvas", "loading"));
	}

	private static Object mode(String field) throws Exception {
		return RunningGame.get("GameScreen", field);
	}

	@Test
	public void e_theToolsMenuOpensTheNeighboursMapOnceLevel6AndItsTaskAreReachedAndBackLoadsTheVillage() throws Exception {
		toHome();
		// Level 6 by harvesting the animal (225 experience each; 2000 reach level 6); a new level's
		// unlock screen is closed with fire.
		while (VillageObjects.stat(0) < 6) {
			harvestAnimal();
		}
		waitForSub(true, 1000);
		closeUnlockScreen();
		// Task 40001 (level 6) is offered the next time the village's view comes back: the
		// catalogue is opened from the tools menu and left with back, and the task's panel opens.
		VillageObjects.openAndLeaveTheCatalogue();
		assertTrue(RunningGame.waitFor("currentState", 12, 3000));
		assertEquals(0, missionStatus(40001));
		// Fire accepts it (1, then 2: under way); back closes its panel.
		RunningGame.press(Canvas.KEY_NUM5);
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(2, missionStatus(40001));
		RunningGame.press(-7);
		assertTrue(RunningGame.waitFor("currentState", 0, 3000));
		List objects = keptObjects();
		// The tools menu's fourth item (38) loads the neighbours' map (state 8), which opens on its
		// strip of villages.
		RunningGame.press('p');
		assertTrue(RunningGame.waitFor("toolsMenuState", 3, 3000));
		for (int i = 0; i < 3; i++) {
			RunningGame.press(Canvas.KEY_NUM8);
		}
		assertEquals(38, ((int[]) RunningGame.get("IceAgeCanvas", "items"))[RunningGame.intOf("selectedIndex")]);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitForState(8, 5000));
		assertTrue(loaded(20000));
		assertEquals(0, RunningGame.intOf("currentState"));
		// '#' asks to send every neighbour a gift; right moves to yes, 5 sends: without the bonus
		// there is no neighbour to send to, and the map says so.
		RunningGame.press(Canvas.KEY_POUND);
		assertEquals(new Integer(3447), mode("modeAction"));
		RunningGame.press(-4);
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(new Integer(16433), mode("modeAction"));
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(Boolean.FALSE, mode("isModeActive"));
		// '0' invites friends: no request waits at the social server, so the invitation text shows.
		RunningGame.press(Canvas.KEY_NUM0);
		assertEquals(new Integer(3409), mode("modeAction"));
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(Boolean.FALSE, mode("isModeActive"));
		// Back leaves the map for the player's own village, loaded anew with its objects.
		RunningGame.press(-7);
		assertTrue(RunningGame.waitForState(7, 5000));
		assertTrue(loaded(30000));
		toHome();
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "baseLevel"));
		assertEquals(objects, keptObjects());
	}

	/**
	 * The village's objects that its save keeps, by template id, with their tile where they stand
	 * still (the visitors, templates 7000 and on, walk): the snow piles and the drops (templates
	 * 15001 and on) are not among them.
	 */
	private static List keptObjects() throws Exception {
		List all = VillageObjects.all();
		List ids = new java.util.ArrayList();
		for (int i = 0; i < all.size(); i++) {
			Object o = all.get(i);
			int id = VillageObjects.intField(o, "templateId");
			if (VillageObjects.intField(o, "kind") != 11 && id < 15001) {
				ids.add(id < 7000 ? id + " at " + VillageObjects.intField(o, "tileX") + "," + VillageObjects.intField(o, "tileY") : String.valueOf(id));
			}
		}
		return ids;
	}

	/**
	 * Plays the round: each flying fish of the kind to strike is struck with the digit key shown on
	 * it, until the given number are caught. The round's clock (its own deadline) is moved on to the
	 * first wave, and after the catches to its last second; the round ends once the fish in the air
	 * are gone.
	 */
	private static void playRound(int catches) throws Exception {
		// The intro: fire starts play once the line is cast.
		long end = System.currentTimeMillis() + 10000;
		while (RunningGame.intOf("gameState") == 2 && System.currentTimeMillis() < end) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		assertEquals(3, RunningGame.intOf("gameState"));
		// The clock is moved on to the first wave's start.
		RunningGame.set("IceAgeCanvas", "elapsedMs", new Integer(((int[][]) RunningGame.get("IceAgeCanvas", "fishWaves"))[0][0]));
		end = System.currentTimeMillis() + 20000;
		while (plain("catchCount") < catches && System.currentTimeMillis() < end) {
			int[][] waves = (int[][]) RunningGame.get("IceAgeCanvas", "fishWaves");
			for (int i = 0; i < waves.length; i++) {
				if (waves[i][2] == 1 && waves[i][1] == 1) {
					// Game keys 7..15 are the digits 1..9.
					RunningGame.press(Canvas.KEY_NUM0 + waves[i][8] - 6);
					break;
				}
			}
			Thread.sleep(20);
		}
		assertEquals(catches, plain("catchCount"));
		RunningGame.set("IceAgeCanvas", "elapsedMs", new Integer(39500));
		assertTrue(RunningGame.waitFor("gameState", 5, 15000));
	}

	@Test
	public void f_aSecondSpecialBuildingStartsTheFishingGameWhoseFreeRoundScoresTheComboBonus() throws Exception {
		short[][] items = (short[][]) RunningGame.get("IceAgeCanvas", "itemTable");
		int count = VillageObjects.withTemplate(items[89][0]).size();
		// The first special building bought is placed in the village (sub-state 3) and 5 drops it.
		VillageObjects.buyTheFirstBuilding();
		assertTrue(VillageObjects.waitForSubState(3, 5000));
		assertEquals(count + 1, VillageObjects.withTemplate(items[89][0]).size());
		RunningGame.press(Canvas.KEY_NUM5);
		toHome();
		// The second one is not built: the fishing game (state 11) loads instead and opens on its
		// setup list.
		VillageObjects.buyTheFirstBuilding();
		assertTrue(RunningGame.waitForState(11, 5000));
		assertTrue(loaded(20000));
		assertTrue(RunningGame.waitFor("gameState", 1, 10000));
		// The setup lists the paid round, then the free one: 6 moves on, fire picks.
		RunningGame.press(Canvas.KEY_NUM6);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitFor("gameState", 2, 3000));
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "freeRound"));
		playRound(3);
		// Three catches in a row score the combo rows 0, 1 and 2 (/8 array 20): 0 + 10 + 20.
		assertEquals(30, RunningGame.intOf("comboScore"));
		assertEquals(3 * 100 + 30, plain("resultScore"));
	}

	@Test
	public void g_aPaidRetryCostsFiveCashAndTheRewardStripPaysItsSlot() throws Exception {
		// The result menu's one entry (16) retries: five cash at rank 1 (the harvests dropped cash).
		int cash = VillageObjects.stat(2);
		assertTrue(cash >= 5);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitFor("gameState", 2, 3000));
		assertEquals(cash - 5, VillageObjects.stat(2));
		assertEquals(Boolean.FALSE, RunningGame.get("IceAgeCanvas", "freeRound"));
		int coins = VillageObjects.stat(3);
		cash = VillageObjects.stat(2);
		playRound(1);
		// The strip stops on the slot rollReward drew (/8 array 3) and pays it: slots 0..2 and 6
		// coins from the level's row of /8 array 14 (columns 1..3, slot 6 column 3 x 3), 3..5 cash
		// 1, 10 or 100.
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(RunningGame.get("IceAgeCanvas", "rewardShown")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The payout ends in the frame that shows it (an animal on offer is set after rewardShown):
		// the next frame's start is awaited.
		RunningGame.waitFrames(1);
		int slot = RunningGame.intOf("scrollTarget");
		if (Boolean.TRUE.equals(RunningGame.get("IceAgeCanvas", "showAnimalReward"))) {
			// Slot 6 with an animal on offer gives the animal (to the held items) and shows its card,
			// which back closes.
			assertEquals(6, slot);
			int[][] held = (int[][]) RunningGame.get("IceAgeCanvas", "dataRows");
			boolean found = false;
			for (int i = 0; i < held.length; i++) {
				found |= held[i][0] == RunningGame.intOf("shownAnimalId") && held[i][1] > 0;
			}
			assertTrue(found);
			assertEquals(coins, VillageObjects.stat(3));
			end = System.currentTimeMillis() + 3000;
			while (RunningGame.intOf("countdown") > 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			RunningGame.press(-7);
			assertEquals(Boolean.FALSE, RunningGame.get("IceAgeCanvas", "showAnimalReward"));
		} else {
			int[] row = ((int[][]) RunningGame.get("IceAgeCanvas", "levelTable"))[VillageObjects.stat(0) - 1];
			int[] paid = {row[1], row[2], row[3], 1, 10, 100, row[3] * 3};
			if (slot < 3 || slot == 6) {
				assertTrue(waitForStat(3, coins + paid[slot], 3000));
			} else {
				assertTrue(waitForStat(2, cash + paid[slot], 3000));
			}
		}
		// Back on the result leaves the game: the village is loaded again (state 9) and goes on as
		// before, with its stats (none lost), and its frames run without an exception (GameController.logError
		// prints each one; the task panel's sprites are made again from the reloaded sprite): the
		// visitor, its deadline brought forward, comes.
		coins = VillageObjects.stat(3);
		cash = VillageObjects.stat(2);
		List objects = keptObjects();
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		System.setErr(System.out);
		try {
			for (int i = 0; i < 3 && !RunningGame.waitForState(9, 1000); i++) {
				RunningGame.press(-7);
			}
			assertTrue(RunningGame.waitForState(9, 5000));
			assertTrue(loaded(30000));
			toHome();
			// Every object that the village's save keeps is back.
			assertEquals(objects, keptObjects());
			int frame = ((Integer) RunningGame.get("Platform", "frameCounter")).intValue();
			RunningGame.set("IceAgeCanvas", "nextVisitTime", new Long(0));
			assertTrue(RunningGame.waitFor("currentState", 14, 5000));
			assertTrue(((Integer) RunningGame.get("Platform", "frameCounter")).intValue() > frame);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// A task that the rounds completed may pay on top.
		assertTrue(VillageObjects.stat(3) >= coins && VillageObjects.stat(2) >= cash);
		assertEquals(-1, log.toString().indexOf("Exception error"));
		assertEquals(-1, log.toString().indexOf("NullPointerException"));
	}

	/*
	 * The boost is bought last: the cash it costs would be missing from the paid retry (g), and
	 * the harvest that brings it from the level 6 that the neighbours' map (e) and the strip (g) read.
	 */
	@Test
	public void h_aBoughtBoostOpensTheSweepWithKey0AndADragCapturesTheReadyBuilding() throws Exception {
		toHome();
		// A harvest drops a cash (its experience, which may bring a level, lands after it); the
		// first boost (tab 5's first cell: 1 cash, one boost) is bought with it.
		int experience = VillageObjects.stat(1);
		harvestAnimal();
		long end = System.currentTimeMillis() + 5000;
		while (VillageObjects.stat(1) == experience && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		RunningGame.waitFrames(5);
		closeUnlockScreen();
		toHome();
		int cash = VillageObjects.stat(2);
		assertTrue(cash >= 1);
		VillageObjects.buy(5, 0);
		assertTrue(waitForStat(2, cash - 1, 3000));
		assertEquals(1, plain("boostItem"));
		RunningGame.press(-7);
		toHome();
		Object building = VillageObjects.readyBuilding();
		// The view is moved off the map's origin, and glides on until it rests: the building is
		// drawn at its map position less the view's.
		RunningGame.drag(100, 60, 300, 300);
		RunningGame.drag(300, 300, 268, 236);
		int viewX;
		int viewY;
		do {
			viewX = RunningGame.intOf("offsetX");
			viewY = RunningGame.intOf("offsetY");
			RunningGame.waitFrames(3);
		} while (viewX != RunningGame.intOf("offsetX") || viewY != RunningGame.intOf("offsetY"));
		assertTrue(viewX > 0 && viewY > 0);
		// Key 0 takes the boost and opens the sweep (village state 18); a drag across the building
		// captures its yield (5 coins) within the sweep's 10 s.
		RunningGame.press(Canvas.KEY_NUM0);
		assertTrue(RunningGame.waitFor("currentState", 18, 3000));
		assertEquals(0, plain("boostItem"));
		assertTrue(RunningGame.waitFor("miniState", 3, 3000));
		int coins = VillageObjects.stat(3);
		int x = VillageObjects.intField(building, "posX") - viewX;
		int y = VillageObjects.intField(building, "posY") + 2 - viewY;
		RunningGame.drag(x - 60, y, x + 60, y);
		assertTrue(RunningGame.waitFor("miniScore", 5, 3000));
		// With the pointer left of the catch area, a held left scrolls the view to the left.
		RunningGame.tap(10, 180);
		RunningGame.hold(-3, 5);
		assertTrue(RunningGame.intOf("offsetX") < viewX);
		// The sweep ends by itself after its 10 s; the capture's coins fly to the counter then (a
		// task that counts the building's collection may pay on top).
		assertTrue(RunningGame.waitFor("currentState", 0, 40000));
		long end2 = System.currentTimeMillis() + 5000;
		while (VillageObjects.stat(3) < coins + 5 && System.currentTimeMillis() < end2) {
			Thread.sleep(20);
		}
		assertTrue(VillageObjects.stat(3) >= coins + 5);
		// With no boost left, key 0 opens nothing.
		RunningGame.press(Canvas.KEY_NUM0);
		RunningGame.waitFrames(5);
		assertEquals(0, RunningGame.intOf("currentState"));
	}
}
