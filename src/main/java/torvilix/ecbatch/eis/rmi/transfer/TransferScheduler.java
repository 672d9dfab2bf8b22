/*
 * Runs database transfers so that each key, made of a user name and a priority band, has one
 * registered UserThread in _userThreads at a time. Each nextStep loads INIT or WAIT transfers,
 * skips ids recorded in the processed cache, starts a thread for any key without one, and queues
 * the other ids in _waitingTransfers under their key. When a UserThread ends, it records its id as
 * processed. Then, while holding the _userThreads lock, it starts the next unprocessed queued id
 * for the same key and hands the key's map slot to it, or removes the key. The thread count, the
 * thread list and a per-user interrupt are exposed as MBean attributes and operations.
 */
package torvilix.ecbatch.eis.rmi.transfer;

import torvilix.common.database.Spool;
import torvilix.common.database.Transfer;
import torvilix.common.ecaccess.MBeanScheduler;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.mbean.MBeanManager;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.SessionCache;
import torvilix.common.technical.ThreadService;
import torvilix.common.text.Format;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;

import java.io.File;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * The TransferScheduler performs the management of the Transfer requests
 */

public final class TransferScheduler extends MBeanScheduler {
    
    private static final Logger _log = LogManager.getLogger(TransferScheduler.class);
    private static final EccmdEngine _eccmd = (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);

    /**
     * Holds "[none]" until the first step has read a transfer; after that it holds the key of the
     * transfer read most recently.
     */
    private String _lastKey = "[none]";
    /**
     * Maps a key from _getKey to the thread that owns it; compound check-then-put steps are done
     * while holding this table's lock.
     */
    private final Hashtable<String, UserThread> _userThreads = new Hashtable<String, UserThread>();
    /**
     * Lists transfer ids per key that wait for the key's thread to finish; nextStep empties it at
     * the start of every step and refills it.
     */
    private final Hashtable<String, Vector<String>> _waitingTransfers = new Hashtable<String, Vector<String>>();
    /**
     * Holds ids of transfers that have finished or failed, per key, for a configured number of
     * minutes, so that they are not started again while their database status still reads INIT,
     * WAIT or RETR.
     */
    private final ProcessedTransfersCache _processedTransfersCache = new ProcessedTransfersCache();
    private final StringComparator _stringComparator = new StringComparator();

