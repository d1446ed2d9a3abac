import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the single running instance, because startApp has to pass the MIDlet to IceAgeCanvas.
 */
public final class GloftIAPM extends MIDlet {
	private static GloftIAPM instance = null;
	private static IceAgeCanvas game = null;

	public GloftIAPM() {
		instance = this;
	}

	public final void startApp() {
		// startApp runs again after every pause, so the screen is built and initialised only on
		// the first call.
		if (game == null) {
			game = new IceAgeCanvas(instance, Display.getDisplay(instance));
			game.init();
		}
		game.resume();
	}

	protected final void pauseApp() {
		game.pause();
	}

	public final void destroyApp(boolean unconditional) {
		IceAgeCanvas.shutdown();
		if (game != null) {
			IceAgeCanvas.state = -1;
		}
	}
}
