/*
 * Runs a local ectrans put of a user's file to a gateway through an ECtransProxy, and tracks its
 * progress so other threads can poll, describe or stop it. perform runs on the transfer thread. It
 * records the thread, the start time and the user, then asks the proxy for the target size to pick
 * a resume offset. It then gets a file ticket from the user's ECcmdFile read and calls put with
 * that ticket. _transferStep moves from initialising to waiting and, in finally, to completed.
 * check, getStatus and cancel read the fields perform writes: check throws when a timeout elapses
 * or the ticket carries an error, and cancel removes the ticket and interrupts the recorded
 * thread.
 */
package torvilix.ecbatch.eis.rmi.transfer.module;

import torvilix.common.database.ECUser;
import torvilix.common.ecaccess.AbstractTicket;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.ectrans.ECtransException;
import torvilix.common.ectrans.ECtransInterface;
import torvilix.common.text.Format;
import torvilix.common.text.Util;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.TransferRequest;
import torvilix.ecbatch.eis.rmi.eccmd.ECtransProxy;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.eccmd.FileTicket;
import torvilix.ecbatch.eis.rmi.file.ECcmdFile;
import torvilix.ecbatch.eis.rmi.transfer.TransferInterface;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ECtrans module for EISS.
 */
public final class ECtrans extends TransferInterface implements Closeable {

    /**
     * Log system.
     */
    private static final Logger _log = LogManager.getLogger(ECtrans.class);

    /**
     * ECaccess server instance.
     */
    private static final EccmdEngine _eccmd = (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);

    /**
     * Intialisation timeout.
     */
    private static final long _INITIALISATION_TIMEOUT = 300000;

    /**
     * Close timeout.
     */
    private static final long _CLOSE_TIMEOUT = 300000;

    /**
     * Status : not started.
     */
    private static final int _STEP_NOT_STARTED = 0;
    
    /**
     * Status : initialising.
     */
    private static final int _STEP_INITIALISING = 1;
    
    /**
     * Status : waiting.
     */
    private static final int _STEP_WAITING = 2;
    
    /**
     * Status : completed.
     */
    private static final int _STEP_COMPLETED = 3;
    
    /**
     * Current active thread.
     */
    private Thread _currentThread = null;
    
    /**
     * Last transfer.
     */
    private TransferRequest _lastTransfer = null;
    
    /**
     * Source file.
     */
    private File _sFile = null;
    
    /**
     * FileTicket.
     */
    private long _ticket = -1;
    
    /**
     * Current transfer step.
     */
    private int _transferStep = _STEP_NOT_STARTED;
    
    /**
     * Start time.
     */
    private long _startTime = 0;
    
    /**
     * Not ticket time.
     */
    private long _noTicketTime = 0;
    
    /**
     * User.
     */
    private String _user = null;
    
    /**
     * This module is a 'local' module.
     */
    public boolean isInChargeOf(String gateway) {
        // Only gateways without a colon are handled by this module; a null gateway throws here.
        return (gateway.indexOf(":") == -1);
    }
    
    /**
     * Close module.
     */
    public void close() {
    }
    
    /**
     * Cancel current transfer.
     */
    public boolean cancel(String message) {
        // A ticket is removed whenever perform got one, even after the transfer completed; a null
        // message removes it without setting an error.
        if (_ticket != -1) {
            /* Remove the ticket. */
            FileTicket ticket = (FileTicket) _eccmd.getTicketRepository().remove(_ticket);
            /* Update ticket with given message. */
            if (ticket != null && message != null) {
                ticket.setError(message);
            }
        }
        // The ticket is logged as -1 when perform never reached ticket creation.
        _log.info("Remove ectrans module for " + _user + " (ticket:" + _ticket + ")");
        /* Current status. */
        boolean done = false;
        /* Transfer 'hang' on put. */
        if (_transferStep != _STEP_COMPLETED) {
            // The thread is copied to a local so the null check and the interrupt act on the same
            // reference.
            Thread thread = _currentThread;
            if (thread != null) {
                try {
                    _log.warn("Stopping transfer for " + _user + " (ticket:" + _ticket + ")");
                    thread.interrupt();
                    // done only reports that the interrupt was issued, not that the put has
                    // actually stopped.
                    done = true;
                }
                catch (Throwable t) {
                    _log.warn("stop", t);
                }
                _log.warn("Closed transfer for " + _user + " (ticket:" + _ticket + "): " + done);
            }
        }
        // Returns false when the step is completed, when no thread was recorded, or when the
        // interrupt threw.
        return done;
    }

