// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private final Logger logger = new Logger(null, null) {
        @Override public void log(LogRecord r) { Bukkit.getServer().log(r.getLevel() + " " + r.getMessage()); }
    };
    private URLClassLoader loader;
    private File configFile;
    private FileConfiguration config;

    // The server hands in what plugin.yml and the plug-in's jar give.
    public void init(File dataFolder, URLClassLoader loader, Collection<String> commandNames) {
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader;
        commandNames.forEach(name -> commands.put(name, new Command()));
    }

    public void onEnable() {}

    public void onDisable() {}

    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        configFile.getParentFile().mkdirs();
        // A jar without config.yml gives a NullPointerException here, whereas Bukkit's
        // saveResource throws IllegalArgumentException.
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Bukkit also applies the jar's config.yml as defaults on reload, but this stub reads only the
     * data-folder file.
     */
    public void reloadConfig() { config = new FileConfiguration(configFile); }

    public void saveConfig() { getConfig().save(); }

    public Command getCommand(String name) { return commands.get(name); }

    public Logger getLogger() { return logger; }
}
