/*
 * Serves the job pages of a web front end to a remote batch service. Each public srv method takes
 * request parameters in a Hashtable and answers with an XMLizable tree built from Doc, Content,
 * Grp, Tab, Row and related nodes, or with a Ref to another page. Remote work goes through the
 * EccmdInterface from getEccmdConnection, using the session from getECSession, and exceptions from
 * those calls are turned into a page by exceptionHandler. A per-instance basket of script paths
 * carries state between requests and is shared by srvStore, srvRemove, srvList and srvDoSubmit.
 * The usual flow is Store or List, then Submit to render the form, then DoSubmit to send jobs,
 * then Track, Details and Edit to follow them, with Delete and Kill to remove them.
 */
package torvilix.server.ecbatch.xml.jobs;

import torvilix.common.callback.LocalInputStream;
import torvilix.common.callback.LocalOutputStream;
import torvilix.common.database.Notification;
import torvilix.common.database.Subscription;
import torvilix.common.technical.StreamPlugThread;
import torvilix.common.text.Format;
import torvilix.common.text.Util;
import torvilix.common.xml.Action;
import torvilix.common.xml.Button;
import torvilix.common.xml.Col;
import torvilix.common.xml.Content;
import torvilix.common.xml.Dat;
import torvilix.common.xml.Doc;
import torvilix.common.xml.Err;
import torvilix.common.xml.Fil;
import torvilix.common.xml.Grp;
import torvilix.common.xml.Opt;
import torvilix.common.xml.Pad;
import torvilix.common.xml.Param;
import torvilix.common.xml.Ref;
import torvilix.common.xml.Row;
import torvilix.common.xml.Select;
import torvilix.common.xml.Serv;
import torvilix.common.xml.Tab;
import torvilix.common.xml.Tips;
import torvilix.common.xml.XMLizable;
import torvilix.ecbatch.eis.rmi.client.EccmdConnection;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.client.JobResult;
import torvilix.ecbatch.eis.rmi.client.QueueResult;
import torvilix.server.util.StateFulXML;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The <code>JobsEJB</code> EJB implementation class
 * 
 */
public class JobsEJB extends StateFulXML {

	private static final long serialVersionUID = 2932525890892286455L;

	/**
	 * Used only for warnings about failed deletions that the returned page does not report.
	 */
	private static final Logger _log = LogManager.getLogger(JobsEJB.class);

	/**
	 * Basket of script paths kept across requests on this stateful object. srvStore adds paths
	 * without duplicates, srvRemove drops one path or all of them, srvDoSubmit removes each path
	 * it submits, and srvList renders what is left.
	 */
	private final Vector<String> _scripts = new Vector<String>();

	/**
	 * Collects every parameter value whose key is exactly "jobid" or starts with "jobid." and asks
	 * the remote side to delete them all in one call. A failing deletion is only logged, and the
	 * caller still gets a Ref to the Track page. Only a failure to obtain the connection reaches
	 * exceptionHandler.
	 */
	public XMLizable srvDelete(final Hashtable<String, String> params) {
		try {

			final EccmdInterface eccmd = getEccmdConnection();
			final Enumeration<String> keys = params.keys();
			final List<String> jobIds = new ArrayList<String>();

			String param;

			// Hashtable enumeration order is unspecified, so the ids reach deleteJobs in no fixed
			// order.
			while (keys.hasMoreElements()) {
				param = keys.nextElement();
				if (param.startsWith("jobid.") || "jobid".equals(param)) {
					jobIds.add(params.get(param));
				}
			}

			final String[] toDelete = jobIds.toArray(new String[jobIds.size()]);

			// With no matching keys the array is empty and no remote call is made.
			if (toDelete.length > 0) {
				try {
					eccmd.deleteJobs(getECSession(), toDelete);
				} catch (final Exception e) {
					// There was an error in one of the jobs to be deleted.
					// But we don't care here. If jobs were deleted ok, then
					// fine.
					_log.warn("Can't delete job(s)", e);
				}
			}

			return new Ref(new Serv("ecaccess/Jobs/Track"));
		} catch (final Exception e) {
			return exceptionHandler(e);
		}
	}

