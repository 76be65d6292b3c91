/*
 * Holds one sample tube's registration data and, once loaded, its measurement result and log
 * details, and converts them to and from lists of strings. loadTubeResult reads a flat token list
 * in which each value follows its label token (for example "Rack:" then the rack name), fills
 * every field and sets tubestatus to "R". loadTubeLog scans a separate log token list for the
 * software version, selected actions and event steps. The write methods and tubeResult serialize
 * the same fields as semicolon pairs, quoted comma lines or fixed-width text, and each returns
 * empty output when tubestatus is null. tubestatus also decides which result fields clearTube
 * resets and writeTube emits.
 */
package TransferUtility.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**Stores all information regarding one specific Tube and the corresponding measurements/results
 * @category Model
 * @see Rack
 */
public class Tube {
    /**tubestatus shows if Tube is "E"=Empty, "I"=Initial, "R"=Result, "D"
     * @single*/
    private String tubestatus;
    /**Unique id consisting of the Tube's creation time and the user name (of the PC where the Tube was created)
     * @single*/    
    private String id;
    /**tag consists of the sample name
     * @single*/
    private String tag;
    /**rackName is the name/#id of the Rack the Tube is currently measured onto
     * @single*/
    private String rackName;
    /**Stores which sampler is used for the Tube
     * @single*/
    private String sampler;
    /**
     * tube equals the position within the Rack of the Rack the Tube is currently measured onto
     * @single*/
    private Integer tube;
    /**
     * tubeModified is tube as a String; on an ERack tubes 1 to 5 get "(E n)" and tubes 6 to 10 get "(n-5)" appended
     * @single*/
    private String tubeModified;
    /**weight is either the Tube's weight or volume
     * @single*/
    private Double weight;
    
    //used for new tubes
    private String resultType;
    /**
     * Parsed from the "Factor:" token; setFactorFromString leaves it null on unparseable text,
     * while loadTubeResult stores 0.0 instead.
     */
    private Double factor;
    private String registration;
    /**
     * Filled from User().getUser() or "PC" by the constructors, and also used as the suffix of id.
     */
    private String pcUser;
        
    //Result Data    
	/**
	 * Id of measurement carried out on this Tube
	 */
	private Integer runId;
    /**
     * Parsed from the "Unit ID:" token; 0 when the value is unparseable, null when the label is
     * absent.
     */
    private Integer unitId;
    /**
     * Name of measurement of this Tube
     */
    private String unitName;
    /**
     * Start of Tube's analysis
     */
    private String analysisStart;
    /**
     * End of Tube's analysis
     */
    private String analysisEnd;
    /**
     * Empty string after loadTubeResult when no "Operator:" label is present.
     */
    private String operator;
    /**
     * Titrant (TrCF)
     */
    private Double titrant;
    /**
     * 0.0 after loadTubeResult when the "Blank:" label is absent or no value after it parses.
     */
    private Double blank;
    /**
     * Which measurement program was used for the analysis
     */
    private String program;
    /**
     * The result of the measurement
     */
    private Double result;
    /**
     * 0.0 after loadTubeResult when absent; writeLogfile labels it as millilitres.
     */
    private Double resultVolume; //ResultVolume
    /**
     * The three log fields are filled only by loadTubeLog; clearTube does not reset them, so they
     * survive a clear.
     */
    private String status /* Status */, errorlog /* Error Log */, logSWVersion, /* software version from the log */
                    logActions, /* actions extracted from the log */
                    logSteps; /* all event steps of the measurement */

    /**Constructor without parameters; creates an empty Tube
     * 
     */
    public Tube(){
        // "E" marks a tube with no position yet; the other constructor starts at "I".
        this.tubestatus = "E";
        User name = new User();
        if(name.getUser()!=null){
            this.pcUser = name.getUser();
        }else{
            this.pcUser = "PC";
        }
        // The id is the millisecond count followed by the user name, so a count of 123456789 with
        // no user gives "123456789PC".
        this.id = Long.toString(new Date().getTime()) + this.pcUser;
        this.tag = null;
        this.rackName = null;
        this.sampler = null;
        this.tube = 0;
        this.tubeModified = "0";
        this.weight = null;
        this.resultType = null;
        this.factor = null;
        this.registration = null;
    }
    
