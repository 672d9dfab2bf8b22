package torvilix.ecbatch.eis.rmi.job.module;

import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECcmdBase;
import torvilix.common.database.Job;
import torvilix.common.database.JobModule;
import torvilix.common.database.JobQueue;
import torvilix.common.database.JobStep;
import torvilix.common.database.Subscription;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ForkECios;
import torvilix.common.text.Format;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.QueueListElement;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.eccmd.Util;
import torvilix.ecbatch.eis.rmi.file.ECcmdFile;
import torvilix.ecbatch.eis.rmi.job.JobInfo;
import torvilix.ecbatch.eis.rmi.job.JobInterface;
import torvilix.ecbatch.eis.rmi.job.JobManagement;
import torvilix.ecbatch.eis.rmi.job.JobSubmit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.AndTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.StringTerm;
import javax.mail.search.SubjectTerm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Slurm extends JobInterface
{
    private static final Logger _log = LogManager.getLogger(Slurm.class);

    /**
     * Resolved once at class load, so all instances share the engine, database and status cache.
     */
    private static final EccmdEngine _eccmd = (EccmdEngine)
        StarterServer.getInstance(EccmdEngine.class);
    private static final ECcmdBase _dataBase = _eccmd.getECcmdBase();

    private static final JobStatusCache _cache = new JobStatusCache();

    /**
     * Configuration values are read once at class load, so later changes are not seen by a running
     * process.
     */
    private static final String _DEFAULT_QOS = Cnf.at("Slurm","defaultQos","normal");
    private static final String _DEFAULT_SHELL = Cnf.at("Slurm","defaultShell","/bin/sh");
    private static final String _TC_QOS = Cnf.at("Slurm","timeCriticalQos","timecrit1");
    private static final String _TC_WCKEY = Cnf.at("Slurm","timeCriticalWckey","tc1");
    /**
     * Mailbox for scheduler mail. It replaces any mail-user in filtered scripts and is passed as
     * -m on submit.
     */
    private static final String _POP_USER = Cnf.at("Mail","popUser");
    
    /**
     * Gets the search term for the mailbox
     * @return Search for SLURM mails only
     */
    @Override
    public SearchTerm getSearchTerm()
    {
        JobQueue[] queues = _getSlurmJobQueues();
        StringTerm[] terms = new StringTerm[queues.length+1];

        terms[0] = new SubjectTerm("SLURM Job_id=");
        
        int i = 1;
        for (JobQueue queue : queues) {
            terms[i++] = new FromStringTerm(queue.getMail());
        }
        // The subject prefix and any one queue's address in From must match. With no queues, only
        // the subject is checked.
        return (queues.length == 0) ? terms[0] : new AndTerm(terms[0], new OrTerm(Arrays.copyOfRange(terms, 1, terms.length)));
    }

    /**
     * Gets the SLURM queues defined in the database
     * @return The SLURM queues
     */
    private static JobQueue[] _getSlurmJobQueues()
    {
        List<JobQueue> queues = new ArrayList<JobQueue>();
        for (JobModule module : _dataBase.getJobModuleArray()) {
            // Only modules whose configured class is this one are used, and queues come in the
            // order the arrays are returned.
            if (module.getClasse().equals(Slurm.class.getName())) {
                for (JobQueue queue : _dataBase.getJobQueueArray()) {
                    if (queue.getJobModuleName().equals(module.getName())) {
                        queues.add(queue);
                    }
                }
            }
        }
        return queues.toArray(new JobQueue[queues.size()]);
    }

    /**
     * Gets the effective path
     *
     * @param dir Job working directory
     * @param file Expected job file
     * @param spool The default spooling file from ECacces
     * @return The effective job file
     */
    private static String _getPath(String dir, String file, String spool)
    {
        // A null file falls back to the spool file. A relative file goes under dir, so /home/u and
        // out.log give /home/u/out.log.
        if (file == null) {
            return spool;
        } else if (!file.startsWith("/")) {
            return dir + "/" + file;
        } else {
            return file;
        }
    }

    /**
     * Processes the input file
     *
     * @param job The filtered Job
     * @param fullExport Environment variables to add
     * @param shell The shell to use in the script
     * @param timeCritical Is this a time critical job?
     * @return Output file
     * @throws IOException Reading/writing failed
     * @throws EccmdException Invalid input file
     */
    private static JobStep _processInput(Job        job,
                                         String     fullExport,
                                         String     shell,
                                         boolean    timeCritical)
                                         throws EccmdException, IOException
    {
        File input = new File(job.getInput());
        File orig = new File(input.getAbsolutePath() + ".orig");

        // A .orig file left by an earlier run holds the unfiltered script. Restoring it first
        // keeps the filter from running on its own output.
        if (orig.exists()) {
            ECcmdFile.move(orig,input);
        }

        File tmp = new File(job.getInput() + ".temp");

        FileInputStream  fis  = new FileInputStream(input);
        FileOutputStream fos  = new FileOutputStream(tmp);

        BufferedReader   br   = new BufferedReader(new InputStreamReader(fis));
        BufferedWriter   bw   = new BufferedWriter(new OutputStreamWriter(fos));
        // Body lines are held here and appended after every directive and the export block,
        // because sbatch stops reading #SBATCH lines at the first command.
        StringWriter     sw   = new StringWriter();
        BufferedWriter   body = new BufferedWriter(sw);

        JobStep step = JobManagement.getNewJobStep(job,0);

        Vector<SlurmDirective> removed = new Vector<SlurmDirective>(); 
        
        ECUser ecuser = job.getSpool().getECUser();

        String line;
        int number = 0;
        String dir = ecuser.getDir();
        String error = null;
        String output = null;
        String qos = _DEFAULT_QOS;

        while ((line = br.readLine()) != null) {
            // Line numbers are zero-based positions in the original script. A shebang takes number
            // 0. Without one, the default shebang is written and the first script line, numbered
            // 0, is still processed below.
            if (number == 0) {
                if (!line.startsWith("#!/")) {
                    // Insert the shell name if no shell is mentioned
                    bw.write("#!" + shell + "\n");
                } else {
                    bw.write(line + "\n");
                    // Clearing the line makes the check below skip it, so the shebang is never
                    // parsed as a directive.
                    line = null;
                    number++;
                }
                if (line == null) {
                    continue;
                }
            }

            SlurmDirective sd = new SlurmDirective(line,number++);

            switch(sd.getDirective()) {
                // The directive is dropped from the script and recorded in the step. The value is
                // upper-cased and split at commas, so each of ALL, BEGIN, REQUEUE, END or FAIL in
                // the list sets its flags.
                case SlurmDirective.MAIL_TYPE:
                    removed.add(sd);

                    List<String> value = Arrays.asList(sd.getValue().toUpperCase().split(","));

                    step.setMailOnStart(value.contains("ALL") ||
                                        value.contains("BEGIN") ||
                                        value.contains("REQUEUE"));
                    step.setMailOnEnd(value.contains("ALL") ||
                                      value.contains("END"));
                    step.setMailOnError(value.contains("ALL") ||
                                        value.contains("FAIL"));
                    break;

                // The directive is dropped because scheduler mail goes to the polled mailbox. The
                // user's address is kept in the step unless it is that mailbox itself.
                case SlurmDirective.MAIL_USER:
                    removed.add(sd);

                    String notifyUser = sd.getValue();

                    if (!_POP_USER.equals(notifyUser)) {
                        step.setUserMail(notifyUser);
                    } else {
                        _log.warn("Notify user set to " + _POP_USER);
                    }
                    break;

                case SlurmDirective.OUTPUT:
                    // Don't write yet. Write later to force to the end of file.
                    output = sd.getValue();
                    break;

                case SlurmDirective.ERROR:
                    // Don't write yet. Write later to force to the end of file.
                    error = sd.getValue();
                    break;

                // The directive is kept in the script, and the value also resolves relative output
                // and error paths below.
                case SlurmDirective.WORKDIR:
                    dir = sd.getValue();
                    bw.write(line + "\n");
                    break;

                case SlurmDirective.QOS:
                    qos = sd.getValue();
                    break;
                
                default:
                    if (line.trim().startsWith("#SBATCH")) {
                        bw.write(line + "\n");
                    } else {
                        body.write(line + "\n");
                    }
            }
        }

        // Any qos from the script was dropped in the loop. A time-critical job always gets the
        // configured qos and wckey. Otherwise the script's last qos or the default is written.
        if (!timeCritical) {
            bw.write(new SlurmDirective(SlurmDirective.QOS,qos) + "\n");
        } else {
            bw.write(new SlurmDirective(SlurmDirective.QOS,_TC_QOS) + "\n");
            bw.write(new SlurmDirective(SlurmDirective.WCKEY,_TC_WCKEY) + "\n");
        }
        
        // Without --output, the default is the job output path plus "_" and the step real id. For
        // example, /spool/out and 7 give /spool/out_7. Relative paths are put under the working
        // directory.
        output = _getPath(dir,output,job.getOutput() + "_" + step.getRealId());

        // An explicit --error wins over ErrToOut. Only without one do both streams go to the
        // output file.
        if (error == null && job.getErrToOut()) {
            error = output;
        } else {
            error = _getPath(dir,error,job.getError() + "_" + step.getRealId());
        }

        step.setOutput(output);
        step.setError(error);

        // Force output/error directives to the end of the file
        bw.write(new SlurmDirective(SlurmDirective.OUTPUT,output) + "\n");
        bw.write(new SlurmDirective(SlurmDirective.ERROR,error) + "\n");

        bw.write("\n");
        // Scheduler mail always goes to the polled mailbox so getJobInfo(Message) can see start
        // and end events. ALL requests both.
        bw.write(new SlurmDirective(SlurmDirective.MAIL_USER,_POP_USER) + "\n");
        bw.write(new SlurmDirective(SlurmDirective.MAIL_TYPE,"ALL") + "\n");

        // The header is written before the first entry. The closing "#" only follows the last
        // entry when there are two or more.
        for (int i = 0; i < removed.size(); i++) {
            if (i == 0) {
                bw.write("\n#\n");
                bw.write("# Some directives in this script have been removed\n");
                bw.write("# by the ECAccess Slurm filter:\n");
                bw.write("#\n");
            }
            SlurmDirective directive = removed.elementAt(i);

            bw.write("# line " + directive.getLineNumber() +
                     ": " + directive.toStringWithNoComment() + "\n");

            if ((i != 0) && (i == removed.size() - 1)) {
                bw.write("#\n");
            }
        }

        // Exports come after the directives and before the body, so they are set before any user
        // command runs.
        if (fullExport.length() > 0) {
            bw.write("\n# ECaccess environment parameters:\n");
            bw.write(fullExport + "\n\n");
        }

        // Without this flush, part of the body could stay in body's buffer and be missing from sw.
        body.flush();

        bw.write(sw.toString());

        sw.close();
        br.close();
        // Closing bw flushes the temp file before it is moved.
        bw.close();

        // The input is moved aside before the temp file takes its name, leaving the unfiltered
        // script as .orig.
        ECcmdFile.move(input,orig);
        ECcmdFile.move(tmp,input);

        return step;
    }

    /**
     * Gets the job Informations
     *
     * @param jobStep The EC Job Step
     * @return Informations associated to the Job
     * @throws EccmdException Cannot use the cache
     * @throws IOException Cannot retrieve the cache
     */
    @Override
    public JobInfo getJobInfo(JobStep jobStep) throws EccmdException, IOException
    {
        // Served from the shared per-host cache.
        return _cache.getJobInfo(jobStep);
    }

    /**
     * Gets the Job Informations from a message
     *
     * @param message The message
     * @return Informations about the job
     * @throws MessagingException Unexpected message format
     * @throws IOException Unexpected message format
     */
    @Override
    public JobInfo getJobInfo(Message message) throws MessagingException, IOException
    {
        _log.debug("Processing Slurm message: " + message.getSubject());

        List<String> queueNames = new ArrayList<String>();
        for (JobQueue queue : _getSlurmJobQueues()) {
            queueNames.add(queue.getName());
        }
        if (queueNames.isEmpty()) {
            throw new IOException("No queue defined for the Slurm scheduler");
        }

        String queueName = null;

        // A later matching Received header replaces an earlier match, since the break leaves only
        // the inner loop.
        for (String received : message.getHeader("Received")) {
            for (String target : queueNames) {
                if (received.trim().startsWith("from " + target)) {
                    queueName = target;
                    break;
                }
            }
        }

        if (queueName == null) {
            throw new IOException("Message received from an unknown host");
        }

        String subject = message.getSubject();

        int space;

        // 13 is the length of "SLURM Job_id=", and the id must be followed by a space. For
        // example, "SLURM Job_id=4242 Name=run Ended, ..." from queue q gives real id "q.4242" and
        // status 1.
        if (subject == null ||
            !subject.startsWith("SLURM Job_id=") ||
            (space = subject.substring(13).indexOf(" ")) == -1) {
            throw new MessagingException("Message subject not recognized (" + subject + ")");
        }

        // The status is 1 for " Ended,", 0 for " Began," and -1 for any other subject.
        return new JobInfo(new InternalId(queueName,
                                          subject.substring(13,13+space).trim()).getRealId(),
                           0,
                           (subject.indexOf(" Ended,") != -1 ? 1 :
                                (subject.indexOf(" Began,") != -1 ? 0 : -1)));
    }

    /**
     * Gets environment variables formatted according to the shell
     * @param shell The shell to use
     * @param environment Set of parameters
     * @return String containing parameters to export
     */
    public static String _getFullExport(String shell, String environment)
    {
        // Parts are joined with "; " and the trailing space is trimmed. For example, bash with
        // "A=1;B=2" gives "export A='1'; export B='2';". The result is empty when shell or
        // environment is null or nothing is recognised.
        StringBuilder buffer = new StringBuilder();

        if (shell != null && environment != null) {
            for (String env :  environment.split(";")) {
                String export = _getExport(shell,env);
                if (export != null) {
                    buffer.append(export).append("; ");
                }
            }
        }
        return buffer.toString().trim();
    }

    /**
     * Gets an exported variable formatted according to the shell
     *
     * @param shell Shell to use
     * @param env One set of parameter
     * @return String with the export instruction in the shell format
     */
    public static String _getExport(String shell, String env)
    {
        // The -1 limit keeps an empty value, so "A=" is exported as A=''. "A=b=c" or a part
        // without '=' is rejected.
        String[] values = env.trim().split("=",-1);
        StringTokenizer tokenizer = new StringTokenizer(shell);
        String binary = tokenizer.nextToken();

        // For "/usr/bin/env bash" the shell is taken from the token after env.
        if (binary.endsWith("/env") && tokenizer.hasMoreTokens()) {
            binary =  tokenizer.nextToken();
        }
        
        if (values.length != 2) {
            _log.warn("Unrecognized environment parameter " + env 
                        + " (environment not set)");
            return null;
        } else if (binary.endsWith("/sh") || binary.endsWith("/bash") ||
                   "sh".equals(binary) || "bash".equals(binary)) {
            return "export " + values[0] + "='" + values[1] + "'";
        } else if (binary.endsWith("/ksh") || "ksh".equals(binary)) {
            return values[0] + "='" + values[1] + "'; export " + values[0];
        } else if (binary.endsWith("/csh") || "csh".equals(binary)) {
            return "setenv " + values[0] + " '" + values[1] + "'";
        } else {
            _log.warn("Unrecognized Shell '" + binary + "' (environment not set)");
            return null;
        }
    }

    /**
     * Update status
     *
     * @param info The job's state
     * @param job The job
     * @param step The sub-job
     * @throws EccmdException Update failed
     * @throws IOException Cannot retrieve information
     */
    @Override
    public void statusUpdate(JobInfo info, Job job, JobStep step)
                             throws EccmdException, IOException
    {
        // Completed (1) or aborted (-1)
        if (info.isStatus(1) ||
            info.isStatus(-1)) {
            ECUser ecuser = job.getSpool().getECUser();
            setECUser(ecuser);

            _log.debug("Try SACCT for JobInfo " + job.getRealId() +
                      " (jobId is " + step.getJobId() + ")");

            SACCT sacct = _getSACCTElement(ecuser.getName(),info.getRealId());

            // A job that sacct no longer reports cannot have its paths resolved, so the update
            // fails.
            if (sacct == null) {
                throw new EccmdException("No JobInfo found for job " + job.getId());
            }

            // Stored paths may still hold sbatch filename patterns. %j and %J become the Slurm id
            // and %N the node list from sacct, so the paths name the files actually written.
            String slurmId = new InternalId(job.getRealId()).getSlurmId();
            String nodeList = sacct.getNodeList();
            String output = step.getOutput();
            String error = step.getError();
            if (output != null) {
                StringBuilder sb = new StringBuilder(output);
                Format.replaceAll(sb,"%j",slurmId);
                Format.replaceAll(sb,"%J",slurmId);
                Format.replaceAll(sb,"%N",nodeList);
                step.setOutput(sb.toString());
            }

            if (error != null) {
                StringBuilder sb = new StringBuilder(error);
                Format.replaceAll(sb,"%j",slurmId);
                Format.replaceAll(sb,"%J",slurmId);
                Format.replaceAll(sb,"%N",nodeList);
                step.setError(sb.toString());
            }

            try {
                _dataBase.update(step);
            } catch (DataBaseException e) {
                String message = "Updating step " + step.getId() +
                                 " for job " + job.getId();
                _log.warn(message,e);
                throw new EccmdException(message,e);
            }
        }
    }

    /**
     * Complete operation
     *
     * @param job The EC Job
     * @param clean Archive the scripts
     * @throws EccmdException Completion failed
     * @throws IOException Cannot run subprocess
     */
    @Override
    public void completed(Job job, boolean clean) throws EccmdException, IOException
    {
        ECcmdFile fm = _eccmd.getFromRepository(job.getSpool().getECUser(),
                                                ECcmdFile.class);
        Hashtable<String, String> options = new Hashtable<String, String>();
        options.put("-h",job.getJobQueue().getHost());
        options.put("-u",fm.getUserDir());
        options.put("-i",job.getInput());
        options.put("-o",job.getOutput());
        options.put("-e",job.getError());
        options.put("-c",(clean ? "true" : "false"));

        setECUser(job.getSpool().getECUser());

        ForkECios exec = new ForkECios(getECUser().getName(),
                                       Util.getArgs(Cnf.at("Command","scomplete"),options));

        String[][] errors =
        {
            {"Error retrieving files: output","Could not retrieve output files"},
            {"Error retrieving files: error","Could not retrieve error files"},
            {"Error retrieving files: input","Could not retrieve input files"}
        };

        try {
            exec.start(7200000);
            if (!exec.check(new String[][]{{"SCOMPLETE: done"}},errors)) {
                throw new EccmdException(exec.getError());
            }
        } catch (IOException ioe) {
           throw new EccmdException(this,ioe);
        } finally {
            exec.close();
        }
    }

    /**
     * Checks for time critical jobs
     *
     * @param job The Job
     * @return <b>true</b>/<b>false</b>Is this a time critical job
     * @throws EccmdException Error accessing subscription
     */
    public static boolean _isTimeCritical(Job job) throws EccmdException
    {
        // Any subscription with a public notification makes the job time critical. Every failure,
        // runtime errors included, becomes an EccmdException.
        try {
            for (Subscription subscription : _dataBase.getSubscriptions(job)) {
                if (subscription.getNotification().getPublic()) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            throw new EccmdException(Slurm.class,t);
        }
    }

    /**
     * Job submission
     *
     * @param job The Job
     * @return Submission details
     * @throws EccmdException, IOException Submission failed
     */
    @Override
    public JobSubmit submit(Job job) throws EccmdException, IOException
    {
        JobQueue queue = job.getJobQueue();

        String host = queue.getHost();

        ECUser ecuser = job.getSpool().getECUser();

        ECcmdFile fm = _eccmd.getFromRepository(ecuser,ECcmdFile.class);

        boolean hasDirectives = job.getDirectives();
        String environment = getEnvironment();
        Hashtable<String, String> options = new Hashtable<String, String>();
        String shell = JobManagement.getShell(job);
        
        if (shell == null) {
            shell = _DEFAULT_SHELL;
        }

        String fullExport = _getFullExport(shell,environment);

        boolean timeCritical = _isTimeCritical(job);
        
        JobStep[] steps;

        // With directives, the script itself is rewritten. Without them, the same settings are
        // passed as command options instead.
        if (hasDirectives) {
            steps = new JobStep[] { _processInput(job,fullExport,shell,timeCritical) };
        } else {
            steps = JobManagement.getNewJobSteps(job,1);

            if (fullExport.length() > 0) {
                options.put("-v",fullExport);
            }

            if (shell != null) {               
                options.put("-s",_stripParameters(shell));
            }
            if (timeCritical) {
                options.put("-a",_TC_QOS);
                options.put("-b",_TC_WCKEY);
            }
        }

        options.put("-d",String.valueOf(hasDirectives));
        options.put("-u",fm.getUserDir());
        options.put("-c",fm.getScratchDir());
        options.put("-q",queue.getName());
        options.put("-i",job.getInput());
        options.put("-o",job.getOutput());
        // The -e option follows ErrToOut in both modes.
        if (job.getErrToOut()) {
            options.put("-e",job.getOutput());
        } else {
            options.put("-e",job.getError());
        }
        options.put("-m", _POP_USER);
        options.put("-h",host);

        try {
            ForkECios exec = new ForkECios(ecuser.getName(),fm.getUserDir(),
                                           Util.getArgs(Cnf.at("Command","sbatch"),
                                           options));
            try (exec) {
                exec.start(180000);
                if (!exec.check(new String[][]{{"Submitted batch job"}},null)) {
                    throw new EccmdException(exec.getMessage());
                }
            } catch (IOException ioe) {
                throw new EccmdException(this,ioe);
            }
    
            String output = exec.getMessage();
            
            _log.debug("Submission output for job " + job.getId() + ": " + output); 
            
            // 20 is the length of "Submitted batch job ". For example, "Submitted batch job 4242"
            // on queue q gives real id "q.4242".
            int i = output.indexOf("Submitted batch job ");
    
            if (i == -1) {
                _log.warn("Unexpected output: " + output);
                throw new EccmdException("Unexpected output from "
                                         + Cnf.at("Command","sbatch") + ": " + output);
            }
    
            return new JobSubmit(new InternalId(queue.getName(),
                                                output.substring(i+20).trim()).getRealId(),
                                                steps);
        } catch (EccmdException e) {
            throw e;
        } catch (Exception e) {
            throw new EccmdException(this,e);
        }
    }

    /**
     * Removes optional arguments from a shell parameter line
     * intended to '/usr/bin/env'
     * @param shell The shell definition
     * @return The processed shell
     */
    private static String _stripParameters(String shell)
    {
        // For example, "/usr/bin/env bash -l" gives "/bin/bash", "/usr/bin/env /opt/sh" gives
        // "/opt/sh", and "/bin/ksh -x" gives "/bin/ksh".
        StringTokenizer tokenizer = new StringTokenizer(shell);
        String binary = tokenizer.nextToken();
        
        if (binary.endsWith("/env") && tokenizer.hasMoreTokens()) {
            String script = tokenizer.nextToken();
            return script.startsWith("/") ? script : "/bin/" + script;
        } 
        return binary;
    }
    
    /**
     * Job deletion from the scheduler
     *
     * @param job The EC Job
     * @throws EccmdException, IOException Deletion failed
     */
    @Override
    public void delete(Job job) throws EccmdException, IOException
    {
        Hashtable<String, String> options = new Hashtable<String, String>();
        JobQueue queue = job.getJobQueue();
        String host = queue.getHost();
        options.put("-q",queue.getName());
        options.put("-h",host);

        ForkECios exec = new ForkECios(job.getSpool().getECUserName(),
                                       Util.getArgs(Cnf.at("Command","scancel"),
                                                    options,
                                                    new InternalId(job.getRealId()).getSlurmId()));
        try (exec) {
            exec.start(180000);
            if (!exec.check()) {
                throw new EccmdException(exec.getError());
            }
        } catch (IOException ioe) {
            throw new EccmdException(this,ioe);
        }

        String message = exec.getMessage();

        // scancel is expected to print nothing, so any output is treated as a failure.
        if (message.length() > 0) {
            _log.warn("Unexpected output: " + message);
            throw new EccmdException("Unexpected output from " + Cnf.at("Command","scancel") +
                                     ": " + message);
        }
    }

    /**
     * Formats the limits
     * @param limit The limit
     * @return The limit or 'unlimited' if the limit is empty
     */
    private static String _getLimit(String limit)
    {
        return "".equals(limit) ? "unlimited" : limit;
    }
    
    /**
     * Retrieves the job schedulers queue list
     *
     * @param queue The Queue
     * @return Non formatted iformation
     * @throws EccmdException Failed to retrieve queue list
     * @throws IOException Failed to retrieve queue list
     */
    @Override
    public QueueListElement[] getQueueList(JobQueue queue) throws EccmdException, IOException
    {
        Hashtable<String, String> options = new Hashtable<String, String>();
        String host = queue.getHost();
        options.put("-h",host);

        ForkECios exec = new ForkECios(getECUser().getName(),
                                       Util.getArgs(Cnf.at("Command","sacctmgr"),options));
        try (exec) {
            exec.start(180000);
            if (!exec.check()) {
                throw new EccmdException(exec.getError());
            }
        } catch (IOException ioe) {
            throw new EccmdException(this,ioe);
        }

        String message = exec.getMessage();

        // Empty output is an error here.
        if (message.length() == 0) {
            _log.warn("Unexpected output: " + message);
            throw new EccmdException("Unexpected output from " + Cnf.at("Command","sacctmgr") +
                                     ": " + message);
        }

        StringTokenizer tokenizer = new StringTokenizer(message,"\n");

        List<QueueListElement> result = new ArrayList<QueueListElement>();

        while (tokenizer.hasMoreElements()) {
            String line = tokenizer.nextToken();
            String[] values = line.split("\\|",-1);

            // Fields are name, priority, max wall, group jobs, max jobs per user and max CPUs, and
            // an empty limit is shown as unlimited. Other lines, such as headers, are logged and
            // skipped.
            if (values.length == 6) {
                result.add(new QueueListElement(values[0],
                                                "Priority=" + values[1] +
                                                ", MaxWall=" + _getLimit(values[2]) + 
                                                ", GrpJobs=" + _getLimit(values[3]) + 
                                                ", MaxJobsPerUser=" + _getLimit(values[4]) + 
                                                ", MaxCPUs=" + _getLimit(values[5])));
            } else {
                _log.warn("Unknown format for sacctmgr: " + line +
                             " (" + values.length + " elements)");
            }
        }

        return result.toArray(new QueueListElement[result.size()]);
    }
    
    /**
     * Job Displays command
     *
     * @param ecuser The EC User
     * @param realId The Real Job Id
     * @return The sacct parsed outpout
     * @throws EccmdException sacct command failed
     * @throws IOException sacct command failed
     */
    private static SACCT _getSACCTElement(String ecuser, 
                                          String realId) 
                                          throws EccmdException, IOException
    {
        // The real id carries the queue name, as in "q.4242", which selects the host to query.
        InternalId internalId = new InternalId(realId);
        String queueName = internalId.getQueueName();
        JobQueue queue;
        
        try {
            queue = JobManagement.getJobQueue(queueName);
        } catch (DataBaseException e) {
            throw new IOException("Queue " + queueName + " not found");
        }

        Hashtable<String, String> options = new Hashtable<String, String>();
        options.put("-h",queue.getHost());
        options.put("-j",internalId.getSlurmId());

        ForkECios exec = new ForkECios(ecuser,
                                       Util.getArgs(Cnf.at("Command","sacct"),options));

        try (exec) {
            exec.start(50000);
            if (!exec.check()) {
                throw new EccmdException(exec.getError());
            }
        } catch (IOException ioe) {
            throw new EccmdException("getSACCTElement",ioe);
        }

        StringTokenizer tokenizer = new StringTokenizer(exec.getMessage(),"\n");
        SACCT sacct = null;

        while (tokenizer.hasMoreElements()) {
            String line = tokenizer.nextToken();
            String[] params = line.split("\\|",-1);

            // Fields are Slurm id, status, exit code as code:signal, and node list, so "2:0" gives
            // exit code 2. Only the first row whose id equals the Slurm id exactly is used, so
            // step rows like "4242.batch" are skipped. Null is returned when none matches.
            if (params.length == 4) {
                if (params[0].equals(internalId.getSlurmId())) {
                    sacct = new SACCT(realId,params[3],params[1],
                                      Integer.parseInt(params[2].split(":")[0]));
                    break;
                }
            } else {
                _log.warn("Unknown format for sacct: " + line +
                          " (" + params.length + " elements)");
            }
        }

        return sacct;
    }

    /**
     * Job list
     *
     * @param ecuser The EC User
     * @param host Host
     * @param queue Queue
     * @return Set of parsed sacct lines
     * @throws EccmdException sacct execution failed
     * @throws IOException sacct execution failed
     */
    private static SACCT[] _getSACCTList(String ecuser, 
                                         String host, 
                                         String queue) 
                                         throws EccmdException, IOException
    {
        Hashtable<String, String> options = new Hashtable<String, String>();
        options.put("-h",host);

        ForkECios exec = new ForkECios(ecuser,Util.getArgs(Cnf.at("Command","sacct"),
                                       options));

        try (exec) {
            exec.start(50000);
            if (!exec.check()) {
                throw new EccmdException(exec.getError());
            }
        } catch (IOException ioe) {
            throw new EccmdException("getSACCTList",ioe);
        }

        List<SACCT> saccts = new ArrayList<SACCT>();

        StringTokenizer tokenizer = new StringTokenizer(exec.getMessage(),"\n");
        while (tokenizer.hasMoreElements()) {
            String line = tokenizer.nextToken();
            String[] params = line.split("\\|",-1);

            // Every row is kept with its id prefixed by the given queue. A step row "4242.batch"
            // becomes "q.4242.batch" and matches no job real id.
            if (params.length == 4) {
                saccts.add(new SACCT(new InternalId(queue,
                                                    params[0]).getRealId(),
                                   params[3],
                                   params[1],
                                   Integer.parseInt(params[2].split(":")[0])));
            } else {
                _log.warn("Unknown format for sacct: " + line +
                          " (" + params.length + " elements)");
            }
        }
        return saccts.toArray(new SACCT[saccts.size()]);
    }

    /**
     * SLURM Job vision
     */
    private static final class SACCT
    {
        private final String _realId;
        private final String _nodeList;
        private final String _status;
        private final int _exitCode;

        /**
         * Constructor
         *
         * @param realId EC Job Real Identifier
         * @param nodeList Node list
         * @param status Status
         * @param exitCode Exit code
         */
        SACCT(String realId, 
              String nodeList, 
              String status, 
              int exitCode)
        {
            _realId = realId;
            _nodeList = nodeList;
            _status = status;
            _exitCode = exitCode;
        }

        /**
         * Gets the EC Job Real Identifier
         *
         * @return The EC Job Real Identifier
         */
        String getRealId()
        {
            return _realId;
        }

        /**
         * Gets the Job Node List
         *
         * @return The Job Node List
         */
        String getNodeList()
        {
            return _nodeList;
        }

        /**
         * Gets the Job Exit Code
         *
         * @return The Job Exit Code
         */
        int getExitCode()
        {
            return _exitCode;
        }

        /**
         * Gets the Job status
         *
         * @return The ecbatch code corresponding to the Job Status
         */
        int getStatus()
        {
            // Prefix tests also match states with a suffix, such as "CANCELLED by 123". A -2
            // result is never stored by the cache.
            if (_status.startsWith("CONFIGURING") ||
                _status.startsWith("PENDING") ||
                _status.startsWith("SUSPENDED")) {
                return 2; // scheduled
            } else if (_status.startsWith("RUNNING") ||
                       _status.startsWith("COMPLETING") ||
                       _status.startsWith("RESIZING")) {
                return 0; // running
            } else if (_status.startsWith("COMPLETED")) {
                return 1; // completed
            } else if (_status.startsWith("CANCELLED") ||
                       _status.startsWith("FAILED") ||
                       _status.startsWith("NODE_FAIL") ||
                       _status.startsWith("PREEMPTED") ||
                       _status.startsWith("TIMEOUT")) {
                return -1; // aborted
            } else {
                // Don't handle other status
                return -2; 
            }
        }
    }

    /**
     * Cache of the SLURM job statuses per host
     */
    private static final class JobStatusCache
    {
        /**
         * Statuses are keyed by host, then by real id. _updates holds each host's last refresh
         * time in ms.
         */
        private final Hashtable<String, Hashtable<String,Integer>> _hosts =
            new Hashtable<String, Hashtable<String,Integer>>();
        private final Hashtable<String, Long> _updates =
            new Hashtable<String, Long>();

        /**
         * Job Status processing
         *
         * @param hosts Cached job statuses per host
         * @param jobStep The EC job
         * @return The Job informations
         * @throws IOException Cache lookup failed
         */
        private static JobInfo _getFromCache(Hashtable<String, Hashtable<String,Integer>> hosts,
                                             JobStep jobStep) throws IOException
        {
            // Returns null when the host was never filled or the job is not in it.
            Job job = jobStep.getJob();
            String realId = job.getRealId();
            Hashtable<String,Integer> jobs = hosts.get(job.getJobQueue().getHost());
            JobInfo result = null;

            if (jobs != null) {
                Integer status = jobs.get(realId);
                if (status != null) {
                    result = new JobInfo(realId,jobStep.getRealId(),status.intValue());
                    _log.debug("JobInfo found in cache for " + realId +
                               " (status=" + result.getStatus() + ") (jobId is " +
                               jobStep.getJobId() + ")");
                }
            }
            return result;
        }

        /**
         * Gets the information corresponding to a given job
         *
         * @param step The job step
         * @return The Job information
         * @throws EccmdException Cannot retrieve queue contents
         * @throws IOException Cannot retrieve queue contents
         */
        public synchronized JobInfo getJobInfo(JobStep step) throws EccmdException, IOException
        {
            // Synchronized, so only one caller refreshes a host at a time. The cache is shared by
            // all Slurm instances.
            JobQueue queue = step.getJob().getJobQueue();
            String host = queue.getHost();
            String module = queue.getJobModuleName();
            Job job = step.getJob();
            String ecuser = job.getSpool().getECUserName();
            String realId = job.getRealId();
            JobInfo result = null;

            Long lastUpdate = _updates.get(host);
            // Each host is refreshed at most once every 60000 ms. The timestamp is stored before
            // sacct runs, so if the listing throws, the cleared table stays empty until the next
            // window and lookups fall back to a per-job sacct call.
            if (lastUpdate == null  || System.currentTimeMillis() > (lastUpdate.longValue() + 60000)) {
                _log.debug("Filling the cache for " + host +
                           "(looking for " + realId + ") (jobId is " +
                           job.getId() + ")");
                Hashtable<String,Integer> jobs = _hosts.get(host);

                if (jobs == null) {
                    _log.debug("Initializing cache for " + host);
                    _hosts.put(host,jobs = new Hashtable<String,Integer>());
                } else {
                    _log.debug("Clearing cache for " + host);
                    jobs.clear();
                }
                _updates.put(host,System.currentTimeMillis());

                // Every listed job is named after the queue of the step that triggered the
                // refresh, since sacct rows carry only the Slurm id.
                for (SACCT sacct : Slurm._getSACCTList(ecuser,host,queue.getName())) {
                    int status;
                    // -2 is an unhandled status
                    if ((status = sacct.getStatus()) != -2) {
                        jobs.put(sacct.getRealId(),status);
                    }
                }

                _log.debug("Cache size for host " + host + " is " + jobs.size());
            }

            // A miss here costs one sacct call per lookup. A miss means the job was not listed,
            // had an unhandled status, or was stored under another queue's name.
            if ((result = _getFromCache(_hosts,step)) == null) {
                // Job not found in the cache
                _log.debug("Try SACCT for JobInfo " + realId +
                           " (jobId is " + job.getId() + ")");
                SACCT sacct = Slurm._getSACCTElement(ecuser,realId);
                int status;
                if (sacct != null && (status = sacct.getStatus()) != -2) {
                    result = new JobInfo(realId,step.getRealId(),status);
                    result.setMessage("Status " + result.getStatus() +
                                      " received from " + module +
                                      " (exitCode: " + sacct.getExitCode() + ")");
                    _log.debug("Status " + result.getStatus() + " found for " +
                               realId + " (jobId is " + job.getId() + ")");
                }
            }

            return result;
        }
    }

    /**
     * SLURM directive
     */
    private static final class SlurmDirective
    {
        static final int UNKNOWN   = -1;
        static final int MAIL_TYPE = 0;
        static final int MAIL_USER = 1;
        static final int OUTPUT    = 2;
        static final int ERROR     = 3;
        static final int WORKDIR   = 4;
        static final int QOS       = 5;
        static final int WCKEY     = 6;

        private static final String[] _directives =
        { "mail-type", "mail-user", "output","error","workdir","qos","wckey" };

        private String _name  = null;
        private String _value = null;
        /**
         * Stays -1 for directives built from a name and value.
         */
        private int _number = -1;

        /**
         * Constructor
         *
         * @param name Directive name
         * @param value Directive value
         */
        SlurmDirective(String name, String value)
        {
            _name = name;
            _value = value;
        }

        /**
         * Constructor
         *
         * @param directive Directive id
         * @param value Directive value
         */
        SlurmDirective(int directive, String value)
        {
            // The directive must be one of the constants from MAIL_TYPE (0) to WCKEY (6).
            this(_directives[directive],value);
        }

        /**
         * Constructor
         *
         * @param line One directive from the input file
         * @param number Line number
         */
        SlurmDirective(String line, int number)
        {
            _number = number;

            line = line.trim();

            // Accepts "#SBATCH --name=value", "#SBATCH --name", and the short forms -o, -e and -D
            // followed by a space. Anything else leaves the name null, which getDirective reports
            // as UNKNOWN.
            if (line.startsWith("#")) {
                line = line.substring(1).trim();
                if (line.startsWith("SBATCH")) {
                    line = line.substring(6).trim();
                    if (line.startsWith("--")) {
                        int index;
                        // Without '=', as in "--output out.log", the whole rest becomes the name.
                        // It then matches no known directive, and the line is copied unchanged.
                        if ((index = line.indexOf("=")) > 0) {
                            _name = line.substring(2,index).trim();
                            _value = line.substring(index+1).trim();
                        } else {
                            _name = line.substring(2).trim();
                            _value = null;
                        }
                    } else {
                        if (line.startsWith("-o ")) {
                            _name = _directives[OUTPUT];
                            _value = line.substring(3).trim();
                        } else if (line.startsWith("-e ")) {
                            _name = _directives[ERROR];
                            _value = line.substring(3).trim();
                        } else if (line.startsWith("-D ")) {
                            _name = _directives[WORKDIR];
                            _value = line.substring(3).trim();
                        }
                    }
                }
            }

            int index;

            if (_value != null && (index = _value.length()) > 1 &&
                _value.startsWith("\"") && _value.endsWith("\"")) {
                _value = ((index -= 1) > 0 ? _value.substring(1,index) : "");
            }

            int commentIndex;

            // A '#' from index 2 on starts a trailing comment, so "out.log # main" becomes
            // "out.log". A '#' at index 0 or 1 is kept.
            if (_value != null && (commentIndex = _value.indexOf("#")) > 1) {
                _value = _value.substring(0,commentIndex).trim();
            }
        }

        /**
         * Gets the directive value
         *
         * @return The directive value
         */
        String getValue()
        {
            return _value;
        }

        /**
         * Gets the line number
         *
         * @return The line number
         */
        int getLineNumber()
        {
            return _number;
        }

        /**
         * Gets the directive id
         *
         * @return The directive id
         */
        int getDirective()
        {
            // Names match case-insensitively, and the index returned equals the directive's
            // constant.
            for (int i = 0; _name != null && i < _directives.length; i++) {
                if (_directives[i].equalsIgnoreCase(_name)) {
                    return i;
                }
            }
            return UNKNOWN;
        }

        /**
         * Gets the directive as a command line
         *
         * @return The directive as a command line
         */
        @Override
        public String toString()
        {
            // For example, qos with value normal gives "#SBATCH --qos=normal". A null value drops
            // the "=".
            return "#SBATCH --" + this.toStringWithNoComment();
        }

        /**
         * Gets the directive as a command line
         *
         * @return The directive as a command line
         */
        public String toStringWithNoComment()
        {
            return _name + (_value != null ? "=" + _value : "");
        }
    }
    
    /**
     * SLURM internal identifier
     */
    static final class InternalId
    {
        private final String _queueName;
        private final String _slurmId;
        
        /**
         * Constructor
         *
         * @param id The Job Id
         * @throws IOException Invalid identifier
         */
        InternalId(String id) throws IOException
        {
            // Splits at the first dot, so a queue name cannot contain a dot while the Slurm part
            // may. For example, "q.4242.batch" gives queue "q" and id "4242.batch".
            int index = id.indexOf(".");

            if (index == -1) {
                throw new IOException("Invalid job identifier: " + id);
            }
            _queueName = id.substring(0, index);
            
            _slurmId = id.substring(index + 1);
        }

        /**
         * Constructor
         *
         * @param queueName The Queue Name
         * @param slurmId The Job Id
         */
        InternalId(String queueName, String slurmId)
        {
            _queueName = queueName;            
            _slurmId = slurmId;
        }
        
        /**
         * Gets the EC real job identifier
         */
        String getRealId()
        {
            return _queueName + "." + _slurmId;
        }
        
        /**
         * Gets the Queue Name
         */
        String getQueueName()
        {
            return _queueName;
        }
        
        /**
         * Gets the Original the SLURM job identifier
         */
        String getSlurmId()
        {
            return _slurmId;
        }
    }
}