	/**
	 * Shows one job fetched by getJobResult: a summary group, a table of its stdout, stderr and
	 * stdin files, copy actions, and buttons chosen by status. A missing "jobid" parameter and a
	 * null result both lead to the same "Jobid not found" page, while a remote exception goes to
	 * exceptionHandler.
	 */
	public XMLizable srvDetails(final Hashtable<String, String> params) {
		JobResult result = null;

		// Try to get the associated job in the list
		final String jobId = params.get("jobid");

		if (jobId != null) {

			try {
				result = getEccmdConnection().getJobResult(getECSession(),
						jobId);
			} catch (final Exception e) {
				return exceptionHandler(e);
			}
		}

		if (result == null) { // Jobid not found
			return new Doc(new Content(new Err(
					"Jobid not found",
					"You must give a valid jobid value. The complete list of your jobid"
							+ " values is provided thanks to the \"Job submissions\" interface."
							+ " Please read the \"Jobs list\" tips in the \"Job submissions\" interface.")));
		}

		final Content content = new Content();
		final Doc doc = new Doc("ecaccess/Jobs/Details", content);
		Grp grp = new Grp("Job execution summary", "Displays additional "
				+ "information concerning the job number " + jobId + ".");

		content.addComponent(grp);

		final String status = result.getStatus();

		grp.addComponents(new Dat[] {
				new Dat("JobId", result.getJobId()),
				new Dat("ECaccess queue", result.getQueue() + " ("
						+ result.getSystem() + ")"),
				new Dat("Status", status),
				new Dat("Schedule", Format.formatTime(result.getDateTime())),
				new Dat("Expiration", Format.formatTime(result
						.getExpiryDateTime())),
				new Dat("Try number", result.getTryDone() + "/"
						+ result.getTryCount()) });

		// RealId, Name and Comment rows appear only when present. Name and Comment must also pass
		// Util.isNotEmpty.
		if (result.getRealId() != null) {
			grp.addComponent(new Dat("RealId", result.getRealId()));
		}

		String name = result.getName();

		if (Util.isNotEmpty(name)) {
			grp.addComponent(new Dat("Name", name));
		}

		String comment = result.getComment();

		if (Util.isNotEmpty(comment)) {
			grp.addComponent(new Dat("Comment", comment));
		}

		// Each subscription that has a notification adds one row labelled by the notification id,
		// showing its name and comment. Subscriptions without a notification are skipped.
		for (final Subscription subscription : result.getSubscriptions()) {
			final Notification notification = subscription.getNotification();

			if (notification != null) {
				grp.addComponent(new Dat("Notification " + notification.getId(), notification
						.getName()
						+ " (" + notification.getComment() + ")"));
			}
		}

		// DONE only adds a tip here. The status branches below still treat DONE like any unlisted
		// status and offer just a Delete button.
		if ("DONE".equals(status)) {
			doc.addTips(new Tips(
					"Job result",
					"Your job is done. You can either download/edit the job files or return to the \"Job submissions\" interface to delete it."));
		}

		// Checkbox tab keyed "job". Its header row carries the jobid, and the file rows below use
		// ids "1" to "3", matching the "job.N.disp" params added with each of them.
		final Tab tab = new Tab("job", "checkbox");

		content.addComponent(new Grp(tab));

		tab.addComponents(new Object[] {
				new Row(jobId, true, null, new Col[] { new Col("Type"),
						new Col("Name"), new Col("Size") }),
				new Pad("Job files") });

		// A size above -1 means the stdout file exists. A size of exactly 0 still gets a row, but
		// false is passed as the second Row argument. The row key is the type letter plus the
		// jobid, for example "o123" for job 123, the same form srvEdit parses from its "job"
		// parameter.
		if (result.getOSize() > -1) {
			doc.addParam(new Param("job.1.disp", "job.o" + jobId));

			// Type Name Size
			final Row row = new Row("o" + jobId,
					result.getOSize() > 0,
					"Edit first lines of the stdout file for job \"" + jobId
							+ "\"",
					"ecaccess/Jobs/Edit",
					new Col[] {
							new Col("Stdout file"),
							new Col(new File(result.getOutput()).getName()),
							new Col(Format.formatSize(result.getOSize())) });

			row.setId("1");
			row.setImg("index.gif");
			tab.addComponent(row);
		}

		// Same pattern for stderr, with letter "e", display param job.2 and row id "2".
		if (result.getESize() > -1) {
			doc.addParam(new Param("job.2.disp", "job.e" + jobId));

			// Type Name Size
			final Row row = new Row("e" + jobId,
					result.getESize() > 0,
					"Edit first lines of the stderr file for job \"" + jobId
							+ "\"",
					"ecaccess/Jobs/Edit",
					new Col[] {
							new Col("Stderr file"),
							new Col(new File(result.getError()).getName()),
							new Col(Format.formatSize(result.getESize())) });

			row.setId("2");
			row.setImg("index.gif");
			tab.addComponent(row);
		}

		// Stdin uses letter "i" and id "3". Its tooltip promises the whole file rather than the
		// first lines, because srvEdit reads stdin to the end.
		if (result.getISize() > -1) {
			doc.addParam(new Param("job.3.disp", "job.i" + jobId));

			// Type Name Size
			final Row row = new Row("i" + jobId,
					result.getISize() > 0,
					"Edit the stdin file for job \"" + jobId + "\"",
					"ecaccess/Jobs/Edit",
					new Col[] {
							new Col("Stdin file"),
							new Col(new File(result.getInput()).getName()),
							new Col(Format.formatSize(result.getISize())) });

			row.setId("3");
			row.setImg("index.gif");
			tab.addComponent(row);
		}

		// The total counts only files that are present, treating -1 as 0. For example, sizes
		// o=100, e=-1 and i=50 give formatSize(150).
		tab.addComponents(new Object[] {
				new Pad("Total size: "
						+ Format.formatSize((result.getOSize() > -1 ? result
								.getOSize() : 0L)
								+ (result.getESize() > -1 ? result.getESize()
										: 0L)
								+ (result.getISize() > -1 ? result.getISize()
										: 0L))),
				new Action(new Select("select", "I want to",
						new Opt[] {
								new Opt("ecaccess/Files/Download",
										"Copy files to ECtrans spool"),
								new Opt("ecaccess/Files/CopyToEcfs",
										"Copy files to ECfs"),
								new Opt("ecaccess/Files/CopyToTorvilix",
										"Copy files to EChome") })) });

		// Status decides the actions. WAIT and STDBY skip this block and reach the Cancel page
		// after it. RETR offers Cancel and EXEC offers Kill, both posting to the Kill service,
		// which is srvDelete. STOP offers Delete or Retry. Every other status, DONE and INIT
		// included, offers Delete only.
		if (!"WAIT".equals(result.getStatus())
				&& !"STDBY".equals(result.getStatus())) {
			if ("RETR".equals(result.getStatus())) {
				doc
						.addTips(new Tips(
								"Job execution",
								"Your job has failed and has been requeued. As an alternative, you can view its status by "
										+ "consulting the \"Job submissions\" interface or by updating the current one. You can also cancel this job by "
										+ "pressing the \"Cancel\" button. The entry for this job in the \"Job submissions\" interface will then be removed."));

				// The "job" param is "i" plus the jobid, the stdin key form that srvEdit parses.
				doc.addComponents(new Param[] {
						new Param("jobid", result.getJobId()),
						new Param("queue", result.getLocation()),
						new Param("job", "i" + result.getJobId()) });

				content.addComponent(new Action(new Button("Cancel", "kill",
						"ecaccess/Jobs/Kill")));
			} else if ("EXEC".equals(result.getStatus())) {
				// The job is in EXEC status
				doc
						.addTips(new Tips(
								"Job execution",
								"Your job has not yet ended. As an alternative, you can view its status by "
										+ "consulting the \"Job submissions\" interface or by updating the current one. You can also kill this job by "
										+ "pressing the \"Kill\" button. The entry for this job in the \"Job submissions\" interface will then be removed."));

				doc.addComponents(new Param[] {
						new Param("jobid", result.getJobId()),
						new Param("queue", result.getLocation()),
						new Param("job", "i" + result.getJobId()) });

				content
						.addComponent(new Action(new Button("Kill", "kill",
								"ecaccess/Jobs/Kill")));
			} else if ("STOP".equals(result.getStatus())) {
				// STOP shows the job comment in a textarea named "message", converted with
				// unixToWindows; a null comment gives an empty box. Retry posts button "retry" to
				// the Edit service, and that value is what makes srvEdit add its Restart button.
				grp.addComponent(new Dat("Message", result.getComment() != null ? Format
						.unixToWindows(result.getComment())
						: "", "message", "textarea"));

				// The job is in STOP status
				doc
						.addTips(new Tips(
								"Job execution",
								"Your job has failed. As an alternative, you can retry to submit this job by pressing the \"Retry\" button. You can also remove this job by pressing the "
										+ "\"Delete\" button. The entry for this job in the \"Job submissions\" interface will then be removed."));

				doc.addComponents(new Param[] {
						new Param("jobid", result.getJobId()),
						new Param("job", "i" + result.getJobId()),
						new Param("queue", result.getLocation()) });

				content.addComponent(new Action(new Button[] {
						new Button("Delete", "delete", "ecaccess/Jobs/Delete"),
						new Button("Retry", "retry", "ecaccess/Jobs/Edit") }));
			} else {
				// The job is in any other status
				doc
						.addTips(new Tips(
								"Job execution",
								"Your job has not been submitted yet. "
										+ "You can remove this job by pressing the \"Delete\" button. The entry for this job "
										+ "in the \"Job submissions\" interface will then be removed."));

				// No "job" param here, so only jobid and queue accompany the Delete button.
				doc.addComponents(new Param[] {
						new Param("jobid", result.getJobId()),
						new Param("queue", result.getLocation()) });

				content.addComponent(new Action(new Button("Delete", "delete",
						"ecaccess/Jobs/Delete")));
			}

			return doc;
		}

		// The job is in WAIT or STDBY status
		doc
				.addTips(new Tips(
						"Job execution",
						"Your job has not yet started. As an alternative, you can view its status by "
								+ "consulting the \"Job submissions\" interface or by updating the current one. You can also cancel this job by "
								+ "pressing the \"Cancel\" button. The entry for this job in the \"Job submissions\" interface will then be removed."));

		// WAIT and STDBY pages carry the same three params as RETR and EXEC, with a Cancel button
		// that also posts to Kill.
		doc.addComponents(new Param[] { new Param("jobid", result.getJobId()),
				new Param("queue", result.getLocation()),
				new Param("job", "i" + result.getJobId()) });

		content
				.addComponent(new Action(new Button("Cancel", "kill",
						"ecaccess/Jobs/Kill")));

		return doc;
	}

