package TransferUtility.model;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The person at the PC and the PC-side settings. The user name and password are held
 * for the whole program, logon and locale are stored in the user's Preferences,
 * so every instance sees the same values.
 */
public class User {

	/**
	 * One node per OS user, shared by every instance. The user name and password are static fields
	 * and are never written to it.
	 */
	private static final Preferences prefs = Preferences.userRoot().node(User.class.getName());
	private static String user;
	private static String password;

	private String idLogon = "logon",
			       idLocale = "locale";

	// Language name and the language code of its UIResources bundle
	private static final String[][] listOfLanguages = {{"English", "en"}, {"Deutsch", "de"}};

	public void configureUser() {
		try {
			// Picks up values stored by other processes; a failed sync is only printed.
			prefs.sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		User.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		User.password = password;
	}

	public String getLogon() {
		// Kept as text; nothing stored reads as "false".
		return prefs.get(idLogon, "false");
	}

	public void setLogon(String logon) {
		prefs.put(idLogon, logon);
	}

	public String getLocale() {
		// "XX" matches no language, so getLanguage then returns the first entry.
		return prefs.get(idLocale, "XX");
	}

	public void setLocale(String locale) {
		prefs.put(idLocale, locale);
	}

	public String[][] getListOfLanguages() {
		return listOfLanguages;
	}

	public String getLanguage() {
		for (int i = 0; i < listOfLanguages.length; i++) {
			if (listOfLanguages[i][1].equals(getLocale())) return listOfLanguages[i][0];
		}
		// An unknown or missing locale gives the first language, English.
		return listOfLanguages[0][0];
	}

	public void setLanguage(String language) {
		for (int i = 0; i < listOfLanguages.length; i++) {
			// A name that is not in the list leaves the stored locale unchanged.
			if (listOfLanguages[i][0].equals(language)) setLocale(listOfLanguages[i][1]);
		}
	}
}
