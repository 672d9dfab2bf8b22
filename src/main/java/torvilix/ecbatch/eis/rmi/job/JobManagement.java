/*
 * Manages a user's batch jobs from start to finish. It creates or resubmits jobs with their spool
 * records, passes them to a queue's pluggable job interface, polls their status, builds per-step
 * and combined output and error files, and renews, backs up, purges and deletes jobs. Static
 * methods serve scheduled maintenance and read the database directly, while instance methods act
 * for the single user held in _login and use that user's file manager. Static state is shared by
 * all instances: _jobStats keeps a timestamp per job id, _jobMutex hands out a lock per job for
 * output building, and _renewMutex keeps renewal and backup-file removal in delete apart. A new
 * job moves from SUBMIT to INIT or RETR in submit(JobRequest), then to WAIT in the static submit,
 * and stat feeds status updates to the job listener afterwards.
 */
package torvilix.ecbatch.eis.rmi.job;

import torvilix.common.database.DataBase;
import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECcmdBase;
import torvilix.common.database.Job;
import torvilix.common.database.JobModule;
import torvilix.common.database.JobQueue;
import torvilix.common.database.JobStep;
import torvilix.common.database.Notification;
import torvilix.common.database.Reception;
import torvilix.common.database.Spool;
import torvilix.common.database.Subscription;
import torvilix.common.database.Transfer;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.starter.StarterLoader;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.Mutex;
import torvilix.common.technical.Synchronized;
import torvilix.common.text.Format;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.client.JobResult;
import torvilix.ecbatch.eis.rmi.client.QueueListElement;
import torvilix.ecbatch.eis.rmi.client.QueueResult;
import torvilix.ecbatch.eis.rmi.client.TransferRequest;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.file.ECcmdFile;
import torvilix.ecbatch.eis.rmi.transfer.TransferManagement;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gestion des jobs de Batch Ecaccess.
 */
public final class JobManagement {
    private static final Logger _log = LogManager.getLogger(JobManagement.class);
    /**
     * The engine comes from the StarterServer singleton; the database and the job statistics
     * thread below are both taken from it.
     */
    private static final EccmdEngine _eccmd = (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);
    private static final ECcmdBase _dataBase = _eccmd.getECcmdBase();
    /**
     * Read from the JobManagement/jobMaximumDuration setting, with a default of 12 hours: 12 *
     * 3600 * 1000 = 43,200,000 ms.
     */
    public static final long JOB_MAXIMUM_DURATION = Cnf.durationAt("JobManagement", "jobMaximumDuration", 12L * 3600L * 1000L);

    /**
     * Gives one Mutex per job id; buildOutputFiles locks it so that two builds of the same job's
     * files do not overlap.
     */
    private static final Synchronized _jobMutex = new Synchronized();
    /**
     * Shared lock: renewJobsToRenew holds it while it duplicates jobs, and delete(Job) holds it
     * while it removes backup files, so the two never run at the same time.
     */
    private static final Object _renewMutex = new Object();
    /**
     * May be null when the engine has no statistics thread; _getQueueResult checks for that before
     * it reads counts.
     */
    private static final JobStatsThread _stats = _eccmd.getJobStats();
    // Calcul du temps depuis la dernière remontée
    private static final Hashtable<Integer, Timestamp> _jobStats = new Hashtable<Integer, Timestamp>();

    /**
     * Acting user; every ownership check compares a spool's user name with this user's name.
     */
    private final ECUser _login;
    /**
     * This user's file manager, used to create temp files, copy scripts, convert line endings and
     * delete spool files.
     */
    private final ECcmdFile _fm;

    /**
     * Looks up the user's ECcmdFile in the engine repository, so building the object can already
     * fail with EccmdException.
     */
    public JobManagement(ECUser login) throws EccmdException {
        _login = login;
        _fm = _eccmd.getFromRepository(_login, ECcmdFile.class);
    }

    /**
     * Logs only when an entry really was removed, so the size shown in the log matches the change.
     */
    static void removeJobStats(Job job) {
        if (_jobStats.remove(job.getId()) != null) {
            _log.debug("JobStats size: " + _jobStats.size() + " (-1)");
        }
    }

    static int getJobsCountInState(String queueName, String status) {
        return _dataBase.getJobsCountInState(queueName, status);
    }

    /**
     * Copies the queue's descriptive fields. It then asks the statistics thread for the counts in
     * the five states INIT, WAIT, EXEC, DONE and STOP. Without that thread the counts stay at the
     * QueueResult defaults and only a warning is logged.
     */
    private static QueueResult _getQueueResult(JobQueue queue) {
        QueueResult result = new QueueResult();
        String queueName = queue.getName();

        result.setName(queueName);
        result.setHost(queue.getHost());
        result.setComment(queue.getComment());
        result.setActive(queue.getActive());
        result.setSystem(queue.getJobModuleName());
        if (_stats != null) {
            result.setInInit(_stats.getCount(queueName, "INIT"));
            result.setInWait(_stats.getCount(queueName, "WAIT"));
            result.setInExec(_stats.getCount(queueName, "EXEC"));
            result.setInDone(_stats.getCount(queueName, "DONE"));
            result.setInStop(_stats.getCount(queueName, "STOP"));
        } else {
            _log.warn("JobStats is not initialized");
        }
        return result;
    }

