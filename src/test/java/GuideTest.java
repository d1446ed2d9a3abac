import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The catalogue opened at an item: from the item board's collections view, 5 on a collection's
 * missing item opens the catalogue (village state 2) on that item's tab.
 */
public class GuideTest {

	private static final int DOWN = -2;
	private static final int RIGHT = -4;
	private static final int FIRE = Canvas.KEY_NUM5;

	private static int intOf(String field) throws Exception {
		return ((Integer) RunningGame.get("IceAgeCanvas", field)).intValue();
	}

	@Test
	public void aCollectionsMissingItemOpensTheCatalogueOnItsTab() throws Exception {
		RunningGame.start();
		assertTrue(RunningGame.waitForState(3, 20000));
		RunningGame.press(FIRE);
		assertTrue(RunningGame.waitForState(7, 30000));
		VillageObjects.toHome();
		// 'p' opens the tools menu; its item board entry (37) opens the board (state 4).
		RunningGame.press('p');
		for (int i = 0; i < 6 && ((int[]) RunningGame.get("IceAgeCanvas", "items"))[intOf("selectedIndex")] != 37; i++) {
			RunningGame.press(intOf("listMode") == 1 ? RIGHT : DOWN);
		}
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(4, 3000));
		// Right shows the collections; down twice focuses collection 0's item, building 3002.
		if (intOf("viewMode") != 1) {
			RunningGame.press(RIGHT);
		}
		RunningGame.press(DOWN);
		RunningGame.press(DOWN);
		assertEquals(2, intOf("focusMode"));
		RunningGame.press(FIRE);
		assertTrue(VillageObjects.waitForSubState(2, 3000));
		assertEquals(2, ((Integer) RunningGame.call("IceAgeCanvas", "getItemCategory", new Class[] {int.class},
				new Object[] {new Integer(3002)})).intValue());
		assertEquals(2, intOf("currentTab"));
	}
}