    /**Constructor with parameters      
     * 
     * @param tube position of Tube
     */
    public Tube(int tube){
        User name = new User();
        // "I" is the same status clearTube leaves behind, so a fresh positioned tube and a cleared
        // one look alike.
        this.tubestatus = "I";
        if(name.getUser()!=null){
            this.pcUser = name.getUser();
        }else{
            this.pcUser = "PC";
        }
        this.id = Long.toString(new Date().getTime()) + this.pcUser;
        this.tag = null;
        this.rackName = null;
        this.sampler = null;
        this.tube = tube;
        this.tubeModified = Integer.toString(tube);
        // sampler ends up as the position text (tube 7 gives "7"), replacing the null assigned
        // just above.
        this.sampler = Integer.toString(tube);
        this.weight = null;
        this.resultType = null;
        this.factor = null;
        this.registration = null;
    }
    
    /**Removes/deletes all Tube-information
     * 
     * @param clearAll true if the tube position is to be removed as well
     */
    public void clearTube(boolean clearAll){ //set values from Tube to null
        // With clearAll false the position and its display form are kept, so the tube can be
        // refilled in place.
        if(clearAll){this.tube = null;}
        if(clearAll){this.tubeModified = null;}
        this.id = null;
        this.tag = null;
        this.sampler = null;
        this.weight = null;
        this.resultType = null;
        this.factor = null;
        this.registration = null;
        this.pcUser = null;
        //Result Data
        if(this.tubestatus.equals("R") || this.tubestatus.equals("D")){
            this.runId = null;
            this.unitId = null;
            this.unitName = null;
            this.analysisStart = null;
            this.analysisEnd = null;
            this.operator = null;
            this.titrant = null;
            this.blank = null;
            this.program = null;
            this.result = null;
            this.resultVolume = null;
            this.status = null;
            this.errorlog = null;
        }              
        // The status always ends at "I", whatever it was before.
        this.tubestatus = "I"; 
    }
    
    /**
     * Returns value only if it equals one of the approved types at indices 0 to 18 of
     * Instrument.getApprovedResultTypes, otherwise "ml"; value must not be null, since equals is
     * called on it.
     */
    private String checkResultType(String value){
        for (int i = 0; i < 19; i++) {
            if(value.equals(Instrument.getApprovedResultTypes(i))){
                return value;                
            }
        }
        return "ml";
    }


    /**extracts Tube number from List<String> data and catches errors
     * @param data received List<String> with all information regarding one Tube
     * @return error if Tube number is not properly received
     */
    public String getTubeNumber(List<String> data){
        // Scans for the "Tube:" label and parses the token after it. The first successful parse
        // wins because of the break. A failed parse, including a label that is the last token,
        // records "Err [1]" and keeps scanning, so ["Tube:","x","Tube:","4"] gives tube 4 but
        // still returns "Err [1]".
        String error = null;        
        // Reset to 0 so a list without a valid label yields position 0; tubeModified is updated
        // only on a successful parse.
        this.tube = 0;
        for (int i = 0; i < data.size(); i++) {
            if ("Tube:".equals(data.get(i))) {
                try {
                    this.tube = Integer.parseInt(data.get(i+1));
                    this.tubeModified = Integer.toString(this.tube);
                    break;
                } catch (Exception e) {
                    error = "Err [1]";
                }
            }
        }
        return error;
    }
    
    /**Takes all Tube-information and returns it as one List<String>
     * 
     * @return result of Tube in one List<String>
     */
    public List<String> writeTube(){
        // Each entry is a "Label:;value;" pair; null fields print as the text "null", except tag
        // and factor, which are written empty.
        List<String> data = new ArrayList<>();
        if (tubestatus != null) {         
            data.add("ID:;" + this.id + ";");
            if(this.tag != null){
                data.add("Tag:;" + this.tag + ";");
            }else{
                data.add("Tag:;;");
            }
            // Section marker between the identity lines and the general entry fields.
            data.add("Weight Entry;");            
            //general information for a single Tube entry
            data.add("Rack:;" + this.rackName + ";");
            data.add("Tube:;" + this.tube + ";");
            data.add("Weight/Volume:;" + this.weight + ";");
            data.add("Result Type:;" + this.resultType + ";");
            if(this.factor != null){
                data.add("Factor:;" + this.factor + ";");
            }else{
                data.add("Factor:;;");
            }
            data.add("Registration:;" + this.registration + ";");
            data.add("User:;" + this.pcUser + ";");
            //Result Part to add to existing information
            if(this.tubestatus.equals("R") || this.tubestatus.equals("D")){
                data.add("Analysis;");
                data.add("Run ID:;" + this.runId + ";");
                data.add("Unit ID:;" + this.unitId + ";");
                data.add("UnitName:;" + this.unitName + ";");
                data.add("Analysis Start:;" + this.analysisStart + ";");
                data.add("Analysis End:;" + this.analysisEnd + ";");
                data.add("Operator:;" + this.operator + ";");
                data.add("Titrant Concentration:;" + this.titrant + ";");
                data.add("Blank:;" + this.blank + ";");
                data.add("Program:;" + this.program + ";");
                data.add("Result:;" + this.result + ";");
                data.add("ResultVolume:;" + this.resultVolume + ";");
                data.add("Status:;" + this.status + ";");
                //write error-log
                data.add("\r"); //separates result from error-log
                data.add("Error Log;" + "\r\n" + this.errorlog + "\r\n");
            }
        }        
        return data;
    }
    
