package torvilix.server.xml.certificates;

import torvilix.common.callback.LocalOutputStream;
import torvilix.common.xml.Data;
import torvilix.common.xml.Ref;
import torvilix.common.xml.Serv;
import torvilix.common.xml.XMLizable;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;
import torvilix.server.util.StateFulXML;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Certificate page
 */
public class CertificatesEJB extends StateFulXML {
    private static final long serialVersionUID = 1413377488546713608L;
    private static final Logger _log = LogManager.getLogger( CertificatesEJB.class );
    private String _usize;
    private String _utemp;

    public CertificatesEJB() {/* constructor */}

    /*
     DE  Delete
     */
    public XMLizable srvDelete(final Hashtable<String, String> params) {
        // Sends the browser back to the login page.
        return new Ref( new Serv( "account/Login/Create" ) );
    }

    /*
     DS Download
     */
    public XMLizable srvDownload(final Hashtable<String, String> params) {
        // The certificate is built and uploaded until an upload has written it. Later calls return
        // the cached temporary file name and size.
        if (_utemp == null) {
            LocalOutputStream los = null;
            try {
                byte[] certificate = createCertificate();
                _usize = String.valueOf( certificate.length );
                EccmdInterface eccmd = getEccmdConnection();
                String utemp = eccmd.getTempFile( getECSession() );
                los = new LocalOutputStream( eccmd.putFile( getECSession(), utemp, 0L ) );
                los.write( certificate );
                _utemp = utemp;
            } catch (Exception e) {
                return exceptionHandler( e );
            } finally {
                try {
                    // Closed in finally so the remote stream is released even when the write
                    // fails.
                    if (los != null) los.close();
                } catch (IOException e) {/* nothing to do */}
            }
        }
        return new Ref( new Data( getUser(), getToken(), _utemp, ".eccert.crt", "DS", false, _usize ) );
    }

    /*
     * (non-Javadoc)
     * 
     * @see torvilix.server.util.StateFulXML#ejbRemove()
     */
    @Override
    public void ejbRemove() {
        super.ejbRemove();
        // _utemp is set only once a download has written the certificate. A failed delete is only
        // logged, so bean removal still completes.
        if (_utemp != null) {
            try {
                getEccmdConnection().deleteFile( getECSession(), _utemp, true );
            } catch (Exception e) {
                CertificatesEJB._log.warn( "Can't delete certificate for " + getUser(), e );
            }
        }

    }

}
