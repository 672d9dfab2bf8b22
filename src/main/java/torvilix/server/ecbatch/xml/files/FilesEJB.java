/*
 * Serves the pages of a remote file browser and ECtrans transfer front end. Each public srv method
 * takes the request parameters as a Hashtable and returns an XML component tree: a Doc page, a Ref
 * redirect or file reference, or an error Doc. The instance keeps state between calls: the current
 * and last successfully listed directory of the EChome, ECfs, ECtmp and ECscratch domains, the
 * default ECtrans gateway and remote id, and two gateway-version flags. Cd services set a
 * directory and redirect to the matching List service, whose checkbox tables feed Del, Download,
 * the CopyTo services, Upload and FtpGet. Download builds a form whose .orig parameters DoDownload
 * turns into spooled transfers, which EctransSpool, EctransDetails and EctransAction then list,
 * show, remove or restart.
 */
package torvilix.server.ecbatch.xml.files;

import torvilix.common.technical.Cnf;
import torvilix.common.text.Format;
import torvilix.common.text.Util;
import torvilix.common.xml.Action;
import torvilix.common.xml.Button;
import torvilix.common.xml.Col;
import torvilix.common.xml.Content;
import torvilix.common.xml.Dat;
import torvilix.common.xml.Data;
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
import torvilix.ecbatch.eis.rmi.client.ECtransOptions;
import torvilix.ecbatch.eis.rmi.client.EccmdConnection;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;
import torvilix.ecbatch.eis.rmi.client.FileListElement;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.client.TransferRequest;
import torvilix.ecbatch.eis.rmi.client.TransferResult;
import torvilix.server.ejb.gateway.GatewayEJB;
import torvilix.server.util.StateFulXML;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The path fields hold relative paths as built by _normalizePath: "./" for a domain's root and a
 * trailing slash for a directory, e.g. "./run/out/". Domain prefixes (ec:, ectmp:, scr:, job:) are
 * never stored in these fields; they are added only when a path is handed to the EccmdInterface.
 */
public class FilesEJB extends StateFulXML
{

  private static final long serialVersionUID = 1710939592143777781L;

  /* ----------------- */
  /* - Private vars. - */
  /* ----------------- */

  private final String _dateFormat = JobRequest.getDateFormat();

  /**
   * True when the gateway reports version 200 or later; it only decides whether srvEctransSpool
   * shows the "Transfers history" button.
   */
  private final boolean _v2;
  /**
   * True for gateway version 420 or later; it adds the ECtmp copy entries to the EChome and
   * ECscratch action menus and lets the return buttons after a copy or delete open EctmpList.
   */
  private final boolean _v420;

  /**
   * Current ECfs directory, set by srvEcfsCd and by a successful srvEcfsList; it is the
   * destination of srvCopyToEcfs and the base directory for ecfs_ uploads.
   */
  private String _ecfsPath;
  /**
   * Current ECtmp directory, kept the same way by srvEctmpCd and srvEctmpList; destination of
   * srvCopyToEctmp and base for ectmp_ uploads.
   */
  private String _ectmpPath;
  /**
   * Current EChome directory; EChome paths are passed to the EccmdInterface with no domain prefix
   * at all.
   */
  private String _path;

  /**
   * Remote identifier for ECtrans: set by srvDoDownload from the form, falling back to the login
   * user, and offered again as the default in the next srvDownload form.
   */
  private String _uid;
  /**
   * Target gateway for ECtrans: starts as the remote gateway root, is replaced by the host
   * submitted to srvDoDownload, and prefills the gateway field of the download form.
   */
  private String _ectransHost;

  /**
   * Last directory each List service displayed successfully. When a listing fails, the matching
   * current path falls back to it, or to "./" when the failing path is that same directory.
   */
  private String _lastEcfsPath;
  private String _lastEctmpPath;
  private String _lastPath;
  private String _lastScratchPath;
  /**
   * Current ECscratch directory, sent to the EccmdInterface with the scr: prefix.
   */
  private String _scratchPath;

  /**
   * Every domain starts at its root "./". The version flags and the default ECtrans host come from
   * the gateway, and each lookup that throws falls back to false, false or null, so a failing
   * lookup does not stop construction.
   */
  public FilesEJB()
  {
    _ecfsPath = "./";
    _ectmpPath = "./";
    _scratchPath = "./";
    _path = "./";
    _lastEcfsPath = "./";
    _lastEctmpPath = "./";
    _lastScratchPath = "./";
    _lastPath = "./";

    boolean v2;
    try
    {
      // getGatewayVersionNumber is queried once per flag; e.g. a version of 300 gives _v2 true and
      // _v420 false, and 420 makes both true.
      v2 = getGatewayVersionNumber() >= 200;
    }
    catch (Exception e)
    {
      v2 = false;
    }
    _v2 = v2;

    boolean v420;
    try
    {
      v420 = getGatewayVersionNumber() >= 420;
    }
    catch (Exception e)
    {
      v420 = false;
    }
    _v420 = v420;

    try
    {
      // The remote gateway's root becomes the default target gateway shown in the download form
      // until a download request replaces it.
      _ectransHost = getRemoteGateway().getRoot();
    }
    catch (Exception e)
    {
      _ectransHost = null;
    }
  }

  /* ----------------------- */
  /* - Services functions. - */
  /* ----------------------- */

  public XMLizable srvDoDownload(Hashtable<String, String> params)
  {
    /* Get the target button. */
    String button = params.get("button");

    // Two modes. With button=download, posted by the srvDownload form, every selected file is
    // spooled as an asynchronous ECtrans transfer and a summary table is returned. Without it, the
    // first present key among path, job, ecfs, ectmp and scratch names one file, which is returned
    // as a Ref for a direct download.
    if (button != null && "download".equals(button))
    { /* We send all files to the ECtrans spool. */
      // Each transfer setting is taken out of params before the file keys are enumerated. A
      // checkbox counts as ticked only when its value is exactly "on"; an unticked checkbox is
      // simply absent.
      String host = params.remove("host");
      String keep = params.remove("keep");
      String option = params.remove("option");
      String mailto = params.remove("mailto");
      String onstart = params.remove("onstart");
      String onsuccess = params.remove("onsuccess");
      String onfailure = params.remove("onfailure");
      String onretry = params.remove("onretry");
      String notBefore = params.remove("notbefore");
      String lifeTime = params.remove("lifeTime");
      String retryFrequency = params.remove("retryFrequency");
      String retryCount = params.remove("retryCount");
      String priority = params.remove("priority");

      _ectransHost = host;
      _uid = params.remove("uid");

      // An empty or missing host is rejected before anything is spooled. The fallback of uid to
      // the login user happens only after this check, so it never hides a missing gateway.
      if (host == null || host.length() == 0)
      {
        return new Doc(new Content(new Err("No gateway specified for ECtrans", "You must enter the "
            + "gateway where you want to transfer your file(s). If you need help, please go back "
            + "to the previous screen and read the \"Target gateway\" tips")));
      }

      if (!Util.isNotEmpty(_uid))
        _uid = getUser();

      /* Build the option parameter. */
      StringBuilder opts = new StringBuilder();

      // The option string is a ;-separated list of key=value pairs with the free option first.
      // E.g. option "reject", mailto "x", only onstart ticked, lifeTime 7, retryFrequency 600,
      // retryCount 144 and priority 99 give
      // "reject;mailto=x;onstart=true;onsuccess=false;onfailure=false;onretry=false;lifeTime=7;retryFrequency=600;retryCount=144;priority=99".
      if (option != null)
        opts.append(option);

      if (mailto != null)
        opts.append((opts.length() == 0) ? "" : ";").append("mailto=").append(mailto);

      // The four notification flags are always written, as true or false, so every request states
      // each one explicitly rather than relying on a default.
      opts.append((opts.length() == 0) ? "" : ";").append("onstart=").append(
          ((onstart != null && "on".equals(onstart)) ? "true" : "false"));
      opts.append((opts.length() == 0) ? "" : ";").append("onsuccess=").append(
          ((onsuccess != null && "on".equals(onsuccess)) ? "true" : "false"));
      opts.append((opts.length() == 0) ? "" : ";").append("onfailure=").append(
          ((onfailure != null && "on".equals(onfailure)) ? "true" : "false"));
      opts.append((opts.length() == 0) ? "" : ";").append("onretry=").append(
          ((onretry != null && "on".equals(onretry)) ? "true" : "false"));

      opts.append((opts.length() == 0) ? "" : ";").append("lifeTime=").append(lifeTime);
      opts.append((opts.length() == 0) ? "" : ";").append("retryFrequency=")
          .append(retryFrequency);
      opts.append((opts.length() == 0) ? "" : ";").append("retryCount=").append(retryCount);
      opts.append((opts.length() == 0) ? "" : ";").append("priority=").append(priority);

      /* Create the transfer result table. */
      Tab tab = new Tab(new Object[] { new Row(new Col[] { new Col("Copyid"), new Col("Type"),
          new Col("Target", null, "left"), new Col("Source", null, "left") }),
          new Pad("ECtrans list") });
      // The enumeration is taken after the removals above, so the transfer settings are no longer
      // among the keys it visits.
      Enumeration<String> en = params.keys();

      try
      { /* We use the same command for the whole operation.*/
        // An exception on any file leaves the loop at once and only the error page is returned.
        // Transfers spooled earlier in the same loop are not withdrawn.
        EccmdInterface eccmd = getEccmdConnection();

        while (en.hasMoreElements())
        { /* We get all files considering each one individually. */
          String name = en.nextElement();
          String orig;

          // A key counts as a file only when a key + ".orig" entry exists. The .orig value, a
          // hidden field written by srvDownload, is the source path, and the key's own value is
          // the target name the user may have edited. The .orig keys themselves are skipped.
          if (name.endsWith(".orig") || (orig = params.get(name + ".orig")) == null)
            continue;

          // Maps the key prefix to the ECtrans source domain: path gives no prefix (EChome), job.
          // gives job:, ecfs gives ec:, ectmp gives ectmp:, scratch gives scr:. E.g. key "ecfs.3"
          // with orig "./data/a.grb" gives source "ec:./data/a.grb"; keys with any other prefix
          // are ignored.
          String from = ((name.startsWith("path")) ? "" : ((name.startsWith("job.")) ? "job:"
              : ((name.startsWith("ecfs")) ? "ec:" : ((name.startsWith("ectmp")) ? "ectmp:"
                  : ((name.startsWith("scratch")) ? "scr:" : null)))));

          if (from == null)
            continue;

          String target = params.get(name);
          // A blank target name drops that file from the request; the other files are still
          // spooled.
          if (target.length() > 0)
          {
            TransferRequest request = new TransferRequest();
            // The option string is applied to the request first and the setters run after it, so
            // remote id, gateway, source and target are the values of this request. The original
            // file is never marked for deletion.
            new ECtransOptions(opts.toString()).update(request);
            request.setRemote(_uid);
            request.setGateway(host);
            request.setSource(from + orig);
            request.setTarget(target);
            request.setDeleteOriginal(false);

            long date;

            // notbefore is parsed with the job date format. A result of -1 from Format.toTime
            // leaves the start unset; otherwise the same instant is given as both start date and
            // start time.
            if (notBefore != null && (date = Format.toTime(_dateFormat, notBefore.trim())) != -1)
            {
              request.setStartDate(date);
              request.setStartTime(date);
            }

            request.setKeepInSpool((keep != null && "on".equals(keep)) ? true : false);

            // spoolTransfer returns the copy id shown in the first column, the same id that
            // EctransSpool lists and EctransDetails looks up.
            String result = eccmd.spoolTransfer(getECSession(), request);

            tab.addComponent(new Row(new Col[] {
                new Col(result),
                new Col((("".equals(from)) ? "EChome file" : (("job:".equals(from))
                    ? "Job file" : (("scr:".equals(from)) ? "ECscratch file"
                    : (("ec:".equals(from)) ? "ECfs file" : (("ectmp:".equals(from))
                        ? "ECtmp file" : "File from unknow domain")))))),
                new Col(target, null, "left"), new Col(orig, null, "left") }));
          }
        }
      }
      catch (Exception e)
      {
        return exceptionHandler(e);
      }

      // The table starts with two components, its header Row and the title Pad, so a larger count
      // means at least one transfer was spooled. Otherwise control falls through to the "No files
      // to download" error at the end of the method.
      if (tab.components.size() > 2)
      { /* More than the leading table cell have been added: we return the table. */
        Content content = new Content();
        Doc doc = new Doc("ecaccess/Files/DoDownload", content);
        doc.addComponents(new Object[] { new Tips("Track transfers",
            "As each transfer is begun it is assigned a copy identity "
                + "number (copyid). All copyids are kept track of by the \"Monitoring\" interface. "
                + "You can access this interface to monitor your copy requests thanks to the \"File"
                + " transfers\" option in the \"Monitoring\" menu.") });
        // The total leaves out the two leading components; e.g. five components means three
        // spooled transfers.
        tab.addComponents(new Object[] {
            new Pad("Total: " + (tab.components.size() - 2)),
            new Action(new Button("Monitor file transfers", "doDownload",
                "ecaccess/Files/EctransSpool")) });
        content.addComponents(new Object[] {
            new Grp(
                "Request summary",
                "Your request has been successfully sent to your ECtrans agent.",
                new Object[] { new Dat("Gateway name", _ectransHost),
                    new Dat("Remote identifier", _uid) }), new Grp(tab) });
        return doc;
      }
    }
    else
    {
      // Single-file mode. The file comes from the first present key in the order path, job, ecfs,
      // ectmp, scratch, prefixed with its domain; e.g. key "scratch" = "./w/a.txt" gives
      // "scr:./w/a.txt". Here the key must be exactly "job", not "job.".
      boolean isEcfs = (params.containsKey("ecfs"));
      boolean isEctmp = (params.containsKey("ectmp"));
      long size;
      String name;

      if ((name = ((params.containsKey("path")) ? params.get("path")
          : ((params.containsKey("job")) ? "job:" + params.get("job") : (isEcfs) ? "ec:"
              + params.get("ecfs") : (isEctmp) ? "ectmp:" + params.get("ectmp") : (params
              .containsKey("scratch")) ? "scr:" + params.get("scratch") : null))) != null)
      { /* We process download of only one file. */
        try
        {
          EccmdInterface eccmd = getEccmdConnection();

          if (isEcfs || isEctmp)
          { /* For ECfs and ECtmp, the file is first copied to a temporary file. */
            String temp = eccmd.getTempFile(getECSession());
            eccmd.copyFile(getECSession(), name, temp);
            name = temp;
          }

          // The size is read from the file actually served, which for ECfs and ECtmp is the
          // temporary copy made just above.
          size = eccmd.getFileSize(getECSession(), name);
        }
        catch (Exception e)
        {
          return exceptionHandler(e);
        }

        /* Return a reference to the file. */
        return new Ref(new Data(getUser(), getToken(), name, new File(name).getName(), "DS",
            isEcfs, String.valueOf(size)));
      }
    }

    // Reached when neither mode found a file: no single-file key was given, or the spool loop
    // accepted no file because every target was blank or no .orig pair was present.
    return new Doc(new Content(new Err("No files to download", "You must select at least one file "
        + "to download. If you need help, please go back to the previous screen and read the tips.")));
  }

