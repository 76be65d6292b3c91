/*
 * Drives the real main window through FxSupport: startProgram clears the stored locale and account
 * list, turns logon off, stores the instrument settings, starts Main on a new Stage, answers the
 * language dialog and takes Main's private controller by reflection. All tests share that one
 * window and controller, so several of them put back the settings they change (factor, date
 * format, language, preferred weight, logon) for the tests after them. Key and mouse input goes
 * through the JavaFX Robot as real screen events, while the settings are entered by setting field
 * text and firing an action.
 */
package TransferUtility;

import static TransferUtility.FxSupport.answerDialog;
import static TransferUtility.FxSupport.onFx;
import static TransferUtility.FxSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TransferUtility.model.Instrument;
import TransferUtility.model.Tube;
import TransferUtility.model.User;
import TransferUtility.model.UserDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The main window as the launcher starts it (Main.start on a Stage, logon off), and the jobs done in it.
 */
class MainWindowTest {

	private static final User user = new User();
	private static Stage stage;
	private static Controller controller;

	@BeforeAll
	static void startProgram() throws Exception {
		// Without a stored locale the start is expected to ask for the menu language, as the
		// assertion below checks; without the account list the next UserDatabase read seeds only
		// the admin account.
		Preferences.userRoot().node(User.class.getName()).remove("locale");			// first run
		Preferences.userRoot().node(UserDatabase.class.getName()).remove("UserDatabase");
		user.setLogon("false");
		Instrument stored = new Instrument();
		stored.configureInstrument();
		// Stored before Main starts, so the window opens with known settings.
		stored.setPreferredWeight("");
		stored.setPreferredType("%Protein");
		stored.setPreferredFactor("6.25");
		stored.setDateformat("EU");
		stored.setLogFile(false);
		Main main = new Main();
		stage = onFx(Stage::new);
		// runLater instead of onFx: onFx would wait for start to return, while the test expects
		// the language dialog to need answering from this thread first.
		Platform.runLater(() -> main.start(stage));

		assertEquals("Choose your preferred menu language", answerDialog("English"));
		waitFor(stage::isShowing, 10);
		assertEquals("en", user.getLocale());
		// Main keeps the controller in a private field, so it is read by reflection.
		Field field = Main.class.getDeclaredField("controller");
		field.setAccessible(true);
		controller = (Controller) field.get(main);
	}