    /**Reduces Tube-information to a pre-defined subset and adds specific parts (used by LIMS)
     * 
     * @return sub-set of received Tube-information is returned (used by LIMS)
     */
    public List<String> writeLimsTube(){
        // Produces one line of 22 double-quoted, comma-separated fields. Values are inserted as
        // they are, with no escaping, and null fields appear as null.
        List<String> data = new ArrayList<>(); 
        if(this.tubestatus != null){
            // rackName must be non-null here. On an ERack or Erack the position column uses
            // tubeModified, such as "8(3)", otherwise the plain number.
            if(rackName.equals("ERack") || rackName.equals("Erack")){
                data.add("\"" + tag + "\",\"" + id + "\",\"" + rackName + "\",\"" + tubeModified + "\",\"" + weight + "\",\"" + resultType + "\",\"" + factor + "\",\"" + registration + "\",\"" + pcUser + "\",\"" + runId + "\",\"" + unitId + "\",\"" + unitName + "\",\"" + analysisStart + "\",\"" + analysisEnd + "\",\"" + operator + "\",\"" + titrant + "\",\"" + blank + "\",\"" + program + "\",\"" + result + "\",\"" + resultVolume + "\",\"" + status + "\",\"" + errorlog + "\"");
            }else{
                data.add("\"" + tag + "\",\"" + id + "\",\"" + rackName + "\",\"" + tube + "\",\"" + weight + "\",\"" + resultType + "\",\"" + factor + "\",\"" + registration + "\",\"" + pcUser + "\",\"" + runId + "\",\"" + unitId + "\",\"" + unitName + "\",\"" + analysisStart + "\",\"" + analysisEnd + "\",\"" + operator + "\",\"" + titrant + "\",\"" + blank + "\",\"" + program + "\",\"" + result + "\",\"" + resultVolume + "\",\"" + status + "\",\"" + errorlog + "\"");
            }
        }
        return data;
    }
    
    /**Reduces Tube-information to a pre-defined subset and includes SW-version and detailed measurement-actions (used by LIMS)
     * 
     * @return sub-set of Tube-information including log-information
     */
    public List<String> writeLimsTubeLog(){
        // Same 22 columns as writeLimsTube, followed by logSWVersion and logActions for 24 in all;
        // logSteps is not included.
        List<String> data = new ArrayList<>();
        if (this.tubestatus != null) {
            if(rackName.equals("ERack") || rackName.equals("Erack")){
                data.add("\"" + tag + "\",\"" + id + "\",\"" + rackName + "\",\"" + tubeModified + "\",\"" + weight + "\",\"" + resultType + "\",\"" + factor + "\",\"" + registration + "\",\"" + pcUser + "\",\"" + runId + "\",\"" + unitId + "\",\"" + unitName + "\",\"" + analysisStart + "\",\"" + analysisEnd + "\",\"" + operator + "\",\"" + titrant + "\",\"" + blank + "\",\"" + program + "\",\"" + result + "\",\"" + resultVolume + "\",\"" + status + "\",\"" + errorlog + "\",\"" + logSWVersion + "\",\"" + logActions + "\"");
            }else{
                data.add("\"" + tag + "\",\"" + id + "\",\"" + rackName + "\",\"" + tube + "\",\"" + weight + "\",\"" + resultType + "\",\"" + factor + "\",\"" + registration + "\",\"" + pcUser + "\",\"" + runId + "\",\"" + unitId + "\",\"" + unitName + "\",\"" + analysisStart + "\",\"" + analysisEnd + "\",\"" + operator + "\",\"" + titrant + "\",\"" + blank + "\",\"" + program + "\",\"" + result + "\",\"" + resultVolume + "\",\"" + status + "\",\"" + errorlog + "\",\"" + logSWVersion + "\",\"" + logActions + "\"");
            }            
        }
        return data;
    }

        
    /**Writes all detailed log-information to List<String>
     * @return data to be written to file
     */
    public List<String> writeLogfile(){
        List<String> data = new ArrayList<>();        
        if (this.tubestatus != null) {
            // A single list entry holding the whole block, with embedded "\n" line breaks; the
            // result value is followed by resultType as its unit.
            data.add("LOGFILE - Tube: " + this.tube + ";" + "\n" + "Rack: " + this.rackName + ";" + "\n" + "Software Version: " + this.logSWVersion + ";" + "\n" + "Result Volume in ml: " + this.resultVolume + ";" + "\n" + "Result: " + this.result + " " + this.resultType + ";" + "\n" + "Error Log: " + this.errorlog + ";" + "\n" + "Actions:;" + "\n" + this.logActions + ";" + "\n" + "Steps:;" + "\n" + this.logSteps + "\n");
        }
        return data;
    }
    
