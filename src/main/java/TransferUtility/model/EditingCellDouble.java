package TransferUtility.model;

/**
 * Editable number cell of the weight table (weight and factor).
 */
public class EditingCellDouble extends EditingCell<Double> {

	@Override
	protected Double fromText(String text) {
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			// Text that is not a number, such as "0,5", commits null.
			return null;
		}
	}
}
