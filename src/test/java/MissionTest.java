import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tasks of a new game (/8 array 26), played from keys and taps: the first task is offered as
 * the village is entered, taken in its panel, done by tapping a visitor, and pays its reward once;
 * the tasks that follow it are offered then: the rating task's button opens the rating screen and
 * back closes it, and '#' lists the tasks in hand and opens the one chosen. After the fishing game
 * the village's own checks (the visitor's schedule) read the village's state, not the round's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

	private static final int BACK = -7;

	/** The state of the task of row `row` (MissionController.getMissionState; -1 not offered, 4 done). */
	private static int taskState(int row) throws Exception {
		return ((Integer) RunningGame.call("MissionController", "getMissionState", new Class[] {int.class},
				new Object[] {new Integer(row)})).intValue();
	}

	/** Waits until the village shows the panel (sub-state 12) of the task of row `row`. */
	private static boolean waitForPanel(int row, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (VillageObjects.subState() == 12 && RunningGame.intOf("currentMission") == row) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Taps a visitor of the map (the roamers 7000..7007) that stands on the screen now: a tap on
	 * its sprite (its blank frame spans 8 x 8 pixels from its position), tried until the first
	 * task counts it.
	 */
	private static void tapAVisitor() throws Exception {
		Object[] sprite = {new Integer(0)};
		long end = System.currentTimeMillis() + 10000;
		while (((int[][]) RunningGame.get("IceAgeCanvas", "taskStates"))[0][1] == 0 && System.currentTimeMillis() < end) {
			for (int id = 7000; id <= 7007; id++) {
				Object visitor = VillageObjects.withTemplate(id).get(0);
				int x = VillageObjects.intField(visitor, "posX") + 4
						- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, sprite)).intValue();
				int y = VillageObjects.intField(visitor, "posY") + 4
						- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, sprite)).intValue();
				if (x > 20 && x < 460 && y > 20 && y < 340) {
					RunningGame.tap(x, y);
					break;
				}
			}
		}
	}

	@Test
	public void a_theFirstTaskIsOfferedTakenDoneByTappingAVisitorAndPaysOnce() throws Exception {
		RunningGame.start();
		assertTrue(RunningGame.waitForState(3, 20000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitForState(7, 30000));
		// Entering the village (its state 0 begins) opens the streak board of the new day (5 closes
		// it), then offers the first task, 10001 (state 0), whose panel opens by itself.
		assertTrue(VillageObjects.waitForSubState(11, 30000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForPanel(0, 5000));
		assertEquals(0, taskState(0));
		// 5 opens it (1); back takes it (2) and closes the panel.
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(1, taskState(0));
		RunningGame.press(BACK);
		assertTrue(VillageObjects.waitForSubState(0, 3000));
		assertEquals(2, taskState(0));
		// Leaving the panel leaves no task current and the play as it was (not paused or muted
		// as the options menu does).
		assertEquals(new Integer(-1), RunningGame.get("IceAgeCanvas", "currentMission"));
		assertEquals(Boolean.FALSE, RunningGame.get("IceAgeCanvas", "missionPaused"));
		assertEquals(new Integer(100), RunningGame.get("IceAgeCanvas", "musicVolume"));
		// A tap on a visitor does it (3): the 20 experience of its reward are paid, and its panel
		// opens, which shows it done (4).
		int xp = VillageObjects.stat(1);
		tapAVisitor();
		assertTrue(waitForPanel(0, 5000));
		assertEquals(4, taskState(0));
		assertEquals(xp + 20, VillageObjects.stat(1));
		// 5 closes it; the tasks that follow it are offered, and the first of them opens its
		// panel (row 2, the rating task). The reward was paid once.
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForPanel(2, 5000));
		assertEquals(0, taskState(1));
		assertEquals(0, taskState(2));
		assertEquals(xp + 20, VillageObjects.stat(1));
	}

	@Test
	public void b_theRatingTasksButtonOpensTheRatingScreenAndBackClosesIt() throws Exception {
		assertTrue(waitForPanel(2, 5000));
		// 5 opens the task; 5 again presses its objective's button, which takes the task and
		// opens the village rating (sub-state 16); back closes it.
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(1, taskState(2));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(16, 3000));
		assertEquals(2, taskState(2));
		RunningGame.press(BACK);
		// The village is back, and the next task offered, the follow-up 10002, opens its panel.
		assertTrue(waitForPanel(1, 3000));
	}

	@Test
	public void c_theTaskListListsTheTasksInHandAndOpensTheOneChosen() throws Exception {
		VillageObjects.toHome();
		// '#' slides the task list in: one row for each task offered or in hand (rows 1 and 2,
		// the follow-up task and the rating task); 5 opens the panel of the first.
		RunningGame.press(Canvas.KEY_POUND);
		assertTrue(RunningGame.waitFor("taskMenuState", 3, 3000));
		assertTrue(RunningGame.waitFor("itemCount", 2, 1000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForPanel(1, 3000));
	}

	@Test
	public void d_afterTheFishingGameTheVillageChecksItsOwnStateAgain() throws Exception {
		VillageObjects.toHome();
		// The second special building bought starts the fishing game (state 11) on its setup list
		// (its round state 1); back there returns to the village, whose round state stays 1.
		VillageObjects.buyTheFirstBuilding();
		assertTrue(VillageObjects.waitForSubState(3, 5000));
		RunningGame.press(Canvas.KEY_NUM5);
		VillageObjects.toHome();
		VillageObjects.buyTheFirstBuilding();
		assertTrue(RunningGame.waitForState(11, 5000));
		long end = System.currentTimeMillis() + 30000;
		while (RunningGame.intOf("gameState") != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(1, RunningGame.intOf("gameState"));
		RunningGame.press(BACK);
		assertTrue(RunningGame.waitForState(9, 5000));
		VillageObjects.toHome();
		assertEquals(1, RunningGame.intOf("gameState"));
		// On its plain view the village schedules the next visitor (VillageSave.checkEventTimer
		// reads the village's state, not the round's).
		end = System.currentTimeMillis() + 3000;
		while (((Long) RunningGame.get("IceAgeCanvas", "nextVisitTime")).longValue() < 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(((Long) RunningGame.get("IceAgeCanvas", "nextVisitTime")).longValue() >= 0);
	}

}