    /**Writes selected, detailed measurement-information to one tab-separated String
     * @return data containing all important measurement information (for output-file from TU)
     */
    public String writePrintTube(){
        // Builds one tab-separated line of fixed-width columns. Numbers go through String.valueOf
        // so nulls become "null", but tag, analysisStart, program, status and resultType are used
        // directly and must be non-null. For example, weight 12.3456 at width 5 becomes "12.34".
        String data = "";
        if (this.tubestatus != null) {
            if(this.rackName.equals("ERack") || this.rackName.equals("Erack")){
                // Result and unit are not width-limited, so this column can be any length before
                // the status.
                data = formattedString(tag, 6) + "\t" + formattedString(String.valueOf(tubeModified),3) + "\t" + formattedString(String.valueOf(weight),5) + "\t" + formattedString(String.valueOf(factor), 5)  + "\t" + formattedString(analysisStart,16) + "\t" + formattedString(String.valueOf(titrant),5) + "\t"  + formattedString(String.valueOf(blank),5) + "\t"  + formattedString(program,7) + "\t"  + formattedString(String.valueOf(resultVolume),5) + "\t"  + (result + " " + resultType.trim()) + ", " + formattedString(status,4) + "\n";
            }else{
                data = formattedString(tag, 6) + "\t" + formattedString(String.valueOf(tube),3) + "\t" + formattedString(String.valueOf(weight),5) + "\t" + formattedString(String.valueOf(factor), 5)  + "\t" + formattedString(analysisStart,16) + "\t" + formattedString(String.valueOf(titrant),5) + "\t"  + formattedString(String.valueOf(blank),5) + "\t"  + formattedString(program,7) + "\t"  + formattedString(String.valueOf(resultVolume),5) + "\t"  + (result + " " + resultType.trim()) + ", " + formattedString(status,4) + "\n";
            }            
        }
        return data;
    }
    
    /** Writes selected (important-only), detailed measurement-information to List<String>
     * 
     * @return tubeResultData (entries are padded to fixed widths)
     */
    public List<String> tubeResult(){
        // Returns ten fixed-width columns: position, tag, weight, factor, start, titrant, blank,
        // program, volume and a combined result text.
        List<String> tubeResultData = new ArrayList<>();
        if (this.tubestatus != null) {
            if(this.rackName.equals("ERack") || this.rackName.equals("Erack")){
                // Width 6 leaves room for display forms such as "3(E3)"; a plain position gets 3.
                tubeResultData.add(formattedString(String.valueOf(tubeModified),6));
            }else{
                tubeResultData.add(formattedString(String.valueOf(tube),3));
            }
            tubeResultData.add(formattedString(tag, 20));
            tubeResultData.add(formattedString(String.valueOf(weight),7));
            tubeResultData.add(formattedString(String.valueOf(factor), 7));
            tubeResultData.add(formattedString(analysisStart, 16));
            tubeResultData.add(formattedString(String.valueOf(titrant), 7));
            tubeResultData.add(formattedString(String.valueOf(blank), 7));
            tubeResultData.add(formattedString(program, 9));
            tubeResultData.add(formattedString(String.valueOf(resultVolume), 7));
            // Combines result, unit and status, for example "4.2 ml - OK", then pads or cuts it to
            // 55 characters.
            String newString = (result + " " + resultType + " - " + status);
            tubeResultData.add(formattedString(newString, 55));
        }
        return tubeResultData;
    }
    
