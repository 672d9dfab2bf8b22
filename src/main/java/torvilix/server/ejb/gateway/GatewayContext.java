package torvilix.server.ejb.gateway;

import torvilix.common.plugin.PluginInfo;
import torvilix.server.util.StateFulEJB;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Serializable state of one gateway. Apart from host and root, every field stays null until it is
 * set.
 */
public final class GatewayContext implements Serializable {
	
	/**
	 * Serial Version UID (to be updated each time the serialized structure of this class changes).
	 */
	private static final long serialVersionUID = 3178297933787267570L;

	private String _host;
	
	/**
	 * The root is fixed at construction, while the host can be changed.
	 */
	private final String _root;
	
	/**
	 * Boxed so an unset value can be told apart: getLastUpdate then returns -1 and getAvailable
	 * returns false.
	 */
	private Long _lastUpdate;
	
	private Boolean _available;
	
	private Properties _system;
	private Properties _added;
	
	private PluginInfo[] _plugins;
	private String[] _tokens;
	private StateFulEJB[] _ejbs;
	
	private Hashtable<String, Hashtable<String, String>> _config;
	
	private String _version;
	
	public GatewayContext(final String host, final String root) {
		_host = host;
		_root = root;
	}
	
	/**
	 * This class has no setter for the added or system properties, so a new instance returns null
	 * for them.
	 */
	public Properties getAddedProperties() {
		return _added;
	}

	public boolean getAvailable() {
		// avoids NullPointerException if _available is not initialised
		return _available != null && _available.booleanValue();
	}
	
	public Hashtable<String, Hashtable<String, String>> getConfig() {
		return _config;
	}
	
	/**
	 * Arrays are stored and returned as they are, so a caller's later changes show through.
	 */
	public StateFulEJB[] getEjbs() {
		return _ejbs;
	}
	
	public String getHost() {
		return _host;
	}
	
	public long getLastUpdate() {
		return (_lastUpdate != null) ? _lastUpdate.longValue() : -1;
	}

	public PluginInfo[] getPluginInfos() {
		return _plugins;
	}
	
	public Properties getSystemProperties() {
		return _system;
	}

	public String[] getTokens() {
		return _tokens;
	}

	public String getRoot() {
		return _root;
	}
	
	public void setAvailable(final boolean available) {
		_available = Boolean.valueOf(available);
	}
	
	public void setConfig(final Hashtable<String, Hashtable<String, String>> config) {
		_config = config;
	}
	
	public void setEjbs(final StateFulEJB[] ejbs) {
		_ejbs = ejbs;
	}
	
	public void setHost(final String host) {
		_host = host;
	}
	
	public void setLastUpdate(final long lastUpdate) {
		_lastUpdate = Long.valueOf(lastUpdate);
	}

	public void setPluginInfos(final PluginInfo[] plugins) {
		_plugins = plugins;
	}

	public void setTokens(final String[] tokens) {
		_tokens = tokens;
	}

	public String getVersion() {
		return _version;
	}

	public void setVersion(String version) {
		_version = version;
	}
}
