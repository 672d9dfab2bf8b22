/*
 * Declares three remote calls on a session: one returns a certificate as raw bytes, one the
 * ECSession, and one an EccmdInterface; each can fail with RemoteException besides its own
 * exceptions.
 */
package torvilix.server.ejb.eccmd;

import torvilix.common.database.ECSession;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of EccmdEJB: one user session of the batch daemon.
 */
public interface Eccmd extends EJBObject {
	public byte[] createCertificate() throws RemoteException, EccmdException;

	public ECSession getECSession() throws RemoteException, IOException, FileNotFoundException;

	public EccmdInterface getEccmdConnection() throws RemoteException, EccmdException;
}