    /**"Converts" detailed, longer log-file so that single information is extracted and split into separate lines
     * @param data Tube-measurement-information as List<String>
     */
    public void loadTubeLog(List<String> data){
        // An empty list leaves every log field unchanged.
        if(data.size()!=0){
            int endCounter = 0;
            int startCounter = 0;
            // Reset first so values from an earlier log do not leak into this one.
            logSWVersion = null;
            logActions = null;
            logSteps = null;
            //Version
            for (int i = 0; i < data.size(); i++) {
                // The value is the token after the label; with several matches the last one wins.
                if(data.get(i).contains("SW version")){
                    logSWVersion = data.get(i+1);
                }
            }            
            //Analysis Started
            for (int i = 0; i < data.size(); i++) {
                // Here the value precedes the label. Because this assigns rather than appends, it
                // restarts logActions, and only the last match is kept.
                if(data.get(i).contains("Analysis Started")){
                    if(i>0){
                        logActions = "Analysis Started: " + data.get(i-1);
                    }else{
                        logActions = "Analysis Started: -";
                    }
                    
                }
            }            
            //Refilling Burette
            for (int i = 0; i < data.size(); i++) {
                // Expects the layout [step, value, label]: tokens "5","12.0","Refilling Burette"
                // give "Step 5: Refilling Burette: 12.0". Matching is by substring, so any token
                // containing "Burette" counts.
                if(data.get(i).contains("Burette")){
                    if(i>0){
                        logActions = logActions + "\n" + "Step " + data.get(i-2) + ": " + "Refilling Burette: " + data.get(i-1);
                    }else{
                        logActions = logActions + "\n" + "Step -: " + "Refilling Burette: -";                    
                    }
                }
            }            
            //Volume Dillution Water
            for (int i = 0; i < data.size(); i++) {
                if(data.get(i).contains("Dilution Water")){
                    if(i>0){
                        // Same [step, value, label] layout, but the matching label text itself is
                        // shown: "3","20","Volume Dilution Water" give "Step 3: Volume Dilution
                        // Water: 20".
                        logActions = logActions + "\n" + "Step " + data.get(i-2) + ": " + data.get(i) + ": " + data.get(i-1);
                    }else{
                        logActions = logActions + "\n" + "Step -: " + data.get(i) + ": -";                
                   }
                }
            }            
            //Volume Alkali
            for (int i = 0; i < data.size(); i++) {
                // Substring match, so every token containing "Alkali" adds a line.
                if(data.get(i).contains("Alkali")){
                    if(i>0){
                        logActions = logActions + "\n" + "Step " + data.get(i-2) + ": " + data.get(i) + ": " + data.get(i-1);
                    }else{
                        logActions = logActions + "\n" + "Step -: " + data.get(i) + ": -";                
                   }
                }
            }            
            //Volume Steam
            for (int i = 0; i < data.size(); i++) {
                // Substring match on "Steam"; the i==0 branch uses slightly different punctuation
                // from the other kinds.
                if(data.get(i).contains("Steam")){
                    if(i>0){
                        logActions = logActions + "\n" + "Step " + data.get(i-2) + ": " + data.get(i) + ": " + data.get(i-1);
                    }else{
                        logActions = logActions + "\n" + "Step -:" + data.get(i) + ":- ";                
                   }
                }
            }            
            //Titration Started
            for (int i = 0; i < data.size(); i++) {
                // Same three-token layout as the volume entries above.
                if(data.get(i).contains("Titration Started")){
                    if(i>0){
                        logActions = logActions + "\n" + "Step " + data.get(i-2) + ": " + data.get(i) + ": " + data.get(i-1);
                    }else{
                        logActions = logActions + "\n" + "Step " + data.get(i) + ":-";
                    }
                }
            }            
            //Volume in Tube
            for (int i = 0; i < data.size(); i++) {
                // Catches every token containing "Volume level".
                if(data.get(i).contains("Volume level")){
                    if(i>0){
                        logActions = logActions + "\n" + "Step " + data.get(i-2) + ": " + data.get(i) + ": " + data.get(i-1);
                    }else{
                        logActions = logActions + "\n" + "Step " + data.get(i) + ":-";
                    }
                }
            }            
            //Titration Ended
            for (int i = 0; i < data.size(); i++) {
                if(data.get(i).contains("Titration Ended")){                
                    // endCounter keeps the index of the last "Titration Ended" label and bounds
                    // the event range below.
                    endCounter = i;
                    if(i>0){
                        logActions = logActions + "\n" + "Step " + data.get(i-2) + ": " + data.get(i) + ": " + data.get(i-1);
                    }else{
                        logActions = logActions + "\n" + "Step " + data.get(i) + ":-";
                    }
                }
            }
            //position in file where all listed Event-entries start
            for (int i = 0; i < data.size(); i++) {
                if(data.get(i).contains("Event")){
                    // startCounter points just past the last token containing "Event", where the
                    // event listing begins.
                    startCounter = i + 1;
                }
            }
            //All events
            int counter = 0;
            logSteps = "";
            // Copies the tokens from startCounter up to, but not including, endCounter, joined by
            // " ; " with a line break after every third token. Indices 10 to 15 give two lines.
            // With no "Titration Ended", endCounter stays 0 and logSteps stays empty.
            for (int i = startCounter; i < endCounter; i++) {
                logSteps = logSteps + data.get(i) + " ; ";
                counter++;
                if(counter==3){
                    counter = 0;
                    logSteps = logSteps + "\n";
                }
            }
         
        }
    }
    

