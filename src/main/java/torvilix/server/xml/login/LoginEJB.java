/*
 * Builds the login page and opens user sessions in three ways: with an uploaded certificate, with
 * a userid and passcode, or with a userid and an authentication token. The no-argument srvCreate
 * assembles a Doc whose tips, profile choice and NX section depend on the gateway version number
 * and on configuration read through Cnf. Each credential overload asks EccmdRepository for a
 * session on the remote gateway's root and creates a context in the "ecbatch" XML service under
 * the session's user name. On success it returns a Ref to that service's default service, carrying
 * user and token parameters and the context; on failure it returns an error Doc. The shorter
 * overloads fill the remote host, and for certificates also the profile, with "[not-specified]".
 */
package torvilix.server.xml.login;

import torvilix.common.database.ECSession;
import torvilix.common.technical.Cnf;
import torvilix.common.xml.Action;
import torvilix.common.xml.Button;
import torvilix.common.xml.Content;
import torvilix.common.xml.Context;
import torvilix.common.xml.Dat;
import torvilix.common.xml.Doc;
import torvilix.common.xml.Err;
import torvilix.common.xml.Fil;
import torvilix.common.xml.Grp;
import torvilix.common.xml.Opt;
import torvilix.common.xml.Param;
import torvilix.common.xml.Ref;
import torvilix.common.xml.Serv;
import torvilix.common.xml.Tips;
import torvilix.common.xml.XMLizable;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.server.ejb.eccmd.Eccmd;
import torvilix.server.ejb.eccmd.EccmdRepository;
import torvilix.server.util.StateFulXML;
import torvilix.server.util.StateLessEJB;
import torvilix.server.util.XMLService;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Login page
 */
public class LoginEJB extends StateLessEJB {
    private static final long serialVersionUID = 5883473425511315253L;
    private static final Logger _log = LogManager.getLogger( LoginEJB.class );

    public LoginEJB() {/* nothing to do */}

