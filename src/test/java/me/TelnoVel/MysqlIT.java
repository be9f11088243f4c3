package me.TelnoVel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Data type mysql and a login server named gate, against the test database of the MariaDB or MySQL server on this machine
class MysqlIT extends PluginOnStandIn {

    @BeforeAll
    static void startProxy() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "")) {
            c.createStatement().executeUpdate("DROP TABLE IF EXISTS accounts");
        }
        // String.replace only acts where those exact texts occur in the resource; any that are
        // absent leave the config unchanged.
        String config = new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), "UTF-8")
                .replace("Data type: yml", "Data type: mysql").replace("Max registrations on ip: 3", "Max registrations on ip: 2").replace("Login server: login", "Login server: gate");
        start("it-mysql", config);
    }

    @Test
    void accounts() throws Exception {
        type("join Amy 127.0.0.21 gate", "Amy /register pw pw", "join Bo 127.0.0.21 gate", "Bo /reg pw pw");
        expect("Amy -> lobby", "Bo -> lobby");
        type("join Cy 127.0.0.21 gate", "Cy /register pw pw");
        expect("[Cy] Too many accounts are registered from your IP.");

        // Amy comes back from another IP, so she must log in, and PW fails because passwords
        // compare with case.
        type("quit Amy", "join Amy 127.0.0.22 gate", "Amy /login PW");
        expect("[Amy] The password is incorrect.");
        type("Amy /login pw");
        expect("Amy -> lobby");
        type("Amy /cp pw new");
        expect("[Amy] The password is changed.");
        type("quit Amy", "join Amy 127.0.0.23 gate", "Amy /l new");
        expect("Amy -> lobby");

        type("op Amy", "Amy /accounts Bo");
        expect("[Amy]   Amy", "[Amy]   Bo");
        type("Amy /accounts 127.0.0.21");
        expect("[Amy]   Amy", "[Amy]   Bo");

        // bo equals Bo ignoring case, so the join is turned away.
        type("join bo 127.0.0.24 gate");
        expect("bo disconnected: Your name is registered as Bo. Join with that name.");

        type("Amy /unregister Bo");
        // Bo is online at lobby and is sent back to gate once his account is gone.
        expect("[Amy] The account is unregistered.", "Bo -> gate");
        type("Amy /accounts Bo");
        expect("[Amy] No such user or IP.");
    }
}
