/*
 * Drives the JavaFX main window through three areas: instrument and user settings, a result table
 * filled from the instrument, and an editable weight table that is written out and sent.
 * initialize must run first, because it stores the Instrument that every handler reads and wires
 * the weight-table cells and edit handlers. Weight editing shares state through
 * focusedCellPosition and the static pressedKey and inputText fields. Results come back through
 * setActiveResultRack after retrieve or loadSignedResults. Protected actions first pass
 * accessCheck, which matches a login dialog's input against the UserDatabase.
 */
package TransferUtility;

import TransferUtility.ftp.KjelRocFile;
import TransferUtility.model.EditingCell;
import TransferUtility.model.EditingCellChoice;
import TransferUtility.model.EditingCellDouble;
import TransferUtility.model.Instrument;
import TransferUtility.model.Rack;
import TransferUtility.model.Tube;
import TransferUtility.model.User;
import TransferUtility.model.UserDatabase;
import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.print.PageLayout;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Pair;

public class Controller {
	
	private Stage primaryStage;
	private Main mainApp;
	/**
	 * Loaded in initialize; accessCheck, setAddUser and setRemoveUser all query or change it, so
	 * those calls assume initialize has already run.
	 */
	UserDatabase database = new UserDatabase();

	// ********* Main screen User configs ***************
	public RadioButton logonSelection;
	public Button addUser;
	public Button removeUser;
	public RadioButton dateFormatSelection;
	public TextField configIpAddress;
	public Button backupButton;
	public Button restoreButton;
	public Button uploadButton; 

	// ********** Weight sending ************
	public TextField weightSelection;
	public MenuButton resultTypeSelection;
	/**
	 * Filled at indices 0 to 18 by changeResultTypeButton; slot 19 is never assigned there.
	 */
	private final MenuItem[] listOfResultTypes=new MenuItem[20];
	public TextField factorButton;
	public MenuButton languageSelection;
	/**
	 * Seven slots, indexed by row of user.getListOfLanguages(), so that list may have at most
	 * seven rows.
	 */
	private final MenuItem[] listOfLanguages=new MenuItem[7]; 
	
	// ********* Result table ************
	public TableView<Tube> resultTable; 
	public TableColumn<Tube, String> tubeNo;
	public TableColumn<Tube, String> rTag;
	public TableColumn<Tube, String> weight;
	public TableColumn<Tube, String> resultType;
	public TableColumn<Tube, String> factor;
	public TableColumn<Tube, String> analysisStart;
	public TableColumn<Tube, String> titrantConcentration;
	public TableColumn<Tube, String> blank;
	public TableColumn<Tube, String> analysisResult;
	public TableColumn<Tube, String> analysisVolume;
	public TableColumn<Tube, String> status;
	public MenuButton retrieveRack;
	/**
	 * Indexed by rack number 1 to 19 as used by changeRetrieveRackButton; slot 0 stays unused.
	 */
	private final MenuItem[] racks=new MenuItem[20];
	public DatePicker retrieveDate;
	public Button retrieveButton;
	public Button saveResultButton;
	public Button printResultButton;
	public Button saveSignedButton;
	public Button loadSignedButton;
	public TextArea paneText;
	public Text labelHeader;
	public RadioButton logFiles;
	
	// ********* Weight table *************
	public TableView<Tube> weightTable;
	public TableColumn<Tube, String> wTag;		// For tag or sample ID
	public TableColumn<Tube, String> wTubeNo;
	public TableColumn<Tube, Double> wWeight;
	public TableColumn<Tube, String> wResultType;
	public TableColumn<Tube, Double> wFactor;
	public MenuButton weightRack;
	/**
	 * Indexed by rack number like racks, but filled only for racks that appear in the weight menu.
	 */
	private final MenuItem[] wRacks=new MenuItem[20];
	public Button sendWeightButton;
	public Button clearWeightsButton;
	
	/**
	 * Set by the key filter and by every edit-start handler; the commit and cancel handlers read
	 * its row to find the tube to change, so it must point at the cell being edited.
	 */
	public TablePosition focusedCellPosition;
	private boolean ipAddressFocusListener, weightFocusListener, factorFocusListener;	// Set once the field's focus listener is added.
	/**
	 * Set to the typed character when a letter or digit key starts an edit. Being public and
	 * static, it is shared by every Controller instance and can be read from outside this class.
	 */
	public static String pressedKey = null;
	/**
	 * Reset to null at each edit start; commit and cancel handlers write it into the tube only
	 * when it is non-null, so an edit that supplies no text leaves the field as the edit start
	 * left it.
	 */
	public static String inputText = null;
	
	Instrument kjelroc;                                          			// For the KjelRoc instrument .
	User user = new User();			                             			// For the logged on user.
	/**
	 * Replaced by whatever rack setActiveResultRack receives; until then it is an empty
	 * placeholder, which retrieve and setLogonSelection check through getRackSize.
	 */
	private Rack activeResultRack = new Rack();								// From the "Get result" screen in the main application. 
	/**
	 * Replaced in initialize by the rack the main application passes in; every weight handler
	 * works on that object.
	 */
	private Rack activeWeightRack = new Rack();                          	// One for the main application.

	/**
	 * Is called by the main application to give a reference back to itself.
	 * 
	 * @param mainApp
	 */
	public void setMainapp(Main mainApp) {
		// Needed before any handler that calls mainApp, which covers backup, restore, upload,
		// retrieve and send.
		this.mainApp = mainApp;
	 }
	
