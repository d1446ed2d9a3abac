import javax.microedition.lcdui.Canvas;
import org.junit.Test;
public class ProbeTest {
	@Test
	public void probe() throws Exception {
		RunningGame.start();
		RunningGame.waitForState(3, 20000);
		RunningGame.press(Canvas.KEY_NUM5);
		System.out.println("v " + RunningGame.waitForState(7, 30000));
		for (int i = 0; i < 40; i++) {
			Thread.sleep(500);
			System.out.println("st " + RunningGame.get("IceAgeCanvas", "state") + " cs " + RunningGame.get("IceAgeCanvas", "currentState"));
		}
		Object[] heads = (Object[]) RunningGame.get("VillageObject", "cellHeads");
		for (int i = 0; i < heads.length; i++) System.out.println("head " + i + " " + heads[i]);
	}
}
