/*
 * Stand-in for the transfer side of a gateway: its ECtrans destinations, where the server's file
 * transfers go, and its user associations, which say who may use them. The gateway stand-in
 * (GatewayStub) hands these RemoteGateway members to this class.
 */
package torvilix.stubs;

import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECtransDestination;
import torvilix.common.database.MSUser;
import torvilix.common.ectrans.ECtransException;
import torvilix.common.rmi.SocketConfig;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ProxySocket;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings in [GatewayStub]: dir, the folder whose sub-folders are the destinations (one made
 * there is a new destination); destinations, the ones made at start; associations, their names,
 * and association.<name>, the users of each. Associations then live in memory (insert, update, delete). A file goes to the folder of
 * its association in the destination's folder ("<dir>/<destination>/<association>/<name>"), made
 * when first used; the string forms name both as remote "<association>@<destination>". The bytes
 * go through the server's data socket ([ProxySocket] dataHost, dataPort) under the ticket given:
 * put writes what comes from the offset on, get sends the file from the offset. Cookies are
 * not checked. remove deletes a file or folder (and all in it), telling whether it was there; del
 * deletes one file.
 */
public final class GatewayTransfers {
  private static final Logger _log = LogManager.getLogger(GatewayTransfers.class);
  private static final String _SECTION = "GatewayStub";
  private final File _dir = new File(Cnf.at(_SECTION, "dir", "var/gateway"));
  private final Map<String, List<String>> _associations = new ConcurrentHashMap<>();

  public GatewayTransfers() {
    for (String name : Cnf.listAt(_SECTION, "destinations")) {
      new File(_dir, name).mkdirs();
    }
    _dir.mkdirs();
    for (String name : Cnf.listAt(_SECTION, "associations")) {
      _associations.put(name, Cnf.listAt(_SECTION, "association." + name));
    }
  }

  /**
   * The path inside the folder; ECtransException for a name leading out of it.
   */
  private static File _file(File folder, String name) throws ECtransException {
    final File file = new File(folder, name);
    if (!file.toPath().normalize().startsWith(folder.toPath().normalize())) {
      throw new ECtransException("Not allowed: " + name);
    }
    return file;
  }

  /**
   * The folder of the association in the destination, for the user.
   */
  private File _folder(String ecuser, String association, String destination) throws ECtransException {
    final File folder = _file(_dir, destination);
    if (destination.isEmpty() || !folder.isDirectory()) {
      throw new ECtransException("Unknown destination " + destination);
    }
    final List<String> users = _associations.get(association);
    if (users == null || !users.contains(ecuser)) {
      throw new ECtransException("No association " + association + " for " + ecuser);
    }
    final File result = _file(folder, association);
    result.mkdir();
    return result;
  }

  private File _folder(String ecuser, String remote) throws ECtransException {
    final int at = remote.indexOf('@');
    if (at < 1) {
      throw new ECtransException("Remote " + remote + " is not <association>@<destination>");
    }
    return _folder(ecuser, remote.substring(0, at), remote.substring(at + 1));
  }

  private File _folder(ECUser ecuser, MSUser msuser, ECtransDestination destination) throws ECtransException {
    return _folder(ecuser.getName(), msuser.getName(), destination.getName());
  }

  /**
   * The gateway's end of the ticket, through the server's data socket.
   */
  static ProxySocket socket(long ticket) {
    return new ProxySocket(ticket, Cnf.at("ProxySocket", "dataHost", SocketConfig.getPublicAddress("ProxySocket")), Cnf.at("ProxySocket", "dataPort", 646), false);
  }

