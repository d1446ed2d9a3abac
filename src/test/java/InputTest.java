import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's input reaching the village, as the canvas gets it: a letter key opens the tools
 * menu, the back key closes the screens, taps pick and act on map objects and menu entries, and
 * arrows and drags move the view.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InputTest {

	@Test
	public void a_theBackKeyClosesTheScreens() throws Exception {
		VillageObjects.enter();
		// The tools menu's first entry opens village state 2, which back leaves.
		VillageObjects.openAndLeaveTheCatalogue();
		assertTrue(RunningGame.waitFor("currentState", 0, 3000));
	}

	@Test
	public void b_theLetterPOpensTheToolsMenu() throws Exception {
		VillageObjects.enter();
		assertTrue(RunningGame.waitFor("toolsMenuState", 2, 3000));
		RunningGame.press('p');
		assertTrue(RunningGame.waitFor("toolsMenuState", 3, 3000));
		// 'p' again closes it.
		RunningGame.press('p');
		assertTrue(RunningGame.waitFor("toolsMenuState", 2, 3000));
	}

	@Test
	public void c_aPressOnAMapObjectPicksItAndItsReleaseActsOnIt() throws Exception {
		VillageObjects.enter();
		// The building of /5 ends its production (6 s) and waits to be collected (state 2).
		Object building = VillageObjects.readyBuilding();
		int coins = VillageObjects.stat(3);
		Class[] tile = {int.class, int.class};
		Object[] far = {new Integer(VillageObjects.intField(building, "tileX") + 1),
				new Integer(VillageObjects.intField(building, "tileY") + 1)};
		int x = ((Integer) RunningGame.call("GameWorld", "tileCenterX", tile, far)).intValue() - RunningGame.intOf("offsetX");
		int y = ((Integer) RunningGame.call("GameWorld", "tileToScreenY", tile, far)).intValue() - RunningGame.intOf("offsetY");
		Object[] at = {new Integer(x), new Integer(y)};
		// The press picks the building, the release pays its yield of 5 coins (/8 array 1, column 9).
		RunningGame.call("Platform", "onPointerPressed", tile, at);
		RunningGame.waitFrames(3);
		assertSame(building, RunningGame.get("IceAgeCanvas", "hoveredObject"));
		RunningGame.call("Platform", "onPointerReleased", tile, at);
		long end = System.currentTimeMillis() + 5000;
		while (VillageObjects.stat(3) == coins && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(coins + 5, VillageObjects.stat(3));
	}

	@Test
	public void d_arrowsAndADragMoveTheViewAndTheLayersFollow() throws Exception {
		VillageObjects.toVillage();
		// Right and down held: the camera goes to the far corner of the 512 x 512 map.
		Class[] key = {int.class};
		call("onKeyPressed", key, -4);
		call("onKeyPressed", key, -2);
		long end = System.currentTimeMillis() + 5000;
		while ((RunningGame.intOf("cameraX") != 32 || RunningGame.intOf("cameraY") != 152) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		call("onKeyReleased", key, -4);
		call("onKeyReleased", key, -2);
		assertTrue(RunningGame.waitFor("cameraX", 32, 2000));
		assertTrue(RunningGame.waitFor("cameraY", 152, 2000));
		assertTrue(offsetFollowsCamera(1000));
		// A drag to the right and down pulls the view back with the finger.
		RunningGame.drag(100, 100, 124, 140);
		assertTrue(RunningGame.intOf("cameraX") < 32 && RunningGame.intOf("cameraY") < 152);
		assertTrue(offsetFollowsCamera(2000));
	}

	/** Waits until the view offset is the camera's position, at most the given time. */
	private static boolean offsetFollowsCamera(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (RunningGame.intOf("offsetX") != RunningGame.intOf("cameraX") || RunningGame.intOf("offsetY") != RunningGame.intOf("cameraY")) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	private static void call(String method, Class[] types, int arg) throws Exception {
		RunningGame.call("Platform", method, types, new Object[] {new Integer(arg)});
	}

	@Test
	public void e_aTapOnAMenuButtonActsOnIt() throws Exception {
		VillageObjects.enter();
		RunningGame.press('p');
		assertTrue(RunningGame.waitFor("toolsMenuState", 3, 3000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitFor("currentState", 2, 3000));
		// Village state 2's close button (layout 9, element 8, at the top right of /4).
		RunningGame.tap(445, 30);
		assertTrue(RunningGame.waitFor("currentState", 0, 3000));
	}
}
