/*
 * Authenticates eccmd clients by token, password or ECauth token, and wraps the resulting
 * ECSession in a UserDataSpace, the per-login session object that the ECaccess layer drives. Most
 * UserDataSpace operations forward to the shared EccmdEngine singleton and pass the held ECSession
 * as the first argument. The session stays usable until close nulls it. After that, each
 * forwarding call that needs the session fails with an EccmdException. Whether close also removes
 * the ECSession through the engine depends on the login type (token or password) recorded when the
 * object was built.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECSession;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECtransDestination;
import torvilix.common.database.Gateway;
import torvilix.common.database.MSUser;
import torvilix.common.database.Notification;
import torvilix.common.database.Operation;
import torvilix.common.database.Privileged;
import torvilix.common.ecaccess.ECaccessSession;
import torvilix.common.ecaccess.NativeAuthenticationProvider;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.ecaccess.UserSession;
import torvilix.common.security.SecretWriting;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.ECtransOptions;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.FileListElement;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.client.JobResult;
import torvilix.ecbatch.eis.rmi.client.QueueListElement;
import torvilix.ecbatch.eis.rmi.client.QueueResult;
import torvilix.ecbatch.eis.rmi.client.TransferRequest;
import torvilix.ecbatch.eis.rmi.client.TransferResult;
import torvilix.ecbatch.eis.rmi.user.UserManagement;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EccmdProvider extends NativeAuthenticationProvider
{
	private static final Logger _log = LogManager.getLogger(EccmdProvider.class);
	
	/**
	 * Looked up once from StarterServer when the class loads, and shared by every provider and
	 * UserDataSpace instance. The cast assumes the registered instance is an EccmdEngine.
	 */
	private static final EccmdEngine _eccmd = (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);
	/**
	 * UserDataSpace.close reads these session types. A token session is always removed from the
	 * engine on close. A password session is removed only when the close asks for removal on
	 * error.
	 */
	private static final int _TYPE_TOKEN = 1;
	private static final int _TYPE_PASSWORD = 2;

	public boolean isRegistredUser(String user) throws Exception
	{
		return _eccmd.isRegistredUser(user);
	}

	public boolean isPassword(String user, String password)
	{
		// Returns false only for the user name eccert, so a null or any other name gives true.
		return user == null || !"eccert".equals(user);
	}

	public String getRoot()
	{
		return Cnf.at("Server", "defaultGateway");
	}

	public String[] getNewToken(byte[] password, String gateway, String host) throws Exception
	{
		// The password bytes are read as UTF-8 text and passed to SecretWriting.decrypt. The
		// result comes back as the second array element, after an empty first element.
		return new String[] { "", SecretWriting.decrypt(new String(password, StandardCharsets.UTF_8)) };
	}

	public UserSession getUserSession(String host, String token, String gateway, Closeable closable) throws Exception
	{
		// Null tokens and tokens shorter than three characters are rejected before the prefix
		// test, so the substring(3) below always has a valid start index.
		if (token == null || token.length() < 3 )
		{
			throw new EccmdException("Invalid token");
		}
		
		// Tokens without the WSD prefix are resolved by UserManagement with the local host name
		// and the caller's gateway and host. The token string becomes bytes in the platform
		// default charset.
		if (!token.startsWith("WSD"))
		{
			return new UserDataSpace(UserManagement.getECSession(token.getBytes(), InetAddress.getLocalHost().getHostName(), gateway, host), _TYPE_TOKEN);
		}
		else
		{
			try
			{
				// For a WSD token, the three-character prefix is stripped and the rest is looked
				// up in the engine database; for example, WSDabc looks up abc.
				return new UserDataSpace(_eccmd.getDataBase().getECSession(token.substring(3)), _TYPE_TOKEN);
			}
			catch (Exception e)
			{
				// Any lookup failure, whatever its cause, reaches the client as the same
				// expired-or-released message, and the caught exception is dropped.
				throw new EccmdException("Token expired or already releasead");
			}
		}
	}

	public UserSession getUserSession(String host, String user, String password, String gateway, Closeable closable) throws Exception
	{
		// Password logins go through UserManagement with the local host name and a true final
		// flag. They get the password type, so close keeps the ECSession unless asked to remove it
		// on error.
		return new UserDataSpace(UserManagement.getECSession(user, password, InetAddress.getLocalHost().getHostName(), gateway, host, true), _TYPE_PASSWORD);
	}

	/**
	 * ECauth token logins are typed like password logins and follow the same close rule.
	 */
	public UserSession getUserSession(String host, String user, ECauthToken token, String gateway, Closeable closable) throws Exception
	{
		// Built like the password login above, with the ECauth token taking the password's place
		// and the same true final flag.
		return new UserDataSpace(UserManagement.getECSession(user, token, InetAddress.getLocalHost().getHostName(), gateway, host, true), _TYPE_PASSWORD);
	}

	// =============================================================================
	// =============================================================================
	// =============================================================================

	public static final class UserDataSpace extends ECaccessSession
	{
		/**
		 * Set by the constructor and cleared by close. Null means closed, and _getECSession turns
		 * that into an EccmdException.
		 */
		private ECSession _session = null;
		/**
		 * Holds _TYPE_TOKEN or _TYPE_PASSWORD from the outer class. Close may switch a password
		 * session to the token type before removing it.
		 */
		private int _type = 0;

		UserDataSpace(ECSession session, int type) throws Exception
		{
			// The superclass receives the ECaccess user name and the session token encrypted with
			// SecretWriting, so the session must already exist and carry a token when this object
			// is built.
			super(session.getECUserName(), SecretWriting.encrypt(session.getToken()));
			this._session = session;
			this._type = type;
		}

		/**
		 * Guard used by every forwarding method that needs the session. Calling any of them after
		 * close throws here instead of passing null into the engine.
		 */
		private ECSession _getECSession() throws EccmdException
		{
			if (_session == null)
			{
				throw new EccmdException("User session is closed");
			}
			else
			{
				return _session;
			}
		}

		public void chmod(int mode, String source) throws EccmdException, IOException
		{
			_eccmd.chmod(_getECSession(), mode, source);
		}

		public long getFileSize(String source) throws EccmdException, IOException
		{
			return _eccmd.getFileSize(_getECSession(), source);
		}

		public void deleteFile(String source, boolean recursive) throws EccmdException, IOException
		{
			_eccmd.deleteFile(_getECSession(), source, recursive);
		}

		public void copyFile(String source, String target, boolean overWrite) throws EccmdException, IOException
		{
			_eccmd.copyFile(_getECSession(), source, target, overWrite);
		}

		public FileListElement[] getFileList(String source) throws EccmdException, IOException
		{
			return _eccmd.getFileList(_getECSession(), source);
		}

		public FileListElement[] getFileList(String source, String pattern) throws EccmdException, IOException
		{
			return _eccmd.getFileList(_getECSession(), source, pattern);
		}

		public FileListElement getFileListElement(String source) throws EccmdException, IOException
		{
			return _eccmd.getFileListElement(_getECSession(), source);
		}

		public long getFileLastModified(String source) throws EccmdException, IOException
		{
			return _eccmd.getFileLastModified(_getECSession(), source);
		}

		public void mkdir(String dir) throws EccmdException, IOException
		{
			_eccmd.mkdir(_getECSession(), dir);
		}

		public void rmdir(String dir) throws EccmdException, IOException
		{
			_eccmd.rmdir(_getECSession(), dir);
		}

		public void moveFile(String source, String target) throws EccmdException, IOException
		{
			_eccmd.moveFile(_getECSession(), source, target);
		}

		public String getTempFile() throws IOException, EccmdException
		{
			return _eccmd.getTempFile(_getECSession());
		}

		public ProxySocket getProxySocketInput(String source, long offset) throws EccmdException, IOException
		{
			return _eccmd.getProxySocketInput(_getECSession(), source, offset);
		}

		public ProxySocket getProxySocketInput(String source, long offset, long size) throws EccmdException, IOException
		{
			// Ranged reads are not offered: this overload always throws, whatever the arguments,
			// and only the offset-only variant reaches the engine.
			throw new EccmdException("Range not supported");
		}

		public ProxySocket getProxySocketOutput(String target, long offset, int permission) throws EccmdException, IOException
		{
			return _eccmd.getProxySocketOutput(_getECSession(), target, offset, permission);
		}

		public void check(ProxySocket ticket) throws IOException, EccmdException
		{
			// Works from the ticket alone and never calls _getECSession, so it still runs after
			// close.
			_eccmd.check(ticket.getTicket());
		}

		public String submitJob(JobRequest request) throws EccmdException, IOException
		{
			return _eccmd.submitJob(_getECSession(), request);
		}

		public QueueResult[] getQueueList() throws EccmdException, IOException
		{
			return _eccmd.getQueueList(_getECSession());
		}

		public QueueListElement[] getQueueListElements(QueueResult queueResult) throws IOException, EccmdException
		{
			return _eccmd.getQueueListElements(_getECSession(), queueResult);
		}

		public QueueResult getQueueResult(String queueDescription) throws EccmdException, IOException
		{
			return _eccmd.getQueueResult(_getECSession(), queueDescription);
		}

		public JobResult getJobResult(String jobId) throws EccmdException, IOException
		{
			return _eccmd.getJobResult(_getECSession(), jobId);
		}

		public JobResult[] getJobList() throws EccmdException, IOException
		{
			return _eccmd.getJobList(_getECSession());
		}

		public Notification[] getNotificationList() throws EccmdException, IOException
		{
			return _eccmd.getNotificationList(_getECSession());
		}

		public Operation[] getOperations() throws IOException, EccmdException
		{
			return _eccmd.getOperations(_getECSession());
		}

		public int sendNotification(String comment, int nid, String server, long oid, long duid) throws EccmdException, IOException
		{
			return _eccmd.sendNotification(_getECSession(), comment, nid, server, oid, duid);
		}

		public Notification createNotification(String name, boolean defaultNotification, String type, String comment, String eventId) throws EccmdException
		{
			return _eccmd.createNotification(_getECSession(), name, defaultNotification, type, comment, eventId);
		}

		public void grantNotification(String notificationId, ECUser[] privilegeds, boolean subscribers, boolean notify) throws EccmdException
		{
			_eccmd.grantNotification(_getECSession(), notificationId, privilegeds, subscribers, notify);
		}

		public void clearNotification(String notificationId) throws EccmdException
		{
			_eccmd.clearNotification(_getECSession(), notificationId);
		}

		public void deleteNotification(String notificationId) throws EccmdException
		{
			_eccmd.deleteNotification(_getECSession(), notificationId);
		}

		public Privileged[] getPrivileged(String notificationId) throws EccmdException
		{
			return _eccmd.getPrivileged(_getECSession(), notificationId);
		}

		public String getCosInfo() throws EccmdException, IOException
		{
			// Like check, this needs no session and so keeps working after close.
			return _eccmd.getCosInfo();
		}

		public String spoolTransfer(String destination, String gateway, String source, String target, boolean keepTransfer, String options) throws EccmdException, IOException
		{
			// The options string is applied to a fresh request first. The explicit arguments are
			// set afterwards, so they take precedence over any of the same fields the options
			// string sets. The original is never deleted for a transfer spooled here.
			TransferRequest request = new TransferRequest();
			new ECtransOptions(options).update(request);
			request.setRemote(destination);
			request.setGateway(gateway);
			request.setSource(source);
			request.setTarget(target);
			request.setDeleteOriginal(false);
			request.setKeepInSpool(keepTransfer);
			return _eccmd.spoolTransfer(_getECSession(), request);
		}

		public void deleteJob(String jobId) throws EccmdException, IOException
		{
			_eccmd.deleteJob(_getECSession(), jobId);
		}

		public void deleteTransfer(String copyId) throws EccmdException, IOException
		{
			_eccmd.deleteTransfer(_getECSession(), copyId);
		}

		public TransferResult[] getTransferList() throws EccmdException, IOException
		{
			return _eccmd.getTransferList(_getECSession());
		}

		public TransferResult getTransferResult(String id) throws EccmdException, IOException
		{
			return _eccmd.getTransferResult(_getECSession(), id);
		}

		public void retryTransfer(String copyId, String source, String target, String destination, Boolean keepTransfer, String gateway) throws EccmdException, IOException
		{
			_eccmd.retryTransfer(_getECSession(), copyId, source, target, destination, keepTransfer, null, gateway);
		}

		public void close(boolean removeSpaceWhenError)
		{
			// Traces: a token session always calls removeECSession. A password session closed with
			// removeSpaceWhenError false skips removal. With true, it is relabelled as a token
			// session and falls through into the removal case.
			switch (_type)
			{
			case _TYPE_PASSWORD:
				if (!removeSpaceWhenError)
				{
					break;
				}
				// Falls through into the token case. Because the type is changed, a later close on
				// this object also takes the token path.
				_type = _TYPE_TOKEN;
			case _TYPE_TOKEN:
				try
				{
					_eccmd.removeECSession(_session);
				}
				catch (Exception e)
				{
					// Removal errors are only logged at debug level, so close never throws and
					// still reaches the line that clears the session.
					_log.debug(e);
				}
				break;
			}
			// Cleared in every branch. After any close, the forwarding methods that need the
			// session throw "User session is closed".
			_session = null;
		}

		public boolean removeSocketHandler(String system, String host, int port) throws EccmdException, IOException
		{
			return _eccmd.removeSocketHandler(_getECSession(), system, host, port);
		}

		public MSUser getAssociation(String requester, String associationName) throws EccmdException, DataBaseException, IOException
		{
			return _eccmd.getAssociation(_getECSession(), requester, associationName);
		}

		public void deleteAssociation(String requester, String associationName) throws EccmdException, DataBaseException, IOException
		{
			_eccmd.deleteAssociation(_getECSession(), requester, associationName);
		}

		public MSUser[] getAssociationList(String requester, String system) throws EccmdException, DataBaseException, IOException
		{
			return _eccmd.getAssociationList(_getECSession(), requester, system);
		}

		public ECUser[] getECUserDetails(String requester, String associationName) throws EccmdException, DataBaseException, IOException
		{
			return _eccmd.getECUserDetails(_getECSession(), requester, associationName);
		}

		public void updateAssociation(String requester, MSUser nativeUser, String associationName) throws EccmdException, DataBaseException, IOException
		{
			_eccmd.updateAssociation(_getECSession(), requester, nativeUser, associationName);
		}

		public void insertAssociation(String requester, MSUser nativeUser, String associationName) throws EccmdException, DataBaseException, IOException
		{
			_eccmd.insertAssociation(_getECSession(), requester, nativeUser, associationName);
		}

		public ECtransDestination getECtransDestination(String requester, String address) throws EccmdException, DataBaseException, IOException
		{
			return _eccmd.getECtransDestination(_getECSession(), requester, address);
		}

		public ECtransDestination[] getECtransDestinationList(String requester) throws EccmdException, DataBaseException, IOException
		{
			return _eccmd.getECtransDestinationList(_getECSession(), requester);
		}

		public Gateway[] getGatewayList() throws EccmdException, DataBaseException
		{
			return _eccmd.getGatewayList(_getECSession());
		}

		public Gateway getGateway(String gateway) throws EccmdException, DataBaseException
		{
			return _eccmd.getGateway(_getECSession(), gateway);
		}
	}
}