    /**
     * Orders ids by String.compareTo for the lookups in the processed cache.
     */
    private static final class StringComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            return s1.compareTo(s2);
        }
    }

    /**
     * Reports every session as connected and does nothing on disconnect.
     */
    private final static class ProcessedTransfersCache extends SessionCache<String, String> {
        public void disconnect(final String session) {
        }

        public boolean isConnected(String session) {
            return true;
        }
    }

    /** 
     * 
     * Construct the TransferScheduler
     * 
     */
    public TransferScheduler(final String name) {
        super(name);
        // The setting is in seconds: the default of 5 gives a delay of 5000 ms.
        setDelay(1000L * Cnf.at("Scheduler", "transferScheduler", 5));
        // The setting is in minutes: the default of 5 gives a timeout of 300000 ms.
        setJammedTimeout(60000L * Cnf.at("Scheduler", "transferSchedulerJammedTimeout", 5));
    }

    public int getUserThreadsCount() {
        return _userThreads.size();
    }

    public String getActivity() {
        return "lastUser=" + _lastKey + ",userPool=" + _userThreads.size();
    }

    public void initialize() {
        TransferManagement.markInterruptedTransfers();
    }

    /**
     * Builds a key consisting to the user name and the spool priority:
     * <code>user(priority in [0-49] or [50-99])</code>
     * @param spool the spool to check
     * @return the corresponding key
     */
    private static String _getKey(final Spool spool) {
        // Priorities below 50, negatives included, fall in the lower band; the rest fall in the
        // upper band. For example, user u1 with priority 70 gives "u1(50-99)".
        final int priority = spool.getPriority();
        return spool.getECUserName() + (priority < 50 ? "(0-49)" : "(50-99)");
    }

    /**
     * Performs one step of the scheduler: the Transfers waiting for a
     * user thread already in use are queued for this user.
     */
    public int nextStep() {

        //Retrieves Transfers with status INIT or WAIT and starts the associated UserThread.
        long start = System.currentTimeMillis();
        final Transfer[] transfers = TransferManagement.getInitOrWaitTransfers(35);
        // Ids queued by the previous step are dropped; those still in INIT or WAIT come back from
        // the database and are queued again below.
        _waitingTransfers.clear();
        String transferId, key;
        // isRunning is checked before each transfer, so a stopping scheduler leaves the loop part
        // way through.
        for (int i = 0; isRunning() && i < transfers.length; i++) {
            try {
                Transfer transfer = transfers[i];
                transferId = String.valueOf(transfer.getId());
                Spool spool = transfer.getSpool();
                // _lastKey keeps the last key seen, which getActivity reports.
                key = _lastKey = _getKey(spool);
                //Create a new thread only if the transfer has not already been processed.
                boolean canConsume = !_processedTransfersCache.exists(key, transferId, _stringComparator);
                if (canConsume) {
                    synchronized (_userThreads) {
                        Vector<String> list = _waitingTransfers.get(key);
                        // A key that already has a thread gets no second one; its transfer is
                        // queued for that thread to start when it finishes.
                        if (!_userThreads.containsKey(key)) {
                            UserThread thread = new UserThread(transfer);
                            String name = spool.getECUserName();
                            thread.setThreadNameAndCookie(null, name, "Transfer-" + transferId, null);
                            thread.execute(true);
                            //keeps the thread in cache
                            _userThreads.put(key, thread);

                            // Removes this id from any queue for the key, such as one built
                            // earlier in this step before the key's thread ended.
                            if (list != null) {
                                list.remove(transferId);
                                if (list.isEmpty()) {
                                    _waitingTransfers.remove(key);
                                }
                            }
                        }
                        else {
                            // The key's queue is created on first use; ids keep the order in which
                            // the database returned them.
                            if (list == null) {
                                _waitingTransfers.put(key, list = new Vector<String>());
                            }
                            list.add(transferId);
                        }
                    }
                }
            }
            catch (Exception e) {
                // A failing transfer is only logged, and the loop goes on with the next one.
                _log.warn(e);
            }
        }

        long duration = System.currentTimeMillis() - start;
        // Logs only steps that took more than one minute.
        if (duration > 60000) {
            _log.debug("Step completed in " + Format.formatDuration(System.currentTimeMillis() - start) +
                    ": " + transfers.length + " Transfer(s) retrieved from DataBase for upload");
        }
        return 2;
    }

    /**
     * Interrupts the UserThread associated to the given user if any.
     * @param userName the user name
     * @return <code>true</code> if a thread has been found and interrupted, otherwise <code>false</code>
     */
    public boolean interrupt(final String userName) {
        boolean interrupted = false;
        synchronized (_userThreads) {
            // The map is keyed by _getKey, i.e. the user name with its priority band, so the
            // user's threads of both bands are looked for by the user name of their spool.
            for (final Enumeration<UserThread> e = _userThreads.elements(); e.hasMoreElements(); ) {
                final UserThread thread = e.nextElement();
                // Matches on the spool's user name, not on the map key, so threads in both
                // priority bands of the user are interrupted.
                if (userName.equals(thread._transfer.getSpool().getECUserName())) {
                    // With |= the result is true if any one of the matching threads was
                    // interrupted.
                    interrupted |= thread.interrupt();
                    _log.info("Transfer " + thread._transferId + " manually interrupted: " + interrupted);
                }
            }
        }
        return interrupted;
    }

    /**
     * Cancels the given transfer
     * @param transfer the transfer to cancel
     * @return <code>true</code> if the Thread has been interrupted, otherwise <code>false</code>
     */
    public boolean cancel(final Transfer transfer) {
        boolean interrupted = false;
        synchronized (_userThreads) {
            UserThread thread;
            for (final Enumeration<UserThread> e = _userThreads.elements(); e.hasMoreElements(); ) {
                thread = e.nextElement();
                // Ends at the first matching thread whose interrupt returns true; a match whose
                // interrupt returns false does not stop the search.
                if (thread._transfer.getId() == transfer.getId()
                        && (interrupted = thread.interrupt())) {
                    _log.info("Transfer " + thread._transferId + " cancelled by user: " + interrupted);
                    break;
                }
            }
            return interrupted;
        }
    }

    /**
     * Gets the list of the thread in use. The method returns a string like:
     * <code>user(0-49)>gateway/transferID(duration/size)</code>
     * @return the string containing the list of the thread in use, potentially empty.
     */
    public String getThreadList() {
        final StringBuilder status = new StringBuilder();
        final long currentTime = System.currentTimeMillis();
        for (final Enumeration<String> keys = _userThreads.keys(); keys.hasMoreElements(); ) {
            // get can return null when a thread removes its key between keys() and this call; such
            // entries are skipped.
            final UserThread thread = _userThreads.get(keys.nextElement());
            if (thread != null) {
                Transfer transfer = thread.getTransfer();
                String source = transfer.getSource();
                // A transfer without a source shows a size of -1.
                long length = source != null ? new File(source).length() : -1;
                // Each line reads key>gateway/id(duration/size), with spaces in the part in
                // brackets turned into underscores and CRLF at the end of the line.
                status.append(_getKey(transfer.getSpool())).append(">")
                        .append((transfer.getGateway() + "/" + transfer.getId()
                                + "(" + Format.formatDuration(currentTime - thread._time)
                                + "/" + Format.formatSize(length)).replace(' ', '_')).append(")\r\n");
            }
        }
        // trim drops the last CRLF; with no threads the result is an empty string.
        return status.toString().trim();
    }

    public MBeanInfo getMBeanInfo() {
        return MBeanManager.addMBeanInfo(super.getMBeanInfo(),
                "The TransferScheduler is used to manage the transfer user threads.",
                new MBeanAttributeInfo[]{
                        new MBeanAttributeInfo("ThreadSize", "int", "ThreadSize: number of user thread(s).", true, false, false),
                        new MBeanAttributeInfo("ThreadList", "java.lang.String", "ThreadList: list of user thread(s).", true, false, false)},
                new MBeanOperationInfo[]{
                        new MBeanOperationInfo(
                                "interrupt",
                                "interrupt(user): kill the user thread.",
                                new MBeanParameterInfo[]{new MBeanParameterInfo("user", String.class.getName(), "the user name")},
                                "void",
                                MBeanOperationInfo.ACTION)});
    }

    public Object invoke(String operationName, Object[] params, String[] signature)
            throws NoSuchMethodException, MBeanException {
        try {
            // Only a call with a one-element signature is handled here; anything else goes to the
            // superclass.
            if ("interrupt".equals(operationName) && signature.length == 1) {
                return interrupt(String.valueOf(params[0]));
            }
        }
        catch (Exception e) {
            _log.warn("Invoking the {} MBean method", operationName, e);
            throw new MBeanException(e);
        }
        return super.invoke(operationName, params, signature);
    }

    public Object getAttribute(final String attributeName) throws AttributeNotFoundException, MBeanException {
        try {
            if ("ThreadSize".equals(attributeName)) {
                // Same count as getUserThreadsCount.
                return _userThreads.size();
            }
            else if ("ThreadList".equals(attributeName)) {
                return getThreadList();
            }
        }
        catch (final Exception e) {
            _log.warn("Getting an MBean attribute", e);
            throw new MBeanException(e);
        }
        return super.getAttribute(attributeName);
    }

    /*  ------------------------------------------------------------------------
     *                                USER THREAD				    
     *  ------------------------------------------------------------------------*/

    private final class UserThread extends ThreadService.ConfigurableRunnable {

        /**
         * Fetched per user when the thread runs; stays null until then.
         */
        private TransferManagement _management = null;
        private final Transfer _transfer;
        /**
         * Set only while perform is running, so interrupt and cancel log messages show it only for
         * a transfer being performed.
         */
        private String _transferId = null;
        private String _key = null;
        /**
         * Creation time, which getThreadList uses to compute how long the thread has run.
         */
        private final long _time = System.currentTimeMillis();

        private UserThread(final Transfer transfer) {
            _transfer = transfer;
        }

        public Transfer getTransfer() {
            return _transfer;
        }

        public void configurableRun() {
            // This local id, unlike _transferId, is always available for the processed cache, even
            // if perform is never reached.
            String transferId = String.valueOf(_transfer.getId());
            Spool spool = _transfer.getSpool();
            String status = spool.getStatus();
            _key = _getKey(spool);

            boolean success = false;
            try {
                _management = _eccmd.getFromRepository(spool.getECUser(), TransferManagement.class);
                //INIT
                if (status.startsWith("INIT")) {
                    _log.debug("init(" + spool.getECUserName() + "): " + _transfer);
                    _management.init(_transfer);
                    // Status is read again so that a transfer which init has moved to WAIT goes on
                    // to perform in the same run.
                    status = spool.getStatus();
                }
                if (status.startsWith("WAIT") || status.startsWith("RETR")) {
                    _log.debug("perform(" + spool.getECUserName() + "): " + _transfer);
                    _transferId = transferId;
                    _management.perform(_transfer);
                }
                // Reached also when the status starts with none of INIT, WAIT or RETR; in that
                // case nothing is done but the run counts as a success.
                success = true;
            }
            catch (final Throwable e) {
                // Any Throwable, errors included, is logged at debug level only and turns into a
                // failed run.
                _log.debug("Running UserThread " + spool.getECUserName()
                        + (_transferId != null ? " (" + _transferId + ")" : ""), e);
            }
            finally {
                //mark this transfer to be still 'processed' in order to avoid to consider it even if 
                //it still has an INIT or RETR status.
                //This is also valid if the transfer has not been completed.
                //TODO: when > 5 Minutes, reset status to WAIT?
                _processedTransfersCache.put(_key, transferId,
                        Cnf.at("Scheduler", "processedTransfersCacheTimeout", 5) * 60000L);
                // Cleared because the transfer is no longer being performed.
                _transferId = null;

                //test for next transfers to process
                synchronized (_userThreads) {
                    // Stays null unless a follow-up thread is started; the finally block below
                    // then frees the key.
                    UserThread thread = null;
                    try {
                        // After a failure no queued id is started; the key is freed, and the next
                        // nextStep queues or starts those transfers again from the database.
                        if (success) {
                            Vector<String> transfers = _waitingTransfers.get(_key);
                            while (transfers != null && !transfers.isEmpty()) {
                                // Ids are taken in queue order; ids that are already in the
                                // processed cache are dropped without being started.
                                transferId = transfers.remove(0);
                                if (transfers.isEmpty()) {
                                    // Drops the empty queue so that the map holds only keys that
                                    // still have waiting ids.
                                    _waitingTransfers.remove(_key);
                                }
                                if (!_processedTransfersCache.exists(_key, transferId, _stringComparator)) {
                                    try {
                                        _log.debug("Processing Transfer " + transferId + " from list (" + _key + ")");
                                        // The transfer is loaded again by id, since only ids are
                                        // queued.
                                        final Transfer transfer = TransferManagement.getTransfer(transferId);
                                        String name = transfer.getSpool().getECUserName();
                                        thread = new UserThread(transfer);
                                        //do not consider the priority here
                                        thread.setThreadNameAndCookie(null, name, "Transfer-" + transferId, null);
                                        thread.setForceCookie(true);
                                        thread.execute();
                                    }
                                    catch (final Exception e) {
                                        // A follow-up that could not start leaves thread null, so
                                        // the key is freed instead of pointing at a thread that
                                        // never ran.
                                        thread = null;
                                        _log.warn(e);
                                    }
                                    // At most one follow-up is started; the ids still queued wait
                                    // until that thread finishes and runs this same code.
                                    break;
                                }
                            }
                        }
                    }
                    finally {
                        // Runs even when the loop throws: the key goes to the follow-up thread, or
                        // is removed so that nextStep can start a new thread for it.
                        if (thread == null) {
                            _userThreads.remove(_key);
                        }
                        else {
                            _userThreads.put(_key, thread);
                        }
                    }
                }
            }
        }
    }

}
