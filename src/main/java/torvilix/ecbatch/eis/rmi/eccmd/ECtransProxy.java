package torvilix.ecbatch.eis.rmi.eccmd;

import torvilix.common.ectrans.ECtransException;
import torvilix.common.ectrans.ECtransInterface;
import torvilix.ecbatch.eis.rmi.client.DataAccess;

import java.io.IOException;

/**
 * A transfer module's way to one destination (remote) of a gateway for a user, through the
 * DataAccess that the server publishes for the gateways. The calls carry no cookie.
 */
public final class ECtransProxy implements ECtransInterface {
  private final DataAccess _access;
  private final String _gateway;
  private final String _user;
  private final String _remote;
  private final String _directory;

  /**
   * @param cookie whether the gateway would be asked with a cookie: the calls carry none
   * @param directory the remote folder of the files (null for the destination's own)
   */
  public ECtransProxy(final EccmdEngine engine, final String gateway, final boolean cookie, final String user, final String remote,
      final String directory) throws IOException {
    _access = engine.getDataAccess();
    _gateway = gateway;
    _user = user;
    _remote = remote;
    _directory = directory;
  }

  private String _path(final String name) {
    return _directory == null ? name : _directory + "/" + name;
  }

  @Override
  public long size(final String name) throws ECtransException, IOException {
    return _access.size(_gateway, null, _user, _remote, _path(name));
  }

  @Override
  public void put(final String name, final long ticket, final long offset, final long size) throws ECtransException, IOException {
    _access.put(_gateway, null, _user, _remote, _path(name), ticket, offset, size);
  }

  @Override
  public void close() {
    // Each call is on its own: nothing stays open.
  }
}