	/**
	 * Submits one or more scripts to the queue chosen on the Submit page and reports the new job
	 * ids. Button "submitscripts" without a jobid submits every "path"-prefixed parameter. Button
	 * "submitscript" submits one script, taken from an uploaded file reference or from pasted
	 * text. With a true "on" flag and selected notifications, each script is submitted once per
	 * notification; otherwise it is submitted once with all of them. A missing button or queue, or
	 * nothing added to the result table, gives the "No scripts to submit" page.
	 */
	public XMLizable srvDoSubmit(final Hashtable<String, String> params) {
		final String button = params.get("button");
		final String queue = params.get("queue");
		final String jobid = params.get("jobid");
		final String on = params.get("on");
		Enumeration<String> en = params.keys();
		final List<String> array = new ArrayList<String>();

		String name;

		while (en.hasMoreElements()) {
			name = en.nextElement();
			// Notification ids come from "notid."-prefixed keys, matching the "notid" checkbox
			// table that srvSubmit builds.
			if (name.startsWith("notid.")) {
				array.add(params.get(name));
			}
		}

		final String[] notifications = array.toArray(new String[array.size()]);

		if (Util.isNotEmpty(button) && Util.isNotEmpty(queue)) {
			// "rn" is removed from params, and an absent or "false" value puts "ro" = "true" in
			// its place. This reaches the JobRequest only in the params branch below, because the
			// jobid branch does not take params.
			final String rn = params.remove("rn");

			if (rn == null || "false".equalsIgnoreCase(rn)) { // Don't renew
				params.put("ro", "true"); // Unset renue option
			}

			// A jobid, as sent by the Restart button of srvEdit, builds the request from that id
			// alone. Otherwise the settings come from the whole parameter table.
			final JobRequest options = jobid != null ? new JobRequest(jobid)
					: new JobRequest(params);

			// The table starts with exactly two components, the header row and the title pad. The
			// later "size() > 2" test and the "size() - 2" total both rely on that count.
			final Tab tab = new Tab(new Object[] {
					new Row(new Col[] { new Col("JobId"), new Col("Script name") }),
					new Pad("Script list") });

			final Vector<String> jobIds = new Vector<String>();

			// This branch requires no jobid. With a jobid, "submitscripts" submits nothing and
			// ends on the error page.
			if (jobid == null && "submitscripts".equals(button)) {
				// Possibly repeat on all selected jobs
				en = params.keys();

				try {
					final EccmdInterface eccmd = getEccmdConnection();

					while (en.hasMoreElements()) {
						name = en.nextElement();

						if (name.startsWith("path")) {
							final String script = params.get(name);

							// Each path leaves the basket before it is submitted, whether or not
							// the submission then succeeds.
							_scripts.remove(script);
							options.setScript(script);
							options.setQueue(queue);
							// One JobRequest is reused for every path, so script, queue and
							// notifications are reset on each pass. The erase flag stays false
							// throughout this branch.
							options.eraseScript(false);

							String result;

							// One-to-one mode: three selected notifications give three submissions
							// of the same script, each carrying one id. A null result adds an
							// error pad instead of a job row.
							if (on != null && !"false".equalsIgnoreCase(on)
									&& notifications.length > 0) {
								// One to one mode
								for (String notification : notifications) {
									options
											.setNotificationIds(new String[] { notification });

									if ((result = eccmd.submitJob(
											getECSession(), options)) == null) {
										tab.addComponent(new Pad(
												"Error: script " + script
														+ " has not been submited",
												true));

									} else {
										jobIds.add(result);
										tab.addComponent(new Row(new Col[] {
												new Col(result),
												new Col(script) }));
									}
								}

							} else {
								// Otherwise a single submission carries every selected id,
								// possibly none.
								options.setNotificationIds(notifications);

								if ((result = eccmd.submitJob(getECSession(),
										options)) == null) {
									tab.addComponent(new Pad("Error: script "
											+ script
											+ " has not been submited", true));

								} else {
									jobIds.add(result);
									tab.addComponent(new Row(new Col[] {
											new Col(result), new Col(script) }));
								}
							}
						}
					}
				} catch (final Exception e) {
					return exceptionHandler(e);
				}
			} else if ("submitscript".equals(button)) {
				final String filename = params.get("filename");
				final String cutAndPaste = params.get("cutandpaste");
				final String manPage = params.get("manpage");
				final boolean file = Util.isNotEmpty(filename);
				final boolean cut = Util.isNotEmpty(cutAndPaste);

				// Exactly one source is used, and an uploaded file wins when both filename and
				// pasted text are non-empty.
				if (file || cut) {
					try {
						String script = null;
						final EccmdInterface eccmd = getEccmdConnection();

						try {
							if (file) {
								// The script path is the text between the last "[" and the last
								// "]". For example, "run.sh[/tmp/x1]" gives "/tmp/x1".
								script = filename.substring(filename
										.lastIndexOf("[") + 1, filename
										.lastIndexOf("]"));
							} else {
								// transfer doc to a temp file ...
								script = eccmd.getTempFile(getECSession());

								final LocalOutputStream los = new LocalOutputStream(
										eccmd.putFile(getECSession(), script,
												0L));

								try (los) {
									los.write(Format.windowsToUnix(cutAndPaste)
											.getBytes());
								}
							}

							options.setScript(script);
							options.setQueue(queue);
							options.setManPage(manPage);

							if (on != null && !"false".equalsIgnoreCase(on)
									&& notifications.length > 0) {
								// Only the last submission passes true to eraseScript. With three
								// notifications the flags are false, false, true.
								for (int i = 0; i < notifications.length; i++) {
									options.eraseScript(i == notifications.length - 1);
									options
											.setNotificationIds(new String[] { notifications[i] });

									String result;

									if ((result = eccmd.submitJob(
											getECSession(), options)) == null) {
										tab.addComponent(new Pad("Error: script " + script
														+ " has not been submited",true));

									} else {
										jobIds.add(result);
										// The second column names the source. For
										// "run.sh[/tmp/x1]" it is "[run.sh uploaded file]"; for
										// pasted text it is "[script content editor]".
										tab.addComponent(new Row(new Col[] {
												new Col(result),
												new Col(
														"["
																+ (file ? filename
																		.substring(
																				0,
																				filename
																						.indexOf('['))
																		+ " uploaded file"
																		: "script content editor")
																+ "]") }));
									}
								}
							} else {
								// A single submission passes true to eraseScript.
								options.eraseScript(true);
								options.setNotificationIds(notifications);

								String result;

								if ((result = eccmd.submitJob(getECSession(),
										options)) == null) {
									tab.addComponent(new Pad("Error: script "
											+ script
											+ " has not been submited", true));

								} else {
									jobIds.add(result);
									tab.addComponent(new Row(new Col[] {
											new Col(result),
											new Col("["
													+ (file ? filename
															.substring(
																	0,
																	filename
																			.indexOf('['))
															+ " uploaded file"
															: "script content editor")
													+ "]") }));
								}
							}
						} catch (final Exception e) {
							// Any failure while preparing or submitting first tries deleteFile on
							// the script, for uploaded files as well as temp files. A failing
							// delete is only logged before the original exception is reported.
							try {
								eccmd.deleteFile(getECSession(), script, true);
							} catch (final Exception deleteError) {
								_log.warn("Can't delete script " + script,
										deleteError);
							}

							return exceptionHandler(e);
						}
					} catch (final Exception e) {
						// Catches a failure of getEccmdConnection, which happens before any script
						// exists.
						return exceptionHandler(e);
					}
				}
			}

			// Anything past the two fixed components counts here, job rows and error pads alike.
			if (tab.components.size() > 2) { // At least one job submitted
				final Content content = new Content();
				final Doc doc = new Doc("ecaccess/Jobs/DoSubmit", content);

				doc
						.addComponents(new Object[] { new Tips(
								"Track jobs",
								"As each job is begun it is assigned a job identity number (jobid). All jobids are kept track of by the "
										+ "\"Job submissions\" interface. You can access this interface to monitor your job requests thanks to "
										+ "the \"Job submissions\" menu.") });

				int i = 0;

				// One counter numbers the params across all jobs. Two jobs A and B without
				// errToOut give job.0=iA, job.1=oA, job.2=eA, job.3=iB, job.4=oB and job.5=eB,
				// each with a matching ".disp" param. With errToOut the stderr entries are left
				// out, so B starts at job.2.
				for (int j = 0; j < jobIds.size(); j++) {
					doc.addParam(new Param("job." + i + ".disp", "job.i"
							+ jobIds.elementAt(j)));
					doc.addParam(new Param("job." + i++, "i"
							+ jobIds.elementAt(j)));
					doc.addParam(new Param("job." + i + ".disp", "job.o"
							+ jobIds.elementAt(j)));
					doc.addParam(new Param("job." + i++, "o"
							+ jobIds.elementAt(j)));

					if (!options.getErrToOut()) {
						doc.addParam(new Param("job." + i + ".disp", "job.e"
								+ jobIds.elementAt(j)));
						doc.addParam(new Param("job." + i++, "e"
								+ jobIds.elementAt(j)));
					}
				}

				// "dspKeep" is "true" only when no notification was selected.
				doc.addParam(new Param("dspKeep", String
						.valueOf(notifications.length == 0)));

				// The total is the component count minus the two fixed ones, so error pads are
				// included.
				tab.addComponent(new Pad("Total: " + (tab.components.size() - 2)));

				// The starting date is parsed with JobRequest's date format. The summary shows it
				// formatted only for a new submission (no jobid) whose parsed date is not -1;
				// otherwise it shows "immediately".
				final long date = Format.toTime(JobRequest
						.getDateFormat(), options
						.getBatchStartingDate());

				content.addComponents(new Object[] {
						new Grp(
								"Request summary",
								"Your request has been successfully sent to the ECaccess queue "
										+ queue
										+ ".",
								new Object[] {
										new Dat("ECaccess queue name", queue),
										new Dat(
												"Batch starting date",
												jobid == null && date != -1 ? Format.formatTime(date):"immediately")
								}), new Grp(tab),
						new Action(new Button(
								"Transfer with ECtrans after execution", "job",
								"ecaccess/Files/Download")) });

				return doc;
			}
		}

		// Reached when button or queue is missing, or when no result line was added to the table.
		return new Doc(new Content(new Err("No scripts to submit",
				"You must select at least one script to submit. If you need "
						+ "help setting your scripts to be submitted, please go back to the previous screen and read the \"Script setting\" tips")));
	}

