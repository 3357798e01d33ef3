// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit;

public enum GameRule { DO_MOB_SPAWNING }
