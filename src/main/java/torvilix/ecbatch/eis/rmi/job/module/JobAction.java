/*
 * Submits a file found in a directory as a job. process builds a JobRequest whose script is
 * "ext:parent/name" and whose queue is the parent name. It then hands the request to the
 * JobManagement module that the eccmd engine returns for the login.
 */
package torvilix.ecbatch.eis.rmi.job.module;

import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.ecaccess.StarterServer;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.file.DirectoryAction;
import torvilix.ecbatch.eis.rmi.job.JobManagement;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JobAction implements DirectoryAction {
  private final static Logger _log = LogManager.getLogger(JobAction.class);
  private final static EccmdEngine _eccmd = (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);

  @Override
  public void process(final ECUser login, final String ext, final String parent, final File file) throws DataBaseException, EccmdException, IOException {
    _log.debug("Processing file " + file.getName() + " in " + parent);
    final JobRequest request = new JobRequest();
    // For ext "x", parent "q1" and file "run" this gives "x:q1/run", and the queue is set from the
    // same parent string.
    request.setScript(ext + ":" + parent + "/" + file.getName());
    request.setQueue(parent);
    request.containsDirectives(true);
    request.eraseScript(true);
    request.setManage(false);
    // Exceptions from the repository lookup or the submit propagate to the caller as declared.
    _eccmd.getFromRepository(login, JobManagement.class).submit(request);
  }
}
