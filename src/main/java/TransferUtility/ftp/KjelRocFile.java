package TransferUtility.ftp;

import TransferUtility.model.Instrument;
import TransferUtility.model.User;
import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The KjelRocFile-class handles both incoming and outgoing files to and from the instrument.
 * 
 * @see TransferUtility
 *
 */

public class KjelRocFile {
	
	private String status;
	/**
	 * Holds raw lines, each with "\n" appended by the read methods.
	 */
	private List<String> csvData;
	/**
	 * Holds the whole text for the string read and write pair.
	 */
	private String dataContent;
	private String value;
	/**
	 * Holds the fields split on ';' from csvData.
	 */
	private List<String> data;
	
	
	public KjelRocFile() {
		
		this.status = null;
		this.csvData = new ArrayList<>();
		this.dataContent = "";
		this.data = new ArrayList<>();
	}
	
	/**
	 * Method for clearing memory, when creating and deleting instances of this class.
	 */
	
	public void clearFile() {
		
		// After this, the read and write methods throw NullPointerException on the cleared lists,
		// so the instance can't be reused.
		this.csvData = null;
		this.data = null;
		this.value = null;
	}
	
	/**
	 * Method retrieves a list of all files in the local program directory ("addprg").
	 * 
	 * @param	kjelroc; instrument whose working directory holds the program directory.
	 * @return  List<String>; list of file paths, or null on error.
	 */
	
