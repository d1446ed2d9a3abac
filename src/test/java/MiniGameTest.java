import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

	static int intOf(String c, String f) throws Exception {
		return ((Integer) RunningGame.get(c, f)).intValue();
	}

	static int stat(int i) throws Exception {
		return ((Integer) RunningGame.call("GameScreen", "getStat", new Class[] {int.class}, new Object[] {new Integer(i)})).intValue();
	}

	static int plain(String f) throws Exception {
		return ((Integer) RunningGame.call("GameScreen", "sameValueAlt", new Class[] {int.class}, new Object[] {RunningGame.get("IceAgeCanvas", f)})).intValue();
	}

	static boolean waitFor(String c, String f, int v, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (intOf(c, f) == v) return true;
			Thread.sleep(30);
		}
		return false;
	}

	static void toVillage() throws Exception {
		RunningGame.start();
		assertTrue(RunningGame.waitForState(3, 20000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitForState(7, 30000));
		assertTrue(waitFor("IceAgeCanvas", "currentState", 11, 30000));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitFor("IceAgeCanvas", "currentState", 0, 30000));
	}

	static int[] spriteAt(String field) throws Exception {
		Object s = RunningGame.get("IceAgeCanvas", field);
		if (s == null) return null;
		return new int[] {VillageObjects.intField(s, "x"), VillageObjects.intField(s, "y")};
	}

	@Test @org.junit.Ignore
	public void b_visitor() throws Exception {
		toVillage();
		Thread.sleep(3000);
		int coins = stat(3);
		RunningGame.set("IceAgeCanvas", "nextVisitTime", new Long(0));
		assertTrue(waitFor("IceAgeCanvas", "currentState", 14, 5000));
		assertTrue(waitFor("IceAgeCanvas", "visitState", 3, 5000));
		long end = System.currentTimeMillis() + 5000;
		while (spriteAt("visitorAnim") == null && System.currentTimeMillis() < end) Thread.sleep(30);
		int[] at = spriteAt("visitorAnim");
		System.out.println("VISITOR at " + at[0] + "," + at[1] + " phase " + intOf("IceAgeCanvas", "visitorPhase"));
		RunningGame.tap(at[0] + 2, at[1] + 2);
		System.out.println("phase " + intOf("IceAgeCanvas", "visitorPhase"));
		end = System.currentTimeMillis() + 5000;
		while (spriteAt("escapeAnim") == null && System.currentTimeMillis() < end) Thread.sleep(30);
		at = spriteAt("escapeAnim");
		RunningGame.tap(at[0] + 2, at[1] + 2);
		System.out.println("tapped " + RunningGame.get("IceAgeCanvas", "visitorTapped") + " state " + intOf("IceAgeCanvas", "visitState"));
		assertTrue(waitFor("IceAgeCanvas", "currentState", 0, 10000));
		Thread.sleep(4000);
		System.out.println("coins " + coins + " -> " + stat(3));
	}

	static int[] screenOf(Object o) throws Exception {
		Class[] tile = {int.class, int.class};
		Object[] far = {new Integer(VillageObjects.intField(o, "tileX")), new Integer(VillageObjects.intField(o, "tileY"))};
		int x = ((Integer) RunningGame.call("GameWorld", "tileCenterX", tile, far)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		int y = ((Integer) RunningGame.call("GameWorld", "tileToScreenY", tile, far)).intValue()
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, new Object[] {new Integer(0)})).intValue();
		return new int[] {x, y};
	}

	@Test @org.junit.Ignore
	public void c_snow() throws Exception {
		toVillage();
		RunningGame.set("IceAgeCanvas", "nextSnowTime", new Long(0));
		long end = System.currentTimeMillis() + 5000;
		while (intOf("IceAgeCanvas", "snowCount") == 0 && System.currentTimeMillis() < end) Thread.sleep(30);
		assertEquals(1, intOf("IceAgeCanvas", "snowCount"));
		Object snow = null;
		java.util.List all = VillageObjects.all();
		for (int i = 0; i < all.size(); i++) if (VillageObjects.intField(all.get(i), "kind") == 11) snow = all.get(i);
		int[] at = screenOf(snow);
		System.out.println("SNOW state " + VillageObjects.intField(snow, "state") + " at " + at[0] + "," + at[1] + " pos " + VillageObjects.intField(snow, "posX") + "," + VillageObjects.intField(snow, "posY")+ " render " + VillageObjects.intField(snow, "renderX") + "," + VillageObjects.intField(snow, "renderY"));
		int coins = stat(3);
		for (int k = 0; k < 4; k++) {
			RunningGame.tap(at[0], at[1]);
			Thread.sleep(300);
			System.out.println("after tap: state " + VillageObjects.intField(snow, "state") + " coins " + stat(3) + " hovered " + (RunningGame.get("IceAgeCanvas", "hoveredObject") == snow));
		}
		for (int k = 0; k < 4; k++) {
			RunningGame.press(Canvas.KEY_NUM5);
			Thread.sleep(300);
			System.out.println("after 5: state " + VillageObjects.intField(snow, "state") + " coins " + stat(3) + " hovered " + (RunningGame.get("IceAgeCanvas", "hoveredObject") == snow) + " count " + intOf("IceAgeCanvas", "snowCount"));
		}
		Thread.sleep(3000);
		System.out.println("coins " + coins + " -> " + stat(3));
	}

	@Test
	public void d_sweep() throws Exception {
		toVillage();
		RunningGame.set("IceAgeCanvas", "boostEnabled", Boolean.TRUE);
		RunningGame.set("IceAgeCanvas", "boostItem", RunningGame.call("GameScreen", "sameValue", new Class[] {int.class}, new Object[] {new Integer(1)}));
		Object building = VillageObjects.withTemplate(3000).get(0);
		long end = System.currentTimeMillis() + 5000;
		while (VillageObjects.intField(building, "state") != 2 && System.currentTimeMillis() < end) Thread.sleep(50);
		RunningGame.press(Canvas.KEY_NUM0);
		assertTrue(waitFor("IceAgeCanvas", "currentState", 18, 5000));
		assertTrue(waitFor("IceAgeCanvas", "miniState", 3, 5000));
		int[] at = screenOf(building);
		System.out.println("BUILDING at " + at[0] + "," + at[1] + " state " + VillageObjects.intField(building, "state") + " kind " + VillageObjects.intField(building, "kind") + " cam " + RunningGame.get("IceAgeCanvas", "cameraX") + "," + RunningGame.get("IceAgeCanvas", "cameraY"));
		int coins = stat(3);
		RunningGame.drag(at[0] - 100, at[1], at[0] + 100, at[1]);
		System.out.println("score " + RunningGame.get("IceAgeCanvas", "miniScore") + " progress " + RunningGame.get("IceAgeCanvas", "comboProgress") + " bstate " + VillageObjects.intField(building, "state"));
		assertTrue(waitFor("IceAgeCanvas", "currentState", 0, 20000));
		Thread.sleep(2000);
		System.out.println("coins " + coins + " -> " + stat(3) + " boost " + RunningGame.get("IceAgeCanvas", "boostItem"));
	}

	@Test
	@org.junit.Ignore public void z_explore() throws Exception {
		RunningGame.call("IceAgeCanvas", "setState", new Class[] {int.class, boolean.class, boolean.class},
				new Object[] {new Integer(8), Boolean.TRUE, Boolean.TRUE});
		assertTrue(waitFor("IceAgeCanvas", "gameState", 1, 30000));
		RunningGame.press(Canvas.KEY_NUM6);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitFor("IceAgeCanvas", "gameState", 2, 5000));
		long end = System.currentTimeMillis() + 10000;
		while (intOf("IceAgeCanvas", "gameState") == 2 && System.currentTimeMillis() < end) {
			RunningGame.press(Canvas.KEY_NUM5);
		}
		System.out.println("STATE " + intOf("IceAgeCanvas", "gameState"));
		end = System.currentTimeMillis() + 60000;
		while (intOf("IceAgeCanvas", "gameState") == 3 && System.currentTimeMillis() < end) {
			int[][] waves = (int[][]) RunningGame.get("IceAgeCanvas", "fishWaves");
			for (int i = 0; i < waves.length; i++) {
				if (waves[i][2] == 1 && waves[i][1] == 1) {
					RunningGame.press(Canvas.KEY_NUM0 + waves[i][8] - 6);
					break;
				}
			}
			Thread.sleep(20);
		}
		System.out.println("STATE " + intOf("IceAgeCanvas", "gameState") + " catches " + plain("catchCount") + " combo " + RunningGame.get("IceAgeCanvas", "comboScore") + " lives " + plain("fishLeft"));
		waitFor("IceAgeCanvas", "gameState", 5, 20000);
		System.out.println("STATE " + intOf("IceAgeCanvas", "gameState") + " score " + plain("resultScore"));
	}
}
