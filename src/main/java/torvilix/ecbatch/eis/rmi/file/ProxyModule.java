package torvilix.ecbatch.eis.rmi.file;

import torvilix.common.ecaccess.StarterServer;
import torvilix.common.rmi.SocketConfig;
import torvilix.common.technical.ProxySocket;
import torvilix.common.technical.ThreadService;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Proxy file access.
 * <pre>
 * Proxy Engine allows (e.g. for plug-in) to manage input/output
 * stream for a specfic command.
 * @see ECauthProxy
 * @see ProxySocket
 * 
 */
public abstract class ProxyModule implements ECauthProxy {
    private static final Logger _log = LogManager.getLogger(ProxyModule.class);
    
    // EccmdEngine reference
    private final static EccmdEngine _eccmd = 
        (EccmdEngine)StarterServer.getInstance(EccmdEngine.class);
    
    // Input and output streams
    private InputStream _in = null;
    /**
     * A module handles one transfer at a time: _ticket, _in and _out are single fields that each
     * put() or get() call overwrites.
     */
    private OutputStream _out = null;
    
    // File ticket
    private ECauthTicket _ticket = null;
    
    // Always false, only reported in the logs
    private final boolean _closed = false;
    
    /** Return associated ticket */
    public ECauthTicket getTicket() {
        return _ticket;
    }
    
    /** Wakeup the waiting thread */
    private synchronized void _wakeup() {
        // Wakes one thread waiting on this module, the put() or get() call blocked in wait().
        notify();
    }
    
    /**
     * Set the output stream and wake up the waiting thread.
     */
    @Override
    public void setOutputStream(final OutputStream out) {
        _log.debug("setOutputStream");
        // The stream is stored before _wakeup() so that the woken caller reads it after wait()
        // returns.
        _out = out;
        _wakeup();
    }
    
    /**
     * Set the input stream and wake up the waiting thread.
     */
    @Override
    public void setInputStream(final InputStream in) {
        _log.debug("setInputStream");
        // The stream is stored before _wakeup() so that the woken caller reads it after wait()
        // returns.
        _in = in;
        _wakeup();
    }
    
    /**
     * Store the file defined by these properties through the proxy socket.
     * @param path the file to store locally
     * @param offset the file offset
     * @param accessRights access rights of destination file (8 bits octal number, ex. 600)
     * @param ps the proxy socket
     * @exception Exception cannot process the put
     */
    public abstract void put(final String path,
                             final long offset,
                             final long accessRights,
                             final ProxySocket ps) throws Exception;
    