  //=============================================================================================

  public XMLizable srvDoUpload(Hashtable<String, String> params)
  {
    // Each uploaded file arrives under a key <domain>_<n> (the field names srvUpload creates)
    // whose value has the form name[path], plus an optional <key>.target field holding a new name.
    // The bracketed path is moved into the current directory of the chosen domain.
    Enumeration<String> files = params.keys();
    String lastName = null;
    Tab tab = new Tab(new Object[] {
        new Row(new Col[] { new Col("Source name"), new Col("Target name"), new Col("File size") }),
        new Pad("Uploaded files list") });

    try
    {
      EccmdInterface eccmd = getEccmdConnection();

      while (files.hasMoreElements())
      {
        String name = files.nextElement();

        // Only keys with one of the four upload prefixes are considered. The .target keys also
        // pass this test; they are dropped by the bracket check below when their value holds no ]
        // after a [.
        if (!name.startsWith("torvilix_") && !name.startsWith("scratch_")
            && !name.startsWith("ecfs_") && !name.startsWith("ectmp_"))
          continue;

        // lastName only feeds the domain label and the browse button after the loop; when several
        // domains appear, the prefix of the last key enumerated decides them.
        lastName = name;

        String target = params.get(name + ".target");
        String value = params.get(name);

        if (value != null)
        {
          int start = value.lastIndexOf("[");
          int end = value.lastIndexOf("]");

          // Example: value "notes.txt[abc123]" gives uploaded name "notes.txt" and source path
          // "abc123". With no .target text the file keeps the name notes.txt.
          if (end > start)
          {
            String uploaded = value.substring(0, start);
            target = (target == null || target.trim().length() == 0) ? uploaded : target;
            // The destination is the domain prefix plus the current directory and target name,
            // normalized as a file path with no trailing slash. E.g. key "scratch_1", _scratchPath
            // "./w/" and target "a.txt" give "scr:" + "./w/a.txt". A target whose .. climbs above
            // the root throws FileNotFoundException, which ends the whole upload through
            // exceptionHandler.
            String file = ((name.startsWith("scratch_")) ? "scr:" : ((name.startsWith("ecfs_")) ? "ec:" : ((name.startsWith("ectmp_")) ? "ectmp:" : ""))) + _normalizePath(
                true,
                ((name.startsWith("torvilix_")) ? _path + "/" : ((name.startsWith("scratch_")) ? ""
                    + _scratchPath + "/"
                    : ((name.startsWith("ecfs_")) ? _ecfsPath : ((name
                        .startsWith("ectmp_")) ? _ectmpPath : ""))))
                    + target);
            String real = value.substring(start + 1, end);

            // The size is read from the source path before moveFile runs, and it is what the table
            // reports for the file.
            long size = eccmd.getFileSize(getECSession(), real);
            eccmd.moveFile(getECSession(), real, file, false);

            tab.addComponent(new Row(new Col[] { new Col(uploaded), new Col(target),
                new Col(Format.formatSize(size)) }));
          }
        }
      }
    }
    catch (Exception e)
    {
      return exceptionHandler(e);
    }

    // The result page needs at least one recognised key and at least one moved file beyond the
    // header row and title Pad; otherwise the "No files to upload" error is returned.
    if (lastName != null && tab.components.size() != 2)
    {
      Content content = new Content();
      Doc doc = new Doc("ecaccess/Files/DoUpload", content);
      doc.addComponents(new Object[] { new Tips("Browse uploaded files",
          "As each selected file is uploaded, it is possible to return to "
              + "the target directory by clicking the button \"Browse uploaded files\".") });

      tab.addComponent(new Pad("Total: " + (tab.components.size() - 2)));

      // The label and the browse button map ecfs_ to ECfs, scratch_ to ECscratch and every other
      // prefix, ectmp_ included, to EChome.
      content.addComponents(new Object[] {
          new Grp("Files uploaded",
              "Files you have selected are now stored on your current EChome directory.",
              new Object[] {
                  new Dat("Target domain", ((lastName.startsWith("ecfs_")) ? "ECfs" : ((lastName
                      .startsWith("scratch_")) ? "ECscratch" : "EChome")) + " domain"), tab }),
          new Action(new Button("Browse uploaded files", "path", "ecaccess/Files"
              + ((lastName.startsWith("ecfs_")) ? "/EcfsList" : ((lastName.startsWith("scratch_"))
                  ? "/ScratchList" : "/TorvilixList"))))

      });
      return doc;
    }

    return new Doc(
        new Content(
            new Err("No files to upload",
                "You must select at least one file to upload. If you need help selecting "
                    + "your files to be uploaded, please go back to the previous screen and"
                    + " read the \"Local files\" tips")));
  }

  //=============================================================================================

  public XMLizable srvDownload(Hashtable<String, String> params)
  {
    long current;

    try
    {
      // The default not-before time comes from the EccmdConnection instance rather than from
      // System.currentTimeMillis; if that call fails, only the error page is returned.
      current = EccmdConnection.getInstance().currentTimeMillis();
    }
    catch (Exception e)
    {
      return exceptionHandler(e);
    }

    String dspKeep = params.get("dspKeep");
    // The keep-in-spool checkbox is shown unless dspKeep is given and is not "true" in any case.
    // In that case a hidden keep=on is sent instead, so srvDoDownload always keeps the spool copy.
    boolean displayKeep = (dspKeep == null) || ("true".equalsIgnoreCase(dspKeep));
    Content content = new Content();
    Doc doc = new Doc("ecaccess/Files/Download", content);
    doc.addTips(new Tips[] {
        new Tips(
            "Target file(s)",
            "You can either rename a target file or cancel its transfer by leaving "
                + " its associated field blank. However, you need at least one file to be properly set"
                + " in order to process a download."),
        new Tips(
            "Target gateway",
            "Files are downloaded thanks to your ECaccess gateway. Your download request will"
                + " succeed only if the specified gateway is accessible from Torvilix and is running."),
        new Tips(
            "Priorities",
            "Two transfers can happen in parallel for each user by selecting different priorities."
                + " Priorities 0-49 will use one fast queue and priorities 50-99 will use a slower queue."
                + " Small files should better be sent to the fast queue and large files to the slow queue."), });
    Grp grp = new Grp("Target file(s)",
        "Download file(s) from your current remote Torvilix directory to your local hard disk.");
    content.addComponent(grp);

    Enumeration<String> en = params.keys();
    boolean noFiles = true;

    while (en.hasMoreElements())
    {
      String name = en.nextElement();

      // .disp keys only carry display names for their base key, so they are skipped here. Every
      // other key with a domain prefix becomes one editable target-name field.
      if (name.endsWith(".disp"))
        continue;

      String from = ((name.startsWith("path")) ? "" : ((name.startsWith("job.")) ? "job:"
          : ((name.startsWith("ecfs")) ? "ec:" : ((name.startsWith("ectmp")) ? "ectmp:"
              : ((name.startsWith("scratch")) ? "scr:" : null)))));

      if (from == null)
        continue;

      String value = params.get(name);
      String disp = params.get(name + ".disp");
      // The field is named after the key and prefilled with the display name or the file's base
      // name. E.g. key "path.0" with value "./src/run.sh" gives field path.0 = "run.sh" and hidden
      // path.0.orig = "./src/run.sh", the pair srvDoDownload matches. Only the first field gets a
      // label.
      grp.addComponent(new Dat((noFiles) ? "The target name" : null, ((disp == null) ? new File(
          value).getName() : disp), name, null));

      doc.addParam(new Param(name + ".orig", value));
      noFiles = false;
    }

    if (noFiles)
    {
      return new Doc(
          new Content(
              new Err("No files to download",
                  "You must select at least one file to download. If you need help "
                      + "selecting your files to be downloaded, please go back to the previous "
                      + "screen and read the \"Download files\" tips")));
    }

    // The if-exists choice (reject preselected, append, resume, overwrite) reaches srvDoDownload
    // as the option parameter, which leads the option string.
    grp.addComponents(new Dat[] { new Dat("If the target file already exists", null, "option",
        "select", new Opt[] { new Opt("reject", "reject", true),
            new Opt("append", "append", false), new Opt("resume", "resume", false),
            new Opt("overwrite", "overwrite", false) }) });

    if (displayKeep)
      grp.addComponent(new Dat(null, null, null, "checkbox",
          new Opt("keep", "keep in the spool")));
    else
      doc.addParam(new Param("keep", "on"));

    // Gateway and remote id default to the values kept by the previous srvDoDownload or set in the
    // constructor.
    content.addComponent(new Grp("Target host", null, new Dat[] {
        new Dat("The target ECaccess gateway", _ectransHost, "host", null),
        new Dat("And the remote identifier", _uid, "uid", null) }));

    // The default not-before time is formatted in GMT with the same _dateFormat pattern that
    // srvDoDownload parses.
    SimpleDateFormat formatter = new SimpleDateFormat(_dateFormat);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

    // Defaults: the transfer expires after 7 days and has priority 99, inside the 50-99 range the
    // tips describe as the slower queue.
    content
        .addComponent(new Grp(new Dat[] {
            new Dat("Do not run before (" + _dateFormat + ")",
                formatter.format(new Date(current)), "notbefore", null),
            new Dat("Transfer expires after (in days)", "7", "lifeTime", null),
            new Dat("Transmission priority 0-99 (default: 99)", "99", "priority", null) }));

    content.addComponent(new Grp(new Dat[] {
        new Dat("Send mail to", getUser(), "mailto", null),
        new Dat(
            null,
            null,
            null,
            "checkbox",
            new Opt[] { new Opt("onstart", "at the begining", false),
                new Opt("onsuccess", "at the end (on success)", false),
                new Opt("onfailure", "at the end (on failure)", false),
                new Opt("onretry", "when restarted (on retry)") }) }));

    // Retry defaults: every 600 seconds, up to 144 times; the field label states that a negative
    // count disables retries.
    content.addComponent(new Grp(new Dat[] {
        new Dat("Retry frequency (in seconds)", "600", "retryFrequency", null),
        new Dat("Retry count (<0:disabled)", "144", "retryCount", null) }));

    content.addComponent(new Action(new Button("Send file(s) to your target gateway", "download",
        "ecaccess/Files/DoDownload")));

    return doc;
  }

