// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit;

public class World {
    private final String name;
    /**
     * Spawn is fixed at 0 64 0 here, unlike Bukkit, where each world has its own generated spawn.
     */
    private Location spawn = new Location(this, 0, 64, 0);
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean doMobSpawning = true;
    final WorldBorder border = new WorldBorder(new Location(this, 0, 0, 0));

    World(String name) { this.name = name; }

    public String getName() { return name; }

    public WorldBorder getWorldBorder() { return border; }

    public Location getSpawnLocation() { return spawn; }

    public void setSpawnLocation(Location spawn) { this.spawn = spawn; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    // doMobSpawning is the only rule there is.
    public void setGameRule(GameRule rule, boolean value) { doMobSpawning = value; }

    @Override public String toString() {
        return name + ": " + difficulty + ", doMobSpawning=" + doMobSpawning + ", spawn " + spawn + ", " + border;
    }
}