  private static boolean _remove(File file) {
    final File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      _remove(files[i]);
    }
    return file.delete();
  }

  private static void _del(File file) throws IOException {
    if (!file.isFile()) {
      throw new FileNotFoundException("No file " + file.getName());
    }
    Files.delete(file.toPath());
  }

  private static void _put(File file, ProxySocket socket, long posn) throws IOException {
    try (RandomAccessFile out = new RandomAccessFile(file, "rw"); InputStream in = socket.getSocket().getInputStream()) {
      out.setLength(posn);
      out.seek(posn);
      final long size = in.transferTo(Channels.newOutputStream(out.getChannel()));
      _log.info("Put " + file + " from " + posn + " (" + size + " bytes)");
    } finally {
      socket.close();
    }
  }

  private static void _get(File file, ProxySocket socket, long posn) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = socket.getSocket().getOutputStream()) {
      in.seek(posn);
      final long size = Channels.newInputStream(in.getChannel()).transferTo(out);
      _log.info("Got " + file + " from " + posn + " (" + size + " bytes)");
    } finally {
      socket.close();
    }
  }

  private static long _size(File file) throws FileNotFoundException {
    if (!file.isFile()) {
      throw new FileNotFoundException("No file " + file.getName());
    }
    return file.length();
  }

  // The string forms (cookie, ecuser, remote, name).

  public boolean remove(String cookie, String ecuser, String remote, String name) throws ECtransException, IOException {
    return _remove(_file(_folder(ecuser, remote), name));
  }

  public void del(String cookie, String ecuser, String remote, String name) throws ECtransException, IOException {
    _del(_file(_folder(ecuser, remote), name));
  }

  public void put(String cookie, String ecuser, String remote, String name, long ticket, long posn) throws ECtransException, IOException {
    _put(_file(_folder(ecuser, remote), name), socket(ticket), posn);
  }

  public void put(String cookie, String ecuser, String remote, String name, long ticket, long posn, long size) throws ECtransException, IOException {
    put(cookie, ecuser, remote, name, ticket, posn);
  }

  public long size(String cookie, String ecuser, String remote, String name) throws ECtransException, IOException {
    return _size(_file(_folder(ecuser, remote), name));
  }

  public void get(String cookie, String ecuser, String remote, String name, long ticket, long posn) throws ECtransException, IOException {
    _get(_file(_folder(ecuser, remote), name), socket(ticket), posn);
  }

  // The ECtransProxy forms (ECUser, MSUser, ECtransDestination, cookie, ...).

  public boolean remove(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie) throws ECtransException, IOException {
    return _remove(_folder(ecuser, msuser, destination));
  }

  public void del(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name) throws ECtransException, IOException {
    _del(_file(_folder(ecuser, msuser, destination), name));
  }

  public void put(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name, ProxySocket socket, long posn)
      throws ECtransException, IOException {
    _put(_file(_folder(ecuser, msuser, destination), name), socket, posn);
  }

  public void put(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name, ProxySocket socket, long posn,
      long size) throws ECtransException, IOException {
    put(ecuser, msuser, destination, cookie, name, socket, posn);
  }

  public long size(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name) throws ECtransException, IOException {
    return _size(_file(_folder(ecuser, msuser, destination), name));
  }

  public void get(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name, ProxySocket socket, long posn)
      throws ECtransException, IOException {
    _get(_file(_folder(ecuser, msuser, destination), name), socket, posn);
  }

  public void move(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String source, String target)
      throws ECtransException, IOException {
    final File folder = _folder(ecuser, msuser, destination);
    Files.move(_file(folder, source).toPath(), _file(folder, target).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public String[] list(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String path) throws ECtransException, IOException {
    final File file = _file(_folder(ecuser, msuser, destination), path);
    final String[] names = file.isFile() ? new String[] { file.getName() } : file.list();
    if (names == null) {
      throw new FileNotFoundException("No file " + path);
    }
    Arrays.sort(names);
    return names;
  }

  public void mkdir(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String path) throws ECtransException, IOException {
    Files.createDirectory(_file(_folder(ecuser, msuser, destination), path).toPath());
  }

  public void rmdir(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String path) throws ECtransException, IOException {
    final File dir = _file(_folder(ecuser, msuser, destination), path);
    if (!dir.isDirectory()) {
      throw new FileNotFoundException("No folder " + path);
    }
    Files.delete(dir.toPath());
  }

  // Associations and destinations.

  private List<String> _users(String name) throws DataBaseException {
    final List<String> users = _associations.get(name);
    if (users == null) {
      throw new DataBaseException("Association " + name + " not found");
    }
    return users;
  }

  private static List<String> _list(String ecuserlist) {
    final List<String> users = new ArrayList<>();
    for (String user : ecuserlist == null ? new String[0] : ecuserlist.split(",")) {
      if (user.trim().length() > 0) {
        users.add(user.trim());
      }
    }
    return users;
  }

  private static MSUser _association(String name) {
    final MSUser association = new MSUser();
    association.setName(name);
    return association;
  }

  public MSUser getAssociation(String name) throws DataBaseException, IOException {
    _users(name);
    return _association(name);
  }

  public void deleteAssociation(String name) throws DataBaseException, IOException {
    _users(name);
    _associations.remove(name);
  }

  /**
   * The associations of the user.
   */
  public MSUser[] getAssociationList(String name) throws DataBaseException, IOException {
    return _associations.entrySet().stream().filter(e -> e.getValue().contains(name)).map(e -> _association(e.getKey()))
        .sorted(Comparator.comparing(MSUser::getName)).toArray(MSUser[]::new);
  }

  /**
   * The users of the association.
   */
  public ECUser[] getECUserDetails(String name) throws DataBaseException, IOException {
    final List<ECUser> result = new ArrayList<>();
    for (String user : _users(name)) {
      final ECUser ecuser = new ECUser();
      ecuser.setName(user);
      result.add(ecuser);
    }
    return result.toArray(new ECUser[0]);
  }

  public void updateAssociation(MSUser association, String ecuserlist) throws DataBaseException, IOException {
    _users(association.getName());
    _associations.put(association.getName(), _list(ecuserlist));
  }

  public void insertAssociation(MSUser association, String ecuserlist) throws DataBaseException, IOException {
    if (_associations.putIfAbsent(association.getName(), _list(ecuserlist)) != null) {
      throw new DataBaseException("Association " + association.getName() + " exists");
    }
  }

  public ECtransDestination getECtransDestination(String name) throws DataBaseException, IOException {
    if (name.isEmpty() || name.contains("/") || !new File(_dir, name).isDirectory()) {
      throw new DataBaseException("Destination " + name + " not found");
    }
    final ECtransDestination destination = new ECtransDestination();
    destination.setName(name);
    return destination;
  }

  public ECtransDestination[] getECtransDestinationList() throws DataBaseException, IOException {
    final String[] names = _dir.list((dir, name) -> new File(dir, name).isDirectory());
    Arrays.sort(names);
    final ECtransDestination[] result = new ECtransDestination[names.length];
    for (int i = 0; i < names.length; i++) {
      result[i] = getECtransDestination(names[i]);
    }
    return result;
  }
}