	/**
	 * Initializes the controller with the instrument and the weight rack.
	 */
    public void initialize(Instrument instrument, Rack wRack) {
		
		// ******************* User tab ***************************************
		kjelroc = instrument;

		// Both builders leave the button text on the last item they add, so the text is set to the
		// preferred values afterwards (result type below, language further down).
		changeResultTypeButton();
		changeLanguageSelectionButton();
		
		configIpAddress.setDisable(false);
		// getLogon returns the string "true" or another value, not a boolean, so every check in
		// this class compares strings.
		if (user.getLogon().equals("true")) logonSelection.setSelected(true);
		
		// The checkbox shows the date format: "EU" leaves it unchecked and any other value checks
		// it, the same mapping setDateFormatSelection uses when toggling.
		if (kjelroc.getDateformat().equals("EU")) dateFormatSelection.setSelected(false);
		else dateFormatSelection.setSelected(true);
		configIpAddress.setText(kjelroc.getIpAddress());
		weightSelection.setText(kjelroc.getPreferredWeight());
		resultTypeSelection.setText(kjelroc.getPreferredType());		
		factorButton.setText(kjelroc.getPreferredFactor());

		// ******************* Log on ***********************************************
		languageSelection.setText(user.getLanguage());
		// accessCheck and the user dialogs query this in-memory database, so it has to be loaded
		// before any of them can succeed.
		database.loadDatabase();							// Make sure we have the UserDatabase in memory.
		
		if (user.getLogon().equals("true")) {
			logonSelection.setSelected(true);
		}
		else {
			// While logon is off, nobody may add or remove users; setLogonSelection enables these
			// buttons again when logon is turned on.
			addUser.setDisable(true);
			removeUser.setDisable(true);
		}

		// ******************* Result table *************************************
		retrieveDate.setDisable(false);
		retrieveRack.setDisable(false);
		changeRetrieveRackButton();
		saveResultButton.setDisable(true);
		printResultButton.setDisable(true);
		retrieveDate.setValue(LocalDate.now());			// Today as default date.
		// The two-line placeholder "-\r\n-" means "nothing signed". loadSignedResults compares the
		// text read from a file against this exact string to detect a failed read.
		paneText.setText("-\r\n-");
		if (user.getLogon().equals("true")) {					// Enable the signing of results where the logon function has been turned on.
			saveSignedButton.setDisable(true);
			paneText.setText("-\r\n-");
		}
		else {				//If the logon information  hasn't been activated don't display it.
			// With logon off, every signing control is hidden, not just disabled;
			// setLogonSelection shows them again when logon is turned on.
			saveSignedButton.setVisible(false);
			loadSignedButton.setVisible(false);
			paneText.setVisible(false);
			labelHeader.setVisible(false);
		}
		// In log-file mode the date picker is disabled, so retrieve still formats whatever date
		// the picker holds (today by default).
		if (kjelroc.getLogFile().equals(true)) {
			logFiles.setSelected(true);
			retrieveDate.setDisable(true);
		} else {
			logFiles.setSelected(false);
			retrieveDate.setDisable(false);
		}
			
		// ******************* Weight table *************************************
		weightRack.setDisable(false);
		changeWeightsRackButton();
		// Stays disabled until a weight is committed or preferred weights are filled in by
		// clearActiveWeights.
		sendWeightButton.setDisable(true);
		activeWeightRack=wRack;								// Rack passed in by the main application.
		// Every tube gets the preferred result type, but a factor only for "%Protein" or "%N+".
		// The same rule is repeated on rack change, on result-type commit and in
		// clearActiveWeights, so all four places must change together.
		for (int i = 0; i < activeWeightRack.getRackSize(); i++) {
			activeWeightRack.rackTube.get(i).setResultType(kjelroc.getPreferredType());
			if (kjelroc.getPreferredType().equals("%Protein") || kjelroc.getPreferredType().equals("%N+")) {
				activeWeightRack.rackTube.get(i).setFactorFromString(kjelroc.getPreferredFactor());
			}
		}
        
		// Row index 1 is the second tube; the table starts with the tag column of that row
		// selected.
		weightTable.getSelectionModel().select(1, wTag);
		weightTable.getSelectionModel().setCellSelectionEnabled(true);
        // observableArrayList copies the tube references into a new list, so Tube objects are
        // shared but the list is not. A rack whose tubes are rebuilt needs a fresh list and
        // setItems, as the rack menu handler does.
        ObservableList<Tube> observableListWeights = FXCollections.observableArrayList(activeWeightRack.rackTube);
        wTubeNo.setCellValueFactory(new PropertyValueFactory<Tube,String>("tubeModified"));
        // Rack number 1's name is the default for both the button text and the instrument's
        // selected rack.
        weightRack.setText(kjelroc.getRackName(1));				// The name of the rack, as the default case rack number 1.
        kjelroc.setSelectedRack(kjelroc.getRackName(1));
        weightTable.setItems(observableListWeights);
        
		// An event filter sees keys before the table does. ENTER passes through untouched so the
		// table's own handling runs. A letter or digit typed while no cell is editing starts an
		// edit on the focused cell; pressing "5" on a weight cell, for example, stores "5" in
		// pressedKey and opens that cell for editing.
		weightTable.addEventFilter( KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
		    public void handle(KeyEvent event)
		    {
		        if (event.getCode() == KeyCode.ENTER) {
		            return;
		        }
			    if (weightTable.getEditingCell() == null && (event.getCode().isLetterKey() || event.getCode().isDigitKey())) {
		                pressedKey = event.getText() ;
		                focusedCellPosition = weightTable.getFocusModel().getFocusedCell() ;
		                weightTable.edit(focusedCellPosition.getRow(), focusedCellPosition.getTableColumn());
		        } 
		    }
	    });

		//
		//	For edit mode.
		Callback<TableColumn<Tube, String>, TableCell<Tube, String>> cellFactory =
		        new Callback<TableColumn<Tube, String>, TableCell<Tube, String>>() {
		            @Override
		            public TableCell call(final TableColumn<Tube, String> param) {
		                return new EditingCell<String>();
		            }
		        };	
		Callback<TableColumn<Tube, String>, TableCell<Tube, String>> cellFactoryChoice =
		        new Callback<TableColumn<Tube, String>, TableCell<Tube, String>>() {
		            @Override
		            public TableCell call(final TableColumn<Tube, String> param) {
		                return new EditingCellChoice();
		            }
		        };	
		Callback<TableColumn<Tube, Double>, TableCell<Tube, Double>> cellFactoryDouble =
		        new Callback<TableColumn<Tube, Double>, TableCell<Tube, Double>>() {
		            @Override
		            public TableCell call(final TableColumn<Tube, Double> param) {
		                return new EditingCellDouble();
		            }
		        };	
		
		// Tube tag.
		wTag.setCellValueFactory(new PropertyValueFactory<Tube,String>("tag"));
		wTag.setCellFactory(cellFactory);
		// Starting an edit blanks the tube's tag first, so a committed edit with no text leaves an
		// empty tag rather than the old one.
		wTag.setOnEditStart( new EventHandler<CellEditEvent<Tube, String>>() {
			@Override public void handle (CellEditEvent<Tube, String> event) {
				focusedCellPosition = weightTable.getFocusModel().getFocusedCell();
				activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setTag("");
				inputText = null;
			} 
		} );
		// Writes the typed text only when some arrived, then moves the selection one column to the
		// right so entry can continue along the row.
		wTag.setOnEditCommit( 
			new EventHandler<TableColumn.CellEditEvent<Tube, String>>() {
				@Override 
				public void handle(CellEditEvent e){
					if (inputText != null) {
							activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setTag(inputText);
				};
				// select the next cell
				weightTable.getSelectionModel().selectRightCell();
			}
		});
		
		// Keeps text typed before the edit was cancelled (for example by clicking away). Hiding
		// and showing column 0 makes the table refresh its cells, so the change made directly on
		// the Tube object becomes visible.
		wTag.setOnEditCancel( new EventHandler<CellEditEvent<Tube, String>>() {
			@Override public void handle (CellEditEvent<Tube, String> event) {
				if (inputText != null) {
						activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setTag(inputText);
						weightTable.getColumns().get(0).setVisible(false);
						weightTable.getColumns().get(0).setVisible(true);
				}
			} 
		} );

		// Weight - weight for all columns..
		wWeight.setCellValueFactory(new PropertyValueFactory<Tube,Double>("weight"));
		wWeight.setCellFactory(cellFactoryDouble);
		// Blanks the weight on edit start, mirroring the tag column.
		wWeight.setOnEditStart( new EventHandler<CellEditEvent<Tube, Double>>() {
			@Override public void handle (CellEditEvent<Tube, Double> event) {
				focusedCellPosition = weightTable.getFocusModel().getFocusedCell();
				activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setWeightFromString("");
				inputText = null;
			} 
		} );

