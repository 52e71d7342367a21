// Stand-in for the Bukkit API: what a plug-in gets from the server.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private final YamlConfiguration config = new YamlConfiguration();
    private Server server;
    private File dataFolder;
    private PluginDescriptionFile description;
    private Map<String, Command> commands;

    /** Called by the stand-in server before onEnable. */
    public final void init(Server server, File dataFolder, PluginDescriptionFile description, Map<String, Command> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.description = description;
        this.commands = commands;
    }

    public void onEnable() {
    }

    /**
     * Nothing ever loads this config here; Bukkit's getConfig reads config.yml from the data
     * folder, with the jar's config.yml as defaults.
     */
    public YamlConfiguration getConfig() {
        return config;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return server;
    }
}
