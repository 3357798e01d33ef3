// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

// Static calls go to the one running server.
public final class Bukkit {
    static Server server;

    public static Server getServer() { return server; }

    /**
     * Gives the server itself here, unlike Bukkit, which returns a separate PluginManager.
     */
    public static Server getPluginManager() { return server; }

    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }

    public static List<World> getWorlds() { return server.worlds; }

    public static World getWorld(String name) {
        return server.worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public static void broadcastMessage(String msg) {
        server.log(msg);
        getOnlinePlayers().forEach(p -> p.sendMessage(msg));
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color);
        server.bars.add(bar);
        return bar;
    }
}
