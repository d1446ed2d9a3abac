/*
 * Drives the game into the village and checks three things: sound ends up on and frames keep
 * advancing, the map objects 2000, 3000 and 4000 get drawn, and a flag set through VillageSave is
 * cleared by the village loop, after which its record loads. Every test starts with toVillage.
 * Tests run in name order, so b1 runs before b_.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village after the start: answering the sound question loads the village with the objects
 * of its map, and the village loop saves changed records to the record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {

	private static void toVillage() throws Exception {
		RunningGame.start();
		int state = ((Integer) RunningGame.get("IceAgeCanvas", "state")).intValue();
		// When the game already sits in state 7 or 8, as after an earlier test, the wait for state
		// 3 is skipped.
		if (state != 7 && state != 8) {
			assertTrue(RunningGame.waitForState(3, 20000));
		}
		// The state is read again because the wait above may have been skipped.
		if (((Integer) RunningGame.get("IceAgeCanvas", "state")).intValue() == 3) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		assertTrue(RunningGame.waitForState(7, 30000));
		if (Boolean.TRUE.equals(RunningGame.get("IceAgeCanvas", "tutorialRunning"))) {
			VillageObjects.playTheGuide();
		}
		VillageObjects.toHome();
	}

	@Test
	public void a_soundQuestionAnsweredLoadsTheVillageWithSoundOnAndFramesRun() throws Exception {
		toVillage();
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "soundEnabled"));
		int frame = RunningGame.frame();
		RunningGame.waitFrames(4);
		// Requires at least four new frames: starting at 10, the frame must reach 14.
		assertTrue(RunningGame.frame() > frame + 3);
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "currentState"));
	}

	@Test
	public void b1_theMapObjectsOfPack5AreLoadedAndDrawn() throws Exception {
		toVillage();
		// /5 holds an animal (2000), a building (3000) and a decoration (4000).
		long end = System.currentTimeMillis() + 5000;
		// Polls every 50 ms for up to 5 s, since the objects appear over later frames.
		while (!VillageObjects.drawn().containsAll(Arrays.asList(new Integer[] {2000, 3000, 4000}))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(VillageObjects.drawn().containsAll(Arrays.asList(new Integer[] {2000, 3000, 4000})));
	}

	@Test
	public void b_changedOptionsAreSavedToTheRecordStoreByTheVillageLoop() throws Exception {
		toVillage();
		Class[] types = {String.class, String.class};
		assertNotNull(RunningGame.call("Platform", "loadRecord", types, new Object[] {"RMSHeader", ""}));
		// An options change marks record f1 dirty; the village loop writes the dirty records.
		RunningGame.call("VillageSave", "setFlag", new Class[] {int.class}, new Object[] {new Integer(2)});
		long end = System.currentTimeMillis() + 5000;
		// Polls every 20 ms for up to 5 s until the village loop clears saveFlags to 0.
		while (!new Integer(0).equals(RunningGame.get("IceAgeCanvas", "saveFlags")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "saveFlags"));
		assertNotNull(RunningGame.call("Platform", "loadRecord", types, new Object[] {"iceagevillagef1", "Pursuit"}));
	}
}
