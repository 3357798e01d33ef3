// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.entity;

public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Entity shooter) {
        super("projectile of " + shooter);
        this.shooter = shooter;
    }

    public Entity getShooter() { return shooter; }
}