  //=============================================================================================

  public XMLizable srvEcfsList(Hashtable<String, String> params)
  {
    // goto, the name of the Browse select, takes precedence over ecfs; with neither, the current
    // _ecfsPath is listed again.
    String ecfsPath = params.get("goto");
    ecfsPath = (ecfsPath == null) ? params.get("ecfs") : ecfsPath;

    if (ecfsPath != null)
      try
      {
        // _normalizePath throws only when .. climbs above the root, e.g. "/../x". A path like
        // "/a/./b" becomes "./a/b/".
        ecfsPath = _normalizePath(false, ecfsPath);
      }
      catch (FileNotFoundException fnfe)
      {
        return new Doc(
            new Content(
                new Err(
                    "Invalid ECfs path directory",
                    "If you have provided this value by hand, please ensure it is "
                        + "a valid ECfs directory (do not forget the leading '/'). In order "
                        + "to avoid this kind of error, it is hightly recommended to browse "
                        + "your directory by using the ECfs interface. To automate files "
                        + "operations, please use the batch interface.")));
      }
    else
      ecfsPath = _ecfsPath;

    String parent = null;

    // The parent is the path cut after its second-last slash: "./a/b/" gives "./a/", "./a/" gives
    // "./", and the root "./" has no slash before its last character (pos -1), so it is its own
    // parent.
    int pos = ecfsPath.substring(0, ecfsPath.length() - 1).lastIndexOf("/");

    if (pos > 0)
    {
      try
      {
        parent = _normalizePath(false, ecfsPath.substring(0, pos + 1));
      }
      catch (FileNotFoundException fnfe)
      {
        parent = ecfsPath;
      }
    }
    else
      parent = ecfsPath;

    FileListElement[] result;

    try
    {
      // The listing runs before _ecfsPath changes, so apart from the fallback below a failed
      // listing leaves the stored state as it was.
      result = getEccmdConnection().getFileList(getECSession(), "ec:" + ecfsPath);
    }
    catch (Exception e)
    {
      // If the remembered path already equals the last good one, that directory itself can no
      // longer be listed and the view resets to "./"; otherwise it returns to _lastEcfsPath. E.g.
      // srvEcfsCd stored "./bad/" after "./ok/" was listed: the failure sets _ecfsPath back to
      // "./ok/".
      _ecfsPath = ((_ecfsPath.equals(_lastEcfsPath)) ? "./" : _lastEcfsPath);
      return exceptionHandler(e);
    }

    // Committed only after a successful listing; _lastEcfsPath follows at the end, once the page
    // is built.
    _ecfsPath = ecfsPath;
    Content content = new Content();
    Doc doc = new Doc("ecaccess/Files/EcfsList", content);
    // The Download tip reads the Other/maxEcfsDownloadSize setting and applies Long.parseLong to
    // it outside any try block, so the setting must hold a number for this page to build.
    doc.addTips(new Tips[] {
        new Tips(
            "ECfs Warning",
            "Reading and writing files to ECfs directory usually take time,"
                + " so depending the size of your files your request can take several minutes to be performed."),
        new Tips(
            "Browse files",
            "You can change your current ECfs directory by using the directory box"
                + " and the \"Browse\" button, or by clicking a directory in the list."),
        new Tips(
            "Download files",
            "Select files with your mouse in the list by ticking them and selecting the"
                + " \"Copy files to ECtrans spool\" option (asynchronous ECtrans download),"
                + " or by clicking the \"Transfer\" icon of a single file in the list"
                + " (synchronous download). For synchronous download, only files under "
                + Format.formatSize(Long.parseLong(Cnf.at("Other", "maxEcfsDownloadSize")))
                + " can be downloaded. For larger files you need to use either your ECscratch"
                + " domain or your EChome domain."),
        new Tips(
            "Copy files",
            "Select files with your mouse in the list by ticking them and selecting"
                + " the appropriate \"Copy files to\" option. This way you can copy files from your ECfs directory"
                + " to either your EChome or ECscratch directory.") });
    Grp grp = new Grp("Paths are relative to your " + getUser() + " ECfs directory.",
        "Direct access to your ECfs files and directories. Every file in"
            + " this domain can be copied, downloaded or deleted.");
    content.addComponent(grp);
    // The Browse select (field goto) lists the parent first, labelled "." at the root and ".."
    // elsewhere, then each subdirectory as a normalized directory path.
    Dat dat = new Dat("Browse", null, "goto", "select", false, true, true);
    grp.addComponent(dat);
    dat.addComponent(new Opt(parent, (("./".equals(ecfsPath)) ? "." : ".."), true));

    for (FileListElement element : result)
    {
      if (element.isDirectory())
      {
        try
        {
          // A subdirectory whose path cannot be normalized is left out of the select without any
          // message.
          String value = _normalizePath(false, _ecfsPath + "/" + element.getName());
          dat.addComponent(new Opt(value, element.getName()));
        }
        catch (FileNotFoundException fnfe)
        {}
      }
    }

    // The table is named "ecfs", the prefix that srvDel, srvDownload and _copy map to the ec:
    // domain. The hidden from=ecfs tells srvUpload which domain the Upload option targets.
    Tab tab = new Tab("ecfs", "checkbox");
    grp.addComponent(tab);
    Select select = new Select("select", "I want to", new Opt("ecaccess/Files/Upload",
        "Upload files", true));
    grp.addComponent(new Action(select));
    doc.addParam(new Param("from", "ecfs"));

    // The header row carries the parent directory as its value and EcfsCd as its service; at the
    // root it gets no "Go back to" text.
    tab.addComponent(new Row(parent, true, (("./".equals(_ecfsPath)) ? null : "Go back to "
        + parent), "ecaccess/Files/EcfsCd", new Col[] { new Col("Mode"), new Col("User"),
        new Col("Group"), new Col("Size"), new Col("Date/Time"), new Col("Name", null, "left") }));

    tab.addComponent(new Pad("Current path: " + _ecfsPath));

    if (result.length > 0)
    {
      int i = 0;

      for (FileListElement entry : result)
      {
        String value;

        try
        {
          // Directories get a trailing slash and files none; e.g. current path "./a/" and file
          // "x.grb" give "./a/x.grb". An entry that cannot be normalized gets no row.
          value = _normalizePath(!entry.isDirectory(), _ecfsPath + "/" + entry.getName());
        }
        catch (FileNotFoundException fnfe)
        {
          continue;
        }

        Row data = new Row();
        data.setValue(value);
        tab.addComponent(data);

        // Directory rows are links to EcfsCd and cannot be ticked. File rows can be ticked, are
        // numbered from 0 in listing order, and link to FtpGet for a direct download.
        if (entry.isDirectory())
        {
          data.setImg("folder.gif");
          data.setSelected(true);
          data.setSelectable(false);
          data.setService("ecaccess/Files/EcfsCd");
          data.setAlt("Browse the \"" + entry.getName() + "\" directory");
        }
        else
        {
          data.setId(String.valueOf(i++));
          data.setImg("transfer.gif");
          data.setSelected(false);
          data.setSelectable(true);
          data.setService("ecaccess/Files/FtpGet");
          data.setAlt("Synchronous download of the \"" + entry.getName() + "\" file");
        }

        data.addCols(new Col[] {
            new Col(entry.getRight()),
            new Col(entry.getUser()),
            new Col(entry.getGroup()),
            new Col(Format.formatSize(Long.parseLong(entry.getSize()))),
            new Col(Format.formatTime(entry.getTime())),
            new Col(entry.getName(), null, "left") });
      }

      // Delete and copy actions are offered only when at least one plain file is listed; a
      // directory holding only subdirectories offers Upload alone.
      if (i > 0)
      {
        select.addOpts(new Opt[] {
            new Opt("ecaccess/Files/Del", "Delete files", true),
            new Opt("ecaccess/Files/Download", "Copy files to ECtrans spool"),
            new Opt("ecaccess/Files/CopyToTorvilix", "Copy files to EChome"),
            new Opt("ecaccess/Files/CopyToScratch", "Copy files to ECscratch") });
      }
    }
    else
    {
      tab.addComponent(new Pad("There are no files in this directory.", true));
    }

    // The total counts every listed entry, including directories and entries skipped because they
    // could not be normalized.
    tab.addComponent(new Pad("Total: " + result.length));
    // Recorded as the last good ECfs directory only after the whole page has been built.
    _lastEcfsPath = _ecfsPath;
    return doc;
  }

//=============================================================================================