    /*
     CR Create document
     */
    public XMLizable srvCreate() {
        // The certificate page's delete action returns a reference to this same
        // "account/Login/Create" service, so deleting a certificate leads back here.
        Doc doc = new Doc( "account/Login/Create" );
        doc.setTitle( "TORVILIX ECaccess login" );
        // version
        int version = getGatewayVersionNumber();
        // Tips
        doc.addTips( new Tips( "Tips for using ECaccess",
                "When using ECaccess, please use the menu navigation keys, not your browser back button. To make the service"
                        + " more secure, ECaccess instructs your browser not to cache personal information." ) );
        // The gateway version picks one of two second tips: a gateway reporting 410 or more gets
        // the NX sessions note, and one reporting 409 or less gets the file-handling comment
        // instead.
        if (version >= 410) {
            doc.addTips( new Tips(
                    "NX sessions",
                    "Please note that NX3 is no longer supported by NoMachine. You are encourraged to use NX4 instead." ) );
        } else {
            doc.addTips( new Tips( "General comment", "Please note that manipulating files can take anywhere from a few seconds to several"
                    + " minutes, depending on the size of the files. During this time, the browser window will not change." ) );
        }
        Content content = new Content();
        doc.setContent( content );
        // Web session
        content.addComponents( new Grp( "Web session",
                "You can manage your files, organise transfers or submit batch jobs through the web interface.",
                new Dat( "Automatic logout will occur after an idle time of", null, "timeout", "select", new Opt[] {
                        new Opt( "5", "5 minutes", false ),
                        new Opt( "10", "10 minutes", false ),
                        new Opt( "15", "15 minutes", false ),
                        new Opt( "30", "30 minutes", true ),
                        new Opt( "60", "1 hour", false ),
                        new Opt( "120", "2 hours", false ) } ) ),
                new Grp( new Object[] {
                        new Dat( "Please enter your userid", null, "userid", null ),
                        new Dat( "Your passcode (obtained from your security token)", null, "passcode", null, true, true, false ) } ) );
        // Certificate
        if (Cnf.at( "Other", "certLogin", false )) {
            // The upload field appears only when the Other/certLogin setting is true; if that
            // setting is absent the default is false and the field is hidden.
            content.addComponent( new Grp( new Fil( "Or upload your ECaccess certificate", "certfile" ) ) );
        }
        // available services
        List<String> profiles;
        // Profiles are first looked up under the remote gateway's root. Any exception during that
        // lookup is treated like an empty list, so the page can still be built.
        try {
            profiles = Cnf.listAt( "Gateways", getRemoteGateway().getRoot() );
        } catch (Exception e) {
            profiles = null;
        }
        // When no profiles are listed for this gateway, the wildcard "*" entry under Gateways is
        // used as the shared default list.
        if (profiles == null || profiles.size() == 0) {
            profiles = Cnf.listAt( "Gateways", "*" );
        }
        // With two or more profiles the user picks one from a select, and the first profile is
        // preselected. With exactly one profile, no field is shown and the value goes out as a
        // fixed "profile" parameter, so the form still submits a profile.
        if (profiles.size() > 1) {
            Opt[] services = new Opt[profiles.size()];
            for (int i = 0; i < profiles.size(); i++) {
                String profile = profiles.get( i );
                services[i] = new Opt( profile, profile, i == 0 );
            }
            content.addComponent( new Grp( new Dat( "And select the service you want to access", null, "profile", "select", services ) ) );
        } else {
            doc.addParam( new Param( "profile", profiles.get( 0 ) ) );
        }
        // Action
        content.addComponent( new Action( new Button( "Log on", "create" ) ) );
        // NX Link
        List<String> hosts = Cnf.listAt( "ECSession", "defaultHosts" );
        List<String> apps = Cnf.listAt( "ECSession", "defaultApps" );
        // The NX section is built only when the gateway reports version 330 or more and both the
        // default host list and the default application list have at least one entry.
        if (version >= 330 && hosts.size() > 0 && apps.size() > 0) {
            // hosts list
            Opt[] hostList = new Opt[hosts.size()];
            for (int i = 0; i < hosts.size(); i++) {
                String host = hosts.get( i );
                // The first configured host is preselected, matching the way profiles are handled
                // above.
                hostList[i] = new Opt( host, host, i == 0 );
            }
            // application list ("label=value" or just "value")
            Opt[] appList = new Opt[apps.size()];
            String app;
            StringTokenizer token;
            for (int i = 0; i < apps.size(); i++) {
                app = apps.get( i );
                // Each entry is split on "=". "Desktop=gnome" gives two tokens, so the option's
                // value is "gnome" and its label is "Desktop". A plain "xterm" gives one token and
                // is used as both value and label. "a=b=c" gives three tokens and also falls to
                // the else branch, so the whole string is used for both.
                token = new StringTokenizer( app, "=" );
                if (token.countTokens() == 2) {
                    // The first token must be read into app before the second nextToken call,
                    // because the Opt takes the value, which is the second token, as its first
                    // argument.
                    app = token.nextToken();
                    appList[i] = new Opt( token.nextToken(), app, i == 0 );
                } else {
                    appList[i] = new Opt( app, app, i == 0 );
                }
            }
            // fields
            content.addComponents( new Grp( "NX interactive session",
                    "You can open an interactive session on an TORVILIX system, with support for GUI applications.", new Object[] {
                            new Dat( "TORVILIX server", null, "host", "select", hostList ),
                            new Dat( "Or workstation", null, "wks", null ) } ) );
            // The link speed select preselects "adsl", and the window select preselects the
            // floating window. From version 410 on, the desktop and resolution labels get an "
            // (NX3)" suffix, matching the separate NX3 and NX4 buttons added below.
            content.addComponents( new Grp( new Object[] {
                    new Dat( "Network link speed", null, "speed", "select", new Opt[] {
                            new Opt( "modem", "modem", false ),
                            new Opt( "isdn", "isdn", false ),
                            new Opt( "adsl", "adsl", true ),
                            new Opt( "wan", "wan", false ),
                            new Opt( "lan", "lan", false ) } ),
                    new Dat( "Initial application", null, "nxstart", "select", appList ) } ),
                    new Grp( new Object[] {
                            new Dat( "Window option" + (version >= 410 ? " (NX3)" : ""), null, "nxdesktop", "select", new Opt[] {
                                    new Opt( "false", "floating window", true ),
                                    new Opt( "true", "virtual desktop", false ) } ),
                            new Dat( "Virtual desktop resolution" + (version >= 410 ? " (NX3)" : ""), null, "nxresolution", "select",
                                    new Opt[] {
                                            new Opt( "available", "available area", true ),
                                            new Opt( "fullscreen", "full screen", false ) } ) } ) );
            // The Action is added to the content before it has buttons. The buttons are then added
            // to the same Action object.
            Action action = new Action();
            content.addComponent( action );
            // Gateways at 410 or more get two connect buttons, each posting to a different NX
            // plugin JSP. Older gateways get a single button posting to the NX3 page.
            if (version >= 410) {
                action.addComponents( new Button( "Log on (NX3)", "connect", "../nx/plugin/ecaccess-nx.jsp" ), new Button( "Log on (NX4)",
                        "connect", "../nx/plugin/ecaccess-nx4.jsp" ) );
            } else {
                action.addComponent( new Button( "Log on", "connect", "../nx/plugin/ecaccess-nx.jsp" ) );
            }
        }
        // return
        return doc;
    }

