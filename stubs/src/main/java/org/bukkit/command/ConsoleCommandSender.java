// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    // Not an operator: the plug-in lets the console in by its type.
    @Override public boolean isOp() { return false; }

    @Override public void sendMessage(String msg) { Bukkit.getServer().log(msg); }
}
