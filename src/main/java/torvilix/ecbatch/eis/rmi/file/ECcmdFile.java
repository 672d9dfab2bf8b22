package torvilix.ecbatch.eis.rmi.file;

import torvilix.common.database.ECUser;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.rmi.SocketConfig;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ProxySocket;
import torvilix.common.text.Format;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.FileListElement;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.eccmd.FileTicket;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The files of one user, in the user's domains: "" (the home directory of the account), "ec:",
 * "ectmp:" and "scr:" (the user's folder under the [ECcmdFile] ec, ectmp and scr folders), and
 * "job:" (the job files, "job:o12" being job.o12 in the user's directory). The user's directory
 * (getUserDir) is the user's folder under [ECcmdFile] users: temporary, job and spooled transfer
 * files. A path starting with "/" names a file of any of these folders; any other path out of them
 * is refused. The folders are made when missing.
 */
public final class ECcmdFile implements FileSystem {
  private static final Logger _log = LogManager.getLogger(ECcmdFile.class);
  private static final Timer _timer = new Timer("ECcmdFile-timeouts", true);
  private static final String[] _DOMAINS = { "ec", "ectmp", "scr" };
  private final ECUser _login;

  public ECcmdFile(final ECUser login) {
    _login = login;
    for (String domain : _DOMAINS) {
      _folder(domain).mkdirs();
    }
    new File(getUserDir()).mkdirs();
    _home().mkdirs();
  }

  private File _folder(final String domain) {
    return new File(Cnf.at("ECcmdFile", domain, "var/" + domain), _login.getName()).getAbsoluteFile();
  }

  private File _home() {
    return new File(_login.getDir()).getAbsoluteFile();
  }

  /**
   * The user's directory, ending with a separator.
   */
  public static String getUserDir(final ECUser login) {
    return new File(Cnf.at("ECcmdFile", "users", "var/ecaccess"), login.getName()).getAbsolutePath() + File.separator;
  }

  public String getUserDir() {
    return getUserDir(_login);
  }

  public String getScratchDir() {
    return _folder("scr").getPath() + File.separator;
  }

  /**
   * The real paths of a path of the user's domains; with glob, a '*' in its last name matches any
   * text and the path gives each file that matches.
   */
  public String[] toRealPath(final String path, final boolean glob) throws EccmdException {
    if (path == null) {
      throw new EccmdException("No path given");
    }
    final int colon = path.indexOf(':');
    final String domain = colon > 0 && path.indexOf('/') > colon || colon > 0 && path.indexOf('/') == -1 ? path.substring(0, colon) : "";
    final String name = domain.length() > 0 ? path.substring(colon + 1) : path;
    final Path real;
    if ("job".equals(domain)) {
      real = new File(getUserDir() + "job." + name).toPath().normalize();
    } else if (domain.length() > 0) {
      final File folder = _domainFolder(domain, path);
      real = folder.toPath().resolve(name.startsWith("/") ? name.substring(1) : name).normalize();
    } else {
      real = _home().toPath().resolve(name).normalize();
    }
    if (!_isAllowed(real)) {
      throw new EccmdException("Path not allowed: " + path);
    }
    final File file = real.toFile();
    if (!glob || file.getName().indexOf('*') == -1) {
      return new String[] { file.getPath() };
    }
    final Pattern pattern = Pattern.compile(Pattern.quote(file.getName()).replace("*", "\\E.*\\Q"));
    final List<String> list = new ArrayList<>();
    final File[] files = file.getParentFile().listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (pattern.matcher(files[i].getName()).matches()) {
        list.add(files[i].getPath());
      }
    }
    return list.toArray(new String[0]);
  }

  private File _domainFolder(final String domain, final String path) throws EccmdException {
    for (String known : _DOMAINS) {
      if (known.equals(domain)) {
        return _folder(domain);
      }
    }
    throw new EccmdException("Unknown domain in " + path);
  }

  private boolean _isAllowed(final Path real) {
    final List<Path> roots = new ArrayList<>(List.of(_home().toPath(), new File(getUserDir()).toPath()));
    for (String domain : _DOMAINS) {
      roots.add(_folder(domain).toPath());
    }
    for (Path root : roots) {
      if (real.startsWith(root.normalize())) {
        return true;
      }
    }
    return false;
  }

  private File _file(final String path) throws EccmdException {
    return new File(toRealPath(path, false)[0]);
  }

  private File _existing(final String path) throws EccmdException {
    final File file = _file(path);
    if (!file.exists()) {
      throw new EccmdException("No such file or directory: " + path);
    }
    return file;
  }

  /**
   * A new empty temporary file (tmp.*) in the user's directory; its real path.
   */
  public String createTemp() throws IOException {
    final File dir = new File(getUserDir());
    dir.mkdirs();
    return File.createTempFile("tmp.", null, dir).getAbsolutePath();
  }

  // Static helpers on real files.

  /**
   * Moves a file, replacing the target.
   */
  public static void move(final File source, final File target) throws IOException {
    try {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Copies a file, replacing the target, and gives it to the user when this process may.
   */
  public static boolean copy(final File source, final File target, final ECUser owner) throws IOException {
    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    if ("root".equals(System.getProperty("user.name")) && owner != null && owner.getUid() >= 0) {
      Files.setAttribute(target.toPath(), "unix:uid", (int) owner.getUid());
    }
    return true;
  }

  /**
   * Writes the header, the source and the footer into the target (at its end with append).
   */
  public static void copy(final File source, final File target, final String header, final String footer, final boolean append) throws IOException {
    try (OutputStream out = new FileOutputStream(target, append)) {
      out.write(header.getBytes());
      Files.copy(source.toPath(), out);
      out.write(footer.getBytes());
    }
  }

  // The user's files.

  /**
   * Copies (or moves, with erase) a file; a folder as target takes the file under its name.
   */
  @Override
  public void copy(final String source, final String target, final boolean erase) throws IOException, EccmdException {
    final File from = _existing(source);
    File to = _file(target);
    if (to.isDirectory()) {
      to = new File(to, from.getName());
    }
    if (erase) {
      move(from, to);
    } else if (from.isDirectory()) {
      throw new EccmdException("Not a file: " + source);
    } else {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  public void move(final String source, final String target) throws IOException, EccmdException {
    copy(source, target, true);
  }

  /**
   * Deletes a file, or a folder (with its content when recurse).
   */
  @Override
  public void delete(final String path, final boolean recurse) throws IOException, EccmdException {
    _delete(_existing(path), recurse);
  }

  /**
   * Deletes the files that exist among the paths (null ones skipped, '*' globs expanded).
   */
  public void delete(final String[] paths, final boolean recurse) throws IOException, EccmdException {
    for (String path : paths) {
      if (path != null) {
        for (String real : toRealPath(path, true)) {
          final File file = new File(real);
          if (file.exists()) {
            _delete(file, recurse);
          }
        }
      }
    }
  }

  private static void _delete(final File file, final boolean recurse) throws IOException {
    if (file.isDirectory() && recurse) {
      try (Stream<Path> walk = Files.walk(file.toPath())) {
        for (Path path : walk.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
          Files.delete(path);
        }
      }
    } else {
      Files.delete(file.toPath());
    }
  }

  /**
   * Deletes a folder and its content on a thread of its own: the folder is first moved aside in
   * the user's directory, so it is gone from its place at once.
   */
  public void deleteLater(final String path) throws IOException, EccmdException {
    final File folder = _existing(path);
    final File aside = new File(createTemp());
    Files.delete(aside.toPath());
    move(folder, aside);
    new FileDeleteThread(_login, aside.getPath(), true).execute(true);
  }

  /**
   * Converts the line ends of a text file from Windows to Unix.
   */
  public void dos2unix(final String path) throws IOException, EccmdException {
    final File file = _existing(path);
    final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    final String converted = Format.windowsToUnix(text);
    if (!converted.equals(text)) {
      Files.write(file.toPath(), converted.getBytes(StandardCharsets.ISO_8859_1));
    }
  }

  @Override
  public FileListElement[] list(final String directory, final String expr) throws EccmdException, IOException {
    final File dir = _existing(directory);
    final File[] files = dir.isDirectory() ? dir.listFiles() : new File[] { dir };
    final Pattern pattern = expr != null ? Pattern.compile(expr) : null;
    final List<FileListElement> list = new ArrayList<>();
    for (int i = 0; files != null && i < files.length; i++) {
      if (pattern == null || pattern.matcher(files[i].getName()).matches()) {
        list.add(toElement(files[i]));
      }
    }
    list.sort(Comparator.comparing(FileListElement::getName));
    return list.toArray(new FileListElement[0]);
  }

  public FileListElement stat(final String path) throws EccmdException, IOException {
    return toElement(_existing(path));
  }

  /**
   * A file as a list shows it: name, type, rights, owner, group, size and time.
   */
  static FileListElement toElement(final File file) throws IOException {
    final FileListElement element = new FileListElement();
    final PosixFileAttributes attributes = Files.readAttributes(file.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    element.setName(file.getName());
    element.setDirectory(attributes.isDirectory());
    element.setRight((attributes.isDirectory() ? "d" : attributes.isSymbolicLink() ? "l" : "-")
        + java.nio.file.attribute.PosixFilePermissions.toString(attributes.permissions()));
    element.setUser(attributes.owner().getName());
    element.setGroup(attributes.group().getName());
    element.setSize(String.valueOf(attributes.size()));
    element.setTime(attributes.lastModifiedTime().toMillis());
    return element;
  }

  @Override
  public void mkdir(final String directory) throws EccmdException, IOException {
    final File dir = _file(directory);
    if (!dir.mkdir()) {
      throw new EccmdException("Can't create directory: " + directory);
    }
  }

  @Override
  public void rmdir(final String directory) throws EccmdException, IOException {
    final File dir = _existing(directory);
    if (!dir.isDirectory() || !dir.delete()) {
      throw new EccmdException("Can't remove directory: " + directory);
    }
  }

  @Override
  public long size(final String path) throws EccmdException, IOException {
    return _existing(path).length();
  }

  @Override
  public long lastModified(final String path) throws EccmdException, IOException {
    return _existing(path).lastModified();
  }

  /**
   * Sets the rights given as an octal number (e.g. 640).
   */
  @Override
  public void chmod(final int mode, final String path) throws EccmdException, IOException {
    Files.setPosixFilePermissions(_existing(path).toPath(), _permissions(mode));
  }

  private static Set<PosixFilePermission> _permissions(final int mode) {
    final Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
    final PosixFilePermission[] all = PosixFilePermission.values();
    final int bits = Integer.parseInt(String.valueOf(mode), 8);
    for (int i = 0; i < all.length; i++) {
      if ((bits & (0400 >> i)) != 0) {
        set.add(all[i]);
      }
    }
    return set;
  }

  /**
   * A ticket through which the data socket sends the file from the offset.
   */
  @Override
  public ProxySocket getProxySocketInput(final String path, final long offset) throws IOException, EccmdException {
    final File file = _existing(path);
    return _proxySocket(new FileTicket(_login.getName(), path, file, offset, 0, null, FileTicket.INPUT));
  }

  /**
   * A ticket through which the data socket writes the file from the offset: the bytes land in a
   * temporary file (holding the first offset bytes of the file), which is put in place when the
   * ticket closes, on the closing thread, so that the ticket completes with the file in place.
   */
  @Override
  public ProxySocket getProxySocketOutput(final String path, final long offset, final int accessRights) throws IOException, EccmdException {
    final File target = _file(path);
    final File temp = new File(createTemp());
    if (offset > 0) {
      try (OutputStream out = new FileOutputStream(temp)) {
        Files.copy(target.toPath(), out);
      }
      if (temp.length() < offset) {
        throw new EccmdException("Offset " + offset + " past the end of " + path);
      }
      try (RandomAccessFile file = new RandomAccessFile(temp, "rw")) {
        file.setLength(offset);
      }
    }
    if (accessRights > 0) {
      Files.setPosixFilePermissions(temp.toPath(), _permissions(accessRights));
    }
    final FileTicket[] ticket = new FileTicket[1];
    final Closeable putInPlace = () -> {
      try {
        new FileCopyThread(_login, ticket[0], true, 0).configurableRun();
      } catch (EccmdException e) {
        throw new IOException(e.getMessage(), e);
      }
    };
    ticket[0] = new FileTicket(_login.getName(), path, temp, offset, accessRights, putInPlace, FileTicket.OUTPUT);
    return _proxySocket(ticket[0]);
  }

  private static ProxySocket _proxySocket(final FileTicket ticket) {
    final SocketConfig config = new SocketConfig("EciosPlugin");
    final long id = _engine().getTicketRepository().add(ticket).getId();
    return new ProxySocket(id, config.getPublicAddress(), config.getPort(), true);
  }

  private static EccmdEngine _engine() {
    return (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);
  }

  /**
   * A ticket through which the data socket sends a file of the user from the offset, for a
   * transfer module (closed with the ticket); past the maximum duration (ms, none when 0 or less)
   * the ticket ends with an error.
   */
  public long read(final String path, final long offset, final Closeable module, final long maxDuration) throws IOException, EccmdException {
    final FileTicket ticket = new FileTicket(_login.getName(), path, _existing(path), offset, 0, module, FileTicket.INPUT);
    final long id = _proxySocket(ticket).getTicket();
    if (maxDuration > 0) {
      _timer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (!ticket.isCompleted()) {
            ticket.setError("Maximum duration exceeded (" + Format.formatDuration(maxDuration) + ")");
            ticket.close();
          }
        }
      }, maxDuration);
    }
    return id;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean keepInTheCache() {
    return true;
  }

  @Override
  public void release() {
    _log.debug("Files of " + _login.getName() + " released");
  }
}
