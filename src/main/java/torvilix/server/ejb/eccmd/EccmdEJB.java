/*
 * Stateful session bean that holds one user's ECSession, which it gets from the shared eccmd RMI
 * connection. Each of the three ejbCreate forms opens the session, by certificate, by login plus
 * auth token, or by login plus password, and then stores the user name and token reported by that
 * session. The success path of each form also registers this bean's EJB object in EccmdRepository
 * under that token. ejbRemove unregisters the bean and asks eccmd to drop the session. The
 * connection is fetched again on activation and dropped on passivation.
 */
package torvilix.server.ejb.eccmd;

import torvilix.common.database.ECSession;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdConnection;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EccmdEJB implements SessionBean {

	/**
	 * Serial Version UID (to be updated each time the serialized structure of this class changes).
	 */
	private static final long serialVersionUID = 651267866954513132L;
	
	/**
	 * Shared by all instances: incremented after each successful create and decremented in
	 * ejbRemove, so the logged figure counts beans created and not yet removed.
	 */
	private static final AtomicInteger _count = new AtomicInteger();

	private static final Logger _log = LogManager.getLogger(EccmdEJB.class);

	/**
	 * Seeded by the certificate-based create, otherwise filled lazily by createCertificate.
	 */
	private byte[] _certificate;
	/** Login of the requesting user. */
	private String _login;
	/** Password of the requesting user. */
	private String _password;
	/**
	 * The container sets this before ejbCreate, and the create methods need it to obtain the EJB
	 * object they register.
	 */
	private SessionContext _sessionContext;

	/** Token describing the current login. */
	private String _token;

	/** Session of the current user. */
	private ECSession _session;

	/** Link to the RMI object offered by eccmd. */
	private EccmdConnection _eccmd;
	
	public void ejbActivate() {
		_log.debug("EJB activated (" + _login + ":" + _token + ")");
		// Reacquired here because ejbPassivate clears it.
		_eccmd = EccmdConnection.getInstance();
	}

	public void ejbPassivate() {
		_log.debug("EJB passivated (" + _login + ":" + _token + ")");
		// Cleared so the connection is not kept with the passivated state; ejbActivate fetches it
		// again.
		_eccmd = null;
	}

	public void ejbRemove() {
		_log.debug("EJB removed (" + _login + ":" + _token + ") - " + _count.decrementAndGet() + " left");
		// The bean is unregistered before the remote call, so lookups by token stop even if
		// removeECSession fails; such a failure is only logged at debug level.
		EccmdRepository.remove(_token);
		try {
			_eccmd.getEccmdConnection().removeECSession(_session);
		} catch (Exception e) {
			_log.debug(e);
		}
		_eccmd = null;
	}

	public void setSessionContext(SessionContext sessionContext) {
		_sessionContext = sessionContext;
	}

	/**
	 * Asks eccmd only while no certificate is held; later calls return the same array without a
	 * remote call.
	 */
	public byte[] createCertificate() throws RemoteException, EccmdException {
		if (_certificate == null) {
			_certificate = _eccmd.getEccmdConnection().createCertificate(_session);
		}
		return _certificate;
	}

	public void ejbCreate(String root, byte[] certificate, String profile, String remoteHost) 
			throws CreateException, EccmdException {
		_eccmd = EccmdConnection.getInstance();
		try {
			_session = _eccmd.getEccmdConnection().getECSession(certificate, root, profile, remoteHost);
		} catch (EccmdException e) {
			throw e;
		} catch (Exception e) {
			throw new CreateException(e.getMessage());
		}
		// Login and token come from the session returned by eccmd, not from the arguments.
		_login = _session.getECUserName();
		_token = _session.getToken();
        _certificate = certificate;
		_log.debug("EJB created [cert] (" + _login + ":" + _token + ") - " + _count.incrementAndGet() + " left");
		// After this, EccmdRepository.get(token) returns this bean's remote object.
		EccmdRepository.put(_token, _sessionContext.getEJBObject());
	}

	public void ejbCreate(String root, String login, ECauthToken token, String profile, String remoteHost) 
			throws CreateException, EccmdException {
		_login = login;
		_eccmd = EccmdConnection.getInstance();
		// If either is null, creation fails with EccmdException before eccmd is contacted.
		if (_login != null && token != null) {
			// Create an TORVILIX user session
			try {
				_session = _eccmd.getEccmdConnection().getECSession(_login, token, root, profile, remoteHost);
				_log.debug("Login successful (" + _login + "," + root + "," + profile + ")");
			} catch (EccmdException e) {
				throw e;
			} catch (Exception e) {
				_log.warn("Login failed (" + _login + ")", e);
				throw new CreateException(e.getMessage());
			}
			// The caller's login is replaced by the user name the session reports.
			_login = _session.getECUserName();
			_token = _session.getToken();
			_log.debug("EJB created [pass] (" + _login + ":" + _token + ") - " + _count.incrementAndGet() + " left");
			EccmdRepository.put(_token, _sessionContext.getEJBObject());
		} else {
			_log.warn("Login failed (" + _login + ")");
			throw new EccmdException("Login failed");
		}
	}
	
	public void ejbCreate(String root, String login, String password, String profile, String remoteHost) 
			throws CreateException, EccmdException {
		// The password is split at its first '@'. For example, "secret@alice" gives password
		// "secret" and login "alice", and the login argument is ignored; "a@b@c" gives password
		// "a" and login "b@c". Without '@', both arguments are used as given.
		int pos = password.indexOf('@');
		_login = (pos == -1) ? login : password.substring(pos + 1);
		_password = (pos == -1) ? password : password.substring(0, pos);
		_eccmd = EccmdConnection.getInstance();
		// Without an '@', a null login argument fails here.
		if (_login != null && _password != null) {
			// Create an TORVILIX user session
			try {
				_session = _eccmd.getEccmdConnection().getECSession(_login, _password, root, profile, remoteHost);
				_log.debug("Login successful (" + _login + "," + root + "," + profile + ")");
			} catch (EccmdException e) {
				throw e;
			} catch (Exception e) {
				_log.warn("Login failed (" + _login + ")", e);
				throw new CreateException(e.getMessage());
			}
			_login = _session.getECUserName();
			_token = _session.getToken();
			_log.debug("EJB created [pass] (" + _login + ":" + _token + ") - " + _count.incrementAndGet() + " left");
			EccmdRepository.put(_token, _sessionContext.getEJBObject());
		} else {
			_log.warn("Login failed (" + _login + ")");
			throw new EccmdException("Login failed");
		}
	}

	public ECSession getECSession() throws IOException, FileNotFoundException {
		return _session;
	}

	public EccmdInterface getEccmdConnection() throws EccmdException {
		// Delegates to the connection obtained at create or activation.
		return _eccmd.getEccmdConnection();
	}
}
