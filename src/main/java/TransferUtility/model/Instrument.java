/*
 * Holds instrument settings for the transfer tool: some values are loaded from and written back to
 * the user's Preferences, and others live only in memory with fixed defaults. configureInstrument
 * must run first, because it opens the Preferences node, fills the shared table of approved result
 * types and loads every field, giving the persisting setters a node to write to. Rack slots sit in
 * two parallel 20-element arrays, with a name and a use flag at each index. The idle time stamp
 * and timer flag are static, so all instances share them, and checkIp is a standalone validator
 * that returns null for an acceptable address.
 */
package TransferUtility.model;

import java.time.LocalTime;
import java.util.prefs.Preferences;

public class Instrument {

	private Preferences prefs;
	private String instrumentName,
				   ipAddress,
			       preferredName,
			       preferredWeight,
			       preferredType,
			       preferredFactor;

	/**
	 * Preference keys: each persisting setter writes under one and loadConfig reads it back, so
	 * renaming a key leaves values saved under the old key unread.
	 */
	private String idInstrumentName = "instrumentName",
			       idIpAddress = "ipAddress",
			       idPreferredName = "preferredName",
			       idPreferredWeight = "preferredWeight",
			       idPreferredType = "preferredType",
				   idPreferredFactor = "preferredFactor",
				   idDateFormat = "dateFormat",
				   idLogFile = "logFile";
	private String userName = "service",
			       userLogin = "SERVICE_LOGIN_PLACEHOLDER",
			       selectedRack = null,
			       ftpFileLocation = "A:/",
			       wDirectory = null,
			       dDirectory = null;
	private Integer size = null;
	private String dateformat = "EU";
	// Time of the last activity, checked by the idle timer
	private static LocalTime timeStamp = LocalTime.now();
	/**
	 * Static like timeStamp; it is false while an idle re-login is pending.
	 */
	private static Boolean timerStatus = true;
	
	// Racks in a KjelROC
	private final String rackNames[] = new String[20];
	/**
	 * Use flag for each slot, at the same index as rackNames; loadConfig sets 1 for named racks
	 * and 0 for slots 7 to 17, and leaves slot 0 null in both arrays.
	 */
	private final Integer rackUses[] = new Integer[20]; // 0 for no use
	
	private Boolean logFile = false;
	
	/**
	 * Static and holding only nulls until configureApprovedResultTypes runs, so
	 * getApprovedResultTypes returns null before then; valid indices are 0 to 18.
	 */
	private static final String[] approvedResultTypes = new String[19];

	public static String checkIp (String ipAddress) {
		
		String result = null;
		int countDots = 0;
		
		if (ipAddress.length() > 15 || ipAddress.length() < 7) {
			result = "Err:";
		}
		
		for (int i = 0; i < ipAddress.length(); i++) {
			if ((ipAddress.charAt(i)) == '.') {
				countDots++;
			}
			try {
				if ((ipAddress.charAt(i)) != '.') {
				int numberCheck = Character.getNumericValue (ipAddress.charAt(i));
					// getNumericValue gives -1 for characters with no numeric value and 10 or more
					// for letters, so both cases land here.
					if (numberCheck > 9 || numberCheck < 0) {
						result = "Err [27]";
					}
				} 
			} catch ( Exception e ) {
				result = "Err [28]";
			}
		}
		if (!(countDots == 3)) {
			result = "Err [29]";
		}
		for (String octet : ipAddress.split("\\.")) {
			// String comparison is lexicographic, which matches numeric order only for
			// equal-length digit strings, hence the length-3 guard; shorter octets can be at most
			// 99.
			if (octet.length() > 3 || (octet.length() == 3 && octet.compareTo("255") > 0)) result = "Err [27]";
		}
		return result;
	}
	
	public void configureApprovedResultTypes() {
		approvedResultTypes[0] = "%Protein";
		approvedResultTypes[1] = "%N";
		approvedResultTypes[2] = "ml";
		approvedResultTypes[3] = "mlBlank";
		approvedResultTypes[4] = "%Rec";
		approvedResultTypes[5] = "ref-Rec";
		approvedResultTypes[6] = "%N+";
		approvedResultTypes[7] = "mgN/ml";
		approvedResultTypes[8] = "mgN/kg";
		approvedResultTypes[9] = "mgN/g";
		approvedResultTypes[10] = "mgNH3/kg";
		approvedResultTypes[11] = "mgN";
		approvedResultTypes[12] = "mgN/l";
		approvedResultTypes[13] = "mgN/100ml";
		approvedResultTypes[14] = "gN/100ml";
		approvedResultTypes[15] = "mgProtein";
		approvedResultTypes[16] = "mgN/100g";
		approvedResultTypes[17] = "gN/kg";
		approvedResultTypes[18] = "%DD";
	}
	
	public void configureInstrument () {
		// The node path is this class's full name, so settings persist per user across runs; prefs
		// is assigned only here, so a persisting setter called before this throws
		// NullPointerException.
		prefs = Preferences.userRoot().node(this.getClass().getName());
		
		configureApprovedResultTypes();
		loadConfig();
		
	}

