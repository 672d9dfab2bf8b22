package torvilix.ecbatch.eis.rmi.file;

import torvilix.common.ecaccess.AbstractTicket;
import torvilix.common.text.Format;
import torvilix.ecbatch.eis.rmi.eccmd.FileTicket;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Proxy module ticket.
 */
public final class ECauthTicket extends AbstractTicket {
    private static final long serialVersionUID = 2281195567874710654L;

    /**
     * Mode values returned by getMode(); the constructors store any int as given, without checking
     * it.
     */
    public static final int INPUT = 0; // ECauthTicket.INPUT
    public static final int OUTPUT = 1; // ECauthTicket.OUTPUT
    
    // Module
    private final transient ECauthProxy _proxy;
    
    // Type of proxy
    private final int _mode;
    
    /** 
     * Constructor.
     * @param proxy the proxy service provider
     * @param mode the proxy mode
     */
    public ECauthTicket(final ECauthProxy proxy, final int mode) {
        // No Closeable is passed up to AbstractTicket.
        this(proxy, mode, null);
    }
    
    /** 
     * Constructor.
     * @param proxy the proxy service provider
     * @param mode the proxy mode
     * @param toClose the close object  
     */
    public ECauthTicket(final ECauthProxy proxy, final int mode, final Closeable toClose) {
        super(toClose);
        _proxy = proxy;
        _mode = mode;
    }
    
    /** Set output stream */
    public void setOutputStream(final OutputStream out) {
        _proxy.setOutputStream(out);
    }
    
    /** Set input stream */
    public void setInputStream(final InputStream in) {
        _proxy.setInputStream(in);
    }
    
    /** Get proxy mode: Input or Output */
    public int getMode() {
        return _mode;
    }
    
    /** Get file ticket */
    public FileTicket getFileTicket() {
        return _proxy.getFileTicket();
    }
    
    /** Get ticket status */
    public String getStatus() {
        FileTicket fileTicket = getFileTicket();
        // A missing file ticket shows as (none) in the status instead of failing.
        String login = (fileTicket != null) ? fileTicket.getLogin() : "(none)";
        
        // -1 means no time was recorded; otherwise the wait is now minus that time, e.g. 90000 ms
        // shows as a 90 second duration.
        long time = getTime();
        String wait = (time != -1) ? Format.formatDuration(System.currentTimeMillis()-getTime()) : "(none)"; 
        return "[ECauthTicket][" + isCompleted() + "][" + hasError() + "][" + login + 
               "][" + getMode() + "][" + getError() + "][" + wait + "]";
    }
}
