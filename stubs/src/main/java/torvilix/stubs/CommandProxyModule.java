/*
 * Example plug-in of the file plug-in base ProxyModule (nothing in the project extends it): runs a
 * command on the other end of its ProxySocket. A get sends what the command prints; a put gives
 * the command what is written, as its input. The command gets the path and the offset as its last
 * two arguments.
 */
package torvilix.stubs;

import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.eccmd.FileTicket;
import torvilix.ecbatch.eis.rmi.file.ProxyModule;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class CommandProxyModule extends ProxyModule {
  private final String[] _command;

  public CommandProxyModule(final String... command) {
    _command = command;
  }

  private Process _start(final String path, final long offset) throws Exception {
    final List<String> command = new ArrayList<>(List.of(_command));
    command.add(path);
    command.add(String.valueOf(offset));
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  @Override
  public void get(final String path, final long offset, final ProxySocket ps) throws Exception {
    final Process process = _start(path, offset);
    try (Socket socket = ps.getSocket(); InputStream in = process.getInputStream()) {
      in.transferTo(socket.getOutputStream());
      // The get ends when the reader closes its end, so it does not end before the reader has it
      socket.shutdownOutput();
      socket.getInputStream().read();
    }
    process.waitFor();
  }

  @Override
  public void put(final String path, final long offset, final long accessRights, final ProxySocket ps) throws Exception {
    final Process process = _start(path, offset);
    try (Socket socket = ps.getSocket(); OutputStream out = process.getOutputStream()) {
      socket.getInputStream().transferTo(out);
    }
    process.waitFor();
  }

  @Override
  public void remove() {
    // Nothing is kept.
  }

  @Override
  public FileTicket getFileTicket() {
    return null;
  }
}
