/*
 * Watches outgoing entity velocity packets about the receiving player's own entity. When the
 * upward component is at least 500, the player is on the ground and the block two above them is
 * air, it starts a task that repeats every tick. The task gets the packet event, a copy of the
 * player's location and the raw velocity. Each player's task is stored in the shared
 * KnockbackListener.runs map under their UUID, replacing the previous one.
 */
package net.qualerix.anticheat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.GamePhase;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

class KnockbackListener$1 implements PacketListener {
    private final Plugin plugin;
    
    KnockbackListener$1(final Plugin plugin) {
        this.plugin = plugin;
    }
    
    public Plugin getPlugin() {
        return this.plugin;
    }
    
    public ListeningWhitelist getReceivingWhitelist() {
        return ListeningWhitelist.newBuilder().gamePhase(GamePhase.PLAYING).highest().types(PacketType.Play.Server.ENTITY_VELOCITY).build();
    }
    
    public ListeningWhitelist getSendingWhitelist() {
        return ListeningWhitelist.newBuilder().gamePhase(GamePhase.PLAYING).highest().types(PacketType.Play.Server.ENTITY_VELOCITY).build();
    }
    
    public void onPacketReceiving(final PacketEvent e) {
    }
    
    public void onPacketSending(final PacketEvent e) {
        // Integer field 0 is the entity id; velocity packets about any other entity are ignored.
        final int eid = e.getPacket().getIntegers().readSafely(0);
        if (eid != e.getPlayer().getEntityId()) {
            return;
        }
        if (e.getPlayer().hasPermission("antiantiknockback.bypass") || e.getPlayer().hasPermission("antiantiknockback.*")) {
            return;
        }
        // The earlier task is cancelled before the checks below, so it stops even when no new task
        // is started.
        final BukkitRunnable before = KnockbackListener.runs.get(e.getPlayer().getUniqueId());
        if (before != null) {
            before.cancel();
        }
        final Location lastknown = e.getPlayer().getLocation().clone();
        // Fields 1 to 3 are kept as raw packet integers, unscaled, in the vector.
        final Integer x = e.getPacket().getIntegers().readSafely(1);
        final Integer y = e.getPacket().getIntegers().readSafely(2);
        final Integer z = e.getPacket().getIntegers().readSafely(3);
        final Vector velocity = new Vector(x, y, z);
        if (y >= 500) {
            if (e.getPlayer().isOnGround()) {
                if (lastknown.clone().add(0.0, 2.0, 0.0).getBlock().getType() == Material.AIR) {
                    final BukkitRunnable run = new KnockbackListener$1$1(this, e, lastknown, velocity);
                    // First run after one tick, then once per tick until cancelled.
                    run.runTaskTimer(this.plugin, 1L, 1L);
                    KnockbackListener.runs.put(e.getPlayer().getUniqueId(), run);
                }
            }
        }
    }
}
