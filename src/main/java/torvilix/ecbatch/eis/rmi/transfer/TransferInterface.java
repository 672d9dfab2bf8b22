package torvilix.ecbatch.eis.rmi.transfer;

import torvilix.common.database.ECUser;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.TransferRequest;

import java.io.IOException;

/**
 * Base for transfer implementations. Each subclass reports which gateway names it handles. The
 * identifier stays null until setId is called, and setId accepts null.
 */
public abstract class TransferInterface {

	private String _id = null;

	abstract public boolean isInChargeOf(String gateway);

	abstract public void perform(TransferRequest request, ECUser user) throws EccmdException, IOException;

	abstract public boolean cancel(String message);

	abstract public void check() throws Exception;

	abstract public String getStatus();

	/**
	 * Sets the identifier.
	 * @param id the identifier which could be <code>null</code>
	 */
	public void setId(final String id) {
		_id = id;
	}

	/**
	 * Gets the identifier
	 * @return the identifier which could be <code>null</code>
	 */
	public String getId() {
		return _id;
	}

}