	/**
	 * Shows a job's stdout, stderr or stdin in a textarea. The "job" parameter is a type letter
	 * followed by the jobid: "o123" means stdout of job 123, "i123" stdin, and any other letter
	 * stderr. A parameter shorter than two characters gives the not-found page. The job's details
	 * come from the full job list matched on jobid, while the file content is read from "job:"
	 * plus the parameter.
	 */
	public XMLizable srvEdit(final Hashtable<String, String> params) {
		JobResult result = null;
		String jobId = null;
		String type = null;
		ByteArrayOutputStream out = null;

		final String param = params.get("job");
		final String button = params.get("button");

		if (param != null && param.length() > 1) {
			jobId = param.substring(1);

			type = param.charAt(0) == 'o' ? "Stdout" : param.charAt(0)
					== 'i' ? "Stdin" : "Stderr";
			out = new ByteArrayOutputStream();

			LocalInputStream lis = null;
			final JobResult[] jobList;

			try {
				final EccmdInterface eccmd = getEccmdConnection();

				jobList = eccmd.getJobList(getECSession());

				lis = new LocalInputStream(eccmd.getFile(getECSession(),
						"job:" + param, 0L));

				// Non-stdin files are read for one buffer only. If that first read returned all
				// 20480 bytes, a truncation marker is appended: a 50000-byte stdout shows its
				// first 20480 bytes plus the marker, and a 1000-byte one shows whole with no
				// marker. Stdin is read until readFully returns 0 or less.
				final byte[] buf = new byte[20480]; // 20Kb
				int count;
				boolean loop = true;

				while (loop && (count = StreamPlugThread.readFully(lis, buf, 0, buf.length)) > 0) {
					out.write(buf, 0, count);

					// Only the stdin file is read until the end
					if (!(loop = (param.charAt(0) == 'i'))) {
						if (count == 20480) {
							out.write("\n\n<< truncated ... >>".getBytes());
						}
					}
				}
			} catch (final Exception e) {
				return exceptionHandler(e);
			} finally {
				// The stream is closed whether or not reading failed, and close errors are
				// ignored.
				if (lis != null) {
					try {
						lis.close();
					} catch (final IOException ignored) {
						// Nothing!!
					}
				}
			}

			// Linear search over the job list. No match leaves result null, so the not-found page
			// is returned even though the file was already read.
			for (JobResult jobResult : jobList) {
				if (jobResult.getJobId().equals(jobId)) {
					result = jobResult;
					break;
				}
			}
		}

		if (result == null) { // Jobid not found
			return new Doc(new Content(new Err(
					"Jobid not found",
					"You must give a valid jobid value. The complete list of your jobid"
							+ " values is provided thanks to the \"Job submissions\" interface."
							+ " Please read the \"Jobs list\" tips in the \"Job submissions\" interface.")));
		}

		final String status = result.getStatus();
		final Content content = new Content();
		final Doc doc = new Doc("ecaccess/Jobs/Edit", content);
		// The header size follows the type: the stdout size for Stdout, the stdin size for Stdin,
		// and the stderr size otherwise.
		Grp grp = new Grp(type
				+ " content editor ("
				+ Format.formatSize("Stdout".equals(type) ? result.getOSize()
						: "Stdin".equals(type) ? result.getISize() : result
								.getESize())
				+ ")", "Displays " + type + " for job number " + jobId + ".");

		content.addComponent(grp);

		grp.addComponents(new Dat[] {
				new Dat("JobId", result.getJobId()),
				new Dat("ECaccess queue", result.getQueue() + " ("
						+ result.getSystem() + ")"),
				new Dat("Status", status),
				new Dat("Schedule", Format.formatTime(result.getDateTime())),
				new Dat("Expiration", Format.formatTime(result
						.getExpiryDateTime())),
				new Dat("Try number", result.getTryDone() + "/"
						+ result.getTryCount()) });

		if (result.getRealId() != null) {
			grp.addComponent(new Dat("RealId", result.getRealId()));
		}

		for (final Subscription subscription : result.getSubscriptions()) {
			final Notification notification = subscription.getNotification();

			if (notification != null) {
				grp.addComponent(new Dat("Notification " + notification.getId(), notification
						.getName()
						+ " (" + notification.getComment() + ")"));
			}
		}

		grp = new Grp();
		content.addComponent(grp);
		// The textarea is named "cutandpaste", the name srvDoSubmit reads for pasted scripts, so
		// Restart resubmits the edited text.
		grp.addComponent(new Dat(type + " content editor",
				out != null ? out.toString() : "", "cutandpaste", "textarea"));

		doc
				.addTips(new Tips(
						type + " content editor",
						"With the \"" + type +
								" content editor\" you can cut and paste the text"
								+ " to your computer."));

		if (!"Stdin".equals(type)) {
			doc
					.addTips(new Tips(
							type + " directory",
							"All non absolute PATH used in your script will be relative to ECSCRATCH."));
		}

		// "retry" comes from the STOP page of srvDetails. Only then is Restart shown, posting
		// jobid and queue with button "submitscript", so srvDoSubmit builds the request from the
		// jobid.
		if (button != null && "retry".equals(button)) {
			doc
					.addTips(new Tips(
							"Restart your job",
							"You can modify the text of your input script and click the \"Restart\" button to restart your job."));

			doc.addComponents(new Param[] {
					new Param("jobid", result.getJobId()),
					new Param("queue", result.getQueue()) });

			content.addComponent(new Action(new Button("Restart", "submitscript",
					"ecaccess/Jobs/DoSubmit")));
		}

		return doc;
	}

