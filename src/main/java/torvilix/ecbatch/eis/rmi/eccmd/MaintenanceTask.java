/*
 * Audits one user's ecaccess directory against the jobs and transfers that the database lists with
 * exceptions for that user, and returns a text report of the mismatches. maintenance scans the
 * directory once. It collects job and transfer ids from job.iN and ect.iN names and flags
 * temporary files older than the engine start date. It then checks each side against the other in
 * both directions. When a script path is given, each mismatch also becomes a shell line, built by
 * deleteJob, deleteTransfer or deleteFile, that runs the removal as the user through su; quote
 * wraps every argument.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECcmdBase;
import torvilix.common.database.Job;
import torvilix.common.database.Transfer;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.text.Format;
import torvilix.common.text.Util;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.file.ECcmdFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MaintenanceTask - Compares a user's ecaccess directory with the database and
 * reports the differences, optionally writing a cleanup script.
 */
final class MaintenanceTask
{
	private static final Logger _log = LogManager.getLogger(MaintenanceTask.class);
	
	private static final EccmdEngine _eccmd = (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);
	private final ECUser _login;

	// =============================================================================

	public MaintenanceTask(ECUser login)
	{
		this._login = login;
	}

	// =============================================================================

	public String maintenance(String script, boolean append) throws SQLException, IOException, EccmdException, DataBaseException
	{
		// A non-empty script path opens that file, appending when append is true. An empty or null
		// path leaves out null, so only the report is produced.
		FileOutputStream out = Util.isNotEmpty(script) ? new FileOutputStream(new File(script), append) : null;
		StringBuilder result = new StringBuilder();
		
		ECcmdBase base = _eccmd.getECcmdBase();

		// Get the transfers and jobs with exceptions in the database for this user
		Transfer[] transfersInBase = base.getTransfersWithExceptions(_login.getName());
		Job[] jobsInBase = base.getJobsWithExceptions(_login.getName());

		// Get the user directory
		File dir = new File(ECcmdFile.getUserDir(_login));
		// When the directory is missing, the report holds only the no-directory line. When it
		// exists but lists no entries, nothing is compared, the result stays empty and the method
		// returns an empty string.
		if (dir != null && dir.exists())
		{
			File[] files = dir.listFiles();
			if (files != null && files.length > 0)
			{
				List<String> jobIdsInDirectory = new ArrayList<String>();
				List<String> transferIdsInDirectory = new ArrayList<String>();
				List<String> expiredTmpsInDirectory = new ArrayList<String>();
				// Maps each id to its job.i or ect.i file, so that the report can show the file's
				// modification time for an entry found only on disk.
				Hashtable<String, File> filesList = new Hashtable<String, File>();
				
				for (File file : files)
				{
					try
					{
						String name = file.getName();
						// Check expired temp files
						if (name.startsWith("tmp.") && file.lastModified() < _eccmd.getStartDate().getTime())
						{
							// A temp file counts as expired when it was last modified before the
							// engine start date. It is reported here even when no script is being
							// written.
							result.append("Expired temporary file for ").append(_login.getName()).append(": ").append(file.getAbsolutePath()).append(" (").append(Format.formatTime(file.lastModified())).append(")\n");
							expiredTmpsInDirectory.add(file.getAbsolutePath());
						}
						// Check missing ids
						// Only the "job.iXXX" and "ect.iXXX" files are checked because the rest of the files (a job's ".orig" input among them) are deleted with the same script
						if (name.matches("ect\\.i\\d+"))
						{
							// The id is what follows the five-character prefix; for example,
							// ect.i42 gives 42. Names with a suffix, such as job.i42.orig, fail
							// the pattern and are skipped.
							transferIdsInDirectory.add(name.substring(5));
							filesList.put(name.substring(5), file);
						}
						else if (name.matches("job\\.i\\d+"))
						{
							jobIdsInDirectory.add(name.substring(5));
							filesList.put(name.substring(5), file);
						}
					}
					catch (Throwable t)
					{
						// A failure on one entry is logged, and the scan moves on to the next
						// file.
						_log.warn("Processing: " + file.getAbsolutePath(), t);
					}
				}

				int size;

				//===========================================================
				//
				// Delete all the temporary file if any
				//
				if ((size = expiredTmpsInDirectory.size()) > 0 && out != null)
				{
					// Expired temp files are only written into the script, never deleted here. The
					// scan has already added them to the report.
					deleteFile(out, _login, expiredTmpsInDirectory.toArray(new String[expiredTmpsInDirectory.size()]));
				}
				
				//===========================================================
				//
				// Delete the jobs in the database but not in the directory
				//
				if ((size = jobsInBase.length) > 0)
				{
					for (int i = 0; i < size; i++)
					{
						Job job = jobsInBase[i];
						// Ids are compared as decimal strings, matching the digits taken from the
						// file names.
						String jobId = String.valueOf(job.getId());
						if (!jobIdsInDirectory.contains(jobId))
						{
							// The date comes from the job's spool start when both are present;
							// otherwise the report line has no date.
							String date = job.getSpool() != null && job.getSpool().getStartDate() != null ? " (" + Format.formatTime(job.getSpool().getStartDate().getTime()) + ")" : "";
							result.append("Job ").append(jobId).append(" in database but not in ").append(_login.getName()).append("'s ecaccess dir").append(date).append("\n");
							if (out != null)
							{
								// A database-only job is scripted as an ecjdel command run as the
								// user, not as an rm of files.
								deleteJob(out, _login, jobId);
							}
						}
					}
				}

				//===========================================================
				//
				// Erase remaining files 
				//
				if ((size = jobIdsInDirectory.size()) > 0)
				{
					for (int i = 0; i < size; i++)
					{
						String jobId = jobIdsInDirectory.get(i);

						// Check if the file is missing or not in database
						boolean found = false;
						// Linear search over the database jobs that stops at the first matching
						// id.
						for (int j = 0; !found && j < jobsInBase.length; j++)
						{
							found = jobId.equals(String.valueOf(jobsInBase[j].getId()));
						}
						if (!found)
						{
							File file = filesList.get(jobId);
							String date = file != null ? " (" + Format.formatTime(file.lastModified()) + ")" : "";
							result.append("Job ").append(jobId).append(" in ").append(_login.getName()).append("'s ecaccess dir but not in database").append(date).append("\n");
							if (out != null)
							{
								// Scripts the removal of the input, error and output files and the
								// .orig copy. For example, id 7 gives job.i7, job.e7, job.o7 and
								// job.i7.orig under the user directory, and rm -f makes any
								// missing ones harmless.
								deleteFile(out, _login, new String[]
								{ dir.getAbsolutePath() + "/job.i" + jobId, dir.getAbsolutePath() + "/job.e" + jobId, dir.getAbsolutePath() + "/job.o" + jobId, dir.getAbsolutePath() + "/job.i" + jobId + ".orig" });
							}
						}
					}
				}
				
				//===========================================================
				//===========================================================
				//===========================================================
				
				//===========================================================
				//
				// Delete the transfers in the database but not in the directory
				//
				if ((size = transfersInBase.length) > 0)
				{
					for (int i = 0; i < size; i++)
					{
						Transfer transfer = transfersInBase[i];
						String transferId = String.valueOf(transfer.getId());
						if (!transferIdsInDirectory.contains(transferId))
						{
							String date = transfer.getSpool() != null && transfer.getSpool().getStartDate() != null ? " (" + Format.formatTime(transfer.getSpool().getStartDate().getTime()) + ")" : "";
							result.append("Transfer ").append(transferId).append(" in database but not in ").append(_login.getName()).append("'s ecaccess dir").append(date).append("\n");
							if (out != null)
							{
								// A database-only transfer is scripted as an ectdel command run as
								// the user.
								deleteTransfer(out, _login, transferId);
							}
						}
					}
				}

				//===========================================================
				//
				// Erase remaining files 
				//
				if ((size = transferIdsInDirectory.size()) > 0)
				{
					for (int i = 0; i < size; i++)
					{
						String transferId = transferIdsInDirectory.get(i);

						// Check if the file is missing or not in database
						boolean found = false;
						for (int j = 0; !found && j < transfersInBase.length; j++)
						{
							found = transferId.equals(String.valueOf(transfersInBase[j].getId()));
						}
						if (!found)
						{
							File file = filesList.get(transferId);
							String date = file != null ? " (" + Format.formatTime(file.lastModified()) + ")" : "";
							result.append("Transfer ").append(transferId).append(" in ").append(_login.getName()).append("'s ecaccess dir but not in database").append(date).append("\n");
							if (out != null)
							{
								// For a transfer found on disk but not in the database, only its
								// ect.iN file is scripted for removal.
								deleteFile(out, _login, new String[]
										{ dir.getAbsolutePath() + "/ect.i" + transferId });
							}
						}
					}
				}
			}
		}
		else
		{
			result.append("No ecaccess directory for ").append(_login.getName()).append("\n");
		}
		

		StringBuilder header = new StringBuilder();
		StringBuilder footer = new StringBuilder();
		
		// Header and footer are added only when something was reported, so a user with nothing to
		// report yields an empty string.
		if (result.length() > 0)
		{
			header.append("============================================================\n");
			header.append("Report for user ").append(_login.getName()).append(" (" + _login.getComment()).append(")\n");
			header.append("============================================================\n").append("\n");
			footer.append("\n");
		}

		if (out != null)
		{
			// The script stream is closed before returning, so each call leaves a complete script
			// or appended block.
			out.close();
		}

		return header.append(result).append(footer).toString();
	}