    /**
     * Check current state. If any fatal error, throw exception.
     */
    public void check() throws Exception {
        FileTicket ticket = null;
        long time = 0;
        // Only the waiting and initialising steps are checked; a transfer that is not started or
        // already completed never throws here.
        switch (_transferStep) {
        case _STEP_WAITING:
            ticket = _eccmd.getTicketRepository().get(_ticket, FileTicket.class);
            // A missing ticket gets a grace period: the first miss stamps _noTicketTime, and a
            // later miss throws once 300000 ms (5 minutes) have passed, e.g. first miss at t and a
            // call at t+300000 throws.
            if (ticket == null) {
                if (_noTicketTime == 0) {
                    _noTicketTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - _noTicketTime >= _CLOSE_TIMEOUT) {
                    throw new EccmdException("Close timeout");
                }
                return;
            }
            // The stamp is reset once the ticket is found again, so a later disappearance starts a
            // fresh 5-minute period.
            _noTicketTime = 0;
            /* If ticket closed, check close timeout. */
            if (ticket.isClosed()) {
                time = ticket.getCloseTime();
                // A close time of -1 means it is unset; returning here also skips the completion
                // and error checks for this call.
                if (time == -1) {
                    _log.warn("Close time is not set for Ticket: " + _ticket);
                    return;
                }
                time = System.currentTimeMillis() - time;
                // The comparison is strict here, unlike the >= used for a missing ticket, so
                // exactly 300000 ms after closing does not yet throw.
                if (time > _CLOSE_TIMEOUT) {
                    throw new EccmdException("Close timeout");
                }
            }
            /* If ticket completed, check time since completion. */
            if (ticket.isCompleted()) {
                // A completed ticket gets the same 5-minute limit, counted from its completion
                // time.
                time = ticket.getCompletionTime();
                if (time == -1) {
                    _log.warn("Completion time is not set for Ticket: " + _ticket);
                    return;
                }
                time = System.currentTimeMillis() - time;
                if (time > _CLOSE_TIMEOUT) {
                    throw new EccmdException("Close timeout");
                }
            }
            /* If ticket has error. */
            if (ticket.hasError()) {
                // The ticket's own error text becomes the exception message that is reported to
                // the poller.
                throw new EccmdException(ticket.getError());
            }
            break;
        case _STEP_INITIALISING:
            // _startTime > 0 excludes the state before perform runs; this branch throws
            // ECtransException rather than EccmdException.
            if (_startTime > 0 && System.currentTimeMillis() - _startTime >= _INITIALISATION_TIMEOUT) {
                throw new ECtransException("Initialisation timeout");
            }
            break;
        case _STEP_COMPLETED:
        case _STEP_NOT_STARTED:        
        default:
            break;
        }
    }
    
    /**
     * Get transfer status.
     */
    public String getStatus() {
        // _sFile is set only after the proxy is built, so "[initializing]" is shown until then.
        if (_sFile == null || _startTime <= 0) {
            return "[initializing]";
        }
        // Gives e.g. "user>gateway(duration/size)"; the size is read from the source file on disk
        // at each call.
        return _user + ">" + _lastTransfer.getGateway() + "(" + Format.formatDuration(System.currentTimeMillis() - _startTime)
                + "/" + Format.formatSize(_sFile.length()) + ")";
    }

