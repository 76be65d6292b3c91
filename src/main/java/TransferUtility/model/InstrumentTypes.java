package TransferUtility.model;

/*
 * Types of instruments supported by this app.
 */
public enum InstrumentTypes {
	
	/**
	 * The two instrument kinds this app recognises.
	 */
	PC,
	KJELROC

}
