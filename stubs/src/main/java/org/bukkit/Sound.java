// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit;

public enum Sound {
    ENTITY_ENDER_DRAGON_GROWL, BLOCK_END_PORTAL_SPAWN,
    BLOCK_NOTE_BLOCK_HAT, BLOCK_NOTE_BLOCK_SNARE, BLOCK_NOTE_BLOCK_BASEDRUM, BLOCK_NOTE_BLOCK_PLING
}