	@Test
	void windowOpensWithEveryControlBound() throws Exception {
		assertTrue(onFx(stage::isShowing));
		assertEquals("KjelROC Transfer    Login: guest", stage.getTitle());
		// Checks every public non-static field whose type is a Node or a TableColumn, and names
		// the field when one is null.
		for (Field field : Controller.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && (Node.class.isAssignableFrom(field.getType()) || field.getType() == TableColumn.class)) {
				assertNotNull(field.get(controller), field.getName());
			}
		}
		assertEquals(20, controller.weightTable.getItems().size());
		assertEquals("rack-a", controller.weightRack.getText());
	}

	@Test
	void typedTagAndWeightLandInTheTube() throws Exception {
		Tube tube = controller.weightTable.getItems().get(2);
		onFx(() -> {
			((TabPane) stage.getScene().getRoot().getChildrenUnmodifiable().get(0)).getSelectionModel().select(1);
			controller.weightTable.layout();
			Node cell = controller.weightTable.lookupAll(".table-cell").stream()
					.filter(node -> ((TableCell<?, ?>) node).getTableColumn() == controller.wTag && ((TableCell<?, ?>) node).getIndex() == 2)
					.findFirst().get();
			// The Robot works in screen coordinates, so the cell's bounds are converted to the
			// screen and clicked at their center.
			Bounds bounds = cell.localToScreen(cell.getBoundsInLocal());
			Robot robot = new Robot();
			robot.mouseMove(bounds.getCenterX(), bounds.getCenterY());
			robot.mouseClick(MouseButton.PRIMARY);
			return null;
		});
		// The test relies on the typed letters starting an edit of the tag cell, ENTER committing
		// "Wheat", and the next typed keys "0.512" plus ENTER going to the weight of the same
		// tube.
		type(KeyCode.SHIFT, KeyCode.W, KeyCode.H, KeyCode.E, KeyCode.A, KeyCode.T, KeyCode.ENTER,
				KeyCode.DIGIT0, KeyCode.PERIOD, KeyCode.DIGIT5, KeyCode.DIGIT1, KeyCode.DIGIT2, KeyCode.ENTER);
		// Waits both for the weight and for the end of editing, since the last commit may still be
		// in progress.
		waitFor(() -> tube.getWeight() != null && controller.weightTable.getEditingCell() == null, 10);

		assertEquals("Wheat", tube.getTag());
		assertEquals(0.512, tube.getWeight());
		assertEquals("W", tube.getTubestatus());
		assertFalse(controller.sendWeightButton.isDisabled());
	}

	// Types the keys one after the other as a person does; SHIFT holds for the key after it.
	private static void type(KeyCode... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			KeyCode key = keys[i];
			// The key after SHIFT is typed while SHIFT is held down.
			KeyCode next = i + 1 < keys.length ? keys[i + 1] : null;
			onFx(() -> {
				Robot robot = new Robot();
				if (key == KeyCode.SHIFT) {
					robot.keyPress(KeyCode.SHIFT);
					robot.keyType(next);
					robot.keyRelease(KeyCode.SHIFT);
				} else {
					robot.keyType(key);
				}
				return null;
			});
			// Skips the key already typed with SHIFT, so SHIFT, W gives a single capital W.
			if (key == KeyCode.SHIFT) i++;
			// A short pause between keys, so each event is handled before the next one arrives.
			Thread.sleep(60);
		}
	}

	/**
	 * Setting the text and firing an ActionEvent acts as ENTER in the field, so the controller's
	 * action handler checks the value.
	 */
	private static void type(TextField field, String text) throws Exception {
		onFx(() -> {
			field.setText(text);
			field.fireEvent(new ActionEvent());
			return null;
		});
	}

	@Test
	void settingsKeepValidValuesAndPutBackOthers() throws Exception {
		type(controller.configIpAddress, "127.0.0.9");
		assertEquals("127.0.0.9", controller.kjelroc.getIpAddress());
		// An incomplete address is expected to be refused: the field shows the last valid address
		// again, and the instrument keeps it.
		type(controller.configIpAddress, "127.0.0");
		assertEquals("127.0.0.9", controller.configIpAddress.getText());
		assertEquals("127.0.0.9", controller.kjelroc.getIpAddress());

		// A decimal comma is expected to be stored and shown as a point.
		type(controller.weightSelection, "0,75");
		assertEquals("0.75", controller.kjelroc.getPreferredWeight());
		assertEquals("0.75", controller.weightSelection.getText());
		type(controller.weightSelection, "much");
		assertEquals("0.75", controller.weightSelection.getText());

		type(controller.factorButton, "5,7");
		assertEquals("5.7", controller.kjelroc.getPreferredFactor());
		type(controller.factorButton, "x");
		assertEquals("5.7", controller.factorButton.getText());
		assertEquals("5.7", controller.kjelroc.getPreferredFactor());
		// Puts back the factor stored in startProgram.
		type(controller.factorButton, "6.25");

		onFx(() -> {
			// Each fire of dateFormatSelection switches the format (EU to US, then back), and the
			// menu items pick the second and then the first language, so the end state matches the
			// start.
			controller.dateFormatSelection.fire();
			controller.languageSelection.getItems().get(1).fire();
			return null;
		});
		assertEquals("US", controller.kjelroc.getDateformat());
		assertEquals("de", user.getLocale());
		onFx(() -> {
			controller.dateFormatSelection.fire();
			controller.languageSelection.getItems().get(0).fire();
			return null;
		});
		assertEquals("EU", controller.kjelroc.getDateformat());
		assertEquals("en", user.getLocale());

		controller.kjelroc.setPreferredName("Wheat");
		// A new Instrument reading the stored values shows that the name is kept beyond this
		// instance.
		Instrument nextStart = new Instrument();
		nextStart.configureInstrument();
		assertEquals("Wheat", nextStart.getPreferredName());
	}

	@Test
	void administratorTurnsLogonOnAddsAndRemovesAUser() throws Exception {
		// Fired through runLater because the test expects a modal dialog that answerDialog then
		// answers from this thread.
		Platform.runLater(controller.logonSelection::fire);
		assertEquals("Enter the administrator's user name and password", answerDialog("admin", "kjeldahl"));
		waitFor(() -> user.getLogon().equals("true") && !controller.addUser.isDisabled() && controller.saveSignedButton.isVisible(), 10);

		Platform.runLater(controller.addUser::fire);
		// Adding or removing a user first asks for the administrator's name and password again.
		answerDialog("admin", "kjeldahl");
		assertEquals("Enter the name and the password of the new user", answerDialog("carla", "carlapass1"));
		assertEquals("The new user has been saved.", answerDialog());
		assertEquals("ok", new UserDatabase().checkUser("carla", "carlapass1"));

		Platform.runLater(controller.removeUser::fire);
		answerDialog("admin", "kjeldahl");
		assertEquals("Removal of a user", answerDialog("carla"));
		waitFor(() -> new UserDatabase().getUserNames().equals(List.of("admin")), 10);

		Platform.runLater(controller.logonSelection::fire);
		// A wrong password leaves logon on; the fire after it, with the right password, turns
		// logon off again, so later tests find it off.
		answerDialog("admin", "wrongpass");
		assertEquals("Invalid user name or password.", answerDialog());
		assertEquals("true", user.getLogon());
		Platform.runLater(controller.logonSelection::fire);
		answerDialog("admin", "kjeldahl");
		waitFor(() -> user.getLogon().equals("false") && controller.addUser.isDisabled(), 10);
	}

	@Test
	void clearingWeightsFillsThePreferredWeight() throws Exception {
		onFx(() -> {
			controller.kjelroc.setPreferredWeight("0.25");
			// Called directly with no event, on the FX thread.
			controller.clearActiveWeights(null);
			return null;
		});

		// Expected for all 20 tubes: the preferred weight, the tag "Sample" plus the row number
		// counted from 1, and status W.
		for (int i = 0; i < 20; i++) {
			Tube tube = controller.weightTable.getItems().get(i);
			assertEquals(0.25, tube.getWeight());
			assertEquals("Sample" + (i + 1), tube.getTag());
			assertEquals("W", tube.getTubestatus());
		}
		assertFalse(controller.sendWeightButton.isDisabled());
		// Puts back the empty preferred weight set in startProgram.
		controller.kjelroc.setPreferredWeight("");
	}
}
