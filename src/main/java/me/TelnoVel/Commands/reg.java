package me.TelnoVel.Commands;

import static me.TelnoVel.Main.*;

import me.TelnoVel.Main;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class reg extends Command {
    public reg(Main p) {
        super("reg");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            if(sender.hasPermission("TelnoVel.op")) {
                if(args.length == 2) {
                    if(data.registerUser(args[0], "127.0.0.1", args[1])) {
                        sendMessage(sender, configuration.getString("Messages.Registration successful"));
                    } else {
                        sendMessage(sender, configuration.getString("Messages.Register failed"));
                    }
                } else {
                    sendMessage(sender, "&c/register {username} {password}");
                }
            } else {
                ProxiedPlayer p = ((ProxiedPlayer) sender);

                if(!p.getServer().getInfo().getName().equals(configuration.getString("Login server"))) {
                    sendMessage(sender, configuration.getString("Messages.Already connected"));
                    return;
                }
                if(args.length == 2) {

                    sendMessage(sender, configuration.getString("Messages.Information check"));
                    ProxyServer.getInstance().getScheduler().runAsync(getInstance(), () -> {
                        // The password and its confirmation are compared case-sensitively with
                        // equals.
                        if(args[0].equals(args[1])) {
                            // The per-address count is read before the insert, inside the same
                            // async task as the insert.
                            int ipCount = data.getIPCount(p.getAddress().getAddress().getHostAddress());
                            // The test is strict less-than: with a limit of 3 and 2 accounts on
                            // the address, registration proceeds; with 3 accounts it is refused.
                            if(ipCount < configuration.getInt("Max registrations on ip")) {
                                // The account name is always the sender's own name, never an
                                // argument; args[0] serves as the password once it matches
                                // args[1].
                                if(data.registerUser(sender.getName(), p.getAddress().getAddress().getHostAddress(), args[0])) {
                                    sendMessage(sender, configuration.getString("Messages.Registration successful"));
                                    p.connect(ProxyServer.getInstance().getServerInfo(configuration.getString("Lobby server")));
                                    // Adding the name marks the player logged in at once, so no
                                    // separate login is needed after registering.
                                    players.add(p.getName());
                                } else {
                                    sendMessage(sender, configuration.getString("Messages.Register failed"));
                                }
                            } else {
                                sendMessage(sender, configuration.getString("Messages.Reached max registrations"));
                            }
                        } else {
                            sendMessage(sender, configuration.getString("Messages.Passwords doesnt match"));
                        }
                    });
                } else {
                    sendMessage(sender, configuration.getString("Messages.Register usage"));
                }
            }
        }
    }
}
