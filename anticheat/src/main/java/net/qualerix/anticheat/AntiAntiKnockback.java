/*
 * Loads settings from config.yml, copying the bundled default first if the file is missing, and
 * holds them in static fields. KnockbackListener calls handleCheating for each flagged player.
 * That method warns the player and any online player with a notify permission, then counts
 * per-player attempts against two thresholds: reaching the kick threshold kicks, and reaching the
 * move threshold calls handleMovement. handleMovement replays the knockback by teleporting the
 * player each tick until they land or hit a solid block. onEnable must run first, since
 * handleMovement schedules its task on the stored instance.
 */
package net.qualerix.anticheat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AntiAntiKnockback extends JavaPlugin {

	/**
	 * A value of -1 turns the matching action off. Any other value is the count a player's counter
	 * must reach before that action is taken.
	 */
	public static int kickattempts = 0;
	public static int moveattempts = 0;
	public static boolean warnplayer = false;
	public static boolean notifyops = false;
	public static String warnmessage = "";
	public static String warnmessageops = "";
	public static String kickmessage = "";
	public static AntiAntiKnockback instance;

	public void onEnable() {
		instance = this;
		try {
			// The bundled resource is copied line by line only when no config exists yet. An I/O
			// failure is printed, and loading goes on with whatever config is present.
			File cfg = new File(this.getDataFolder(), "config.yml");
			if (!cfg.exists()) {
				cfg.getParentFile().mkdirs();
				cfg.createNewFile();
				PrintWriter write = new PrintWriter(new FileOutputStream(cfg));
				BufferedReader read = new BufferedReader(new InputStreamReader(this.getResource("config.yml")));
				String str;
				while ((str = read.readLine()) != null) {
					write.println(str);
				}
				write.flush();
				write.close();
				read.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.reloadConfig();
		FileConfiguration config = this.getConfig();
		kickattempts = config.getInt("kickattempts");
		moveattempts = config.getInt("moveattempts");
		warnplayer = config.getBoolean("warnplayer");
		notifyops = config.getBoolean("notifyops");
		// Turns & into § so the messages can carry Minecraft color codes.
		warnmessage = config.getString("warnmessage").replace("&", "§");
		warnmessageops = config.getString("warnmessageops").replace("&", "§");
		kickmessage = config.getString("kickmessage").replace("&", "§");
		KnockbackListener.register(this);
	}

	public void onDisable() {
		KnockbackListener.unregister(this);
	}

	public static void handleCheating(Player player, final Vector v) {
		if (warnplayer) {
			player.sendMessage(warnmessage);
		}
		if (notifyops) {
			for (Player p : Bukkit.getOnlinePlayers()) {
				if (p.hasPermission("antiantiknockback.notify")
						|| p.hasPermission("antiantiknockback.*")) {
					p.sendMessage(warnmessageops.replace("%player%", player.getName()));
				}
			}
		}
		// Take kickattempts = 2 as an example: the first flag moves the counter from 0 to 1, the
		// second from 1 to 2, and the third finds it equal and kicks. Once the counter is at the
		// threshold it stays there, so every later flag also kicks, or, for moveattempts, replays
		// the knockback.
		if (kickattempts != -1) {
			// A player online before enable (e.g. after a reload) has no counter yet and counts from 0.
			if (kickattempts == KnockbackListener.kickattempts.getOrDefault(player.getUniqueId(), 0)) {
				player.kickPlayer(kickmessage);
			} else {
				KnockbackListener.kickattempts.put(player.getUniqueId(),
						KnockbackListener.kickattempts.getOrDefault(player.getUniqueId(), 0) + 1);
			}
		}
		if (moveattempts != -1) {
			if (moveattempts == KnockbackListener.moveattempts.getOrDefault(player.getUniqueId(), 0)) {
				handleMovement(player, v);
			} else {
				KnockbackListener.moveattempts.put(player.getUniqueId(),
						KnockbackListener.moveattempts.getOrDefault(player.getUniqueId(), 0) + 1);
			}
		}
	}

	/**
	 * The before vector is in packet units, 1/8000 block per tick, as received by
	 * KnockbackListener.
	 */
	public static void handleMovement(final Player player, final Vector before) {
		final Location prev = player.getLocation().clone();
		new BukkitRunnable() {

			// Counts ticks, so the first tick is not stopped while the player still stands on the
			// ground.
			long	run	= 0;

			Vector	v	= before.clone();
			Location	now	= prev.clone();

			public void run() {
				// Stops when the player lands after at least one tick, dies, leaves, or the path
				// drops below Y 0. The vertical gap between the start and the simulated point is
				// added to fall distance so that landing still deals fall damage.
				if ((player.isOnGround() && (run > 0)) || player.isDead() || (!player.isOnline()) || now.getY() < 0) {
					this.cancel();
					player.setFallDistance((float) (player.getFallDistance() + Math.abs(prev.getY() - now.getY())));
					return;
				}

				run++;
				// Acts as gravity by taking a quarter of the initial Y velocity, truncated, off
				// the Y velocity each tick. With Y = 4000 the step is 1000, so the player moves up
				// 0.375, 0.25 and 0.125 blocks, then stops rising, then falls.
				this.v = this.v.add(new Vector(0, -(int) (before.getY() / 4D), 0));
				// Pulls any horizontal component beyond ±100 back by 100 each tick as drag. For
				// example, an X of 350 becomes 250, then 150, then 50, and stays at 50.
				if (this.v.getX() > 100) {
					this.v = this.v.add(new Vector(-100, 0, 0));
				}
				if (this.v.getZ() > 100) {
					this.v = this.v.add(new Vector(0, 0, -100));
				}
				if (this.v.getX() < -100) {
					this.v = this.v.add(new Vector(100, 0, 0));
				}
				if (this.v.getZ() < -100) {
					this.v = this.v.add(new Vector(0, 0, 100));
				}
				// Packet velocity units are 1/8000 block per tick
				this.now = this.now.add(this.v.getX() / 8000D, this.v.getY() / 8000D, this.v.getZ() / 8000D);
				// Checked before teleporting, so the player is never moved into a solid block or
				// below Y 0.
				if (this.now.getY() < 0 || isSolid(this.now.getBlock().getType())) {
					this.cancel();
					player.setFallDistance((float) (player.getFallDistance() + Math.abs(prev.getY() - now.getY())));
					return;
				}
				player.teleport(this.now);
			}
		}.runTaskTimer(instance, 1, 1);
	}

	/**
	 * Returns false only for the listed pass-through blocks. Any other material, liquids included,
	 * counts as solid.
	 */
	public static boolean isSolid(Material type) {
		if (type == Material.AIR) {return false;}
		if (type == Material.DEAD_BUSH) {return false;}
		if (type == Material.DOUBLE_PLANT) {return false;}
		if (type == Material.CROPS) {return false;}
		if (type == Material.POTATO) {return false;}
		if (type == Material.MELON_STEM) {return false;}
		if (type == Material.CARROT) {return false;}
		if (type == Material.SUGAR_CANE_BLOCK) {return false;}
		if (type == Material.LONG_GRASS) {return false;}
		if (type == Material.RED_ROSE) {return false;}
		if (type == Material.YELLOW_FLOWER) {return false;}
		if (type == Material.SAPLING) {return false;}
		if (type == Material.TORCH) {return false;}
		if (type == Material.REDSTONE_TORCH_ON) {return false;}
		if (type == Material.REDSTONE_TORCH_OFF) {return false;}
		if (type == Material.TRIPWIRE) {return false;}
		if (type == Material.TRIPWIRE_HOOK) {return false;}
		if (type == Material.REDSTONE_WIRE) {return false;}
		if (type == Material.RAILS) {return false;}
		if (type == Material.POWERED_RAIL) {return false;}
		if (type == Material.DETECTOR_RAIL) {return false;}
		if (type == Material.WOOD_PLATE) {return false;}
		if (type == Material.IRON_PLATE) {return false;}
		if (type == Material.GOLD_PLATE) {return false;}
		if (type == Material.STONE_PLATE) {return false;}
		return true;
	}

}
