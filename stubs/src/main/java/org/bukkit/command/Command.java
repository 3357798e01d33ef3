// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.command;

import java.util.List;

public class Command {
    private TabExecutor executor;
    private TabExecutor completer;

    public void setExecutor(TabExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabExecutor completer) { this.completer = completer; }

    /**
     * A false result prints no usage here, unlike Bukkit's plug-in commands.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer.onTabComplete(sender, this, alias, args);
    }
}
