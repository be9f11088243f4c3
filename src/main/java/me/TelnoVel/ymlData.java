/*
 * Keeps accounts in a YAML file through BungeeCord's configuration API, holding the whole tree in
 * memory in users and writing the file back after each change. checkIfTableExist loads an existing
 * file and createTable starts an empty tree and saves it; one of them must run first, or users is
 * null for every other method. Names are found ignoring case by scanning the keys under users, and
 * the stored spelling is then used in each path. Most methods are synchronized on the instance so
 * reads and writes of the tree do not interleave.
 */
package me.TelnoVel;

import static me.TelnoVel.Main.*;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

// Accounts in users.yml in the plugin's data folder: users.<name>.ip and users.<name>.password
public class ymlData implements DataType {

    File file = new File(getInstance().getDataFolder(), "users.yml");
    /**
     * Stays null until checkIfTableExist finds the file or createTable runs.
     */
    Configuration users = null;

    @Override
    public boolean checkIfTableExist() {
        if(!file.exists()) {
            return false;
        }
        try {
            users = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            // A file that exists but cannot be read is thrown as an unchecked exception, instead
            // of giving false as a missing file does.
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Override
    public void createTable() {
        users = new Configuration();
        save();
    }

    void save() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(users, file);
        } catch (IOException e) {
            // A failed write is only printed: the change stays in memory and the calling method
            // still returns true.
            e.printStackTrace();
        }
    }

    // The registered name equal to username ignoring case, or null
    String find(String username) {
        // Scans every key in the section's order and returns the first equal ignoring case;
        // getSection gives an empty section when there is no users entry yet, as right after
        // createTable, so the loop simply ends.
        for(String name : users.getSection("users").getKeys()) {
            if(name.equalsIgnoreCase(username)) {
                return name;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean isPasswordAndUserCorrect(String username, String password) {
        String name = find(username);
        // The name check short-circuits first; the password itself is compared exactly, with case.
        return name != null && password.equals(users.getString("users." + name + ".password"));
    }

    @Override
    public synchronized String getRealname(String paprastas) {
        String name = find(paprastas);
        return name == null ? paprastas : name;
    }

    @Override
    public synchronized boolean registerUser(String username, String ip, String password) {
        if(find(username) != null) {
            return false;
        }
        // Stored under the name as typed, so later lookups in any case return this spelling;
        // setting the keys creates the users section if missing.
        users.set("users." + username + ".ip", ip);
        users.set("users." + username + ".password", password);
        save();
        return true;
    }

    @Override
    public synchronized boolean changePassword(String username, String password) {
        String name = find(username);
        if(name == null) {
            return false;
        }
        users.set("users." + name + ".password", password);
        save();
        return true;
    }

    @Override
    public synchronized boolean unregister(String username) {
        String name = find(username);
        if(name == null) {
            return false;
        }
        // Setting the name's whole section to null removes its ip and password together.
        users.set("users." + name, null);
        save();
        return true;
    }

    @Override
    public synchronized boolean userExist(String username) {
        return find(username) != null;
    }

    @Override
    public boolean IPExist(String ip) {
        return getIPCount(ip) > 0;
    }

    @Override
    public synchronized String getIP(String username) {
        // For an unknown name find gives null and the path reads users.null.ip.
        return users.getString("users." + find(username) + ".ip");
    }

    @Override
    public synchronized List<String> getAllUsers(String ip) {
        List<String> list = new ArrayList<>();
        for(String name : users.getSection("users").getKeys()) {
            // Comparing from the argument side means an account without an ip value never matches.
            if(ip.equals(users.getString("users." + name + ".ip"))) {
                list.add(name);
            }
        }
        return list;
    }

    @Override
    public int getIPCount(String ip) {
        return getAllUsers(ip).size();
    }
}
