/*
 * Stand-in for the SMS payment service. The phone's SMS gateway is not rebuilt: no message is
 * sent and no purchase ever completes, so every purchase stays unpaid. It keeps the state that the
 * payment timeout task reads and writes, and logs to standard output.
 */
final class PaySms {

	/** Set when a purchase completes; it never does here. */
	static boolean completed = false;

	/** Set by the timeout task before it closes the connection. */
	static boolean timedOut = false;

	/** The open message connection of a purchase in progress; none is opened here. */
	static Object connection = null;

	static void log(String message) {
		System.out.println(message);
	}
}
