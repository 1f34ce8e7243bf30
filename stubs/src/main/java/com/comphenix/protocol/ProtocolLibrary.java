// Stand-in for ProtocolLib's ProtocolLibrary: hands on to the manager that the stand-in server sets.
package com.comphenix.protocol;

public class ProtocolLibrary {

	private static ProtocolManager manager;

	public static void setProtocolManager(ProtocolManager manager) {
		ProtocolLibrary.manager = manager;
	}

	public static ProtocolManager getProtocolManager() {
		return manager;
	}

}
