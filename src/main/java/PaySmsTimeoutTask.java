/*
 * When this timer callback fires and PaySms.completed is still false, it sets PaySms.timedOut,
 * closes the shared PaySms.connection, and logs either the timeout or the exception thrown by
 * close.
 */
import java.util.TimerTask;

import javax.microedition.io.Connection;

final class PaySmsTimeoutTask extends TimerTask {
    public final void run() {
        if (!PaySms.completed) {
            try {
                PaySms.timedOut = true;
                ((Connection) PaySms.connection).close();
                PaySms.log("PaySMS.buy: SMS Timed Out");
            } catch (Exception e) {
                PaySms.log(new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(e.toString()).toString());
            }
        }
    }
}
