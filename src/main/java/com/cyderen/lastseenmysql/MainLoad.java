/*
 * Records each player's first and last seen times and online state in a MySQL table. On enable it
 * copies the connection settings and the date and time zone formats from the config into static
 * fields, creates the table if it is absent, marks every row offline, then writes a row for each
 * player already online before it registers the join and quit listeners. Joins and quits then
 * update that player's row. The refreshlastseen command repeats the offline-then-online pass, and
 * disabling marks everyone offline again.
 */
package com.cyderen.lastseenmysql;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MainLoad extends JavaPlugin implements Listener {
	/**
	 * Shared by every handler below and set only in the enabled branch of onEnable, so they stay
	 * null when the plugin is switched off in the config.
	 */
	public static String mysql_url;
	public static String mysql_username;
	public static String mysql_password;
	public static String lastseen_format;
	public static String timezone_format;
	@Override
	public void onEnable() {
		this.saveDefaultConfig();
		// The value's text is lower-cased before the comparison, so a YAML boolean true and the
		// string "TRUE" both count as enabled.
		if (getConfig().get("enabled").toString().toLowerCase().equals("true")) {
			mysql_url = getConfig().get("database.url").toString();
			mysql_username = getConfig().get("database.username").toString();
			mysql_password = getConfig().get("database.password").toString();
			lastseen_format = getConfig().get("formats.lastseen").toString();
			timezone_format = getConfig().get("formats.timezone").toString();
			MySQLFunctions.OnPluginEnableMySQL(mysql_url, mysql_username, mysql_password);
			// Everyone is set offline first and the players present now are set back online after,
			// so rows left online by an earlier shutdown that skipped onDisable are corrected.
			MySQLFunctions.PutEveryoneOffline(mysql_url, mysql_username, mysql_password);
			MySQLFunctions.CheckOnlinePlayers(mysql_url, mysql_username, mysql_password, lastseen_format, timezone_format);
			PluginManager pm = this.getServer().getPluginManager();
			pm.registerEvents(this, this);
			this.getLogger().info("Enabled and ready for players");
		} else {
			this.getLogger().info("Disabled please enable me in the config");
			// Disabling here keeps the listeners unregistered while the static connection fields
			// are still null.
			this.getServer().getPluginManager().disablePlugin(this);
		}
	}
	@Override
	public void onDisable() {
		if (getConfig().get("enabled").toString().toLowerCase().equals("true")) {
			MySQLFunctions.PutEveryoneOffline(mysql_url, mysql_username, mysql_password);
		}
	}
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("refreshlastseen")) {
			// Same two-step pass as startup: clear every flag, then mark only the players
			// currently connected.
			MySQLFunctions.PutEveryoneOffline(mysql_url, mysql_username, mysql_password);
			MySQLFunctions.CheckOnlinePlayers(mysql_url, mysql_username, mysql_password, lastseen_format, timezone_format);
            return true;
		}
		return false;
	}
	@SuppressWarnings("deprecation")
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoin(PlayerJoinEvent e) {
		MySQLFunctions.UpdatePlayerInfo(e.getPlayer(), true, mysql_url, mysql_username, mysql_password, lastseen_format, timezone_format);
	}
	@SuppressWarnings("deprecation")
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerDisconnect(PlayerQuitEvent e) {
		MySQLFunctions.UpdatePlayerInfo(e.getPlayer(), false, mysql_url, mysql_username, mysql_password, lastseen_format, timezone_format);
	}
}