    /**Generates Tube-information based on measurement-results
     * 
     * @param data information obtained from TU
     */
    public void loadTubeResult(List<String> data){
        // An empty list leaves the tube completely unchanged, including its status.
        if (data.size() == 0) {return;}
        
        result = null;
        //mandatory information for new entry
        rackName = " ";
        // Like most text fields here, the value after the last matching label wins.
        for (int i = 0; i < data.size(); i++) {
            if ("Rack:".equals(data.get(i))) {
                rackName = data.get(i + 1);
            }
        }
        //insert Position of Tube
        tube = null;
        for (int i = 0; i < data.size(); i++) {
            if ("Tube:".equals(data.get(i))) {
                try {
                    tube = Integer.parseInt(data.get(i + 1));
                    // On an ERack, positions below 6 get "(E n)", so 3 becomes "3(E3)"; higher
                    // positions get n-5, so 8 becomes "8(3)".
                    if(((rackName.equals("ERack") || rackName.equals("Erack")) & tube<6)){
                        tubeModified = Integer.toString(tube) + "(E" + Integer.toString(tube) + ")";
                    }else if((rackName.equals("ERack") || rackName.equals("Erack")) & tube>5){
                        tubeModified = Integer.toString(tube) + "(" +  Integer.toString(tube-5) + ")";
                    }else{
                        tubeModified = Integer.toString(tube);
                    }                    
                } catch (Exception e) {
                    // An unparseable position becomes 0, and tubeModified is left as it was.
                    tube = 0;
                }
            }
        }
        //insert Tag
        tag = "";
        for (int i = 0; i < data.size(); i++) {
            if ("Tag:".equals(data.get(i))) {
                tag = data.get(i + 1);
            }
        }
        //insert ID (automatically generated unique ID (from Date and User))
        id = "";
        for (int i = 0; i < data.size(); i++) {
            if ("ID:".equals(data.get(i))) {
                id = data.get(i + 1);
            }
        }        
        //Get Weight
        weight = null;
        // Weight is 0.0 when the label is absent or its value does not parse; the last label wins.
        boolean newWeight = false;
        for (int i = 0; i < data.size(); i++) {
            if ("Weight/Volume:".equals(data.get(i))) {  
                newWeight = true;
                try {
                    weight = Double.parseDouble(data.get(i + 1));
                } catch (Exception e) {
                    weight = 0d;
                }
            }
        }
        if(!newWeight){weight = 0d;}
        //insert Result Type
        resultType = null;
        for (int i = 0; i < data.size(); i++) {
            if ("Result Type:".equals(data.get(i))) {
                // Unapproved types are replaced with "ml"; resultType stays null when the label is
                // absent.
                resultType = checkResultType(data.get(i+1));
            }
        }
        //insert Factor
        factor = null;
        // Factor stays null when absent. The first parseable value wins, and an unparseable one
        // gives 0.0 unless a later label parses.
        for (int i = 0; i < data.size(); i++) {
            if ("Factor:".equals(data.get(i))) {
                try{
                    factor = Double.parseDouble(data.get(i+1));
                    break;
                }catch (Exception e) {
                    factor = 0d;
                }                
            }
        }
        //insert Registrtion Date
        registration = null;
        for (int i = 0; i < data.size(); i++) {
            if ("Registration:".equals(data.get(i))) {
                registration = data.get(i+1);
            }
        }
        //insert Registration User
        pcUser = null;
        for (int i = 0; i < data.size(); i++) {
            if ("User:".equals(data.get(i))) {
                pcUser = data.get(i + 1);
            }
        }        
        //insert runId
        runId = null;
        for (int i = 0; i < data.size(); i++) {
            if ("Run ID:".equals(data.get(i))) {
                try {
                    // An unparseable run id becomes 0, and a missing label leaves null.
                    runId = Integer.parseInt(data.get(i+1));
                } catch (Exception e) {
                    runId = 0;
                }
            }
        }       
        //insert unitId
        unitId = null;
        for (int i = 0; i < data.size(); i++) {
            if ("Unit ID:".equals(data.get(i))) {
                try {
                    unitId = Integer.parseInt(data.get(i + 1));
                } catch (Exception e) {
                    unitId = 0;
                }
            }
        }        
        //insert unitName 
        unitName = "";
        for (int i = 0; i < data.size(); i++) {
            if ("UnitName:".equals(data.get(i))) {
                unitName = data.get(i + 1);
            }
        }        
        //insert analysisStart
        analysisStart = null;
        for (int i = 0; i < data.size(); i++) {
            if ("Analysis Start:".equals(data.get(i))) {
                analysisStart = data.get(i + 1);
            }
        }        
        //insert analysisEnd
        analysisEnd = null;
        for (int i = 0; i < data.size(); i++) {
            if ("Analysis End:".equals(data.get(i))) {
                analysisEnd = data.get(i + 1);
            }
        }        
        //insert operator 
        operator = "";
        for (int i = 0; i < data.size(); i++) {
            if ("Operator:".equals(data.get(i))) {
                operator = data.get(i + 1);
            }
        }        
        //insert titrant
        boolean newTrCF = false;
        // Titrant, blank, result and resultVolume follow one pattern: start at 0.0, take the first
        // value that parses, and stay 0.0 when none does.
        titrant = 0d;
        for (int i = 0; i < data.size(); i++) {
            if ("Titrant Concentration:".equals(data.get(i))) {
                try {
                    titrant = Double.parseDouble(data.get(i + 1));
                    newTrCF = true;
                    break;
                } catch (Exception e) {
                    titrant = 0d;
                }
            }
        }   
        // A missing or unparseable titrant yields 0.0, never null, so writers print a number.
        if(!newTrCF){titrant = 0d;}
        //insert blank
        boolean newBlank = false;
        blank = 0d;
        for (int i = 0; i < data.size(); i++) {
            if ("Blank:".equals(data.get(i))) {
                try {
                    blank = Double.parseDouble(data.get(i + 1));
                    newBlank = true;
                    break;
                } catch (Exception e) {
                    blank = 0d;
                }
            }
        }  
        if(!newBlank){blank = 0d;}
        //insert program 
        program = "";
        for (int i = 0; i < data.size(); i++) {
            if ("Program:".equals(data.get(i))) {
                program = data.get(i + 1);
            }
        }        
        //insert result 
        boolean newResult = false;
        // Overwrites the null set at the top, so after loading the result is never null.
        result = 0d;
        for (int i = 0; i < data.size(); i++) {
            if ("Result:".equals(data.get(i))) {
                try {
                    result = Double.parseDouble(data.get(i + 1));
                    newResult = true;
                    break;
                } catch (Exception e) {
                    result = 0d;
                }
            }
        }           
        if(!newResult){result = 0d;}
        //insert resultVolume
        boolean newResultVolume = false;
        resultVolume = 0d;
        for (int i = 0; i < data.size(); i++) {
            if ("ResultVolume:".equals(data.get(i))) {
                try {
                    resultVolume = Double.parseDouble(data.get(i + 1));
                    newResultVolume = true;
                    break;
                } catch (Exception e) {
                    resultVolume = 0d;
                }
            }
        }      
        if(!newResultVolume){resultVolume = 0d;}
        //insert status 
        status = "";
        for (int i = 0; i < data.size(); i++) {
            if ("Status:".equals(data.get(i))) {
                status = data.get(i + 1);
            }
        }        
        //insert errorlog 
        errorlog = "";
        for (int i = 0; i < data.size(); i++) {
            // Collects everything from the "Error Log" token to the end of the list, including
            // that token, each prefixed with " + ": ["Error Log","E12"] gives " + Error Log +
            // E12".
            if ("Error Log".equals(data.get(i))) {
                for (int j = i; j < data.size(); j++) {
                    errorlog = errorlog + " + " + data.get(j);
                }
                break;
            }
        }        
        // Marks the tube as holding results, which makes writeTube emit the analysis block and
        // clearTube wipe it.
        this.tubestatus = "R";
    }    

