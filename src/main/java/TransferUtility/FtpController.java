/*
 * Backs the progress dialog that Main loads from FtpDialog.fxml. Main binds sendProgressBar and
 * sendProgressInfo directly to the active handler's progress, which is why those fields are
 * public. The two configure methods fill in the instrument name, the IP address and the headline.
 * setSendAbort passes the request back to Main.
 */
package TransferUtility;

import TransferUtility.model.Instrument;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class FtpController extends AnchorPane{
	public ProgressBar sendProgressBar;
	public Label sendInstrument;
	public Label sendIp;
	public Label sendProgressInfo;
	public Label headLine;
	public Button sendAbort;
	private Instrument kjelroc;
	private boolean okClicked = false;
	private Main mainApp;
	
	public FtpController() {
	}
	
	@FXML
	public void setDialogStage(Stage dialogStage, Main mainApp) {
		// Only the Main reference is kept, and the stage argument is not stored. This must run
		// before setSendAbort, because that method calls mainApp.abort() and would otherwise throw
		// a NullPointerException.
		this.mainApp = mainApp;
		
	}
	
    @FXML
    public void configureSendController(Instrument kjelroc, String message) {
    	this.kjelroc = kjelroc;
        sendInstrument.setText(kjelroc.getInstrumentName());
        sendIp.setText(kjelroc.getIpAddress());
        headLine.setText(message);
    }
    
    @FXML
    public void configureRetrieveController(Instrument kjelroc, String message) {
    	this.kjelroc = kjelroc;
        sendInstrument.setText(kjelroc.getInstrumentName());
        sendIp.setText(kjelroc.getIpAddress());
        headLine.setText(message);
    }
    
    @FXML
    public void setSendAbort() {
       mainApp.abort();
       
    	
    }
    @FXML
    public void setText(String value) {
    sendInstrument.setText(value);
    }
	

}
