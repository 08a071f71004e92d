// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit;

public class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}
}
