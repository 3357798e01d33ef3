// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

// What the server sends a player is printed on the console under the player's name.
public class Player extends Entity implements CommandSender {
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;

    public Player(String name, Location location) {
        super(name);
        this.location = location;
    }

    @Override public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public World getWorld() { return location.getWorld(); }

    public Location getLocation() { return location; }

    public void teleport(Location location) { this.location = location; }

    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }

    @Override public void sendMessage(String msg) { tell(msg); }

    /**
     * Only title and subtitle are printed; Bukkit also honours the fade ticks.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        tell("title: " + title + " / " + subtitle);
    }

    public void sendActionBar(String msg) { tell("action bar: " + msg); }

    /**
     * Location and volume go unused here; Bukkit plays the sound at that place.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        tell("sound: " + sound + " pitch " + pitch);
    }

    private void tell(String msg) { Bukkit.getServer().log("[" + this + "] " + msg); }

    public String status() { return this + ": " + location + ", " + gameMode + ", op=" + op; }
}