		// A committed weight marks both the rack and the tube with status "W" and stamps the tube
		// with a registration time in yyyy-MM-dd HH:mm:ss form. Its id joins the millisecond time
		// and the user name as strings, so a time of 1000 and the user "lab" give "1000lab".
		// PcUser comes from a separate User instance. Sending is enabled once any weight is
		// committed.
		wWeight.setOnEditCommit( 
			new EventHandler<TableColumn.CellEditEvent<Tube, Double>>() {
				@Override 
				public void handle(CellEditEvent e){
					if (inputText != null) {
							activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setWeightFromString(inputText);
							activeWeightRack.setRackStatus("W");
							activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setTubestatus("W");
							DateFormat kjelrocFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setRegistration(kjelrocFormat.format(new Date()));
							activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setId(new Date().getTime() + user.getUser());
							User name = new User();
							activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setPcUser(name.getUser());
							sendWeightButton.setDisable(false);
				};
				// Moves to the tag cell of the next row, so a rack is filled row by row: tag,
				// weight, then the next tube.
				if (focusedCellPosition.getRow()<activeWeightRack.getRackSize()){
					weightTable.getSelectionModel().select(focusedCellPosition.getRow() + 1, wTag);
					weightTable.getSelectionModel().setCellSelectionEnabled(true); 
				}
			}
		});

		// Applies the same updates as commit, except that it does not set PcUser or move the
		// selection, and it refreshes the table so the values appear.
		wWeight.setOnEditCancel( new EventHandler<CellEditEvent<Tube, Double>>() {
			@Override public void handle (CellEditEvent<Tube, Double> event) {
				if (inputText != null) {
						activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setWeightFromString(inputText);
						activeWeightRack.setRackStatus("W");
						activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setTubestatus("W");
						DateFormat kjelrocFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setRegistration(kjelrocFormat.format(new Date()));
						activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setId(new Date().getTime() + user.getUser());
						sendWeightButton.setDisable(false);
						weightTable.getColumns().get(0).setVisible(false);
						weightTable.getColumns().get(0).setVisible(true);
				}
			} 
		} );
		
		// Uses the choice editor, so the typed or chosen text arrives through inputText like the
		// other columns.
		wResultType.setCellValueFactory(new PropertyValueFactory<Tube,String>("resultType"));
		wResultType.setCellFactory(cellFactoryChoice);

		// Blanks the result type on edit start; the commit handler below then decides the factor
		// from the new type.
		wResultType.setOnEditStart( new EventHandler<CellEditEvent<Tube, String>>() {
			@Override public void handle (CellEditEvent<Tube, String> event) {
				focusedCellPosition = weightTable.getFocusModel().getFocusedCell();
				activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setResultType("");
				inputText = null;
			} 
		} );

		// A chosen "%Protein" or "%N+" copies the preferred factor into the tube, and any other
		// type clears the factor to "". With a preferred factor of "6.25", choosing "%Protein"
		// sets the factor from "6.25".
		wResultType.setOnEditCommit( 
			new EventHandler<TableColumn.CellEditEvent<Tube, String>>() {
				@Override 
				public void handle(CellEditEvent e){
					if (inputText != null) {
						activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setResultType(inputText);
						if (inputText.equals("%Protein") || inputText.equals("%N+")) {
							activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setFactorFromString(kjelroc.getPreferredFactor());
						} else {
							activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setFactorFromString("");
						}
				};
				weightTable.getSelectionModel().selectRightCell();
				weightTable.getSelectionModel().setCellSelectionEnabled(true);
			}
		});

		// Cancel only refreshes the table; it writes no value to the tube.
		wResultType.setOnEditCancel( new EventHandler<CellEditEvent<Tube, String>>() {
			@Override public void handle (CellEditEvent<Tube, String> event) {
				weightTable.getColumns().get(0).setVisible(false);
				weightTable.getColumns().get(0).setVisible(true);
			} 
		} );

		// Factor for all columns.
		wFactor.setCellValueFactory(new PropertyValueFactory<Tube,Double>("factor"));
		wFactor.setCellFactory(cellFactoryDouble);
		// Blanks the factor on edit start, like the other columns.
		wFactor.setOnEditStart( new EventHandler<CellEditEvent<Tube, Double>>() {
			@Override public void handle (CellEditEvent<Tube, Double> event) {
				focusedCellPosition = weightTable.getFocusModel().getFocusedCell();
				activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setFactorFromString("");
				inputText = null;
			} 
		} );

		// Stores the factor text, then jumps to the next row's tag cell as the weight column does.
		wFactor.setOnEditCommit( 
			new EventHandler<TableColumn.CellEditEvent<Tube, Double>>() {
				@Override 
				public void handle(CellEditEvent e){
					if (inputText != null) {
							activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setFactorFromString(inputText);
				};
				if (focusedCellPosition.getRow()<activeWeightRack.getRackSize()){
					weightTable.getSelectionModel().select(focusedCellPosition.getRow() + 1, wTag);
					weightTable.getSelectionModel().setCellSelectionEnabled(true);

				}
			}
		});