	/**
	 * Kill and delete share one path: the parameters go unchanged to srvDelete.
	 */
	public XMLizable srvKill(final Hashtable<String, String> params) {
		return srvDelete(params);
	}

	/**
	 * Renders the basket as a checkbox table named "path", matching the "path"-prefixed keys that
	 * srvSubmit and srvDoSubmit read. Tips, the remove-all header and the Submit button appear
	 * only while the basket has scripts.
	 */
	public XMLizable srvList(final Hashtable<String, String> params) {
		final Content content = new Content();
		final Doc doc = new Doc("ecaccess/Jobs/List", content);

		doc
				.addTips(new Tips(
						"Filling your basket",
						"You can browse directories, adding scripts to your basket. The basket remenbers all stored scripts. This"
								+ " way you can execute several scripts from several directories with the same parameters."));

		if (_scripts != null && !_scripts.isEmpty()) {
			doc.addTips(new Tips[] { new Tips(
					"Running scripts",
							"Select scripts with your mouse in the script list, and run it by clicking the \"Submit selected\" button."),
					new Tips(
							"Emptying your basket",
							"Remove all scripts from your basket by clicking the \"Remove all stored scripts\" icon or remove a single script by clicking its associated trash.") });
		}

		final Grp grp = new Grp("Stored script(s)",
				"Content of your ECaccess basket.");

		content.addComponent(grp);

		final Tab tab = new Tab("path", "checkbox");

		grp.addComponent(tab);

		// The header row is selectable only while the basket has scripts. It then points to the
		// Remove service as the remove-all action.
		final Row row = new Row();

		tab.addComponent(row);
		row.setSelectable(false);
		tab.addComponent(new Pad("TORVILIX scripts"));

		if (_scripts != null && !_scripts.isEmpty()) {
			row.setSelectable(true);
			// Remove all stored script
			row.setAlt("Remove all stored scripts");
			row.setService("ecaccess/Jobs/Remove");
		}
		// Name Path
		row.addCols(new Col[] { new Col("Name", null, "left"),
				new Col("Absolute path", null, "left") });

		int i = 0;

		if (_scripts != null && !_scripts.isEmpty()) {
			final Enumeration<String> entries = _scripts.elements();

			while (entries.hasMoreElements()) {
				final String value = entries.nextElement();

				// Remove this script from list
				final File file = new File(value);
				// Each row uses its full path as key and points to Remove, which drops exactly
				// that path. Row ids are 0-based positions in basket order.
				final Row drow = new Row(value, true, "Remove " + file.getName()
						+ " from the basket", "ecaccess/Jobs/Remove",
						new Col[] { new Col(file.getName(), null, "left"),
								new Col(file.getPath(), null, "left") });

				drow.setId(String.valueOf(i++));
				drow.setImg("trash.gif");
				drow.setSelected(false);
				tab.addComponent(drow);
			}

			if (i > 0) { // Not empty
				row.setSelectable(true);
			}
		} else {
			tab.addComponent(new Pad("No selected script(s).", true));
		}

		// i counts the rows added, so the total equals the basket size.
		tab.addComponent(new Pad("Total: " + i));

		if (_scripts != null && !_scripts.isEmpty()) {
			content
					.addComponent(new Action(new Button("Submit selected",
							"files", "ecaccess/Jobs/Submit")));
		}

		return doc;
	}

