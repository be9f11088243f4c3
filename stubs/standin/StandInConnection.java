// Stand-in for BungeeCord's connections, not the real proxy: one player (or the console) as the plugin sees it,
// with only the members that the plugin and the API's PluginManager call. It prints what the player would see.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;

public class StandInConnection implements InvocationHandler {

    final StandInProxy proxy;
    final String name;
    final InetSocketAddress address;
    String server;

    StandInConnection(StandInProxy proxy, String name, String ip, String server) throws Exception {
        this.proxy = proxy;
        this.name = name;
        this.address = ip == null ? null : new InetSocketAddress(InetAddress.getByName(ip), 25565);
        this.server = server;
    }

    @SuppressWarnings("unchecked")
    static <T> T as(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(StandInConnection.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    static ServerInfo serverInfo(String name) {
        return as(ServerInfo.class, (o, m, a) -> m.getName().equals("getName") ? name : plain(o, m, a));
    }

    // What the stand-in does not play: identity for Object's methods, false for a boolean, else refused
    static Object plain(Object self, Method m, Object[] a) {
        switch (m.getName()) {
            case "equals": return self == a[0];
            case "hashCode": return System.identityHashCode(self);
            case "toString": return m.getDeclaringClass().getSimpleName();
        }
        // A player's isConnected therefore gives false here, where BungeeCord gives true for an
        // online player.
        if(m.getReturnType() == boolean.class) {
            return false;
        }
        throw new UnsupportedOperationException("stand-in proxy: " + m);
    }

    static String text(Object message) {
        if(message instanceof BaseComponent[]) {
            return ChatColor.stripColor(BaseComponent.toPlainText((BaseComponent[]) message));
        }
        if(message instanceof BaseComponent) {
            return ChatColor.stripColor(((BaseComponent) message).toPlainText());
        }
        return ChatColor.stripColor(String.valueOf(message));
    }

    @Override
    public Object invoke(Object self, Method m, Object[] a) {
        switch (m.getName()) {
            case "getName":
            case "toString":
                return name;
            case "getAddress":
                return address;
            case "hasPermission": // the console has every permission
                // Only the one permission that op gives counts, compared exactly; BungeeCord
                // checks the permissions from the player's groups.
                return address == null || proxy.permissions.getOrDefault(name, "").equals(a[0]);
            case "sendMessage":
                System.out.println("[" + name + "] " + text(a[a.length - 1]));
                return null;
            case "connect":
                server = ((ServerInfo) a[0]).getName();
                // The server changes at once with no ServerConnectEvent, whereas BungeeCord
                // connects asynchronously through that event.
                System.out.println(name + " -> " + server);
                return null;
            case "getServer":
                String on = server;
                return as(Server.class, (o, sm, sa) -> sm.getName().equals("getInfo") ? ProxyServer.getInstance().getServerInfo(on) : plain(o, sm, sa));
            case "disconnect":
                System.out.println(name + " disconnected: " + text(a[0]));
                proxy.leave(name);
                return null;
        }
        return plain(self, m, a);
    }
}
