// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

// Each change is printed on the console.
public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private final BarColor color;
    private String title;
    private double progress = 1.0;

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public void setTitle(String title) {
        this.title = title;
        Bukkit.getServer().log("Boss bar title: " + title);
    }

    /**
     * No range check here, unlike Bukkit, which rejects progress outside 0.0 to 1.0.
     */
    public void setProgress(double progress) {
        this.progress = progress;
        Bukkit.getServer().log("Boss bar progress: " + progress);
    }

    public void addPlayer(Player player) {
        players.add(player);
        Bukkit.getServer().log("Boss bar shown to " + player);
    }

    public void removeAll() {
        players.clear();
        Bukkit.getServer().log("Boss bar removed: " + title);
    }

    public List<Player> getPlayers() { return players; }

    @Override public String toString() { return "Boss bar " + color + " '" + title + "' " + progress + " " + players; }
}
