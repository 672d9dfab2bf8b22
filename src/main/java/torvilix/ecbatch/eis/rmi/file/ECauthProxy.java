package torvilix.ecbatch.eis.rmi.file;

import torvilix.ecbatch.eis.rmi.eccmd.FileTicket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Proxy server.
 * 
 */
public abstract interface ECauthProxy {
    /** Set output stream */
    void setOutputStream(final OutputStream out);

    /** Set input stream */
    void setInputStream(final InputStream in);

    /** Get the ticket associate with the module */
    FileTicket getFileTicket();
}
