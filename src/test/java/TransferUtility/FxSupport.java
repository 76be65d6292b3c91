package TransferUtility;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/**
 * Test helper: starts the JavaFX toolkit once, runs code on its thread and waits for a condition.
 */
public final class FxSupport {

	static {
		try {
			// Throws IllegalStateException when the toolkit already runs. That is expected when
			// another test class started it first.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// Without this, closing the last window would stop the toolkit, and later runLater calls
		// would never run.
		Platform.setImplicitExit(false);
	}

	public static <T> T onFx(Callable<T> work) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable e) {
				// Throwable is caught so the future always completes. A failure then surfaces from
				// get instead of as a 30 s timeout.
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition runs on the FX thread, while the sleep stays on the caller's thread so the
		// FX thread is never blocked.
		while (!onFx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + seconds + " s");
			Thread.sleep(100);
		}
	}

	private static DialogPane showingDialog() {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) return (DialogPane) window.getScene().getRoot();
		}
		return null;
	}

	/**
	 * Waits for a dialog, types the values into its text fields (or chooses the value of its choice)
	 * and presses its OK button, as a person does. Returns the dialog's header text.
	 */
	@SuppressWarnings("unchecked")
	public static String answerDialog(String... values) throws Exception {
		waitFor(() -> showingDialog() != null, 10);
		return onFx(() -> {
			DialogPane dialog = showingDialog();
			// values[i] goes into the i-th text field in lookup order. More values than fields
			// throws.
			List<Node> fields = List.copyOf(dialog.lookupAll(".text-field"));
			for (int i = 0; i < values.length; i++) {
				// A dialog without text fields gets each value set on its combo box, so the last
				// value wins.
				if (fields.isEmpty()) ((ComboBox<String>) dialog.lookup(".combo-box")).setValue(values[i]);
				else ((TextField) fields.get(i)).setText(values[i]);
			}
			// Read before OK is pressed, because pressing it closes the dialog.
			String header = dialog.getHeaderText();
			// get throws when the dialog has no OK_DONE button.
			ButtonType ok = dialog.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonData.OK_DONE).findFirst().get();
			((Button) dialog.lookupButton(ok)).fire();
			return header;
		});
	}
}
