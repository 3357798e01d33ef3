// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
