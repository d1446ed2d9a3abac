/*
 * Stand-in for the in-app purchase store (the phone's billing service and its store server). No
 * store is reached: every request is answered "not available", no tier is offered, no code is
 * accepted and no purchase is ever paid. Platform holds the one instance (Platform.store) and its
 * purchase queries read the answers given here. Only the members Platform calls are written.
 */
package billing;

public final class IapStore {

	/** Purchase state: nothing asked yet. */
	public static final int STATE_IDLE = 0;
	/** Purchase state: a purchase failed; it stays unpaid. */
	public static final int STATE_PURCHASE_FAILED = 8;
	/** Purchase state: the store service is not available. */
	public static final int STATE_UNAVAILABLE = 11;
	/** Error code given with every failure here: service not available. */
	public static final int ERROR_NOT_AVAILABLE = -1;

	private int state = STATE_IDLE;
	private int errorCode = 0;
	private String info = "";

	/** The store server address for a request target; there is no server here. */
	public String getServiceUrl(int target) {
		return null;
	}

	/** Asks the store for its tiers: answered at once with "not available". */
	public void request(String url, long delay, long timeout) {
		fail(STATE_UNAVAILABLE, "request " + target(url) + ": store not available");
	}

	/** Asks again for the tier list: "not available". */
	public void refreshTiers() {
		fail(STATE_UNAVAILABLE, "refresh: store not available");
	}

	/** Drops a request in progress and returns to idle. */
	public void cancel() {
		state = STATE_IDLE;
		errorCode = 0;
		info = "cancelled";
	}

	/** Buys a tier: refused, nothing is paid. */
	public void purchase(int tier, String currency) {
		fail(STATE_PURCHASE_FAILED, "purchase " + currency + " tier " + tier + ": not paid");
	}

	/** Redeems a code: no code is valid without the store. */
	public boolean redeem(int code) {
		info = "redeem " + code + ": refused";
		return false;
	}

	public int getState() {
		return state;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getInfo() {
		return info;
	}

	/** No purchase is ever waiting to be credited. */
	public boolean hasPendingPurchase() {
		return false;
	}

	/** Currency of the paid purchase: none. */
	public String getPurchasedCurrency() {
		return null;
	}

	/** Amount of the paid purchase: nothing was paid. */
	public long getPurchasedAmount() {
		return 0L;
	}

	/** Items granted by the paid purchase: none. */
	public String[] getRewardItems() {
		return new String[0];
	}

	/** Payment method of the store: none known. */
	public String getPaymentMethod() {
		return null;
	}

	/** Store status (kind of store front): unknown, 0. */
	public int getStoreStatus() {
		return 0;
	}

	public int getTierCount(String currency) {
		return 0;
	}

	public String getTierName(int tier, String currency) {
		return null;
	}

	public int getTierLevel(int tier, String currency) {
		return 0;
	}

	public long getTierPrice(int tier, String currency) {
		return 0L;
	}

	public int getTierType(int tier, String currency) {
		return 0;
	}

	/** Product id of a tier: empty, as the store has none. */
	public String getProductId(int tier, String currency) {
		return "";
	}

	private void fail(int newState, String message) {
		state = newState;
		errorCode = ERROR_NOT_AVAILABLE;
		info = message;
		System.out.println("[IapStore stand-in] " + message);
	}

	private static String target(String url) {
		return url == null ? "(no server)" : url;
	}
}
