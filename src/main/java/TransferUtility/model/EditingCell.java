package TransferUtility.model;

import TransferUtility.Controller;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;

/**
 * Editable cell of the weight table. While editing, Controller.inputText holds what the editor holds;
 * an edit started by a key pressed on the table begins with that key (Controller.pressedKey).
 */
public class EditingCell<T> extends TableCell<Tube, T> {

	@Override
	public void startEdit() {
		super.startEdit();
		// super.startEdit leaves editing off when the table, column or cell is not editable. In
		// that case no editor is built.
		if (!isEditing()) return;
		Node editor = createEditor();
		// Cleared only after createEditor has read it. A later edit started without a key then
		// shows the cell's value again.
		Controller.pressedKey = null;
		setText(null);
		setGraphic(editor);
		editor.requestFocus();
	}

	protected Node createEditor() {
		TextField textField = new TextField(Controller.pressedKey != null ? Controller.pressedKey : getString());
		// An empty starting text leaves inputText null rather than "".
		Controller.inputText = textField.getText().isEmpty() ? null : textField.getText();
		textField.textProperty().addListener((observable, oldValue, newValue) -> Controller.inputText = newValue);
		textField.setOnAction(event -> commitEdit(fromText(textField.getText())));
		// Moving the caret to the end on each focus change lets typing continue after the starting
		// key instead of replacing it.
		textField.focusedProperty().addListener((observable, oldValue, newValue) -> textField.end());
		return textField;
	}

	@Override
	public void commitEdit(T newValue) {
		getTableView().requestFocus();			// Keys after the commit go to the table again.
		super.commitEdit(newValue);
		getTableView().refresh();				// Shows what the commit handler stored in the tube.
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setText(getString());
		setGraphic(null);
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (!isEditing()) {
			// Rows without an item show no text.
			setText(empty ? null : getString());
			setGraphic(null);
		}
	}

	private String getString() {
		return getItem() == null ? "" : getItem().toString();
	}

	/**
	 * The base cell commits the text unchanged; subclasses convert it.
	 */
	@SuppressWarnings("unchecked")
	protected T fromText(String text) {
		return (T) text;
	}
}
