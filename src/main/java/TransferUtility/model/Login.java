/*
 * Shows a modal login dialog and blocks until UserDatabase accepts the credentials, ending the
 * process on cancel or refusal. All texts come from the UIResources bundle for the User's locale.
 * A result of "ok" returns normally. A result of "pw_old" for any account other than "service"
 * runs a forced password-change loop through changePassword before returning, and any other
 * outcome exits.
 */
package TransferUtility.model;

import TransferUtility.resourcecontrol.Utf8ResourceBundleControl;

import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

public class Login {
	
	private String idUserDatabase = "UserDatabase";
	UserDatabase database = new UserDatabase();
	
	public void initializeLanguage () {
	}
	
	public void login () {
		Preferences.userRoot().node(this.getClass().getName());
		database.loadDatabase();
		
		User user = new User();
		Locale locale = new Locale(user.getLocale());
		
		ResourceBundle.Control utf8Control = new Utf8ResourceBundleControl();
		// getString throws MissingResourceException for a key absent from the bundle, so every key
		// used below must exist in it.
		ResourceBundle messages = ResourceBundle.getBundle("UIResources", locale, utf8Control);

		// Create the custom dialog.
		Dialog<Pair<String, String>> dialog = new Dialog<>();
		dialog.setTitle(messages.getString("login.title"));
		dialog.setHeaderText(messages.getString("login.enter"));
		// getResource resolves "login.png" relative to this class's package and returns null if
		// the file is absent, which makes toString throw.
		dialog.setGraphic(new ImageView(this.getClass().getResource("login.png").toString()));
		
		// Set the button types.
		ButtonType loginButtonType = new ButtonType(messages.getString("login.login"), ButtonBar.ButtonData.OK_DONE);
		ButtonType cancelButtonType = new ButtonType(messages.getString("login.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(loginButtonType, cancelButtonType);

		// Create the username and password labels and fields.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 150, 10, 10));

		TextField username = new TextField();
		username.setPromptText(messages.getString("login.username") + ":");
		PasswordField password = new PasswordField();
		password.setPromptText(messages.getString("login.password") + ":");

		grid.add(new Label(messages.getString("login.username") + ":"), 0, 0);
		grid.add(username, 1, 0);
		grid.add(new Label(messages.getString("login.password") + ":"), 0, 1);
		grid.add(password, 1, 1);

		// Enable/Disable login button depending on whether a username was entered.
		Node loginButton = dialog.getDialogPane().lookupButton(loginButtonType);
		// The button starts disabled because the username is empty; the listener re-enables it
		// only for non-blank trimmed text, so a whitespace-only name cannot be submitted.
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
		    	if (dialogButton == cancelButtonType) {
		    		System.exit(0);
		    	}
		    return null;
		});

		String access = "";
		// Only "ok" and "pw_old" end the loop, and the same dialog is shown again on each pass.
		while (!access.equals("ok") & !access.equals("pw_old")) {
			Optional<Pair<String, String>> result = dialog.showAndWait();
			// An empty result leaves the User's previous user name and password in place, and
			// those are checked again.
			result.ifPresent(usernamePassword -> {
				user.setUser(usernamePassword.getKey());
			    user.setPassword(usernamePassword.getValue());
			});
			
			access = database.checkUser(user.getUser(), user.getPassword());
			
			if (!access.equals("ok") & !access.equals("pw_old")) {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle(messages.getString("login.no_access"));
				alert.setHeaderText(messages.getString("login.invalid"));
				alert.showAndWait();
				// Cleared so the next pass starts with blank fields.
				username.clear();
				password.clear();

			}
		}

		// The "service" account skips renewal; its "pw_old" then fails the final check, because
		// "pw_old" does not contain "ok", and the process exits.
		if (access.equals("pw_old") & !user.getUser().equals("service")) {
			access = "";
			
			// Results are matched by substring, so one result can trigger both warnings below, and
			// the loop ends only when the result contains "ok".
			while (!access.contains("ok")) {
				TextInputDialog pwdialog = new TextInputDialog("");
				pwdialog.setTitle(messages.getString("login.renew"));
				pwdialog.setHeaderText(messages.getString("login.valid_but_expired"));
				pwdialog.setContentText(messages.getString("login.newcode"));
	
				Optional<String> pwresult = pwdialog.showAndWait();
	
				if (pwresult.isPresent()) {
					access = database.changePassword(user.getUser(), pwresult.get());
	
					if (access.contains("pw_short")) {
						Alert alert = new Alert(Alert.AlertType.WARNING);
						alert.setTitle(messages.getString("login.renew"));
						alert.setHeaderText(messages.getString("login.too_short"));
						alert.setContentText(messages.getString("login.morechar"));
						alert.showAndWait();
					}
					
					if (access.contains("pw_used")) {
						Alert alert = new Alert(Alert.AlertType.WARNING);
						alert.setTitle(messages.getString("login.renew"));
						alert.setHeaderText(messages.getString("login.used_before"));
						alert.setContentText(messages.getString("login.new_code_again"));
						alert.showAndWait();
					}
	
				} else {
					// Cancelling or closing the renewal dialog gives no value and ends the
					// process.
					System.out.println("Leaving");
					System.exit(0);
				}
			}
		}
		
		// Passes for "ok" from the login loop or for a renewal result containing "ok"; anything
		// else ends the process.
		if (!access.contains("ok")) {
			System.out.println("No access!");
			System.exit(0);
		}
		
	}
	
}