  public XMLizable srvEctmpList(Hashtable<String, String> params)
  {
    // Same flow as srvEcfsList for the ECtmp domain: the ectmp: prefix for listing, goto or ectmp
    // as input, EctmpCd for navigation and the same fallback between _ectmpPath and
    // _lastEctmpPath.
    String ectmpPath = params.get("goto");
    ectmpPath = (ectmpPath == null) ? params.get("ectmp") : ectmpPath;

    if (ectmpPath != null)
      try
      {
        ectmpPath = _normalizePath(false, ectmpPath);
      }
      catch (FileNotFoundException fnfe)
      {
        return new Doc(
          new Content(
            new Err(
              "Invalid ECtmp path directory",
              "If you have provided this value by hand, please ensure it is "
                  + "a valid ECtmp directory (do not forget the leading '/'). In order "
                  + "to avoid this kind of error, it is hightly recommended to browse "
                  + "your directory by using the ECtmp interface. To automate files "
                  + "operations, please use the batch interface.")));
      }
    else
      ectmpPath = _ectmpPath;

    String parent = null;

    int pos = ectmpPath.substring(0, ectmpPath.length() - 1).lastIndexOf("/");

    if (pos > 0)
    {
      try
      {
        parent = _normalizePath(false, ectmpPath.substring(0, pos + 1));
      }
      catch (FileNotFoundException fnfe)
      {
        parent = ectmpPath;
      }
    }
    else
      parent = ectmpPath;

    FileListElement[] result;

    try
    {
      result = getEccmdConnection().getFileList(getECSession(), "ectmp:" + ectmpPath);
    }
    catch (Exception e)
    {
      // On failure the view returns to the last listed ECtmp directory, or to "./" when that
      // directory is the one failing.
      _ectmpPath = ((_ectmpPath.equals(_lastEctmpPath)) ? "./" : _lastEctmpPath);
      return exceptionHandler(e);
    }

    _ectmpPath = ectmpPath;
    Content content = new Content();
    Doc doc = new Doc("ecaccess/Files/EctmpList", content);
    doc.addTips(new Tips[] {
      new Tips(
          "ECtmp Warning",
          "Reading and writing files to ECtmp directory usually take time,"
              + " so depending the size of your files your request can take several minutes to be performed."),
      new Tips(
          "Browse files",
          "You can change your current ECtmp directory by using the directory box"
              + " and the \"Browse\" button, or by clicking a directory in the list."),
      new Tips(
          "Download files",
          "Select files with your mouse in the list by ticking them and selecting the"
              + " \"Copy files to ECtrans spool\" option (asynchronous ECtrans download),"
              + " or by clicking the \"Transfer\" icon of a single file in the list"
              + " (synchronous download). For synchronous download, only files under "
              + Format.formatSize(Long.parseLong(Cnf.at("Other", "maxEcfsDownloadSize")))
              + " can be downloaded. For larger files you need to use either your ECscratch"
              + " domain or your EChome domain."),
      new Tips(
          "Copy files",
          "Select files with your mouse in the list by ticking them and selecting"
              + " the appropriate \"Copy files to\" option. This way you can copy files from your ECtmp directory"
              + " to either your EChome or ECscratch directory.") });
    Grp grp = new Grp("Paths are relative to your " + getUser() + " ECtmp directory.",
        "Direct access to your ECtmp files and directories. Every file in"
            + " this domain can be copied, downloaded or deleted.");
    content.addComponent(grp);
    Dat dat = new Dat("Browse", null, "goto", "select", false, true, true);
    grp.addComponent(dat);
    dat.addComponent(new Opt(parent, (("./".equals(ectmpPath)) ? "." : ".."), true));

    for (FileListElement element : result)
    {
      if (element.isDirectory())
      {
        try
        {
          String value = _normalizePath(false, _ectmpPath + "/" + element.getName());
          dat.addComponent(new Opt(value, element.getName()));
        }
        catch (FileNotFoundException fnfe)
        {}
      }
    }

    // The table name "ectmp" is the key prefix that srvDel, srvDownload and _copy map to the
    // ectmp: domain.
    Tab tab = new Tab("ectmp", "checkbox");
    grp.addComponent(tab);
    Select select = new Select("select", "I want to", new Opt("ecaccess/Files/Upload",
        "Upload files", true));
    grp.addComponent(new Action(select));
    doc.addParam(new Param("from", "ectmp"));

    tab.addComponent(new Row(parent, true, (("./".equals(_ectmpPath)) ? null : "Go back to "
        + parent), "ecaccess/Files/EctmpCd", new Col[] { new Col("Mode"), new Col("User"),
        new Col("Group"), new Col("Size"), new Col("Date/Time"), new Col("Name", null, "left") }));

    tab.addComponent(new Pad("Current path: " + _ectmpPath));

    if (result.length > 0)
    {
      int i = 0;

      for (FileListElement entry : result)
      {
        String value;

        try
        {
          value = _normalizePath(!entry.isDirectory(), _ectmpPath + "/" + entry.getName());
        }
        catch (FileNotFoundException fnfe)
        {
          continue;
        }

        Row data = new Row();
        data.setValue(value);
        tab.addComponent(data);

        if (entry.isDirectory())
        {
          data.setImg("folder.gif");
          data.setSelected(true);
          data.setSelectable(false);
          data.setService("ecaccess/Files/EctmpCd");
          data.setAlt("Browse the \"" + entry.getName() + "\" directory");
        }
        else
        {
          data.setId(String.valueOf(i++));
          data.setImg("transfer.gif");
          data.setSelected(false);
          data.setSelectable(true);
          data.setService("ecaccess/Files/FtpGet");
          data.setAlt("Synchronous download of the \"" + entry.getName() + "\" file");
        }

        data.addCols(new Col[] {
          new Col(entry.getRight()),
          new Col(entry.getUser()),
          new Col(entry.getGroup()),
          new Col(Format.formatSize(Long.parseLong(entry.getSize()))),
          new Col(Format.formatTime(entry.getTime())),
          new Col(entry.getName(), null, "left") });
      }

      // As in the ECfs list, the ECtmp menu offers copies to EChome and ECscratch and no copy back
      // to ECfs.
      if (i > 0)
      {
        select.addOpts(new Opt[] {
          new Opt("ecaccess/Files/Del", "Delete files", true),
          new Opt("ecaccess/Files/Download", "Copy files to ECtrans spool"),
          new Opt("ecaccess/Files/CopyToTorvilix", "Copy files to EChome"),
          new Opt("ecaccess/Files/CopyToScratch", "Copy files to ECscratch") });
      }
    }
    else
    {
      tab.addComponent(new Pad("There are no files in this directory.", true));
    }

    tab.addComponent(new Pad("Total: " + result.length));
    // Stored as the last good ECtmp directory once the page is complete.
    _lastEctmpPath = _ectmpPath;
    return doc;
  }

  //=============================================================================================

  public XMLizable srvFtpGet(Hashtable<String, String> params)
  {
    // The file is looked up in a fixed order, ecfs, ectmp, path (EChome), scratch, and the first
    // key present wins. No Eccmd call is made: the Ref only carries the path, whose first value
    // joins the user and the domain, e.g. "<user>-ecscratch".
    String domain = "ecfs";
    String file = params.get(domain);

    if (file == null)
    {
      domain = "ectmp";
      file = params.get(domain);
    }
    
    if (file == null)
    {
      domain = "echome";
      file = params.get("path");
    }

    if (file == null)
    {
      domain = "ecscratch";
      file = params.get("scratch");
    }

    // With none of the keys present the path is an empty string, and the Ref is still returned.
    file = (file == null) ? "" : file;
    String name = new File(file).getName();

    /* Return a reference to the file for an FTP download. */
    return new Ref(new Data(getUser() + "-" + domain, getToken(), file, name, "FTP"));
  }

  //=============================================================================================

  public XMLizable srvUpload(Hashtable<String, String> params)
  {
    Content content = new Content();
    Doc doc = new Doc("ecaccess/Files/Upload", content);
    // from is the hidden parameter set by each list page (torvilix, ecfs, ectmp or scratch) and
    // defaults to torvilix. It prefixes the field names and picks the target directory shown.
    String from = params.get("from");
    from = (from == null) ? "torvilix" : from;
    String maxUpload;

    try
    {
      // The upload limit comes from the gateway's HttpPlugin configuration; a missing entry or a
      // non-numeric value ends in exceptionHandler instead of the form.
      maxUpload = Format
          .formatSize(Long
              .parseLong((String) ((Hashtable<?, ?>) GatewayEJB.getContext(getRoot()).getConfig()
                  .get("HttpPlugin")).get("maxUpload")));
    }
    catch (Exception e)
    {
      return exceptionHandler(e);
    }

    doc
        .addTips(new Tips[] {
            new Tips(
                "Local files",
                "Use \"Browse\" buttons to select up to 4 files from your local hard disk to upload "
                    + "to your remote directory. You must at least select one file to upload."),
            new Tips("Target directory", "You can change your current target directory by "
                + "using the "
                + ((from.startsWith("scratch")) ? "ECscratch"
                    : ((from.startsWith("ecfs")) ? "ECfs" : "EChome")) + " interface."),
            new Tips(
                "Maximum file size",
                "The maximum size of data you can upload with this interface is set "
                    + "to "
                    + maxUpload
                    + ". If the total size of your files is larger than "
                    + "this, please use your the Ftp server."),
            new Tips(
                "Warning",
                "Please note that uploading files can take anywhere from a few seconds"
                    + " to several minutes, depending on the size of the files. During this time, the"
                    + " browser window will not change. "),
            new Tips("Abort transfer",
                "To abort an upload operation, just click the \"Stop\" button of your browser.") });
    Grp grp = new Grp("Local hard disk source files", "Upload files from your local hard disk"
        + " to your current "
        + ((from.startsWith("scratch")) ? "ECscratch" : ((from.startsWith("ecfs")) ? "ECfs"
            : "EChome")) + " directory.");
    content.addComponent(grp);

    // Field names "<from>_<n>" and "<from>_<n>.target" are the names srvDoUpload looks for. With
    // the default "torvilix" the names become "torvilix_0" to "torvilix_3".
    for (int i = 0; i < 4; i++)
      grp.addComponent(new Fil((i == 0) ? "Please select local source files" : null, from + "_"
          + i));

    grp = new Grp();
    content.addComponent(grp);

    for (int i = 0; i < 4; i++)
      grp.addComponent(new Dat((i == 0) ? "And if necessary rename corresponding target files"
          : null, null, from + "_" + i + ".target", null));

    // The target directory is shown for reading only; srvDoUpload moves files into the stored path
    // fields, not into anything sent from this page.
    content
        .addComponent(new Grp("Current remote "
            + ((from.startsWith("scratch")) ? "ECscratch" : ((from.startsWith("ecfs")) ? "ECfs"
                : "EChome")) + " directory", null, new Dat("Target directory",
            ((from.startsWith("scratch")) ? _scratchPath : ((from.startsWith("ecfs")) ? _ecfsPath
                : (from.startsWith("ectmp")) ? _ectmpPath : _path)), null, null, false, false, false)));

    content.addComponent(new Action(new Button("Upload local files to your target directory",
        "upload", "ecaccess/Files/DoUpload")));
    return doc;
  }

  //=============================================================================================

