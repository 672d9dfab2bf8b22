package torvilix.server.ejb.ecproxy;

import torvilix.client.gateway.GatewayException;
import torvilix.client.gateway.RemoteGateway;
import torvilix.common.rmi.SocketConfig;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ProxySocket;
import torvilix.common.technical.StreamPlugThread;
import torvilix.common.telnet.TelnetHandler;
import torvilix.common.text.Util;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.ECauthTokenGenerator;
import torvilix.ecbatch.eis.rmi.client.EccmdConnection;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;
import torvilix.server.ejb.gateway.GatewayEJB;
import torvilix.server.util.SessionEJB;
import torvilix.server.util.StateLessEJB;

import java.awt.Dimension;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EcproxyEJB extends StateLessEJB {

  static final private long serialVersionUID = -1694835275517712680L;

  /** Class logger */
  static final private Logger _log = LogManager.getLogger(EcproxyEJB.class);

  /**
   * This method is responsible for closing the specified
   * <code>torvilix.common.technical.ProxySocket</code> object.
   * 
   * @param proxy
   *          {@link ProxySocket} to be closed
   * @throws NamingException
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws GatewayException
   * @throws IOException
   * @throws EccmdException
   * @throws RemoteException
   */
  static public void close(ProxySocket proxy) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException {
    String name;
    RemoteGateway remote;
    _log.debug("Closing proxy " + proxy.getName());
    if ((name = proxy.getSource()) != null) {
      if ((remote = GatewayEJB.getRemoteGatewayByRoot(name)) != null)
        try {
          remote.close(proxy);
        } catch (Exception e) {
        }
    } else
      proxy.close();
    if ((name = proxy.getTarget()) != null) {
      if ((remote = GatewayEJB.getRemoteGatewayByRoot(name)) != null)
        try {
          remote.close(proxy);
        } catch (Exception e) {
        }
    } else
      proxy.close();
  }

  /**
   * This method is responsible for returning the X11 display from a specifier
   * as seen by the process on the client side.
   * 
   * @param user
   *          user name
   * @param display
   *          X11 display
   * @param gateway
   *          spawning gateway
   * @return an X11 information string
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws ServerNotActiveException
   * @throws GatewayException
   * @throws IOException
   */
  public String getDisplay(String user, String display, String gateway) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException {
    return getDisplay(user, null, null, display, gateway);
  }

  /**
   * This method is responsible for returning the X11 display from a specifier
   * as seen by the process on the client side.
   * 
   * @param user
   *          user name
   * @param host
   *          user caller host
   * @param agent
   *          user caller agent
   * @param display
   *          X11 display
   * @param gateway
   *          spawning gateway
   * @return an X11 information string
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws ServerNotActiveException
   * @throws GatewayException
   * @throws IOException
   */
  public String getDisplay(String user, String host, String agent, String display, String gateway) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException {
    int pos;
    RemoteGateway remote;
    String to;
    _log.debug("Get display for " + gateway + " to " + display);
    if ((pos = display.indexOf("@")) > -1) {
      String included = display.substring(0, pos);
      display = display.substring(pos + 1);
      gateway = included.length() == 0 ? gateway : included;
    }
    try {
      remote = GatewayEJB.getRemoteGatewayByRoot(gateway);
    } catch (EccmdException e) {
      _log.error("Remote gateway " + gateway + " not found");
      return "error:remote gateway " + gateway + " not found";
    }
    to = Cnf.at("Plug", "master." + gateway, Cnf.at("Plug", "master", gateway));
    try {
      remote = GatewayEJB.getRemoteGatewayByRoot(to);
    } catch (EccmdException e) {
      _log.error("Master gateway " + to + " not found");
      return "error:master gateway " + to + " not found";
    }
    String proxy = "X11";
    if ((pos = display.indexOf("=")) > -1) {
      proxy = display.substring(0, pos);
      display = display.substring(pos + 1);
    }
    boolean vnc = "vnc".equalsIgnoreCase(proxy);
    if ((pos = display.indexOf(":")) != -1) { // hard code protocol !
      String hostName = display.substring(0, pos);
      try {
        if (InetAddress.getByName(to).getHostAddress().equals(InetAddress.getByName(hostName).getHostAddress()) || InetAddress.getByName(hostName).getHostAddress().equals(SocketConfig.getPublicAddress(null))
            || "127.0.0.1".equals(InetAddress.getByName(hostName).getHostAddress())) {
          _log.error("Illegal display specification (" + display + ")");
          return "error:illegal display specification";
        }
      } catch (Exception e) {
      }
      String port = display.substring(pos + 1);
      String monitor = "0";
      if ((pos = port.indexOf(".")) != -1) {
        monitor = port.substring(pos + 1);
        port = port.substring(0, pos);
      }
      int iport = Integer.parseInt(port);
      int start = "X11".equals(proxy) ? 6000 : 0;
      try {
        hostName = remote.plug(gateway, (vnc ? "vnc=" : "") + hostName, start + iport); // hard
        // code protocol !
      } catch (IOException ioe) {
        if ("not implemented".equals(ioe.getMessage())) {
          hostName = remote.plug(user, host, agent, gateway, (vnc ? "vnc=" : "") + hostName, start + iport);
        } else {
          throw ioe;
        }
      }

      if ((pos = hostName.indexOf(":")) != -1) {
        port = hostName.substring(pos + 1);
        hostName = hostName.substring(0, pos);
        int term = Integer.parseInt(port) - start;
        String IPAddress;
        try {
          IPAddress = InetAddress.getByName(hostName).getHostAddress();
        } catch (Exception ignored) {
          _log.debug(ignored);
          IPAddress = hostName;
        }
        return "X11".equals(proxy) ? IPAddress + ":" + term + "." + monitor : IPAddress + ":" + (term - (vnc ? 6000 : 0));
      }
    }
    _log.error("Illegal display specification (" + display + ")");
    return "error:illegal display specification";
  }

  /**
   * This method is responsible for starting an
   * <code>torvilix.common.technical.ProxySocket</code> proxy to the specified
   * host and port.
   * 
   * @param proxy
   *          <code>torvilix.common.technical.ProxySocket</code> object spawned on
   *          the 'to' gateway
   * @param host
   *          host or IP address to plug <code>proxy</code> to
   * @param port
   *          port to plug <code>proxy</code> to
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws GatewayException
   * @throws IOException
   */
  public void open(ProxySocket proxy, String host, int port) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException {
    _open(proxy, null, host, port);
  }

  /**
   * This method is responsible for starting an
   * <code>torvilix.common.technical.ProxySocket</code> proxy to the specified
   * host and port.
   * 
   * @param proxy
   *          <code>torvilix.common.technical.ProxySocket</code> object spawned on
   *          the 'to' gateway
   * @param login
   *          user login
   * @param host
   *          host or IP address to plug <code>proxy</code> to
   * @param port
   *          port to plug <code>proxy</code> to
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws GatewayException
   * @throws IOException
   */
  public void open(ProxySocket proxy, String login, String host, int port) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException {
    _open(proxy, login, host, port);
  }

  private void _open(ProxySocket proxy, String login, String host, int port) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException {
    RemoteGateway remote;
    _log.debug("Opening proxy " + proxy.getSource() + ":" + proxy.getTarget() + " to " + host + ":" + port + (login != null ? " for " + login : ""));
    if ((remote = GatewayEJB.getRemoteGatewayByRoot(proxy.getTarget())) == null) throw new EccmdException("Remote gateway " + proxy.getTarget() + " not found");
    try {
      remote.open(proxy, host, port);
    } catch (IOException ioe) {
      if ("not implemented".equals(ioe.getMessage())) {
        remote.open(proxy, login, host, port);
      } else {
        throw ioe;
      }
    }

  }

  /**
   * This method is responsible for starting a telnet session with the
   * specified client using the authentication information provided; the
   * terminal type will be 'UNKNOWN'.
   * 
   * @param proxy
   *          <code>torvilix.common.technical.ProxySocket</code> object spawned on
   *          this gateway
   * @param login
   *          user login
   * @param password
   *          user password
   * @throws EccmdException
   * @throws IOException
   * @throws ServerNotActiveException
   */
  public void telnet(ProxySocket proxy, String login, String password) throws EccmdException, IOException, ServerNotActiveException {
    telnet(proxy, null, login, password);
  }

  /**
   * This method is responsible for starting a telnet session with the
   * specified client using the authentication information provided; the
   * terminal type will be 'UNKNOWN'.
   * 
   * @param proxy
   *          <code>torvilix.common.technical.ProxySocket</code> object spawned on
   *          this gateway
   * @param display
   *          X11 display management
   * @param login
   *          user login
   * @param password
   *          user password
   * @throws EccmdException
   * @throws IOException
   * @throws ServerNotActiveException
   */
  public void telnet(ProxySocket proxy, String display, String login, String password) throws EccmdException, IOException, ServerNotActiveException {
    telnet(proxy, display, login, password, "UNKNOWN");
  }

  /**
   * This method is responsible for starting a telnet session with the
   * specified client using the authentication information and the client
   * options provided.
   * 
   * @param proxy
   *          <code>torvilix.common.technical.ProxySocket</code> object spawned on
   *          this gateway
   * @param display
   *          X11 display management
   * @param login
   *          user login
   * @param password
   *          user password
   * @param options
   *          client informations
   * @throws EccmdException
   * @throws IOException
   * @throws ServerNotActiveException
   */
  public void telnet(ProxySocket proxy, String display, String login, String password, String options) throws EccmdException, IOException, ServerNotActiveException {
    try {
      int index;
      if (display != null && (index = display.indexOf('@')) != -1)
        telnet(proxy, display.substring(index + 1), login, password, display.substring(0, index), null, options);
      else
        telnet(proxy, display, login, password, SessionEJB.getRemoteGateway().getRoot(), null, options);
    } catch (NoSuchMethodException e) {
      throw new EccmdException(e.getMessage());
    } catch (NamingException e) {
      throw new EccmdException(e.getMessage());
    } catch (IllegalAccessException e) {
      throw new EccmdException(e.getMessage());
    } catch (InvocationTargetException e) {
      throw new EccmdException(e.getMessage());
    } catch (GatewayException e) {
      throw new EccmdException(e.getMessage());
    }
  }

  /**
   * This method is responsible for starting a telnet session with the
   * specified client using the authentication information provided and the
   * specified entry gateway and the User agent provided.
   * 
   * @param proxy
   *          <code>torvilix.common.technical.ProxySocket</code> object spawned on
   *          this gateway
   * @param display
   *          X11 display management
   * @param login
   *          user login
   * @param password
   *          user password
   * @param gateway
   *          entry gateway
   * @param agent
   *          agent name, {@code null} for direct connection
   * @param options
   *          client informations
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws ServerNotActiveException
   * @throws IOException
   * @throws GatewayException
   */
  public void telnet(ProxySocket proxy, String display, String login, String password, String gateway, String agent, String options) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException {
    StringTokenizer tokenizer;
    Hashtable<String, String> env;
    String terminalType;
    Dimension windowSize;
    options = options != null ? options : "UNKNOWN";
    tokenizer = new StringTokenizer(options, ";");
    terminalType = tokenizer.nextToken();
    env = new Hashtable<String, String>();
    windowSize = null;
    if (tokenizer.hasMoreElements()) {
      int width = Integer.parseInt(tokenizer.nextToken());
      int height = Integer.parseInt(tokenizer.nextToken());
      windowSize = new Dimension(width, height);
    }
    if (display != null) { // Informations provided by the front gateway
      tokenizer = new StringTokenizer(display, ":");
      env.put("REMOTE", tokenizer.nextToken());
      tokenizer.nextElement();
      if (tokenizer.hasMoreElements()) {
        env.put("X11PROTOCOL", tokenizer.nextToken());
        env.put("X11COOKIE", tokenizer.nextToken());
      }
    }
    env.put("GATEWAY", gateway);
    if (options.endsWith(";ssh")) env.put("SSH_CLIENT", "UNKNOWN");
    try {
      this.telnet(proxy, login, this.getECauthToken(login, password), agent, windowSize, terminalType, env);
    } catch (NoSuchMethodException e) {
      throw new EccmdException(e.getMessage());
    } catch (NamingException e) {
      throw new EccmdException(e.getMessage());
    } catch (IllegalAccessException e) {
      throw new EccmdException(e.getMessage());
    } catch (InvocationTargetException e) {
      throw new EccmdException(e.getMessage());
    } catch (GatewayException e) {
      throw new EccmdException(e.getMessage());
    }
  }

  /**
   * This method is responsible for starting a telnet session with the
   * specified client using the authentication information provided and the
   * specified entry gateway and the User agent provided.
   * 
   * @param proxy
   *          <code>torvilix.common.technical.ProxySocket</code> object spawned on
   *          this gateway
   * @param login
   *          user login
   * @param token
   *          authentication token
   * @param agent
   *          agent name, {@code null} for direct connection
   * @param windowSize
   *          preferred terminal size, {@link Dimension#Dimension Dimension}
   *          instance or {@code null} if unknown
   * @param terminalType
   *          client terminal type
   * @param env
   *          {@link Hashtable} of environment variables
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws ServerNotActiveException
   * @throws IOException
   * @throws GatewayException
   */
  public void telnet(ProxySocket proxy, String login, ECauthToken token, String agent, Dimension windowSize, String terminalType, Hashtable<String, String> env) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException {
    boolean SSH, X11, VNC;
    String display;
    Socket client;
    Socket telnetd;
    String gateway, remoteIP;
    TelnetHandler telnet;
    gateway = env.get("GATEWAY");
    remoteIP = env.get("REMOTE");
    String commandToExec = env.get("REMOTE_COMMAND");
    SSH = env.containsKey("SSH_CLIENT");
    _log.debug((SSH ? "SSH" : "Telnet") + " connection for " + login + " from " + remoteIP + "@" + gateway + (commandToExec != null ? " (" + commandToExec + ")" : ""));
    String password;
    boolean isNX = "nx".equals(login);
    if (isNX && !SSH) throw new EccmdException("NX only supported with ssh");
    proxy.open();
    client = proxy.getSocket();
    telnet = new TelnetHandler(client);
    if (!token.isComplete()) {
      switch (token.getStatus()) {
      case 1: // next passcode requested
        password = telnet.getPassword(8, TelnetHandler.ECHO_LETTER_AND_DIGIT_ONLY, "Next passcode", new File(Cnf.at("ECSession", "next", "next.txt")));
        break;
      case 2: // new PIN requested
        password = telnet.getPassword(8, TelnetHandler.ECHO_LETTER_AND_DIGIT_ONLY, "Please enter the PIN", "Please verify the PIN", new File(Cnf.at("ECSession", "new", "new.txt")));
        break;
      default:
        throw new EccmdException("Method of authentication not supported");
      }
      token = completeECauthToken(token, password);
    }
    if (!isNX) {
      SocketConfig ecauthConfig = new SocketConfig("ECauthSession");
      if (commandToExec == null) { // no pre-defined host associated if
                                   // commandToExec is not null
        telnet.display(new File(Cnf.at("ECSession", "prompt", "prompt.txt")), false);
        if (token.accountIsDisabled()) { // disabled
          telnet.println("Your TORVILIX Account is Disabled");
          throw new EccmdException("Your TORVILIX Account is Disabled");
        }
        while (true) { // hostname determination
          _log.debug("Waiting for host selection");
          String host = telnet.readString("Select hostname", 45, TelnetHandler.ECHO_LETTER_AND_DIGIT_ONLY + ".", Cnf.stringListAt("ECSession", "defaultHosts"));
          try {
            telnetd = ecauthConfig.getSocket(host, ecauthConfig.getPort());
            break;
          } catch (UnknownHostException e) {
            _log.debug("Connecting", e);
            telnet.println("Unknown host");
          } catch (Throwable t) {
            _log.debug("Connecting", t);
            telnet.println("Unavailable host");
          }
        }
      } else {
        telnetd = ecauthConfig.getSocket();
      }
    } else {
      telnetd = (new SocketConfig("NXSession")).getSocket();
    }
    String size = null;
    if (SSH) {
      X11 = env.containsKey("X11PROTOCOL") && env.containsKey("X11COOKIE");
      VNC = env.containsKey("VNC");
    } else {
      char c = telnet.readChar("Which proxy do you need", new String[] { "None", "X11", "VNC" });
      X11 = Character.toUpperCase(c) == 'X';
      VNC = Character.toUpperCase(c) == 'V';
    }
    if (VNC) {
      size = Cnf.at("VNC", "sizeOption", true) ? telnet.readString("Screen size", -1, new String[] { "1600x1200", "1280x1024", "1024x768", "800x600", "640x480" }, 2) : "1024x768";
    }
    if ((display = env.remove("HANDLER")) == null) display = env.get("REMOTE");
    display += ":0";
    if (X11 || VNC) {
      while (true) {
        try {
          display = SSH ? display : telnet.readString("Enter your display", 45, TelnetHandler.ECHO_LETTER_AND_DIGIT_ONLY + ":.", new String[] { display });
          int pos = display.lastIndexOf(":");
          if (pos == -1) {
            display = display + ":0";
            pos = display.lastIndexOf(":");
          }
          String screen = display;
          if (VNC) {
            screen = "vnc=" + display.substring(0, pos) + "-" + size + "scr:" + display.substring(pos + 1);
            env.put("VNC_SIZE", size);
          }
          display = proxy(login, remoteIP, agent, screen);
          break;
        } catch (EccmdException e) {
          telnet.println(e.getMessage());
          if (SSH) {
            display = null;
            break;
          }
        }
      }
      if (VNC) env.put("VNC", "");
    } else {
      display = null;
    }
    if (display != null) env.put("DISPLAY", display);
    ////////////////// REMOTE COMMAND EXECUTION ////////////////////////
    if (Util.isNotEmpty(commandToExec)) env.put("REMOTE_COMMAND", commandToExec);
    if (!isNX) {
      torvilix.common.security.Tools.login(telnetd, telnet.getSocket(), Cnf.at("ECSession", "ecauthUser", "ecauth"), Cnf.at("ECSession", "ecauthPass", "ecauth"), token.getToken(), telnet.getWindowSize(), telnet.getTerminal(), env);
      // ask the client for its window size (telnet option 31)
      if (telnet.getWindowSize() == null) telnet.sendOptionRequest('\u001f', true);
    } else {
      env.put("X11_INFO", "FALSE");
      torvilix.common.security.Tools.ecauth(telnetd, telnet.getSocket(), token.getToken(), env);
    }
    StreamPlugThread.plugTogether(telnetd, telnet.getSocket(), new Closeable[] { new CloseRemoteProxy(proxy, login, gateway, SSH ? "ssh" : "telnet", env.toString()) });
  }

  /**
   * This method is responsible for returning an initial authentication token
   * for user/passcode authentication of the specified user; depending on
   * ecauthd configuration, the authentication procedure continues with a
   * password authentication (NEWPASS), or requires the user to supply a
   * passcode (NEXTPASS)
   * <P>
   * 
   * @param login
   *          user name
   * @param password
   *          SecurID passcode
   * @return new authentication token
   * @throws RemoteException
   * @throws IOException
   * @throws EccmdException
   */
  public ECauthToken getECauthToken(String login, String password) throws RemoteException, IOException, EccmdException {
    if ("nx".equals(login) || "nx-session".equals(login)) {
      _log.debug("NX user connection (" + login + ")");
      return _getECauthToken(login);
    } else {
      return EccmdConnection.getInstance().getEccmdConnection().getECauthToken(login, password);
    }
  }

  /**
   * This method is responsible for returning a new authentication token
   * associated to the supplied tokenId. The process returns the completed
   * authentication token, based on the response given by the client; if the
   * reply is NEXTPASS, the authentication token also contains the passcode.
   * 
   * @param token
   *          authentication token
   * @param nextPasscode
   *          SecurID passcode following the prompt
   * @return completed authentication token
   * @throws IOException
   * @throws RemoteException
   * @throws EccmdException
   */
  public ECauthToken completeECauthToken(ECauthToken token, String nextPasscode) throws RemoteException, IOException, EccmdException {
    return EccmdConnection.getInstance().getEccmdConnection().completeECauthToken(token, nextPasscode);
  }

  /**
   * This method is responsible for starting a pre-configured
   * <code>java.net.Socket</code> tunnelling on a known service from the
   * client.
   * <p>
   * Services are configured in the gateway configuration file.
   * 
   * @param proxy
   *          <code>torvilix.common.technical.ProxySocket</code> object spawned on
   *          this gateway
   * @param token
   *          security token
   * @param service
   *          name of requested service
   * @throws EccmdException
   *           protocol errors and eccmd exceptions
   * @throws IOException
   *           socket communication error
   * @throws ServerNotActiveException
   *           non RMI connection
   */
  public void tunnel(final ProxySocket proxy, String token, String service) throws EccmdException, IOException, ServerNotActiveException {
    _log.debug("Forward " + proxy.getSource() + ":" + proxy.getTarget() + " to " + token + ":" + service);
    int pos;
    String address;
    if ((address = Cnf.at("Tunnel", service)) != null && (pos = address.indexOf(":")) != -1)
      proxy.tunnel(address.substring(0, pos), Integer.parseInt(address.substring(pos + 1)));
    else {
      _log.error("Service " + service + " not found");
      throw new EccmdException("Service " + service + " not found");
    }
  }

  /**
   * This method is responsible for starting an 'xterm' on the specified display
   * whereby the user has determined the gateware display and password
   * requested.
   * <p>
   * The display is plugged through the master gateway associated with the
   * gateway where the user is roaming.
   * 
   * @param user
   *          user name
   * @param passcode
   *          SecurID passcode
   * @param display
   *          display to plug to
   * @return message resulting of the call
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws ServerNotActiveException
   * @throws IOException
   * @throws GatewayException
   */
  public String xterm(String user, String passcode, String display) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException {
    return xterm(user, null, null, passcode, display);
  }

  /**
   * This method is responsible for starting an 'xterm' on the specified display
   * whereby the user has determined the gateware display and password
   * requested.
   * <p>
   * The display is plugged through the master gateway associated with the
   * gateway where the user is roaming.
   * 
   * @param user
   *          user name
   * @param host
   *          user caller host
   * @param agent
   *          user caller agent, {@code null} for direct connection
   * @param passcode
   *          SecurID passcode
   * @param display
   *          X11 display; if the protocol is vnc, use a vnc tunnel
   * @return message resulting of the call
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws ServerNotActiveException
   * @throws IOException
   * @throws GatewayException
   */
  public String xterm(String user, String host, String agent, String passcode, String display) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException {
    return xterm(user, host, agent, EccmdConnection.getInstance().getEccmdConnection().getECauthToken(user, passcode), display);
  }

  /**
   * This method is responsible for starting an 'xterm' on the specified display
   * whereby the user has determined the gateware display and password
   * requested.
   * <p>
   * The display is plugged through the master gateway associated with the
   * gateway where the user is roaming.
   * 
   * @param user
   *          user name
   * @param host
   *          user caller host
   * @param agent
   *          user caller agent, {@code null} for direct connection
   * @param token
   *          authentication token
   * @param display
   *          X11 display
   * @return message resulting of the call
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws ServerNotActiveException
   * @throws IOException
   * @throws GatewayException
   */
  public String xterm(String user, String host, String agent, ECauthToken token, String display) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException {
    int pos;
    String hostName, port, to, IPAddress, remotePort, remoteHost;
    RemoteGateway remote;
    String from = SessionEJB.getRemoteGateway().getRoot();
    to = Cnf.at("Plug", "master." + from, Cnf.at("Plug", "master", from));
    _log.debug("xterm started for " + user + " to " + from);
    try {
      remote = GatewayEJB.getRemoteGatewayByRoot(to);
    } catch (EccmdException e) {
      _log.error("Master gateway " + to + " not found");
      return "error:master gateway " + to + " not found";
    }
    boolean vnc = false;
    if ((pos = display.indexOf("=")) != -1) {
      String service = display.substring(0, pos);
      display = display.substring(pos + 1);
      _log.debug("Service detected for " + display + ": " + service);
      vnc = "vnc".equalsIgnoreCase(service);
    }
    if ((pos = display.indexOf(":")) != -1) { // hard code protocol !
      hostName = display.substring(0, pos);
      try {
        if (InetAddress.getByName(to).getHostAddress().equals(InetAddress.getByName(hostName).getHostAddress()) || InetAddress.getByName(hostName).getHostAddress().equals(SocketConfig.getPublicAddress(null))
            || "127.0.0.1".equals(InetAddress.getByName(hostName).getHostAddress())) {
          _log.error("Display on localhost (" + display + ")");
          return "error:illegal display specification";
        }
      } catch (Exception e) {
      }
      port = display.substring(pos + 1);
      String monitor = "0";
      if (!vnc) {
        if ((pos = port.indexOf(".")) != -1) {
          monitor = port.substring(pos + 1);
          port = port.substring(0, pos);
        }
      }

      remoteHost = hostName;
      remotePort = port;
      if (vnc && remoteHost.endsWith("scr") && (pos = remoteHost.lastIndexOf("-")) != -1) { // strip the "-<size>scr" suffix
        remoteHost = remoteHost.substring(0, pos);
      }

      try {
        hostName = remote.plug(from, (vnc ? "vnc=" : "") + hostName, (vnc ? 0 : 6000) + Integer.parseInt(port));
      } catch (IOException ioe) {
        if ("not implemented".equals(ioe.getMessage())) {
          hostName = remote.plug(user, host, agent, from, (vnc ? "vnc=" : "") + hostName, (vnc ? 0 : 6000) + Integer.parseInt(port));
        } else {
          throw ioe;
        }
      }
      if ((pos = hostName.indexOf(":")) != -1) {
        port = hostName.substring(pos + 1);
        hostName = hostName.substring(0, pos);
        int sport = Integer.parseInt(port) - 6000;
        try {
          IPAddress = InetAddress.getByName(hostName).getHostAddress();
        } catch (Exception ignored) {
          _log.debug(ignored);
          IPAddress = hostName;
        }
        EccmdInterface connection = EccmdConnection.getInstance().getEccmdConnection();
        if (vnc) {
          connection.service(token, "vncterm", new String[] { IPAddress + ":" + sport, from, remoteHost, remotePort }, 1000);
          return "VNC accessible through display " + IPAddress + ":" + sport;
        } else {
          connection.service(token, "xterm", new String[] { IPAddress + ":" + sport + "." + monitor }, 1000);
          return "Xterm started on display " + IPAddress + ":" + sport + "." + monitor;
        }
      }

    }
    _log.error("Illegal display specification (" + display + ")");
    return "error:illegal display specification";
  }

  /**
   * This method is responsible for starting an generic proxy with remote
   * required from the 'begin' gateway.
   * 
   * @param user
   *          user name
   * @param host
   *          user caller host
   * @param agent
   *          user caller agent
   * @param display
   *          display to plug to
   * @return message resulting of the call
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws NamingException
   * @throws RemoteException
   * @throws EccmdException
   * @throws ServerNotActiveException
   * @throws IOException
   * @throws GatewayException
   */
  public String proxy(String user, String host, String agent, String display) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException {
    int pos;
    RemoteGateway remote;
    String hostName, port, to, IPAddress;
    _log.debug("Proxy request for " + user + " (" + display + ")");
    String from = SessionEJB.getRemoteGateway().getRoot();
    to = Cnf.at("Plug", "master." + from, Cnf.at("Plug", "master", from));
    remote = GatewayEJB.getRemoteGatewayByRoot(to);
    boolean VNC = false;
    if ((pos = display.indexOf("=")) != -1) {
      String service = display.substring(0, pos);
      display = display.substring(pos + 1);
      _log.debug("Service " + service + " detected for " + display);
      VNC = "vnc".equalsIgnoreCase(service);
    }
    if ((pos = display.indexOf(":")) != -1) { // protocol
      hostName = display.substring(0, pos);
      try {
        if (InetAddress.getByName(to).getHostAddress().equals(InetAddress.getByName(hostName).getHostAddress()) || InetAddress.getByName(hostName).getHostAddress().equals(SocketConfig.getPublicAddress("EcproxyEJB"))
            || "127.0.0.1".equals(InetAddress.getByName(hostName).getHostAddress())) {
          _log.error("Display on localhost (" + display + ")");
          throw new EccmdException("Illegal display specification");
        }
      } catch (EccmdException e) {
        throw e;
      } catch (Exception e) {
      }
      port = display.substring(pos + 1);
      String monitor = "0";
      if ((pos = port.indexOf(".")) != -1) {
        monitor = port.substring(pos + 1);
        port = port.substring(0, pos);
      }

      try {
        hostName = remote.plug(from, (VNC ? "vnc=" : "") + hostName, (VNC ? 5500 : 6000) + Integer.parseInt(port)); // hard
                                                                                                                      // code
                                                                                                                      // protocol
      } catch (IOException ioe) {
        if ("not implemented".equals(ioe.getMessage())) {
          hostName = remote.plug(user, host, agent, from, (VNC ? "vnc=" : "") + hostName, (VNC ? 5500 : 6000) + Integer.parseInt(port));
        } else {
          throw ioe;
        }
      }

      if ((pos = hostName.indexOf(":")) != -1) {
        port = hostName.substring(pos + 1);
        hostName = hostName.substring(0, pos);
        int sport = Integer.parseInt(port) - 6000;
        try {
          IPAddress = InetAddress.getByName(hostName).getHostAddress();
        } catch (Exception ignored) {
          _log.debug(ignored);
          IPAddress = hostName;
        }
        return IPAddress + ":" + (VNC ? String.valueOf(sport) : sport + "." + monitor);
      }
    }
    _log.error("Illegal display specification (" + display + ")");
    throw new EccmdException("Illegal display specification");
  }

  /**
   * Closes the proxy and logs the session activity when the plugged streams
   * are closed.
   */
  static final public class CloseRemoteProxy implements Closeable {
    final private ProxySocket _proxy;
    final private String _user;
    final private String _gateway;
    final private String _service;
    final private String _comment;
    final private long _start;

    public CloseRemoteProxy(ProxySocket proxy, String user, String gateway, String service, String comment) {
      _proxy = proxy;
      _user = user;
      _gateway = gateway;
      _service = service;
      _comment = comment;
      _start = System.currentTimeMillis();
    }

    @Override
    public void close() {
      try {
        EcproxyEJB.close(_proxy);
      } catch (Exception e) {
        EcproxyEJB._log.warn("Can't close proxy " + _proxy.getName(), e);
      }
      GatewayEJB.logActivity(_user, _gateway, _service, System.currentTimeMillis() - _start, _comment);
    }
  }

  static private ECauthToken _getECauthToken(String user) throws IOException {
    return ECauthTokenGenerator.getInstance().getECauthToken(user);
  }

  public String computePreAuth(String user, String passcode, String root, String profile) throws RemoteException, EccmdException {
    return EccmdConnection.getInstance().getEccmdConnection().computePreAuth(user, passcode, root, profile);
  }
}
