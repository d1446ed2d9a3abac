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

	private static void toVillage() throws Exception {
		RunningGame.start();
		int state = ((Integer) RunningGame.get("IceAgeCanvas", "state")).intValue();
		if (state != 7) {
			assertTrue(RunningGame.waitForState(3, 20000));
			RunningGame.press(Canvas.KEY_NUM5);
		}
		assertTrue(RunningGame.waitForState(7, 30000));
		assertTrue(waitFor("currentState", 0, 30000));
	}

	private static int value(String field) throws Exception {
		return ((Integer) RunningGame.get("IceAgeCanvas", field)).intValue();
	}

	/** Waits until the IceAgeCanvas int field holds the value, at most the given time. */
	private static boolean waitFor(String field, int want, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (value(field) != want) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	public void a_theLetterPOpensTheToolsMenu() throws Exception {
		toVillage();
		assertTrue(waitFor("toolsMenuState", 2, 3000));
		RunningGame.press('p');
		assertTrue(waitFor("toolsMenuState", 3, 3000));
	}

	@Test
	public void b_theBackKeyClosesTheScreens() throws Exception {
		toVillage();
		if (value("toolsMenuState") != 3) {
			RunningGame.press('p');
			assertTrue(waitFor("toolsMenuState", 3, 3000));
		}
		// The tools menu's first entry opens village state 2; back leaves it, and the village's
		// return on a new day opens the streak board (state 11), which back closes too.
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitFor("currentState", 2, 3000));
		RunningGame.press(-7);
		assertTrue(waitFor("currentState", 11, 3000));
		RunningGame.press(-7);
		assertTrue(waitFor("currentState", 0, 3000));
	}
}
