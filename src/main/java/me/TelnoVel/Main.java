/*
 * Starts the plugin and makes players log in across the proxy. onEnable loads config.yml, picks
 * the DataType implementation, and registers this listener and eight commands. It also starts a
 * sweep every two seconds that sends anyone not in players back to the login server. A logged-in
 * player who disconnects gets a session: their host address goes into SesijosIP and an expiry task
 * into SesijosID. A rejoin from that address before expiry is logged in automatically, and until
 * login, command messages other than the login and register commands are cancelled.
 */
package me.TelnoVel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.TelnoVel.Commands.accounts;
import me.TelnoVel.Commands.changepassword;
import me.TelnoVel.Commands.cp;
import me.TelnoVel.Commands.l;
import me.TelnoVel.Commands.login;
import me.TelnoVel.Commands.reg;
import me.TelnoVel.Commands.register;
import me.TelnoVel.Commands.unregister;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Main extends Plugin implements Listener {

    /**
     * Set in onEnable and read through getInstance by commands that schedule async tasks.
     */
    static Plugin instance = null;
    /**
     * Names of players logged in or registered during their current connection; copy-on-write so
     * the sweep and handlers can iterate while async command tasks add names.
     */
    public static List<String> players = new CopyOnWriteArrayList<>();
    /**
     * Player name to the host address recorded when the session was created; an entry means a
     * session can be resumed.
     */
    public static Map<String, String> SesijosIP = new ConcurrentHashMap<>();
    /**
     * Player name to the task that expires that session; CreateSesija and onJoin update both maps
     * together.
     */
    public static Map<String, ScheduledTask> SesijosID = new ConcurrentHashMap<>();
    /**
     * Session lifetime in minutes, used as the delay of the expiry task.
     */
    int SesijosPilnasLaikas = 10;


    public static Configuration configuration = null;
    public static DataType data = null;

    @Override
    public void onEnable() {
        instance = this;
        if(!getDataFolder().exists()) {getDataFolder().mkdir();}
        File file = new File(getDataFolder(), "config.yml");
        // The bundled default is copied only when no config.yml exists, so an edited file is never
        // overwritten.
        if(!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.getDataFolder(), "config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Matched case-insensitively, so "MySQL" and "mysql" both select the MySQL store.
        if(configuration.getString("Data type").equalsIgnoreCase("mysql")) {
            data = new mysql();
        } else if (configuration.getString("Data type").equalsIgnoreCase("yml")) {
            data = new ymlData();
        } else {
            try {
                throw new Exception("Unknown data type");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        getProxy().getPluginManager().registerListener(this, this);
        // Runs after data is chosen and before any command that reads it is registered.
        if(!data.checkIfTableExist()) {
            data.createTable();
        }

        // login/l, register/reg and changepassword/cp are registered as separate commands with
        // identical behavior.
        getProxy().getPluginManager().registerCommand(this, new login(this));
        getProxy().getPluginManager().registerCommand(this, new register(this));
        getProxy().getPluginManager().registerCommand(this, new l(this));
        getProxy().getPluginManager().registerCommand(this, new reg(this));
        getProxy().getPluginManager().registerCommand(this, new unregister(this));
        getProxy().getPluginManager().registerCommand(this, new changepassword(this));
        getProxy().getPluginManager().registerCommand(this, new cp(this));
        getProxy().getPluginManager().registerCommand(this, new accounts(this));


        // Sends players who are not logged in back to the login server
        ProxyServer.getInstance().getScheduler().schedule(this, () -> {
            for(ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                // Players still connecting, with no server or server info yet, are skipped until a
                // later run.
                if(player.getServer() != null && player.getServer().getInfo() != null && player.getServer().getInfo().getName() != null)
                if(!player.getServer().getInfo().getName().equalsIgnoreCase(configuration.getString("Login server"))) {
                    if (!players.contains(player.getName())) {
                        player.connect(ProxyServer.getInstance().getServerInfo(configuration.getString("Login server")));
                    }
                }
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    @Override
    public void onDisable() {

    }

    @EventHandler
    public void onJoin(PreLoginEvent e) {
        String name = e.getConnection().getName();
        ProxyServer.getInstance().getScheduler().runAsync(this, () -> {
            // The lookup runs off the event thread; any difference from the joining name,
            // including letter case, counts as a mismatch.
            String realName = data.getRealname(name);
            if(!realName.equals(name)) {
                // Delayed two seconds because at pre-login the player object does not exist yet;
                // the task then looks the player up by name and does nothing if they are gone.
                ProxyServer.getInstance().getScheduler().schedule(this, () -> {
                String message = configuration.getString("Messages.Incorrect username");
                // "$nick" in the configured message is replaced by the name the data store
                // returned.
                message = message.replace("$nick", realName);
                if(ProxyServer.getInstance().getPlayer(name) != null)
                ProxyServer.getInstance().getPlayer(name).disconnect(new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', message)).create());
                }, 2, TimeUnit.SECONDS);
            } else {
                ProxyServer.getInstance().getScheduler().schedule(this, () -> {
                    ProxiedPlayer p = ProxyServer.getInstance().getPlayer(name);
                    // The expiry task is cancelled and both entries removed before the address is
                    // compared, so a rejoin from a different address ends the session and the
                    // player must log in.
                    if(p != null && SesijosIP.containsKey(name)) {
                        SesijosID.get(name).cancel();
                        SesijosID.remove(name);
                        String ip = SesijosIP.remove(name);
                        ProxyServer.getInstance().getLogger().log(Level.INFO, ip);
                        if(p.getAddress().getAddress().getHostAddress().equals(ip)) {
                            p.sendMessage(new ComponentBuilder("Sesija prat\u0119siama...").color(ChatColor.GREEN).create());
                            players.add(p.getName());
                            p.connect(ProxyServer.getInstance().getServerInfo(configuration.getString("Lobby server")));
                            // A new session starts right away while the player is online; the next
                            // disconnect replaces it via CreateSesija.
                            CreateSesija(p);
                        }
                    }
                }, 2, TimeUnit.SECONDS);
            }
        });
    }

    @EventHandler
    public void onPlayerDisconect(PlayerDisconnectEvent e) {
        ProxiedPlayer p = e.getPlayer();
        // Logs every logged-in name on each disconnect.
        for(String name : players){
            ProxyServer.getInstance().getLogger().log(Level.INFO, name);
        }
        // Only logged-in players get a session, and removing the name makes the next connection
        // start logged out.
        if(players.contains(p.getName())) {
            CreateSesija(p);
            players.remove(p.getName());
        }
    }

    public void CreateSesija(ProxiedPlayer p) {
        // Any earlier expiry task is cancelled first, so one name has at most one pending task.
        if(SesijosID.containsKey(p.getName())) {
            SesijosID.remove(p.getName()).cancel();
        }
        SesijosIP.put(p.getName(), p.getAddress().getAddress().getHostAddress());
        // With the default of 10 minutes, both entries vanish 10 minutes after disconnect unless a
        // rejoin consumes them first.
        ScheduledTask TaskID = ProxyServer.getInstance().getScheduler().schedule(getInstance(), ()->{
            SesijosIP.remove(p.getName());
            SesijosID.remove(p.getName());
        }, SesijosPilnasLaikas ,TimeUnit.MINUTES);
        SesijosID.put(p.getName(), TaskID);
    }

    public static Plugin getInstance(){
        return instance;
    }


    @EventHandler
    public static void onCommand(ChatEvent e) {
        if(e.getSender() instanceof ProxiedPlayer && e.isCommand()) {
            String message = e.getMessage();
            // Only the first space-separated token is compared, exactly: "/login secret" passes,
            // but "/LOGIN secret" from a player not logged in is cancelled.
            String command = message.split(" ", 2)[0];
            // The empty branch lets these four commands through even for players not yet logged
            // in.
            if(command.equals("/l") || command.equals("/login") || command.equals("/reg") || command.equals("/register")) {

            } else if(!players.contains(((ProxiedPlayer) e.getSender()).getName())) {
                e.setCancelled(true);
                sendMessage(((ProxiedPlayer) e.getSender()), configuration.getString("Messages.Cant run commands"));
            }
        }
    }


    /**
     * Translates & color codes before sending; every command's replies go through here.
     */
    public static void sendMessage(CommandSender p, String message) {
        p.sendMessage(new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', message)).create());
    }

}
