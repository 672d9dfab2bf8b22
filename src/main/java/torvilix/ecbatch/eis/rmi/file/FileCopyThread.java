package torvilix.ecbatch.eis.rmi.file;

import torvilix.common.database.ECUser;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.ThreadService;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.eccmd.FileTicket;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * To process a file copy.
 * 
 */
final class FileCopyThread extends ThreadService.ConfigurableRunnable {
    private static final Logger _log = LogManager.getLogger(FileCopyThread.class);
    
    // EccmdEngine reference
    private final static EccmdEngine _eccmd =
        (EccmdEngine)StarterServer.getInstance(EccmdEngine.class);
    
    private final long _delay;
    private final boolean _erase;
    private final ECcmdFile _fm;
    private final FileTicket _ticket;
    private final String _source; 
    private final String _target;
    private String _tmp = null;
    private boolean _moved = false;
    
    /**
     * Constructor.
     * @param login the current user
     * @param ticket the file ticket 
     * @param erase true to erase source file
     * @param delay delay to pause before the copy (in ms)
     * @throws EccmdException cannot process the file move
     */
    public FileCopyThread(final ECUser login,
                          final FileTicket ticket,
                          final boolean erase, final long delay) throws EccmdException {
        // The ECcmdFile is resolved here, so a repository failure reaches the caller as
        // EccmdException before any thread runs.
        _fm = _eccmd.getFromRepository(login, ECcmdFile.class);
        _erase = erase;
        // The source is captured as an absolute path string when the thread is built.
        _source = ticket.getFile().getAbsolutePath();
        _target = ticket.getName();
        _delay = delay;
        _ticket = ticket;
    }
    
    /** 
     * Destroy the copy: delete the temporary file, or move it back to the source that erase moved
     * into it, and delete the target once the copy has put it in place.
     */
    public void destroy() {
        // Delete tmp file, or give it back to the source
        try {
            if(_tmp != null && _erase && !new File(_source).exists())
                ECcmdFile.move(new File(_tmp), new File(_source));
            else if(_tmp != null)
                _fm.delete(_tmp, true);
        }
        catch(Exception e) {
            // Only logged, not rethrown, so the target delete below is still attempted.
            _log.error("Can't delete temporary file " + _tmp, e);
        }
        
        // Delete target file
        try {
            if(_target != null && _moved)
                _fm.delete(_target, true);
        }
        catch(Exception e) {
            _log.error("Can't delete target file " + _target, e);
        }
    }
    
    /** Run the copy */
    public void configurableRun() {
        // Sleep
        if(_delay > 0) {
            try {
                // An interrupt only cuts the pause short; the copy still runs afterwards.
                Thread.sleep(_delay);
            }
            catch(InterruptedException e) {} 
        }
        
        // Process copy
        try {
            // create tmp
            _tmp = _fm.createTemp();
            
            // copy source
            _fm.copy(_source, _tmp, _erase);
            
            // rename target
            _fm.move(_tmp, _target);
            _moved = true;
        }
        catch(Exception e) {
            // _tmp is still null in this message if createTemp failed. The data goes to a
            // temporary name first, and only the final move uses the target name.
            String message = "Can't process copy " + _source + "<->" + _tmp + "<->" + _target;
            // The failure is recorded on the ticket so its holder can see the error.
            _ticket.setError(message, e);
            _log.warn(message, e);
            
            // Cleanup keeps the source's data and leaves the target as it was before this copy.
            destroy();
        }
    }
}
