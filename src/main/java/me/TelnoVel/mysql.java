/*
 * Keeps accounts in a MySQL table, opening a new JDBC connection for each statement from the host,
 * port, database and login read from the shared configuration. Apart from connect and
 * checkIfTableExist, each method ends in update, which binds string parameters and reports whether
 * any row changed, or in query, which collects the first column of each row. Names are matched
 * ignoring case by applying LOWER to both sides, while IPs are matched exactly. An SQLException is
 * printed and becomes false or an empty list instead of reaching the caller.
 */
package me.TelnoVel;

import static me.TelnoVel.Main.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// Accounts in the table accounts (username, ip, password) of the database that config.yml's MySQL section names
public class mysql implements DataType {

    Connection connect() throws SQLException {
        String url = "jdbc:mysql://" + configuration.getString("MySQL.Host") + ":" + configuration.getInt("MySQL.Port") + "/" + configuration.getString("MySQL.Database");
        return DriverManager.getConnection(url, configuration.getString("MySQL.Username"), configuration.getString("MySQL.Password"));
    }

    // Runs an update and tells whether it changed a row
    boolean update(String sql, String... values) {
        // Try-with-resources closes the statement and then the connection on every path. Each
        // value binds to the placeholder at the same position counting from 1, so values[0] fills
        // the first ?.
        try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql)) {
            for(int i = 0; i < values.length; i++) {
                s.setString(i + 1, values[i]);
            }
            // executeUpdate gives the count of affected rows, so a statement such as CREATE TABLE,
            // which affects none, yields false even when it succeeds; createTable ignores the
            // result.
            return s.executeUpdate() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            // Any failure, including an insert whose username already exists as primary key, comes
            // back as false after the trace is printed.
            return false;
        }
    }

    // Runs a query and gives the first column of each row
    List<String> query(String sql, String... values) {
        List<String> list = new ArrayList<>();
        try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql)) {
            for(int i = 0; i < values.length; i++) {
                s.setString(i + 1, values[i]);
            }
            try (ResultSet r = s.executeQuery()) {
                while(r.next()) {
                    list.add(r.getString(1));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // After an SQLException the list keeps whatever rows were read before it, often none, so
        // callers see an error the same way as no match.
        return list;
    }

    @Override
    public boolean checkIfTableExist() {
        // Asks the driver's metadata for a table named accounts in the connection's current
        // catalog; any row back means it exists.
        try (Connection c = connect(); ResultSet r = c.getMetaData().getTables(c.getCatalog(), null, "accounts", null)) {
            return r.next();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void createTable() {
        // username is the primary key, so the database refuses an exact duplicate; 45 characters
        // fit the longest textual IPv6 address. IF NOT EXISTS leaves an existing table as it is.
        update("CREATE TABLE IF NOT EXISTS accounts (username VARCHAR(16) PRIMARY KEY, ip VARCHAR(45), password VARCHAR(255))");
    }

    @Override
    public boolean isPasswordAndUserCorrect(String username, String password) {
        // compared here, as the table's collation may ignore case
        return query("SELECT password FROM accounts WHERE LOWER(username) = LOWER(?)", username).contains(password);
    }

    @Override
    public String getRealname(String paprastas) {
        List<String> names = query("SELECT username FROM accounts WHERE LOWER(username) = LOWER(?)", paprastas);
        // An unregistered name comes back unchanged; otherwise the stored spelling is returned, so
        // amy gives Amy when Amy is registered.
        return names.isEmpty() ? paprastas : names.get(0);
    }

    /**
     * synchronized holds this object's lock across the existence check and the insert, so two
     * calls here for the same name cannot both pass the check.
     */
    @Override
    public synchronized boolean registerUser(String username, String ip, String password) {
        if(userExist(username)) {
            return false;
        }
        return update("INSERT INTO accounts (username, ip, password) VALUES (?, ?, ?)", username, ip, password);
    }

    @Override
    public boolean changePassword(String username, String password) {
        // The password fills the first placeholder and the username the second, in the order SET
        // then WHERE; no matching row gives false.
        return update("UPDATE accounts SET password = ? WHERE LOWER(username) = LOWER(?)", password, username);
    }

    @Override
    public boolean unregister(String username) {
        return update("DELETE FROM accounts WHERE LOWER(username) = LOWER(?)", username);
    }

    @Override
    public boolean userExist(String username) {
        return !query("SELECT username FROM accounts WHERE LOWER(username) = LOWER(?)", username).isEmpty();
    }

    @Override
    public boolean IPExist(String ip) {
        return getIPCount(ip) > 0;
    }

    @Override
    public String getIP(String username) {
        List<String> ips = query("SELECT ip FROM accounts WHERE LOWER(username) = LOWER(?)", username);
        // null for a name with no row.
        return ips.isEmpty() ? null : ips.get(0);
    }

    @Override
    public List<String> getAllUsers(String ip) {
        // Exact comparison, so the IP must match what registerUser stored character for character.
        return query("SELECT username FROM accounts WHERE ip = ?", ip);
    }

    @Override
    public int getIPCount(String ip) {
        // Counts by fetching every matching name; on an error the list is empty and the count is
        // 0.
        return getAllUsers(ip).size();
    }
}
