// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.command;

public interface CommandSender {
    boolean isOp();

    void sendMessage(String msg);
}
