// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.scheduler;

public abstract class BukkitTask implements Runnable {
    long wait, period;
    private boolean cancelled;

    public void cancel() { cancelled = true; }

    // Called once a server tick; false once the task is cancelled.
    public boolean tick() {
        if (!cancelled && wait-- <= 0) {
            wait = period - 1;
            run();
        }
        return !cancelled;
    }
}