	// =============================================================================

	public static void deleteJob(OutputStream out, ECUser ecuser, String jobId) throws IOException, EccmdException
	{
		// Produces a line such as su 'name' -c 'ecjdel '\''42'\''' for job 42. The id is quoted
		// inside the command, and the whole command is quoted again for su. The bytes use the
		// platform default charset.
		out.write(("su " + quote(ecuser.getName()) + " -c " + quote("ecjdel " + quote(jobId)) + "\n").getBytes());
	}

	// =============================================================================

	public static void deleteTransfer(OutputStream out, ECUser ecuser, String transferId) throws IOException, EccmdException
	{
		out.write(("su " + quote(ecuser.getName()) + " -c " + quote("ectdel " + quote(transferId)) + "\n").getBytes());
	}

	// =============================================================================

	public static void deleteFile(OutputStream out, ECUser ecuser, String[] files) throws IOException, EccmdException
	{
		for (String file : files)
		{
			// Writes one rm -f line per path, each run as the user and quoted twice, like the job
			// and transfer lines.
			out.write(("su " + quote(ecuser.getName()) + " -c " + quote("rm -f " + quote(file)) + "\n").getBytes());
		}
	}

	// =============================================================================

	private static String quote(String value)
	{
		// Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
		// keeps it literal; for example, it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
