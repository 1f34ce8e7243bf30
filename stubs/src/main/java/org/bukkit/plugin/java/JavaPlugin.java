// Stand-in for the Bukkit API's JavaPlugin: the server hands it its data folder, whose config.yml is its config.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private File dataFolder;
	private FileConfiguration config;

	public final void init(Server server, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
	}

	public void onEnable() {}

	public void onDisable() {}

	public Server getServer() {return server;}

	public File getDataFolder() {return dataFolder;}

	public InputStream getResource(String name) {
		return getClass().getClassLoader().getResourceAsStream(name);
	}

	public void reloadConfig() {
		// A missing config.yml throws here and no defaults are merged, unlike Bukkit, which sets
		// the jar's config.yml as defaults.
		try (Reader in = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath())) {
			config = new FileConfiguration(new Yaml().load(in));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) {reloadConfig();}
		return config;
	}

}
