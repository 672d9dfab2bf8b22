package torvilix.ecbatch.eis.rmi.user;

import torvilix.common.database.DataBase;
import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECSession;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECcmdBase;
import torvilix.common.database.JobQueue;
import torvilix.common.database.Operation;
import torvilix.common.database.Permission;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.rmi.SocketConfig;
import torvilix.common.security.LoginManagement;
import torvilix.common.security.SecretWriting;
import torvilix.common.security.Tools;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ForkECios;
import torvilix.common.technical.StreamPlugThread;
import torvilix.common.text.Format;
import torvilix.common.text.Util;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.ECauthTokenGenerator;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.file.ECcmdFile;
import torvilix.ecbatch.eis.rmi.job.JobManagement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import net.sourceforge.jradiusclient.RadiusAttribute;
import net.sourceforge.jradiusclient.RadiusClient;
import net.sourceforge.jradiusclient.RadiusPacket;
import net.sourceforge.jradiusclient.attributes.UserNameAttribute;
import net.sourceforge.jradiusclient.attributes.UserPasswordAttribute;
import net.sourceforge.jradiusclient.exception.RadiusException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manage all user methods: certificate, credentials.
 * 
 * <ul>
 * <li>Create user certificate key
 * <li>Create user certificate
 * <li>Import ECuser
 * <li>Authenticate ECuser with SecurID token or Radius
 * <li>Authenticate ECuser with password
 * <li>Create ECSession
 * </ul>
 * 
 */
public final class UserManagement {

	/**
	 * Logger
	 */
	private static final Logger _log = LogManager.getLogger(UserManagement.class);
	/**
	 * ECcmd controller
	 */
	private static final EccmdEngine _eccmd = (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);
	/**
	 * DataBase controller
	 */
	private static final ECcmdBase _dataBase = _eccmd.getECcmdBase();
	/**
	 * Code authentication
	 */
	private static final int _AUTH_SECURID = 0;
	/**
	 * Code authentication
	 */
	private static final int _AUTH_RADIUS = 1;
	/**
	 * SecurID return code for password
	 */
	private static final char _PASSWORD_ACCEPTED = '0';
	/**
	 * SecurID return code for password
	 */
	private static final char _PASSWORD_REJECTED = '1';
	/**
	 * SecurID return code for token
	 */
	private static final char _PASSCODE_ACCEPTED = '0';
	/**
	 * SecurID return code for token
	 */
	private static final char _PASSCODE_REQUIRED = '2';
	/**
	 * SecurID return code for token
	 */
	private static final char _PASSCODE_REJECTED = '1';
	/**
	 * SecurID return code for token (Next PIN send)
	 */
	private static final char _PIN_ACCEPTED = '6';
	/**
	 * SecurID return code for token (Next PIN request)
	 */
	private static final char _PIN_REQUIRED = '5';
	/**
	 * SecurID return code for token (PIN rejected)
	 */
	private static final char _PIN_REJECTED = '7';
	/**
	 * Radius servers
	 */
	private static final String[] _radiusHosts = Cnf.stringListAt("Radius", "hosts");
	/**
	 * Radius timeout
	 */
	private static final int _radiusTimeout = Cnf.at("Radius", "timeout", 5000);
	/**
	 * Radius shared secret
	 */
	private static final String _radiusSecret = Cnf.at("Radius", "secret");
	/**
	 * Synchronize object for radius access
	 */
	private static final Object _synchroForRadius = new Object();
	/**
	 * Radius increment
	 */
	private static Byte _radiusSeq = Byte.valueOf("0");

	/**
	 * Create user certificate.
	 * 
	 * @param session
	 *            contains user information (name, profile, gateway, token)
	 * @return the certificate
	 * @throws EccmdException
	 *             in case of error
	 */
	public static byte[] createCertificate(ECSession session) throws EccmdException {
		ForkECios exec = new ForkECios(new String[] {
				Cnf.at("Command", "user"),
				session.getECUserName()+"/"+session.getProfile()+"/"+session.getRoot()+"/"+session.getToken()
		});

		// Execute the TORVILIX ios command
		try (exec) {

			// Start the process
			exec.start(180000);

			// Check certificate in the output stream
			if (!exec.check(new String[][] { { "BEGIN CERTIFICATE", "END CERTIFICATE" } }, null)) {
				throw new EccmdException("Create certificate error");
			}

		} catch (IOException ioe) {
			throw new EccmdException(UserManagement.class, ioe);
		}

		String content = exec.getMessage();

		if (content.length() == 0) {
			throw new EccmdException("Create certificate error");
		}
		return content.getBytes();
	}

	/**
	 * Create certificate key for user on the gateway.
	 * 
	 * @param mail
	 *            the e-mail of the user
	 * @param commonName
	 *            contains CN attribute (Common Name)
	 * @param organizationUnit
	 *            contains OU attribute (Organizational Unit)
	 * @param organization
	 *            contains O attribute (Organization)
	 * @param country
	 *            contains C attribute (Country)
	 * @param locality
	 *            contains L attribute (Locality)
	 * @param stateOrProvince
	 *            contains ST attribute (State or Province)
	 * @throws EccmdException
	 *             in case of error
	 */
	public static synchronized void createKeyStore(
			String mail, String commonName, String organizationUnit, 
			String organization, String country, String locality, String stateOrProvince)
			throws EccmdException {

		String password = Tools.newPassword(commonName);

		// Replace commas in the DN attributes
		organizationUnit = Format.replaceAll(organizationUnit, ",", " -");
		organization = Format.replaceAll(organization, ",", " -");
		country = Format.replaceAll(country, ",", " -");
		locality = Format.replaceAll(locality, ",", " -");
		stateOrProvince = Format.replaceAll(stateOrProvince, ",", " -");

		ForkECios exec = new ForkECios(new String[] { 
				Cnf.at("Command", "gateway"), 
				(" " + 
				mail + " " +
				commonName + " " +
				password + 
				" \"cn=" + commonName + ", ou=" + organizationUnit + ", o=" + organization + ", c=" + country + ", l=" + locality + ", st=" + stateOrProvince + "\"")
			});

		// Execute the gateway command
		try (exec) {

			// Start the process
			exec.start(180000);

			// Check output stream
			if (!exec.check(new String[][] { { "REQUEST SAVED" } }, null)) {
				throw new EccmdException("Request certificate error");
			}

		} catch (IOException ioe) {
			throw new EccmdException(UserManagement.class, ioe);
		}
	}

