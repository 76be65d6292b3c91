/*
 * Handles a click on a result-type menu item. It copies the item's text into the controller's
 * resultTypeSelection and stores the same text as the instrument's preferred type.
 */
package TransferUtility;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;

class ResultTypeSelectionHandler implements EventHandler<ActionEvent> {

    final Controller controller;

    ResultTypeSelectionHandler(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void handle(ActionEvent e) {
        final MenuItem menuItem = (MenuItem) e.getSource();
        String result = menuItem.getText();
        controller.resultTypeSelection.setText(result);
        controller.kjelroc.setPreferredType(result);
    }
}
