/*
 * Stand-in for the outside social server (the neighbours' villages and timers, friend requests, the
 * player's account and avatar). The server is not rebuilt: it is never reached, so the game is
 * offline, no request is pending, there is no account and no avatar.
 */
import javax.microedition.lcdui.Image;

final class SocialServer {

	/** Account state when no account is known to the server. */
	static final int NO_ACCOUNT = -1;
	/** Avatar state when the server holds no picture for the player. */
	static final int NO_AVATAR = -1;

	private SocialServer() {
	}

	/** Whether the server can be reached; never here. */
	static boolean isConnected() {
		return false;
	}

	/** Whether a friend request sent to the server is still waiting for its answer; none is sent here. */
	static boolean hasPendingRequest() {
		return false;
	}

	/** The player's account state; no account here. */
	static int getAccountState() {
		return NO_ACCOUNT;
	}

	/** The state of the player's avatar picture; none here. */
	static int getAvatarState() {
		return NO_AVATAR;
	}

	/** The player's avatar picture, or null when there is none (always here). */
	static Image getAvatarImage() {
		return null;
	}
}
