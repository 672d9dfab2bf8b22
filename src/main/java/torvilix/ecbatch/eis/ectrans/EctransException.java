/*
 * Checked exception for transfer errors, created only inside this package.
 */
package torvilix.ecbatch.eis.ectrans;

public class EctransException
	extends
		Exception {
	private static final long serialVersionUID = 3106511280588137558L;

	EctransException(String message) {
		super(message);
	}
}
