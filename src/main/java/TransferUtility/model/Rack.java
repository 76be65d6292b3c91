/*
 * Rack holds an ordered list of Tube objects together with a rack name, a one-letter rack status
 * and a rackSize counter. Most loops use rackSize, not the list size, as their bound, so the two
 * must stay in step. Tubes enter the rack through the sized constructor, through files loaded by
 * addTube or addTubeLog, or by parsing a decrypted signed file. Results leave as a header line
 * plus per-tube lines written through KjelRocFile, as an optional log file, as a
 * Blowfish-encrypted Base64 signed file, or as a JavaFX GridPane report.
 */
package TransferUtility.model;

import TransferUtility.ftp.KjelRocFile;
import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Rack {
	private String rackStatus;
	private String rackName;
	private final String sampler;
	private Integer rackSize;
	/**
	 * Tube i sits at index i. Code that walks this list by rackSize throws
	 * IndexOutOfBoundsException if rackSize is larger than the list.
	 */
	public final List<Tube> rackTube = new ArrayList<Tube>();
	
	public Rack(){
		super();
		rackStatus = "E"; //empty
		rackName = "";
		sampler = "";
		rackSize = 0;
	}
	
	public Rack(String name, Integer size){
		super();
		rackStatus = "I"; //inizialised
		rackName = name;
		sampler = "";
		rackSize = size;
		
		// Tubes are numbered from 1. For example, size 3 gives tubes 1, 2 and 3 at indices 0 to 2,
		// each tagged with the rack name.
		for(int i=0; i < size; i++) {
			rackTube.add(new Tube(i+1));
			rackTube.get(i).setRackName(name);
		}
	}
	
	/**
	 * Appends rackSize new numbered tubes and leaves rackSize unchanged. On an empty list after
	 * setRackSize(4), this yields tubes 1 to 4 at indices 0 to 3.
	 */
	public void initWeightTubes() {
		for(int i=0; i < rackSize; i++) {
			rackTube.add(new Tube(i+1));
			rackTube.get(i).setRackName(rackName);
		}
	}
	
	/**
	 * Checks only the first rackSize tubes and counts those whose status is "W".
	 */
	public int countWeightTubes() {
		int counter = 0;
		for(int i=0; i < rackSize; i++) {
			if (rackTube.get(i).getTubestatus().equals("W")) 
				counter++;
		}
		return counter;
	}
	
	/**
	 * Besides emptying the list, this resets rackSize to 0, so every later rackSize-bounded loop
	 * does nothing until tubes are added again.
	 */
	public void deleteAllTubesInRack() {
		this.rackStatus = "I";
		for(int i=0; i < rackSize; i++) {
			rackTube.clear();
		}
		rackSize = 0;
	}
	
	/**
	 * Tubes stay in the list and rackSize is unchanged; each tube only receives the tubeClear flag
	 * through its own clearTube.
	 */
	public void clearRack(boolean tubeClear) {
		this.rackStatus = "I";
		for(int i=0; i < rackSize; i++) {
			rackTube.get(i).clearTube(tubeClear);
		}
	}
	
	/**
	 * The new tube is filled from the file's lines, and rackSize is incremented so that it keeps
	 * counting the appended tube.
	 */
	public void addTube(KjelRocFile file) {
		List<String> fileList = file.getList();
		Tube tube = new Tube();
		tube.setRackName(this.rackName);
		tube.loadTubeResult(fileList);		
		rackTube.add(tube);
		rackSize++;
	}
	
	public void addTubeLog(KjelRocFile file, KjelRocFile fileLog) {
		// Both lists are read before the tube is built: the first supplies the result fields, the
		// second the log fields.
		List<String> fileList = file.getList(); //data list
		List<String> fileListLog = fileLog.getList(); //log data list
		Tube tube = new Tube();
		tube.getTubeNumber(fileList);
		tube.setRackName(this.rackName);
		tube.loadTubeResult(fileList);		// raw data
		tube.loadTubeLog(fileListLog);		// log data
		rackTube.add(tube);
		rackSize++;
	}
	
	
	/**
	 * The key bytes come from the platform default charset, and Blowfish runs with the provider's
	 * default mode and padding. Any exception yields "" instead of being thrown.
	 */
	public String encryptText(String strClearText,String strKey)
	{
	    String strData="";
	    
	    try {
	        SecretKeySpec skeyspec=new SecretKeySpec(strKey.getBytes(),"Blowfish");
	        Cipher cipher=Cipher.getInstance("Blowfish");
	        cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
	        byte[] encrypted=cipher.doFinal(strClearText.getBytes());
	        strData=Base64.encodeBase64String(encrypted);
	        
	    } catch (Exception e) {
	       return "";
	    }
	    return strData;
	}
	 
	/**
	 * Although it declares Exception, every failure is caught and turned into "". That includes
	 * bad Base64, a wrong key and bad padding. readSignedResultsFromFilesystem treats "" as an
	 * unreadable file.
	 */
	public String decryptText(String strEncrypted,String strKey) throws Exception
	{
	    String strData="";
	    
	    try {
	        SecretKeySpec skeyspec=new SecretKeySpec(strKey.getBytes(),"Blowfish");
	        Cipher cipher=Cipher.getInstance("Blowfish");
	        byte[] encryptedBytes = Base64.decodeBase64(strEncrypted);
	        cipher.init(Cipher.DECRYPT_MODE, skeyspec);
	        byte[] decrypted=cipher.doFinal(encryptedBytes);
	        strData=new String(decrypted);
	        
	    } catch (Exception e) {
	        return "";
	    }
	    return strData;
	}
	
	
	
	/**
	 * Returns null unless tube i has status "W". Before writeTube runs, a missing weight becomes
	 * 0.00 and a missing result type becomes "ml", so the output never carries nulls for those two
	 * fields.
	 */
	public List<String> createListOfTubes(Instrument kjelroc, int i) {
		
		List<String> toWrite = null;
		
		if(rackTube.get(i).getTubestatus().equals("W")) {
			if(rackTube.get(i).getWeight() == null) rackTube.get(i).setWeight(0.00);
			if(rackTube.get(i).getResultType() == null) rackTube.get(i).setResultType("ml");
			toWrite = rackTube.get(i).writeTube();
		}
		return toWrite;
	}
	
		
	/**
	 * Writes one header line, then the lines of every tube whose status is "R" or "D". The
	 * instrument's log flag chooses the header and the per-tube writer.
	 */
	public void writeResultsToFilesystem(Instrument location ,String targetFile) {
		List<String> toWrite = new ArrayList<String>();
		KjelRocFile file = new KjelRocFile();
		
		if(location.getLogFile().equals(false)) {
			toWrite.add("\"Tag\",\"ID\",\"Rack\",\"Tube\",\"Weight/Volume\",\"Result Type\","
					+ "\"Factor\",\"Registration\",\"User\",\"Run ID\",\"Unit ID\",\"UnitName\","
					+ "\"Analysis Start\",\"Analysis End\",\"Operator\","
					+ "\"Titrant Concentration\",\"Blank\","
					+ "\"Program\",\"Result\",\"ResultVolume\",\"Status\",\"Error Log\"");
		} else {
			// The log variant has the same columns plus two trailing ones, matching the extra
			// fields from writeLimsTubeLog.
			toWrite.add("\"Tag\",\"ID\",\"Rack\",\"Tube\",\"Weight/Volume\",\"Result Type\","
					+ "\"Factor\",\"Registration\",\"User\",\"Run ID\",\"Unit ID\",\"UnitName\","
					+ "\"Analysis Start\",\"Analysis End\",\"Operator\","
					+ "\"Titrant Concentration\",\"Blank\","
					+ "\"Program\",\"Result\",\"ResultVolume\",\"Status\",\"Error Log\""
					+ ",\"SW Version\",\"Log Actions\"");
		}
		
		for(int i=0; i < rackSize; i++) {
			if(rackTube.get(i).getTubestatus().equals("R") || rackTube.get(i).getTubestatus().equals("D")) {
				
				List<String> tubeStrings = null;
				
				if(location.getLogFile().equals(true)) {
					tubeStrings = rackTube.get(i).writeLimsTubeLog();
				} else {
					tubeStrings = rackTube.get(i).writeLimsTube(); 
				}
				
				toWrite.addAll(tubeStrings);
			}
		}
		
		// The same KjelRocFile object is reused for the log file below after its list is replaced.
		file.setList(toWrite);
		file.writeToFilesystem(targetFile);
		
		
		// Log file also written here (if selected)
		if(location.getLogFile().equals(true)) {
			List<String> toWriteLog = new ArrayList<String>();
			
			
			for(int i=0; i < rackSize; i++) {
				if(rackTube.get(i).getTubestatus().equals("R") || rackTube.get(i).getTubestatus().equals("D")) {
					
					List<String> tubeStrings = rackTube.get(i).writeLogfile();  
					toWriteLog.addAll(tubeStrings);
				}
			}
			
			file.setList(toWriteLog);
			
			// Swaps the last three characters for "txt", so "run.csv" becomes "run.txt". A path
			// shorter than three characters throws StringIndexOutOfBoundsException.
			targetFile = targetFile.substring(0, targetFile.length() - 3);
			targetFile = targetFile + "txt";
			file.writeToFilesystem(targetFile);
		}
		
	}
	
	/**
	 * Builds two signature lines and then the writeTube lines of every tube with status "R" or
	 * "D". It joins them with no separator, encrypts the result and writes it as one string.
	 */
	public boolean writeSignedResultsToFilesystem(String targetFile) {
		List<String> toWrite = new ArrayList<String>();
		KjelRocFile file = new KjelRocFile();
		User name = new User();
		DateFormat kjelrocFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		
		// Fields end with ";" because the reader splits the decrypted text on ";" to find
		// "Signature:", the name, "Signed Date:" and the date.
		toWrite.add("Signature:;" + name.getUser() + ";");
		toWrite.add("Signed Date:;" + kjelrocFormat.format(new Date())+ ";");
		for(int i=0; i < rackSize; i++) {
			if(rackTube.get(i).getTubestatus().equals("R")|| rackTube.get(i).getTubestatus().equals("D")) {
				List<String> tubeStrings = rackTube.get(i).writeTube();
				toWrite.addAll(tubeStrings);
			}
		}
		String oneStringToWrite = "";
		// The lines are joined with no separator, so field boundaries depend entirely on the ";"
		// characters inside each line.
		for (int i=0; i < toWrite.size(); i++) {
			oneStringToWrite = oneStringToWrite + toWrite.get(i);
		}
		
		String encryptedToWrite = null;
		try {
			encryptedToWrite = this.encryptText(oneStringToWrite, "kjeldahl");
		} catch (Exception e) {
			return false;
		}
		
		
		file.setString(encryptedToWrite);
		file.writeStringToFilesystem(targetFile);
		return true;
	}
	
	/**
	 * Returns "signed by <user>" plus the signing date, or the placeholder "-\r\n-" when the file
	 * cannot be decrypted. As a side effect it appends one Tube per "Tag:" group.
	 */
	public String readSignedResultsFromFilesystem(String targetFile) {
		KjelRocFile file = new KjelRocFile();
		String result = file.readStringFromFilesystem(targetFile);
		String decryptedToRead = "-\r\n-"; // default signature entries
		
		try {
			decryptedToRead = this.decryptText(result, "kjeldahl");
			// Wrong file selected, abort
			if (decryptedToRead.equals("")) {
				return "-\r\n-"; // default signature entry
			}
		} catch (Exception e) {
			return "-\r\n-";  // default signature entry
		}
		
		
		String[] fields = new String[0];
		try {
			// The split gives a flat token list in which the signature header and every tube's
			// fields follow one another.
			fields = decryptedToRead.split(";");
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<String> fieldList = Arrays.asList(fields);
		String outputSignature = "";
		
		//read signature name and date
		int counter = 0;
		// If "Signature:" is at index 0, the name is at 1, "Signed Date:" at 2 and the date at 3,
		// and tube parsing starts at 4. If the token occurs more than once, the last match wins.
		for (int i=0; i < fieldList.size(); i++) {
			if ("Signature:".equals(fields[i])) {
				outputSignature = "signed by " + fields[i+1] + "\n";
				outputSignature = outputSignature + fields[i+3];
				counter = i+4;
			}
		}
		
		//read tube entries
		for (;counter < fields.length; counter++) {	
			if ("Tag:".equals(fields[counter])) {
				List<String> tubeData = new ArrayList<String>();
				tubeData.add(fields[counter]);
				counter++;
				while ((counter < fields.length-1) & (!"Tag:".equals(fields[counter]))) {
					tubeData.add(fields[counter]);
					counter++;
				}
				if(tubeData != null) {
					Tube tube = new Tube();
					tube.loadTubeResult(tubeData);	
					rackTube.add(tube);
					rackSize++;
				}
				// Steps back one token so that the for-loop's increment lands on the "Tag:" that
				// stopped the inner loop. For example, with tube tokens at 4 to 9 and "Tag:" at
				// 10, counter goes 10, then 9, then 10 again.
				if (!"Tag:".equals(fields[counter-1])) counter--;
			}
				
		}
		
		// The rack takes its name from the first tube's loaded rack name.
		if (rackSize > 0) {
			rackName = rackTube.get(0).getRackName();
		}
		return outputSignature;
	}
	
	/**
	 * Row 0 holds the title, row 1 the user and the date, and row 2 ten green headings. Each tube
	 * with status "R" or "D" goes in row i+3, so tubes with other statuses leave empty rows.
	 */
	public GridPane gridpaneResults(User user) {
		GridPane table = new GridPane();
		table.setStyle("-fx-background-color: transparent; -fx-font-size: 6;");
		
		ColumnConstraints col2 = new ColumnConstraints();
		ColumnConstraints col3 = new ColumnConstraints();
		ColumnConstraints col0 = new ColumnConstraints();
		ColumnConstraints col1 = new ColumnConstraints();
		ColumnConstraints col4= new ColumnConstraints();
		col0.setPercentWidth(42);
		col1.setPercentWidth(33);
		col2.setPercentWidth(85);
		col3.setPercentWidth(70);
		col4.setPercentWidth(120);
		// Ten columns in display order. The same ColumnConstraints object is reused wherever two
		// columns share a width.
		table.getColumnConstraints().addAll(col1, col2, col0, col0, col2, col0, col0, col3, col0,col4);
		
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		// Texts come from the "UIResources" bundle for the user's locale, read through a UTF-8
		// resource control.
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);
				
		TextField header = new TextField(messages.getString("print.kjelroc_analysis_report"));
		header.setStyle("-fx-border-color: white; -fx-border-width: 0; -fx-background-insets: 0, 0, 0, 0;-fx-background-radius: 0, 0, 0, 0; -fx-background-color: white;-fx-font-size: 1.6em;");
		header.setFont(Font.font ("Arial", FontWeight.BOLD, 20));
		table.add(header, 0, 0, 5, 1);
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd"); 
		Date date = new Date();
		
		TextField firstLine = new TextField(messages.getString("login.username") + ": " + user.getUser());
		firstLine.setStyle("-fx-border-color: white; -fx-border-width: 0; -fx-background-insets: 0, 0, 0, 0;-fx-background-radius: 0, 0, 0, 0; -fx-background-color: white;");
		table.add(firstLine, 7, 1, 2, 1);
		
		TextField secondLine = new TextField(dateFormat.format(date));
		secondLine.setStyle("-fx-border-color: white; -fx-border-width: 0; -fx-background-insets: 0, 0, 0, 0;-fx-background-radius: 0, 0, 0, 0; -fx-background-color: white;");
		secondLine.setAlignment(Pos.CENTER_RIGHT);
		table.add(secondLine, 9, 1);
		
		//headline in greeen
		List<String> headlines = Arrays.asList(messages.getString("key.Tube"), messages.getString("key.name_id"), messages.getString("key.weight_volume"), messages.getString("key.factor"), messages.getString("key.analysis_start"), messages.getString("key.titrant"), messages.getString("key.blank"), messages.getString("key.program"), messages.getString("key.ml_titrant"), messages.getString("key.result"));

		// The bound of 10 matches the ten entries in headlines and the ten report columns.
		for (int i=0; i<10; i++) {
			TextField textToWrite = new TextField(headlines.get(i));
			textToWrite.setStyle("-fx-border-color: black; -fx-text-fill: White; -fx-background-color: #13784C;-fx-border-width: 0.2; -fx-background-insets: 0, 0, 0, 0;-fx-background-radius: 0, 0, 0, 0;");
			textToWrite.setFont(Font.font ("Arial", FontWeight.BOLD, 6));
			textToWrite.setAlignment(Pos.CENTER);
			table.add(textToWrite, i, 2);
		}
		
		// only informations about the tube itself
		
		for (int i = 0; i<rackSize; i++) {
			if(rackTube.get(i).getTubestatus().equals("R") || rackTube.get(i).getTubestatus().equals("D")) {
				List<String> resultData = rackTube.get(i).tubeResult();
				// tubeResult must return at least ten entries, one per column, or get throws.
				for (int a=0; a<10; a++) {
					TextField textToWrite = new TextField(resultData.get(a));
					textToWrite.setStyle("-fx-border-color: black; -fx-border-width: 0.2; -fx-background-insets: 0, 0, 0, 0;-fx-background-radius: 0, 0, 0, 0; -fx-background-color: white;");
					if(a == 0) textToWrite.setAlignment(Pos.CENTER);
					table.add(textToWrite, a, i+3);
				}
			}
		}
		return table;
	}

	public Integer getRackSize() {
		return rackSize;
	}

	/**
	 * Changes only the loop bound, not the list; the value must not exceed rackTube.size().
	 */
	public void setRackSize(int value) {
		this.rackSize = value;
	}
	
	/**
	 * Renames every tube currently in the list, using the list size rather than rackSize.
	 */
	public void setRackName(String value) {
		this.rackName = value;
		for(int i=0; i < this.rackTube.size(); i++) {
			this.rackTube.get(i).setRackName(value);
		}
	}

	public String getRackStatus() {
		return rackStatus;
	}

	public String getRackName() {
		return rackName;
	}

	public void setRackStatus(String rackStatus) {
		this.rackStatus = rackStatus;
	}

}
