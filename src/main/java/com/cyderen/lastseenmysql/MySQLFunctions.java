/*
 * Static JDBC helpers that each open a connection from the url, user and password passed in, do
 * one job, and close everything in finally. SQLExceptions are written to the server logger and are
 * not rethrown, so callers get no sign that a write failed. Times are stored as text in the
 * configured SimpleDateFormat pattern and time zone, and IsOnline as the text "true" or "false". A
 * player row is found by UUID: when no rows match, one is inserted with FirstSeen and LastSeen
 * both set to now; otherwise the name, LastSeen and flag are updated and FirstSeen is kept.
 */
package com.cyderen.lastseenmysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MySQLFunctions {
	@SuppressWarnings("deprecation")
	static void UpdatePlayerInfo(Player p, Boolean IsOnline, String url, String user, String password, String lastseenFormat, String timezoneFormat){	
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
		TimeZone tz = TimeZone.getTimeZone(timezoneFormat);
		Date now = new Date();
		// This runs before the try block, so an invalid pattern throws IllegalArgumentException to
		// the caller and is not logged here.
		SimpleDateFormat format = new SimpleDateFormat(lastseenFormat);
		format.setTimeZone(tz);    
		try {
			con = DriverManager.getConnection(url, user, password);
			st = con.prepareStatement("SELECT * FROM `players_lastseen` WHERE `UUID`=?;");
			st.setString(1, String.valueOf(p.getUniqueId()));
			rs = st.executeQuery();
			// Only whether any row matches matters; the table has no key, so more than one row
			// with the same UUID is possible, and the UPDATE below then changes all of them.
			int count = 0;
			while (rs.next())
			{
				count = count + 1;
			}
			if (count == 0) {
				try (PreparedStatement insert = con.prepareStatement("INSERT INTO `players_lastseen` (`UUID`, `UserName`, `FirstSeen`, `LastSeen`, `IsOnline`) VALUES (?,?,?,?,?);")) {
					insert.setString(1, String.valueOf(p.getUniqueId()));
					insert.setString(2, p.getName());
					// FirstSeen and LastSeen come from the same Date, so a new row begins with
					// both columns equal.
					insert.setString(3, format.format(now));
					insert.setString(4, format.format(now));
					// String.valueOf turns the Boolean into "true" or "false", the text that
					// PutEveryoneOffline writes too.
					insert.setString(5, String.valueOf(IsOnline));
					insert.executeUpdate();
				}
			} else {
				try (PreparedStatement update = con.prepareStatement("UPDATE `players_lastseen` SET `UserName` = ?, `LastSeen` = ?, `IsOnline` = ? WHERE `UUID`=?;")) {
					update.setString(1, p.getName());
					update.setString(2, format.format(now));
					update.setString(3, String.valueOf(IsOnline));
					update.setString(4, String.valueOf(p.getUniqueId()));
					update.executeUpdate();
				}
			}
		} catch (SQLException ex) {
			Logger lgr = Bukkit.getServer().getLogger();
			lgr.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			// The null checks cover a failure that happens before a resource was assigned, such as
			// a failed getConnection leaving all three null.
			try {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
				if (con != null) {
					con.close();
				}        
			} catch (SQLException ex) {
				Logger lgr = Bukkit.getServer().getLogger();
				lgr.log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}
	static void CheckOnlinePlayers(String url, String user, String password, String lastseenFormat, String timezoneFormat){	
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		// Fixed at true because only players already connected are visited.
		Boolean IsOnline = true;
		TimeZone tz = TimeZone.getTimeZone(timezoneFormat);
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat(lastseenFormat);
		format.setTimeZone(tz);    
		try {
			con = DriverManager.getConnection(url, user, password);
			// One prepared SELECT is reused for every player by rebinding its parameter.
			st = con.prepareStatement("SELECT * FROM players_lastseen WHERE UUID=?;");
			// When no one is online the loop body never runs and the connection is only opened and
			// closed.
			for (Player p : Bukkit.getServer().getOnlinePlayers())
			{
				st.setString(1, String.valueOf(p.getUniqueId()));
				// Executing the statement again closes the previous ResultSet, so the finally
				// block has only the last one left to close.
				rs = st.executeQuery();
				int count = 0;
				while (rs.next())
				{
					count = count + 1;
				}
				if (count == 0) {
					try (PreparedStatement insert = con.prepareStatement("INSERT INTO `players_lastseen` (`UUID`, `UserName`, `FirstSeen`, `LastSeen`, `IsOnline`) VALUES (?,?,?,?,?);")) {
						insert.setString(1, String.valueOf(p.getUniqueId()));
						insert.setString(2, p.getName());
						insert.setString(3, format.format(now));
						insert.setString(4, format.format(now));
						insert.setString(5, String.valueOf(IsOnline));
						insert.executeUpdate();
					}
				} else {
					try (PreparedStatement update = con.prepareStatement("UPDATE `players_lastseen` SET `UserName` = ?, `LastSeen` = ?, `IsOnline` = ? WHERE `UUID`=?;")) {
						update.setString(1, p.getName());
						update.setString(2, format.format(now));
						update.setString(3, String.valueOf(IsOnline));
						update.setString(4, String.valueOf(p.getUniqueId()));
						update.executeUpdate();
					}
				}
			}

		} catch (SQLException ex) {
			Logger lgr = Bukkit.getServer().getLogger();
			lgr.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
				if (con != null) {
					con.close();
				}        
			} catch (SQLException ex) {
				Logger lgr = Bukkit.getServer().getLogger();
				lgr.log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}
	static void PutEveryoneOffline(String url, String user, String password){	
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		Boolean IsOnline = false;
		try {
			con = DriverManager.getConnection(url, user, password);
			st = con.createStatement();
			// There is no WHERE clause, so every row gets the text 'false'.
			st.executeUpdate("UPDATE `players_lastseen` SET `IsOnline` = '" + IsOnline +"';");

		} catch (SQLException ex) {
			Logger lgr = Bukkit.getServer().getLogger();
			lgr.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
				if (con != null) {
					con.close();
				}        
			} catch (SQLException ex) {
				Logger lgr = Bukkit.getServer().getLogger();
				lgr.log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}
	static void OnPluginEnableMySQL(String url, String user, String password){	
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			con = DriverManager.getConnection(url, user, password);
			st = con.createStatement();
			// IF NOT EXISTS leaves an existing table unchanged; because every column is NOT NULL
			// text with no key, the select-then-insert logic is the only thing that keeps one row
			// per UUID.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS `players_lastseen` (`UUID` text NOT NULL,`UserName` text NOT NULL,`FirstSeen` text NOT NULL,`LastSeen` text NOT NULL,`IsOnline` text NOT NULL) ENGINE=MyISAM DEFAULT CHARSET=latin1;");
		} catch (SQLException ex) {
			Logger lgr = Bukkit.getServer().getLogger();
			lgr.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
				if (con != null) {
					con.close();
				}        
			} catch (SQLException ex) {
				Logger lgr = Bukkit.getServer().getLogger();
				lgr.log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}
}
