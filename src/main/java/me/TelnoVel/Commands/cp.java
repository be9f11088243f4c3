/*
 * Gives the same password-change behavior as changepassword under the short command name cp.
 * Operators set any user's password directly from a username and a new password. Other players
 * must first confirm their current password, in a task run through runAsync. Senders that are not
 * players are ignored.
 */
package me.TelnoVel.Commands;

import static me.TelnoVel.Main.*;

import me.TelnoVel.Main;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class cp extends Command {
    public cp(Main p) {
        super("cp");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            // Operators skip the old-password check entirely, and the usage text they see names
            // /changepassword.
            if(sender.hasPermission("TelnoVel.op")) {
                if(args.length == 2) {
                    if(data.changePassword(args[0], args[1])) {
                        sendMessage(sender, configuration.getString("Messages.Password changed"));
                    } else {
                        sendMessage(sender, configuration.getString("Messages.Change password error"));
                    }
                } else {
                    sendMessage(sender, "&c/changepassword {username} {password}");
                }
            } else {
                if(args.length == 2) {
                    // The "Information check" message goes out right away; the outcome is sent
                    // later from the scheduled task.
                    sendMessage(sender, configuration.getString("Messages.Information check"));
                    ProxyServer.getInstance().getScheduler().runAsync(getInstance(), ()->{
                        // The password is checked against the sender's own name, so args[0] must
                        // be that player's current password before args[1] is stored.
                        if(data.isPasswordAndUserCorrect(sender.getName(), args[0])) {
                            if(data.changePassword(sender.getName(), args[1])) {
                                sendMessage(sender, configuration.getString("Messages.Password changed"));
                            } else {
                                sendMessage(sender, configuration.getString("Messages.Change password error"));
                            }
                        } else {
                            sendMessage(sender, configuration.getString("Messages.Password incorrect"));
                        }
                    });
                } else {
                    sendMessage(sender, configuration.getString("Messages.Changepassword usage"));
                }
            }
        }
    }
}
