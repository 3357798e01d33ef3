// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.event;

public interface Listener {}
