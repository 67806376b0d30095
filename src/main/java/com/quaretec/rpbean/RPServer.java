package com.quaretec.rpbean;

import java.io.Serializable;

/**
 * Only hostName and port are serialized; the IP address is transient, so the next connect after
 * deserialization resolves hostName again.
 */
class RPServer implements Serializable {
	private String hostName = null;  // HostName of the server
	private transient String ipAddress = null; // hostName's IP address
	private int port = 0;  // the TCP port through which this RPServer
			// accepts connections
	public RPServer() {
	}
	/**
	 * A server is valid with a nonzero port and either a host name or a cached address.
	 */
	synchronized boolean isValid() {
		return port != 0 && (hostName != null || ipAddress != null);
	}
	synchronized String getIPAddress() {
		return ipAddress;
	}
	synchronized int getPort() {
		return port;
	}
	synchronized String getServerName() {
		return hostName;
	}
	/**
	 * Prints the host name only; a null hostName shows as null:port.
	 */
	public synchronized String toString() {
		return hostName + ":" + port;
	}
	synchronized void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	synchronized void setPort(int port) {
	 	this.port = port;
	}
	/**
	 * Clearing the cached address stops later connects from reaching the previous host's IP.
	 */
	synchronized void setServerName(String serverName) {
		this.hostName = serverName;
		this.ipAddress = null;
	}
	boolean isIPAddress() {
		// Does this RPServer's hostName look like a dotted
		// quad IP address?
		if (hostName.equalsIgnoreCase("localhost")) return true;
		for (int i = 0, l = hostName.length(); i < l; i++) {
			char c = hostName.charAt(i);
			if ((c < '0' || c > '9') && c != '.') return false;
		}
		return true;
	}
	boolean matchHostname(String allowed) {
		/*
		* Compares the hostname, case-insensitively, against an allowed
		* hostname pattern. A '*' in the pattern matches the characters of
		* the hostname up to the next '.'; all other characters must match
		* exactly.
		*/
		String hostString = hostName.toLowerCase();
		String patternString = allowed.toLowerCase();
		for (int i = 0, j = 0; ; i++, j++) {
			if (i < patternString.length() && patternString.charAt(i) == '*') {
				i++;
				while(j < hostString.length() && hostString.charAt(j) != '.') j++;
			} else {
				while (i < patternString.length() && patternString.charAt(i) != '.') {
					if (j < hostString.length() && hostString.charAt(j) == patternString.charAt(i)) {
						i++;
						j++;
					} else {
						return false;
					}
				}
			}
			// a match ends with both names
			if (i == patternString.length() || j == hostString.length()) return i == patternString.length() && j == hostString.length();
			if (hostString.charAt(j) != patternString.charAt(i)) return false;
		}
	}
}
