import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The guide and the tasks of a new game (/8 array 26), played from keys and taps: the guide runs
 * its stages to the name entry, on the way a visitor offers its task, which is taken in its panel,
 * done by adding a worker and pays its reward once; the visitors then offer the tasks that follow
 * it: the rating task's button opens the rating screen and back closes it, '#' lists the tasks in
 * hand and opens the one chosen, and the follow-up task is done by collecting from the building.
 * After the fishing game the village's own checks (the visitor's schedule) read the village's
 * state, not the round's.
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
	 * Taps the visitor where it stands (VillageObjects.tapWhereItStands: the view dragged after it
	 * while it walks off the screen) until its task's panel opens.
	 */
	private static void tapTheVisitor(int id, int row) throws Exception {
		Object visitor = VillageObjects.withTemplate(id).get(0);
		long end = System.currentTimeMillis() + 20000;
		while (!waitForPanel(row, 100) && System.currentTimeMillis() < end) {
			VillageObjects.tapWhereItStands(visitor);
		}
	}

	@Test
	public void a_theGuideOfANewGameRunsToItsEndAndItsTaskPaysOnce() throws Exception {
		// The guide's stages are played by keys and taps (VillageObjects.playTheGuide).
		VillageObjects.toVillage();
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "tutorialDone"));
		assertEquals(Boolean.FALSE, RunningGame.get("IceAgeCanvas", "tutorialRunning"));
		assertEquals("W", RunningGame.get("IceAgeCanvas", "playerName"));
		// The animal it bought stands beside the map's; the three workers it added joined the
		// animals (the first raised the level to 2), and 10001 (row 6, a third worker) is done
		// and paid its 20 experience once.
		assertEquals(2, VillageObjects.withTemplate(2000).size());
		assertEquals(new Integer(3), RunningGame.call("GameScreen", "getCount", new Class[] {int.class}, new Object[] {new Integer(2000)}));
		assertEquals(4, taskState(6));
		VillageObjects.toHome();
		assertEquals(2, VillageObjects.stat(0));
		assertEquals(21, VillageObjects.stat(1));
	}

	@Test
	public void b_theRatingTasksButtonOpensTheRatingScreenAndBackClosesIt() throws Exception {
		// The tasks that follow 10001 are offered: the visitor 7002 offers 20001 (row 8) of its
		// block; its panel opens on a tap.
		assertEquals(0, taskState(8));
		tapTheVisitor(7002, 8);
		// 5 opens the task; 5 again presses its objective's button, which takes the task and
		// opens the village rating (sub-state 16), which draws its ranks (/4 layout 63); back
		// closes it.
		RunningGame.press(Canvas.KEY_NUM5);
		assertEquals(1, taskState(8));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(16, 3000));
		assertEquals(2, taskState(8));
		assertTrue(RunningGame.framesRunWithoutException());
		RunningGame.press(BACK);
		assertTrue(VillageObjects.waitForSubState(0, 3000));
	}

	@Test
	public void c_theTaskListListsTheTasksOfferedAndInHandAndOpensTheOneChosen() throws Exception {
		VillageObjects.toHome();
		// '#' slides the task list in, drawn on its panel (/4 layout 8 element 26): one row for
		// each task offered or in hand (rows 7 and 8, the follow-up task and the rating task); 5
		// opens the panel of the first, where 5 opens the task and back takes it.
		RunningGame.press(Canvas.KEY_POUND);
		assertTrue(RunningGame.waitFor("taskMenuState", 3, 3000));
		assertTrue(RunningGame.waitFor("itemCount", 2, 1000));
		assertTrue(RunningGame.framesRunWithoutException());
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForPanel(7, 3000));
		RunningGame.press(Canvas.KEY_NUM5);
		RunningGame.press(BACK);
		assertTrue(VillageObjects.waitForSubState(0, 3000));
		assertEquals(2, taskState(7));
	}

	@Test
	public void d_theFollowUpTaskIsDoneByCollectingFromTheBuildingAndPaysOnce() throws Exception {
		VillageObjects.toHome();
		// 10002 asks for one collection from the building 3000: a tap on it when it is ready pays
		// its 5 coins and does the task (3), whose panel opens, showing it done (4) and its 30
		// experience and 20 coins paid; 5 closes the panel, and nothing is paid again.
		Object building = VillageObjects.readyBuilding();
		int xp = VillageObjects.stat(1);
		int coins = VillageObjects.stat(3);
		VillageObjects.bringIntoView(building);
		VillageObjects.tapOn(building);
		assertTrue(waitForPanel(7, 5000));
		assertEquals(4, taskState(7));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(0, 3000));
		// The coins fly to the counter; some frames later the sums still stand.
		long end = System.currentTimeMillis() + 5000;
		while ((VillageObjects.stat(1) < xp + 30 || VillageObjects.stat(3) < coins + 5 + 20) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		RunningGame.waitFrames(10);
		assertEquals(xp + 30, VillageObjects.stat(1));
		assertEquals(coins + 5 + 20, VillageObjects.stat(3));
	}

	@Test
	public void e_afterTheFishingGameTheVillageChecksItsOwnStateAgain() throws Exception {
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
