import javax.microedition.lcdui.Canvas;
import org.junit.Test;
public class ProbeTest {
	static Object c(String cl, String m) throws Exception { return RunningGame.call(cl, m, new Class[0], new Object[0]); }
	@Test
	public void probe() throws Exception {
		RunningGame.start();
		RunningGame.waitForState(3, 20000);
		RunningGame.press(Canvas.KEY_NUM5);
		RunningGame.waitForState(7, 30000);
		VillageObjects.toHome();
		Object a = VillageObjects.withTemplate(3000).get(0);
		int cx = ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[]{int.class}, new Object[]{new Integer(0)})).intValue();
		int cy = ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[]{int.class}, new Object[]{new Integer(0)})).intValue();
		int x = VillageObjects.intField(a, "posX") - cx, y = VillageObjects.intField(a, "posY") - cy - 8;
		System.out.println("paused " + c("GameController3", "isPaused") + " adv " + c("MissionController", "canAdvanceMission") + " block " + RunningGame.get("IceAgeCanvas", "tapBlockTime") + " now " + System.currentTimeMillis() + " at " + x + "," + y + " inputAllowed " + RunningGame.get("IceAgeCanvas", "inputAllowed"));
		RunningGame.call("Platform", "onPointerPressed", new Class[]{int.class,int.class}, new Object[]{new Integer(x), new Integer(y)});
		Thread.sleep(200);
		System.out.println("cursor " + RunningGame.get("IceAgeCanvas", "cursorX") + "," + RunningGame.get("IceAgeCanvas", "cursorY") + " tile " + RunningGame.get("IceAgeCanvas", "tileX") + "," + RunningGame.get("IceAgeCanvas", "tileY") + " pick " + c("MapController", "pickTopTarget") + " obj " + a);
		RunningGame.call("Platform", "onPointerReleased", new Class[]{int.class,int.class}, new Object[]{new Integer(x), new Integer(y)});
		Thread.sleep(200);
		RunningGame.press(Canvas.KEY_NUM5);
		for (int k = 0; k < 8; k++) { System.out.println("st " + VillageObjects.field(a, "state") + " fl " + VillageObjects.field(a, "flags") + " sub " + VillageObjects.subState()); Thread.sleep(300); }
	}
}
