/*
 * Stand-in for the phone vendor's feature panel (the extra main-menu and bottom-menu entries that
 * open the vendor's own screen). The panel is not part of the game and is not present here: it is
 * never supported, so the menus leave its entries out.
 */
final class FeaturePanel {

	private FeaturePanel() {
	}

	/** Whether the vendor's panel exists on this phone; never here. */
	static boolean isSupported() {
		return false;
	}
}
