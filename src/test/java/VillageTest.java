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
	public void b3_aDecorationBoughtWithCoinsIsPlacedAndPaidForWhenDropped() throws Exception {
		toVillage();
		VillageObjects.toHome();
		RunningGame.call("GameScreen", "addStat", new Class[] {int.class, int.class},
				new Object[] {new Integer(3), new Integer(100)});
		int coins = VillageObjects.stat(3);
		int count = VillageObjects.withTemplate(4000).size();
		RunningGame.call("MapController", "purchaseItem", new Class[] {int.class}, new Object[] {new Integer(4000)});
		// The bought decoration is placed on a free tile and moved (sub-state 3) until 5 drops it.
		assertTrue(VillageObjects.waitForSubState(3, 5000));
		assertEquals(count + 1, VillageObjects.withTemplate(4000).size());
		RunningGame.press(Canvas.KEY_NUM5);
		VillageObjects.toHome();
		assertEquals(coins - 10, VillageObjects.stat(3));
		assertEquals(null, RunningGame.get("IceAgeCanvas", "moveActor"));
	}

	@Test
	public void b4_theCashPurchaseEndsUnpaidAndGrantsNothing() throws Exception {
		toVillage();
		VillageObjects.toHome();
		int coins = VillageObjects.stat(3);
		int cash = VillageObjects.stat(5);
		RunningGame.call("IceAgeCanvas", "openShop", new Class[] {boolean.class, boolean.class},
				new Object[] {Boolean.FALSE, Boolean.FALSE});
		Thread.sleep(500);
		assertEquals(new Integer(13), RunningGame.get("IceAgeCanvas", "currentScreen"));
		// The shop buys the chosen tier once its scheduled action comes due (ShopMenu.saveRecord).
		RunningGame.set("IceAgeCanvas", "selectedTier", new Integer(0));
		RunningGame.set("IceAgeCanvas", "scheduledAction", new Integer(1));
		Thread.sleep(1000);
		assertEquals(new Integer(8), RunningGame.call("Platform", "getPurchaseState", new Class[0], new Object[0]));
		assertEquals(Boolean.FALSE, RunningGame.call("Platform", "hasPendingPurchase", new Class[0], new Object[0]));
		assertEquals(Boolean.FALSE, RunningGame.get("IceAgeCanvas", "purchaseCompleted"));
		assertEquals(coins, VillageObjects.stat(3));
		assertEquals(cash, VillageObjects.stat(5));
		// The shop tells the player of the failure; a key closes the message.
		assertEquals(Boolean.TRUE, RunningGame.call("GameScreen", "isModeShowing", new Class[0], new Object[0]));
		RunningGame.call("ShopMenu", "returnToMainMenu", new Class[0], new Object[0]);
		for (int i = 0; i < 10 && Boolean.TRUE.equals(RunningGame.call("GameScreen", "isModeShowing", new Class[0], new Object[0])); i++) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		assertEquals(Boolean.FALSE, RunningGame.call("GameScreen", "isModeShowing", new Class[0], new Object[0]));
		VillageObjects.toHome();
	}

	@Test
	public void b5_aMovedObjectIsSavedToF6AndReadBackWhenTheVillageLoadsAgain() throws Exception {
		toVillage();
		VillageObjects.toHome();
		Object decoration = VillageObjects.withTemplate(4000).get(0);
		// Move the decoration (GameController2's move API, sub-state 3) one tile on and drop it.
		RunningGame.call("GameController2", "selectActor", new Class[] {int.class, RunningGame.type("VillageObject")},
				new Object[] {new Integer(0), decoration});
		RunningGame.call("GameWorld", "changeState", new Class[] {int.class}, new Object[] {new Integer(3)});
		assertTrue(VillageObjects.waitForSubState(3, 5000));
		int x = VillageObjects.intField(decoration, "tileX");
		int y = VillageObjects.intField(decoration, "tileY") + 1;
		RunningGame.call("GameController2", "moveActorTo", new Class[] {int.class, int.class, boolean.class},
				new Object[] {new Integer(x), new Integer(y), Boolean.FALSE});
		assertEquals(y, VillageObjects.intField(decoration, "tileY"));
		RunningGame.press(Canvas.KEY_NUM5);
		VillageObjects.toHome();
		// The drop saves f6 in its own frame, still in sub-state 3, where an object in a move is
		// written at its start tile; the village's periodic save (flag 32) writes the new tile.
		RunningGame.call("VillageSave", "setFlag", new Class[] {int.class}, new Object[] {new Integer(32)});
		Thread.sleep(1000);
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "saveFlags"));
		assertNotNull(RunningGame.call("Platform", "loadRecord", new Class[] {String.class, String.class},
				new Object[] {"iceagevillagef6", "Pursuit"}));
		// Loading the village again rebuilds it from f6 instead of /5.
		RunningGame.call("IceAgeCanvas", "setState", new Class[] {int.class, boolean.class, boolean.class},
				new Object[] {new Integer(7), Boolean.TRUE, Boolean.TRUE});
		Thread.sleep(500);
		toVillage();
		VillageObjects.toHome();
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "isVillageLoad"));
		boolean found = false;
		for (int i = 0; i < VillageObjects.withTemplate(4000).size(); i++) {
			Object o = VillageObjects.withTemplate(4000).get(i);
			found |= VillageObjects.intField(o, "tileX") == x && VillageObjects.intField(o, "tileY") == y;
		}
		assertTrue(found);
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