	/**
	 * Import an TORVILIX user from the server.
	 * 
	 * @param user
	 *            user login
	 * @return the imported <b>ECUser</b>
	 * @throws EccmdException
	 *             in case of error
	 */
	public static ECUser importECUser(String user) throws EccmdException {

		if (user == null || user.length() == 0 || "root".equals(user) || "nx".equals(user)) {
			throw new EccmdException("User " + user +" not registered");
		}

		if ("dist".equals(user)) {
			// "dist" is not registered in users, but it is a special user
			ECUser ecuser = new ECUser();
			ecuser.setName(user);
			ecuser.setUid(-1);
			ecuser.setGid(-1);
			ecuser.setDir("/dev/null");
			ecuser.setShell("/dev/null");
			ecuser.setComment("special user");
			return ecuser;
		}

		long uid;
		long gid;
		String name = null;
		String dir = null;
		String shell = null;
		String comment = null;
		Socket socket = null;
		String result = null;

		try {
			// Open a connection on the server
			SocketConfig socketConfig = ForkECios.getSocketConfig();
			socket = socketConfig.getSocket();

			// Get in/out streams
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();

			// Send request to server
			out.write(("A0000000000" + Format.formatLong(user.length(), 4, true) + user).getBytes());
			out.flush();

			// Read socket response and get the user
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int read;
			byte[] buf = new byte[256];
			while ((read = in.read(buf, 0, buf.length)) != -1) {
				bos.write(buf, 0, read);
			}
			result = new String(bos.toByteArray());

			// Decompose and set user values
			StringTokenizer token = new StringTokenizer(result, "|");
			uid = Integer.parseInt(token.nextToken());
			gid = Integer.parseInt(token.nextToken());
			name = token.nextToken();
			dir = token.nextToken();
			shell = token.nextToken();
			comment = token.nextToken();
			// Remove last character
			int length = comment.length();
			comment = comment.substring(0, length > 0 ? length - 1 : length);

		} catch (NoSuchElementException noSuchElement) {
			_log.error("User " + user + " not registered (" + result + ")");
			throw new EccmdException("User " + user + " not registered");
		} catch (Exception e) {
			_log.error("Can't check " + user + " registration (" + result + ")", e);
			throw new EccmdException("User " + user + " not registered");

		} finally {
			StreamPlugThread.closeQuietly(socket);
		}

		// Create user
		ECUser ecuser = new ECUser();
		ecuser.setName(name);
		ecuser.setUid(uid);
		ecuser.setGid(gid);
		ecuser.setDir(dir);
		ecuser.setShell(shell);
		ecuser.setComment(comment);

		// Init the user on ecGateway
		init(ecuser);
		return ecuser;
	}

	/**
	 * Initialize an ECuser.
	 * 
	 * @param login
	 *            user parms
	 * @throws EccmdException
	 *             in case of error
	 */
	public static void init(ECUser login) throws EccmdException {

		// Get the user dir
		String dir = _eccmd.getFromRepository(login, ECcmdFile.class).getUserDir();

		// Concatenate all hosts
		StringBuilder shosts = new StringBuilder();
		JobQueue[] queues = JobManagement.getJobQueues();
		for (int i = 0; i < queues.length; i++) {
			if (queues[i].getActive() == true) {
				shosts.append((i == 0 ? "" : " ") + queues[i].getName());
			}
		}

		ForkECios exec = new ForkECios(new String[] { 
				Cnf.at("Command", "ecinit"), 
				dir, 
				String.valueOf(login.getGid()),
				String.valueOf(login.getUid()), 
				shosts.toString()
		});

		try (exec) {
			// Execute the TORVILIX ios command
			exec.start(180000);
		} catch (IOException ioe) {
			throw new EccmdException(UserManagement.class, ioe);
		}
	}

	/**
	 * Authenticate an ECuser using SecurID or Radius, depending on the
	 * configuration. If PIN is needed, throws IncompleteToken which contains
	 * next token allowed paramaters.
	 * 
	 * @param user
	 *            ECuser login
	 * @param passcode
	 *            securID passcode
	 * 
	 * @throws EccmdException
	 *             in case of error
	 * @throws IncompleteToken
	 *             if passcode must be completed
	 */
	public static void authenticate(String user, String passcode) throws EccmdException, IncompleteToken {

		// Check if passcode is SecureID format
		if (!LoginManagement.isPasscode(passcode)) {
			// sleep 3 seconds to avoid access attempts flood
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
			}
			throw new EccmdException("Passcode rejected");
		}