  private XMLizable _copy(Hashtable<String, String> params)
  {
    // Shared by the four CopyTo services, which store the destination directory, with its domain
    // prefix and a trailing slash, under "to". Each selected file is copied on its own; a failure
    // is recorded as "not copied" in its row and the loop moves on.
    String source = null;
    String to = params.get("to");
    to = (to == null) ? "" : to;
    Tab tab = new Tab(new Object[] {
        new Row(new Col[] { new Col("Source name"), new Col("Target name"), new Col("File size"),
            new Col("Status") }), new Pad("Copied files list") });

    Enumeration<String> files = params.keys();

    try
    {
      EccmdInterface eccmd = getEccmdConnection();

      while (files.hasMoreElements())
      {
        String param = files.nextElement();

        // Keys ending in disp hold display names and are skipped here; a key's .disp value, when
        // present, becomes the name of its copy.
        if (param.endsWith("disp"))
          continue;

        String from = ((param.startsWith("path")) ? ""
            : ((param.startsWith("job.")) ? "job:" : ((param.startsWith("ecfs")) ? "ec:"
                : ((param.startsWith("ectmp")) ? "ectmp:" : ((param.startsWith("scratch")) ? "scr:"
                    : null)))));

        if (from == null)
          continue;

        // source keeps the domain prefix of the last file enumerated, and only that prefix drives
        // the Source domain label.
        source = from;
        String filename = params.get(param);
        String targetName = params.get(param + ".disp");
        targetName = (targetName == null) ? new File(filename).getName() : targetName;
        long size = -1;
        String status = "copied";

        try
        {
          // size stays -1 and shows as "-" when getFileSize fails. If the size is read but
          // copyFile fails, the size is shown with the status "not copied".
          size = eccmd.getFileSize(getECSession(), from + filename);
          // Example: key "scratch.1" = "./w/a.txt" with no disp and to "ec:./d//" gives
          // copyFile("scr:./w/a.txt", "ec:./d//a.txt").
          eccmd.copyFile(getECSession(), from + filename, to + targetName);
        }
        catch (Exception e)
        {
          status = "not copied";
        }

        tab.addComponent(new Row(new Col[] { new Col(filename), new Col(targetName),
            new Col((size == -1) ? "-" : Format.formatSize(size)), new Col(status) }));
      }
    }
    catch (Exception e)
    {
      // Only exceptions outside the per-file try, such as failing to get the connection, end the
      // whole copy here.
      return exceptionHandler(e);
    }

    // The result page needs at least one key with a domain prefix; rows marked "not copied" still
    // count toward it and toward the total.
    if (source != null && tab.components.size() != 2)
    {
      Content content = new Content();
      Doc doc = new Doc("ecaccess/Files/Copy", content);
      doc.addComponents(new Object[] { new Tips("Browse target directory",
          "As each selected file is copied, it is possible to go to the target "
              + "directory by clicking the button \"Browse target directory\".") });
      tab.addComponent(new Pad("Total: " + (tab.components.size() - 2)));

      content.addComponents(new Object[] {
          new Grp(
              "Files copied",
              "Files you have selected are now copied to their target directory.",
              new Object[] {
                  new Dat("Source domain", ((source.startsWith("ec:")) ? "ECfs"
                      : ((source.startsWith("ectmp:")) ? "ECtmp"
                          : ((source.startsWith("scr:")) ? "ECscratch"
                              : ((source.startsWith("job:")) ? "Job" : "EChome")))) + " domain"),
                  new Dat("Target domain", ((to.startsWith("ec:")) ? "ECfs"
                      : ((to.startsWith("ectmp:")) ? "ECtmp"
                        : ((to.startsWith("scr:")) ? "ECscratch" : "EChome")))
                      + " domain"), tab }),
          new Action(new Button("Browse target directory", "path", "ecaccess/Files"
              + ((to.startsWith("ec:")) ? "/EcfsList"
                  : ((_v420 && to.startsWith("ectmp:")) ? "/EctmpList"
                      : ((to.startsWith("scr:")) ? "/ScratchList" : "/TorvilixList")))))

      });
      return doc;
    }

    return new Doc(new Content(new Err("No files to copy", "You must select at least one file "
        + "to copy. To select files, please go back to the previous screen and select files "
        + "with your mouse in the list by ticking them and selecting a \"Copy files to *\" option.")));
  }

  //=============================================================================================

  private final static Tips[] _getCopyStatusTips(Vector<String> states)
  {
    // Returns one tip per known state found in states, always in the order INIT, WAIT, STOP, COPY,
    // RETR, DONE whatever the vector's order; unknown states add nothing, and an empty vector
    // gives an empty array.
    List<Tips> list = new ArrayList<Tips>();

    if (states.contains("INIT"))
      list.add(new Tips(
          "INIT status",
          "You have just submited this copy request and your ECtrans agent must spool "
              + "the associated input file in your ECtrans spool directory. The next step "
              + "is either \"WAIT\" or \"STOP\" in case of troubles during the spooling process. "
              + "For jobs output tranfers, the INIT step belong to the end of the job."));

    if (states.contains("WAIT"))
      list.add(new Tips("WAIT status", "Your request has been spooled and is waiting to be sent to "
          + "the host you have provided in the ECtrans request form. The next normal step is "
          + "\"COPY\", but can be \"STOP\" or \"RETR\" if the host can't be contacted."));

    if (states.contains("STOP"))
      list.add(new Tips("STOP status",
          "The transfer has been stopped because an error has occured. This transfer can be "
              + "either deleted or restarted if you can solve the issue (start your gateway for "
              + "example)."));

    if (states.contains("COPY"))
      list.add(new Tips(
          "COPY status",
          "The input file is being copied to your target host thanks to your gateway. If the "
              + "file is correctly transfered the next step will be \"DONE\"."));

    if (states.contains("RETR"))
      list.add(new Tips("RETR status",
          "The transfer has been requeued because an error has occured. It is waiting "
              + "to be sent to the remote site."));

    if (states.contains("DONE"))
      list.add(new Tips("DONE status",
          "Your transfer is successful. You can now either "
              + "remove this entry from your spool directory, or restart it, going directly to "
              + "the \"WAIT\" step."));

    return list.toArray(new Tips[list.size()]);
  }

//=============================================================================================

  private final static String _normalizePath(boolean file, String path)
    throws FileNotFoundException
  {
    // Resolves . and .. into a path relative to the domain root that always starts with ".";
    // file=false adds a trailing slash. Backslashes count as separators and empty segments vanish.
    // Examples: (false, "/a//b/../c") gives "./a/c/", (true, "a\x.txt") gives "./a/x.txt", (false,
    // "") gives "./".
    path = path.replace('\\', '/');
    List<String> array = new ArrayList<String>();
    // index always equals array.size(): each segment is appended at the end, and .. removes the
    // last one.
    int index = 0;
    StringTokenizer token = new StringTokenizer(path, "/");

    while (token.hasMoreElements())
    {
      String value = token.nextToken();

      if (".".equals(value))
        continue;

      if ("..".equals(value))
      {
        // A .. with no segment left to remove would leave the root, so the path is rejected, e.g.
        // "/a/../.." throws.
        if (--index < 0)
          throw new FileNotFoundException(path);

        array.remove(index);
      }
      else
        array.add(index++, value);
    }

    StringBuilder sb = new StringBuilder();

    for (String s : array)
      sb.append("/").append(s);

    // With no segments left the result is "./" for a directory and "." for a file.
    return "." + ((sb.length() == 0) ? "" : sb.toString()) + (((file) ? "" : "/"));
  }

  //=============================================================================================

  public XMLizable srvCopyToEcfs(Hashtable<String, String> params)
  {
    // The destination is the ec: prefix, the current ECfs directory and a slash; _copy appends
    // each target name to it.
    params.put("to", "ec:" + _ecfsPath + "/");
    return _copy(params);
  }

//=============================================================================================

  public XMLizable srvCopyToEctmp(Hashtable<String, String> params)
  {
    // Same as srvCopyToEcfs with the ectmp: prefix and the current ECtmp directory.
    params.put("to", "ectmp:" + _ectmpPath + "/");
    return _copy(params);
  }
  
  //=============================================================================================

  public XMLizable srvCopyToTorvilix(Hashtable<String, String> params)
  {
    // EChome destinations carry no domain prefix, only the current directory and a slash.
    params.put("to", _path + "/");
    return _copy(params);
  }

  //=============================================================================================

  public XMLizable srvCopyToScratch(Hashtable<String, String> params)
  {
    // ECscratch destinations use the scr: prefix with the current ECscratch directory.
    params.put("to", "scr:" + _scratchPath + "/");
    return _copy(params);
  }

  //=============================================================================================

  public XMLizable srvDel(Hashtable<String, String> params)
  {
    // Two passes through one service. Without delete=true each selected file is checked and a
    // confirmation page resends every file key plus delete=true. With delete=true the files are
    // deleted and each result is reported.
    Enumeration<String> files = params.keys();
    String lastFrom = null;
    String sdelete = params.get("delete");
    boolean delete = (sdelete != null && "true".equals(sdelete));
    Content content = new Content();
    Doc doc = new Doc("ecaccess/Files/Del", content);

    Tab tab = new Tab(new Object[] {
        new Row(new Col[] { new Col("Source name"), new Col("File size"), new Col("Status") }),
        new Pad("Deleted files list") });

    try
    {
      EccmdInterface eccmd = getEccmdConnection();

      while (files.hasMoreElements())
      {
        String param = files.nextElement();
        // job. keys map to no domain here, so job files are never listed or deleted by this
        // service.
        String from = (param.startsWith("path")) ? "" : ((param.startsWith("ecfs")) ? "ec:"
            : ((param.startsWith("ectmp")) ? "ectmp:" : ((param.startsWith("scratch")) ? "scr:"
                : null)));

        if (from == null)
          continue;

        String value = params.get(param);
        String file = from + value;
        String result = "deleted";
        long size = -1;

        try
        {
          // getFileSize runs in both passes, so on the confirmation page a file that cannot be
          // read shows "-" as its size.
          size = eccmd.getFileSize(getECSession(), file);

          if (delete)
            eccmd.deleteFile(getECSession(), file, true);
        }
        catch (EccmdException ee)
        {
          result = ee.getMessage();
        }
        catch (Exception e)
        {
          result = "not deleted";
        }

        lastFrom = from;
        String deleted = new File(value).getName();
        tab.addComponent(new Row(new Col[] {
            new Col(deleted),
            new Col((size == -1) ? "-" : Format.formatSize(size)),
            new Col((delete) ? result : "selected") }));

        // In the confirmation pass each key is resent unchanged as a hidden parameter, so the
        // second pass deletes exactly the same selection.
        if (!delete)
          doc.addParam(new Param(param, value));
      }
    }
    catch (Exception e)
    {
      return exceptionHandler(e);
    }

    if (lastFrom != null && tab.components.size() != 2)
    {
      doc.addComponents(new Object[] { (delete) ? new Tips("Browse uploaded files",
          "As each selected file is deleted, it is possible to return "
              + "to the target directory by clicking the button \"Return to the target directory\".")
          : new Tips("Delete files", "Once deleted, selected files are "
              + "permanently removed from the target directory. Click the button \""
              + "Delete selected files\" to perform the operation or click the back button to cancel.") });
      tab.addComponent(new Pad("Total: " + (tab.components.size() - 2)));

      Dat targetDomain = new Dat("Target domain", ((lastFrom.startsWith("scr:")) ? "ECscratch"
          : ((lastFrom.startsWith("ec:")) ? "ECfs" 
          : ((lastFrom.startsWith("ectmp:")) ? "ECtmp" : "EChome"))) + " domain");

      content.addComponents(new Object[] {
          (delete) ? new Grp("Files deleted",
              "Files you have selected are now permanently removed from your current "
                  + ((lastFrom.startsWith("scr:")) ? "ECscratch" : ((lastFrom.startsWith("ec:")) ? "ECfs" 
                  : ((lastFrom.startsWith("ectmp:")) ? "ECtmp" : "EChome")))
                  + " directory.", new Object[] { targetDomain, tab })
              : new Grp("Deletion confirmation",
                  "Files you have selected will be permanently removed from your current "
                  + ((lastFrom.startsWith("scr:")) ? "ECscratch" : ((lastFrom.startsWith("ec:")) ? "ECfs" 
                  : ((lastFrom.startsWith("ectmp:")) ? "ECtmp" : "EChome")))
                      + " directory.", new Object[] { targetDomain, tab }),
          new Action((delete) ? new Button("Return to the target directory", "path",
              "ecaccess/Files" + ((lastFrom.startsWith("scr:")) ? "/ScratchList"
                  : ((lastFrom.startsWith("ec:")) ? "/EcfsList" 
                  : ((_v420 && lastFrom.startsWith("ectmp:")) ? "/EctmpList" : "/TorvilixList"))))
              : new Button("Delete selected files", "path", "ecaccess/Files/Del"))

      });

      // delete=true is added only to the confirmation page, and that is what turns the next call
      // into the deleting pass.
      if (!delete)
        doc.addParam(new Param("delete", "true"));

      return doc;
    }

    return new Doc(new Content(new Err("No files to delete", "You must select at least one file "
        + "to delete. To select files, please go back to the previous screen and select files "
        + "with your mouse in the list by ticking them and selecting the \"Delete files\" option.")));
  }

