// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Player {
	private final String name;

	public Player(String name) {
		this.name = name;
	}

	/** Made from the name, so one name is one player across runs. */
	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
	}

	public String getName() {
		return name;
	}
}
