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
		toVillage();
		Thread.sleep(1000);
		List all = VillageObjects.all();
		for (int i = 0; i < all.size(); i++) {
			System.out.println("OBJ " + VillageObjects.intField(all.get(i), "templateId") + " " + all.get(i).getClass().getName());
		}
		System.out.println("S " + state(6) + " " + state(7) + " sub " + VillageObjects.subState());
		Thread.sleep(2000);
		for (int i = 0; i < all.size(); i++) {
			Object o = all.get(i);
			if (VillageObjects.intField(o, "templateId") >= 7000) {
				System.out.println("R " + VillageObjects.intField(o, "templateId") + " kind " + VillageObjects.intField(o, "kind") + " state " + VillageObjects.intField(o, "state") + " flags " + VillageObjects.intField(o, "flags") + " sel " + VillageObjects.intField(o, "selectedSlot") + " pos " + VillageObjects.intField(o, "posX") + "," + VillageObjects.intField(o, "posY"));
			}
		}
		Object[] ul = (Object[]) RunningGame.get("IceAgeCanvas", "updateList");
		System.out.println("UL " + RunningGame.get("IceAgeCanvas", "updateCount") + " cam " + RunningGame.get("IceAgeCanvas", "cameraX") + "," + RunningGame.get("IceAgeCanvas", "cameraY"));
		List v = VillageObjects.withTemplate(7001);
		System.out.println("V " + v.size());
		if (v.size() > 0) {
			tapObject(v.get(0));
			Thread.sleep(500);
			System.out.println("sub " + VillageObjects.subState() + " cur " + RunningGame.get("IceAgeCanvas", "currentMission") + " sel " + VillageObjects.intField(v.get(0), "selectedSlot"));
		}
	}
}
