import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

	private static int state(int mission) throws Exception {
		return ((int[][]) RunningGame.get("IceAgeCanvas", "taskStates"))[mission][0];
	}

	private static void toVillage() throws Exception {
		RunningGame.start();
		assertTrue(RunningGame.waitForState(3, 20000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitForState(7, 30000));
		VillageObjects.toHome();
	}

	private static void tapObject(Object o) throws Exception {
		Object[] sprite = {new Integer(0)};
		int sx = VillageObjects.intField(o, "posX") + 4
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, sprite)).intValue();
		int sy = VillageObjects.intField(o, "posY") + 4
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, sprite)).intValue();
		RunningGame.tap(sx, sy);
	}

	@Test
	public void a_explore() throws Exception {
		RunningGame.start();
		assertTrue(RunningGame.waitForState(3, 20000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitForState(7, 30000));
		assertTrue(VillageObjects.waitForSubState(0, 30000));
		Object animal = VillageObjects.withTemplate(2000).get(0);
		for (int i = 0; i < 12; i++) {
			System.out.println("sub " + VillageObjects.subState() + " animal " + VillageObjects.intField(animal, "state") + " flags " + VillageObjects.intField(animal, "flags") + " m0 " + state(0));
			if (VillageObjects.subState() == 11) {
				RunningGame.press(Canvas.KEY_NUM5);
			} else if (VillageObjects.subState() == 12) {
				RunningGame.press(-7);
			}
			Thread.sleep(300);
		}
		tapObject(animal);
		RunningGame.press(Canvas.KEY_NUM5);
		for (int i = 0; i < 6; i++) {
			Thread.sleep(300);
			System.out.println("sub " + VillageObjects.subState() + " animal " + VillageObjects.intField(animal, "state") + " m0 " + state(0) + " p " + ((int[][]) RunningGame.get("IceAgeCanvas", "taskStates"))[0][1] + " coins " + VillageObjects.stat(3) + " xp " + VillageObjects.stat(1));
		}
	}
}
