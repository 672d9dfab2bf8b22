/*
 * Immutable serializable holder that pairs a WebUser, an ECSession and an Activity; the session
 * and activity are readable only inside this package. The no-argument constructor leaves all three
 * null. isAdminUser is true exactly when the web user is null, so such an empty session counts as
 * an admin session.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import torvilix.common.database.Activity;
import torvilix.common.database.ECSession;
import torvilix.common.database.WebUser;

import java.io.Serializable;

public final class EccmdSession implements Serializable
{
	private static final long serialVersionUID = -9115089084555763032L;
	
	private final WebUser _webuser;
	private final ECSession _session;
	private final Activity _activity;

	// =============================================================================

	EccmdSession(WebUser webuser, ECSession session, Activity activity)
	{
		this._webuser = webuser;
		this._session = session;
		this._activity = activity;
	}

	// =============================================================================
	// =============================================================================

	EccmdSession()
	{
		this._webuser = null;
		this._session = null;
		this._activity = null;
	}

	// =============================================================================

	public WebUser getWebUser()
	{
		return _webuser;
	}

	// =============================================================================

	ECSession getECSession()
	{
		return _session;
	}

	// =============================================================================

	Activity getActivity()
	{
		return _activity;
	}

	// =============================================================================

	public boolean isAdminUser()
	{
		// True for any session built without a web user, including one given a null WebUser
		// through the three-argument constructor.
		return _webuser == null;
	}
}
