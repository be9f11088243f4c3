/*
 * Integration tests with the default yml data type and the plugin's own config.yml, where the
 * login server is login and the limit is three accounts per IP. Each test uses its own names and
 * IPs, because all of them share one proxy and one users.yml. Before all, Oli is made op,
 * registers and logs in, and later tests use him for op commands. The tests cover registration and
 * its IP limit, login, commands before login, password changes, op-only commands and joining with
 * a differently cased name.
 */
package me.TelnoVel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Data type yml, from the config.yml that the plugin copies out of its jar; Oli is an op, logged in
class SecurityIT extends PluginOnStandIn {

    @BeforeAll
    static void startProxy() throws Exception {
        start("it-yml", null);
        // op comes before join so Oli holds TelnoVel.op when the plugin first sees him; an op
        // registers a name with /register NAME PASSWORD, here his own, then logs in with it.
        type("op Oli", "join Oli 127.0.0.3", "Oli /register Oli pw", "Oli /login pw");
        expect("Oli -> lobby");
    }

    @Test
    void register() throws Exception {
        type("join Ann 127.0.0.2", "Ann /register pw other");
        expect("[Ann] The passwords do not match.");
        type("Ann /register pw pw");
        expect("[Ann] You are registered. Welcome!", "Ann -> lobby");
        // Once logged in, a command the plugin does not handle goes on to her server and is
        // printed there as chat.
        type("Ann /spawn");
        expect("[lobby] Ann: /spawn");

        type("join Ben 127.0.0.2", "Ben /reg pw pw", "join Cid 127.0.0.2", "Cid /reg pw pw");
        expect("Ben -> lobby", "Cid -> lobby");
        type("join Dan 127.0.0.2", "Dan /register pw pw");
        expect("[Dan] Too many accounts are registered from your IP.");
        absent("Dan -> lobby");

        // An op registers another name, which Zed can then log in with; a second attempt fails
        // because the name exists.
        type("Oli /register Zed pw", "join Zed 127.0.0.4", "Zed /login pw");
        expect("[Oli] You are registered. Welcome!", "Zed -> lobby");
        type("Oli /register Zed pw");
        expect("[Oli] This name is already registered.");
    }

    @Test
    void login() throws Exception {
        type("join Lia 127.0.0.6", "Lia /reg pw pw");
        expect("Lia -> lobby");
        type("Lia /login pw");
        expect("[Lia] You are already logged in.");
        // Rejoining from a new IP requires logging in again.
        type("quit Lia", "join Lia 127.0.0.7", "Lia /l wrong");
        expect("[Lia] The password is incorrect.");
        absent("Lia -> lobby");
        type("Lia /login pw");
        expect("[Lia] You are logged in. Welcome back!", "Lia -> lobby");
    }

    @Test
    void notLoggedIn() throws Exception {
        // Max is not logged in, so /spawn is held back and never reaches the login server.
        type("join Max 127.0.0.8", "Max /spawn");
        expect("[Max] Log in with /login or register with /register first.");
        absent("[login] Max: /spawn");
        // A join aimed straight at lobby without logging in is moved to login.
        type("join Ned 127.0.0.9 lobby");
        expect("Ned -> login");
    }

    @Test
    void changePassword() throws Exception {
        type("join Pam 127.0.0.10", "Pam /reg pw pw");
        expect("Pam -> lobby");
        type("Pam /changepassword wrong new");
        expect("[Pam] The password is incorrect.");
        type("Pam /cp pw new");
        expect("[Pam] The password is changed.");
        type("quit Pam", "join Pam 127.0.0.11", "Pam /login pw");
        expect("[Pam] The password is incorrect.");
        type("Pam /login new");
        expect("Pam -> lobby");

        // With two arguments an op sets another user's password; an unknown name is reported
        // instead.
        type("Oli /changepassword Pam op", "Oli /cp Nobody op");
        expect("[Oli] The password is changed.", "[Oli] The password could not be changed: no such user.");
    }

    @Test
    void opCommands() throws Exception {
        type("join Uma 127.0.0.13", "Uma /reg pw pw");
        expect("Uma -> lobby");
        type("Uma /accounts Uma");
        expect("[Uma] no_permission");
        type("Uma /unregister Uma");
        expect("[Uma] no_permission");

        type("Oli /accounts Uma");
        expect("[Oli] Accounts registered from that IP:", "[Oli]   Uma");
        type("Oli /accounts 127.0.0.13");
        expect("[Oli] Accounts registered from that IP:", "[Oli]   Uma");
        type("Oli /accounts Nobody");
        expect("[Oli] No such user or IP.");

        type("Oli /unregister Uma");
        // Unregistering an online player sends her back to login.
        expect("[Oli] The account is unregistered.", "Uma -> login");
        type("Oli /unregister Uma");
        expect("[Oli] No such user is registered.");
    }

    @Test
    void join() throws Exception {
        type("join Vic 127.0.0.14", "Vic /reg pw pw");
        expect("Vic -> lobby");
        // A differently cased variant of a registered name is refused at join.
        type("join vic 127.0.0.15");
        expect("vic disconnected: Your name is registered as Vic. Join with that name.");
        // Rejoining from the same IP right after quitting goes straight to lobby without /login.
        type("quit Vic", "join Vic 127.0.0.14");
        expect("Vic -> lobby");
        // the session is used up by a join from another IP, and a later join finds none
        type("quit Vic", "join Vic 127.0.0.16");
        // java.util.logging's default format prints the level and message on their own line, which
        // expect matches as a whole line.
        expect("INFO: 127.0.0.14");
        type("quit Vic", "join Vic 127.0.0.14");
        // Waits three seconds for plugin tasks, then fails if any NullPointerException has been
        // printed since the last type.
        Thread.sleep(3000);
        assertFalse(since().contains("NullPointerException"), since());
    }
}
