// Stand-in for the Minecraft server and ProtocolLib: loads a plugin jar, then plays its world and clients from console lines.
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, World, ProtocolManager {

	private final PrintStream out;
	private final JavaPlugin plugin;
	private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
	private final Map<List<Integer>, Material> blocks = new HashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final List<PacketListener> packetListeners = new ArrayList<>();
	private final List<Task> tasks = new ArrayList<>();
	private long ticks;
	private int entityIds;

	/** Loads the plugin from its jar (or classes folder), gives it plugins/NAME under workDir and enables it. */
	public StandInServer(File jar, File workDir, PrintStream out) throws Exception {
		this.out = out;
		Bukkit.setServer(this);
		ProtocolLibrary.setProtocolManager(this);
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.init(this, new File(workDir, "plugins/" + description.get("name")));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File(args[0]), new File("."), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); true; line = in.readLine()) {
			try {
				if (!server.command(line == null ? "stop" : line)) {return;}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
	}

	/** Runs one console line; returns false after stop. */
	public boolean command(String line) throws Exception {
		String[] a = line.trim().split("\\s+");
		switch (a[0]) {
		case "join":
			StandInPlayer joined = players.computeIfAbsent(a[1], StandInPlayer::new);
			joined.online = true;
			joined.permissions = Arrays.asList(a).subList(2, a.length);
			joined.location = new Location(this, 0, 64, 0);
			PlayerJoinEvent event = new PlayerJoinEvent(joined);
			for (Listener listener : listeners) {
				for (Method method : listener.getClass().getMethods()) {
					// Only public methods are scanned here, while Bukkit also registers handlers
					// that are not public.
					if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
						method.invoke(listener, event);
					}
				}
			}
			break;
		case "quit":
			player(a[1]).online = false;
			break;
		case "move":
			player(a[1]).location = new Location(this, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
			break;
		case "block":
			blocks.put(Arrays.asList(Integer.valueOf(a[1]), Integer.valueOf(a[2]), Integer.valueOf(a[3])), Material.valueOf(a[4]));
			break;
		case "velocity":
			StandInPlayer player = player(a[1]);
			if (!player.online) {break;}
			PacketContainer packet = new PacketContainer(a.length > 5 ? Integer.valueOf(a[5]) : player.id,
					Integer.valueOf(a[2]), Integer.valueOf(a[3]), Integer.valueOf(a[4]));
			for (PacketListener listener : new ArrayList<>(packetListeners)) {
				if (listener.getSendingWhitelist().getTypes().contains(PacketType.Play.Server.ENTITY_VELOCITY)) {
					listener.onPacketSending(new PacketEvent(packet, player));
				}
			}
			break;
		case "tick":
			for (int n = a.length > 1 ? Integer.parseInt(a[1]) : 1; n > 0; n--) {
				ticks++;
				for (Task task : new ArrayList<>(tasks)) {
					if (!task.cancelled && task.next <= ticks) {
						task.next += task.period;
						task.runnable.run();
					}
				}
				tasks.removeIf(task -> task.cancelled);
			}
			break;
		case "where":
			out.println(a[1] + " at " + position(player(a[1]).location) + ", fall distance " + player(a[1]).fallDistance);
			break;
		case "stop":
			plugin.onDisable();
			return false;
		default:
			out.println("unknown command: " + line);
		}
		return true;
	}

	private StandInPlayer player(String name) {
		StandInPlayer player = players.get(name);
		if (player == null) {throw new IllegalArgumentException("no player " + name);}
		return player;
	}

	private static String position(Location l) {
		return String.format("%.3f %.3f %.3f", l.getX(), l.getY(), l.getZ());
	}

	public PluginManager getPluginManager() {return this;}

	public BukkitScheduler getScheduler() {return this;}

	public Collection<? extends Player> getOnlinePlayers() {
		return players.values().stream().filter(p -> p.online).collect(Collectors.toList());
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	public void addPacketListener(PacketListener listener) {
		packetListeners.add(listener);
	}

	public void removePacketListeners(Plugin plugin) {
		packetListeners.removeIf(listener -> listener.getPlugin() == plugin);
	}

	/** A flat stone floor below y 64, air above, with the blocks placed by the console. */
	public Block getBlockAt(int x, int y, int z) {
		Material type = blocks.getOrDefault(Arrays.asList(x, y, z), y < 64 ? Material.STONE : Material.AIR);
		return () -> type;
	}

	public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
		Task task = new Task();
		task.runnable = runnable;
		task.next = ticks + delay;
		task.period = period;
		tasks.add(task);
		return task;
	}

	private static class Task implements BukkitTask {

		Runnable runnable;
		long next, period;
		boolean cancelled;

		public void cancel() {cancelled = true;}

	}

	private class StandInPlayer implements Player {

		final String name;
		final int id = ++entityIds;
		List<String> permissions;
		Location location;
		boolean online;
		/**
		 * Nothing here raises fall distance while a player drops, unlike a real server; it changes
		 * only through setFallDistance.
		 */
		float fallDistance;

		StandInPlayer(String name) {this.name = name;}

		public void sendMessage(String message) {out.println("[" + name + "] " + message);}

		/**
		 * Only names listed on the join line match; there are no ops and no child permissions from
		 * plugin.yml as in Bukkit.
		 */
		public boolean hasPermission(String permission) {return permissions.contains(permission);}

		public String getName() {return name;}

		public UUID getUniqueId() {return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));}

		public int getEntityId() {return id;}

		/**
		 * Kicking only marks the player offline; no kick or quit event is fired, unlike Bukkit.
		 */
		public void kickPlayer(String message) {
			online = false;
			out.println(name + " was kicked: " + message);
		}

		public Location getLocation() {return location.clone();}

		/**
		 * Teleport always succeeds here and fires no teleport event.
		 */
		public boolean teleport(Location to) {
			location = to.clone();
			out.println(name + " teleported to " + position(to));
			return true;
		}

		/** Feet on top of a block that isn't air. */
		public boolean isOnGround() {
			// Computed from the position, whereas Bukkit reports the client's own on-ground flag
			// for players.
			return location.getY() % 1 == 0 && location.clone().add(0, -1, 0).getBlock().getType() != Material.AIR;
		}

		/**
		 * Fixed at false, while a dead Bukkit player reports true.
		 */
		public boolean isDead() {return false;}

		public boolean isOnline() {return online;}

		public float getFallDistance() {return fallDistance;}

		public void setFallDistance(float distance) {fallDistance = distance;}

	}

}
