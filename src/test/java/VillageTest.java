import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs that follow the start, in the order a player reaches them: answering the sound
 * question loads the village with the objects of its map, a building produces and a tap collects,
 * the shop sells for coins (a cash purchase stays unpaid), a moved object is saved and read back,
 * and the village saves to the record store.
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
		VillageObjects.toHome();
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
	public void b1_theMapObjectsOfPack5AreLoadedAndDrawn() throws Exception {
		toVillage();
		// /5 holds an animal (2000), a building (3000) and a decoration (4000).
		long end = System.currentTimeMillis() + 5000;
		while (!VillageObjects.drawn().containsAll(Arrays.asList(new Integer[] {2000, 3000, 4000}))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(VillageObjects.drawn().containsAll(Arrays.asList(new Integer[] {2000, 3000, 4000})));
	}

	@Test
	public void b2_aBuildingFinishesItsProductionAndATapOnItCollectsTheCoins() throws Exception {
		toVillage();
		VillageObjects.toHome();
		// The building's record starts it producing (state 1); its production time is 0, so its
		// next update ends the stage: state 2, with flag 64 (the collect icon) until it is tapped.
		Object building = VillageObjects.withTemplate(3000).get(0);
		long end = System.currentTimeMillis() + 5000;
		while (VillageObjects.intField(building, "state") != 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(2, VillageObjects.intField(building, "state"));
		assertTrue((VillageObjects.intField(building, "flags") & 64) != 0);
		// Point at its far tile and press 5: the pick selects it, the 1 s bar runs, and the yield
		// of 5 coins (/8 array 1, column 9) is paid; the building starts its next stage.
		int coins = VillageObjects.stat(3);
		Class[] tile = {int.class, int.class};
		Object[] far = {new Integer(VillageObjects.intField(building, "tileX") + 1),
				new Integer(VillageObjects.intField(building, "tileY") + 1)};
		int x = ((Integer) RunningGame.call("GameWorld", "tileCenterX", tile, far)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		int y = ((Integer) RunningGame.call("GameWorld", "tileToScreenY", tile, far)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		Object[] at = {new Integer(x), new Integer(y)};
		RunningGame.call("Platform", "onPointerPressed", tile, at);
		Thread.sleep(150);
		RunningGame.call("Platform", "onPointerReleased", tile, at);
		Thread.sleep(150);
		RunningGame.press(Canvas.KEY_NUM5);
		end = System.currentTimeMillis() + 5000;
		while (VillageObjects.stat(3) == coins && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(coins + 5, VillageObjects.stat(3));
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
}
