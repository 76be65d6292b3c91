package TransferUtility.model;

import TransferUtility.Controller;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;

/**
 * Result type cell of the weight table: edits with a choice of the approved result types.
 */
public class EditingCellChoice extends EditingCell<String> {

	@Override
	protected Node createEditor() {
		ChoiceBox<String> choiceBox = new ChoiceBox<>();
		// Types 0 to 18 fill the choice. The count of 19 is fixed here.
		for (int i = 0; i < 19; i++) {
			choiceBox.getItems().add(Instrument.getApprovedResultTypes(i));
		}
		choiceBox.setValue(getItem());
		choiceBox.setOnAction(event -> {
			// Set before the commit, as a typed edit would leave it.
			Controller.inputText = choiceBox.getValue();
			commitEdit(choiceBox.getValue());
		});
		return choiceBox;
	}
}
