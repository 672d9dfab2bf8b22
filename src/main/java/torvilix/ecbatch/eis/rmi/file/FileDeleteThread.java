package torvilix.ecbatch.eis.rmi.file;

import torvilix.common.database.ECUser;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.ThreadService;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * To process a file delete.
 * 
 */
final class FileDeleteThread extends ThreadService.ConfigurableRunnable {
    private static final Logger _log = LogManager.getLogger(FileDeleteThread.class);
    
    // EccmdEngine reference
    private final static EccmdEngine _eccmd =
        (EccmdEngine)StarterServer.getInstance(EccmdEngine.class);
    
    private final boolean _force;
    private final ECUser _login;
    private final String _source; 
    
    /**
     * Constructor.
     * @param login the current user
     * @param source the file to delete
     * @param force true to force deletion
     */
    public FileDeleteThread(final ECUser login, final String source, final boolean force) {
        _login = login;
        _source = source;
        _force = force;
    }
    
    /** Run the delete */
    public void configurableRun() {
        try {
            // The ECcmdFile is looked up when the thread runs, so a lookup failure is caught and
            // logged below like a delete failure.
            _eccmd.getFromRepository(_login, ECcmdFile.class).delete(_source, _force);
        }
        catch(Exception e) {
            // Failures are only logged; nothing reports them back to whoever queued the delete.
            _log.error("Can't delete " + _source + " for " + _login, e);
        }
    }
}
