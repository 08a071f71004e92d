// Stand-in for the game server: loads one plug-in jar and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The console is the command sender. Start: java -jar server-stand-in-1.0.jar PLUGIN.jar, then
 * type join NAME, quit NAME, a command, or stop.
 */
public class Server implements CommandSender {
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final Logger logger = Logger.getLogger("Server");
	private FileConfiguration description;
	private JavaPlugin plugin;

	public Server() {
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		Server server = new Server();
		server.load(new File(args[0]));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null && !line.equals("stop");) {
			String[] words = line.split(" ");
			if (words.length == 2 && words[0].equals("join")) {
				server.join(words[1]);
			} else if (words.length == 2 && words[0].equals("quit")) {
				server.quit(words[1]);
			} else {
				server.dispatchCommand(line);
			}
		}
		server.stop();
	}

	/** Reads plugin.yml from the jar (or classes folder), creates its main class and enables it. */
	public JavaPlugin load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() });
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new FileConfiguration(in);
		}
		plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getConstructor().newInstance();
		plugin.init(this, description.get("name").toString());
		plugin.setEnabled(true);
		return plugin;
	}

	public void join(String name) throws ReflectiveOperationException {
		Player player = new Player(name);
		players.put(name, player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	public void quit(String name) throws ReflectiveOperationException {
		Player player = players.get(name);
		if (player != null) {
			pluginManager.callEvent(new PlayerQuitEvent(player));
			players.remove(name);
		}
	}

	/** Only an enabled plug-in gets the commands that its plugin.yml declares. */
	public void dispatchCommand(String line) {
		String[] words = line.split(" ");
		if (plugin.isEnabled() && description.get("commands." + words[0]) != null) {
			plugin.onCommand(this, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
		} else {
			logger.info("Unknown command: " + words[0]);
		}
	}

	/**
	 * Only disables the one loaded plug-in and does not end the process.
	 */
	public void stop() {
		pluginManager.disablePlugin(plugin);
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Logger getLogger() {
		return logger;
	}
}
