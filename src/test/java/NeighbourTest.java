import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The neighbours' map (top-level state 8) and the fishing game (state 11), entered from the
 * village and left back to it: on the map the gifts and the invitation answer as they do without
 * the social server, and back loads the player's own village; a second special building bought
 * in the shop starts the fishing game, whose back key returns to the village.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NeighbourTest {

	private static final int BACK = -7;

	private static void toVillage() throws Exception {
		RunningGame.start();
		if (((Integer) RunningGame.get("IceAgeCanvas", "state")).intValue() != 7 && RunningGame.waitForState(3, 20000)) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		assertTrue(RunningGame.waitForState(7, 30000));
		assertTrue(loaded(30000));
		VillageObjects.toHome();
	}

	private static boolean loaded(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!((Boolean) RunningGame.get("IceAgeCanvas", "loading")).booleanValue()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static Object mode(String field) throws Exception {
		return RunningGame.get("GameScreen", field);
	}

	@Test
	public void a_theMapAnswersGiftsAndInvitationOfflineAndBackLoadsTheOwnVillage() throws Exception {
		toVillage();
		int objects = VillageObjects.all().size();
		// The tools menu's map entry: the map loads over the village and opens on its strip.
		RunningGame.call("IceAgeCanvas", "setState", new Class[] {int.class, boolean.class, boolean.class},
				new Object[] {new Integer(8), Boolean.TRUE, Boolean.FALSE});
		assertTrue(loaded(20000));
		assertEquals(new Integer(8), RunningGame.get("IceAgeCanvas", "state"));
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "currentState"));
		// '#' asks to send every neighbour a gift; right moves to yes, 5 sends: with no event
		// neighbour due, the map says that there is nothing to send.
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
		RunningGame.press(BACK);
		assertTrue(RunningGame.waitForState(7, 5000));
		assertTrue(loaded(30000));
		VillageObjects.toHome();
		assertEquals(new Integer(0), RunningGame.get("IceAgeCanvas", "baseLevel"));
		assertEquals(objects, VillageObjects.all().size());
	}

	@Test
	public void b_aSecondSpecialBuildingBoughtStartsTheFishingGameAndBackReturnsToTheVillage() throws Exception {
		toVillage();
		short[][] items = (short[][]) RunningGame.get("IceAgeCanvas", "itemTable");
		Integer special = new Integer(items[89][0]);
		Class[] types = {int.class};
		// The first one bought is placed in the village (sub-state 3) and 5 drops it.
		RunningGame.call("MapController", "purchaseItem", types, new Object[] {special});
		assertTrue(VillageObjects.waitForSubState(3, 5000));
		RunningGame.press(Canvas.KEY_NUM5);
		VillageObjects.toHome();
		// The second one is not built: the fishing game loads instead and opens on its setup list.
		RunningGame.call("MapController", "purchaseItem", types, new Object[] {special});
		assertEquals(new Integer(11), RunningGame.get("IceAgeCanvas", "state"));
		assertTrue(loaded(20000));
		long end = System.currentTimeMillis() + 10000;
		while (((Integer) RunningGame.get("IceAgeCanvas", "gameState")).intValue() != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(new Integer(1), RunningGame.get("IceAgeCanvas", "gameState"));
		// Back on the setup list returns to the village, which is placed anew (state 9).
		RunningGame.press(BACK);
		assertTrue(RunningGame.waitForState(9, 5000));
		assertTrue(loaded(30000));
		assertTrue(VillageObjects.all().size() > 0);
	}
}
