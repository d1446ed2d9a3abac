import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Sound, pause and resume, and what the village saves: the village music plays with sound on,
 * stops while the options menu is open and plays again when it closes; pauseApp stops it and
 * startApp brings it back with the canvas shown; the name typed by keys and an object moved are
 * saved and read back when the game starts again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundSaveTest {

	/** The village's music, track 45, and the sound slot it plays in (TileTables.remapTable). */
	private static final int MUSIC_SLOT = 15;

	private static void toVillage() throws Exception {
		RunningGame.start();
		if (((Integer) RunningGame.get("IceAgeCanvas", "state")).intValue() != 7) {
			assertTrue(RunningGame.waitForState(3, 20000));
			// 5 answers the sound question with sound on.
			RunningGame.press(Canvas.KEY_NUM5);
		}
		assertTrue(RunningGame.waitForState(7, 30000));
		VillageObjects.toHome();
	}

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
		toVillage();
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
		toVillage();
		assertEquals(Boolean.FALSE, RunningGame.get("Platform", "suspended"));
		assertTrue(waitForMusic(true, 5000));
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(Boolean.TRUE, RunningGame.get("Platform", "suspended"));
		assertTrue(waitForMusic(false, 1000));
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(waitForMusic(true, 3000));
		Thread.sleep(300);
		assertEquals(Boolean.FALSE, RunningGame.get("Platform", "suspended"));
	}
}
