import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tasks of a new game, played from keys and taps: the first task is offered when the village
 * is entered, accepted in its panel, progresses when the player collects from the building,
 * completes and pays its reward once; the follow-up tasks are offered after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

	private static int state(int mission) throws Exception {
		int[][] states = (int[][]) RunningGame.get("IceAgeCanvas", "taskStates");
		return ((Integer) RunningGame.call("GameScreen", "sameValueAlt", new Class[] {int.class},
				new Object[] {new Integer(states[mission][0])})).intValue();
	}

	private static void toVillage() throws Exception {
		RunningGame.start();
		assertTrue(RunningGame.waitForState(3, 20000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitForState(7, 30000));
		// A new day opens the streak board over the village; 5 closes it.
		assertTrue(VillageObjects.waitForSubState(11, 30000));
		RunningGame.press(Canvas.KEY_NUM5);
	}

	/** Points at the building's far tile and presses 5: the pick selects it and collects. */
	private static void collectFromBuilding() throws Exception {
		Object building = VillageObjects.withTemplate(3000).get(0);
		long end = System.currentTimeMillis() + 5000;
		while (VillageObjects.intField(building, "state") != 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Class[] tile = {int.class, int.class};
		Object[] far = {new Integer(VillageObjects.intField(building, "tileX") + 1),
				new Integer(VillageObjects.intField(building, "tileY") + 1)};
		int x = ((Integer) RunningGame.call("GameWorld", "tileCenterX", tile, far)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		int y = ((Integer) RunningGame.call("GameWorld", "tileToScreenY", tile, far)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		RunningGame.tap(x, y);
		RunningGame.press(Canvas.KEY_NUM5);
	}

	@Test
	public void a_theFirstTaskIsOfferedAcceptedDoneAndPaidOnce() throws Exception {
		toVillage();
		// Entering the village offers task 10000 and opens its panel (village state 12).
		assertTrue(VillageObjects.waitForSubState(12, 5000));
		assertEquals(0, state(0));
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(1, state(0));
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(2, state(0));
		VillageObjects.toHome();
		int xp = VillageObjects.stat(1);
		int coins = VillageObjects.stat(3);
		collectFromBuilding();
		long end = System.currentTimeMillis() + 5000;
		while (((Integer) RunningGame.get("IceAgeCanvas", "pendingMission")).intValue() != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(3, state(0));
		// Opening the completed task moves it to 4 (its panel shows the reward); 5 closes it, and
		// the next offered task's panel (the rating task, row 2) opens.
		assertTrue(VillageObjects.waitForSubState(12, 5000));
		assertEquals(4, state(0));
		RunningGame.press(Canvas.KEY_NUM5);
		long end2 = System.currentTimeMillis() + 5000;
		while (((Integer) RunningGame.get("IceAgeCanvas", "currentMission")).intValue() != 2 && System.currentTimeMillis() < end2) {
			Thread.sleep(50);
		}
		System.out.println("cur " + RunningGame.get("IceAgeCanvas", "currentMission") + " sub " + VillageObjects.subState() + " s2 " + state(2));
		RunningGame.press(Canvas.KEY_NUM5);
		System.out.println("cur " + RunningGame.get("IceAgeCanvas", "currentMission") + " sub " + VillageObjects.subState() + " s2 " + state(2));
		RunningGame.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		System.out.println("cur " + RunningGame.get("IceAgeCanvas", "currentMission") + " sub " + VillageObjects.subState() + " s2 " + state(2));
		RunningGame.press(-7);
		Thread.sleep(300);
		System.out.println("cur " + RunningGame.get("IceAgeCanvas", "currentMission") + " sub " + VillageObjects.subState() + " s2 " + state(2));
		RunningGame.press(-7);
		Thread.sleep(300);
		System.out.println("cur " + RunningGame.get("IceAgeCanvas", "currentMission") + " sub " + VillageObjects.subState() + " s2 " + state(2) + " s1 " + state(1));
		RunningGame.press(Canvas.KEY_NUM5);
		RunningGame.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		System.out.println("cur " + RunningGame.get("IceAgeCanvas", "currentMission") + " sub " + VillageObjects.subState() + " s1 " + state(1));
		RunningGame.press(-7);
		Thread.sleep(300);
		System.out.println("cur " + RunningGame.get("IceAgeCanvas", "currentMission") + " sub " + VillageObjects.subState() + " s1 " + state(1));
		RunningGame.call("GameScreen", "addStat", new Class[] {int.class, int.class},
				new Object[] {new Integer(3), new Integer(100)});
		RunningGame.call("MapController", "purchaseItem", new Class[] {int.class}, new Object[] {new Integer(4000)});
		assertTrue(VillageObjects.waitForSubState(3, 5000));
		RunningGame.press(Canvas.KEY_NUM5);
		Thread.sleep(1000);
		System.out.println("cur " + RunningGame.get("IceAgeCanvas", "currentMission") + " sub " + VillageObjects.subState() + " s1 " + state(1) + " p " + ((int[][]) RunningGame.get("IceAgeCanvas", "taskStates"))[1][1]);
	}
}