    /**
     * Store in a module the file defined by these properties.
     * @param path the file to store locally
     * @param offset the file offset
     * @param accessRights access rights of destination file (8 bits octal number, ex. 600)
     * @return the stream to send
     * @exception IOException cannot process the put
     */
    public OutputStream put(final String path, final long offset, final long accessRights)
        throws IOException {
        // Create the ticket
        _out = null;
        _ticket = (ECauthTicket)_eccmd.getTicketRepository().add(
            new ECauthTicket(this, ECauthTicket.OUTPUT)
        );
        
        // Start the thread
        PutThread put = new PutThread(path, offset, accessRights);
        // The ticket is registered before the thread starts, because the worker uses its id to
        // build the ProxySocket.
        put.execute(true);
        
        // Check output stream
        // Wait max 10 minutes
        synchronized(this) {
            try {
                _log.debug("Wait for 10mn");
                // Returns once the stream is set or the worker has ended, or after 600000 ms (10
                // minutes), whichever comes first; the checks below decide the result.
                long end = System.currentTimeMillis() + 10 * 60 * 1000;
                for(long left = 10 * 60 * 1000; _out == null && !_ticket.isCompleted() && left > 0; left = end - System.currentTimeMillis())
                    wait(left);
                _log.debug("Wakeup");
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // Test output stream
        boolean hasError = false;
        // Fails if the ticket holds an error or no stream arrived, which covers the timeout. The
        // assignment keeps hasError for the log line.
        if((hasError = _ticket.hasError()) || _out == null) {
            if(put.isAlive()) {
                _log.warn(
                    "Interrupt PutThread (" + "closed=" + _closed + ",hasError=" + hasError + ")"
                );
                // The worker is still running, so it is interrupted and given up to 5000 ms to end
                // before the caller gets the exception.
                put.interrupt();
                try {
                    _log.debug("Wait for 5s");
                    put.join(5 * 1000);
                    _log.debug("Wakeup");
                }
                catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The exception message is the error recorded on the ticket.
            throw new IOException(_ticket.getError());
        }
        
        // Return the output stream
        return _out;
    }

    /**
     * Get the file defined by these properties through the proxy socket.
     * @param path the file to store locally
     * @param offset the file offset
     * @param ps the proxy socket
     * @exception Exception cannot process the get
     */
    public abstract void get(final String path, final long offset, final ProxySocket ps)
        throws Exception;
    
    /**
     * Get a module the file defined by these properties.
     * @param path the file to store locally
     * @param offset the file offset
     * @return the stream to read
     * @exception IOException cannot get the file
     */
    public InputStream get(final String path, final long offset) throws IOException {
        // Create the ticket
        _in = null;
        _ticket = (ECauthTicket)_eccmd.getTicketRepository().add(
            new ECauthTicket(this, ECauthTicket.INPUT)
        );
        
        // Start the thread
        GetThread get = new GetThread(path, offset);
        // The ticket is registered before the thread starts, because the worker uses its id to
        // build the ProxySocket.
        get.execute(true);
        
        // Check input stream
        // Wait max 10 minutes
        synchronized(this) {
            try {
                _log.debug("Wait for 10mn");
                // Same rule and 10-minute bound as in put().
                long end = System.currentTimeMillis() + 10 * 60 * 1000;
                for(long left = 10 * 60 * 1000; _in == null && !_ticket.isCompleted() && left > 0; left = end - System.currentTimeMillis())
                    wait(left);
                _log.debug("Wakeup");
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // Test input stream
        boolean hasError = false;
        // Same rule as in put(): an error on the ticket or no input stream means failure.
        if((hasError = _ticket.hasError()) || _in == null) {
            if(get.isAlive()) {
                _log.warn(
                    "Interrupt GetThread (" + "closed=" + _closed + ",hasError=" + hasError + ")"
                );
                get.interrupt();
                try {
                    _log.debug("Wait for 5s");
                    get.join(5 * 1000);
                    _log.debug("Wakeup");
                }
                catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            throw new IOException(_ticket.getError());
        }
        
        // Return the input stream
        return _in;
    }
    
    /**
     * Remove these properties.
     * @exception IOException cannot process the delete
     * @exception EccmdException the error message
     */
    public abstract void remove() throws IOException, EccmdException;
    
    /**
     * Thread to store the file.
     * 
     */
    private final class PutThread extends ThreadService.ConfigurableRunnable {
        private final String _path;
        private final long _posn;
        private final long _accessRights;
        
        /** Constructor */
        private PutThread(final String path, final long posn, final long accessRights) {
            _path = path;
            _posn = posn;
            _accessRights = accessRights;
        }
        
        /** Run thread */
        public void configurableRun() {
            try {
                // Socket settings are read from the EciosPlugin configuration on every run.
                SocketConfig socketConfig = new SocketConfig("EciosPlugin");
                // The subclass put() receives a ProxySocket tagged with this ticket's id.
                put(
                    _path,
                    _posn,
                    _accessRights,
                    new ProxySocket(
                        _ticket.getId(), socketConfig.getPublicAddress(), socketConfig.getPort(),
                        true
                    )
                );
            }
            catch(Throwable t) {
                // Throwable is caught so that the finally block always runs and the caller is
                // never left waiting the full 10 minutes because of an error.
                if(_ticket != null) {
                    _ticket.setError("PutThread", t);
                    _log.warn("PutThread: " + _ticket.getError(), t);
                }
                else {
                    _log.warn("PutThread", t);
                }
            }
            finally {
                if(_ticket != null) {
                    // The ticket is completed before _wakeup(), so the woken caller already sees
                    // the final status.
                    _ticket.completed();
                }
                
                // get back to methods
                _wakeup();
            }
        }
    }
    
    /**
     * Thread to get the file.
     * 
     */
    private final class GetThread extends ThreadService.ConfigurableRunnable {
        private final String _path;
        private final long _posn;
        
        /** Constructor */
        private GetThread(final String path, final long posn) {
            _path = path;
            _posn = posn;
        }
        
        /** Run thread */
        public void configurableRun() {
            // Same structure as PutThread.configurableRun(), without access rights.
            try {
                SocketConfig socketConfig = new SocketConfig("EciosPlugin");
                get(
                    _path,
                    _posn,
                    new ProxySocket(
                        _ticket.getId(), socketConfig.getPublicAddress(), socketConfig.getPort(),
                        true
                    )
                );
            }
            catch(Throwable t) {
                // Throwable is caught so that the finally block always completes the ticket and
                // wakes the caller.
                if(_ticket != null) {
                    _ticket.setError("GetThread", t);
                    _log.warn("GetThread: " + _ticket.getError(), t);
                }
                else {
                    _log.warn("GetThread", t);
                }
            }
            finally {
                if(_ticket != null) {
                    // The ticket is completed before _wakeup(), so the woken caller already sees
                    // the final status.
                    _ticket.completed();
                }
                
                // get back to methods
                _wakeup();
            }
        }
    }
}
