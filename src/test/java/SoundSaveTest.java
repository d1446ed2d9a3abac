import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Sound, pause and resume, and what the village saves: the village music plays with sound on,
 * stops while the options menu is open and plays again when it closes, and music off or sound off
 * there stops it until it is turned on again; pauseApp stops it and
 * startApp brings it back with the canvas shown; the name typed by keys and an object moved are
 * saved and read back when the game starts again; a volume key moves the volume one step.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundSaveTest {

	/** The village's music, track 45, and the sound slot it plays in (TileTables.remapTable). */
	private static final int MUSIC_SLOT = 15;

	private static boolean musicPlays() throws Exception {
		return ((int[]) RunningGame.get("Sprite", "playerState"))[0] == 2
				&& ((int[]) RunningGame.get("Sprite", "currentSound"))[0] == MUSIC_SLOT;
	}

	private static boolean waitForMusic(boolean playing, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (musicPlays() != playing && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return musicPlays() == playing;
	}

	@Test
	public void a_theVillageMusicPlaysWithSoundOnAndPlaysAgainWhenTheOptionsMenuCloses() throws Exception {
		// 5 answers the sound question with sound on.
		VillageObjects.enter();
		assertTrue(waitForMusic(true, 5000));
		// Either soft key opens the options menu (village sub-state 5), which mutes the sound.
		RunningGame.press(-6);
		assertEquals(5, VillageObjects.subState());
		assertTrue(waitForMusic(false, 3000));
		// Back (the right soft key) leaves it: the volumes follow the sound and music choices again.
		RunningGame.press(-7);
		assertTrue(VillageObjects.subState() != 5);
		assertEquals(new Integer(100), RunningGame.get("IceAgeCanvas", "musicVolume"));
		assertTrue(waitForMusic(true, 3000));
		VillageObjects.toHome();
	}

	@Test
	public void b_pauseAppStopsTheSoundAndStartAppBringsItBackWithTheCanvasShown() throws Exception {
		VillageObjects.enter();
		assertEquals(Boolean.FALSE, RunningGame.get("Platform", "suspended"));
		assertTrue(waitForMusic(true, 5000));
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(Boolean.TRUE, RunningGame.get("Platform", "suspended"));
		assertTrue(waitForMusic(false, 1000));
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(waitForMusic(true, 3000));
		long end = System.currentTimeMillis() + 3000;
		while (!Boolean.FALSE.equals(RunningGame.get("Platform", "suspended")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(Boolean.FALSE, RunningGame.get("Platform", "suspended"));
	}

	@Test
	public void c_theNameTypedByKeysAndAnObjectMovedComeBackOnTheNextStart() throws Exception {
		VillageObjects.enter();
		// A tap on the decoration opens its menu (village sub-state 13), whose first entry (5) takes
		// it into a move (sub-state 3); it steps a tile on while down is held, and 5 drops it.
		VillageObjects.toHome();
		Object decoration = VillageObjects.withTemplate(4000).get(0);
		int x = VillageObjects.intField(decoration, "tileX");
		int y = VillageObjects.intField(decoration, "tileY");
		Object[] sprite = {new Integer(0)};
		int sx = VillageObjects.intField(decoration, "posX")
				- ((Integer) RunningGame.call("Sprite", "getSpriteX", new Class[] {int.class}, sprite)).intValue();
		int sy = VillageObjects.intField(decoration, "posY")
				- ((Integer) RunningGame.call("Sprite", "getSpriteY", new Class[] {int.class}, sprite)).intValue();
		for (int i = 0; i < 10 && VillageObjects.subState() != 13; i++) {
			RunningGame.tap(sx + 2, sy + 2);
			VillageObjects.waitForSubState(13, 500);
		}
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(VillageObjects.waitForSubState(3, 3000));
		// A tile taken holds the drop: down steps it on again.
		Class[] key = {int.class};
		for (int i = 0; i < 5 && VillageObjects.subState() == 3; i++) {
			RunningGame.call("Platform", "onKeyPressed", key, new Object[] {new Integer(Canvas.KEY_NUM8)});
			RunningGame.waitFrames(8);
			RunningGame.call("Platform", "onKeyReleased", key, new Object[] {new Integer(Canvas.KEY_NUM8)});
			RunningGame.waitFrames(3);
			RunningGame.press(Canvas.KEY_NUM5);
		}
		int newX = VillageObjects.intField(decoration, "tileX");
		int newY = VillageObjects.intField(decoration, "tileY");
		assertTrue(newX != x || newY != y);
		VillageObjects.toHome();
		// Delete opens the name entry (village sub-state 10); the letters type, those that also
		// carry a digit (F, R) too, in either case, and enter confirms.
		RunningGame.press(8);
		assertTrue(VillageObjects.waitForSubState(10, 3000));
		RunningGame.press('F');
		RunningGame.press('A');
		RunningGame.press('r');
		RunningGame.press('M');
		RunningGame.press(10);
		assertEquals("FARM", RunningGame.get("IceAgeCanvas", "playerName"));
		VillageObjects.toHome();
		VillageObjects.saveNow();
		// The next start: the start-up load reads the record store again (the name held in memory
		// dropped first), and the village is built from its saved objects.
		RunningGame.set("IceAgeCanvas", "playerName", null);
		RunningGame.call("IceAgeCanvas", "setState", new Class[] {int.class, boolean.class},
				new Object[] {new Integer(2), Boolean.TRUE});
		assertTrue(RunningGame.waitForState(3, 20000));
		VillageObjects.enter();
		assertEquals("FARM", RunningGame.get("IceAgeCanvas", "playerName"));
		boolean found = false;
		for (int i = 0; i < VillageObjects.withTemplate(4000).size(); i++) {
			Object o = VillageObjects.withTemplate(4000).get(i);
			found |= VillageObjects.intField(o, "tileX") == newX && VillageObjects.intField(o, "tileY") == newY;
		}
		assertTrue(found);
	}

	/** The options menu (either soft key) and its sound entry (5): the sound and music toggles. */
	private static void openTheToggles() throws Exception {
		RunningGame.press(-6);
		assertEquals(5, VillageObjects.subState());
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(RunningGame.waitFor("screenId", 2, 3000));
	}

	/** Back twice leaves the toggles and the menu; the village's frames then run on. */
	private static void leaveTheMenu() throws Exception {
		RunningGame.press(-7);
		RunningGame.press(-7);
		assertTrue(VillageObjects.waitForSubState(0, 3000));
		int frame = ((Integer) RunningGame.get("Platform", "frameCounter")).intValue();
		while (((Integer) RunningGame.get("Platform", "frameCounter")).intValue() < frame + 10) {
			Thread.sleep(20);
		}
	}

	@Test
	public void d_musicOffOrSoundOffStopsTheVillageMusicUntilTurnedOnAgain() throws Exception {
		VillageObjects.enter();
		assertTrue(waitForMusic(true, 5000));
		// Down takes the music toggle (9), 5 turns it off: the music stops and stays off.
		openTheToggles();
		RunningGame.press(-2);
		assertEquals(9, RunningGame.intOf("selectedItem"));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForMusic(false, 3000));
		leaveTheMenu();
		assertFalse(musicPlays());
		// Music on plays it again; then the sound toggle (1), off, stops it, and it stays off.
		openTheToggles();
		RunningGame.press(-2);
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForMusic(true, 3000));
		RunningGame.press(-1);
		assertEquals(1, RunningGame.intOf("selectedItem"));
		RunningGame.press(Canvas.KEY_NUM5);
		assertTrue(waitForMusic(false, 3000));
		leaveTheMenu();
		assertFalse(musicPlays());
	}

	@Test
	public void e_aVolumeKeyPressedAndReleasedMovesTheVolumeOneStep() throws Exception {
		// The phone's volume-down key (4097 in a key code's upper half) comes as keyDown and keyUp.
		VillageObjects.enter();
		Object canvas = RunningGame.get("IceAgeCanvas", "instance");
		Class[] types = {int.class, int.class};
		Object[] key = {new Integer(4097 << 16), new Integer(0)};
		int volume = ((Integer) RunningGame.get("GameCanvas", "volume")).intValue();
		canvas.getClass().getMethod("keyDown", types).invoke(canvas, key);
		canvas.getClass().getMethod("keyUp", types).invoke(canvas, key);
		assertEquals(new Integer(volume - 10), RunningGame.get("GameCanvas", "volume"));
	}
}