  //=============================================================================================

  public XMLizable srvEcfsCd(Hashtable<String, String> params)
  {
    // Sets the current ECfs directory when ecfs is given, then redirects to EcfsList. Without the
    // parameter, or with a path that fails to normalize, _ecfsPath keeps its old value.
    String ecfsPath = params.get("ecfs");

    if (ecfsPath != null)
      try
      {
        _ecfsPath = _normalizePath(false, ecfsPath);
      }
      catch (FileNotFoundException fnfe)
      {
        return new Doc(
            new Content(new Err("Invalid ECfs path directory",
                "If you have provided this value by hand, please ensure it is "
                    + "a valid ECfs directory (do not forget the leading '/'). In order "
                    + "to avoid this kind of error, it is hightly recommended to browse "
                    + "your directory by using the ECfs interface. To automate files "
                    + "operations, please use the batch interface.")));
      }

    return new Ref(new Serv("ecaccess/Files/EcfsList"));
  }

  //=============================================================================================

  public XMLizable srvEctmpCd(Hashtable<String, String> params)
  {
    // Same as srvEcfsCd for ECtmp: _ectmpPath changes only on a valid ectmp value, then EctmpList
    // is shown.
    String ectmpPath = params.get("ectmp");

    if (ectmpPath != null)
      try
      {
        _ectmpPath = _normalizePath(false, ectmpPath);
      }
      catch (FileNotFoundException fnfe)
      {
        return new Doc(
          new Content(new Err("Invalid ECtmp path directory",
            "If you have provided this value by hand, please ensure it is "
                + "a valid ECtmp directory (do not forget the leading '/'). In order "
                + "to avoid this kind of error, it is hightly recommended to browse "
                + "your directory by using the ECtmp interface. To automate files "
                + "operations, please use the batch interface.")));
      }

    return new Ref(new Serv("ecaccess/Files/EctmpList"));
  }

//=============================================================================================

  public XMLizable srvTorvilixCd(Hashtable<String, String> params)
  {
    // Same as srvEcfsCd for EChome, reading the path key and redirecting to TorvilixList.
    String path = params.get("path");

    if (path != null)
      try
      {
        _path = _normalizePath(false, path);
      }
      catch (FileNotFoundException fnfe)
      {
        return new Doc(new Content(new Err("Invalid EChome path directory",
            "If you have provided this value by hand, please ensure it is "
                + "a valid EChome directory (do not forget the leading '/'). In order "
                + "to avoid this kind of error, it is hightly recommended to browse "
                + "your directory by using the EChome interface. To automate files "
                + "operations, please use the batch interface.")));
      }

    return new Ref(new Serv("ecaccess/Files/TorvilixList"));
  }

  //=============================================================================================

  public XMLizable srvTorvilixList(Hashtable<String, String> params)
  {
    // Same flow as srvEcfsList for EChome, except that the path goes to getFileList with no domain
    // prefix and the table uses the key prefix path.
    String path = params.get("goto");
    path = (path == null) ? params.get("path") : path;

    if (path != null)
      try
      {
        path = _normalizePath(false, path);
      }
      catch (FileNotFoundException fnfe)
      {
        return new Doc(new Content(new Err("Invalid EChome path directory",
            "If you have provided this value by hand, please ensure it is "
                + "a valid EChome directory (do not forget the leading '/'). In order "
                + "to avoid this kind of error, it is hightly recommended to browse "
                + "your directory by using the EChome interface. To automate files "
                + "operations, please use the batch interface.")));
      }
    else
      path = _path;

    String parent;

    int pos = path.substring(0, path.length() - 1).lastIndexOf("/");

    if (pos > 0)
    {
      try
      {
        parent = _normalizePath(false, path.substring(0, pos + 1));
      }
      catch (FileNotFoundException fnfe)
      {
        parent = path;
      }
    }
    else
    {
      parent = path;
    }

    FileListElement[] result;

    try
    {
      result = getEccmdConnection().getFileList(getECSession(), path);
    }
    catch (Exception e)
    {
      // On failure the view returns to the last listed EChome directory, or to "./" when that
      // directory is the one failing.
      _path = (_path.equals(_lastPath)) ? "./" : _lastPath;
      return exceptionHandler(e);
    }

    _path = path;
    Content content = new Content();
    Doc doc = new Doc("ecaccess/Files/TorvilixList", content);

    doc.addTips(new Tips[] {
        new Tips("Browse files", "You can change your current EChome directory by using "
            + "the directory box and the \"Browse\" button, or by clicking a directory in the"
            + " list."),
        new Tips("Upload files", "To upload files change the current directory to the target"
            + " directory and select the \"Upload files\" option."),
        new Tips(
            "Download files",
            "Select files with your mouse in the list by ticking them and selecting the"
                + " \"Copy files to ECtrans spool\" option (asynchronous ECtrans download),"
                + " or by clicking the \"Transfer\" icon of a single file in the list"
                + " (synchronous download)."),
        new Tips(
            "Run scripts",
            "Select scripts with your mouse in the list and run it by selecting the"
                + " \"Submit files as jobs\" option."),
        new Tips("Your basket",
            "Select scripts with your mouse in the list and add it to your basket"
                + " by selecting the \"Store files in the basket\" option. This way you can execute several"
                + " scripts from several directories with the same parameters.") });

    Grp grp = new Grp("Paths are relative to your " + getUser() + " EChome directory.",
        "Direct access to your EChome files and directories. Every file"
            + " in this domain can be copied, downloaded or deleted.");

    content.addComponent(grp);
    Dat dat = new Dat("Browse", null, "goto", "select", false, true, true);
    grp.addComponent(dat);
    dat.addComponent(new Opt(parent, (("./".equals(path)) ? "." : ".."), true));

    for (FileListElement element : result)
    {
      if (element.isDirectory())
      {
        try
        {
          String value = _normalizePath(false, _path + "/" + element.getName());
          dat.addComponent(new Opt(value, element.getName()));
        }
        catch (FileNotFoundException fnfe)
        {}
      }
    }

    Tab tab = new Tab("path", "checkbox");
    grp.addComponent(tab);
    Select select = new Select("select", "I want to", new Opt("ecaccess/Files/Upload",
        "Upload files", true));
    grp.addComponent(new Action(select));
    // from=torvilix makes srvUpload build torvilix_<n> fields, which srvDoUpload moves into _path.
    doc.addParam(new Param("from", "torvilix"));

    tab.addComponent(new Row(parent, true, (("./".equals(_path)) ? null : "Go back to " + parent),
        "ecaccess/Files/TorvilixCd", new Col[] { new Col("Mode"), new Col("User"), new Col("Group"),
            new Col("Size"), new Col("Date/Time"), new Col("Name", null, "left") }));

    tab.addComponent(new Pad("Current path: " + _path));

    if (result.length > 0)
    {
      int i = 0;

      for (FileListElement entry : result)
      {
        String value;

        try
        {
          value = _normalizePath(!entry.isDirectory(), _path + "/" + entry.getName());
        }
        catch (FileNotFoundException fnfe)
        {
          continue;
        }

        Row data = new Row();
        data.setValue(value);
        tab.addComponent(data);

        if (entry.isDirectory())
        {
          data.setImg("folder.gif");
          data.setSelectable(false);
          data.setSelected(true);
          data.setService("ecaccess/Files/TorvilixCd");
          data.setAlt("Browse the \"" + entry.getName() + "\" directory");
        }
        else
        {
          data.setId(String.valueOf(i++));
          data.setImg("transfer.gif");
          data.setSelectable(true);
          data.setSelected(false);
          data.setService("ecaccess/Files/FtpGet");
          data.setAlt("Synchronous download of the \"" + entry.getName() + "\" file");
        }

        data.addCols(new Col[] {
            new Col(entry.getRight()),
            new Col(entry.getUser()),
            new Col(entry.getGroup()),
            new Col(Format.formatSize(Long.parseLong(entry.getSize()))),
            new Col(Format.formatTime(entry.getTime())),
            new Col(entry.getName(), null, "left") });
      }

      if (i > 0)
      {
        // With at least one file, _v420 decides whether "Copy files to ECtmp" is offered. The Jobs
        // Store and Submit entries appear only in this domain's menu.
        select.addOpts((_v420) ? new Opt[] {
            new Opt("ecaccess/Files/Del", "Delete files"),
            new Opt("ecaccess/Files/CopyToEcfs", "Copy files to ECfs"),
            new Opt("ecaccess/Files/CopyToEctmp", "Copy files to ECtmp"),
            new Opt("ecaccess/Files/CopyToScratch", "Copy files to ECscratch"),
            new Opt("ecaccess/Files/Download", "Copy files to ECtrans spool"),
            new Opt("ecaccess/Jobs/Store", "Store files in the basket"),
            new Opt("ecaccess/Jobs/Submit", "Submit files as jobs") } :
              new Opt[] {
              new Opt("ecaccess/Files/Del", "Delete files"),
              new Opt("ecaccess/Files/CopyToEcfs", "Copy files to ECfs"),
              new Opt("ecaccess/Files/CopyToScratch", "Copy files to ECscratch"),
              new Opt("ecaccess/Files/Download", "Copy files to ECtrans spool"),
              new Opt("ecaccess/Jobs/Store", "Store files in the basket"),
              new Opt("ecaccess/Jobs/Submit", "Submit files as jobs") });
      }
    }
    else
    {
      tab.addComponent(new Pad("There are no files in this directory.", true));
    }

    tab.addComponent(new Pad("Total: " + result.length));
    // Stored as the last good EChome directory once the page is complete.
    _lastPath = _path;
    return doc;
  }

  //=============================================================================================

