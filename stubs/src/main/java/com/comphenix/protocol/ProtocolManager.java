// Stand-in for ProtocolLib's ProtocolManager.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketListener;

import org.bukkit.plugin.Plugin;

/**
 * ProtocolLib's ProtocolManager has many more methods; only these two are declared.
 */
public interface ProtocolManager {

	void addPacketListener(PacketListener listener);

	void removePacketListeners(Plugin plugin);

}
