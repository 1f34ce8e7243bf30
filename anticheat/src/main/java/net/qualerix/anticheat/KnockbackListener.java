/*
 * Watches outgoing entity velocity packets through ProtocolLib and checks whether the player
 * actually rises after one. A packet qualifies when it targets the player's own entity, the player
 * lacks bypass permission, the upward Y is at least 500, the player is on the ground, and the
 * block two above is air. Such a packet starts a per-tick sampler. A newer packet cancels the
 * player's earlier sampler through the runs map. Flagged players go to
 * AntiAntiKnockback.handleCheating, which reads and updates the two counter maps. Joining resets
 * both counters to 0.
 */
package net.qualerix.anticheat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.GamePhase;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class KnockbackListener implements Listener {
	
	static KnockbackListener instance = new KnockbackListener();
	public static HashMap<UUID, Integer> kickattempts = new HashMap<UUID, Integer>();
	public static HashMap<UUID, Integer> moveattempts = new HashMap<UUID, Integer>();
	/**
	 * Holds at most one pending sampler per player UUID, so a new velocity packet can cancel the
	 * old one.
	 */
	public static HashMap<UUID, BukkitRunnable> runs = new HashMap<UUID, BukkitRunnable>();
	
	public static void register(final Plugin plugin) {
		plugin.getServer().getPluginManager().registerEvents(instance, plugin);
		ProtocolLibrary.getProtocolManager().addPacketListener(new PacketListener() {
			
			public Plugin getPlugin() {
				return plugin;
			}
			
			public ListeningWhitelist getReceivingWhitelist() {
				return ListeningWhitelist.newBuilder().gamePhase(GamePhase.PLAYING).highest().types(PacketType.Play.Server.ENTITY_VELOCITY).build();
			}
			
			public ListeningWhitelist getSendingWhitelist() {
				return ListeningWhitelist.newBuilder().gamePhase(GamePhase.PLAYING).highest().types(PacketType.Play.Server.ENTITY_VELOCITY).build();
			}
			
			public void onPacketReceiving(PacketEvent e) {}
			
			public void onPacketSending(final PacketEvent e) {
				// Integer field 0 is the entity id. Velocity packets for other entities that the
				// player can see are ignored.
				int eid = e.getPacket().getIntegers().readSafely(0);
				if (eid != e.getPlayer().getEntityId()) {return;}
				if (e.getPlayer().hasPermission("antiantiknockback.bypass")
						|| e.getPlayer().hasPermission("antiantiknockback.*")) {return;}
				BukkitRunnable before = runs.get(e.getPlayer().getUniqueId());
				if (before != null) {before.cancel();}
				final Location lastknown = e.getPlayer().getLocation().clone();
				// Fields 1 to 3 are the velocity in 1/8000 block per tick, so the 500 threshold
				// below is 1/16 block per tick upward.
				Integer x = e.getPacket().getIntegers().readSafely(1);
				Integer y = e.getPacket().getIntegers().readSafely(2);
				Integer z = e.getPacket().getIntegers().readSafely(3);
				final Vector velocity = new Vector(x, y, z);
				// Only check strong upward knockback, taken on the ground, with free headroom: a player
				// already in the air may rightly not rise above the Y they had when it came.
				if (y < 500) {return;}
				if (!e.getPlayer().isOnGround()) {return;}
				if (lastknown.clone().add(0, 2, 0).getBlock().getType() != Material.AIR) {return;}
				BukkitRunnable run = new BukkitRunnable() {
					
					double	highest_point	= 0;
					int run = 0;
					
					public void run() {
						// Samples the Y position for nine ticks and judges on the tenth. If no
						// sample went above the Y at packet time, the player is flagged. One who left is not.
						if (run < 9 && e.getPlayer().isOnline()) {
							run++;
							if (e.getPlayer().getLocation().getY() > highest_point) {
								highest_point = e.getPlayer().getLocation().getY();
							}
						} else {
							this.cancel();
							// For example, a player at Y 64 when the packet came is flagged if no
							// sample exceeded 64. Reaching 64.1 on any tick clears them.
							if (highest_point <= lastknown.getY() && e.getPlayer().isOnline()) {
								AntiAntiKnockback.handleCheating(e.getPlayer(), velocity);
							}
						}
					}
				};
				// Starts one tick after the packet and repeats every tick, so the judgement falls
				// on the tenth run.
				run.runTaskTimer(plugin, 1, 1);
				runs.put(e.getPlayer().getUniqueId(), run);
			}
		});
	}
	
	public static void unregister(final Plugin plugin) {
		ProtocolLibrary.getProtocolManager().removePacketListeners(plugin);
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		// Rejoining, for example after a kick, starts both counters again from 0.
		kickattempts.put(e.getPlayer().getUniqueId(), 0);
		moveattempts.put(e.getPlayer().getUniqueId(), 0);
	}
	
}
