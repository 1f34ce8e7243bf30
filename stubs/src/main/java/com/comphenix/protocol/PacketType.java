// Stand-in for ProtocolLib's PacketType: the one packet type the plugin listens for.
package com.comphenix.protocol;

public class PacketType {

	public static class Play {

		public static class Server {

			public static final PacketType ENTITY_VELOCITY = new PacketType();

		}

	}

}