	/**
	 * An empty "path" clears the whole basket, a non-empty one removes that single entry, and a
	 * missing one changes nothing. Every case answers with a Ref to the List page.
	 */
	public XMLizable srvRemove(final Hashtable<String, String> params) {
		// First, let's find out which file we should remove to our personnal
		// list
		final String script = params.get("path");

		if (script != null) {
			if (script.length() == 0) {
				_scripts.clear();
			} else {
				_scripts.remove(script);
			}
		}

		return new Ref(new Serv("ecaccess/Jobs/List"));
	}

	/**
	 * Adds every "path"-prefixed value not already in the basket, so storing the same path twice
	 * keeps one copy. The answer is a Ref to the List page.
	 */
	public XMLizable srvStore(final Hashtable<String, String> params) {
		// Let's start with file storing ... we've got something to store
		final Enumeration<String> en = params.keys();

		String name;

		while (en.hasMoreElements()) {
			name = en.nextElement();

			if (name.startsWith("path") && !_scripts.contains(params.get(name))) {
				_scripts.add(params.get(name));
			}
		}

		return new Ref(new Serv("ecaccess/Jobs/List"));
	}

	/**
	 * Builds the submission form. Queues, the server's current time and the notifications are
	 * fetched first, and any failure there returns exceptionHandler's page. "path"-prefixed
	 * parameters become the script selection and select the "submitscripts" button. Without them
	 * the form offers a pasted script and a file upload and selects "submitscript", matching the
	 * two branches of srvDoSubmit.
	 */
	public XMLizable srvSubmit(final Hashtable<String, String> params) {
		// Get all available queues and notifications
		final QueueResult[] queueList;
		final long current;
		final Notification[] notifications;

		try {
			queueList = getEccmdConnection().getQueueList(getECSession());
			// The default for "Do not run before" uses the time from
			// EccmdConnection.getInstance(), not the local clock.
			current = EccmdConnection.getInstance().currentTimeMillis();

			notifications = getEccmdConnection().getNotificationList(
					getECSession());
		} catch (final Exception e) {
			return exceptionHandler(e);
		}

		String queue = params.get("queue");

		final Content content = new Content();
		final Doc doc = new Doc("ecaccess/Jobs/Submit", content);
		Grp grp = new Grp("Source script", "Submit a script.");

		content.addComponent(grp);

		boolean hasScripts = false;

		final Enumeration<String> en = params.keys();

		String name;

		while (en.hasMoreElements()) {
			name = en.nextElement();

			if (name.startsWith("path")) {
				// Only the first selected path carries the "Your selection" label; later ones get
				// a null label. Each keeps its parameter name as field name.
				grp.addComponent(new Dat(hasScripts ? null : "Your selection",
						params.get(name), name));
				hasScripts = true;
			}
		}

		if (hasScripts) { // We have something ...
			doc
					.addTips(new Tips(
							"Target scripts",
							"Scripts you have selected come from either the basket or the file interface. You can change your selection by returning to this previous interface."));
		} else {
			// We can upload a ECtrans file
			grp.addComponent(new Dat("Please write your script",
					"#\n#  Batch request script:\n#\n\n",
					"cutandpaste", "textarea"));
			grp.addComponent(new Fil("Or upload it from", "filename"));

			doc
					.addTips(new Tips[] { new Tips(
							"Script content editor",
									"With the \"script content editor\" you can either enter your text line by line, or cut and paste the text from your computer."),
							new Tips(
									"Script upload",
									"As an alternative to the \"script content editor\", you can press the \"Browse\" button to navigate"
											+ " on your hard disk and select a script file from your computer.") });
		}

		// Shown only when the server returned at least one notification. The "notid" table and the
		// "rn" and "on" checkboxes supply the keys srvDoSubmit reads.
		if (notifications.length > 0) {
			grp = new Grp("Subscription(s)",
					"Subscribe to  notification(s).");
			content.addComponent(grp);

			final Tab tab = new Tab("notid", "checkbox");

			grp.addComponent(tab);

			final Row row = new Row(null, false, null, null, new Col[] {
					new Col("Id"), new Col("Name"), new Col("Comment") });

			tab.addComponent(row);
			tab.addComponent(new Pad("Notification(s) list"));

			for (Notification notification : notifications) {
				final Row drow = new Row(String.valueOf(notification.getId()),
						true, null, null, new Col[] {
								new Col(String.valueOf(notification.getId())),
								new Col(notification.getName()),
								new Col(notification.getComment(), null, "left") });

				drow.setId(String.valueOf(notification.getId()));
				drow.setSelectable(true);
				tab.addComponent(drow);
			}

			row.setSelectable(false);
			tab.addComponent(new Pad("Total: " + notifications.length));
			grp.addComponent(new Dat(null, null, null, "checkbox",
					new Opt("rn", "automaticaly renew subscription", true)));
			grp.addComponent(new Dat(null, null, null, "checkbox",
					new Opt("on", "one script to one notification", true)));
		}

		grp = new Grp("Job settings", "Settings of your job request.");
		content.addComponent(grp);

		final Dat dat = new Dat("Select the ECaccess target queue", null,
				"queue", "select");

		// Only active queues are listed. Without a "queue" parameter, the first active queue is
		// preselected: if A is inactive and B and C are active, B is selected.
		for (QueueResult result : queueList) {
			if (result.isActive()) {
				queue = queue == null ? result.getName() : queue;
				dat.addComponent(new Opt(result.getName(), result.getName()
						+ " (" + result.getSystem() + ")", result.getName()
						.equals(queue)));
			}
		}

		final SimpleDateFormat formatter = new SimpleDateFormat(
				JobRequest.getDateFormat());

		// The server time is formatted in GMT with JobRequest's date format, the same format
		// srvDoSubmit uses to parse the request's starting date.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		grp.addComponent(new Dat("Job name", "stdin", "jn", null));
		grp.addComponent(new Dat("Do not run before ("
				+ JobRequest.getDateFormat() + ")", formatter
				.format(new Date(current)), "a", null));

		// The defaults here are 7 days to keep, a 600-second retry frequency and 0 retries, which
		// means retry is disabled.
		grp.addComponent(new Dat("Keep job input/output for (in days)", "7",
				"lt", null));

		doc
				.addTips(new Tips(
						"Current PATH",
						"The script you are going to submit will be executed in your ECSCRATCH domain. All non absolute PATH used"
								+ " in your script will be relative to this domain."));

		if (notifications.length > 0) {
			doc
					.addTips(new Tips(
							"Subscription to events",
							"You can ask that your job is run when the TORVILIX operational suite has reached some predefined "
									+ "stages, called notifications or events."));

			doc
					.addTips(new Tips(
							"Retry mechanism",
							"In order to benefit from the retry mechanism, you will need to make sure that any error in your job"
									+ " is correctly passed to the bach system and to ECaccess. Thiscan easily be achieved by "
									+ "using the \"set -e\" command (for the ksh)."));
		}

		doc
				.addTips(new Tips(
						"ECaccess target queue",
						"The first thing to decide is on which platform/scheduler you want to run your script. This platform/scheduler"
								+ " combination is referred to as ECaccess target queue and should be selected first. On the other end,"
								+ " the batch queue on the target platform at TORVILIX needs to be included within the script."));

		grp.addComponent(dat);
		grp.addComponent(new Dat(null, null, null, "checkbox", new Opt("nd",
				"script contains no directives", false)));
		grp.addComponent(new Dat(null, null, null, "checkbox", new Opt("eo",
				"redirect sterr to stdout", false)));
		content
				.addComponent(new Grp(new Dat[] {
						new Dat("Send mail to", getUser(), "mu", null),
						new Dat(null, null, null, "checkbox", new Opt[] {
								new Opt("mb", "at the begining"),
								new Opt("me", "at the end (on success)"),
								new Opt("mf", "at the end (on failure)"),
								new Opt("mr", "when restarted (on retry)") }) }));

		grp.addComponent(new Dat("Man page for your job", "", "manpage",
				"textarea"));
		grp.addComponent(new Dat("Retry frequency (in seconds)", "600", "rf",
				null));
		grp.addComponent(new Dat("Retry count (0:disabled)", "0", "rc", null));

		// The button value selects which srvDoSubmit branch runs, depending on whether scripts
		// were preselected.
		content.addComponent(new Action(new Button("Submit job", hasScripts
				? "submitscripts"
				: "submitscript", "ecaccess/Jobs/DoSubmit")));

		doc
				.addTips(new Tips[] { new Tips(
						"Mail notification",
								"Using an email address (TORVILIX email or other), tick the notification you want ECaccess to bring to your attention."),
						new Tips(
								"Run scripts",
								"After the basic settings (script and queues) you can press the \"Submit\" button to send your request to ECaccess.") });

		return doc;
	}

