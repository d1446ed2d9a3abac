import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village's events and the mini-games, from the player's keys and taps: the daily board pays
 * its score, the visitor is scared off and caught by taps, a snow pile pays when tapped, the sweep
 * captures on a drag, and the fishing game (entered from the tools menu) runs its rounds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

	private static int value(String field) throws Exception {
		return ((Integer) RunningGame.get("IceAgeCanvas", field)).intValue();
	}

	private static boolean waitFor(String field, int want, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (value(field) != want) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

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

	/** The new game's first start: the sound question, the village load, the streak board. */
	private static void start() throws Exception {
		RunningGame.start();
		assertTrue(RunningGame.waitForState(3, 20000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitForState(7, 30000));
		assertTrue(waitFor("currentState", 11, 30000));
	}

	/** Back on the village's plain view: 5 closes the streak board and the task panel. */
	private static void toHome() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (value("currentState") != 0 && System.currentTimeMillis() < end) {
			if (value("currentState") == 11 || value("currentState") == 12) {
				RunningGame.press(Canvas.KEY_NUM5);
			}
			Thread.sleep(100);
		}
		assertEquals(0, value("currentState"));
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

	private static int[] spriteAt(String field) throws Exception {
		Object s = RunningGame.get("IceAgeCanvas", field);
		return s == null ? null : new int[] {VillageObjects.intField(s, "x"), VillageObjects.intField(s, "y")};
	}

	@Test
	public void a_theDailyBoardPaysTheScoreOfTheLevelWhenConfirmed() throws Exception {
		start();
		// A new day opens the board on entry; fire pays /8 array 4's score for level 1, day 1.
		int coins = VillageObjects.stat(3);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForStat(3, coins + 10, 3000));
		toHome();
	}

	@Test
	public void b_aTapScaresTheVisitorOffAndASecondTapCatchesItForCoins() throws Exception {
		toHome();
		int coins = VillageObjects.stat(3);
		// The visitor's own deadline, brought forward.
		RunningGame.set("IceAgeCanvas", "nextVisitTime", new Long(0));
		assertTrue(waitFor("currentState", 14, 5000));
		assertTrue(waitFor("visitState", 3, 5000));
		long end = System.currentTimeMillis() + 5000;
		while (spriteAt("visitorAnim") == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		int[] at = spriteAt("visitorAnim");
		RunningGame.tap(at[0] + 2, at[1] + 2);
		assertTrue(waitFor("visitorPhase", 2, 3000));
		end = System.currentTimeMillis() + 5000;
		while (spriteAt("escapeAnim") == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		at = spriteAt("escapeAnim");
		RunningGame.tap(at[0] + 2, at[1] + 2);
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "visitorCaught"));
		// Level 1 pays 90 coins (VillageSave.computeRewardAmount).
		assertTrue(waitFor("currentState", 0, 10000));
		assertTrue(waitForStat(3, coins + 90, 5000));
	}
}
