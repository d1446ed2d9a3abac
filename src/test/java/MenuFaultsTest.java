import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The village's menus, driven by keys and taps: the map's decoration (template 4000) is stored
 * from its menu and comes back in the board's held items; the tools menu opens as its own list
 * after the catalogue; the tools menu's locked notice draws, and closes once an object's menu opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFaultsTest {

	private static final int DOWN = -2;
	private static final int RIGHT = -4;
	private static final int FIRE = Canvas.KEY_NUM5;
	private static final int BACK = -7;
	private static final int DECORATION = 4000;

	private static int intOf(String className, String field) throws Exception {
		return ((Integer) RunningGame.get(className, field)).intValue();
	}

	/** 'p' opens the tools menu: its five entries, a vertical list. */
	private static void openTools() throws Exception {
		RunningGame.press('p');
		long end = System.currentTimeMillis() + 3000;
		while (intOf("IceAgeCanvas", "toolsMenuState") != 3 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		while (((int[]) RunningGame.get("IceAgeCanvas", "items"))[0] != 35 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(3, intOf("IceAgeCanvas", "toolsMenuState"));
		assertEquals(35, ((int[]) RunningGame.get("IceAgeCanvas", "items"))[0]);
		assertEquals(5, intOf("IceAgeCanvas", "itemCount"));
		assertEquals(0, intOf("IceAgeCanvas", "listMode"));
	}

	/** Taps the map's decoration: its frame (blank art) starts at its position, the camera's away. */
	private static void tapDecoration() throws Exception {
		Object d = VillageObjects.withTemplate(DECORATION).get(0);
		Object[] sprite = {new Integer(0)};
		int sx = VillageObjects.intField(d, "posX")
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, sprite)).intValue();
		int sy = VillageObjects.intField(d, "posY")
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, sprite)).intValue();
		RunningGame.tap(sx + 2, sy + 2);
	}

	/** The village's first frames may pass a tap by: it is tapped again until its menu opens. */
	private static void openDecorationMenu() throws Exception {
		for (int i = 0; i < 10 && VillageObjects.subState() != 13; i++) {
			tapDecoration();
			VillageObjects.waitForSubState(13, 500);
		}
		assertEquals(13, VillageObjects.subState());
	}

	@Test
	public void a_theLockedNoticeDrawsAndClosesOnceAnObjectsMenuOpens() throws Exception {
		VillageObjects.enter();
		// Tools entry 38 while the bonus is locked: its notice shows; 'p' closes the tools menu.
		openTools();
		while (((int[]) RunningGame.get("IceAgeCanvas", "items"))[intOf("IceAgeCanvas", "selectedIndex")] != 38) {
			RunningGame.press(DOWN);
		}
		RunningGame.press(FIRE);
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "lockedNoticeVisible"));
		// The notice's card (hint layout 3) draws each frame.
		assertTrue(RunningGame.framesRunWithoutException());
		RunningGame.press('p');
		assertEquals(Boolean.TRUE, RunningGame.get("IceAgeCanvas", "lockedNoticeVisible"));
		openDecorationMenu();
		long end = System.currentTimeMillis() + 1000;
		while (Boolean.TRUE.equals(RunningGame.get("IceAgeCanvas", "lockedNoticeVisible")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(Boolean.FALSE, RunningGame.get("IceAgeCanvas", "lockedNoticeVisible"));
		RunningGame.press(BACK);
		VillageObjects.toHome();
	}

	@Test
	public void b_theDecorationIsStoredFromItsMenuAndComesBackInTheHeldItems() throws Exception {
		VillageObjects.enter();
		openDecorationMenu();
		// The decoration's menu: 4 move, 7 store.
		assertEquals(7, ((int[]) RunningGame.get("IceAgeCanvas", "items"))[1]);
		RunningGame.press(DOWN);
		assertEquals(new Integer(7), RunningGame.get("IceAgeCanvas", "selectedAction"));
		RunningGame.press(FIRE);
		VillageObjects.toHome();
		assertEquals(0, VillageObjects.withTemplate(DECORATION).size());
		// The board (tools entry 37) holds it.
		openTools();
		RunningGame.press(DOWN);
		RunningGame.press(DOWN);
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(4, 3000));
		if (intOf("IceAgeCanvas", "viewMode") != 0) {
			RunningGame.press(RIGHT);
		}
		assertEquals(1, intOf("IceAgeCanvas", "stockCount"));
		assertEquals(DECORATION, ((int[][]) RunningGame.get("IceAgeCanvas", "dataRows"))[0][0]);
		RunningGame.press(BACK);
		VillageObjects.toHome();
	}

	@Test
	public void c_theToolsMenuOpensAsItsOwnListAfterTheCatalogue() throws Exception {
		VillageObjects.enter();
		openTools();
		while (((int[]) RunningGame.get("IceAgeCanvas", "items"))[intOf("IceAgeCanvas", "selectedIndex")] != 35) {
			RunningGame.press(DOWN);
		}
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(2, 3000));
		RunningGame.press(BACK);
		VillageObjects.toHome();
		// The tools menu's own list again: the first entry chosen, down takes the next.
		openTools();
		assertEquals(0, intOf("IceAgeCanvas", "selectedIndex"));
		RunningGame.press(DOWN);
		assertEquals(new Integer(36), RunningGame.get("IceAgeCanvas", "pressedMenu"));
		RunningGame.press('p');
	}
}
