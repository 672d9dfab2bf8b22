package torvilix.common.ectrans;

import java.io.IOException;

/**
 * The way of a transfer module to a remote destination: the size of a file there, and sending a
 * file that the data socket serves under a ticket.
 */
public interface ECtransInterface {
  /**
   * The size of the remote file; an IOException when it can't be had (e.g. the file is not there).
   */
  long size(String name) throws ECtransException, IOException;

  /**
   * Sends the bytes of the ticket into the remote file from the offset; size is the whole file's.
   */
  void put(String name, long ticket, long offset, long size) throws ECtransException, IOException;

  void close() throws ECtransException, IOException;
}
