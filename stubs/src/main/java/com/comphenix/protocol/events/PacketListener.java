// Stand-in for ProtocolLib's PacketListener.
package com.comphenix.protocol.events;

import org.bukkit.plugin.Plugin;

public interface PacketListener {

	Plugin getPlugin();

	ListeningWhitelist getReceivingWhitelist();

	ListeningWhitelist getSendingWhitelist();

	void onPacketReceiving(PacketEvent event);

	void onPacketSending(PacketEvent event);

}
