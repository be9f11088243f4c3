/*
 * Logs in a player who is on the configured login server. The single argument is checked as the
 * password for the player's own name in an async task. On success the player is connected to the
 * lobby server and their name is added to Main's players list. That list lets them run commands
 * and keeps the periodic sweep from sending them back.
 */
package me.TelnoVel.Commands;

import static me.TelnoVel.Main.*;

import me.TelnoVel.Main;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class l extends Command {
    public l(Main p) {
        super("l");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            ProxiedPlayer p = ((ProxiedPlayer) sender);

            // The server name is compared exactly with the "Login server" setting, so players
            // anywhere else are refused before any password check.
            if(!p.getServer().getInfo().getName().equals(configuration.getString("Login server"))) {
                sendMessage(sender, configuration.getString("Messages.Already connected"));
                return;
            }
            if(args.length == 1) {

                sendMessage(sender, configuration.getString("Messages.Information check"));
                ProxyServer.getInstance().getScheduler().runAsync(getInstance(), () -> {
                    if(data.isPasswordAndUserCorrect(sender.getName(), args[0])) {
                        sendMessage(sender, configuration.getString("Messages.Login was successful"));
                        p.connect(ProxyServer.getInstance().getServerInfo(configuration.getString("Lobby server")));
                        // Without this entry, Main's two-second sweep would send the player back
                        // to the login server and their commands would be blocked.
                        players.add(p.getName());
                    } else {
                        sendMessage(sender, configuration.getString("Messages.Password incorrect"));
                    }
                });
            } else {
                sendMessage(sender, configuration.getString("Messages.Login usage"));
            }
        }
    }
}
