/*
 * Tests the LastSeenMySQL plug-in end to end: each test writes a config.yml, loads the compiled
 * plug-in through the stub Server, drives it with joins, quits, a command or a stop, and then
 * reads players_lastseen straight from MySQL. Every test begins by dropping the table, so whatever
 * the plug-in creates or changes shows up fresh. The config file on disk is shared by all tests
 * and rewritten by start, except in the test that deletes it to check the bundled default.
 */
package com.cyderen.lastseenmysql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the plug-in in the stand-in server against the database that database.sh creates. */
class MainLoadTest {
	/**
	 * Both the written config and query use this URL and the lastseen account, so the test reads
	 * exactly the rows the plug-in writes.
	 */
	static final String URL = "jdbc:mysql://localhost:3306/lastseen";
	/**
	 * Passed to load as a class-path root, so it must hold plugin.yml, the main class and the
	 * bundled config.yml.
	 */
	static final File CLASSES = new File("classes");
	static final File CONFIG = new File("plugins/LastSeenMySQL/config.yml");
	/**
	 * The constructor also stores this instance in Bukkit.server, so the plug-in's static lookups
	 * reach it.
	 */
	Server server = new Server();

	@BeforeEach
	void dropTable() throws Exception {
		query("DROP TABLE IF EXISTS players_lastseen");
	}

	JavaPlugin start(String password) throws Exception {
		CONFIG.getParentFile().mkdirs();
		Files.writeString(CONFIG.toPath(), "enabled: true\ndatabase:\n  url: " + URL + "\n  username: lastseen\n  password: "
				+ password + "\nformats:\n  lastseen: yyyy-MM-dd HH:mm:ss\n  timezone: Asia/Tokyo\n");
		return server.load(CLASSES);
	}

	/**
	 * Flattens every row into one list, row after row: two rows of (UserName, IsOnline) give four
	 * strings, such as Alice, true, Old, false. Each value binds as a string to the next ?.
	 */
	static List<String> query(String sql, String... values) throws Exception {
		List<String> result = new ArrayList<>();
		try (Connection con = DriverManager.getConnection(URL, "lastseen", "lastseen");
				PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				st.setString(i + 1, values[i]);
			}
			// execute is true only for statements with a result set, so DROP, INSERT and UPDATE
			// return an empty list.
			if (st.execute()) {
				ResultSet rs = st.getResultSet();
				while (rs.next()) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						result.add(rs.getString(i));
					}
				}
			}
		}
		return result;
	}

	/**
	 * The values follow the column order of the CREATE in the disabled-config test, so IsOnline is
	 * "true" and a reset to "false" can be seen.
	 */
	static void insertOldRow() throws Exception {
		query("INSERT INTO players_lastseen VALUES (?,?,?,?,?)", "old-uuid", "Old", "old", "old", "true");
	}

	@Test
	void enableCreatesTableResetsRowsAndMarksOnlinePlayers() throws Exception {
		// Alice joins before the plug-in loads, so only its enable step, not a join event, can
		// mark her online.
		server.join("Alice");
		start("lastseen");
		assertEquals(List.of("Alice", "true"), query("SELECT UserName, IsOnline FROM players_lastseen"));
		// A second start must keep this FirstSeen and also set the old row offline.
		query("UPDATE players_lastseen SET FirstSeen=?", "first");
		insertOldRow();
		start("lastseen");
		assertEquals(List.of("Alice", "first", "true", "Old", "old", "false"),
				query("SELECT UserName, FirstSeen, IsOnline FROM players_lastseen ORDER BY UserName"));
	}

	@Test
	void joinInsertsThenUpdatesLastSeen() throws Exception {
		start("lastseen");
		server.join("Alice");
		List<String> row = query("SELECT FirstSeen, LastSeen, IsOnline FROM players_lastseen");
		// On a first join FirstSeen and LastSeen hold the same stamp.
		assertEquals(List.of(row.get(0), row.get(0), "true"), row);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		// The stamp is parsed with the configured pattern and zone and must lie within 5000 ms of
		// now.
		assertTrue(Math.abs(format.parse(row.get(0)).getTime() - System.currentTimeMillis()) < 5000);
		// The second join below must keep FirstSeen and replace LastSeen.
		query("UPDATE players_lastseen SET FirstSeen=?, LastSeen=?", "old", "old");
		server.join("Alice");
		row = query("SELECT FirstSeen, LastSeen, IsOnline FROM players_lastseen");
		assertEquals(List.of("old", row.get(1), "true"), row);
		assertNotEquals("old", row.get(1));
	}

	@Test
	void quitMarksPlayerOffline() throws Exception {
		start("lastseen");
		server.join("Alice");
		server.quit("Alice");
		assertEquals(List.of("false"), query("SELECT IsOnline FROM players_lastseen"));
	}

	@Test
	void refreshResetsRowsAndMarksOnlinePlayers() throws Exception {
		start("lastseen");
		server.join("Alice");
		insertOldRow();
		server.dispatchCommand("refreshlastseen");
		assertEquals(List.of("Alice", "true", "Old", "false"),
				query("SELECT UserName, IsOnline FROM players_lastseen ORDER BY UserName"));
	}

	@Test
	void stopMarksEveryoneOffline() throws Exception {
		start("lastseen");
		server.join("Alice");
		server.stop();
		assertEquals(List.of("false"), query("SELECT IsOnline FROM players_lastseen"));
	}

	@Test
	void disabledByDefaultConfigTouchesNoTable() throws Exception {
		// Without a file, the plug-in copies its bundled config.yml, which must leave it disabled.
		CONFIG.delete();
		assertFalse(server.load(CLASSES).isEnabled());
		assertEquals(Files.readString(new File(CLASSES, "config.yml").toPath()), Files.readString(CONFIG.toPath()));
		// No table may exist, and afterwards the join and the command must leave the hand-made row
		// untouched and add no Alice row.
		assertEquals(List.of(), query("SHOW TABLES"));
		query("CREATE TABLE players_lastseen (UUID text, UserName text, FirstSeen text, LastSeen text, IsOnline text)");
		insertOldRow();
		server.join("Alice");
		server.dispatchCommand("refreshlastseen");
		assertEquals(List.of("Old", "true"), query("SELECT UserName, IsOnline FROM players_lastseen"));
	}

	@Test
	void wrongPasswordIsLoggedAndServerGoesOn() throws Exception {
		List<LogRecord> records = new ArrayList<>();
		// Collects every record logged to the server's logger.
		server.getLogger().addHandler(new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// A rejected login must not stop the plug-in from enabling.
		assertTrue(start("wrong").isEnabled());
		server.join("Alice");
		// The first record must be the SEVERE driver error for the refused password.
		assertEquals(Level.SEVERE, records.get(0).getLevel());
		assertTrue(records.get(0).getMessage().startsWith("Access denied"));
	}
}