	/**
	 * Each prefs.get supplies the default used when the key was never stored, and preferredName
	 * defaults to null. The non-preference fields are reset to fixed values on every call, which
	 * discards their in-memory changes.
	 */
	private void loadConfig() {
		
		instrumentName = prefs.get(idInstrumentName, "KjelROC");
		ipAddress = prefs.get(idIpAddress, "192.168.0.100");
		preferredName = prefs.get(idPreferredName, null);
		preferredWeight = prefs.get(idPreferredWeight, "");
		preferredType = prefs.get(idPreferredType, "%Protein");
		preferredFactor = prefs.get(idPreferredFactor, "6.25");
		logFile = Boolean.valueOf(prefs.get(idLogFile, "false"));
		userName = "service";
		userLogin = "SERVICE_LOGIN_PLACEHOLDER";
		dateformat = prefs.get(idDateFormat,"EU");
		wDirectory = System.getProperty("user.home");
		dDirectory = System.getProperty("user.home");
		// 20 matches the length of the rack arrays.
		size = 20;
		rackNames[1] = "rack-a";
		rackUses[1] = 1;
		rackNames[2] = "rack-b";
		rackUses[2] = 1;
		rackNames[3] = "rack-c";
		rackUses[3] = 1;
		rackNames[4] = "rack-d";
		rackUses[4] = 1;
		rackNames[5] = "rack-e";
		rackUses[5] = 1;
		rackNames[6] = "rack-f";
		rackUses[6] = 1;
		rackNames[18] = "ERack";
		rackUses[18] = 1;
		rackNames[19] = "Express";
		rackUses[19] = 1;
	
		//create empty racks
		for (int i = 7; i < 18; i++) {
			rackUses[i] = 0;
		}
		
	}
	
	public void setwDirectory (String wDirectory) {
		this.wDirectory = wDirectory;
	}

	public void setdDirectory (String dDirectory) {
		this.dDirectory = dDirectory;
	}
	
	public void setSize (Integer size) {
		this.size = size;
	}
	
	/**
	 * place must be 0 to 19, or the array access throws ArrayIndexOutOfBoundsException; the same
	 * holds for setRackUse and the rack getters.
	 */
	public void setRackName (String name, int place) {
		this.rackNames[place] = name;
	}

	public void setRackUse (int use, int place) {
		this.rackUses[place] = use;
	}
	
	public void setSelectedRack (String selectedRack) {
		this.selectedRack = selectedRack;
	}
	
	public void setFtpFileLocation (String ftpFileLocation) {
		this.ftpFileLocation = ftpFileLocation;
	}
	
	/**
	 * Writes the static field, so updating through any instance resets the idle clock that every
	 * instance reads.
	 */
	public void setTimeStamp (LocalTime timeStamp) {
		Instrument.timeStamp = timeStamp;
	}
	
	public void setTimerStatus (Boolean timerStatus) {
		Instrument.timerStatus = timerStatus;
	}
	
	public String getInstrumentName() {
		return instrumentName;
	}

	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getwDirectory() {
		return wDirectory;
	}

	public String getdDirectory() {
		return dDirectory;
	}

	public Integer getSize() {
		return size;
	}
	
	public String getRackName (int i) {
		return rackNames[i];
	}
	
	public String getUserName() {
		return userName;
	}

	public String getUserLogin() {
		return userLogin;
	}
	
	public Integer getRackUse (int i) {
		return rackUses[i];
	}

	public String getSelectedRack () {
		return this.selectedRack;
	}
	
	public String getFtpFileLocation () {
		return this.ftpFileLocation;
	}
	
	public String getPreferredName() {
		return preferredName;
	}

	public String getPreferredWeight() {
		return preferredWeight;
	}

	public String getPreferredType() {
		return preferredType;
	}
	
	public String getPreferredFactor() {
		return preferredFactor;
	}
	
	public String getDateformat() {
		return dateformat;
	}
	
	public static String getApprovedResultTypes(int i) {
		return approvedResultTypes[i];
	}
	
	public LocalTime getTimeStamp () {
		return timeStamp;
	}
	
	public Boolean getTimerStatus () {
		return timerStatus;
	}
	
	public Boolean getLogFile() {
		return logFile;
	}
	
	/**
	 * This setter and the ones below update both the field and Preferences; Preferences.put
	 * rejects a null value with NullPointerException, so callers must pass non-null values.
	 */
	public void setInstrumentName (String name) {
		this.instrumentName = name;
		prefs.put(idInstrumentName, name);
	}
	
	public void setIpAddress (String ipAddress) {
		this.ipAddress = ipAddress;
		prefs.put(idIpAddress, ipAddress);
	}

	public void setPreferredName(String preferredName) {
		this.preferredName = preferredName;
		prefs.put(idPreferredName, preferredName);
	}

	public void setPreferredWeight(String preferredWeight) {
		this.preferredWeight = preferredWeight;
		prefs.put(idPreferredWeight, preferredWeight);
	}

	public void setPreferredType(String preferredType) {
		this.preferredType = preferredType;
		prefs.put(idPreferredType, preferredType);
	}
	
	public void setPreferredFactor(String preferredFactor) {
		this.preferredFactor = preferredFactor;
		prefs.put(idPreferredFactor, preferredFactor);
	}
	
	public void setDateformat (String newDateFormat) {
		dateformat = newDateFormat;
		prefs.put(idDateFormat,dateformat);
	}
	
	public void setLogFile(Boolean logFile) {
		this.logFile = logFile;
		// Stored as "true" or "false" and read back with Boolean.valueOf, so any other stored text
		// loads as false.
		prefs.put(idLogFile, String.valueOf(logFile));
	}
	
}