    /*
     CR Create a session using the certificate
     */
    public XMLizable srvCreate(final byte[] certificate) {
        // A certificate login names no profile or remote host, so both are passed as
        // "[not-specified]".
        return srvCreate( certificate, "[not-specified]", "[not-specified]" );
    }

    public XMLizable srvCreate(final byte[] certificate, final String profile, final String remoteHost) {
        XMLService service = null;
        Context context = null;
        ECSession ecbatch;
        try {
            // The ECSession comes from the Eccmd that the repository creates for the gateway root.
            // The context is then keyed by the user name the session reports, not by any value the
            // caller supplied.
            ecbatch = EccmdRepository.create( getRemoteGateway().getRoot(), certificate, profile, remoteHost ).getECSession();
            service = StateFulXML.getXMLService( "ecbatch" );
            context = service.createContext( ecbatch.getECUserName() );
        } catch (EccmdException e) {
            LoginEJB._log.warn( "Not authenticated. " + e.getMessage() );
            Doc doc = new Doc( new Content( new Err( "ECaccess login error", "The following ECaccess error has occured: "
                    + e.getMessage()
                    + ". Please go back to the previous screen using your"
                    + " browser back button and try again with either a valid ECaccess certificate or a new userid/passcode." ) ) );
            doc.addParam( new Param( "exception", e.getMessage() ) );
            return doc;
        } catch (Exception e) {
            LoginEJB._log.error( "Can't authenticate (certificate)", e );
            Doc doc = new Doc( new Content( new Err( "ECaccess login error", "An ECaccess error has occured. This error"
                    + " has been recorded for further analyse. Please go back to the previous screen using your browser back button"
                    + " and try again with either a valid ECaccess certificate or a new userid/passcode." ) ) );
            // change message because of the exception
            doc.addParam( new Param( "exception", "ECaccess login error" ) );
            return doc;
        }
        // return a reference to the next service
        return new Ref( new Object[] {
                new Serv( service.getDefaultService(), new Param[] { //
                        new Param( "user", ecbatch.getECUserName() ), //
                                new Param( "token", ecbatch.getToken() ), //
                                new Param( "profile", ecbatch.getProfile() ) } ), //
                context } );
    }

    /*
     CR Create a session using the userid and password
     */
    public XMLizable srvCreate(final String login, final String password, final String profile, final boolean create) {
        // Delegates with "[not-specified]" as the remote host.
        return srvCreate( login, password, profile, "[not-specified]", create );
    }

