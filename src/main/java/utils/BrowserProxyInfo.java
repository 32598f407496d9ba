package utils;

/**
 * Proxy settings read from a browser: the proxy type (1 for a manual proxy)
 * and the HTTP proxy's host and port. The port is -1 until one is set.
 */
public class BrowserProxyInfo {

	private int type;
	private String httpHost = null;
	/**
	 * -1 stays until setHttpPort runs, so it marks a port that was never read.
	 */
	private int httpPort = -1;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getHttpHost() {
		return httpHost;
	}

	public void setHttpHost(String httpHost) {
		this.httpHost = httpHost;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}
}
