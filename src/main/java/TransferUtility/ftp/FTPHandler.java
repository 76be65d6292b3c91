package TransferUtility.ftp;

import TransferUtility.model.Instrument;
import TransferUtility.model.User;
import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The TransferUtility.ftp package handles the connection between the computer and the instrument. 
 * It also handles file transfers between the computer and the instrument.
 * 
 * @see TransferUtility
 *
 */

public class FTPHandler {
	
	private String lastReport;
	private int lastReportType;

	private DoubleProperty progressStatus;
	private StringProperty progressInfo;
	private int numberTransfer;
	private double progressSteps;
	private boolean connected;
	
	private List<String> ftpFilesToTransfer;
	private int filesToTransfer;
	
	private FTPClient client;
	
	public FTPHandler() {

		this.lastReport = " ";
		this.lastReportType = 0;
		this.progressStatus = new SimpleDoubleProperty(0.0);
		this.progressInfo = new SimpleStringProperty(" ");
		this.numberTransfer = 0;
		this.progressSteps = 0.0;
		this.connected = false;
		this.ftpFilesToTransfer = new ArrayList<>();
		this.filesToTransfer = 0;
	}
	
	/**
	 * Connects in two phases: opening the connection and checking the greeting, then logging in.
	 * Returns true only when login succeeded. On every false return, lastReport holds a localized
	 * message.
	 */
	public boolean connect(Instrument kjelroc) {
		
		this.client = new FTPClient();
		
		// Retrieve label-formatted strings for all non-blocking feedback in chosen language.
		User user = new User();
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		try {
			
			// Set connection timeout, initiate and check connection status.
			client.setConnectTimeout(3000);
			// The single-argument connect uses the default FTP port 21. The 3000 ms limit above
			// covers only opening the socket.
			client.connect(kjelroc.getIpAddress());
			
            // After connection attempt, check the reply code to verify success.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            	
                client.disconnect();
                this.lastReport = ("FTP [" + client.getReplyCode() + "]: " + messages.getString("error.server_refused_connection"));
                return false;
            } else {
            	this.connected = true;
            }
			
		} catch (Exception e) {
			// The generic message is set first. The two checks below replace it only on an exact
			// match of the exception text, so any other wording keeps the generic message.
			this.lastReport = ("FTP: " + messages.getString("error.no_connection"));     
			
			// Use a more specific message for known causes.
			if ("Network is unreachable".equals(e.getMessage())) {
				this.lastReport = (messages.getString("error.unreachable_network"));
			}
			if ("connect timed out".equals(e.getMessage())) {
				this.lastReport = (messages.getString("error.connection_timed_out"));
			}
			return false;
		}
			