    /**Pads a String with spaces to the given length, or cuts it to that length
     * @param str String to be formatted
     * @param leng length to pad or cut to
     * @return str padded with spaces, or cut to leng characters
     */
    public static String formattedString(String str, int leng){        
        // str must be non-null. Shorter text is padded with spaces, and longer text is cut, so
        // ("ab",4) gives "ab  " and ("abcdef",4) gives "abcd"; text of exactly leng characters
        // comes back unchanged.
        if(str.length()<leng){
            for (int j = str.length(); j < leng; j++) {
                str = str + " ";
            }
        }else{
            str = str.substring(0, leng);
        }        
        return str;
    }
    
    /**
     * A null status makes every writer return empty output, and clearTube then fails on the status
     * check.
     */
    public void setTubestatus(String status) {
        this.tubestatus = status;
    }

    public void setTag(String tagItem) {
        this.tag = tagItem;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRackName(String rackName) {
        this.rackName = rackName;
        // tube must be non-null here, since it is unboxed for the comparisons, so call this before
        // clearing with clearAll. The mapping matches loadTubeResult: on an ERack, 4 gives "4(E4)"
        // and 9 gives "9(4)".
        if((rackName.equals("ERack") & this.tube<6)||(rackName.equals("Erack") & this.tube<6)){
            this.tubeModified = Integer.toString(this.tube) + "(E" + Integer.toString(this.tube) + ")";
        }else if((rackName.equals("ERack") & this.tube>5) || (rackName.equals("Erack") & this.tube>5)){
            this.tubeModified = Integer.toString(this.tube) + "(" +  Integer.toString(this.tube-5) + ")";
        }else{
            this.tubeModified = Integer.toString(this.tube);
        }
    }

    public void setSampler(String sampler) {
        this.sampler = sampler;
    }

    public void setWeight(Double weightItem) {
        this.weight = weightItem;
    }
    
    /**
     * Null or unparseable text stores 0.0 rather than leaving the weight empty.
     */
    public void setWeightFromString(String weightItem) {
        try {
            this.weight = Double.parseDouble(weightItem);
        } catch (Exception e) {
            this.weight = 0.0;
        }
        
    }

    public void setResultType(String resultTypeItem) {
        // Unapproved types are stored as "ml"; a null argument fails inside checkResultType.
        this.resultType = checkResultType(resultTypeItem);
    }

    /**
     * Unparseable text stores null here, unlike loadTubeResult, which stores 0.0.
     */
    public void setFactorFromString(String factor) {
        try{
            this.factor = Double.parseDouble(factor);
        }catch (Exception e) {
            this.factor = null;
        }  
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public void setPcUser(String pcUser) {
        this.pcUser = pcUser;
    }    
   
    public String getRackName(){
        return this.rackName;
    }
    
    public String getTubestatus() {
        return this.tubestatus;
    }

    public Integer getTube() {
        return this.tube;
    }

    public String getTubeModified() {
        return this.tubeModified;
    }

    public Double getWeight() {
        return this.weight;
    }

    public String getResultType() {
        return this.resultType;
    }

    public String getTag() {
        return this.tag;
    }

    public Double getFactor() {
        return this.factor;
    }

    public String getAnalysisStart() {
        return this.analysisStart;
    }

    public Double getTitrant() {
        return this.titrant;
    }

    public Double getResult() {
        return this.result;
    }

    public Double getResultVolume() {
        return this.resultVolume;
    }

    public Double getBlank() {
        return this.blank;
    }

    public String getStatus() {
        return this.status;
    }    
}
