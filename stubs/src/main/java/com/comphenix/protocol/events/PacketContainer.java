// Stand-in for ProtocolLib's PacketContainer: a packet's integer fields, in order.
package com.comphenix.protocol.events;

import com.comphenix.protocol.reflect.StructureModifier;

import java.util.Arrays;

public class PacketContainer {

	private final Integer[] integers;

	public PacketContainer(Integer... integers) {
		this.integers = integers;
	}

	public StructureModifier<Integer> getIntegers() {
		return new StructureModifier<Integer>(Arrays.asList(integers));
	}

}
