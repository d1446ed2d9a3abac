import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs that follow the start, in the order a player reaches them: answering the sound
 * question loads the village, the village saves to the record store, and the fishing game is
 * entered from it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {

	private static void toVillage() throws Exception {
		RunningGame.start();
		int state = ((Integer) RunningGame.get("IceAgeCanvas", "state")).intValue();
		if (state != 7 && state != 8) {
			assertTrue(RunningGame.waitForState(3, 20000));
		}
		if (((Integer) RunningGame.get("IceAgeCanvas", "state")).intValue() == 3) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		assertTrue(RunningGame.waitForState(7, 30000));
		assertTrue(waitForVillageRunning(30000));
	}

	private static boolean waitForVillageRunning(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (((Integer) RunningGame.get("IceAgeCanvas", "currentState")).intValue() == 0) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void a_soundQuestionAnsweredLoadsTheVillageWithSoundOnAndFramesRun() throws Exception {
		toVillage();
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "soundEnabled"));
		int frame = ((Integer) RunningGame.get("Platform", "frameCounter")).intValue();
		Thread.sleep(500);
		assertTrue(((Integer) RunningGame.get("Platform", "frameCounter")).intValue() > frame + 3);
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "currentState"));
	}

	@Test
	public void b_changedOptionsAreSavedToTheRecordStoreByTheVillageLoop() throws Exception {
		toVillage();
		Class[] types = {String.class, String.class};
		assertNotNull(RunningGame.call("Platform", "loadRecord", types, new Object[] {"RMSHeader", ""}));
		// An options change marks record f1 dirty; the village loop writes the dirty records.
		RunningGame.call("VillageSave", "setFlag", new Class[] {int.class}, new Object[] {new Integer(2)});
		Thread.sleep(1000);
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "saveFlags"));
		assertNotNull(RunningGame.call("Platform", "loadRecord", types, new Object[] {"iceagevillagef1", "Pursuit"}));
	}

	@Test
	public void c_fishingGameLoadsToItsSetupAndTheFreeRoundStartsPlay() throws Exception {
		toVillage();
		RunningGame.call("IceAgeCanvas", "setState", new Class[] {int.class, boolean.class, boolean.class},
				new Object[] {new Integer(8), Boolean.TRUE, Boolean.TRUE});
		assertTrue(RunningGame.waitForState(8, 5000));
		assertTrue(waitForFishingState(1, 30000));
		// The setup list offers the paid round, then the free one: 6 moves the cursor on, 5 picks.
		RunningGame.press(Canvas.KEY_NUM6);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForFishingState(2, 5000));
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "freeRound"));
	}

	private static boolean waitForFishingState(int gameState, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (((Integer) RunningGame.get("IceAgeCanvas", "gameState")).intValue() == gameState) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
