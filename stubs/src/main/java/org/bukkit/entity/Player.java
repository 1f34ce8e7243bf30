// Stand-in for the Bukkit API's Player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Player {

	void sendMessage(String message);

	boolean hasPermission(String name);

	String getName();

	UUID getUniqueId();

	int getEntityId();

	void kickPlayer(String message);

	Location getLocation();

	boolean teleport(Location location);

	boolean isOnGround();

	boolean isDead();

	boolean isOnline();

	float getFallDistance();

	void setFallDistance(float distance);

}