		// Keeps a factor typed before cancelling and refreshes the table to show it.
		wFactor.setOnEditCancel( new EventHandler<CellEditEvent<Tube, Double>>() {
			@Override public void handle (CellEditEvent<Tube, Double> event) {
				if (inputText != null) {
						activeWeightRack.rackTube.get(focusedCellPosition.getRow()).setFactorFromString(inputText);
						weightTable.getColumns().get(0).setVisible(false);
						weightTable.getColumns().get(0).setVisible(true);
				}
			} 
		} );
		
	}


	//************** The Result type and selection ********************************
	private void changeResultTypeButton() {									//Change the result type button

		// Clearing text and items first lets the method run again without duplicating entries.
		// Items are built for indices 0 to 18 of Instrument.getApprovedResultTypes, each wired to
		// a ResultTypeSelectionHandler bound to this controller.
		resultTypeSelection.setText(null);
		resultTypeSelection.getItems().clear();
		for (int i = 0; i <19; i++) {
			listOfResultTypes[i] = new MenuItem(Instrument.getApprovedResultTypes(i));
			resultTypeSelection.setText(Instrument.getApprovedResultTypes(i));
			listOfResultTypes[i].setOnAction(new ResultTypeSelectionHandler(this));
			resultTypeSelection.getItems().add(listOfResultTypes[i]);
		}
	}	
	
	//************** The language selection button *************************
	private void changeLanguageSelectionButton() {									//Change the select language button
		
		// Builds one item per row of user.getListOfLanguages(), labelled with that row's first
		// column. Choosing an item sets the button text and stores the language on the field user.
		languageSelection.setText(null);
		languageSelection.getItems().clear();
		for (int i = 0; i < user.getListOfLanguages().length; i++) {
			listOfLanguages[i] = new MenuItem(user.getListOfLanguages()[i][0]);
			languageSelection.setText(user.getListOfLanguages()[i][0]);
			listOfLanguages[i].setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent e) {
					MenuItem menuItem=(MenuItem)e.getSource();		//	Get the name of the menu item
					String result=menuItem.getText();
					languageSelection.setText(result);
					user.setLanguage(result);
				}
			});
			languageSelection.getItems().add(listOfLanguages[i]);
		}
	}

	// ************* The race used - result part **************************
	private void changeRetrieveRackButton() {				//Change the use rack button
		
		// Only rack numbers 1 to 19 whose getRackUse value is 1 are offered. Because the text was
		// cleared to null, the first rack in use becomes the button text. Choosing an item changes
		// only the text, which retrieve reads later.
		retrieveRack.setText(null);
		retrieveRack.getItems().clear();
		for (int i = 1; i <20; i++) {
			if (kjelroc.getRackUse(i) == 1) {
				racks[i] = new MenuItem(kjelroc.getRackName(i));
				if (retrieveRack.getText() == null) retrieveRack.setText(kjelroc.getRackName(i));
				racks[i].setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent e) {
						MenuItem menuItem=(MenuItem)e.getSource();		//	Get the name of the menu item
						String rack=menuItem.getText();
						retrieveRack.setText(rack);
					}
				});
				retrieveRack.getItems().add(racks[i]);
			}
		 }
	}
	
	// ************* The race used - weight part **************************
	private void changeWeightsRackButton() {				//Change the use rack button
		
		// Same rack filter as the result menu, but a rack named "Express" is left out of the
		// weight menu.
		weightRack.setText(null);
		weightRack.getItems().clear();
		for (int i = 1; i <20; i++) {
			if ((kjelroc.getRackUse(i) == 1) & !"Express".equals(kjelroc.getRackName(i))) {
				wRacks[i] = new MenuItem(kjelroc.getRackName(i));
				if (weightRack.getText() == null) weightRack.setText(kjelroc.getRackName(i));
				wRacks[i].setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent e) {
						MenuItem menuItem=(MenuItem)e.getSource();		// Get the name of the menu item
						String rack=menuItem.getText();
						// Choosing a rack renames the active weight rack and records it as the
						// instrument's selected rack. Both branches delete all tubes, so weights
						// already entered are lost. "ERack" or "Erack" builds 25 tubes under the
						// name "ERack". Any other rack takes getSize() from the instrument. The
						// new tubes then get a fresh observable list and the preferred type and
						// factor.
						activeWeightRack.setRackName(rack);
						weightRack.setText(rack);
						kjelroc.setSelectedRack(rack);
						if (rack.equals("ERack") || rack.equals("Erack")){			// Handle the eRack difference.
							activeWeightRack.deleteAllTubesInRack();
							activeWeightRack.setRackName("ERack");
							activeWeightRack.setRackSize(25);
							activeWeightRack.initWeightTubes();
					        ObservableList<Tube> observableListWeights = FXCollections.observableArrayList(activeWeightRack.rackTube);
					        weightTable.setItems(observableListWeights);

							for (int i = 0; i < activeWeightRack.getRackSize(); i++) {
								activeWeightRack.rackTube.get(i).setResultType(kjelroc.getPreferredType());
								if (kjelroc.getPreferredType().equals("%Protein") || kjelroc.getPreferredType().equals("%N+")) {
									activeWeightRack.rackTube.get(i).setFactorFromString(kjelroc.getPreferredFactor());
								}
							}
							weightTable.getColumns().get(0).setVisible(false);
							weightTable.getColumns().get(0).setVisible(true);
						} else {
							activeWeightRack.deleteAllTubesInRack();
							activeWeightRack.setRackSize(kjelroc.getSize());									
							activeWeightRack.initWeightTubes();
					        ObservableList<Tube> observableListWeights = FXCollections.observableArrayList(activeWeightRack.rackTube);
					        weightTable.setItems(observableListWeights);
							for (int i = 0; i < activeWeightRack.getRackSize(); i++) {
								activeWeightRack.rackTube.get(i).setResultType(kjelroc.getPreferredType());
								if (kjelroc.getPreferredType().equals("%Protein") || kjelroc.getPreferredType().equals("%N+")) {
									activeWeightRack.rackTube.get(i).setFactorFromString(kjelroc.getPreferredFactor());
								}
							}
							weightTable.getColumns().get(0).setVisible(false);
							weightTable.getColumns().get(0).setVisible(true);
							}
						}
					});
				weightRack.getItems().add(wRacks[i]);
			}
		 }
	}
	

	/**
	 * Method to handle the IP address for direct transfer.
	 * @param keyEvent
	 */
	@FXML public void startConfigIpAddress(KeyEvent keyEvent) {			// Handle pressing the tab button..
		// Wired to key presses in the IP field. The first key press adds a focus listener, and the
		// flag stops a new listener from being added on every later key. When focus leaves, a
		// non-null result from Instrument.checkIp rejects the text and restores the stored
		// address; null stores the new one.
		if (ipAddressFocusListener) return;
		ipAddressFocusListener = true;
		configIpAddress.focusedProperty().addListener(new ChangeListener<Boolean>() {
		    @Override public void changed(ObservableValue<? extends Boolean> observable,
		        Boolean oldValue, Boolean newValue) {
		        if (!newValue) {
					String result = Instrument.checkIp(configIpAddress.getText());
					if (result != null)  configIpAddress.setText(kjelroc.getIpAddress());
					else kjelroc.setIpAddress(configIpAddress.getText());
		    }
		}
		});
	}
	
	/**
	 * Enter runs the same check at once. Focus then moves to the weight field, and the Enter
	 * handlers cycle IP, weight, factor, then back to IP.
	 */
	@FXML public void setConfigIpAddress(ActionEvent actionEvent) {
		TextField source = (TextField) actionEvent.getSource();
		String result = Instrument.checkIp(source.getText());
		if (result != null)  configIpAddress.setText(kjelroc.getIpAddress());
		else kjelroc.setIpAddress(source.getText());
		weightSelection.requestFocus();
	}
	
	/**
	 * Method to check a login username and password through a login dialog.
	 * @param headline
	 * @param subtitle
	 * @param adminLevel
	 * @return
	 */
	public Boolean accessCheck(String headline, String subtitle, Boolean adminLevel){ 
		
			// Create the custom dialog.
		User user = new User();
		// A local User shadows the field, so this dialog never changes the logged-on user. It
		// starts with empty name and password, which is what checkUser receives when the dialog is
		// cancelled.
		user.setUser("");
		user.setPassword("");
		Dialog<Pair<String, String>> dialog = new Dialog<>();
		dialog.setTitle(headline);
		dialog.setHeaderText(subtitle);

		if (adminLevel) {
			// The dialog icon is loaded from the classpath next to this class: settings.png for
			// admin checks, login.png otherwise. Both must be present, or toString is called on a
			// null URL.
			dialog.setGraphic(new ImageView(this.getClass().getResource("settings.png").toString()));
		} else {
			dialog.setGraphic(new ImageView(this.getClass().getResource("login.png").toString()));
		}
		
		// Labels come from the UIResources bundle, read through Utf8ResourceBundleControl in the
		// local user's locale; every handler in this class loads messages the same way.
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		// Set the button types.
		ButtonType loginButtonType = new ButtonType(messages.getString("login.login"), ButtonData.OK_DONE);
		ButtonType cancelButtonType = new ButtonType(messages.getString("login.cancel"), ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(loginButtonType, cancelButtonType);

		// Create the username and password labels and fields.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);

		TextField username = new TextField();
		username.setPromptText(messages.getString("login.username"));
		PasswordField password = new PasswordField();
		password.setPromptText(messages.getString("login.password"));

		grid.add(new Label(messages.getString("login.username") + ":"), 0, 0);
		grid.add(username, 1, 0);
		grid.add(new Label(messages.getString("login.password") + ":"), 0, 1);
		grid.add(password, 1, 1);

		// Enable/Disable login button depending on whether a username was entered.
		Node loginButton = dialog.getDialogPane().lookupButton(loginButtonType);
		// The login button stays disabled until the username holds something besides whitespace.
		loginButton.setDisable(true);

		// Do some validation (using the Java 8 lambda syntax).
		username.textProperty().addListener((observable, oldValue, newValue) -> {
		    loginButton.setDisable(newValue.trim().isEmpty());
		});

		dialog.getDialogPane().setContent(grid);

		// Request focus on the username field by default.
		Platform.runLater(() -> username.requestFocus());

		// Convert the result to a username-password-pair when the login button is clicked.
		dialog.setResultConverter(dialogButton -> {
		    if (dialogButton == loginButtonType) {
		        return new Pair<>(username.getText(), password.getText());
		    }
		    return null;
		  	});

		Optional<Pair<String, String>> result = dialog.showAndWait();

		result.ifPresent(usernamePassword -> {
			user.setUser(usernamePassword.getKey());
			user.setPassword(usernamePassword.getValue());
		});
		// At admin level only the names "admin" and "service" are checked against the database;
		// any other name fails without a lookup. Otherwise any user passes whose checkUser status
		// is "ok".
		if (adminLevel) {
			if (user.getUser().equals("admin") || user.getUser().equals("service")){
				String access = database.checkUser(user.getUser(), user.getPassword());
			if (access.equals("ok")) return true;
			else return false;
			} else return false;
		} else {
			String access = database.checkUser(user.getUser(), user.getPassword());
			if (access.equals("ok")) return true;
			else return false;
		}
	}
	
	//******************** User tab *********************************************************************
	
	  /** Set log on on or off
	 * @param actionEvent
	 */
	@FXML public void setLogonSelection(ActionEvent actionEvent) {
				
		// Turning logon on or off both need admin rights. Clicking has already toggled the
		// checkbox, so a failed check sets it back to its previous state and shows a warning.
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		if (user.getLogon().equals("true")) {
			if (accessCheck(messages.getString("controller.administrator_rights"), messages.getString("controller.enter_administrator_access"), true)){
				// Turning logon off hides the signing controls and locks user management, matching
				// what initialize does when logon starts off.
				user.setLogon("false");
				logonSelection.setSelected(false);
				addUser.setDisable(true);
				removeUser.setDisable(true);
				loadSignedButton.setVisible(false);
				saveSignedButton.setVisible(false);
				paneText.setVisible(false);
				labelHeader.setVisible(false);
			} else {
				logonSelection.setSelected(true);
				Alert alert = new Alert(AlertType.WARNING);
				alert.setTitle(messages.getString("login.no_access"));
				alert.setHeaderText(messages.getString("login.invalid"));
				alert.showAndWait();
			}
		} else {
			if (accessCheck(messages.getString("controller.administrator_rights"), messages.getString("controller.enter_administrator_access"), true)){
				// Turning logon on shows the signing controls and resets the pane. Saving a signed
				// copy is enabled only when a result rack with tubes is already loaded.
				user.setLogon("true");
				logonSelection.setSelected(true);
				addUser.setDisable(false);
				removeUser.setDisable(false);
				logonSelection.setSelected(true);
				loadSignedButton.setVisible(true);
				saveSignedButton.setVisible(true);
				paneText.setVisible(true);
				paneText.setText("-\r\n-");
				labelHeader.setVisible(true);
				if (activeResultRack.getRackSize()>0) {
					saveSignedButton.setDisable(false);
				} else saveSignedButton.setDisable(true);
			} else {
				logonSelection.setSelected(false);
				Alert alert = new Alert(AlertType.WARNING);
				alert.setTitle(messages.getString("login.no_access"));
				alert.setHeaderText(messages.getString("login.invalid"));
				alert.showAndWait();
				logonSelection.setSelected(false);
			}
		}
	}

	public void setAddUser(ActionEvent actionEvent) {
		
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		// Adding a user needs admin rights first. The new-user dialog then reuses the login
		// layout, but its buttons are labelled with the fixed English texts "Login" and "Cancel".
		if (accessCheck(messages.getString("controller.administrator_rights"), messages.getString("controller.enter_administrator_access"), true)){
			User user = new User();
			Dialog<Pair<String, String>> dialog = new Dialog<>();
			dialog.setTitle(messages.getString("controller.new_user"));
			dialog.setHeaderText(messages.getString("controller.new_user_new_code"));

		// Set the button types.
		ButtonType loginButtonType = new ButtonType("Login", ButtonData.OK_DONE);
		ButtonType cancelButtonType = new ButtonType("Cancel", ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(loginButtonType, cancelButtonType);

		// Create the username and password labels and fields.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);

		TextField username = new TextField();
		username.setPromptText(messages.getString("controller.new_username"));
		PasswordField password = new PasswordField();
		password.setPromptText(messages.getString("controller.new_password"));

		grid.add(new Label(messages.getString("controller.new_username") + ":"), 0, 0);
		grid.add(username, 1, 0);
		grid.add(new Label(messages.getString("controller.new_password") + ":"), 0, 1);
		grid.add(password, 1, 1);

		// Enable/Disable login button depending on whether a username was entered.
		Node loginButton = dialog.getDialogPane().lookupButton(loginButtonType);
		loginButton.setDisable(true);

		// Do some validation (using the Java 8 lambda syntax).
		username.textProperty().addListener((observable, oldValue, newValue) -> {
		    loginButton.setDisable(newValue.trim().isEmpty());
		});

		dialog.getDialogPane().setContent(grid);

		// Request focus on the username field by default.
		Platform.runLater(() -> username.requestFocus());

		// Convert the result to a username-password-pair when the login button is clicked.
		dialog.setResultConverter(dialogButton -> {
		    if (dialogButton == loginButtonType) {
		        return new Pair<>(username.getText(), password.getText());
		    }
		    return null;
		  	});

		Optional<Pair<String, String>> result = dialog.showAndWait();

		result.ifPresent(usernamePassword -> {
			user.setUser(usernamePassword.getKey());
			user.setPassword(usernamePassword.getValue());
		});
			// The "user_unknown" status means the name is free; any other status is reported as an
			// existing user.
			String access = database.checkUser(user.getUser(), user.getPassword());
			if (access.equals("user_unknown")) {
				// A password needs at least 8 characters: "abcdefg" (7) is refused, while
				// "abcdefgh" (8) is saved.
				if (user.getPassword().length()>7) {
					database.addUser(user.getUser(), user.getPassword());
					Alert alert = new Alert(AlertType.INFORMATION);
					alert.setTitle(messages.getString("controller.new_user"));
					alert.setHeaderText(messages.getString("controller.new_user_saved"));
					alert.setContentText(messages.getString("controller.new_user") + ": " + user.getUser());
					alert.showAndWait();
				} else {
					Alert alert = new Alert(AlertType.WARNING);
					alert.setTitle(messages.getString("controller.new_user"));
					alert.setHeaderText(messages.getString("login.too_short"));
					alert.setContentText(messages.getString("login.morechar"));
					alert.showAndWait();
				}
				
			} else {
				Alert alert = new Alert(AlertType.WARNING);
				alert.setTitle(messages.getString("controller.new_user"));
				alert.setHeaderText(messages.getString("controller.user_already_exists"));
				alert.setContentText(messages.getString("controller.enter_another_user"));
				alert.showAndWait();
			}
		} else {
			Alert alert = new Alert(AlertType.WARNING);
			alert.setTitle(messages.getString("login.no_access"));
			alert.setHeaderText(messages.getString("login.invalid"));
			alert.showAndWait();
		} 
	}

	public void setRemoveUser(ActionEvent actionEvent) {
		
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		if (accessCheck(messages.getString("controller.administrator_rights"), messages.getString("controller.enter_administrator_access"), true)){

			// Lists the names in the database with "admin" preselected. Cancelling removes
			// nothing, and a false result from removeUser shows an error.
			List<String> choices = database.getUserNames();
			ChoiceDialog<String> dialog = new ChoiceDialog<>("admin", choices);
			dialog.setTitle(messages.getString("controller.remove_user"));
			dialog.setHeaderText(messages.getString("controller.removal_of_user"));
			dialog.setContentText(messages.getString("controller.choose_user_to_remove"));

			// Traditional way to get the response value.
			Optional<String> result = dialog.showAndWait();
			if (result.isPresent()){
				Boolean removalResult = database.removeUser(result.get());
				if (removalResult == false) {
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(messages.getString("controller.error"));
					alert.setHeaderText(messages.getString("controller.not_possible_remove_user"));
					alert.showAndWait();
				}
			}
		} else {
			Alert alert = new Alert(AlertType.WARNING);
			alert.setTitle(messages.getString("login.no_access"));
			alert.setHeaderText(messages.getString("login.invalid"));
			alert.showAndWait();
		} 
		}
	 
	
	/**
	 * Method to change the date format in use
	 * @param actionEvent
	 */
	public void setDateFormatSelection(ActionEvent actionEvent) {
		// Toggles between "EU" and "US"; any value other than "EU" switches to "EU". retrieve
		// reads this setting to choose the date pattern.
		if (kjelroc.getDateformat().equals("EU")) {
			kjelroc.setDateformat("US");
			dateFormatSelection.setSelected(true);
		} else {
			kjelroc.setDateformat("EU");
			dateFormatSelection.setSelected(false);
		}	
	}

	@FXML public void startWeightButton(KeyEvent keyEvent) {
		// Same one-time listener pattern as the IP field. On focus loss, commas become dots and
		// Double.valueOf checks the text, so "1,25" is stored as "1.25". A parse failure reverts
		// the field to the stored value, except that empty text ("" fails to parse) clears the
		// preferred weight.
		if (weightFocusListener) return;
		weightFocusListener = true;
		weightSelection.focusedProperty().addListener(new ChangeListener<Boolean>() {
		    @Override
		    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		        if (!newValue) {
					String source = weightSelection.getText();
					try {
						String textWithoutComma = source;
						textWithoutComma = textWithoutComma.replaceAll(",",".");
						Double.valueOf(textWithoutComma);			// Throws when the text is no number.
						kjelroc.setPreferredWeight(textWithoutComma);
						weightSelection.setText(textWithoutComma);

					} catch (Exception e){
					// A null text also ends up here, because replaceAll throws on it and the catch
					// takes every Exception.
					if (source == null || source.equals("")) kjelroc.setPreferredWeight("");
					weightSelection.setText(kjelroc.getPreferredWeight());
					weightSelection.setVisible(false);				
					weightSelection.setVisible(true);				
					}
	
		    }}});
	}

	/**
	 * Enter version of the weight check; focus then moves on to the factor field.
	 */
	@FXML public void setWeightSelection(ActionEvent actionEvent) {

		TextField source = (TextField) actionEvent.getSource();
		try {
			String textWithoutComma = source.getText();
			textWithoutComma = textWithoutComma.replaceAll(",",".");
			Double.valueOf(textWithoutComma);			// Throws when the text is no number.
			kjelroc.setPreferredWeight(textWithoutComma);
			weightSelection.setText(textWithoutComma);
		} catch (Exception e){
			// Empty input clears the preferred weight, which clearActiveWeights treats as no
			// default weight.
			if (source.getText() == null || source.getText().equals("")) kjelroc.setPreferredWeight("");
			weightSelection.setText(kjelroc.getPreferredWeight());
			weightSelection.setVisible(false);				
			weightSelection.setVisible(true);				
		}
		factorButton.requestFocus();
	}
	
	@FXML public void setBackupButton(ActionEvent actionEvent) {
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		// The chooser opens at the user's home folder. Cancelling returns null and nothing
		// happens. A chosen folder is stored with setdDirectory before the main application opens
		// its settings-fetch dialog.
		Stage node = (Stage) configIpAddress.getScene().getWindow();
		DirectoryChooser directoryChooser = new DirectoryChooser();
		File file = new File(System.getProperty("user.home"));
		directoryChooser.setInitialDirectory(file);
		directoryChooser.setTitle(messages.getString("controller.choose_folder_backup"));
		File result = directoryChooser.showDialog(node);
		if (result != null) {
			kjelroc.setdDirectory(result.toString());
			mainApp.openGetSettingsDialog(kjelroc);
		}
	}
	
	@FXML public void setRestoreButton(ActionEvent actionEvent) {
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		// Restoring first asks for confirmation, because it replaces the instrument's settings;
		// only OK goes on to the folder chooser.
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle(messages.getString("controller.restore_kjelroc"));
		alert.setHeaderText(messages.getString("controller.delete_restore_settings"));
		alert.setContentText(messages.getString("controller.all_settings_lost"));

		Optional<ButtonType> answer = alert.showAndWait();
		if (answer.get() == ButtonType.OK){
			Stage node = (Stage) configIpAddress.getScene().getWindow();
			DirectoryChooser directoryChooser = new DirectoryChooser();
			File file = new File(System.getProperty("user.home"));
			directoryChooser.setInitialDirectory(file);
			directoryChooser.setTitle(messages.getString("controller.choose_folder_restore"));
			File result = directoryChooser.showDialog(node);
			if (result != null) {
				// The chosen folder is stored with setwDirectory, the same field sendWeights and
				// the upload handler use, before the settings-send dialog opens.
				kjelroc.setwDirectory(result.toString());
				mainApp.openSendSettingsDialog(kjelroc);
			}
		}
	}
	
	@FXML public void setuploadButton(ActionEvent actionEvent) {
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		// Like restore but without a confirmation step. The chosen folder goes to setwDirectory
		// and then to the main application's upload dialog.
		Stage node = (Stage) configIpAddress.getScene().getWindow();
		DirectoryChooser directoryChooser = new DirectoryChooser();
		File file = new File(System.getProperty("user.home"));
		directoryChooser.setInitialDirectory(file);
		directoryChooser.setTitle(messages.getString("controller.choose_folder_settingsini"));
		File result = directoryChooser.showDialog(node);
		if (result != null) {
			kjelroc.setwDirectory(result.toString());
			mainApp.uploadSettingsDialog(kjelroc);
		}
	}
	
	/**
	 * Same listener pattern as the weight field. "6,38" is stored as "6.38". Unlike the weight
	 * field, it has no branch for empty text: an empty or invalid entry always reverts to the
	 * stored factor.
	 */
	@FXML public void startFactorButton(KeyEvent keyEvent) {    
		if (factorFocusListener) return;
		factorFocusListener = true;
		factorButton.focusedProperty().addListener(new ChangeListener<Boolean>() {
		    @Override
		    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		        if (!newValue) {
					String source = factorButton.getText();
					try {
					String textWithoutComma = source;
					textWithoutComma = textWithoutComma.replaceAll(",",".");
					Double.valueOf(textWithoutComma);			// Throws when the text is no number.
					kjelroc.setPreferredFactor(textWithoutComma);
					factorButton.setText(textWithoutComma);
				} catch (Exception e){
					factorButton.setText(kjelroc.getPreferredFactor());
					factorButton.setVisible(false);				
					factorButton.setVisible(true);				
				}
		    }}});
	}

	/**
	 * Enter version of the factor check; focus then wraps back to the IP field.
	 */
	public void setFactorButton(ActionEvent actionEvent) {    

		TextField source = (TextField) actionEvent.getSource();
		try {
		String textWithoutComma = source.getText();
		textWithoutComma = textWithoutComma.replaceAll(",",".");
		Double.valueOf(textWithoutComma);			// Throws when the text is no number.
		kjelroc.setPreferredFactor(textWithoutComma);
		factorButton.setText(textWithoutComma);
		} catch (Exception e){
		factorButton.setText(kjelroc.getPreferredFactor());
		factorButton.setVisible(false);				
		factorButton.setVisible(true);				
		}
		configIpAddress.requestFocus();
	}

	//******************** Result table *************************************************************
	public void retrieve(ActionEvent actionEvent) {
		// A previously loaded rack is cleared and its buttons disabled, so results from an older
		// retrieval are never saved or printed by mistake. If clearRack leaves tubes behind, the
		// list is emptied and the size set to 0, so the main application always gets an empty rack
		// to fill.
		if (activeResultRack.getRackSize() > 0) {			// If an old rack exists do some cleaning.
			activeResultRack.clearRack(true);
			if (user.getLogon().equals("true")) {			//Adapted for the signing of results.
				saveSignedButton.setDisable(true);
				paneText.setText("-\r\n-");
			}
			saveSignedButton.setDisable(true);
			printResultButton.setDisable(true);
			resultTable.getColumns().get(0).setVisible(false);
			resultTable.getColumns().get(0).setVisible(true);
			if (activeResultRack.getRackSize() > 0)	{ 	// Declare a new empty rack.
				activeResultRack.rackTube.clear();
				activeResultRack.setRackSize(0);
			}
		}
		DateTimeFormatter formatter;
		// The date string sent to the instrument follows the format setting: "US" gives day,
		// month, four-digit year, and any other value gives year, month, day, both without
		// separators.
		if (kjelroc.getDateformat().equals("US")) formatter = DateTimeFormatter.ofPattern("ddMMyyyy");
			else formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
		LocalDate selectedDate = retrieveDate.getValue();
		String date = formatter.format(selectedDate);
		// The rack currently named on the retrieve button becomes the instrument's selected rack
		// before the get dialog opens with the rack to fill and the date string.
		kjelroc.setSelectedRack(retrieveRack.getText());
		mainApp.openGetDialog(kjelroc, activeResultRack, date);
	}
	
	public void setActiveResultRack(Rack rack, int success) {
		
		// The tube-number cell colours its whole row. Any text containing "E" gives light green.
		// Other text is cut at the first "(" and parsed as an integer, with a non-number counting
		// as 0. An even number gives whitesmoke and an odd one white, so "7(2)" becomes 7 (white)
		// and "12" whitesmoke.
		Callback<TableColumn<Tube, String>, TableCell<Tube, String>> Cell_ERack = new Callback<TableColumn<Tube, String>, TableCell<Tube, String>>() {
            @Override
            public TableCell<Tube, String> call(TableColumn<Tube, String> param) {
                return new javafx.scene.control.TableCell<Tube, String>(){
                    @Override
                    public void updateItem(String item, boolean empty){
                        super.updateItem(item, empty);
                        if(item!=null){
                        	setText(item);
	                        TableRow<Tube> currentRow=getTableRow();
	                        if (item.contains("E")) {
		                        currentRow.setStyle("-fx-background-color:lightgreen");			// eRack tubes.
	                        } else {
		                        if (item.contains("(")) item = item.substring(0, item.indexOf("("));
		                        int tubeNumber;
		                        try {
		                            tubeNumber = Integer.parseInt(item);
		                        } catch (NumberFormatException e) {
		                           tubeNumber = 0;
		                        }
		                        if (tubeNumber % 2 == 0) {
			                        currentRow.setStyle("-fx-background-color:whitesmoke");
		                        } else {
			                        currentRow.setStyle("-fx-background-color:white");                        	
		                        }
	                        }
                        }
                    }
                };
            }
        };
		// The table now shows the passed rack itself, and save, print and sign all act on this
		// object.
		activeResultRack = rack;
        ObservableList<Tube> observableListResults = FXCollections.observableArrayList(activeResultRack.rackTube);
		// The string names must match Tube's property getters, because PropertyValueFactory looks
		// them up by reflection.
		tubeNo.setCellValueFactory(new PropertyValueFactory<Tube,String>("tubeModified"));
        tubeNo.setCellFactory(Cell_ERack);
        
        rTag.setCellValueFactory(new PropertyValueFactory<Tube,String>("tag"));
        weight.setCellValueFactory(new PropertyValueFactory<Tube,String>("weight"));
        analysisStart.setCellValueFactory(new PropertyValueFactory<Tube,String>("analysisStart"));
        analysisResult.setCellValueFactory(new PropertyValueFactory<Tube,String>("result"));
        resultType.setCellValueFactory(new PropertyValueFactory<Tube,String>("resultType"));
        analysisVolume.setCellValueFactory(new PropertyValueFactory<Tube,String>("resultVolume"));
        factor.setCellValueFactory(new PropertyValueFactory<Tube,String>("factor"));
        titrantConcentration.setCellValueFactory(new PropertyValueFactory<Tube,String>("titrant"));
        blank.setCellValueFactory(new PropertyValueFactory<Tube,String>("blank"));
        status.setCellValueFactory(new PropertyValueFactory<Tube,String>("status"));
        resultTable.setItems(observableListResults);
        // Only success value 1 enables saving and printing, plus signing when logon is on.
        // loadSignedResults passes 0 and sets the buttons itself.
        if (success == 1) {
        	saveResultButton.setDisable(false);
        	printResultButton.setDisable(false);
			if (user.getLogon().equals("true")) saveSignedButton.setDisable(false);
        }
	}
	
	public void saveResults (ActionEvent actionEvent) {
		
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		// Writes the results as CSV to the chosen path through the rack; cancelling the chooser
		// returns null and writes nothing.
		if (activeResultRack != null){
			Stage node = (Stage) retrieveDate.getScene().getWindow();
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(messages.getString("controller.save_results"));
			fileChooser.getExtensionFilters().addAll(
				        new FileChooser.ExtensionFilter("CSV Files", "*.csv"),
				        new FileChooser.ExtensionFilter("All Files", "*.*"));	
	        File selectedFile = fileChooser.showSaveDialog(node);
	        if (selectedFile != null) {
	        	activeResultRack.writeResultsToFilesystem(kjelroc ,selectedFile.toString());
	        }
		}
	}
	
	public void saveSignedResults (ActionEvent actionEvent) {
		
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		// Any known user may sign, since the check runs at non-admin level. The file name and the
		// pane message use the field user's name.
		if (accessCheck(messages.getString("controller.sign_and_save"), messages.getString("controller.enter_username_to_approve"), false)){
			Stage node = (Stage) retrieveDate.getScene().getWindow();
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(messages.getString("controller.save_signed_as") + " " + user.getUser());
			fileChooser.getExtensionFilters().addAll(
		        new FileChooser.ExtensionFilter("DAT Files", "*.dat"),
		        new FileChooser.ExtensionFilter("All Files", "*.*"));
	        File selectedFile = fileChooser.showSaveDialog(node);
	        if (selectedFile != null) {
	        	boolean result = activeResultRack.writeSignedResultsToFilesystem(selectedFile.toString());
	        	// When the write succeeds, the pane shows who signed and when, and signing is
	        	// disabled until setActiveResultRack loads a new successful result.
	        	if (result) {
	    			DateFormat kjelrocFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        		String messageText = "signed and saved by " + user.getUser() + "\r\n" + kjelrocFormat.format(new Date());
	        		paneText.setText(messageText);
	        		saveSignedButton.setDisable(true);
	        	} else {
					Alert alert = new Alert(AlertType.WARNING);
					alert.setTitle(messages.getString("controller.not_saved"));
					alert.setHeaderText(messages.getString("controller.unable_to_save"));
					alert.showAndWait();
	        	}
	        }
		} else {
			Alert alert = new Alert(AlertType.WARNING);
			alert.setTitle(messages.getString("login.no_access"));
			alert.setHeaderText(messages.getString("login.invalid"));
			alert.showAndWait();
		} 
	}
	
	public void loadSignedResults (ActionEvent actionEvent) {
		
		Locale locale = new Locale(user.getLocale());
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		Stage node = (Stage) retrieveDate.getScene().getWindow();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(messages.getString("controller.open_signed_results"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("DAT Files", "*.dat"),
				new FileChooser.ExtensionFilter("All Files", "*.*"));	
		File selectedFile = fileChooser.showOpenDialog(node);
		// Clears any loaded rack the same way retrieve does before reading the file into it.
		if (selectedFile != null) {												// First clear the textpane then read the file.
			if (activeResultRack.getRackSize() > 0) {							// If an old rack exists do some cleaning.
				activeResultRack.clearRack(true);
				saveSignedButton.setDisable(true);
				saveResultButton.setDisable(true);
				printResultButton.setDisable(true);
				resultTable.getColumns().get(0).setVisible(false);
				resultTable.getColumns().get(0).setVisible(true);
				if (activeResultRack.getRackSize() > 0)	{ 	// Declare a new empty rack.
					activeResultRack.rackTube.clear();
					activeResultRack.setRackSize(0);
				}
			}
			paneText.setText("-\r\n-");
			String result = activeResultRack.readSignedResultsFromFilesystem(selectedFile.toString());		// Read old prior to signing results 
			// The reader returns the placeholder "-\r\n-" when nothing could be read. Any other
			// text is the signature block, shown in the pane. Signing stays disabled because the
			// loaded data is already signed.
			if (!result.equals("-\r\n-")) {
				kjelroc.setSelectedRack(activeResultRack.getRackName());
				saveResultButton.setDisable(false);
				printResultButton.setDisable(false);
				saveSignedButton.setDisable(true);
				paneText.setText(result);
				// Passing 0 loads the table without touching the buttons just set.
				setActiveResultRack(activeResultRack, 0);									// No printing and enabling of buttons.
				retrieveRack.setText(activeResultRack.getRackName());
			} else {
				Alert alert = new Alert(AlertType.WARNING);
				alert.setTitle(messages.getString("controller.not_loaded"));
				alert.setHeaderText(messages.getString("controller.unable_to_read"));
				alert.showAndWait();
				saveResultButton.setDisable(true);
				printResultButton.setDisable(true);
			}
		}
	}
	
	public void printResults(ActionEvent actionEvent) {		
		// createPrinterJob returns null when no printer is available. showPrintDialog returns
		// false when the user cancels.
		PrinterJob startJob = PrinterJob.createPrinterJob();
		if (startJob != null) {
		    if (startJob.showPrintDialog(retrieveDate.getScene().getWindow())) {
			    Printer printer = startJob.getPrinter();
			    PageLayout selectedLayout = startJob.getJobSettings().getPageLayout();		// Layout of the printer and paper chosen in the dialog.
			    Double pageWidth = selectedLayout.getPrintableWidth();
			    // The printable height is reduced by 50 points, and the HBox's maximum size holds
			    // the results grid within that area.
			    Double pageHeight = selectedLayout.getPrintableHeight()-50;
	    	    if (printer != null) {
				    GridPane paneToPrint = activeResultRack.gridpaneResults(user);
				    HBox boxToPrint = new HBox(paneToPrint);
				    boxToPrint.setMaxSize(pageWidth, pageHeight);			// Page limit in width and height.
				    startJob.getJobSettings().setJobName("Printing from Transfer Utility");
				    startJob.printPage(boxToPrint);
	    	    }
		    }
		    // endJob runs whether or not the dialog was confirmed, so the job is always closed.
		    startJob.endJob();
		}
	}
	
	public void setLogFiles(ActionEvent actionEvent) {
		// Toggles log-file mode and resets the date to today both ways. The date picker is usable
		// only when the mode is off.
		if (kjelroc.getLogFile().equals(true)) {
			logFiles.setSelected(false);
			retrieveDate.setValue(LocalDate.now());
			retrieveDate.setDisable(false);
			kjelroc.setLogFile(false);
		} else {
			logFiles.setSelected(true);
			retrieveDate.setValue(LocalDate.now());
			retrieveDate.setDisable(true);
			kjelroc.setLogFile(true);
		}
	}
	
	//********** Weight sending ********************************************************************
	@FXML 
	public void sendWeights(ActionEvent actionEvent) {
		// Nothing happens unless at least one tube has a weight. The CSV file is written only when
		// the first tube has status "W", named after that tube's number, so tube 1 gives
		// "tube1.csv" in the wDirectory folder. The send dialog opens in either case.
		if (activeWeightRack.countWeightTubes() > 0) {
			if (activeWeightRack.rackTube.get(0).getTubestatus().equals("W")) {			
				KjelRocFile file = new KjelRocFile();
				kjelroc.setSelectedRack(weightRack.getText());
				List<String> toWrite = activeWeightRack.createListOfTubes(kjelroc, 0);
				file.setList(toWrite);
				String targetFile = kjelroc.getwDirectory() + "/tube" + activeWeightRack.rackTube.get(0).getTube().toString() + ".csv";
				file.writeToFilesystem(targetFile);
			}
			mainApp.openSendDialog(kjelroc, activeWeightRack);
		}	
	}

	// Clear all added weights from the table and fill in the preferred values.
	public void clearActiveWeights(ActionEvent actionEvent) {
		// clearRack(false) resets the weight data, and the loop fills in defaults. With a
		// preferred weight, each tube gets that weight, status "W" and the tag "Sample" plus its
		// 1-based position, which replaces the preferred name; a rack of three gets Sample1 to
		// Sample3. Without one, tubes keep the preferred name and sending stays disabled.
		activeWeightRack.clearRack(false);
		sendWeightButton.setDisable(true);
		for (int i = 0; i < activeWeightRack.getRackSize(); i++) {
			activeWeightRack.rackTube.get(i).setTag(kjelroc.getPreferredName());
			if (kjelroc.getPreferredWeight() != null && !kjelroc.getPreferredWeight().equals("")){
				activeWeightRack.rackTube.get(i).setWeightFromString(kjelroc.getPreferredWeight());
				activeWeightRack.rackTube.get(i).setTag("Sample" + (i+1));
				activeWeightRack.rackTube.get(i).setTubestatus("W");
				sendWeightButton.setDisable(false);
			}
			activeWeightRack.rackTube.get(i).setResultType(kjelroc.getPreferredType());
			if (kjelroc.getPreferredType().equals("%Protein") || kjelroc.getPreferredType().equals("%N+")) {
				activeWeightRack.rackTube.get(i).setFactorFromString(kjelroc.getPreferredFactor());
			}
		}
		// Refreshes the changed tubes on screen, then puts the selection back on the first row's
		// tag cell so entry can start again.
		weightTable.getColumns().get(0).setVisible(false);
		weightTable.getColumns().get(0).setVisible(true);
		weightTable.getSelectionModel().select(0, wTag);
		weightTable.getSelectionModel().setCellSelectionEnabled(true);
	}

}
