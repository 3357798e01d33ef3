// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.entity;

// A mob, or the base of a player or projectile.
public class Entity {
    private final String name;

    public Entity(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