    /**
     * Perform ectrans transfer whether to get or put a file.
     * @param transfer TransferRequest that contains remote cwd and file and local file.
     * @param user ECUser
     * @see torvilix.common.ectrans.ECtransInterface
     */
    public void perform(TransferRequest transfer, ECUser user) throws EccmdException, IOException {
        boolean success = false;
        // These fields are set before the proxy is built, so the initialisation timeout in check
        // and the interrupt in cancel already apply if construction blocks.
        _startTime = System.currentTimeMillis();
        _transferStep = _STEP_INITIALISING;
        _user = user.getName();
        _lastTransfer = transfer;
        _currentThread = Thread.currentThread();

        String gateway = transfer.getGateway();
        // The target path is split: its parent directory goes to the proxy, and its bare name is
        // used for size and put.
        File file = new File(transfer.getTarget());
        ECtransInterface proxy = null;
        
        _log.debug("Starting transfer task on " + gateway + " for " + _user + " (" + transfer.getSource() + ")");
        
        /* Open connection. */
        try {
            proxy = new ECtransProxy(_eccmd,
                                     gateway,
                                     false,
                                     user.getName(),
                                     transfer.getRemote(),
                                     file.getParent());
            /* Get transfer mode. */
            int ifExist = transfer.getIfTargetExist();
            
            /* Get file size (source). */
            _sFile = new File(transfer.getSource() == null ? transfer.getOriginal() : transfer.getSource());
            /* Get file size (target). */
            long skip = 0;
            try {
                // In overwrite mode the remote size is not queried and skip stays 0; otherwise
                // skip is the existing target size and is used as the start offset.
                skip = (TransferRequest.isOverwrite(ifExist) ? 0 : proxy.size(file.getName()));
            }
            catch (IOException e) {
                /* Connection timeout. Immediate return. */
                String thrown = e.getMessage();
                // A timeout aborts perform with the original IOException; any other size failure
                // is logged and treated as an absent target (skip 0), which only resume and append
                // reject.
                if (thrown != null && thrown.indexOf("Connection timed out") != -1) {
                    throw e;
                }
                String toDisplay = "Can't get size of " + transfer.getTarget() + "@" + gateway + " for " + transfer.getRemote();
                if (thrown != null) {
                    _log.warn(toDisplay + " (" + thrown + ")");
                }
                else {
                    _log.warn(toDisplay, e);
                }
                if (TransferRequest.isResume(ifExist) || TransferRequest.isAppend(ifExist)) {
                    throw new EccmdException("Can't append/resume (file not found)");
                }
            }
            catch (ECtransException e) {
                // The proxy's ECtransException is converted to EccmdException with the same
                // message.
                throw new EccmdException(e.getMessage());
            }
            
            /* If no overwrite is requested and target file exist, throw exception. */
            if (skip > 0 && TransferRequest.isReject(ifExist)) {
                throw new EccmdException("Target file already exist");
            }
            /* If resume and skip > source size, throw exception. */
            if (TransferRequest.isResume(ifExist) && skip >= _sFile.length()) {
                throw new EccmdException("File already complete");
            }
            /* Get ticket. */
            _ticket = _eccmd.getFromRepository(user, ECcmdFile.class).read(_sFile.getAbsolutePath(),
                                                                            (TransferRequest.isAppend(ifExist) ? 0 : skip),
                                                                            this,
                                                                            transfer.getMaximumDuration());
            // From here check polls the ticket. The ticket above reads from offset 0 in append
            // mode and from skip otherwise, while put below still receives skip.
            _transferStep = _STEP_WAITING;
            
            /* Put file. */
            try {
                _log.debug("Starting put for " + transfer.getSource()
                                           + " to " + file.getName()
                                                   + " (ticket: " + _ticket + ", size: " + Format.formatSize(_sFile.length()) + ")");
                // put blocks until the transfer ends, and success is set only when it returns
                // normally.
                proxy.put(file.getName(), _ticket, skip, _sFile.length());
                success = true;
            }
            catch (ECtransException e) {
                throw new EccmdException(e.getMessage());
            }
        }
        catch (RemoteException e) {
            // These four causes count as a lost connection; any other RemoteException is rethrown
            // unchanged below.
            if (e.getCause() instanceof NoSuchObjectException 
                    || e.getCause() instanceof ConnectException 
                    || e.getCause() instanceof ConnectIOException
                    || e.getCause() instanceof UnmarshalException) {
                /* Connection lost. Translate to EccmdException. */
                _log.warn("Transfer on " + gateway + " for " + _user + " (" + transfer.getRemote() + ")", e);
                Throwable t = e.getCause();
                // Walks down to the deepest cause, whose message is usually the most specific.
                while (t != null && t.getCause() != null) {
                    t = t.getCause();
                }
                String message = (t != null ? t.getMessage() : e.getMessage()); 
                // For example, a root message "Connection refused" gives "Connection
                // closed/transfer aborted (Connection refused)".
                throw new EccmdException("Connection closed/transfer aborted" + (Util.isNotEmpty(message) ? " (" + message + ")" : ""));
            }
            throw e;
        }
        finally {
            // The step is set to completed on every exit path, so check stops timing and cancel no
            // longer interrupts.
            _transferStep = _STEP_COMPLETED;
            /* If error detected, throw exception. */
            try {
                // Even after put returned, an error recorded on the ticket is raised here; it is
                // only checked on success, so it never hides an earlier exception.
                if (success && _ticket != -1) {
                    AbstractTicket tick = _eccmd.getTicketRepository().get(_ticket);
                    if (tick != null && tick.hasError()) {
                        throw new EccmdException(tick.getError());
                    }
                }
            }
            finally {
                /* Close connection. */
                if (proxy != null) {
                    try {
                        // Close failures are ignored so they cannot replace the transfer's own
                        // result or exception.
                        proxy.close();
                    }
                    catch (Throwable t) {
                    }
                }
            }
            // This log is skipped when an exception leaves the finally block, including the
            // ticket-error one.
            _log.debug("Transfer task on " + gateway + " for " + _user + " (" + transfer.getSource() + ") " + (success ? "completed" : "failed"));
        }
    }
}
