// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit;

public class WorldBorder {
    private Location center;
    private double size = 60000000, target;
    private long ticksLeft;

    WorldBorder(Location center) { this.center = center; }

    public void setCenter(Location center) { this.center = center; }

    public void setSize(double size) { setSize(size, 0); }

    // Moves evenly to the new size over that many seconds of server ticks.
    public void setSize(double size, long seconds) {
        target = size;
        ticksLeft = seconds * 20;
        if (ticksLeft == 0) this.size = size;
    }

    void tick() {
        if (ticksLeft > 0) size += (target - size) / ticksLeft--;
    }

    @Override public String toString() { return "border center " + center + " size " + String.format("%.1f", size); }
}
