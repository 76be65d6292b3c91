/*
 * These tests work through the UserDatabase login results (ok, user_unknown, pw_wrong, pw_old),
 * the password-change rules and removing users. They read and edit the Preferences entry the
 * database keeps, so they can clear it before each test and make stored passwords look older.
 */
package TransferUtility.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The login rules of the user database, starting each time from the first run (admin only).
 */
class UserDatabaseTest {

	/**
	 * This is the Preferences node the tests expect UserDatabase to store its users in, under the
	 * key "UserDatabase".
	 */
	private final Preferences stored = Preferences.userRoot().node(UserDatabase.class.getName());
	private final UserDatabase database = new UserDatabase();

	@BeforeEach
	void firstRun() {
		stored.remove("UserDatabase");
		database.loadDatabase();
	}

	private void passwordSetDaysAgo(int days) {
		// Every occurrence of today's date is moved back, so only passwords set today get older.
		// Anna is aged 90 days before ben is added, and then ben alone is aged 91 days.
		stored.put("UserDatabase", stored.get("UserDatabase", "").replace(LocalDate.now().toString(), LocalDate.now().minusDays(days).toString()));
	}

	@Test
	void checkUserAnswersForEachCase() {
		database.addUser("anna", "annapass1");
		passwordSetDaysAgo(90);
		database.addUser("ben", "benpass12");
		passwordSetDaysAgo(91);

		assertEquals("ok", database.checkUser("admin", "kjeldahl"));
		assertEquals("user_unknown", database.checkUser("nobody", "kjeldahl"));
		assertEquals("user_unknown", database.checkUser("", ""));
		assertEquals("pw_wrong", database.checkUser("anna", "kjeldahl"));
		// A second instance reads the same preferences, so changes are saved as soon as they are
		// made.
		assertEquals("ok", new UserDatabase().checkUser("anna", "annapass1"));		// seen by another instance
		// Anna at 90 days still passes, but ben at 91 days gets pw_old.
		assertEquals("pw_old", database.checkUser("ben", "benpass12"));
	}

	@Test
	void changePasswordRefusesShortAndUsedPasswords() {
		database.addUser("anna", "annapass1");
		passwordSetDaysAgo(100);

		// The 7-character "short12" is refused, while 9-character passwords are accepted.
		assertEquals("pw_short", database.changePassword("anna", "short12"));
		assertEquals("pw_used", database.changePassword("anna", "annapass1"));
		assertTrue(database.changePassword("anna", "annapass2").contains("ok"));
		assertEquals("ok", database.checkUser("anna", "annapass2"));
		// The previous password stays blocked after a change, and after the next change the one
		// before it is blocked too.
		assertEquals("pw_used", database.changePassword("anna", "annapass1"));
		assertTrue(database.changePassword("anna", "annapass3").contains("ok"));
		assertEquals("pw_used", database.changePassword("anna", "annapass2"));
	}

	@Test
	void removeUserKeepsTheAdministrator() {
		database.addUser("anna", "annapass1");

		// The admin account cannot be removed, and removing an unknown name also returns false.
		assertFalse(database.removeUser("admin"));
		assertFalse(database.removeUser("nobody"));
		assertTrue(database.removeUser("anna"));
		assertEquals(List.of("admin"), database.getUserNames());
	}
}
