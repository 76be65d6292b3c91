/*
 * Runs as a timer tick: once ten or more minutes pass since the shared idle time stamp while the
 * timer flag is set and the user is logged on, it reopens the login dialog on the JavaFX thread
 * and then restarts the idle clock.
 */
package TransferUtility.model;

import java.time.Duration;
import java.time.LocalTime;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javafx.application.Platform;

public class JavaTimerTask extends TimerTask {

	private Preferences prefs;
	private String idUserDatabase = "UserDatabase";
	UserDatabase database = new UserDatabase ();
	Instrument kjelroc = new Instrument ();
	User user = new User ();
	
	@Override
	public void run() {
	
		//check elapsed time since last "not idle" signal
		long elapsedMinutes = Duration.between (kjelroc.getTimeStamp(), LocalTime.now()).toMinutes();

		//init login
		if (elapsedMinutes >= 10 & kjelroc.getTimerStatus() & user.getLogon().equals("true")) {
			// Cleared before scheduling, so later ticks do nothing while the dialog is still open.
			kjelroc.setTimerStatus(false);
			Platform.runLater(new Runnable() {

                @Override
                public void run() {
    				Login start = new Login();
    				start.login();
				
    				//reset timer and status
    				kjelroc.setTimerStatus(true);
    				kjelroc.setTimeStamp(LocalTime.now());

    			}
			});
			
		}

	}
}
