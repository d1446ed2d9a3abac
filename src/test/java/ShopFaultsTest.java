import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The shop's screens reached from the village's own: the item board's collection map hands the
 * cell chosen in a collection's tier row to the catalogue, and the catalogue's back returns to the
 * screen it was opened from.
 */
public class ShopFaultsTest {

	private static final int DOWN = -2;
	private static final int RIGHT = -4;
	private static final int FIRE = Canvas.KEY_NUM5;
	private static final int BACK = -7;

	@Test
	public void theCollectionMapOpensTheCatalogueAtItsCellAndBackReturnsToIt() throws Exception {
		VillageObjects.enter();
		// 'p' opens the tools menu; its item board (37) opens on the held items, and the arrows
		// switch to the collection map.
		RunningGame.press('p');
		for (int i = 0; i < 6 && ((int[]) RunningGame.get("IceAgeCanvas", "items"))[RunningGame.intOf("selectedIndex")] != 37; i++) {
			RunningGame.press(RunningGame.intOf("listMode") == 1 ? RIGHT : DOWN);
		}
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(4, 3000));
		// The board keeps the cursor the catalogue left (the guide's, in its grid): up leaves it.
		for (int i = 0; i < 8 && RunningGame.intOf("focusMode") == 1; i++) {
			RunningGame.press(-1);
		}
		if (RunningGame.intOf("viewMode") != 1) {
			RunningGame.press(RIGHT);
		}
		assertEquals(1, RunningGame.intOf("viewMode"));
		// Down enters the collections, right moves to collection 3 (building 3005, the catalogue's
		// fifth building, so its second row), down enters its tier row and 5 takes the building.
		RunningGame.press(DOWN);
		for (int i = 0; i < 3; i++) {
			RunningGame.press(RIGHT);
		}
		assertEquals(3, RunningGame.intOf("selectedIndex"));
		RunningGame.press(DOWN);
		assertEquals(2, RunningGame.intOf("focusMode"));
		// Up from the tier row returns to the collections, down enters it again.
		RunningGame.press(-1);
		assertEquals(1, RunningGame.intOf("focusMode"));
		RunningGame.press(DOWN);
		assertEquals(2, RunningGame.intOf("focusMode"));
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(2, 3000));
		// It opens on the building's tab, with its row marked.
		assertEquals(2, RunningGame.intOf("highlightTab"));
		assertEquals(2, RunningGame.intOf("currentTab"));
		assertEquals(1, RunningGame.intOf("highlightPageRow"));
		// The catalogue's back returns to the collection map.
		RunningGame.press(BACK);
		assertTrue(VillageObjects.waitForSubState(4, 3000));
		assertEquals(1, RunningGame.intOf("viewMode"));
		RunningGame.press(BACK);
		VillageObjects.toHome();
	}
}
