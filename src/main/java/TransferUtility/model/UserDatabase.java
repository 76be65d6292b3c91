/*
 * Keeps the login accounts as one Preferences string, each line holding a name, the SHA-256 hex of
 * the password, the date it was set and a comma list of earlier hashes. Every public method
 * rereads that string through readUsers into a name-keyed map, changes the map and writes it all
 * back with saveUsers, so no account state stays in the instance between calls. loadDatabase seeds
 * an admin account when the key is absent, and its date "-" exempts it from expiry.
 */
package TransferUtility.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The accounts that may log in, stored in the user's Preferences under the key "UserDatabase":
 * a line a user of name;password hash;date the password was set ("-" never expires);earlier hashes.
 */
public class UserDatabase {

	private Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
	private String idUserDatabase = "UserDatabase";
	private static final String firstAdminPassword = "kjeldahl";
	/**
	 * Password age limit used by checkUser: a password set 91 days ago fails, while one set
	 * exactly 90 days ago still passes, because plusDays(90) then equals today and isBefore is
	 * false.
	 */
	private static final int daysValid = 90;

	public void loadDatabase() {
		// Seeds only when the key is missing; an existing value, even an empty one, is left as it
		// is.
		if (prefs.get(idUserDatabase, null) == null) {
			prefs.put(idUserDatabase, "admin;" + DigestUtils.sha256Hex(firstAdminPassword) + ";-;");
		}
	}

	// Each call reads the stored accounts, so what one instance saves the others see.
	private Map<String, String[]> readUsers() {
		loadDatabase();
		Map<String, String[]> users = new LinkedHashMap<>();
		for (String line : prefs.get(idUserDatabase, "").split("\n")) {
			// The limit -1 keeps trailing empty fields, so the seeded line "admin;hash;-;" yields
			// four fields with an empty history at fields[3].
			String[] fields = line.split(";", -1);
			// A repeated name keeps the later line's fields at the earlier line's position in the
			// order.
			users.put(fields[0], fields);
		}
		return users;
	}

	private void saveUsers(Map<String, String[]> users) {
		List<String> lines = new ArrayList<>();
		for (String[] fields : users.values()) {
			lines.add(String.join(";", fields));
		}
		prefs.put(idUserDatabase, String.join("\n", lines));
	}

	public String checkUser(String name, String password) {
		String[] fields = readUsers().get(name);
		if (fields == null) return "user_unknown";
		// The results are message keys, checked in this order: unknown name, wrong hash, then
		// expiry.
		if (!fields[1].equals(DigestUtils.sha256Hex(String.valueOf(password)))) return "pw_wrong";
		if (!fields[2].equals("-") && LocalDate.parse(fields[2]).plusDays(daysValid).isBefore(LocalDate.now())) return "pw_old";
		return "ok";
	}

	public void addUser(String name, String password) {
		Map<String, String[]> users = readUsers();
		// Putting an existing name replaces its whole line, dropping its earlier hashes; today's
		// date starts a new 90-day period.
		users.put(name, new String[] {name, DigestUtils.sha256Hex(password), LocalDate.now().toString(), ""});
		saveUsers(users);
	}

	public Boolean removeUser(String name) {
		Map<String, String[]> users = readUsers();
		// The admin account can't be removed; an unknown name also gives false, and in both cases
		// nothing is written.
		if ("admin".equals(name) || users.remove(name) == null) return false;
		saveUsers(users);
		return true;
	}

	public List<String> getUserNames() {
		return new ArrayList<>(readUsers().keySet());
	}

	public String changePassword(String name, String newPassword) {
		if (newPassword.length() < 8) return "pw_short";
		Map<String, String[]> users = readUsers();
		String[] fields = users.get(name);
		String hash = DigestUtils.sha256Hex(newPassword);
		// Refuses both the current hash and any earlier one, before anything is saved.
		if (fields[1].equals(hash) || List.of(fields[3].split(",")).contains(hash)) return "pw_used";
		// Appends the current hash to the history: an empty history becomes "H1", and a later
		// change away from H2 gives "H1,H2".
		String earlier = fields[3].isEmpty() ? fields[1] : fields[3] + "," + fields[1];
		users.put(name, new String[] {name, hash, LocalDate.now().toString(), earlier});
		saveUsers(users);
		return "pw_ok";
	}
}
