/*
 * Records the parameters of one proxied file transfer: the login, the name, an optional local
 * file, the offset to start at, a umask and a mode. The closeable given to the constructor goes to
 * AbstractTicket. The transferred size and duration stay at -1 until setRate stores them.
 * getStatus builds a one-line bracketed summary from the ticket's completion and error state, the
 * login, the mode, the error and the elapsed time.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import torvilix.common.ecaccess.AbstractTicket;
import torvilix.common.text.Format;

import java.io.Closeable;
import java.io.File;

/**
 * FileTicket - Ticket for file transfer proxy.
 */
public final class FileTicket extends AbstractTicket
{
	private static final long serialVersionUID = 7362580215667488855L;
	
	/**
	 * Mode values for the constructors; the mode argument is stored as given and is not checked
	 * against these two.
	 */
	public static final int INPUT = 0;
	public static final int OUTPUT = 1;
	
	private final String _login;
	private final String _name;
	private final int _mode;
	private final int _umask;
	private final long _offset;
	private final File _file;
	/**
	 * Stays at -1 until setRate is called, so an unrecorded rate can be told apart from a zero
	 * one.
	 */
	private long _size = -1;
	private long _duration = -1;

	// =============================================================================

	public FileTicket(String login, String name, File file, long offset, int umask, Closeable closeable, int mode)
	{
		super(closeable);
		this._login = login;
		this._name = name;
		this._file = file;
		this._offset = offset;
		this._umask = umask;
		this._mode = mode;
	}

	// =============================================================================

	public FileTicket(String login, String name, long offset, int umask, int mode)
	{
		// Variant without a local file or closeable: getFile returns null, and AbstractTicket
		// receives a null closeable.
		this(login, name, null, offset, umask, null, mode);
	}

	// =============================================================================

	public long getOffset()
	{
		return _offset;
	}

	// =============================================================================

	public int getMode()
	{
		return _mode;
	}

	// =============================================================================

	public int getUmask()
	{
		return _umask;
	}

	// =============================================================================

	public String getLogin()
	{
		return _login;
	}

	// =============================================================================

	public String getName()
	{
		return _name;
	}

	// =============================================================================

	public long getSize()
	{
		return _size;
	}

	// =============================================================================

	public long getDuration()
	{
		return _duration;
	}

	// =============================================================================

	public File getFile()
	{
		return _file;
	}

	// =============================================================================

	public void setRate(long size, long duration)
	{
		_size = size;
		_duration = duration;
	}

	// =============================================================================

	public String getStatus()
	{
		// The elapsed time runs from AbstractTicket's getTime to now. For example, a ticket
		// stamped 5000 ms ago shows 5000 ms passed through Format.formatDuration.
		return "[FileTicket][" + isCompleted() + "][" + hasError() + "][" + getLogin() + "][" + getMode() + "][" + getError() + "][" + Format.formatDuration(System.currentTimeMillis() - getTime()) + "]";
	}
}