  public XMLizable srvEctransAction(Hashtable<String, String> params)
  {
    /* Get the target button. */
    String button = params.get("button");

    // Only the remove and restart buttons act on transfers; any other call goes straight to the
    // spool list.
    if (button != null && ("remove".equals(button) || "restart".equals(button)))
    {
      Enumeration<String> keys = params.keys();
      try
      {
        EccmdInterface eccmd = getEccmdConnection();
        List<String> copyIds = new ArrayList<String>();

        while (keys.hasMoreElements())
        { /* We get all keys considering each one individually. */
          String param = keys.nextElement();

          // Collects the values of the key copyid and of keys starting with "copyid.", matching
          // the spool table named copyid and the hidden copyid parameter of srvEctransDetails.
          if (!(param.startsWith("copyid.") || "copyid".equals(param)))
            continue;

          copyIds.add(params.get(param));
        }

        String[] ids = new String[copyIds.size()];
        ids = copyIds.toArray(ids);

        if ("remove".equals(button))
          eccmd.deleteTransfers(getECSession(), ids);
        else
        {
          String uid = params.remove("uid");
          String host = params.remove("host");
          String target = params.remove("target");
          String option = params.remove("option");
          String mailto = params.remove("mailto");
          String onstart = params.remove("onstart");
          String onsuccess = params.remove("onsuccess");
          String onfailure = params.remove("onfailure");
          String onretry = params.remove("onretry");
          String notBefore = params.remove("notbefore");
          String lifeTime = params.remove("lifeTime");
          String retryFrequency = params.remove("retryFrequency");
          String retryCount = params.remove("retryCount");
          String priority = params.remove("priority");

          String keep = params.remove("keep");
          String source = params.remove("source");

          // Blank uid, host, target, option and source become null before they are passed to
          // retryTransfers.
          uid = (uid != null && uid.length() == 0) ? null : uid;
          host = (host != null && host.length() == 0) ? null : host;
          target = (target != null && target.length() == 0) ? null : target;
          option = (option != null && option.length() == 0) ? null : option;
          source = (source != null && source.length() == 0) ? null : source;

          StringBuilder opts = new StringBuilder();

          if (option != null)
            opts.append(option);

          // Here an empty mailto is left out of the options. onsuccess is written before onstart,
          // and the source resent by the details page is appended last as source=....
          if (Util.isNotEmpty(mailto))
            opts.append((opts.length() == 0) ? "" : ";").append("mailto=").append(mailto);

          opts.append((opts.length() == 0) ? "" : ";").append("onsuccess=").append(
              ((onsuccess != null && "on".equals(onsuccess)) ? "true" : "false"));
          opts.append((opts.length() == 0) ? "" : ";").append("onstart=").append(
              ((onstart != null && "on".equals(onstart)) ? "true" : "false"));
          opts.append((opts.length() == 0) ? "" : ";").append("onfailure=").append(
              ((onfailure != null && "on".equals(onfailure)) ? "true" : "false"));
          opts.append((opts.length() == 0) ? "" : ";").append("onretry=").append(
              ((onretry != null && "on".equals(onretry)) ? "true" : "false"));

          opts.append((opts.length() == 0) ? "" : ";").append("lifeTime=").append(lifeTime);

          opts.append((opts.length() == 0) ? "" : ";").append("retryFrequency=")
              .append(retryFrequency);

          opts.append((opts.length() == 0) ? "" : ";").append("retryCount=").append(retryCount);

          opts.append((opts.length() == 0) ? "" : ";").append("priority=").append(priority);

          if (source != null)
            opts.append((opts.length() == 0) ? "" : ";").append("source=").append(source);

          Long notBeforeLong = null;
          long date;

          // A notbefore that is missing or fails to parse becomes null.
          if (notBefore != null && (date = Format.toTime(_dateFormat, notBefore.trim())) != -1)
            notBeforeLong = Long.valueOf(date);

          // keep has three states: null when the checkbox is absent, TRUE when it is "on", FALSE
          // for any other value.
          eccmd.retryTransfers(getECSession(), ids, uid, host, target, (keep == null) ? null
              : Boolean.valueOf(("on".equals(keep))), notBeforeLong, opts.toString());
        }
      }
      catch (Exception e)
      {
        return exceptionHandler(e);
      }
    }

    // Every call that does not fail ends on the spool list, which shows the transfers' current
    // states.
    return new Ref(new Serv("ecaccess/Files/EctransSpool"));
  }

  //=============================================================================================

  public XMLizable srvEctransDetails(Hashtable<String, String> params)
  {
    TransferResult result = null;

    // Shows one transfer by copyid; a missing copyid or a null result gives the "Copyid not found"
    // error.
    String copyId = params.get("copyid");

    if (copyId != null)
    {
      try
      {
        result = getEccmdConnection().getTransferResult(getECSession(), copyId);
      }
      catch (Exception e)
      {
        return exceptionHandler(e);
      }
    }

    if (result == null)
    {
      return new Doc(new Content(new Err("Copyid not found", "You must give a valid copyid value. "
          + "The complete list of your copyid values is provided thanks to the ECtrans spool "
          + "interface. Please read the \"ECtrans list\" tips in the ECtrans spool interface.")));
    }

    Content content = new Content();
    Doc doc = new Doc("ecaccess/Files/EctransDetails", content);

    // This hidden copyid is what srvEctransAction collects when one of the buttons below is used.
    doc.addParam(new Param("copyid", result.getCopyId()));

    Grp grp = new Grp("ECtrans transfers summary",
        ("Displays additional information concerning the "
            + "transfer with copyid " + copyId + "."));
    content.addComponent(grp);

    // The remote id is cut at the first @ and then at the first :, e.g. "abc:x@gw" gives "abc:x"
    // and then "abc".
    String remote = result.getUid();
    int at = remote.indexOf("@");
    if (at != -1)
      remote = remote.substring(0, at);

    at = remote.indexOf(":");
    if (at != -1)
      remote = remote.substring(0, at);

    grp.addComponents(new Dat[] { new Dat("Copy id", result.getCopyId()),
        new Dat("Remote identifier", remote), new Dat("Hostname", result.getHost()),
        new Dat("Status", result.getStatus()) });

    grp = new Grp();
    content.addComponent(grp);

    ECtransOptions options = new ECtransOptions(result.getOption());
    // The source shown, and later resent, is the original path kept in the option string.
    String source = options.getOriginal();

    grp.addComponents(new Dat[] { new Dat("Schedule", Format.formatTime(result.getDateTime())),
        new Dat("Source", source), new Dat("Target", result.getTarget()) });

    // A size of -1 means the size is not known, and the row is left out.
    if (result.getSize() != -1)
      grp.addComponent(new Dat("File size", Format.formatSize(result.getSize())));

    String err = result.getErr();

    // At most one of last error and comment is shown, the error taking precedence.
    if (Util.isNotEmpty(err))
      grp.addComponent(new Dat("Last error", err));
    else
    {
      String comment = result.getComment();

      if (Util.isNotEmpty(comment))
        grp.addComponent(new Dat("Comment", comment));
    }

    String status = result.getStatus();
    boolean stop = "STOP".equals(status);
    boolean done = "DONE".equals(status);
    int ifExist = options.getIfTargetExist();

    Vector<String> states = new Vector<String>();
    states.add(status);
    doc.addTips(_getCopyStatusTips(states));

    // Actions depend on the status. WAIT, RETR and COPY can only be cancelled; DONE and STOP get
    // the restart form with Remove and Restart; INIT and any other status get no action.
    if ("WAIT".equals(status) || "RETR".equals(status) || "COPY".equals(status))
    {
      doc
          .addTips(new Tips("Cancel",
              "This option let you cancel this transfer. This will delete the input files currently stored inside your ECtrans spool directory."));
      content.addComponent(new Action(new Button("Cancel this transfer", "remove",
          "ecaccess/Files/EctransAction")));
    }
    else if (done || stop)
    {
      doc.addTips(new Tips[] {
          new Tips(
              "Restart",
              "This option let you restart this transfer with the input file already copied in your ECtrans spool directory."),
          new Tips("Remove", "This will delete the input files stored inside your ECtrans spool directory.") });

      // The restart form is prefilled from the transfer: its target, the if-exists choice decoded
      // from getIfTargetExist by the TransferRequest tests, and its keep flag.
      content.addComponent(new Grp("If you wish to restart this transfer", null, new Dat[] {
          new Dat("The target name", result.getTarget(), "target", null),
          new Dat("If the target file already exists", null, "option", "select", new Opt[] {
              new Opt("reject", "reject", TransferRequest.isReject(ifExist)),
              new Opt("append", "append", TransferRequest.isAppend(ifExist)),
              new Opt("resume", "resume", TransferRequest.isResume(ifExist)),
              new Opt("overwrite", "overwrite", TransferRequest.isOverwrite(ifExist)) }),
          new Dat(null, null, null, "checkbox", new Opt("keep", "keep in the spool", result
              .getKeep())) }));

      content.addComponent(new Grp(new Dat[] {
          new Dat("The target ECaccess gateway", result.getHost(), "host", null),
          new Dat("And the remote identifier", result.getUid(), "uid", null) }));

      // Here the not-before default uses this host's clock, formatted in GMT.
      SimpleDateFormat formatter = new SimpleDateFormat(_dateFormat);
      formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

      // Defaults when the option string lacks a value: priority 99, lifetime 7 days, retry
      // frequency 10 seconds, retry count 144.
      int priority = (options.getPriority() != null) ? options.getPriority()
          .intValue() : 99;
      int lifeTime = (options.getLifeTime() != null) ? options.getLifeTime()
          .intValue() : 7;

      content
          .addComponent(new Grp(new Dat[] {
              new Dat("Do not run before (" + _dateFormat + ")",
                  formatter.format(new Date(System.currentTimeMillis())), "notbefore", null),
              new Dat("Transfer expires after (in days)", String.valueOf(lifeTime),
                  "lifeTime", null),
              new Dat("Transmission priority 0-99 (default: 99)", String.valueOf(priority),
                  "priority", null) }));

      // The mail field falls back to the login user when no mailto was stored with the transfer.
      String mail = options.getMailTo();
      mail = (mail == null) ? getUser() : mail;

      content.addComponent(new Grp(new Dat[] {
          new Dat("Send mail to", mail, "mailto", null),
          new Dat(
              null,
              null,
              null,
              "checkbox",
              new Opt[] { new Opt("onstart", "at the begining", options.isOnStart()),
                  new Opt("onsuccess", "at the end (on success)", options.isOnSuccess()),
                  new Opt("onfailure", "at the end (on failure)", options.isOnFailure()),
                  new Opt("onretry", "when restarted (on retry)", options.isOnRetry()) }) }));

      int retryFrequency = (options.getRetryFrequency() != null) ? options.getRetryFrequency()
          .intValue() : 10;
      int retryCount = (options.getRetryCount() != null) ? options.getRetryCount()
          .intValue() : 144;

      content.addComponent(new Grp(new Dat[] {
          new Dat("Retry frequency (in seconds)", String.valueOf(retryFrequency),
              "retryFrequency", null),
          new Dat("Retry count (<0:disabled)", String.valueOf(retryCount), "retryCount", null) }));

      // The hidden source comes back to srvEctransAction, which adds it as source=... to the
      // restart options.
      doc.addParam(new Param("source", source));

      content.addComponent(new Action(new Button[] {
          new Button("Remove", "remove", "ecaccess/Files/EctransAction"),
          new Button("Restart", "restart", "ecaccess/Files/EctransAction") }));
    }

    return doc;
  }

  //=============================================================================================