		try {
			
			// Log in to server.
			client.setSoTimeout(5000);
			boolean login = client.login(kjelroc.getUserName(), kjelroc.getUserLogin());
			if (login) {
				// Both settings apply to every later transfer on this client. ASCII mode lets line
				// endings be converted, and passive mode makes the client open the data
				// connections.
				client.setFileType(FTP.ASCII_FILE_TYPE);
				client.enterLocalPassiveMode();
				return true;
			} else {
                client.disconnect();
				// Resetting the flag makes changeFtpDirectory and disConnect return false early.
				this.connected = false;
				this.lastReport = "FTP [" + client.getReplyCode() + "]: " + messages.getString("error.login_failed");
				return false;
			}
		} catch (IOException e) {
			this.lastReport = "FTP: " + messages.getString("error.login_failed");
			return false;
		}
	}
	
	/**
	 * This method changes the server-side working-directory of the FTP connection 
	 * to the file location configured for the instrument.
	 * 
	 * @param 	kjelroc;						Object containing instrument data.
	 * @return	boolean;						True if the change was attempted on a live connection, false otherwise.
	 */
	
	public boolean changeFtpDirectory(Instrument kjelroc) {
				
		// Retrieve label-formatted strings for all non-blocking feedback in chosen language.
		User user = new User();
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
		
		// The flag covers a session that was never opened. isConnected below catches a socket that
		// has been closed since.
		if (!this.connected) {
			return false;
		}
		
		try {
			
			if (!client.isConnected()) {
				this.lastReport = "FTP: " + messages.getString("error.no_connection");
				return false;
			}
			
			client.setSoTimeout(5000);
			// The server's answer is not checked, so true does not mean the directory was entered.
			client.changeWorkingDirectory(kjelroc.getFtpFileLocation());
			return true;
		} catch (IOException e) {
			this.lastReport = "FTP: " + messages.getString("error.directory_change_failed");
			return false;
		}

	}
	
	/**
	 * countResultTubesOnFtp counts the .csv result files on the server and collects their paths.
	 * If the working directory is a result directory, its files are listed directly,
	 * otherwise each of its subdirectories is searched.
	 * 
	 * @return	true if the listing succeeded, false if not.
	 */
	
	public boolean countResultTubesOnFtp() {
				
		// Both are reset before listing so repeated calls don't accumulate. Afterwards
		// filesToTransfer equals the list size.
		this.filesToTransfer = 0;
		this.clearFtpFilesToTransfer();
		
		try {

			client.printWorkingDirectory();

			// A working directory whose path contains "/A/r/" holds the result files itself. Its
			// entries are stored as absolute paths.
			if (client.printWorkingDirectory().contains("/A/r/")) {

				FTPFile[] ftpFiles = client.listFiles();
				for (FTPFile file : ftpFiles) {

					if (file.getType()== FTPFile.FILE_TYPE) { 
						// This matches ".csv" anywhere in the name, so "x.csv.bak" also counts.
						if (file.getName().contains(".csv")) {
							this.filesToTransfer++;
							this.addFtpFilesToTransfer(client.printWorkingDirectory() + "/" + file.getName());
						}
					}
				}
			} else {

				FTPFile[] ftpDirectories = client.listDirectories();
				for (FTPFile ftpDirectory : ftpDirectories) {

					// "." and ".." are skipped because entering them would not reach a
					// subdirectory.
					if (!ftpDirectory.getName().equals(".") && !ftpDirectory.getName().equals("..")) {
						if (!client.changeWorkingDirectory(ftpDirectory.getName())) continue;		// Not entered: its files can't be listed.
						client.printWorkingDirectory();
						FTPFile[] ftpFiles = client.listFiles();
						for (FTPFile file : ftpFiles) {	
							if (file.getType()== FTPFile.FILE_TYPE) { 
								if (file.getName().contains(".csv")) {
									this.filesToTransfer++;
									// Paths are stored relative to the starting directory. For
									// example, subdirectory "run1" with file "t1.csv" gives
									// "run1/t1.csv".
									this.addFtpFilesToTransfer(ftpDirectory.getName() + "/" + file.getName());
								}
							}
						}
						// Returns to the starting directory so the next relative name resolves. An
						// exception inside the loop leaves the session in the subdirectory.
						client.changeWorkingDirectory("..");
					}
				}
			}

		} catch (IOException e) {
			User user = new User();
			Locale locale = new Locale(user.getLocale());
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
			this.lastReport = "FTP: " + messages.getString("error.no_connection");
			return false;
		}

		return true;
	}
	
	/**
	 * This method counts the programs in the server-side "addprg/" directory 
	 * and collects their names.
	 * 
	 * @return 	true if the listing succeeded, false if not.
	 */

	public boolean countProgramsOnFtp(Instrument kjelroc) {
		
		this.filesToTransfer = 0;
		this.clearFtpFilesToTransfer();
		
		try {

			// The path is relative to the current working directory. Every entry except "." and
			// ".." is counted, directories included, and stored by name only.
			if (!client.changeWorkingDirectory("addprg/")) return true;		// No program directory: no programs.
			FTPFile[] ftpFiles = client.listFiles();
			for (FTPFile file : ftpFiles) {
				if (!file.getName().equals(".") & !file.getName().equals("..")) {
					this.filesToTransfer++;
					this.addFtpFilesToTransfer(file.getName());
				}
			}
			
			// Restores the working directory for later relative paths.
			client.changeWorkingDirectory("..");

		} catch (IOException e) {
			User user = new User();
			Locale locale = new Locale(user.getLocale());
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
			this.lastReport = "FTP: " + messages.getString("error.no_connection");
			return false;
		}

		return true;
	}
	
	/**
	 * This method ends the FTP session by logging out of the server and terminating the connection to the host.
	 * 
	 * @return  false if no connection was ever established or closing failed, true otherwise.
	 */
	
	public Boolean disConnect() {
		
		// Retrieve label-formatted strings for all non-blocking feedback in chosen language.
		User user = new User();
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
		
		// No client call is made when no session was established.
		if (!this.connected) {
			return false;
		}
		
		try {

			if (client.isConnected()) {
				// The finally block makes disconnect run even when logout throws. The exception
				// still reaches the catch, and false is returned. An already closed socket counts
				// as success.
				try {
					client.logout();
				} finally {
					client.disconnect();
				}
			}
		} catch (IOException e) {
			this.lastReport = "FTP: " + messages.getString("error.no_connection");
			return false;
		}

		return true;
	}
	
	// Accessors
	public List<String> getFtpFilesToTransfer() { return this.ftpFilesToTransfer;}
	public void addFtpFilesToTransfer(String file) {
		this.ftpFilesToTransfer.add(file);
	}
	public void clearFtpFilesToTransfer() {
		this.ftpFilesToTransfer.clear();
	}
	
	public int getFilesToTransfer() {
		return this.filesToTransfer;
	}

	public String getLastReport() {
		return this.lastReport;
	}

	public void setLastReport(String lastReport) {
		this.lastReport = lastReport;
	}

	public DoubleProperty getProgressStatus() { return this.progressStatus;} 
	public double getProgressStatusAsDouble() {return this.progressStatus.get();}
	public void setProgressStatus(double newValue) {this.progressStatus.set(newValue);}
	public double getProgressSteps() { return this.progressSteps; }
	public void setProgressSteps(double progressSteps) {this.progressSteps = progressSteps;}
	public StringProperty progressInfoProperty() { return this.progressInfo; }
	public void setProgressInfo(String value) {this.progressInfo.set(value);}
	
	public int getNumberTransfer() {
		return this.numberTransfer;
	}

	public void setNumberTransfer(int numberTransfer) {
		this.numberTransfer = numberTransfer;
	}
	
	public FTPClient getClient() {
		return client;
	}
	
	public int getLastReportType() {
		return lastReportType;
	}

	public void setLastReportType(int lastReportType) {
		this.lastReportType = lastReportType;
	}
}
