// Stand-in for the BungeeCord proxy, not the real one (no registry serves it): it loads plugin jars through
// the API's own PluginManager, as BungeeCord does, and plays the proxy's part for lines typed on standard input:
//   join NAME IP [SERVER]   quit NAME   op NAME   console COMMAND ARGS   NAME TEXT
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    final Logger logger = Logger.getLogger("StandInProxy");
    final File pluginsFolder;
    final PluginManager pluginManager;
    final StandInScheduler scheduler = new StandInScheduler();
    final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    // What BungeeCord's permissions config gives: `op NAME` gives NAME TelnoVel.op
    final Map<String, String> permissions = new ConcurrentHashMap<>();
    final CommandSender console;

    StandInProxy(File pluginsFolder) throws Exception {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
        console = StandInConnection.as(CommandSender.class, new StandInConnection(this, "CONSOLE", null, null));
    }

    // Copies the jar into the plugins folder, then loads and enables what is there
    public static StandInProxy start(File pluginsFolder, File jar) throws Exception {
        pluginsFolder.mkdirs();
        Files.copy(jar.toPath(), new File(pluginsFolder, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        StandInProxy proxy = new StandInProxy(pluginsFolder);
        proxy.pluginManager.detectPlugins(pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        return proxy;
    }

    // java standin.StandInProxy JAR [PLUGINS FOLDER]
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = start(new File(args.length > 1 ? args[1] : "plugins"), new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                proxy.handle(line);
            } catch (Exception e) {
                System.out.println("? " + e);
            }
        }
        proxy.stop();
    }

    public void handle(String line) throws Exception {
        String[] words = line.trim().split(" ");
        switch (words[0]) {
            case "join":
                join(words[1], words[2], words.length > 3 ? words[3] : "login");
                break;
            case "quit":
                leave(words[1]);
                break;
            case "op":
                permissions.put(words[1], "TelnoVel.op");
                break;
            case "console":
                pluginManager.dispatchCommand(console, line.trim().substring("console ".length()));
                break;
            case "":
                break;
            default:
                chat(player(words[0]), line.trim().substring(words[0].length()).trim());
        }
    }

    ProxiedPlayer player(String name) {
        ProxiedPlayer p = players.get(name);
        if(p == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return p;
    }

    void join(String name, String ip, String server) throws Exception {
        StandInConnection connection = new StandInConnection(this, name, ip, server);
        // The event's cancelled state is never read: the player is added and placed on the server
        // anyway, whereas BungeeCord ends a cancelled login with its cancel reason and fires
        // PostLoginEvent after a successful one, which never happens here.
        pluginManager.callEvent(new PreLoginEvent(StandInConnection.as(PendingConnection.class, connection), (event, error) -> {}));
        players.put(name, StandInConnection.as(ProxiedPlayer.class, connection));
        System.out.println(name + " -> " + server);
    }

    void leave(String name) {
        ProxiedPlayer p = player(name);
        pluginManager.callEvent(new PlayerDisconnectEvent(p));
        players.remove(name);
        System.out.println(name + " left");
    }

    // A command that no handler cancelled and no plugin runs goes on to the player's server
    void chat(ProxiedPlayer p, String text) {
        ChatEvent event = pluginManager.callEvent(new ChatEvent(p, p.getServer(), text));
        if(event.isCancelled() || (event.isCommand() && pluginManager.dispatchCommand(p, event.getMessage().substring(1)))) {
            return;
        }
        System.out.println("[" + p.getServer().getInfo().getName() + "] " + p.getName() + ": " + event.getMessage());
    }

    @Override
    public void stop() {
        for(Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        scheduler.executor.shutdownNow();
    }

    @Override public String getName() { return "StandInProxy"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Returns the key itself, so a missing permission shows as no_permission; BungeeCord formats
     * the text for that key from its message bundle.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    /**
     * Any name gets a ServerInfo made on first use, so lobby, login or gate need no setup;
     * BungeeCord returns null for a server not in its config.
     */
    @Override public ServerInfo getServerInfo(String name) { return servers.computeIfAbsent(name, StandInConnection::serverInfo); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    /**
     * Every boolean setting reads false and any other throws, unlike BungeeCord, whose values come
     * from its config.yml.
     */
    @Override public ProxyConfig getConfig() { return StandInConnection.as(ProxyConfig.class, StandInConnection::plain); }

    // The rest of the proxy is not played by the stand-in
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public void stop(String reason) { stop(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public Title createTitle() { throw new UnsupportedOperationException("stand-in proxy"); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException("stand-in proxy"); }
}