  public XMLizable srvEctransSpool(Hashtable<String, String> params)
  {
    TransferResult[] result;

    try
    {
      // Lists every transfer of the session; a null result is shown as "No transfers." with a
      // total of 0.
      result = getEccmdConnection().getTransferList(getECSession());
    }
    catch (Exception e)
    {
      return exceptionHandler(e);
    }

    Content content = new Content();
    Doc doc = new Doc("ecaccess/Files/EctransSpool", content);
    doc
        .addTips(new Tips(
            "ECtrans list",
            "All files are kept track of by their copy identity number. A copy "
                + "involves several steps. The progress of a copy can be monitored thanks to its status "
                + "which can be either \"INIT\", \"COPY\", \"WAIT\", \"RETR\", \"STOP\" or \"DONE\"."));
    Grp grp = new Grp("Transfer submitted by " + getUser(),
        "Use this interface to track transfers you have submitted with ECtrans.");
    content.addComponent(grp);
    Action action = new Action();
    Tab tab = new Tab("copyid", "checkbox");
    grp.addComponent(tab);
    tab.addComponent(new Row(null, true, null, "ecaccess/Files/EctransSpool", new Col[] {
        new Col("Copyid"), new Col("Status"), new Col("Remote"), new Col("Access"),
        new Col("Schedule"), new Col("Try number"), new Col("Source", null, "left") }));
    tab.addComponent(new Pad("Files list"));
    Vector<String> states = new Vector<String>();
    boolean selectable = false;

    int i = 0;

    if (result != null && result.length > 0)
    {
      for (TransferResult entry : result)
      {
        // DONE and STOP rows are the only ones marked selected, and at least one of them is needed
        // for the Remove and Restart buttons.
        boolean doneOrStop = ("DONE".equals(entry.getStatus()) || "STOP".equals(entry.getStatus()));

        // states gathers each distinct status once, so each status tip appears only once.
        if (!states.contains(entry.getStatus()))
          states.add(entry.getStatus());

        String host = entry.getHost();
        int pos;

        if ((pos = host.indexOf(':')) != -1)
          host = host.substring(0, pos);

        String source = new File(entry.getSource()).getName();
        String option = entry.getOption();

        // Spool copies whose base name starts with "tmp." show the name after source= in the
        // options, or "[ECtrans file]" without one; any name is then cut at the first ;. E.g.
        // option "priority=99;source=a.grb;lifeTime=7" gives "a.grb".
        if (source.startsWith("tmp."))
        {
          int index;
          source = (((index = option.indexOf("source=")) != -1)) ? option.substring(index + 7)
              : "[ECtrans file]";
        }

        int index;
        if (((index = source.indexOf(";")) != -1))
          source = source.substring(0, index);

        String remote = entry.getUid();
        int at = remote.indexOf("@");
        if (at != -1)
          remote = remote.substring(0, at);

        at = remote.indexOf(":");
        if (at != -1)
          remote = remote.substring(0, at);

        // The row value is the copy id and its link opens EctransDetails. The Access column reads
        // the host suffix: ":i" for internet, ":d" for RMDCN, otherwise a gateway.
        Row row = new Row(entry.getCopyId(), doneOrStop, "View details of transfer \""
            + entry.getCopyId() + "\"", "ecaccess/Files/EctransDetails", new Col[] {
            new Col(entry.getCopyId()), new Col(entry.getStatus()), new Col(remote),
            new Col((entry.getHost().endsWith(":i")) ? "Eccopy internet"
                : ((entry.getHost().endsWith(":d")) ? "Eccopy RMDCN" : "ECaccess gateway")),
            new Col(Format.formatTime(entry.getDateTime())),
            new Col(entry.getTryDone() + "/" + entry.getTryCount()),
            new Col(source, null, "left") });

        selectable = selectable || doneOrStop;

        // Row ids run 0, 1, 2 and so on over all transfers.
        row.setId("" + i++);
        row.setImg("index.gif");

        row.setSelected(doneOrStop);
        tab.addComponent(row);
      }
    }

    // i is above 0 exactly when at least one transfer was listed.
    if (i > 0)
    {
      doc.addTips(new Tips("ECtrans result", "To get more details about a transfer, select "
          + "it with your mouse in the list by clicking the \"Track transfer\" icon."));
      doc.addTips(_getCopyStatusTips(states));

      if (selectable)
      {
        doc.addTips(new Tips[] {
            new Tips(
                "Restart transfers",
                "Restart \"DONE/STOP\" transfers with your mouse in the list by "
                    + "ticking them and clicking the \"Restart selected\" button. This option let you "
                    + "restart transfers with input files already copied in your ECtrans spool directory."),
            new Tips(
                "Remove transfers",
                "Remove \"DONE/STOP\" transfers with your mouse in the list by "
                    + "ticking them and clicking the \"Remove selected\" button. This will delete the "
                    + "input files stored inside your ECtrans spool directory.") });

        action.addComponents(new Button[] {
            new Button("Remove selected", "remove", "ecaccess/Files/EctransAction"),
            new Button("Restart selected", "restart", "ecaccess/Files/EctransAction") });
      }
    }
    else
    {
      tab.addComponent(new Pad("No transfers.", true));
    }

    // The history button needs gateway version 200 or later; the Action is attached only if it
    // ended up holding at least one button.
    if (_v2)
    {
      action.addComponents(new Button[] {
        new Button("Transfers history", "history", "gateway/History/ECtransActivity") });
    }

    if (action.components != null && !action.components.isEmpty())
      grp.addComponent(action);

    tab.addComponent(new Pad("Total: " + ((result == null) ? 0 : result.length)));
    return doc;
  }

  //=============================================================================================

  public XMLizable srvScratchCd(Hashtable<String, String> params)
  {
    // Same as srvEcfsCd for ECscratch: _scratchPath changes only on a valid scratch value, then
    // ScratchList is shown.
    String scratchPath = params.get("scratch");

    if (scratchPath != null)
      try
      {
        _scratchPath = _normalizePath(false, scratchPath);
      }
      catch (FileNotFoundException fnfe)
      {
        return new Doc(
            new Content(
                new Err(
                    "Invalid ECscratch path directory",
                    "If you have provided this value by hand, please ensure it is "
                        + "a valid ECscratch directory (do not forget the leading '/'). In order "
                        + "to avoid this kind of error, it is hightly recommended to browse "
                        + "your directory by using the ECscratch interface. To automate files "
                        + "operations, please use the batch interface.")));
      }

    return new Ref(new Serv("ecaccess/Files/ScratchList"));
  }

  //=============================================================================================

  public XMLizable srvScratchList(Hashtable<String, String> params)
  {
    // Same flow as srvEcfsList for ECscratch, with the scr: prefix, goto or scratch as input and
    // the table key prefix scratch.
    String scratchPath = params.get("goto");
    scratchPath = (scratchPath == null) ? params.get("scratch") : scratchPath;

    if (scratchPath != null)
      try
      {
        scratchPath = _normalizePath(false, scratchPath);
      }
      catch (FileNotFoundException fnfe)
      {
        return new Doc(
            new Content(
                new Err(
                    "Invalid ECscratch path directory",
                    "If you have provided this value by hand, please ensure it is "
                        + "a valid ECscratch directory (do not forget the leading '/'). In order "
                        + "to avoid this kind of error, it is hightly recommended to browse "
                        + "your directory by using the ECscratch interface. To automate files "
                        + "operations, please use the batch interface.")));
      }
    else
      scratchPath = _scratchPath;

    String parent;

    int pos = scratchPath.substring(0, scratchPath.length() - 1).lastIndexOf("/");

    if (pos > 0)
    {
      try
      {
        parent = _normalizePath(false, scratchPath.substring(0, pos + 1));
      }
      catch (FileNotFoundException fnfe)
      {
        parent = scratchPath;
      }
    }
    else
    {
      parent = scratchPath;
    }

    FileListElement[] result;

    try
    {
      result = getEccmdConnection().getFileList(getECSession(), "scr:" + scratchPath);
    }
    catch (Exception e)
    {
      // On failure the view returns to the last listed ECscratch directory, or to "./" when that
      // directory is the one failing.
      _scratchPath = (_scratchPath.equals(_lastScratchPath)) ? "./" : _lastScratchPath;
      return exceptionHandler(e);
    }

    _scratchPath = scratchPath;
    Content content = new Content();
    Doc doc = new Doc("ecaccess/Files/ScratchList", content);
    doc.addTips(new Tips[] {
        new Tips("Browse files",
            "You can change your current ECscratch directory by using the directory box"
                + " and the \"Browse\" button, or by clicking a directory in the list."),
        new Tips("Upload files",
            "To upload files change the current directory to the target directory and"
                + " select the \"Upload files\" option."),
        new Tips(
            "Download files",
            "Select files with your mouse in the list by ticking them and selecting the"
                + " \"Copy files to ECtrans spool\" option (asynchronous ECtrans download), or by"
                + " clicking the \"Transfer\" icon of a single file in the list"
                + " (synchronous download).") });
    Grp grp = new Grp("Paths are relative to your " + getUser() + " ECscratch directory.",
        ("Direct access to your ECscratch files and directories. Every "
            + "file in this domain can be copied, downloaded or deleted."));
    content.addComponent(grp);
    Dat dat = new Dat("Browse", null, "goto", "select", false, true, true);
    grp.addComponent(dat);
    dat.addComponent(new Opt(parent, (("./".equals(scratchPath)) ? "." : ".."), true));

    for (FileListElement element : result)
    {
      if (element.isDirectory())
      {
        try
        {
          String value = _normalizePath(false, _scratchPath + "/" + element.getName());
          dat.addComponent(new Opt(value, element.getName()));
        }
        catch (FileNotFoundException fnfe)
        {}
      }
    }

    Tab tab = new Tab("scratch", "checkbox");
    grp.addComponent(tab);
    Select select = new Select("select", "I want to", new Opt("ecaccess/Files/Upload", "Upload files", true));
    grp.addComponent(new Action(select));
    // from=scratch makes srvUpload build scratch_<n> fields, which srvDoUpload moves into
    // _scratchPath.
    doc.addParam(new Param("from", "scratch"));

    tab.addComponent(new Row(parent, true, (("./".equals(_scratchPath)) ? null : "Go back to "
        + parent), "ecaccess/Files/ScratchCd", new Col[] { new Col("Mode"), new Col("User"),
        new Col("Group"), new Col("Size"), new Col("Date/Time"), new Col("Name", null, "left") }));

    tab.addComponent(new Pad("Current path: " + _scratchPath));

    if (result.length > 0)
    {
      int i = 0;

      for (FileListElement entry : result)
      {
        String value;

        try
        {
          value = _normalizePath(!entry.isDirectory(), _scratchPath + "/" + entry.getName());
        }
        catch (FileNotFoundException fnfe)
        {
          continue;
        }

        Row data = new Row();
        data.setValue(value);
        tab.addComponent(data);

        if (entry.isDirectory())
        {
          data.setImg("folder.gif");
          data.setSelectable(false);
          data.setSelected(true);
          data.setService("ecaccess/Files/ScratchCd");
          data.setAlt("Browse the \"" + entry.getName() + "\" directory");
        }
        else
        {
          data.setId(String.valueOf(i++));
          data.setImg("transfer.gif");
          data.setSelectable(true);
          data.setSelected(false);
          data.setService("ecaccess/Files/FtpGet");
          data.setAlt("Synchronous download of the \"" + entry.getName() + "\" file");
        }

        data.addCols(new Col[] {
            new Col(entry.getRight()),
            new Col(entry.getUser()),
            new Col(entry.getGroup()),
            new Col(Format.formatSize(Long.parseLong(entry.getSize()))),
            new Col(Format.formatTime(entry.getTime())),
            new Col(entry.getName(), null, "left") });
      }

      if (i > 0)
      {
        // With at least one file, _v420 adds the ECtmp copy entry; both menus offer copies to
        // EChome and ECfs.
        select.addOpts((_v420) ? 
        new Opt[] {
          new Opt("ecaccess/Files/Del", "Delete files"),
          new Opt("ecaccess/Files/CopyToTorvilix", "Copy files to EChome"),
          new Opt("ecaccess/Files/CopyToEcfs", "Copy files to ECfs"),
          new Opt("ecaccess/Files/CopyToEctmp", "Copy files to ECtmp"),
          new Opt("ecaccess/Files/Download", "Copy files to ECtrans spool") }
        : new Opt[] {
          new Opt("ecaccess/Files/Del", "Delete files"),
          new Opt("ecaccess/Files/CopyToTorvilix", "Copy files to EChome"),
          new Opt("ecaccess/Files/CopyToEcfs", "Copy files to ECfs"),
          new Opt("ecaccess/Files/Download", "Copy files to ECtrans spool") });
      }
    }
    else
    {
      tab.addComponent(new Pad("There are no files in this directory.", true));
    }

    tab.addComponent(new Pad("Total: " + result.length));
    // Stored as the last good ECscratch directory only after the page is built.
    _lastScratchPath = _scratchPath;
    return doc;
  }

}
