// Stand-in for ProtocolLib's ListeningWhitelist: keeps the types; the stand-in has one phase and no priorities.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.injector.GamePhase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ListeningWhitelist {

	private final Set<PacketType> types = new HashSet<PacketType>();

	public Set<PacketType> getTypes() {
		return types;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		private final ListeningWhitelist whitelist = new ListeningWhitelist();

		/**
		 * Ignores the phase here and the priority below, while ProtocolLib's builder records both.
		 */
		public Builder gamePhase(GamePhase phase) {return this;}

		public Builder highest() {return this;}

		public Builder types(PacketType... types) {
			whitelist.types.addAll(Arrays.asList(types));
			return this;
		}

		public ListeningWhitelist build() {return whitelist;}

	}

}
