/*
 * Starts the JavaFX application and runs every FTP transfer dialog. start asks for a menu language
 * when the stored locale is "XX", then logs the user in or falls back to guest. initRootLayout
 * then builds the main window from communicator.fxml, hands it to Controller and keeps the
 * instrument time stamp current. Each open or upload method loads FtpDialog.fxml into a modal
 * stage and creates a new SendHandler or GetHandler. It then registers a completion listener
 * through initSend or initGet, binds the dialog's progress bar and text, shows the dialog, and
 * only then starts the task.
 */
package TransferUtility;

import TransferUtility.ftp.GetHandler;
import TransferUtility.ftp.SendHandler;
import TransferUtility.model.Instrument;
import TransferUtility.model.JavaTimerTask;
import TransferUtility.model.Login;
import TransferUtility.model.Rack;
import TransferUtility.model.User;
import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;

import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Main extends Application {
    
	public static BooleanProperty statusObject = new SimpleBooleanProperty();
	private Stage primaryStage;
	private Stage dialogStage;
	private SendHandler sendHandler;
	private GetHandler getHandler;
	private Controller controller;
	/**
	 * True while a send, restore or upload dialog is running. abort uses it to pick sendHandler
	 * over getHandler, and it is cleared by the send completion listener or by abort.
	 */
	private boolean sending;

	@Override
	public void start(Stage primaryStage) {
		// Set the global locale first time user accesses the program
		User user = new User();
		user.configureUser();
		// A stored locale of "XX" triggers the language prompt. Any other value is used unchanged.
		if ("XX".equals(user.getLocale())) {
			// Each row holds a display name at index 0 and a locale code at index 1. The names
			// fill the choice list, and the code of the matching row is stored.
			String[][] listOfLanguages = user.getListOfLanguages();
			List<String> choices = new ArrayList<>();
			for (int i = 0;i<listOfLanguages.length;i++) {
				choices.add(listOfLanguages[i][0]);
			}
			// "English" is preselected. If the dialog is cancelled, result is empty and the locale
			// stays unchanged.
			ChoiceDialog<String>dialog = new ChoiceDialog<>("English",choices);
			dialog.setTitle("Choose Language");
			dialog.setHeaderText("Choose your preferred menu language");
			dialog.setContentText("Selection:");
			Optional<String>result = dialog.showAndWait();
			if (result.isPresent()) {
				for (int i = 0;i<listOfLanguages.length;i++) {
					// The loop does not break, so if two rows share a display name, the last one
					// wins.
					if (listOfLanguages[i][0].equals(result.get())) {
						user.setLocale(listOfLanguages[i][1]);
					}
				}
			}
		}	
		//get user 
		if (user.getLogon().equals("true")) {
			Login start = new Login();
			start.login();	
		}
		else {
			user.setUser("guest");
		}
        this.primaryStage = primaryStage;
		// The title shows the name that was set by login or by the guest fallback above.
		this.primaryStage.setTitle("KjelROC Transfer    Login: " + user.getUser());
		initRootLayout();
		this.primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("app.png")));

	}

	/**
	 * Initializes the root layout.
	 */
	public void initRootLayout() {
		try {	
			User user = new User();
			Locale language = new Locale (user.getLocale());
			// Load root layout from fxml file.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class.getResource("communicator.fxml"));
			// Utf-8 override for the resource bundle
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			// The "UIResources" bundle is read through the UTF-8 control. The dialog methods below
			// repeat the same lookup for the user's current locale.
			ResourceBundle bundle = ResourceBundle.getBundle("UIResources",language,utf8Control);
			loader.setResources(bundle);
			AnchorPane rootLayout = loader.load();

			// Show the scene containing the root layout.
			Scene scene = new Scene(rootLayout);
			
			// add a listener for keyboard and mouse activity to update the instrument time stamp
	      	Instrument kjelroc = new Instrument();
	      	kjelroc.configureInstrument();
	      	// The initial working rack uses the instrument's first rack name and its size.
	      	Rack activeWRack = new Rack(kjelroc.getRackName(1), kjelroc.getSize());
			controller = loader.getController();
			// The controller gets its Main reference before initialize, so that it can call back
			// into the dialog methods.
			controller.setMainapp(this);	
			controller.initialize(kjelroc, activeWRack);
			JavaTimerTask task = new JavaTimerTask();
			// The timer is a daemon thread, so it does not keep the JVM alive after the window
			// closes. It runs the task immediately and then every 120000 ms, which is 2 minutes.
			Timer timer = new Timer(true);
			timer.schedule(task, 0, 120000);
				
			// Event filters run before the target control's own handlers. Any mouse or key press
			// anywhere in the scene therefore refreshes the instrument time stamp, even if a
			// control consumes the event.
			scene.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>(){
				public void handle(MouseEvent mouseEvent) {
					kjelroc.setTimeStamp(LocalTime.now());	
				}});
			scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>(){
				public void handle(KeyEvent keyEvent) {
					kjelroc.setTimeStamp(LocalTime.now());	
				}});
			
			
			primaryStage.setScene(scene);
			primaryStage.setMinWidth(750);
			primaryStage.setMinHeight(400);
			primaryStage.show();
		} catch (IOException e) {
			// Exception gets throw if we cannot load the fxml file.
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {

		launch(args);
	}

    /**
     * Prepares a new SendHandler before its task starts. When taskActive turns false, the listener
     * re-enables the timer on a new Instrument, closes the dialog if it is showing, shows the
     * handler's message and clears sending.
     */
    private void initSend(Rack rack, int mode) {

        sendHandler.taskActive.addListener(new ChangeListener<Boolean>(){
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                	Instrument kjelroc = new Instrument();
                	kjelroc.setTimerStatus(true);
                	if (dialogStage.isShowing()) dialogStage.close();
                    displayResult(sendHandler.getMessage(), sendHandler.getMessageType());
                    sending = false;
                    
                }
                    
            }
        });
    	// Mode 1 is the weights send, which needs a rack. Modes 0 pass a null rack and skip this
    	// step calculation.
    	if (mode == 1) {
    	//get number of entries send to reserve progress steps
    		BigDecimal sections = new BigDecimal(rack.countWeightTubes() + 3);
    		BigDecimal total = new BigDecimal("1.00");
    		// The step is 1 divided by (tubes + 3), rounded to two places. For example, 5 weight
    		// tubes give 8 sections, and 1.00/8 = 0.125, which HALF_DOWN rounds to 0.12. With no
    		// tubes the step is 1.00/3 = 0.33.
    		BigDecimal result = total.divide(sections,2,RoundingMode.HALF_DOWN);
    		sendHandler.getFtpHandler().setProgressSteps(result.doubleValue());
    	}
        // A negative progress value shows the bound ProgressBar as indeterminate until the handler
        // reports real progress.
        sendHandler.getFtpHandler().setProgressStatus(-1);
        sendHandler.getFtpHandler().setNumberTransfer(0);
		User user = new User();
		Locale locale = new Locale (user.getLocale());
		// Utf-8 override for the resource bundle
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources",locale,utf8Control);
        sendHandler.getFtpHandler().setProgressInfo(messages.getString("main.starting_transfer"));
    }

    /**
     * Mirrors initSend for retrieval. In mode 1 the completion listener also passes the fetched
     * rack to the controller.
     */
    private void initGet(int mode) {
        getHandler.taskActive.addListener(new ChangeListener<Boolean>(){ 
        	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                	Instrument kjelroc = new Instrument();
                	kjelroc.setTimerStatus(true);
                	if (dialogStage.isShowing()) dialogStage.close();
                    displayResult(getHandler.getMessage(), getHandler.getMessageType());
                    // The flag given to setActiveResultRack is 1 only when the message type is 1,
                    // and 0 for any other type.
                    if (mode == 1) {
	                    if (getHandler.getMessageType() == 1) {
	                        controller.setActiveResultRack(getHandler.getRack(),1);
	                    } else {
	                    	controller.setActiveResultRack(getHandler.getRack(),0);
	                           
	                    }
	                    
                    }
                }
            }
        });
        getHandler.getFtpHandler().setProgressStatus(-1);
        getHandler.getFtpHandler().setNumberTransfer(0);
		User user = new User();
		Locale locale = new Locale (user.getLocale());
		// Utf-8 override for the resource bundle
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources",locale,utf8Control);
        getHandler.getFtpHandler().setProgressInfo(messages.getString("main.starting_transfer"));
    }

    public void abort() {
    	// If no send is active, the request goes to getHandler, so this expects a get dialog to
    	// have been opened.
    	if (sending) {
    	Instrument kjelroc = new Instrument();
    	kjelroc.setTimerStatus(true);
        sendHandler.abortHandler();
        sending = false;
    	} else {
    		getHandler.abortHandler();
    	}
    }
    
    
    public void displayResult(String message, int messageType) {
    	
    	Alert alert;
        // Type 0 shows a warning and any other value shows an information alert. The null title
        // and header leave only the message text.
        if (messageType == 0) {
            alert = new Alert(Alert.AlertType.WARNING);
        } else {
            alert = new Alert(Alert.AlertType.INFORMATION);
        }
        alert.setTitle(null);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();        
  
    }
    
	/**
	 * Sends the rack's weights. The timer is switched off and sending is set before the dialog
	 * loads, and the completion listener in initSend restores both.
	 */
	public void openSendDialog(Instrument kjelroc, Rack wRack) {
		
		kjelroc.setTimerStatus(false);
		sending = true;
		
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			
			FXMLLoader loader = new FXMLLoader();
			User user = new User();
			Locale locale = new Locale(user.getLocale());
			loader.setLocation(Main.class.getResource("FtpDialog.fxml"));
			// Utf-8 override for the resource bundle
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			loader.setResources(ResourceBundle.getBundle("UIResources",locale,utf8Control));
			AnchorPane page = loader.load();			

			// Create the dialog Stage.
			FtpController controller = loader.getController();
			dialogStage = new Stage();
			dialogStage.setTitle("");
			// The dialog blocks input to every other application window and is owned by the main
			// stage.
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
            // The dialog controller gets this Main so that its abort action reaches abort().
            controller.setDialogStage(dialogStage,this);
            // Order matters here. The handler must be initialized before initSend reads its
            // FtpHandler, and the progress is reset and bound before the dialog is shown. The task
            // starts last, so the listener is in place when it finishes.
            sendHandler = new SendHandler();
    		sendHandler.initialize(kjelroc, wRack);
            initSend(wRack, 1);
	        controller.sendProgressBar.progressProperty().bind(sendHandler.getFtpHandler().getProgressStatus());
	        controller.sendProgressInfo.textProperty().bind(sendHandler.getFtpHandler().progressInfoProperty());

			ResourceBundle messages = ResourceBundle.getBundle("UIResources",locale,utf8Control);
			controller.configureSendController(kjelroc,messages.getString("main.sending_weights"));
			// Show the dialog
            dialogStage.show();
			// Start the send task
            sendHandler.sendTask();
			return;
		} catch (IOException e) {
			// Exception gets thrown if the fxml file cannot be loaded
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Same flow as openSendDialog, but with no rack. sendSettingsTask(true) is started under the
	 * "main.restore" headline.
	 */
	public void openSendSettingsDialog(Instrument kjelroc) {
		
		kjelroc.setTimerStatus(false);
		sending = true;
		
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			
			FXMLLoader loader = new FXMLLoader();
			User user = new User();
			Locale locale = new Locale(user.getLocale());
			loader.setLocation(Main.class.getResource("FtpDialog.fxml"));
			// Utf-8 override for the resource bundle
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			loader.setResources(ResourceBundle.getBundle("UIResources",locale,utf8Control));
			AnchorPane page = loader.load();			

			// Create the dialog Stage.
			FtpController controller = loader.getController();
			dialogStage = new Stage();
			dialogStage.setTitle("");
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
            controller.setDialogStage(dialogStage,this);
            sendHandler = new SendHandler();
    		sendHandler.initialize(kjelroc, null);
            // Mode 0 skips the step calculation, so the null rack is never dereferenced.
            initSend(null, 0);
	        controller.sendProgressBar.progressProperty().bind(sendHandler.getFtpHandler().getProgressStatus());
	        controller.sendProgressInfo.textProperty().bind(sendHandler.getFtpHandler().progressInfoProperty());

			ResourceBundle messages = ResourceBundle.getBundle("UIResources",locale,utf8Control);
			controller.configureSendController(kjelroc,messages.getString("main.restore"));
			// Show the dialog
            dialogStage.show();
			// Start the send task
            sendHandler.sendSettingsTask(true);

		} catch (IOException e) {
			// Exception gets thrown if the fxml file cannot be loaded
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as openSendSettingsDialog, except that it starts sendSettingsTask(false) under the
	 * "main.upload_settings" headline.
	 */
	public void uploadSettingsDialog(Instrument kjelroc) {
		
		kjelroc.setTimerStatus(false);
		sending =true;
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			User user = new User();
			Locale locale = new Locale(user.getLocale());
			loader.setLocation(Main.class.getResource("FtpDialog.fxml"));
			// Utf-8 override for the resource bundle
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			loader.setResources(ResourceBundle.getBundle("UIResources",locale,utf8Control));
			AnchorPane page = loader.load();			

			// Create the dialog Stage.
			FtpController controller = loader.getController();
			dialogStage = new Stage();
			dialogStage.setTitle("");
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
            controller.setDialogStage(dialogStage,this);
            sendHandler = new SendHandler();
    		sendHandler.initialize(kjelroc, null);
            initSend(null, 0);
	        controller.sendProgressBar.progressProperty().bind(sendHandler.getFtpHandler().getProgressStatus());
	        controller.sendProgressInfo.textProperty().bind(sendHandler.getFtpHandler().progressInfoProperty());

			ResourceBundle messages = ResourceBundle.getBundle("UIResources",locale,utf8Control);
			controller.configureSendController(kjelroc,messages.getString("main.upload_settings"));
			// Show the dialog
            dialogStage.show();

			// Start the send task
            sendHandler.sendSettingsTask(false);

			return;
		} catch (IOException e) {
			// Exception gets thrown if the fxml file cannot be loaded
			e.printStackTrace();
			
		}
	}
	    
	/**
	 * Retrieves results for the given rack and date. sending is not set here, so abort reaches
	 * getHandler as long as no send is still marked active.
	 */
	public void openGetDialog(Instrument kjelroc, Rack rRack, String date) {

		kjelroc.setTimerStatus(false);
		
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			User user = new User();
			Locale locale = new Locale (user.getLocale());
	 		loader.setLocation(Main.class.getResource("FtpDialog.fxml"));

			// Utf-8 override for the resource bundle
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			loader.setResources(ResourceBundle.getBundle("UIResources",locale,utf8Control));
			AnchorPane page = loader.load();			

			// Create the dialog Stage.
			FtpController controller = loader.getController();
			dialogStage = new Stage();
			dialogStage.setTitle("");
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
            controller.setDialogStage(dialogStage,this);
            getHandler = new GetHandler();
    		getHandler.initialize(kjelroc, rRack, date);
            // Mode 1 makes the completion listener pass getHandler's rack to the controller.
            initGet(1);
	        controller.sendProgressBar.progressProperty().bind(getHandler.getFtpHandler().getProgressStatus());
	        controller.sendProgressInfo.textProperty().bind(getHandler.getFtpHandler().progressInfoProperty());

			ResourceBundle messages = ResourceBundle.getBundle("UIResources",locale,utf8Control);
			controller.configureRetrieveController(kjelroc,messages.getString("main.getting_results"));
			// Show the dialog
            dialogStage.show();
            getHandler.getTask();

		} catch (IOException e) {
			// Exception gets thrown if the fxml file cannot be loaded
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieves settings with no rack or date. Mode 0 means the completion listener only closes
	 * the dialog and shows the message.
	 */
	public void openGetSettingsDialog(Instrument kjelroc) {
		
		kjelroc.setTimerStatus(false);

		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			User user = new User();
			Locale locale = new Locale (user.getLocale());
	 		loader.setLocation(Main.class.getResource("FtpDialog.fxml"));

			// Utf-8 override for the resource bundle
			ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
			loader.setResources(ResourceBundle.getBundle("UIResources",locale,utf8Control));
			AnchorPane page = loader.load();			

			// Create the dialog Stage.
			FtpController controller = loader.getController();
			dialogStage = new Stage();
			dialogStage.setTitle("");
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(primaryStage);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
            controller.setDialogStage(dialogStage,this);
            getHandler = new GetHandler();
    		getHandler.initialize(kjelroc, null,null);
    		initGet(0);
	        controller.sendProgressBar.progressProperty().bind(getHandler.getFtpHandler().getProgressStatus());
	        controller.sendProgressInfo.textProperty().bind(getHandler.getFtpHandler().progressInfoProperty());

			ResourceBundle messages = ResourceBundle.getBundle("UIResources",locale,utf8Control);
			controller.configureRetrieveController(kjelroc,messages.getString("main.backup"));
			// Show the dialog
            dialogStage.show();
            // getSettingsTask starts after the dialog is shown and bound, matching the order used
            // in openGetDialog.
            getHandler.getSettingsTask();

		} catch (IOException e) {
			// Exception gets thrown if the fxml file cannot be loaded
			e.printStackTrace();
		}
	}
    
}
