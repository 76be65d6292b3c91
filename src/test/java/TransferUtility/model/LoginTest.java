/*
 * Walks the login that JavaTimerTask is expected to ask for once the stored time stamp is over 10
 * minutes old: a wrong password, then an expired one, then two refused new passwords until a valid
 * one is accepted. The account list is rebuilt so that the added account's password is dated 91
 * days back, one day over the limit.
 */
package TransferUtility.model;

import static TransferUtility.FxSupport.answerDialog;
import static TransferUtility.FxSupport.onFx;
import static TransferUtility.FxSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * The login that the idle timer asks for after 10 idle minutes, with the renewal of an expired password.
 */
class LoginTest {

	@Test
	void idleUserLogsInAgainAndRenewsAnExpiredPassword() throws Exception {
		assumeTrue(LocalTime.now().isAfter(LocalTime.of(0, 12)));		// the idle time is counted within a day
		Preferences stored = Preferences.userRoot().node(UserDatabase.class.getName());
		stored.remove("UserDatabase");
		UserDatabase database = new UserDatabase();
		database.addUser("dora", "dorapass1");
		// Only the new line carries today's date, since admin's is "-", so this moves that
		// account's password date 91 days back and checkUser answers "pw_old".
		stored.put("UserDatabase", stored.get("UserDatabase", "").replace(LocalDate.now().toString(), LocalDate.now().minusDays(91).toString()));
		User user = new User();
		user.setLocale("en");
		user.setLogon("true");
		Instrument kjelroc = new Instrument();
		kjelroc.setTimerStatus(true);
		kjelroc.setTimeStamp(LocalTime.now().minusMinutes(11));
		try {
			// The task is built on the FX thread but run on the test thread, and the test expects
			// it to open the login dialog.
			onFx(JavaTimerTask::new).run();

			assertEquals("Enter your user name and password", answerDialog("dora", "dorapass2"));
			assertEquals("Invalid user name or password.", answerDialog());
			answerDialog("dora", "dorapass1");
			// A new password under 8 characters is refused first, and then the old password as
			// used before.
			assertEquals("Your password is valid but has expired. Please enter a new one.", answerDialog("dora1"));
			assertEquals("The password is too short.", answerDialog());
			answerDialog("dorapass1");
			assertEquals("This password has been used before.", answerDialog());
			answerDialog("dorapass2");
			// Timer status true again marks the end of the login.
			waitFor(kjelroc::getTimerStatus, 10);

			assertEquals("dora", user.getUser());
			assertEquals("ok", database.checkUser("dora", "dorapass2"));
		} finally {
			// Logon is stored, so it is turned off again.
			user.setLogon("false");
		}
	}
}