	/**
	 * Lists every job from getJobList in a checkbox table named "jobid", one row per job, each
	 * linking to the Details page, with DONE jobs pre-ticked. With at least one job, a "Delete
	 * selected" button posts to the Delete service.
	 */
	public XMLizable srvTrack(final Hashtable<String, String> params) {
		// Get all available jobs
		JobResult[] jobList = null;

		try {
			jobList = getEccmdConnection().getJobList(getECSession());
		} catch (final Exception e) {
			return exceptionHandler(e);
		}

		final Content content = new Content();
		final Doc doc = new Doc("ecaccess/Jobs/Track", content);

		doc
				.addTips(new Tips(
						"Jobs list",
						"All jobs are kept track of by their job identity number. "
								+ "The job status can be either \"STDBY\", \"INIT\", "
								+ "\"WAIT\", \"RETR\", \"EXEC\", \"DONE\" or \"STOP\"."));

		final Grp grp = new Grp("Jobs submitted by " + getUser(),
				"Use this interface to track jobs you have submitted to TORVILIX.");
		content.addComponent(grp);

		final Tab tab = new Tab("jobid", "checkbox");
		grp.addComponent(tab);

		final Row row = new Row(null, false, null, "ecaccess/Jobs/Track",
				new Col[] { new Col("JobId"), new Col("Name"),
						new Col("ECaccess queue"),
						new Col("Notification(s)"), new Col("Schedule"),
						new Col("Try number"), new Col("Status") });

		tab.addComponent(row);
		tab.addComponent(new Pad("Jobs list"));

		int i = 0;

		if (jobList != null && jobList.length > 0) {
			// Lets browse through the existing jobs
			StringBuilder subscriptions;

			for (JobResult job : jobList) {
				subscriptions = new StringBuilder();

				final Subscription[] list = job.getSubscriptions();

				// Each notification is appended with a leading space and the result is trimmed.
				// Two notifications X (id 1) and Y (id 2) give "X (1) Y (2)"; subscriptions
				// without a notification add nothing.
				for (Subscription subscription : list) {
					final Notification notification = subscription.getNotification();

					subscriptions.append(notification != null
							? " " + notification.getName() + " (" + notification.getId() + ")"
							: "");
				}

				final Row drow = new Row(job.getJobId(), true,
						"Track job \"" + job.getJobId() + "\"",
						"ecaccess/Jobs/Details", new Col[] {
								new Col(job.getJobId()),
								new Col(job.getName(), null, "left"),
								new Col(job.getQueue() + " ("
										+ job.getSystem() + ")"),
								new Col(subscriptions.toString().trim()),
								new Col(Format.formatTime(job.getDateTime())),
								new Col(job.getTryDone() + "/"
										+ job.getTryCount()),
								new Col(job.getStatus()) });

				// Row ids are 0-based positions in the returned job list.
				drow.setId(String.valueOf(i++));
				drow.setImg("index.gif");
				drow.setSelected("DONE".equals(job.getStatus()));
				tab.addComponent(drow);
			}
		}

		if (i > 0) { // Not empty
			row.setSelectable(true);

			doc
					.addTips(new Tips(
							"Job result",
							"To get more details about a job, select it with your mouse in the list by clicking the \"Track job\" icon."));

			doc
					.addTips(new Tips(
							"Delete",
							"You can delete one or more than one job by ticking the job(s) in the list and clicking the \"Delete selected\" button."));

			grp.addComponent(new Action(new Button("Delete selected", "selected",
					"ecaccess/Jobs/Delete")));
		} else if (i == 0) {
			tab.addComponent(new Pad("No jobs.", true));
		}

		// The total uses the array length, or 0 when the list is null.
		tab.addComponent(new Pad("Total: "
				+ (jobList == null ? 0 : jobList.length)));

		return doc;
	}

}
