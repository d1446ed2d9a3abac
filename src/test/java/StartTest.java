/*
 * Starts the game and checks that its start-up load reaches the sound question (state 3) within 20
 * s, with two menu sprites loaded.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startupLoadEndsOnTheSoundQuestionWithTheMenuSpritesLoaded() throws Exception {
		RunningGame.start();
		assertTrue(RunningGame.waitForState(3, 20000));
		Object[] sprites = (Object[]) RunningGame.get("IceAgeCanvas", "sprites");
		assertNotNull(sprites[11]);
		assertNotNull(sprites[168]);
	}
}
