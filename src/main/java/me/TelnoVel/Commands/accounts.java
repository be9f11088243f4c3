/*
 * Lists the account names stored under one IP address, for senders with the TelnoVel.op
 * permission. The single argument is first treated as a username, and that user's stored IP is
 * looked up. If no such user exists, the argument is treated as an IP. Each name is sent indented
 * with the &c color code.
 */
package me.TelnoVel.Commands;

import static me.TelnoVel.Main.*;

import java.util.List;

import me.TelnoVel.Main;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class accounts extends Command {
    public accounts(Main plugin) {
        super("accounts", "TelnoVel.op");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(args.length == 1) {
            if(data.userExist(args[0])) {
                String ip = data.getIP(args[0]);
                List<String> users = data.getAllUsers(ip);
                sendMessage(sender, configuration.getString("Messages.Accounts"));
                for(String user : users) {
                    sendMessage(sender, "  &c" + user);
                }
            } else {
                if(data.IPExist(args[0])) {
                    List<String> users = data.getAllUsers(args[0]);
                    sendMessage(sender, configuration.getString("Messages.Accounts"));
                    for (String user : users) {
                        sendMessage(sender, "  &c" + user);
                    }
                } else {
                    // Reached when the argument matches neither a stored username nor a stored IP.
                    sendMessage(sender, configuration.getString("Messages.No such user"));
                }
            }
        } else {
            sendMessage(sender, configuration.getString("Messages.Accounts usage"));
        }
    }
}