	public List<String> getFilesinDirectory(Instrument kjelroc) {
	     
	    // Files.walk is recursive, so files in subdirectories are included. A missing directory
	    // throws and yields null.
	    try (Stream<Path> walk = Files.walk(Paths.get(kjelroc.getwDirectory() + "/addprg/"))) {

	        List<String> result = walk.filter(Files::isRegularFile)
	                .map(x -> x.toString()).collect(Collectors.toList());

	        return result;

	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    return null;
	}
	
	/**
	 * Method for reading contents of file to application. Same as readFromFtp, but reads from filesystem.
	 * 
	 * @param	file location as a path String.
	 * @return 	boolean if successfull - true, or not - false.
	 */
	
	public boolean readFromFilesystem(String location) {
		
		boolean result = true;
		
		try(FileReader fReader = new FileReader(location)) {			
			
			try(BufferedReader bReader = new BufferedReader(fReader)) {
				
				String line;
				while((line = bReader.readLine()) != null) {
					// Lines are appended to whatever csvData already holds. A second call also
					// re-splits the earlier lines into data.
					csvData.add(line + "\n");
				}
			}
		} catch (Exception e) {
			result = false;
        }
		
		// Splitting runs even after a read failure, on whatever was read, and result stays false.
		for (int loop = 0; loop < csvData.size(); loop++) {
			
			this.value = csvData.get(loop);
			
			// A field is kept only when a ';' follows it, and the final "\n" is never examined.
			// For example, "a;b;\n" gives "a" and "b", while "a;b\n" gives only "a".
			for (int i = 0, start = 0, end = 0; i < value.length()-1; i++) {
				// Loop finds a ; , and copies substring from start position to ; position. Then sets start variable to ;position + 1 to start searching from this position.
				if (this.value.charAt(i) == ';') {
					end = i;
					this.data.add(value.substring(start, end));
					start = i + 1;
				}
			}
		}
		return result;
	}
	
	public String readStringFromFilesystem(String location) {
		
		try(FileReader fReader = new FileReader(location)) {			
			
			try(BufferedReader bReader = new BufferedReader(fReader)) {
				
				String line;
				while((line = bReader.readLine()) != null) {
					// Lines are joined without separators and appended to the existing content, so
					// "ab" and "cd" give "abcd".
					dataContent = dataContent + line;
				}
			}
		} catch (Exception e) {
			// On failure "" is returned, but dataContent keeps any part already read.
			return "";
        }
		return dataContent;
	}
	
	/**
	 * Method for writing the stored lines to the filesystem.
	 * 
	 * @param 	file location as a path String.
	 * @return	String that will be null if write proces was successful or contain error message if not.
	 */
	
	public String writeToFilesystem(String location) {
		
		// null means success; otherwise this holds the localized error.IO text.
		String result = null;
		
		 // Retrieve label-formatted strings for all non-blocking feedback in chosen language.
        User user = new User();
    	Locale locale = new Locale(user.getLocale());
    	ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
    	ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
		
		// FileWriter truncates an existing file and uses the platform default charset.
		try(FileWriter fWriter = new FileWriter(location)) {
			
			try(BufferedWriter bWriter = new BufferedWriter(fWriter)) {
				
				for (int i = 0; i< csvData.size(); i++) {
					
					bWriter.write(csvData.get(i) + "\n");
				}	
			}
		} catch (Exception e) { result = (messages.getString("error.IO"));
        }
		
		return result;
	}
	
	public String writeStringToFilesystem(String location) {
		
		String result = null;
		
		 // Retrieve label-formatted strings for all non-blocking feedback in chosen language.
        User user = new User();
    	Locale locale = new Locale(user.getLocale());
    	ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
    	ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
		
		try(FileWriter fWriter = new FileWriter(location)) {
			
			try(BufferedWriter bWriter = new BufferedWriter(fWriter)) {
				
					bWriter.write(dataContent);
					
			}
		} catch (Exception e) {
			result = (messages.getString("error.IO"));
        }
		return result;
	}
	
	/**
	 * This method retrieves a file from the instrument and stores it in a local temporary file
	 * ("temp.csv" in the user's home directory), then reads its lines and splits them into fields.
	 * 
	 * @param 	targetFile, 	path to file on FTP server (instrument).
	 * @return 	boolean, true if retrieve succeeded, false if not.
	 */
	
	public boolean readFromFtp(Instrument kjelroc, String targetFile, FTPHandler ftpHandler) {
		
		// The temporary file has a fixed name in the home directory. It is removed after a failed
		// download and after splitting.
		String pcFile = System.getProperty("user.home") + "/temp.csv";
		boolean done = false;
		FTPClient client = ftpHandler.getClient();
		
		// Retrieve label-formatted strings for all non-blocking feedback in chosen language.
        User user = new User();
    	Locale locale = new Locale(user.getLocale());
    	ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
    	ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
		
		try (OutputStream output = new FileOutputStream(pcFile)) {
			
			client.setSoTimeout(5000);
			done = client.retrieveFile(targetFile, output);
			output.close();
			
		} catch (Exception e) {
			// Removes the partial download. The reply code shown is the last one the server sent.
			new File(pcFile).delete();
			ftpHandler.setLastReport("FTP [" + client.getReplyCode() + "]: " + messages.getString("dialog.no_files_retrieved"));
			return false;
		}
		
		// done is false when the server refused the transfer without an exception. In that case
		// nothing is read, and the temporary file is still removed below.
		if (done) {
			
			try (FileReader fReader = new FileReader(pcFile)) {

					try (BufferedReader bReader = new BufferedReader(fReader)) {

						String line;
						while ((line = bReader.readLine()) != null) {
							csvData.add(line + "\n");
						}
					}
				} catch (Exception e) {
					ftpHandler.setLastReport(messages.getString("error.IO"));
					return false;
				}
			
			for (int loop = 0; loop < csvData.size()-1; loop++) {
				
				this.value = csvData.get(loop);
				
				// For example, "a;b\n" (length 4) gives "a" at the ';' and "b" at i = 2. A line
				// ending in ';' adds no empty last field, and a line holding only "\n" adds
				// nothing.
				for (int i = 0, start = 0, end = 0; i < value.length(); i++) {
					// Loop finds a ";" and copies substring from start position to ";" position. Then sets start variable to ";"-position + 1 to start searching from this position.
					
					if (this.value.charAt(i) == ';') {
						end = i;
						this.data.add(value.substring(start, end));
						start = i + 1;
					}
					// At the character before the trailing \n, copy the last field without the \n.
					else if (i == value.length() - 2) {
						end = i;
						this.data.add(value.substring(start, i+1));
						start = i + 1;
					}
				}
			}
		
		}
		
			// Delete failures are ignored so they don't change the returned result.
			try {
				Path path = Paths.get(pcFile);
				Files.deleteIfExists(path);
				
			} catch (Exception e) {
	
			}
		
		return done;
	}
	
	/**
	 * This method retrieves selected settings-ini file from the instrument and stores it in the 
	 * instrument's local data directory. An empty retrieved file is deleted.
	 * 
	 * @param 	targetDirectory, targetFile; 	location of the file on FTP server (instrument).
	 * @return 	boolean, true if retrieve succeeded, false if not.
	 */
	
	public boolean readSettingsFromFtp(Instrument kjelroc, String targetDirectory, String targetFile, FTPHandler ftpHandler) {
		
		// Retrieve label-formatted strings for all non-blocking feedback in chosen language.
        User user = new User();
    	Locale locale = new Locale(user.getLocale());
    	ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
    	ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
    	// The file is saved under kjelroc.getdDirectory() with the same file name, overwriting any
    	// local copy.
    	String pcFile = kjelroc.getdDirectory() + "/" + targetFile;
		boolean done = false;
		FTPClient client = ftpHandler.getClient();
		
		try (OutputStream output = new FileOutputStream(pcFile)) {
			
			client.setSoTimeout(5000);
			done = client.retrieveFile(targetDirectory + "/" + targetFile, output);
			output.close();
			
			File file = new File(pcFile);
			// The output file exists even if nothing arrived. An empty result is removed after
			// close, when its size is final, so an empty remote file leaves no local copy while
			// done can still be true.
			if (file.length() == 0) {
				Files.delete(Paths.get(pcFile));
			}

		} catch (Exception e) {
			ftpHandler.setLastReport("FTP [" + client.getReplyCode() + "]: " + messages.getString("dialog.no_files_retrieved"));
			return false;
		}
		
		return done;
	}
	
	/**
	 * This method writes the stored lines to a local temporary file in the user's home directory
	 * and sends it to the instrument.
	 * 
	 * @param 	targetFile,  file name on the instrument.
	 * @return 	boolean, true if sending succeeded, false if not.
	 */
	
	public boolean writeToFtp(Instrument kjelroc, String targetFile, FTPHandler ftpHandler) {
		
		// The local copy takes the target's name in the home directory. storeFile below writes
		// that name into the current server working directory.
		String file = System.getProperty("user.home") + "/" + targetFile;
		FTPClient client = ftpHandler.getClient();
		
		// Retrieve label-formatted strings for all non-blocking feedback in chosen language.
        User user = new User();
    	Locale locale = new Locale(user.getLocale());
    	ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
    	ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
 
		try(FileWriter fWriter = new FileWriter(file)) {
			
			try(BufferedWriter bWriter = new BufferedWriter(fWriter)) {
				
				for (int i = 0; i< csvData.size(); i++) {
					bWriter.write(csvData.get(i) + "\n");
				}	
			}
		} catch (Exception e) {
			ftpHandler.setLastReport(messages.getString("error.unsuccessful_sent"));
			return false;
		}
		
		try (InputStream input = new FileInputStream(file)) {
			
			client.setSoTimeout(5000);
			boolean done = client.storeFile(targetFile, input);
			input.close();
			
			if (!done) {
				ftpHandler.setLastReport(messages.getString("error.unsuccessful_sent"));
				return false;
			} 
		} catch (Exception e) { 
			new File(file).delete();
			ftpHandler.setLastReport(messages.getString("error.unsuccessful_sent"));
			return false;
		}
		
		try {
			Path path = Paths.get(file);
			Files.deleteIfExists(path);
			
		} catch (Exception e) {

		}
		
		return true;
	}
	
	/**
	 * This method sends the user defined Settings-file to the instrument.
	 * 
	 * @return 	boolean, true if transfer succeeded or there is no local file to send, false if not.
	 */
	
	public boolean writeSettingsToFtp(Instrument kjelroc, String targetDirectory, String targetFile, FTPHandler ftpHandler) {
		
		// This reads from getwDirectory(), while readSettingsFromFtp saves to getdDirectory().
		File checkFile = new File(kjelroc.getwDirectory() + "/" + targetFile);
		
		if (checkFile.exists()) {
			
			FTPClient client = ftpHandler.getClient();
			
			// Retrieve label-formatted strings for all non-blocking feedback in chosen language.
	        User user = new User();
	    	Locale locale = new Locale(user.getLocale());
	    	ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
	    	ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
	 
			try (InputStream input = new FileInputStream(kjelroc.getwDirectory() + "/" + targetFile)) {
				// The server copy is deleted first and the result is ignored. If the store below
				// fails, the server keeps no copy.
				client.deleteFile(targetDirectory + "/" + targetFile);
				client.setSoTimeout(5000);
				client.enterLocalPassiveMode();
				boolean done = client.storeFile(targetDirectory + "/" + targetFile, input);
				input.close();
				
				if (done) {
					return true;
				} else {
					ftpHandler.setLastReport(messages.getString("error.unsuccessful_sent"));
					return false;
				}
			} catch (Exception e) { 
				ftpHandler.setLastReport(messages.getString("error.unsuccessful_sent"));
				return false;
			}
		}
		// No local file means nothing to send, which is reported as success.
		return true;
	}

// Accessors
	
	public List<String> getList() { return this.data; }
	/**
	 * Keeps the caller's list itself, so later reads append into it.
	 */
	public void setList(List<String> file) { this.csvData = file; }
	public void setString(String file) { this.dataContent = file; }
	public String getStatus() { return this.status; }
	public void setStatus(String status) { this.status = status; }
}