    public XMLizable srvCreate(final String login, final String password, final String profile, final String remoteHost,
            final boolean create) {
        XMLService service = null;
        Context context = null;
        byte[] cert = null;
        Eccmd eccmd = null;
        ECSession ecbatch;
        try {
            // The Eccmd is kept in a variable, unlike in the certificate overload, because
            // createCertificate and the remove in the finally block both need it after the session
            // is opened.
            eccmd = EccmdRepository.create( getRemoteGateway().getRoot(), login, password, profile, remoteHost );
            ecbatch = eccmd.getECSession();
            service = StateFulXML.getXMLService( "ecbatch" );
            context = service.createContext( ecbatch.getECUserName() );
            // create a new certificate if requested
            if (create) {
                cert = eccmd.createCertificate();
            }
        } catch (EccmdException e) {
            LoginEJB._log.warn( login + " not authenticated. " + e.getMessage() );
            Doc doc = new Doc( new Content( new Err( "ECaccess login error", "The following ECaccess error has occured: "
                    + e.getMessage()
                    + ". Please go back to the previous screen using your"
                    + " browser back button and try again with either a valid ECaccess certificate or a new userid/passcode." ) ) );
            doc.addParam( new Param( "exception", e.getMessage() ) );
            return doc;
        } catch (Exception e) {
            LoginEJB._log.error( "Can't authenticate (" + login + "," + profile + ")", e );
            Doc doc = new Doc( new Content( new Err( "ECaccess login error", "An ECaccess error has occured. This error"
                    + " has been recorded for further analyse. Please go back to the previous screen using your browser back button"
                    + " and try again with either a valid ECaccess certificate or a new userid/passcode." ) ) );
            // change message because of the exception
            doc.addParam( new Param( "exception", "ECaccess login error" ) );
            return doc;
        } finally {
            // The finally block runs on success and on both error paths, but the Eccmd is removed
            // only when a certificate was requested. Otherwise it is left in place. A failed
            // removal is only logged and does not change the returned result.
            if (eccmd != null && create) {
                try {
                    eccmd.remove();
                } catch (Exception e) {
                    _log.warn( "Can't remove ECcmd EJB", e );
                }
            }
        }
        // return a reference to the next service
        return new Ref( new Object[] {
                new Serv( service.getDefaultService(), new Param[] { //
                        new Param( "user", ecbatch.getECUserName() ), //
                                new Param( "token", ecbatch.getToken() ), //
                                create ? new Param( "cert", new String( cert ) ) : null } ), //
                context } );
    }

    /*
     CR Create a session using the userid and an authentication token
     */
    public XMLizable srvCreate(final String login, final ECauthToken token, final String profile, final boolean create) {
        // Delegates with "[not-specified]" as the remote host. The flow matches the passcode
        // overload, except that an ECauthToken replaces the password.
        return srvCreate( login, token, profile, "[not-specified]", create );
    }

    public XMLizable srvCreate(final String login, final ECauthToken token, final String profile, final String remoteHost,
            final boolean create) {
        XMLService service = null;
        Context context = null;
        byte[] cert = null;
        Eccmd eccmd = null;
        ECSession ecbatch;
        try {
            // Same as the passcode path: a repository session is opened on the gateway root, here
            // authenticated with the token.
            eccmd = EccmdRepository.create( getRemoteGateway().getRoot(), login, token, profile, remoteHost );
            ecbatch = eccmd.getECSession();
            service = StateFulXML.getXMLService( "ecbatch" );
            context = service.createContext( ecbatch.getECUserName() );
            // create a new certificate if requested
            if (create) {
                cert = eccmd.createCertificate();
            }
        } catch (EccmdException e) {
            LoginEJB._log.warn( login + " not authenticated. " + e.getMessage() );
            Doc doc = new Doc( new Content( new Err( "ECaccess login error", "The following ECaccess error has occured: "
                    + e.getMessage()
                    + ". Please go back to the previous screen using your"
                    + " browser back button and try again with either a valid ECaccess certificate or a new userid/passcode." ) ) );
            doc.addParam( new Param( "exception", e.getMessage() ) );
            return doc;
        } catch (Exception e) {
            LoginEJB._log.error( "Can't authenticate (" + login + "," + profile + ")", e );
            Doc doc = new Doc( new Content( new Err( "ECaccess login error", "An ECaccess error has occured. This error"
                    + " has been recorded for further analyse. Please go back to the previous screen using your browser back button"
                    + " and try again with either a valid ECaccess certificate or a new userid/passcode." ) ) );
            // change message because of the exception
            doc.addParam( new Param( "exception", "ECaccess login error" ) );
            return doc;
        } finally {
            // Runs on every exit from the try block. The Eccmd is removed only when a certificate
            // was requested, and a removal failure is only logged.
            if (eccmd != null && create) {
                try {
                    eccmd.remove();
                } catch (Exception e) {
                    _log.warn( "Can't remove ECcmd EJB", e );
                }
            }
        }
        // return a reference to the next service
        return new Ref( new Object[] {
                new Serv( service.getDefaultService(), new Param[] { //
                        new Param( "user", ecbatch.getECUserName() ), //
                                new Param( "token", ecbatch.getToken() ), //
                                create ? new Param( "cert", new String( cert ) ) : null } ), //
                context } );
    }

}
