/*
 * Deletes a stored account, for senders with TelnoVel.op. On success, if the named player is
 * online, they are connected back to the login server. For an offline name, getPlayer returns null
 * and the resulting exception is caught and ignored.
 */
package me.TelnoVel.Commands;

import static me.TelnoVel.Main.*;

import me.TelnoVel.Main;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class unregister extends Command {
    public unregister(Main plugin) {
        super("unregister", "TelnoVel.op");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(args.length == 1) {
            // The message and redirect happen only when the data store reports that it removed the
            // account.
            if(data.unregister(args[0])) {
                sendMessage(sender, configuration.getString("Messages.Unregister"));
                try {
                    ProxiedPlayer p = ProxyServer.getInstance().getPlayer(args[0]);
                    p.connect(ProxyServer.getInstance().getServerInfo(configuration.getString("Login server")));
                } catch (Exception e) {

                }
            } else {
                sendMessage(sender, configuration.getString("Messages.Error on unregister"));
            }
        } else {
            sendMessage(sender, configuration.getString("Messages.Unregister usage"));
        }
    }
}