		String auth = Cnf.at("Security", "auth", "securid");
		if("securid".equalsIgnoreCase(auth)) {
			securid(user, passcode);
		} else if("radius".equalsIgnoreCase(auth)) {
			radius(user, passcode);
		} else {
			throw new EccmdException("Authentication module not defined");
		}
	}

	/**
	 * toString of RadiusPacket request
	 */
	private static String _toString(RadiusPacket req) {
		 Iterator<?> ite = req.getAttributes().iterator();
		 StringBuilder result = new StringBuilder();
		 while(ite.hasNext()) {
			RadiusAttribute att = (RadiusAttribute) ite.next();
			// Hide the User-Password attribute (type 2)
			result.append(
					(result.length()==0?"":",")
				 +  att.getType()
				 + "=" + (att.getType() == 2 ? "*****" : new String(att.getValue()))
			);
		}
		return result.toString();
	}
	
	/**
	 * Authenticate an ECuser using Radius. See securid().<br/>
	 * 
	 * @param user
	 *            ECuser login
	 * @param passcode
	 *            Radius passcode
	 * 
	 * @throws EccmdException
	 *             in case of error
	 * @throws IncompleteToken
	 *             if passcode must be completed
	 */
	public static void radius(String user, String passcode) throws EccmdException, IncompleteToken {

		// Accept the passcode configured for the user in the Roots section
		if (passcode != null && passcode.length() != 0 && Cnf.at("Roots", user, "").equals(passcode)) {
			return;
		}
		RadiusPacket req = null;
		RadiusPacket res = null;
		
		// Next request sequence number
		byte seq;
		synchronized (_synchroForRadius) {
			seq = UserManagement._radiusSeq.byteValue();
			if(seq == 127) {
				seq = 0;
			} else {
				seq++;
			}
		}
		for(int i = 0 ; i < _radiusHosts.length ; i++) {
			try {
				 req = new RadiusPacket(RadiusPacket.ACCESS_REQUEST, seq);
				 req.setAttribute( new UserNameAttribute( user ) );
				 req.setAttribute( new UserPasswordAttribute( passcode ) );
			} catch(Exception e) {
				_log.error("Cannot create RADIUS request", e);
				throw new EccmdException("Passcode rejected");
			}
			
			// Try to send request packet on next radius 
			String host = _radiusHosts[i];
			int port = 1645;
			int index = host.indexOf(":");
			if( index != -1) {
				port = Integer.parseInt(host.substring(index+1));
				host = host.substring(0, index);
			}
			
			RadiusClient radius = null;
			try {
				_log.debug("Radius connection to: "+host+":"+port+" for user "+user+" ("+_toString(req)+")");
				radius = new RadiusClient(host, port, 1813, _radiusSecret, _radiusTimeout);
				_radiusSeq = Byte.valueOf(seq);
				res = radius.authenticate(req, 1);
				radius = null;
				break;
			} catch(RadiusException e) {
				if(i == _radiusHosts.length-1) {
					_log.error("Cannot send RADIUS request", e);
					throw new EccmdException("Passcode rejected");
				}
				_log.warn("Try next radius server", e);
			} catch(Exception e) {
				_log.error("Cannot send RADIUS request", e);
				throw new EccmdException("Passcode rejected");
			}
		}
		if(res == null) {
			_log.error("Unexpected RADIUS code: "+user+" ("+(-1)+")");
			throw new EccmdException("RADIUS not available");
		}
		switch(res.getPacketType()) {
		case RadiusPacket.ACCESS_ACCEPT:
			_log.info("Access accepted for user "+user);
			return;
		case RadiusPacket.ACCESS_CHALLENGE:
			_log.info("Access challenged for user "+user);
			RadiusAttribute replyMessage = null;
			RadiusAttribute state = null;
			try {
				replyMessage = res.getAttribute(18);
				state = res.getAttribute(24);
			} catch(Exception e) {
				_log.error("Getting RADIUS attributes 18/24: "+user, e);
			}
			if(replyMessage != null) {
				String value = new String(replyMessage.getValue());
				String message = "Wait for token to change";
				if( value.indexOf( message ) != -1 ) {
					_log.error(message+" for "+user+" ("+state.getType()+"="+new String(state.getValue())+")");
					throw new IncompleteToken(user, passcode, state, 1);
				}
				message = "Enter a new PIN";
				if( value.indexOf( message ) != -1 ) {
					_log.error(message+" for "+user+" ("+state.getType()+"="+new String(state.getValue())+")");
					throw new IncompleteToken(user, passcode, state, 2);
				}
			}
			break;
		case RadiusPacket.ACCESS_REJECT:
			_log.warn("Access rejected for user "+user);
			throw new EccmdException("Passcode rejected");
		}
		_log.error("Unexpected RADIUS code: "+user+" ("+res.getPacketType()+")");
		throw new EccmdException("RADIUS not available");
	}

	/**
	 * Authenticate an ECuser using SecurId card. If PIN is needed, throws
	 * IncompleteToken which contains next token allowed paramaters.
	 * 
	 * @param user
	 *            ECuser login
	 * @param passcode
	 *            securID passcode
	 * 
	 * @throws EccmdException
	 *             in case of error
	 * @throws IncompleteToken
	 *             if passcode must be completed
	 */
	public static void securid(String user, String passcode) throws EccmdException, IncompleteToken {

		// Accept the passcode configured for the user in the Roots section
		if (passcode != null && passcode.length() != 0 && Cnf.at("Roots", user, "").equals(passcode)) {
			return;
		}

		String res = null;
		Socket socket = null;

		if (passcode != null && passcode.length() != 0) {
			try {
				// Open a connection on the server
				SocketConfig socketConfig = ForkECios.getSocketConfig();
				socket = socketConfig.getSocket();

				// Get in/out streams
				OutputStream out = socket.getOutputStream();
				InputStream in = socket.getInputStream();

				// Send request to server
				String request = passcode + "|" + user;
				String message = "S0000000000" + Format.formatLong(request.length(), 4, true) + request;
				out.write(message.getBytes());
				out.flush();

				// Read socket response
				byte[] buf = new byte[1];
				if (StreamPlugThread.readFully(in, buf, 0, buf.length) != buf.length) {
					throw new IOException("Unexpected code");
				}
				res = new String(buf);

			} catch (Exception e) {
				_log.error("Can't authenticate " + user, e);
				throw new EccmdException("Check passcode error");

			} finally {
				// Kept open for the next-token follow-up of IncompleteToken
				if (res == null || res.charAt(0) != _PASSCODE_REQUIRED && res.charAt(0) != _PIN_REQUIRED) StreamPlugThread.closeQuietly(socket);
			}

			// Interpret return code
			if (res != null && res.length() == 1) {
				switch (res.charAt(0)) {

				case _PASSCODE_ACCEPTED:
					// Do nothing
					return;

				case _PASSCODE_REJECTED:
					throw new EccmdException("Passcode rejected");

				case _PASSCODE_REQUIRED:
					throw new IncompleteToken(user, passcode, socket, 1);

				case _PIN_REQUIRED:
					throw new IncompleteToken(user, passcode, socket, 2);
				}
				_log.error("Unexpected ACE code: " + user + " (" + res + ")");
			}
		} else {
			_log.error("Empty passcode for " + user);
			throw new EccmdException("Check passcode error");
		}
		throw new EccmdException("SecurID not available");
	}

	/**
	 * Authenticate an ECuser using his password.
	 * 
	 * @param user
	 *            ECuser login
	 * @param password
	 *            user password
	 * @throws EccmdException
	 *             in case of error
	 */
	public static void password(String user, String password) throws EccmdException {

		// Accept the password configured for the user in the Roots section
		if (password != null && password.length() != 0 && Cnf.at("Roots", user, "").equals(password)) {
			return;
		}

		String res = null;

		if (password != null && password.length() != 0) {
			Socket socket = null;
			try {
				// Open a connection on the server
				SocketConfig socketConfig = ForkECios.getSocketConfig();
				socket = socketConfig.getSocket();

				// Get in/out stream
				OutputStream out = socket.getOutputStream();
				InputStream in = socket.getInputStream();

				// Send request to server
				String request = password + "|" + user;
				out.write(("P0000000000" + Format.formatLong(request.length(), 4, true) + request).getBytes());
				out.flush();

				// Read socket response
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int read;
				byte[] buf = new byte[256];
				while ((read = in.read(buf, 0, buf.length)) != -1) {
					bos.write(buf, 0, read);
				}
				res = new String(bos.toByteArray());

			} catch (Exception e) {
				_log.error("Can't check password for " + user, e);
				throw new EccmdException("Check password error");

			} finally {
				StreamPlugThread.closeQuietly(socket);
			}

			// Interpret return code
			if (Util.isNotEmpty(res)) {
				switch (res.charAt(0)) {

				case _PASSWORD_ACCEPTED:
					// Do nothing
					return;

				case _PASSWORD_REJECTED:
					throw new EccmdException("Invalid password for " + user);
				}
				_log.error("Invalid code: " + user + " (" + Format.trimString(res, null) + ")");
			}
			throw new EccmdException("Unexpected return code from password API: " + user);

		} else {
			_log.error("Empty password for " + user);
		}
		throw new EccmdException("Check password error");
	}

	/**
	 * Authenticate an ECuser using his ECSession certificate.
	 * 
	 * @param certificate
	 *            Certificate in byte value format
	 * @param root
	 *            gateway name of the remote user
	 * @param profile
	 *            user profile
	 * @param remoteHost
	 *            IP address of the remote user
	 * @return the <b>ECSession</b> class which contains the ECuser
	 * @throws EccmdException
	 *             in case of error
	 */
	public static ECSession getECSession(byte[] certificate, String root, String profile, String remoteHost)
			throws EccmdException {

		_log.info("ECSession request with certificate (gateway=" + root + ",profile=" + profile + ",remoteHost="+ remoteHost + ")");

		File tmp = null;

		if (certificate == null || certificate.length == 0) {
			throw new EccmdException("Invalid certificate (empty)");
		}

		X509Certificate cert;
		try {
			cert = Tools.toX509Certificate(certificate);

			// Create tmp file
			tmp = File.createTempFile("crt.", null, new File(Cnf.at("Other", "tmp")));
			FileOutputStream fos = new FileOutputStream(tmp);
			fos.write(certificate);
			fos.close();

			ForkECios exec = new ForkECios(new String[] { 
					Cnf.at("Command", "verify"), 
					tmp.getAbsoluteFile().toString() 
			});

			// Check certificate with TORVILIX ios command
			try (exec) {

				// Start the verify process
				exec.start(180000);

				if (!exec.check(new String[][] { { "verification successful" } }, null)) {
					_log.debug("Invalid certificate:" + new String(certificate));
					throw new EccmdException("Invalid certificate");
				}
			} catch (IOException ioe) {
				throw new EccmdException(UserManagement.class, ioe);
			}

		} catch (IOException | CertificateException ce) {
			// The temporary file can't be written or the X509 certificate
			// can't be created: try it as an encrypted session token
			try {
				return _getECSession(certificate, root);
			} catch (EccmdException e) {
				_log.debug(e);
				throw e;
			} catch (Exception e) {
				_log.debug("Invalid certificate:" + new String(certificate), e);
				throw new EccmdException("Invalid certificate", ce);
			}

		} finally {
			// Delete tmp file
			if (tmp != null && tmp.exists() && !tmp.delete()) {
				_log.warn("Couldn't delete file: " + tmp.getAbsolutePath());
			}
		}

		String user, certificateRoot;
		try {
			String subjectDn = cert.getSubjectX500Principal().getName();

			// Expected after the last CN=: user/.../gateway
			StringTokenizer tokens = new StringTokenizer(subjectDn.substring(subjectDn.lastIndexOf("CN=") + 3), "/");
			user = tokens.nextToken();
			tokens.nextToken(); // skipped
			certificateRoot = tokens.nextToken(); // gateway

		} catch (Exception e) {
			_log.debug("Invalid certificate:" + new String(certificate), e);
			throw new EccmdException("Invalid certificate");
		}

		if (root != null && !root.equals(certificateRoot) && !(root + ".torvilix.int").equals(certificateRoot)) {
			_log.warn("Certificate mismatch for " + user + " (" + root + "!=" + certificateRoot + ")");
			throw new EccmdException("Credentials were issued for " + certificateRoot + " (not " + root + ")");
		}

		ECUser ecuser = _eccmd.getECUser(user);
		_log.info("ECSession for: "+user+" (gateway=" + root + ",profile=" + profile + ",remoteHost="+ remoteHost + ")");

		// Create a new session
		ECSession session = new ECSession();
		session.setECUserName(user);
		session.setECUser(ecuser);
		session.setDate(new Date(cert.getNotBefore().getTime()));
		session.setTime(new Time(cert.getNotBefore().getTime()));
		session.setProfile(profile);
		session.setRoot(root);
		session.setComment(remoteHost);
		try {
			_dataBase.insert(session, true);
		} catch (Exception e) {
			_log.debug(e);
			throw new EccmdException("DataBase error");
		}
		return session;
	}

	/**
	 * Authenticate an ECuser using his ECSession token.
	 * 
	 * @param certificate
	 *            encrypted session token
	 * @param root
	 *            gateway name of the remote user
	 * @return the <b>ECSession</b> class which contains the ECuser
	 * @throws EccmdException
	 *             in case of error
	 */
	private static ECSession _getECSession(byte[] certificate, String root) throws Exception {

		String token = SecretWriting.decrypt(new String(certificate));

		ECSession session = _dataBase.getECSession(token);
		if (session.getRoot().equals(root) || (root + ".torvilix.int").equals(session.getRoot())) {
			if (DataBase.getTime() - DataBase.getTime(session.getDate(), session.getTime()) > 5 * 60 * 1000) {
				throw new EccmdException("Token " + token + "is expired");
			}
			return session;
		}
		_log.warn("Gateway does not match (" + session.getRoot() + "!=" + root + ")");
		throw new EccmdException("Credentials were issued for " + session.getRoot() + " (not " + root + ")");
	}

	/**
	 * Authenticate an ECuser using his password. See
	 * <code>getECSession(ECUser ecuser, String root, String profile, String
	 * remoteHost)</code>
	 * 
	 * @param user
	 *            ECuser login
	 * @param password
	 *            password of the user
	 * @param root
	 *            gateway name of the remote user
	 * @param profile
	 *            user profile
	 * @param remoteHost
	 *            IP address of the remote user
	 * @param local
	 *            true if the password is checked locally, false else
	 * @return the <b>ECSession</b> class which contains the ECuser
	 * @throws EccmdException
	 *             in case of error
	 */
	public static ECSession getECSession(String user, String password, String root, String profile, String remoteHost,
			boolean local) throws EccmdException {

		_log.info("ECSession for: "+user+" (gateway=" + root + ",profile=" + profile + ",remoteHost="+ remoteHost + ")");

		// Execute some simple verifications
		ECUser ecuser = _getValidUser(user);

		// Local authentification
		if (Cnf.at("Radius", "local", true) && local) {
			password(user, password);

		} else if (!"dist".equals(user)) {
			try {
				authenticate(user, password);
			} catch (IncompleteToken incomplete) {
				throw incomplete.getEccmdExceptionAndAbort();
			}
		}
		return getECSession(ecuser, root, profile, remoteHost);
	}

	/**
	 * Authenticate an ECuser using his ECauthToken. See
	 * <code>getECSession(ECUser ecuser, String root, String profile, String remoteHost)</code>
	 * 
	 * @param user
	 *            ECuser login
	 * @param token
	 *            ECauthToken of the user
	 * @param root
	 *            gateway name of the remote user
	 * @param profile
	 *            user profile
	 * @param remoteHost
	 *            IP address of the remote user
	 * @param local
	 *            not used
	 * @return the <b>ECSession</b> class which contains the ECuser
	 * @throws EccmdException
	 *             in case of error
	 * @throws IOException
	 *             in case of system error
	 */
	public static ECSession getECSession(String user, ECauthToken token, String root, String profile, String remoteHost,	boolean local) throws IOException, EccmdException {

		_log.info("ECSession for: "+user+" (gateway=" + root + ",profile=" + profile + ",remoteHost="+ remoteHost + ")");

		// Execute some checkings
		ECUser ecuser = checkECauthToken(token, "getECSession");

		// Check connection between user and his token
		if (user.equals(ecuser.getName())) {
			return getECSession(ecuser, root, profile, remoteHost);
		}
		_log.warn("Incorrect user for ECauthToken (" + user + "!=" + ecuser.getName() + ")");
		throw new EccmdException("Invalid ECauthToken");
	}

	/**
	 * Check if ECuser is disabled.
	 */
	private static boolean _isDisabled(ECUser ecuser) {
		String name = ecuser.getName();
		String dir = ecuser.getDir();
		String shell = ecuser.getShell();
		return (!"dist".equalsIgnoreCase(name)
				&& (dir == null
					|| "/dev/null".equals(dir)
					|| shell == null
					|| shell.indexOf("disabled") != -1));
	}

	/**
	 * Check that the user exists and is not disabled.
	 * 
	 * @param login
	 *            user login
	 * @return the ECUser
	 * @throws EccmdException
	 *             if the user is not valid
	 */
	private static ECUser _getValidUser(String login) throws EccmdException {
		ECUser ecuser;
		// Check for illegal account
		if (!Util.isNotEmpty(login) 
				|| "root".equalsIgnoreCase(login) 
				|| "nx".equalsIgnoreCase(login) 
				|| (ecuser = _eccmd.getECUser(login)) == null) {
			
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
			}
			_log.debug("Invalid user: " + login);
			throw new EccmdException("Passcode rejected");
		}

		// Check if it is a disabled account
		if(_isDisabled(ecuser)) {
			// Import the account again to see if it is still disabled
			try {
				if(!_isDisabled(ecuser = importECUser(login))) {
					_eccmd.getDataBase().update(ecuser);
					_log.debug("Valid user: " + login);
					return ecuser;
				}
			} catch (Throwable t) {
			}
			throw new EccmdException("Disabled user: " + login);
		}
		_log.debug("Valid user: " + login);
		return ecuser;
	}

	/**
	 * Generate an ECuser session after having successful logged in on server to
	 * access his data on ecgateway.
	 * 
	 * 
	 * @param user
	 *            user login
	 * @param root
	 *            gateway name of the remote user
	 * @param profile
	 *            user profile
	 * @param remoteHost
	 *            IP address of the remote user
	 * @return the <b>ECSession</b> class which contains the ECuser
	 * @throws EccmdException
	 *             in case of error (identification)
	 */
	public static ECSession getECSession(String user, String root, String profile, String remoteHost) throws EccmdException {

		// Check if user exists
		ECUser ecuser = _getValidUser(user);

		// Create a new session
		return getECSession(ecuser, root, profile, remoteHost);
	}

	/**
	 * Add an ECuser session after having successful logged in on server to
	 * access his data on ecgateway.
	 * 
	 * 
	 * @param ecuser
	 *            the ecuser
	 * @param root
	 *            gateway name of the remote user
	 * @param profile
	 *            user profile
	 * @param remoteHost
	 *            IP address of the remote user
	 * @return the <b>ECSession</b> class which contains the ECuser
	 * @throws EccmdException
	 *             in case of error (identification)
	 */
	public static ECSession getECSession(ECUser ecuser, String root, String profile, String remoteHost) throws EccmdException {

		// Create a new session
		ECSession session = new ECSession();
		session.setECUserName(ecuser.getName());
		session.setECUser(ecuser);
		session.setDate(new Date(System.currentTimeMillis()));
		session.setTime(new Time(System.currentTimeMillis()));
		session.setProfile(profile==null ? Cnf.at("Server", "defaultProfile") : profile);
		session.setRoot(root);
		session.setComment(remoteHost);

		try {
			_dataBase.insert(session, true);
		} catch (Exception e) {
			_log.debug(e);
			throw new EccmdException("DataBase error");
		}
		return session;
	}

	/**
	 * Check the session expiration date of the user.
	 * 
	 * @param session
	 *            user
	 * @param operation
	 *            which is called
	 * @param comment
	 * @return the <b>ECSession</b> class which contains the ECuser
	 * @throws EccmdException
	 *             in case of error
	 */
	public static ECSession checkECSession(ECSession session, String operation, String comment) throws EccmdException {

		if (session == null) {
			throw new EccmdException("Session not valid");
		}
		String login = session.getECUserName();
		if (login == null) {
			throw new EccmdException("Session not valid");
		}

		// Get operation validity (days)
		long duration;
		Permission per;
		Operation ope;
		int validity;
		if ((per = _dataBase.getPermissionObject(session.getECUserName(), operation)) == null) {
			if ((ope = _dataBase.getOperationObject(operation)) == null) {
				validity = 7;
			} else {
				validity = ope.getValidity();
			}
		} else {
			validity = per.getValidity();
			_log.debug("Special validity for " + session.getECUserName() + " on " + operation + " (" + validity + ")");
		}

		boolean expired;
		try {
			duration = validity * 24L * 60 * 60 * 1000L;
			long startDate = DataBase.getTime(session.getDate(), session.getTime());
			long currentDate = DataBase.getTime();
			expired = startDate + duration < currentDate;
			if (expired) {
				_log.debug("For " + session.getECUserName() + " on " + operation + ": " + "duration=" + Format.formatDuration(duration) + 
						",startDate=" + Format.formatTime(startDate) + ",currentDate=" + Format.formatTime(currentDate));
			}
		} catch (ParseException pe) {
			expired = true;
			_log.debug(pe);
		}
		if (expired) {
			_log.debug("Certificate expired for " + session.getECUserName() + " on " + operation);
			throw new EccmdException("Certificate expired for " + operation);
		}

		if ("dist".equals(login) && !"readFile".equals(operation) && !"getFileSize".equals(operation) && !"getFileLastModified".equals(operation)) {
			throw new EccmdException("Authorized access only");
		}
		_log.debug(operation + " authorized for " + session.getECUserName() + (Util.isNotEmpty(comment) ? " (" + comment + ")" : ""));
		return session;
	}

	/**
	 * Get operations permitted.
	 * 
	 * @param session
	 *            user
	 * @return array of Operation
	 * @throws ParseException
	 *             in case of date error
	 * @throws IOException
	 *             in case of system error
	 * @throws SQLException
	 *             in case of data base error
	 * @throws DataBaseException
	 *             in case of data base error
	 * @throws EccmdException
	 *             in case of error
	 */
	public static Operation[] getOperations(ECSession session) throws ParseException, IOException, SQLException,
			DataBaseException, EccmdException {

		if (session == null) {
			throw new EccmdException("Session not valid");
		}
		ECUser ecuser = session.getECUser();
		if (ecuser == null) {
			throw new EccmdException("Session not valid");
		}

		Operation[] operations = _dataBase.getOperationArray();
		Permission[] permissions = _dataBase.getPermissions(ecuser);

		String startDate;
		String endDate;
		long duration;
		long standard;
		for (Operation operation : operations) {
			int standardValidity = operation.getValidity();
			for (Permission permission : permissions) {
				if (permission.getOperationName().equalsIgnoreCase(operation.getName())) {
					operation.setValidity(permission.getValidity());
				}
			}
			duration = operation.getValidity() * 24L * 60 * 60 * 1000L;
			standard = standardValidity * 24L * 60 * 60 * 1000L;
			long start = DataBase.getTime(session.getDate(), session.getTime());
			startDate = Format.formatTime(start);
			endDate = Format.formatTime(start + duration);
			operation.setComment(operation.getComment() + "|" + startDate + "|" + endDate + "|"
					+ Format.formatDuration(duration) + "|" + Format.formatDuration(standard));
		}
		return operations;
	}

	/**
	 * Check the session expiration date of the user.
	 * 
	 * @param session
	 *            user
	 * @param operation
	 *            which is called
	 * @param comment
	 * @return the <b>ECUser</b> class which contains the ECuser
	 * @throws EccmdException
	 *             in case of error
	 */
	public static ECUser checkECUser(ECSession session, String operation, String comment) throws EccmdException {

		return checkECSession(session, operation, comment).getECUser();
	}

	/**
	 * Check the ECauthToken of the user.
	 * 
	 * @param token
	 *            ECauthToken
	 * @param operation
	 *            which is called
	 * @return the <b>ECUser</b> class which contains the ECuser
	 * @throws EccmdException
	 *             in case of error
	 * @throws IOException
	 *             in case of system error
	 */
	public static ECUser checkECauthToken(ECauthToken token, String operation) throws EccmdException, IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Execute ecauth to get the login of the token
		ForkECios exec = new ForkECios(
			torvilix.ecbatch.eis.rmi.eccmd.Util.getArgs(
					Cnf.at("Command", "ecauth") + " " + token.getToken()
		));
		exec.start(5000);

		// Write ecauth return
		try {
			exec.writeInto(out);
		} catch (IOException ioe) {
			_log.error("Can't start ecauth", ioe);
		} finally {
			exec.close();
		}
		String login = out.toString();

		ECUser user = _eccmd.getECUser(login);
		if (user == null) {
			throw new EccmdException("User not found (" + login + ")");
		}
		return user;
	}

	/**
	 * Remove user session from data base.
	 * 
	 * @param session
	 */
	public static void removeECSession(ECSession session) {

		try {
			_dataBase.remove(session);

		} catch (Exception e) {
			_log.debug(e);
		}
	}

	/**
	 * Revoke a certificate on the gateway.
	 * 
	 * @param serial
	 * @throws EccmdException
	 *             in case of error
	 */
	public static void revokeCertificate(String serial) throws EccmdException {

		ForkECios exec = new ForkECios(new String[] { 
				Cnf.at("Command", "revoke"), 
				serial,
		});

		// Execute the gateway command
		try (exec) {

			// Start the revoke
			exec.start(180000);

			// Check the command result
			if (!exec.check(new String[][] { { "CERTIFICATE REVOKED" } }, null)) {
				throw new EccmdException(exec.getMessage());
			}

		} catch (IOException ioe) {
			throw new EccmdException(UserManagement.class, ioe);
		}
	}

	/**
	 * Get the ECauthToken of a specific user.
	 * 
	 * @param user
	 *            user login
	 * @return ECauthToken
	 * @throws IOException
	 *             in case of system error
	 * @throws EccmdException
	 *             in case of error
	 * @see ECauthTokenGenerator
	 */
	private static ECauthToken _getECauthToken(String user) throws EccmdException, IOException {

		return _getECauthToken(_eccmd.getECUser(user));
	}

	/**
	 * Get the ECauthToken of a specific user.
	 * 
	 * @param ecuser
	 *            user
	 * @return ECauthToken
	 * @throws IOException
	 *             in case of system error
	 * @throws EccmdException
	 *             in case of error
	 * @see ECauthTokenGenerator
	 */
	private static ECauthToken _getECauthToken(ECUser ecuser) throws EccmdException, IOException {

		// Generate the token
		return ECauthTokenGenerator.getInstance().getECauthToken(ecuser.getName());
	}

	/**
	 * To complete a ECauthToken. ECauthToken can be partial because user
	 * authentication (via securID or radius) needs a new parm.
	 * 
	 * @param token
	 *            incomplete ECauthToken
	 * @param nextPasscode
	 *            additional necessary code
	 * @return the <b>ECauthToken</b> of the remote user
	 * @throws IOException
	 *             in case of system error
	 * @throws EccmdException
	 *             in case of error
	 */
	public static ECauthToken completeECauthToken(ECauthToken token, String nextPasscode) throws IOException, EccmdException {

		if (token.isComplete()) {
			return token;
		}
		try {
			String userPasscode = SecretWriting.decrypt(token.getToken());
			int index;
			if ((index = userPasscode.indexOf(":")) != -1) {
				String user;
				_nextToken(user = userPasscode.substring(0, index), userPasscode.substring(index + 1), nextPasscode);
				return _getECauthToken(user);
			}
		} catch (EccmdException eccmdException) {
			_log.warn("completeECauthToken", eccmdException);
			throw eccmdException;
		} catch (Exception e) {
			_log.warn("completeECauthToken", e);
		}
		throw new EccmdException("Not authenticated: invalid token");
	}

	/**
	 * Generate an ECauthToken after having successful logged in on the server.<br>
	 * If the passcode must be completed, an incomplete ECauthToken is returned
	 * which has to be completed with <code>completeECauthToken</code>.
	 * 
	 * @param user
	 *            user login
	 * @param passcode
	 *            SecureID passcode or Radius passcode
	 * @return an ECauthToken for the user
	 * @throws IOException
	 *             in case of system error
	 * @throws EccmdException
	 *             in case of error
	 * @see ECauthTokenGenerator
	 */
	public static ECauthToken getECauthToken(String user, String passcode) throws IOException, EccmdException {

		_log.info("ECauthToken for: "+user);
		
		ECUser ecuser = _getValidUser(user);

		// Check the passcode
		try {
			authenticate(user, passcode);
		} catch (IncompleteToken incomplete) {
			try {
				// user has to send another part of his token
				_log.debug("Return incomplete token");
				return new ECauthToken(SecretWriting.encrypt(user + ":" + passcode), incomplete.getStatus());
			} catch (Exception e) {
				throw new EccmdException("Not authenticated: token not created");
			}
		}

		// Get the token
		return _getECauthToken(ecuser);
	}

	/**
	 * Complete a pending authentication with the next passcode.
	 * 
	 * @param user
	 *            user login
	 * @param passcode
	 *            the first passcode
	 * @param nextPasscode
	 *            the next code of passcode
	 * @throws EccmdException
	 *             in case of error
	 */
	private static void _nextToken(String user, String passcode, String nextPasscode) throws EccmdException {
		// Get the previous incomplete token
		IncompleteToken token = IncompleteToken.getIncompleteToken(user, passcode);

		// Execute the token
		int type = token.getType();
		if (type == _AUTH_SECURID) {
			_nextSecuridToken(token, nextPasscode);

		} else if (type == _AUTH_RADIUS) {
			_nextRadiusToken(token, nextPasscode);

		} else {
			throw new EccmdException("Token type not known");
		}
	}

	/**
	 * ECauthToken authentication for radius authentication.
	 * 
	 * @param token
	 *            the incomplete token
	 * @param nextPasscode
	 *            the next code of passcode
	 * @throws EccmdException
	 *             in case of error
	 */
	private static void _nextRadiusToken(IncompleteToken token, String nextPasscode) throws EccmdException {
		
		RadiusAttribute attribute = token.getAttribute();
		RadiusPacket req = null;
		RadiusPacket res = null;
		
		// Next request sequence number
		byte seq;
		synchronized (_synchroForRadius) {
			seq = UserManagement._radiusSeq.byteValue();
			if(seq == 127) {
				seq = 0;
			} else {
				seq++;
			}
		}
		try {
			 req = new RadiusPacket(RadiusPacket.ACCESS_REQUEST, seq);
			 req.setAttribute(attribute);
			 req.setAttribute( new UserNameAttribute( token.getUser() ) );
			 req.setAttribute( new UserPasswordAttribute( nextPasscode ) );
		} catch(Exception e) {
			_log.error("Cannot create RADIUS request", e);
			throw new EccmdException("Passcode rejected");
		}
		
		// Try to send request packet on next radius 
		for(int i = 0 ; i < _radiusHosts.length ; i++) {
			String host = _radiusHosts[i];
			int port = 1645;
			int index = host.indexOf(":");
			if( index != -1) {
				port = Integer.parseInt(host.substring(index+1));
				host = host.substring(0, index);
			}
			RadiusClient radius = null;
			try {
				_log.debug("Radius connection to: "+host+":"+port+"("+_toString(req)+")");
				radius = new RadiusClient(host, port, 1813, _radiusSecret, _radiusTimeout);
				_radiusSeq = Byte.valueOf(seq);
				res = radius.authenticate(req, 1);
				radius = null;
				break;
			} catch(RadiusException e) {
				if(i == _radiusHosts.length-1) {
					_log.error("Cannot send RADIUS request", e);
					throw new EccmdException("Passcode rejected");
				}
				_log.warn("Try next radius server", e);
			} catch(Exception e) {
				_log.error("Cannot send RADIUS request", e);
				throw new EccmdException("Passcode rejected");
			}
		}
		if(res == null) {
			_log.error("Unexpected RADIUS code: "+token.getUser()+" ("+(-1)+")");
			throw new EccmdException("RADIUS not available");
		}
		switch(res.getPacketType()) {
		case RadiusPacket.ACCESS_ACCEPT:
			_log.info("Access accepted");
			return;
		case RadiusPacket.ACCESS_REJECT:
			_log.warn("Access rejected");
			throw new EccmdException("Passcode rejected");
		case RadiusPacket.ACCESS_CHALLENGE:
			_log.warn("Access challenged");
			String user = token.getUser();
			RadiusAttribute replyMessage = null;
			RadiusAttribute state = null;
			try {
				replyMessage = res.getAttribute(18);
				state = res.getAttribute(24);
			} catch(Exception e) {
				_log.error("Getting RADIUS attributes 18/24: "+user, e);
			}
			if(replyMessage != null) {
				String value = new String(replyMessage.getValue());
				_log.debug("RADIUS message received: "+value);
				String message = "Please re-enter new PIN";
				if( value.indexOf( message ) != -1 ) {
					_log.info(message+" for "+user+" ("+state.getType()+"="+new String(state.getValue())+")");
					token._attribute = state;
					_nextRadiusToken(token, nextPasscode);
					return;
				}
				message = "PIN rejected";
				if( value.indexOf( message ) != -1 ) {
					_log.info(message+" for "+user+" ("+state.getType()+"="+new String(state.getValue())+")");
					throw new EccmdException(message);
				}
				message = "PIN Accepted";
				if( value.indexOf( message ) != -1 ) {
					_log.info(message+" for "+user);
					return;
				}
				_log.info("Message for "+user+": "+value);
				throw new EccmdException("Passcode rejected");
			}
		}
		_log.error("Unexpected RADIUS code: "+token.getUser()+" ("+res.getPacketType()+")");
		throw new EccmdException("RADIUS not available");
	}
	
	/**
	 * ECauthToken authentication for securID authentication.
	 * 
	 * @param token
	 *            the incomplete token
	 * @param nextPasscode
	 *            the next code of passcode
	 * @throws EccmdException
	 *             in case of error
	 */
	private static void _nextSecuridToken(IncompleteToken token, String nextPasscode) throws EccmdException {

		// Get the previous token with the socket and the status
		Socket socket = token.getSocket();
		if (socket == null) {
			throw new EccmdException("Login expired");
		}
		String res;
		try {
			// Get in/out streams
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();

			// Send request to server
			out.write(Format.formatString(nextPasscode, 6, 'X').getBytes());
			out.flush();

			// Read socket response
			byte[] buf = new byte[1];
			if (StreamPlugThread.readFully(in, buf, 0, buf.length) != buf.length) {
				throw new IOException("Unexpected code");
			}
			res = new String(buf);
		} catch (Exception e) {
			_log.error("Can't check next token for " + token.getUser(), e);
			throw new EccmdException("Authentication error");

		} finally {
			try {
				if (token._socket != null)
					token._socket.close();
			} catch (IOException ioe) {
				// Do nothing
			}
		}

		// Interpret return code
		if (Util.isNotEmpty(res)) {
			switch (res.charAt(0)) {

			case _PASSCODE_ACCEPTED:
				// Do nothing
				return;

			case _PASSCODE_REJECTED:
				throw new EccmdException("Passcode rejected");

			case _PIN_ACCEPTED:
				// Do nothing
				return;

			case _PIN_REJECTED:
				throw new EccmdException("PIN rejected");
			}
			_log.error("Unexpected ACE code: " + token.getUser() + " (" + res + ")");
		}
		throw new EccmdException("SecurID not available");
	}

	/**
	 * Remove all certificates expired.
	 * 
	 * @throws EccmdException
	 *             in case of error
	 */
	public static void removeExpiredCertificates() throws EccmdException {

		ForkECios exec = new ForkECios(new String[] { Cnf.at("Command", "clean") });

		// Execute the gateway command
		try (exec) {

			// Start the clean
			exec.start(180000);

			// Check the command result
			if (!exec.check(new String[][] { { "clean successful" } }, null)) {
				throw new EccmdException(exec.getMessage());
			}

		} catch (IOException ioe) {
			throw new EccmdException(UserManagement.class, ioe);
		}
	}

	/**
	 * Sign certificate request of the user on the gateway.
	 * 
	 * @param serial
	 * @param days
	 *            days for certificate validity
	 * @throws EccmdException
	 *             in case of error
	 */
	public static void signCertificateRequest(String serial, String subjectAltName, int days) throws EccmdException {

		// Sign the request on the gateway
		ForkECios exec = new ForkECios(new String[] { 
				Cnf.at("Command", "scep"), 
				serial, 
				subjectAltName, 
				String.valueOf(days) 
		});

		// Execute the gateway command
		try (exec) {
			exec.start(180000);

			if (!exec.check(new String[][] { { "CERTIFICATE SIGNED" } }, null)) {
				throw new EccmdException(exec.getMessage());
			}
		} catch (IOException ioe) {
			throw new EccmdException(UserManagement.class, ioe);
		}
	}

	/**
	 * Thrown when an authentication was asked and a partial token is send.
	 */
	public static final class IncompleteToken extends Exception {

		private static final long serialVersionUID = -110187476669831114L;
		private static final Hashtable<String, IncompleteToken> _tokens = new Hashtable<String, IncompleteToken>();
		private final int _type;
		private final Socket _socket;
		private final int _status;
		private final long _time = System.currentTimeMillis();
		private final String _user;
		private final String _passcode;
		private RadiusAttribute _attribute = null;

		IncompleteToken(String user, String passcode, Socket socket, int status) {
			purge();
			_type = _AUTH_SECURID;
			_socket = socket;
			_status = status;
			_user = user;
			_passcode = passcode;
			_tokens.put(user + ":" + passcode, this);
			_log.debug("Waiting next token for " + user + " (" + status + ")");
		}

		IncompleteToken(String user, String passcode, RadiusAttribute attribute, int status) {
			purge();
			_type = _AUTH_RADIUS;
			_socket = null;
			_attribute = attribute;
			_status = status;
			_user = user;
			_passcode = passcode;
			_tokens.put(user + ":" + passcode, this);
			_log.debug("Waiting next token for " + user + " (" + status + ")");
		}

		public static synchronized void purge() {
			Enumeration<String> keys = _tokens.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				IncompleteToken token = _tokens.get(key);
				if (token != null && (System.currentTimeMillis() - token._time) > 5 * 60 * 1000) {
					_tokens.remove(key);
					try {
						if(token._socket != null) {
							token._socket.close();
						}
					} catch (IOException ioe) {
						// Do nothing
					}
				}
			}
		}

		public EccmdException getEccmdExceptionAndAbort() {
			_log.debug("Next token procedure aborted");
			_tokens.remove(_user + ":" + _passcode);
			try {
				_socket.close();
			} catch (Exception e) {
			}
			return new EccmdException("SecurID card not valid: " + _user);
		}

		int getStatus() {
			return _status;
		}

		int getType() {
			return _type;
		}

		String getUser() {
			return _user;
		}

		String getPasscode() {
			return _passcode;
		}

		Socket getSocket() {
			return _socket;
		}

		RadiusAttribute getAttribute() {
			return _attribute;
		}

		static IncompleteToken getIncompleteToken(String user, String passcode) {
			return _tokens.remove(user + ":" + passcode);
		}
	}
}
