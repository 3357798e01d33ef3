// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable extends BukkitTask {
    // Runs first after delay ticks, then every period ticks.
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        wait = delay;
        this.period = period;
        Bukkit.getServer().tasks.add(this);
        return this;
    }
}