    /**
     * Returns a File only when the path is non-null and exists on disk; callers turn null into a
     * size of -1.
     */
    private static File _getJobFile(String name) {
        if (name != null) {
            File file = new File(name);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Status text is built in this order: INIT becomes STDBY when stdby is set, then "/CLEARED" is
     * added if cleared, otherwise "/DELETED" if the spool is deleted. For example, INIT with both
     * flags set gives "STDBY/CLEARED".
     */
    private static JobResult _toJobResult(Job job, boolean cleared, boolean stdby) throws ParseException {
        File iFile = _getJobFile(job.getInput());
        File oFile = _getJobFile(job.getOutput());
        File eFile = _getJobFile(job.getError());
        JobResult result = new JobResult();
        Spool spool = job.getSpool();
        JobQueue queue = job.getJobQueue();
        String status = spool.getStatus();
        boolean isInit = "INIT".equals(status);

        if (isInit && stdby) {
            status = "STDBY";
        }
        result.setJobId(String.valueOf(job.getId()));
        result.setName(job.getName());
        result.setQueue(queue.getName());
        result.setHost(queue.getHost());
        result.setDateTime(DataBase.getTime(spool.getStartDate(), spool.getStartTime()));
        if (spool.getExpiryDate() != null && spool.getExpiryTime() != null) {
            result.setExpiryDateTime(DataBase.getTime(spool.getExpiryDate(), spool.getExpiryTime()));
        }
        result.setStatus(status + (cleared ? "/CLEARED" : spool.getDeleted() ? "/DELETED" : ""));
        result.setInput(job.getInput());
        result.setOutput(job.getOutput());
        result.setError(job.getError());
        result.setOSize(oFile != null ? oFile.length() : -1);
        result.setESize(eFile != null ? eFile.length() : -1);
        result.setISize(iFile != null ? iFile.length() : -1);
        result.setSystem(queue.getJobModuleName());
        result.setRealId(job.getRealId());
        result.setComment(spool.getComment());
        // The current attempt is counted except while the job is still INIT: retryDone 2 in WAIT
        // gives 3, and retryDone 2 in INIT gives 2.
        result.setTryDone(spool.getRetryDone() + (isInit ? 0 : 1));
        int retryCount = spool.getRetryCount();
        // A negative or zero retry count is treated as 0 before one is added for the first
        // attempt, so -1 gives 1 and 4 gives 5.
        result.setTryCount((retryCount <= 0 ? 0 : retryCount) + 1);

        return result;
    }

    /**
     * Fills in a step's part of the job output or error file, named job path + "_" + step real id,
     * for example "x.o42_0". Nothing is written if the step has no file of that kind or the part
     * already exists, which keeps content already brought in by the interface. Otherwise the part
     * gets a short redirect note, or is left empty when the step file is inside the user's
     * directory.
     */
    private void _createStepFile(JobStep step, boolean isOutputFile) throws EccmdException, IOException {
        Job job = step.getJob();
        String jobFile = isOutputFile ? job.getOutput() : job.getError();
        String stepFile = isOutputFile ? step.getOutput() : step.getError();
        File resultFile = new File(jobFile + "_" + step.getRealId());
        String type = isOutputFile ? "output" : "error";
        boolean notToBeCreated = stepFile == null || resultFile.exists();

        _log.debug("File " + resultFile + " (" + type + ")"
                + (notToBeCreated ? " NOT " : " ")
                + "to be created ("
                + (stepFile == null) + ","
                + resultFile.exists() + ")");
        if (notToBeCreated) {
            return;
        }

        // The content goes to a temp file first and is moved into place afterwards, so the final
        // name only appears once it is fully written.
        File tmp = new File(_fm.createTemp());
        FileOutputStream fos = new FileOutputStream(tmp);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

        // Try-with-resources on the existing writer closes it, and with it the FileOutputStream,
        // before the move.
        try (bw) {
            // An error part of a job that sends errors to output only gets the redirect note. It
            // is checked before stepFile is used, because the other branch reads that path.
            if (!isOutputFile && job.getErrToOut()) {
                bw.write("## Step error redirected to step output\n");
            } else if (!stepFile.startsWith(ECcmdFile.getUserDir(job.getSpool().getECUser()))) {
                bw.write("## Step " + type + " redirected (using a " + job.getJobQueue().getJobModuleName() + " directive)\n");
                bw.write("## to " + stepFile + ".\n");
            }
        }
        _log.debug("File " + resultFile + " (" + type + ") created");
        ECcmdFile.move(tmp, resultFile);
    }

    /**
     * Joins the parts jobFile_0 .. jobFile_{stepsCount-1}, each under a banner and followed by a
     * blank line, into a temp file, then moves it over the job file. For stepsCount 2 and output
     * "x.o42" it reads x.o42_0 and x.o42_1; missing parts are skipped.
     */
    private void _createOutputFile(Job job, int stepsCount, boolean output, boolean intermediary) throws EccmdException, IOException {
        String jobFile = output ? job.getOutput() : job.getError();
        String type = output ? "output" : "error";
        File tmp = new File(_fm.createTemp());
        FileOutputStream fos = new FileOutputStream(tmp);

        for (int i = 0; i < stepsCount; i++) {
            File stepFile = new File(jobFile + "_" + i);

            if (stepFile.exists()) {
                RandomAccessFile raf = new RandomAccessFile(stepFile, "r");

                fos.write("############################################\n".getBytes());
                fos.write(("## Standard " + type + " for step: " + i + "\n").getBytes());
                fos.write("############################################\n\n".getBytes());

                int count;
                byte buf[] = new byte[10 * 1024];

                // Copies in 10 KB chunks until read returns -1 at end of file.
                while ((count = raf.read(buf, 0, buf.length)) >= 0) {
                    fos.write(buf, 0, count);
                }
                raf.close();
                // Parts are kept for intermediary builds so they can be joined again later, and
                // removed once the build is final.
                if (!intermediary && stepFile.exists() && !stepFile.delete()) {
                    _log.warn("Couldn't delete file: " + stepFile.getAbsolutePath());
                }
                fos.write("\n".getBytes());    // Saut de ligne entre les steps
            }
        }
        fos.close();
        ECcmdFile.move(tmp, new File(jobFile));
    }

    /**
     * Spools a transfer of one job file only when a gateway (the request's, or the
     * Server/defaultGateway setting), a remote and a target are all present; otherwise it does
     * nothing.
     */
    private void _transfer(JobRequest request, String source, String target, boolean keepInSpool) throws DataBaseException, EccmdException, IOException {
        String gateway = request.getTransferGateway();
        String remote = request.getTransferRemote();

        if (gateway == null) {
            gateway = Cnf.at("Server", "defaultGateway");
        }
        if (gateway != null && remote != null && target != null) {
            TransferRequest transfer = new TransferRequest();

            transfer.setIfTargetExist(TransferRequest.OVERWRITE);
            // An empty target, or "true" in any case, means the default name "job." + source:
            // source "o42" gives "job.o42".
            transfer.setTarget(target.length() == 0 ||
                    "true".equals(target.toLowerCase()) ? ("job." + source) : target);
            transfer.setSource("job:" + source);
            transfer.setDeleteOriginal(false);
            transfer.setKeepInSpool(keepInSpool);
            transfer.setGateway(gateway);
            transfer.setRemote(remote);
            transfer.setUserMail(request.getUserMailAdress());
            transfer.setMailOnEnd(request.sendMailWhenEndsExecution());
            transfer.setMailOnStart(request.sendMailWhenBeginsExecution());
            transfer.setMailOnError(request.sendMailWhenFailsExecution());
            _eccmd.getFromRepository(_login, TransferManagement.class).spool(transfer);
        }
    }

    /**
     * Rejects an inactive queue and returns the queue unchanged so the call can be chained.
     */
    private static JobQueue _checkJobQueue(JobQueue queue) throws EccmdException {
        if (!queue.getActive()) {
            throw new EccmdException("ECaccess queue not active: " + queue.getName());
        }
        return queue;
    }

    public static Job getJob(String jobId) throws DataBaseException {
        return _dataBase.getJob(jobId);
    }

    /**
     * For a job in EXEC with updateOutputFiles set, builds intermediary output files for the job's
     * own owner, not the caller, and throws if the build reports failure.
     */
    public static Job getJob(String jobId, boolean updateOutputFiles)
            throws IOException, EccmdException, DataBaseException {
        Job job = getJob(jobId);

        if (updateOutputFiles && "EXEC".equals(
                job.getSpool().getStatus())) {
            if (!(new JobManagement(job.getSpool().getECUser())).buildOutputFiles(job, true)) {
                throw new EccmdException("Could not build output file for job " + jobId);
            }
        }
        return job;
    }

    public static Spool getSpool(int spoolId) throws DataBaseException {
        return _dataBase.getSpool(spoolId);
    }

    public static JobQueue getJobQueue(String name) throws DataBaseException {
        return _dataBase.getJobQueue(name);
    }

    /**
     * Reads only the first line of the input. If it starts with "#!/", it returns the text after
     * "#!" trimmed, so "#!/bin/ksh -x" gives "/bin/ksh -x". Any other first line, or an empty
     * file, gives null.
     */
    public static String getShell(Job job) throws IOException {
        File input = new File(job.getInput());
        FileInputStream fis = new FileInputStream(input);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String shell = null;

        try {
            String line;

            while ((line = br.readLine()) != null) {
                if (line.startsWith("#!/")) {
                    shell = line.substring(2).trim();
                }
                break;
            }
        } finally {
            br.close();
        }
        return shell;
    }

    public static JobStep getJobStep(String stepId) throws DataBaseException {
        return _dataBase.getJobStep(stepId);
    }

    public static Job getJob(JobInterface jobInterface, String realId) throws DataBaseException, EccmdException {
        return _dataBase.getJob(jobInterface, realId);
    }

    public static JobStep getJobStep(Job job, int step) throws DataBaseException, EccmdException {
        return _dataBase.getJobStep(job, step);
    }

    protected static Job[] getActiveJobs() {
        return _dataBase.getActiveJobs();
    }

    /**
     * Each job due for renewal is duplicated for its owner and its subscriptions are flagged as
     * renewed. id is cleared only after both steps succeed. If marking the subscriptions fails,
     * the finally block deletes the new copy, so a failed renewal leaves no duplicate behind. A
     * failure on one job is logged and the loop moves on.
     */
    public static void renewJobsToRenew() {
        synchronized (_renewMutex) {
            String[] ids = _dataBase.getJobsToRenew();

            for (String jobId : ids) {
                JobManagement management = null;
                String id = null;
                Job job = null;

                try {
                    job = getJob(jobId);
                    management = new JobManagement(job.getSpool().getECUser());
                    id = management.duplicate(job);
                    Subscription[] subscriptions = _dataBase.getSubscriptions(job);

                    for (Subscription subscription : subscriptions) {
                        subscription.setRenewed(true);
                        _dataBase.update(subscription);
                    }
                    _log.debug("Job " + job.getId() + " duplicated (" + id + ")");
                    id = null;
                } catch (Throwable e) {
                    _log.warn("Job " + (job != null ? (job.getId() + " ") : "") + "not duplicated", e);
                } finally {
                    if (id != null && management != null) {
                        try {
                            management.delete(id);
                        } catch (Exception e) {
                            _log.warn(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * For a job that derives from an initial job, backup is skipped when no backup directory is
     * configured or the initial job's backup file already exists. Otherwise _backup runs without
     * force, so an existing file under this job's own id is kept too.
     */
    public static void backupJobsToBackup() {
        String[] ids = _dataBase.getJobsToBackup();

        _log.debug("Jobs to backup count: " + ids.length);
        for (String id : ids) {
            try {
                Job job = getJob(id);
                Integer initialJobId = job.getInitialJobId();

                if (initialJobId != null) {
                    Spool spool = job.getSpool();
                    File scrFile = _getBackupFile(spool.getECUserName(), initialJobId);

                    if (scrFile == null || scrFile.exists()) {
                        continue;
                    }
                }
                _backup(_toJobRequest(job), job, false);
            } catch (Throwable t) {
                _log.warn("Backup", t);
            }
        }
    }

    /**
     * Each expired job is deleted through a JobManagement for its own owner, so the ownership
     * check in delete passes. The expiry time is -1 when the date or time is missing and is only
     * used in the log line.
     */
    public static void removeExpiredJobs() {
        _log.info("Start removeExpiredJobs");

        String[] ids = _dataBase.getExpiredJobIds();
        int count = 0;

        for (String id : ids) {
            try {
                Job job = getJob(id);
                Date date = job.getSpool().getExpiryDate();
                Time time = job.getSpool().getExpiryTime();
                long expiry = (date != null && time != null) ?
                        DataBase.getTime(date, time) : -1;

                _log.info("Purge job " + job.getId() + " (" + job.getRealId() + ") for user " +
                        job.getSpool().getECUser().getName() +
                        (expiry != -1 ? (" (expiry date is " + Format.formatTime(expiry) + ")") : ""));
                (new JobManagement(job.getSpool().getECUser())).delete(job);
                // Only successful deletions are counted, so the final line reports successes out
                // of candidates.
                count++;
            } catch (Exception e) {
                _log.warn(e);
            }
        }
        _log.info("ExpiredJobs: " + count + "/" + ids.length);
    }

    protected static boolean allJobStepCompleted(Job job) {
        return _dataBase.allJobStepCompleted(job);
    }

    /**
     * Removes the job files and their per-step "_*" parts; paths that are null are passed as null
     * entries. Any failure is only logged.
     */
    private void _removeOutputFiles(Job job) {
        try {
            String out = job.getOutput();
            String err = job.getError();

            _fm.delete(new String[]{
                    out,
                    err,
                    (out == null) ? null : (out + "_*"),
                    (err == null) ? null : (err + "_*")
            }, true);
        } catch (Exception e) {
            _log.warn("Deleteting job output files", e);
        }
    }

    /**
     * Brings the scheduler's results back into the job files. Work is done only when an
     * "<input>.orig" file exists. The interface's completed call runs first, then for a final
     * build the original input is put back, then step parts are created and joined.
     */
    protected boolean buildOutputFiles(Job job, boolean intermediary) throws IOException, EccmdException {
        // A rebuild clears the job's "no info" timestamp used by stat.
        _jobStats.remove(job.getId());
        // Without a real id the job never reached the scheduler, so there is nothing to import and
        // false is returned.
        if (job.getRealId() == null) {
            _log.warn("Can't build output for job " + job.getId() + " (no RealId)");
            return false;
        }
        boolean built = true;
        Mutex mutex = _jobMutex.getMutex(job.getId());

        // The per-job mutex is freed in finally, so an exception during the build does not leave
        // the job locked.
        synchronized (mutex.lock()) {
            try {
                File input = new File(job.getInput());
                File original = new File(input.getAbsolutePath() + ".orig");

                if (original.exists()) {
                    _log.debug("Original input found: " + original);
                    try {
                        JobInterface jobInterface = getJobInterface(job.getJobQueue());

                        // The second argument is true only for a final build. A failure here marks
                        // the result false but the local step files are still assembled.
                        jobInterface.completed(job, !intermediary);
                    } catch (Exception e) {
                        _log.warn("Can't import output files for job " + job.getId(), e);
                        built = false;
                    }
                    // Counted after completed has run, so steps recorded during the import are
                    // included.
                    int stepsCount = getJobStepCount(job);

                    // Remise en place de l'input original
                    if (!intermediary) {
                        _log.debug("Replace input file by the original");
                        if (input.exists() && !input.delete()) {
                            _log.warn("Couldn't delete existing file: " + input.getAbsolutePath());
                        }
                        ECcmdFile.move(original, input);
                    }

                    for (int i = 0; i < stepsCount; i++) {
                        try {
                            JobStep step = getJobStep(job, i);

                            if (step != null) {
                                _createStepFile(step, true);
                                if (!job.getErrToOut()) {
                                    _createStepFile(step, false);
                                }
                            } else {
                                _log.debug("Step " + i + " not found for job " + job.getId());
                            }
                        } catch (Exception e) {
                            _log.warn("Creating step " + i + " files for job " + job.getId(), e);
                        }
                    }
                    // With no steps the job output and error files are not touched.
                    if (stepsCount > 0) {
                        try {
                            _createOutputFile(job, stepsCount, true, intermediary);
                        } catch (Exception e) {
                            _log.warn("Creating output file for job " + job.getId(), e);
                        }
                        try {
                            if (!job.getErrToOut()) {
                                _createOutputFile(job, stepsCount, false, intermediary);
                            }
                        } catch (Exception e) {
                            _log.warn("Creating error file for job " + job.getId(), e);
                        }
                    }
                } else {
                    _log.debug("Original input NOT found: " + original);
                }
            } finally {
                mutex.free();
            }
        }
        return built;
    }

    protected static int getJobStepCount(Job job) {
        return _dataBase.getJobStepCount(job);
    }

    /**
     * Returns one interface for each queue whose class loads; queues that fail are skipped with a
     * debug log.
     */
    protected static JobInterface[] getJobInterfaces() {
        JobQueue[] queues = _dataBase.getJobQueueArray();
        List<JobInterface> list = new ArrayList<>();

        for (JobQueue queue : queues) {
            try {
                list.add(getJobInterface(queue));
            } catch (Exception e) {
                _log.debug("getJobInterfaces", e);
            }
        }
        return list.toArray(new JobInterface[list.size()]);
    }

    /**
     * Creates a new instance on every call by loading the module's class by name with its
     * no-argument constructor. If the module has an archive, a loader for that archive is used
     * with this class's loader as parent.
     */
    protected static JobInterface getJobInterface(JobQueue queue) throws
            ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, MalformedURLException, IOException {
        JobModule module = queue.getJobModule();
        ClassLoader classLoader = module.getArchive() != null
                ? StarterLoader.getClassLoader(module.getArchive(), JobManagement.class.getClassLoader())
                : JobManagement.class.getClassLoader();

        return (JobInterface) classLoader.loadClass(module.getClasse()).getDeclaredConstructor().newInstance();
    }

    /**
     * The interface is given the acting user before the query. EccmdException and IOException pass
     * through as they are; any other exception is logged and replaced by a plain EccmdException.
     */
    public QueueListElement[] getQueueList(QueueResult queue) throws EccmdException, IOException {
        try {
            JobQueue jobQueue = getJobQueue(queue.getName());
            JobInterface jobInterface = getJobInterface(jobQueue);

            jobInterface.setECUser(_login);
            return jobInterface.getQueueList(jobQueue);
        } catch (EccmdException | IOException e) {
            throw e;
        } catch (Exception e) {
            _log.warn("getQueueList", e);
            throw new EccmdException("getQueueList");
        }
    }

    /**
     * Sends an INIT or RETR job to its queue's interface. The job is read again from the database
     * first so the status check sees the current value. On success the real id is stored, each
     * returned step is inserted as WAIT and the spool becomes WAIT. On failure the error text goes
     * into the spool comment and a retry or STOP is decided in finally.
     */
    protected static void submit(Job job) throws EccmdException, DataBaseException {
        job = _dataBase.getJob(job.getId());
        Spool spool = job.getSpool();
        String status = spool.getStatus();
        boolean success = true;

        if (!(status.startsWith("INIT") || status.startsWith("RETR"))) {
            throw new EccmdException("Incorrect status for job: " + job.getId());
        }
        try {
            Subscription[] subscriptions = _dataBase.getSubscriptions(job);
            JobInterface jobInterface = getJobInterface(_checkJobQueue(job.getJobQueue()));

            for (Subscription subscription : subscriptions) {
                Reception reception = subscription.getReception();

                // Subscriptions that have a reception pass its environment to the interface before
                // submission.
                if (reception != null) {
                    String environment = reception.getEnvironment();

                    _log.debug("Adding environment: " + environment);
                    jobInterface.addEnvironment(environment);
                }
            }
            // A job derived from a renewed one gets its input rebuilt from the initial job's
            // backup script when that backup exists.
            _copyBackupFile(job);
            JobSubmit submit = jobInterface.submit(job);
            JobStep[] steps = submit.getSteps();

            job.setRealId(submit.getRealId());
            for (JobStep step : steps) {
                step.setStatus("WAIT");
                _dataBase.insert(step, true);
            }
            spool.setStatus("WAIT");
        } catch (EccmdException e) {
            spool.setComment(e.getOriginalMessage());
            success = false;
            throw e;
        } catch (Exception e) {
            spool.setComment(e.getMessage());
            success = false;
            throw new EccmdException("Interface exception", e);
        } catch (Throwable e) {
            spool.setComment(e.getMessage());
            success = false;
            throw new EccmdException("Interface exception");
        } finally {
            if (!success) {
                int retryCount = job.getRetryCount();

                // Retry example: retryCount 5 and retryFrequency 30 set the start time to now +
                // 30,000 ms, lower the count to 4, restore the original INIT or RETR status and
                // remove any steps. A count of 0, or a comment containing the interface's specific
                // not-submitted message, ends in STOP.
                if (retryCount > 0 && _isWorthRetrying(spool)) {
                    long duration = job.getRetryFrequency() * 1000L;
                    long time = System.currentTimeMillis() + duration;

                    job.setRetryCount(retryCount - 1);
                    spool.setStatus(status);
                    spool.setStartDate(new Date(time));
                    spool.setStartTime(new Time(time));
                    _dataBase.removeSteps(job.getId());
                    _log.debug("Job " + job.getId() + " delayed (" +
                            Format.formatDuration(duration) + ") (job retry count: " +
                            job.getRetryCount() + ") (" + status + ")");
                } else {
                    spool.setStatus("STOP");
                }
                // Envoi du mail d'erreur de soumission
                if (spool.getMailOnError()) {
                    _eccmd.getJobListener().sendECaccessMessage(job, null,
                            JobInfo.getStatus(-1), spool.getComment());
                }
            }
            _dataBase.update(job);
        }
    }

    /**
     * For a job with an initial job id, copies the script part of that job's backup file into this
     * job's input, using a temp sibling that is removed in finally. Returns true only when the
     * copy reports success; any Throwable gives false.
     */
    private static boolean _copyBackupFile(Job job) {
        boolean done = false;
        File tmp = null;

        try {
            Integer parentId = job.getInitialJobId();

            if (parentId != null) {
                Spool spool = job.getSpool();
                File parent = _getBackupFile(spool.getECUserName(), parentId);

                if (parent.exists()) {
                    done = ECcmdFile.copy(tmp = _backupToInput(parent), new File(job.getInput()), spool.getECUser());
                    _log.debug("Use backup file: " + parent.getAbsolutePath() + " (" + done + ")");
                } else {
                    _log.debug("Parent not found for job " + job.getId() + " (parentId " + parentId + ")");
                }
            }
        } catch (Throwable t) {
            _log.warn("Couldn't use backup file", t);
            return done;
        } finally {
            if (tmp != null && tmp.exists() && !tmp.delete()) {
                _log.warn("Couldn't delete file: " + tmp.getAbsolutePath());
            }
        }
        return done;
    }

    /**
     * Writes to "<backup>.tmp" only the lines between the first and second lines containing the
     * marker. In a file made by _backup the heredoc line "cat > f <<\**INPUT-SCRIPT**" starts the
     * capture and the closing marker ends it, so body "echo hi" gives "echo hi\n".
     */
    private static File _backupToInput(File backup) throws IOException {
        File modified = new File(backup.getAbsolutePath() + ".tmp");
        FileInputStream in = new FileInputStream(backup);
        FileOutputStream out = new FileOutputStream(modified);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        BufferedOutputStream outBuffer = new BufferedOutputStream(out);
        String line;
        boolean start = false;

        try (br; outBuffer) {
            while ((line = br.readLine()) != null) {
                if (!start && line.indexOf("**INPUT-SCRIPT**") != -1) {
                    start = true;
                    continue;
                }
                if (start && line.indexOf("**INPUT-SCRIPT**") != -1) {
                    start = false;
                    break;
                }
                if (start) {
                    // Line endings come out as "\n", and bytes are encoded with the platform
                    // default charset.
                    outBuffer.write((line + "\n").getBytes());
                }
            }
        }
        return modified;
    }

    /**
     * A null comment counts as worth retrying; only a comment containing the given scheduler
     * message stops retries.
     */
    private static boolean _isWorthRetrying(Spool spool) {
        String comment = spool.getComment();

        return comment == null || comment.indexOf("This job has not been submitted to LoadLeveler") == -1;
    }

    /**
     * Polls the interface for each step of a WAIT or EXEC job. A job with no real id is left
     * alone. Steps are handled in database order, and a step with the same real id as the step
     * before it is removed as a duplicate; only adjacent repeats are caught.
     */
    protected static void stat(Job job) throws EccmdException, DataBaseException {
        job = _dataBase.getJob(job.getId());
        Spool spool = job.getSpool();

        if (!(spool.getStatus().startsWith("WAIT") || spool.getStatus().startsWith("EXEC"))) {
            throw new EccmdException("Incorrect status for job: " + job.getId());
        }
        if (job.getRealId() == null) {
            _log.debug("Job without RealId: " + job.getId());
            return;
        }
        try {
            JobInterface jobInterface = getJobInterface(_checkJobQueue(job.getJobQueue()));
            JobStep[] steps = _dataBase.getJobSteps(job);
            int lastStepId = -1;

            for (int i = 0; i < steps.length; i++) {
                try {
                    JobStep step = steps[i];
                    int currentStepId = step.getRealId();

                    if (currentStepId == lastStepId) {
                        _log.debug("Remove duplicated step for job " + job.getId() + " (" + currentStepId + "/" + steps.length + ")");
                        _dataBase.remove(step);
                        continue;
                    }

                    JobInfo info = jobInterface.getJobInfo(step);

                    lastStepId = currentStepId;

                    Integer key = job.getId();
                    Timestamp lastStat = _jobStats.get(key);

                    // When no info comes back, the first miss records a timestamp in _jobStats
                    // keyed by job id, so all steps of a job share one clock. Later misses measure
                    // the time since then.
                    if (info == null) {
                        if (lastStat == null) {
                            _log.warn("No info for job " + job.getRealId() +
                                    "." + steps[i].getRealId() + " (" +
                                    spool.getECUserName() + ")?");
                            _jobStats.put(key, new Timestamp(System.currentTimeMillis()));
                            _log.debug("JobStats size: " + _jobStats.size() + " (+1)");
                        } else {
                            // maxWait comes from the Server/maxWait setting in hours, default 12,
                            // so 12 * 3,600,000 = 43,200,000 ms. After that long with no update
                            // the spool is set to STOP with a comment and the timestamp is
                            // dropped.
                            long maxWait = Cnf.at("Server", "maxWait", 12) * 3600000L;
                            long wait = System.currentTimeMillis() - lastStat.getTime();

                            if (wait > 60000) {
                                _log.debug("No update from " + job.getJobQueue().getJobModuleName() +
                                        " for the last " + Format.formatDuration(wait) + " for job " + job.getId());
                            }
                            if (wait > maxWait) {
                                _log.warn("Job " + job.getRealId() + "." +
                                        steps[i].getRealId() +
                                        " stat expired after " +
                                        Format.formatDuration(maxWait) + " (" +
                                        job.getSpool().getECUserName() +
                                        ") (jobId is " + job.getId() + ")");
                                // Passage du job en STOP
                                spool.setStatus("STOP");
                                spool.setComment("No update from " +
                                        job.getJobQueue().getJobModuleName() +
                                        " for the last " + Format.formatDuration(maxWait));
                                _dataBase.update(spool);
                                _jobStats.remove(key);
                                _log.debug("JobStats size: " + _jobStats.size() + " (-1)");
                            }
                        }
                    } else {
                        // Any info at all resets the timestamp.
                        if (lastStat != null) {
                            _jobStats.remove(key);
                            _log.debug("JobStats size: " + _jobStats.size() + " (-1)");
                        }
                        // The listener is called only when the info neither reports status code 3
                        // nor matches the spool's current status, so unchanged states cause no
                        // updates.
                        if (!(info.isStatus(3) || info.isStatus(spool.getStatus()))) {
                            _eccmd.getJobListener().updateJob(jobInterface, info, job, step);
                        }
                    }
                } catch (Throwable t) {
                    _log.warn("Stat step " + i + " for job " + job.getId(), t);
                }
            }
        } catch (Throwable t) {
            _log.warn("Stat " + job, t);
        }
    }

    public static JobQueue[] getJobQueues() {
        return _dataBase.getJobQueueArray();
    }

    /**
     * Only active queues are returned; submit(JobRequest) takes the first of them as the default
     * queue.
     */
    public static QueueResult[] getQueueResults() throws DataBaseException {
        JobQueue[] queues = _dataBase.getJobQueues();
        List<QueueResult> list = new ArrayList<>();

        for (JobQueue queue : queues) {
            QueueResult result = _getQueueResult(queue);

            if (result.isActive()) {
                list.add(result);
            }
        }
        return list.toArray(new QueueResult[list.size()]);
    }

    public static QueueResult getQueueResult(String name) throws DataBaseException, EccmdException {
        return _getQueueResult(getJobQueue(name));
    }

    /**
     * A new step has its index as real id in string form and all of its mail flags switched off;
     * it is not stored.
     */
    public static JobStep getNewJobStep(Job job, int realId) {
        JobStep result = new JobStep();

        result.setJobId(job.getId());
        result.setJob(job);
        result.setRealId(String.valueOf(realId));
        result.setMailOnEnd(false);
        result.setMailOnError(false);
        result.setMailOnStart(false);
        return result;
    }

    /**
     * Builds count steps numbered 0 .. count-1, for example count 3 gives real ids "0", "1", "2".
     */
    public static JobStep[] getNewJobSteps(Job job, int count) {
        JobStep[] steps = new JobStep[count];

        for (int i = 0; i < count; i++) {
            steps[i] = getNewJobStep(job, i);
        }
        return steps;
    }

    public ECUser getLogin() {
        return _login;
    }

    /**
     * Owner-only view of one job. A subscription without a notification id sets cleared and stops
     * the scan. One without a reception id sets stdby, so order matters: [no reception, no
     * notification] sets both flags, while [no notification, ...] sets only cleared.
     */
    public JobResult get(String jobId) throws ParseException, DataBaseException, EccmdException, IOException {
        Job job = getJob(jobId);
        Spool spool = job.getSpool();

        if (!spool.getECUserName().equals(_login.getName())) {
            throw new EccmdException("Not the owner of this job");
        }
        Subscription[] subscriptions = _dataBase.getSubscriptions(job);
        boolean cleared = false;
        boolean stdby = false;

        for (Subscription subscription : subscriptions) {
            if (subscription.getNotificationId() == null) {
                cleared = true;
                break;
            } else if (subscription.getReceptionId() == null) {
                stdby = true;
            }
        }
        JobResult result = _toJobResult(job, cleared, stdby);
        result.setSubscriptions(subscriptions);
        return result;
    }

    public Notification[] listNotifications() throws DataBaseException {
        return _dataBase.getNotifications(_login);
    }

    /**
     * Builds the same fields as _toJobResult, but STDBY is decided only from missing reception ids
     * and no CLEARED or DELETED suffix is added. Subscriptions for all of the user's jobs are
     * fetched once as a map keyed by job id text. A job that fails is skipped, and a failure of
     * the whole query still returns the results gathered so far.
     */
    public JobResult[] listJobs() {
        List<JobResult> array = new ArrayList<>();
        Job[] jobs = null;
        Job job = null;
        Spool spool = null;
        JobQueue queue = null;
        JobResult result = null;

        try {
            jobs = _dataBase.getJobs(_login.getName());

            Hashtable<String, Vector<Subscription>> subscriptions =
                    _dataBase.getSubscriptions(_login.getName());

            for (Job listedJob : jobs) {
                try {
                    job = listedJob;
                    spool = job.getSpool();
                    queue = job.getJobQueue();

                    File iFile = _getJobFile(job.getInput());
                    File oFile = _getJobFile(job.getOutput());
                    File eFile = _getJobFile(job.getError());
                    String status = spool.getStatus();
                    Vector<Subscription> tmp = subscriptions.get(String.valueOf(job.getId()));
                    Subscription[] list;

                    if (tmp == null) {
                        list = new Subscription[0];
                    } else {
                        list = tmp.toArray(new Subscription[tmp.size()]);
                    }

                    boolean isInit = "INIT".equals(status);

                    if (isInit) {
                        for (Subscription element : list) {
                            if (element.getReceptionId() == null) {
                                status = "STDBY";
                                break;
                            }
                        }
                    }
                    result = new JobResult();
                    result.setJobId(String.valueOf(job.getId()));
                    result.setName(job.getName());
                    result.setQueue(queue.getName());
                    result.setHost(queue.getHost());
                    result.setDateTime(DataBase.getTime(spool.getStartDate(), spool.getStartTime()));
                    if (spool.getExpiryDate() != null && spool.getExpiryTime() != null) {
                        result.setExpiryDateTime(DataBase.getTime(spool.getExpiryDate(), spool.getExpiryTime()));
                    }
                    result.setStatus(status);
                    result.setInput(job.getInput());
                    result.setOutput(job.getOutput());
                    result.setError(job.getError());
                    result.setOSize(oFile != null ? oFile.length() : -1);
                    result.setESize(eFile != null ? eFile.length() : -1);
                    result.setISize(iFile != null ? iFile.length() : -1);
                    result.setSystem(queue.getJobModuleName());
                    result.setRealId(job.getRealId());
                    result.setComment(spool.getComment());
                    result.setTryDone(spool.getRetryDone() + (isInit ? 0 : 1));
                    int retryCount = spool.getRetryCount();
                    result.setTryCount((retryCount <= 0 ? 0 : retryCount) + 1);
                    result.setSubscriptions(list);
                    array.add(result);
                } catch (Exception e) {
                    _log.debug("Listing element", e);
                }
            }
        } catch (Throwable t) {
            _log.warn("listJobs", t);
        }
        return array.toArray(new JobResult[array.size()]);
    }

    /**
     * A null array deletes nothing; each id goes through delete(String), so the first failure
     * stops the rest.
     */
    public void delete(String[] jobIds) throws DataBaseException, EccmdException, IOException {
        for (int i = 0; jobIds != null && i < jobIds.length; i++) {
            delete(jobIds[i]);
        }
    }

    public void delete(String jobId) throws DataBaseException, EccmdException, IOException {
        delete(getJob(jobId));
    }

    /**
     * Ownership is checked before the complete flag is stored.
     */
    public void setComplete(String jobId, boolean complete) throws DataBaseException, EccmdException, IOException {
        Job job = getJob(jobId);

        if (job == null) {
            throw new EccmdException("Job " + jobId + " not found");
        }
        if (!job.getSpool().getECUserName().equals(_login.getName())) {
            throw new EccmdException("Not the owner of this job");
        }
        job.setComplete(complete);
        _dataBase.update(job);
    }

    /**
     * A request that carries an existing job id takes the resubmit path of submit(JobRequest),
     * with complete reset to false.
     */
    public void reRun(String jobId) throws DataBaseException, EccmdException, IOException {
        JobRequest request = new JobRequest(jobId);

        request.isComplete(false);
        submit(request);
    }

    /**
     * Turns each newline into the two characters backslash and n, so "a\nb" becomes "a\\nb" and
     * the value stays on one command line; carriage returns are left as they are.
     */
    private static String _encodeCR(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            result.append((c == '\n') ? "\\n" : String.valueOf(c));
        }
        return result.toString();
    }

    /**
     * Quotes an argument for the inner shell of the su -c "..." line in _backup. The value is
     * wrapped in single quotes with ' written as '\'', then \ " $ and ` get a backslash for the
     * outer double quotes. "it's" becomes 'it'\''s' and then 'it'\\''s'.
     */
    private static String _quoteArg(String value) {
        String quoted = "'" + value.replace("'", "'\\''") + "'";
        StringBuilder result = new StringBuilder();

        for (char c : quoted.toCharArray()) {
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Returns null when the Server/backup setting is missing; otherwise "<dir>/<user>-<id>.scr",
     * for example user abc and id 42 give "<dir>/abc-42.scr".
     */
    private static File _getBackupFile(String ecuser, int id) {
        String backupDir = Cnf.at("Server", "backup");

        return backupDir != null ? new File(backupDir + File.separator + ecuser + "-" + id + ".scr") : null;
    }

    /**
     * Writes a shell script that holds the job input as a heredoc written to "<scr>.input", then
     * runs ecaccess-job-submit as the owner with options rebuilt from the request and spool, then
     * removes the input file. The backslash before the delimiter quotes it, so the script body is
     * not expanded. An existing file is replaced only when force is set.
     */
    private static void _backup(JobRequest req, Job job, boolean force) throws IOException, ParseException {
        Spool spool = job.getSpool();
        File scrFile = _getBackupFile(spool.getECUserName(), job.getId());

        if (scrFile != null && (force || !scrFile.exists())) {
            _log.debug("Creating backup for job " + job.getId() + "(" + scrFile + ")");
            String inputFile = scrFile.getCanonicalPath() + ".input";
            StringBuilder header = new StringBuilder("#!/bin/sh\n");

            header.append("cat > ").append(inputFile).append(" <<\\**INPUT-SCRIPT**\n");
            StringBuilder footer = new StringBuilder("\n**INPUT-SCRIPT**\n");

            footer.append("su ").append(spool.getECUserName()).append(" -c \"");
            footer.append("ecaccess-job-submit");
            String queue = req.getQueue();

            if (queue != null && queue.length() > 0) {
                footer.append(" -queueName ").append(_quoteArg(queue));
            }
            footer.append(" ").append(inputFile);
            footer.append(" -lt ").append(req.getLifeTime());
            footer.append(" -rc ").append(req.getRetryCount());
            footer.append(" -rf ").append(req.getRetryFrequency());
            // Newlines in the man page are encoded before quoting so the su command stays on one
            // line.
            footer.append((req.getManPage() != null ? (" -mp " + _quoteArg(_encodeCR(req.getManPage()))) : ""));
            if (!job.getDirectives()) {
                footer.append(" -nd");
            }
            if (job.getErrToOut()) {
                footer.append(" -eo");
            }
            // The mail address is passed only when at least one mail flag is set.
            if (spool.getMailOnEnd() || spool.getMailOnError() ||
                    spool.getMailOnRetry() || spool.getMailOnStart()) {
                footer.append(" -mu ").append(_quoteArg(String.valueOf(spool.getUserMail())));
            }
            if (spool.getMailOnStart()) {
                footer.append(" -mb");
            }
            if (spool.getMailOnEnd()) {
                footer.append(" -me");
            }
            if (spool.getMailOnError()) {
                footer.append(" -mf");
            }
            if (spool.getMailOnRetry()) {
                footer.append(" -mr");
            }
            String[] notificationIds = req.getNotificationIds();

            footer.append(" -ni ");
            StringBuilder list = new StringBuilder();

            // Notification ids are joined with ";", so ids 3 and 7 give '3;7'.
            for (String notificationId : notificationIds) {
                list.append((list.length() > 0) ? ";" : "").append(notificationId);
            }
            footer.append(_quoteArg(list.toString()));
            if (req.getTransferGateway() != null) {
                footer.append(" -tg ").append(_quoteArg(req.getTransferGateway()));
            }
            if (req.getTransferRemote() != null) {
                footer.append(" -tr ").append(_quoteArg(req.getTransferRemote()));
            }
            if (req.getTransferOutput() != null) {
                footer.append(" -to ").append(_quoteArg(req.getTransferOutput()));
            }
            if (req.getTransferError() != null) {
                footer.append(" -te ").append(_quoteArg(req.getTransferError()));
            }
            if (req.getTransferInput() != null) {
                footer.append(" -ti ").append(_quoteArg(req.getTransferInput()));
            }
            if (req.getName() != null) {
                footer.append(" -jn ").append(_quoteArg(req.getName()));
            }
            if (req.getTransferKeepInSpool()) {
                footer.append(" -tk");
            }
            footer.append("\"\n");
            footer.append("rm -f ").append(inputFile).append("\n");
            ECcmdFile.copy(new File(job.getInput()), scrFile, header.toString(), footer.toString(), false);
        }
    }

    /**
     * Owner-only deletion. The stats entry is cleared even for a job already marked deleted, which
     * then returns early. Otherwise the job is marked deleted and cancelled in the scheduler when
     * it has a real id and is not DONE. Its files, the spool update and its transfers follow.
     */
    public void delete(Job job) throws DataBaseException, EccmdException, IOException {
        Spool spool = job.getSpool();

        if (!spool.getECUserName().equals(_login.getName())) {
            throw new EccmdException("Not the owner of this job");
        }
        _jobStats.remove(job.getId());
        if (spool.getDeleted()) {
            return;
        }
        synchronized (_renewMutex) {
            Hashtable<String, Vector<Subscription>> subscriptions =
                    _dataBase.getSubscriptions(_login.getName());
            String status = spool.getStatus();
            Vector<Subscription> tmp = subscriptions.get(String.valueOf(job.getId()));
            Subscription[] list;

            if (tmp == null) {
                list = new Subscription[0];
            } else {
                list = tmp.toArray(new Subscription[tmp.size()]);
            }

            boolean isInit = "INIT".equals(status);

            // For an INIT job with a subscription lacking a reception, the backup file of its
            // initial job (or of itself) is removed. This runs under _renewMutex so it cannot
            // overlap a renewal.
            if (isInit) {
                // Remove the backup file (only for INIT jobs)
                for (Subscription element : list) {
                    if (element.getReceptionId() == null) {
                        Integer initialJobId = job.getInitialJobId();
                        File scrFile = _getBackupFile(spool.getECUserName(), (initialJobId != null) ? initialJobId : job.getId());
                        boolean deleted = scrFile != null && scrFile.delete();

                        _log.info("Remove backup file for job " + job.getId() + " (" + scrFile + "): " + deleted);
                        break;
                    }
                }
            }
        }
        spool.setDeleted(true);
        if (job.getRealId() != null && !spool.getStatus().startsWith("DONE")) {
            try {
                getJobInterface(job.getJobQueue()).delete(job);
            } catch (Exception e) {
                _log.debug(e);
            }
        }
        String in = job.getInput();
        String out = job.getOutput();
        String err = job.getError();

        // Also removes the ".orig" and ".temp" siblings of the input and all per-step "_*" parts.
        _fm.delete(new String[]{
                in,
                (in == null) ? null : (in + ".orig"),
                (in == null) ? null : (in + ".temp"),
                out,
                err,
                (out == null) ? null : (out + "_*"),
                (err == null) ? null : (err + "_*")
        }, true);
        _dataBase.tryUpdate(spool);
        TransferManagement management = _eccmd.getFromRepository(_login, TransferManagement.class);

        // Transfers spooled for this job are deleted one by one; a failure on one is logged and
        // the others are still tried.
        String[] ids = management.getTransferIdsForJob(String.valueOf(job.getId()));

        for (String id : ids) {
            try {
                management.delete(id);
            } catch (Exception e) {
                _log.warn(e);
            }
        }
    }

    /**
     * Creates a new job, or resubmits an existing one when the request carries a job id, and
     * returns the job id. The status ends as INIT for a new job and RETR for a resubmission, the
     * two states the static submit accepts.
     */
    public String submit(JobRequest req) throws DataBaseException, EccmdException, IOException {
        // The script path is turned into a real path by the file manager, and its first element is
        // used.
        String script = (req.getScript() != null) ? _fm.toRealPath(req.getScript(), false)[0] : null;
        Spool spool = null;
        Job job = null;

        if (req.getJobId() == null) {
            String queueName = req.getQueue();

            if (queueName == null || queueName.length() == 0) {
                QueueResult[] result = getQueueResults();

                if (result != null && result.length > 0) {
                    queueName = result[0].getName();
                }
            }
            if (queueName == null || queueName.length() == 0) {
                throw new EccmdException("No queue specified");
            }

            JobQueue queue = _checkJobQueue(getJobQueue(queueName));
            // Managed jobs keep their files under "<userDir>job"; other jobs use the script path
            // as the base name.
            String target = req.getManage() ? (_fm.getUserDir() + "job") : script;

            long startDate = Format.toTime(JobRequest.getDateFormat(), req.getBatchStartingDate());

            // A start date that cannot be parsed comes back as -1 and is replaced by the current
            // time.
            if (startDate == -1) {
                startDate = System.currentTimeMillis();
                _log.debug("Force startDate to default value (" + Format.formatTime(startDate) + ")");
            }

            int lifeTime = req.getLifeTime();

            // Lifetime in days is limited to 1..365, and values of 0 or below become 7. Expiry =
            // start + days * 86,400,000, so 10 days adds 864,000,000 ms.
            if (lifeTime <= 0) {
                lifeTime = 7;
                _log.debug("Force lifeTime to default value (" + lifeTime + ")");
            } else if (lifeTime > 365) {
                lifeTime = 365;
                _log.debug("Force lifeTime to maximum value allowed (" + lifeTime + ")");
            }

            long expiryDate = startDate + lifeTime * 86400000L;

            spool = new Spool();
            spool.setECUser(_login);
            spool.setECUserName(_login.getName());
            spool.setUserMail(req.getUserMailAdress());
            spool.setMailOnStart(req.sendMailWhenBeginsExecution());
            spool.setMailOnEnd(req.sendMailWhenEndsExecution());
            spool.setMailOnError(req.sendMailWhenFailsExecution());
            spool.setMailOnRetry(req.getMailOnRetry());
            spool.setStartDate(new Date(startDate));
            spool.setStartTime(new Time(startDate));
            spool.setExpiryDate(new Date(expiryDate));
            spool.setExpiryTime(new Time(expiryDate));
            spool.setRetryDone(0);
            spool.setRetryCount(req.getRetryCount());
            spool.setRetryFrequency(req.getRetryFrequency());
            spool.setMaximumDuration(req.getMaximumDuration());
            spool.setStatus("SUBMIT");
            spool.setDeleted(false);
            // The spool is inserted first so its generated id can be stored on the job; the job is
            // then inserted to get its own id.
            _dataBase.insert(spool, true);
            job = new Job();
            job.setJobQueueName(queue.getName());
            job.setJobQueue(queue);
            job.setManage(req.getManage());
            job.setComplete(req.isComplete());
            job.setManPage(req.getManPage());
            job.setName(req.getName());
            job.setSpool(spool);
            job.setSpoolId(spool.getId());
            job.setDirectives(req.containsDirectives());
            job.setErrToOut(req.getErrToOut());
            job.setRetryCount(Cnf.at("Job", "retryCount", 5));
            job.setRetryFrequency(Cnf.at("Job", "retryFrequency", 30));
            _dataBase.insert(job, true);
            // File names take the job id as suffix, so base "/u/job" and id 42 give /u/job.i42,
            // /u/job.o42 and /u/job.e42.
            job.setInput(target + ".i" + job.getId());
            job.setOutput(target + ".o" + job.getId());
            job.setError(target + ".e" + job.getId());
            _dataBase.update(job);
        } else { // jobId: traitement d'un resubmit
            job = getJob(req.getJobId());

            boolean owned;

            try {
                // Ownership compares the acting user with the spool's user name before the job is
                // changed.
                owned = _login.getName().equals(job.getSpool().getECUserName());
            } catch (Throwable t) {
                _log.debug("Can not check user name", t);
                owned = true;
            }
            if (!owned) {
                throw new EccmdException("Job " + req.getJobId() + " is not owned by " + _login.getName());
            }
            job.setComplete(req.isComplete());
            _checkJobQueue(job.getJobQueue());
            spool = job.getSpool();
            spool.setStatus("SUBMIT");
            // Raising retryDone is what makes the final status RETR and marks the job's attempts
            // as counted.
            spool.setRetryDone(spool.getRetryDone() + 1);
            _dataBase.update(job);
            // Old steps and output files are cleared so the new run starts with empty results.
            _dataBase.removeSteps(job.getId());
            // Delete l'output et l'error
            _removeOutputFiles(job);
        }
        // If copying the script fails for a new job, its job and spool rows are removed and the
        // exception passes on. A resubmit without a script keeps the existing input.
        if (script != null) {
            boolean copy = false;
            try {
                _fm.copy(script, job.getInput(), req.eraseScript());
                _fm.dos2unix(job.getInput());
                // The script replaces the original that an earlier submission set aside
                new File(job.getInput() + ".orig").delete();
                copy = true;
            } finally {
                if (!copy && req.getJobId() == null) {
                    try {
                        _dataBase.remove(job);
                        _dataBase.remove(spool);
                    } catch (Exception e) {
                        _log.warn("Submit cancelled", e);
                    }
                }
            }
        }
        Notification notification;
        String[] notificationIds = req.getNotificationIds();

        // Transfers, subscriptions and the backup are set up only for new jobs. A transfer error
        // is only logged, while a missing notification removes the job and spool and throws.
        if (req.getJobId() == null) {
            try {
                // Transfer des outputs
                _transfer(req, "o" + job.getId(), req.getTransferOutput(), req.getTransferKeepInSpool());
                _transfer(req, "e" + job.getId(), req.getTransferError(), req.getTransferKeepInSpool());
                _transfer(req, "i" + job.getId(), req.getTransferInput(), req.getTransferKeepInSpool());
            } catch (Exception e) {
                _log.debug(e);
            }
            boolean publicNotification = false;

            for (int i = 0; notificationIds != null && i < notificationIds.length; i++) {
                notification = _dataBase.getNotification(notificationIds[i]);
                if (notification == null) {
                    try {
                        _dataBase.remove(job);
                        _dataBase.remove(spool);
                    } catch (Exception e) {
                        _log.warn("Submit cancelled", e);
                    }
                    throw new DataBaseException("Notification " + notificationIds[i] + " not found");
                }
                publicNotification = publicNotification || notification.getPublic();

                Subscription subscription = new Subscription();

                subscription.setJob(job);
                subscription.setJobId(job.getId());
                subscription.setNotification(notification);
                subscription.setNotificationId(notification.getId());
                subscription.setPeriodic(req.getRenew());
                subscription.setRenewed(false);
                _dataBase.insert(subscription, true);
            }
            // The backup is forced only for renewing jobs with at least one public notification,
            // on their first submission.
            if (req.getRenew() && publicNotification && spool.getRetryDone() == 0) {
                try {
                    _backup(req, job, true);
                } catch (Exception e) {
                    _log.warn("Job backup", e);
                }
            }
        }
        spool.setStatus((spool.getRetryDone() == 0) ? "INIT" : "RETR");
        _dataBase.update(spool);
        return String.valueOf(job.getId());
    }

    /**
     * Duplication du job avec mise à jour de l'identifiant du job initial
     *
     * @param request Job a dupliquer
     * @return Identifiant du job dupliqué
     */
    public String duplicate(Job request) throws ParseException, DataBaseException, EccmdException, IOException {
        // Starts the copy now and keeps the original lifetime. If start 1,000 and expiry
        // 86,401,000 give a duration of 86,400,000 ms, the new expiry is now + 86,400,000. A
        // negative duration becomes 7 days (604,800,000 ms), and a missing expiry leaves the new
        // spool with none.
        long date = System.currentTimeMillis();
        Spool spo = request.getSpool();
        Spool spool = new Spool();
        Date expiryDate = spo.getExpiryDate();
        Time expiryTime = spo.getExpiryTime();

        if (expiryDate != null && expiryTime != null) {
            long expiry = DataBase.getTime(expiryDate, expiryTime);
            long start = DataBase.getTime(spo.getStartDate(), spo.getStartTime());
            long duration = expiry - start;
            boolean force = (duration < 0);

            if (force) {
                duration = 7L * 24L * 60L * 60L * 1000L;
                _log.debug("Force duration to " + Format.formatDuration(duration) +
                        " (expiry: " + Format.formatTime(expiry) + "," +
                        "start: " + Format.formatTime(start) + ")");
            }
            long newExpiry = date + duration;
            spool.setExpiryDate(new Date(newExpiry));
            spool.setExpiryTime(new Time(newExpiry));
            if (force) {
                _log.debug("New Expiry Date: " + Format.formatTime(
                        DataBase.getTime(spool.getExpiryDate(), spool.getExpiryTime())));
            }
        }

        spool.setECUser(spo.getECUser());
        spool.setECUserName(spo.getECUserName());
        spool.setUserMail(spo.getUserMail());
        spool.setMailOnStart(spo.getMailOnStart());
        spool.setMailOnEnd(spo.getMailOnEnd());
        spool.setMailOnError(spo.getMailOnError());
        spool.setMailOnRetry(spo.getMailOnRetry());
        spool.setStartDate(new Date(date));
        spool.setStartTime(new Time(date));
        spool.setRetryDone(0);
        spool.setRetryCount(spo.getRetryCount());
        spool.setRetryFrequency(spo.getRetryFrequency());
        spool.setMaximumDuration(spo.getMaximumDuration());
        spool.setStatus("SUBMIT");
        spool.setDeleted(false);
        _dataBase.insert(spool, true);

        JobQueue queue = request.getJobQueue();

        Job job = new Job();
        job.setJobQueueName(queue.getName());
        job.setJobQueue(queue);
        job.setManage(request.getManage());
        job.setComplete(false);
        job.setSpool(spool);
        job.setSpoolId(spool.getId());
        job.setDirectives(request.getDirectives());
        job.setErrToOut(request.getErrToOut());
        job.setManPage(request.getManPage());
        job.setName(request.getName());
        job.setRetryCount(Cnf.at("Job", "retryCount", 5));
        job.setRetryFrequency(Cnf.at("Job", "retryFrequency", 30));
        Integer firstJobId = request.getInitialJobId();

        // The initial job id is carried from the first job of the chain, so every renewal points
        // to the same backup file.
        job.setInitialJobId((firstJobId == null) ? request.getId() : firstJobId);
        _dataBase.insert(job, true);
        String target = request.getInput();
        String ext = ".i" + request.getId();

        // Takes the base path by stripping ".i<oldId>" from the old input: "/u/job.i42" with id 42
        // gives "/u/job", and new id 57 gives "/u/job.i57". The old input path must end with that
        // suffix.
        target = target.substring(0, target.length() - ext.length());
        job.setInput(target + ".i" + job.getId());
        job.setOutput(target + ".o" + job.getId());
        job.setError(target + ".e" + job.getId());
        _dataBase.update(job);
        boolean copy = false;
        try {
            // The backup script is used when available. Otherwise the ".orig" input is copied if
            // it exists, since the live input may have been changed for submission, or else the
            // current input. The new rows are removed if copying fails.
            if (!_copyBackupFile(job)) {
                File orig = new File(request.getInput() + ".orig");
                String requestInput = request.getInput() + (orig.exists() ? ".orig" : "");

                _fm.copy(requestInput, job.getInput(), false);
                _fm.dos2unix(job.getInput());
            }
            copy = true;
        } finally {
            if (!copy) {
                _dataBase.remove(job);
                _dataBase.remove(spool);
            }
        }

        String initialJobId = String.valueOf(request.getId());
        String currentJobId = String.valueOf(job.getId());
        // Re-creates the original job's transfers for the copy. The source part after "/job." is
        // kept and the old id is replaced by the new one in source and target, so ".../job.o42"
        // becomes "o57". A keep-in-spool value of 2 maps to true.
        String[] ids = _dataBase.getTransferIdsForJob(initialJobId, spo.getECUserName());

        for (String id : ids) {
            Transfer transfer = _dataBase.getTransfer(id);

            spo = transfer.getSpool();
            JobRequest req = new JobRequest();
            req.setTransferGateway(transfer.getGateway());
            req.setTransferRemote(transfer.getRemote());
            req.setUserMailAdress(spo.getUserMail());
            req.sendMailWhenBeginsExecution(spo.getMailOnStart());
            req.sendMailWhenEndsExecution(spo.getMailOnEnd());
            req.sendMailWhenFailsExecution(spo.getMailOnError());

            String source = transfer.getSource();
            int index = source.indexOf("/job.");

            if (index != -1) {
                source = source.substring(index + 5);
            }
            _transfer(req, Format.replaceAll(source, initialJobId, currentJobId),
                    Format.replaceAll(transfer.getTarget(), initialJobId, currentJobId),
                    (transfer.getKeepInSpool() == 2));
        }
        // Subscriptions are copied with renewed reset to false so the copy can itself be renewed
        // later.
        Subscription[] subscriptions = _dataBase.getSubscriptions(request);

        for (Subscription sub : subscriptions) {
            Subscription subscription = new Subscription();

            subscription.setJob(job);
            subscription.setJobId(job.getId());
            subscription.setNotification(sub.getNotification());
            subscription.setNotificationId(sub.getNotificationId());
            subscription.setPeriodic(sub.getPeriodic());
            subscription.setRenewed(false);
            _dataBase.insert(subscription, true);
        }

        // INIT makes the copy eligible for the static submit.
        spool.setStatus("INIT");
        _dataBase.update(spool);
        return String.valueOf(job.getId());
    }

    /**
     * Rebuilds a JobRequest from a stored job for _backup. Lifetime is whole days by integer
     * division, so 10.5 days gives 10, and a missing or negative duration gives 7. Transfer
     * settings come from the first of the job's transfers only.
     */
    private static JobRequest _toJobRequest(Job job) throws ParseException, DataBaseException, EccmdException, IOException {
        JobRequest result = new JobRequest();
        Spool spool = job.getSpool();

        result.setQueue(job.getJobQueueName());

        Date expiryDate = spool.getExpiryDate();
        Time expiryTime = spool.getExpiryTime();
        long duration = -1, expiry, start;

        if (expiryDate != null && expiryTime != null) {
            expiry = DataBase.getTime(expiryDate, expiryTime);
            start = DataBase.getTime(spool.getStartDate(), spool.getStartTime());
            duration = expiry - start;
        }

        boolean force = (duration < 0);

        if (force) {
            duration = 7L * 24L * 60L * 60L * 1000L;
            _log.debug("Force duration to " + Format.formatDuration(duration));
        }

        result.setLifeTime((int) (duration / 86400000L));
        result.setRetryCount(spool.getRetryCount());
        result.setRetryFrequency(spool.getRetryFrequency());
        result.setManPage(job.getManPage());

        // Notifications des subscriptions
        Subscription[] subscriptions = _dataBase.getSubscriptions(job);
        String[] notificationIds = new String[subscriptions.length];

        for (int j = 0; j < subscriptions.length; j++) {
            Subscription sub = subscriptions[j];
            // String.valueOf turns a null notification id into the text "null".
            notificationIds[j] = String.valueOf(sub.getNotificationId());
        }
        result.setNotificationIds(notificationIds);

        result.setName(job.getName());
        result.setMailOnRetry(spool.getMailOnRetry());
        String[] ids = _dataBase.getTransferIdsForJob(String.valueOf(job.getId()), spool.getECUserName());

        if (ids.length > 0) {
            Transfer transfer = _dataBase.getTransfer(ids[0]);

            result.setTransferGateway(transfer.getGateway());
            result.setTransferRemote(transfer.getRemote());
            result.setTransferKeepInSpool(transfer.getKeepInSpool() == 2);
        }
        return result;
    }

}
