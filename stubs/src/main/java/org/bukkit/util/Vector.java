// Stand-in for the Bukkit API's Vector: mutable, like a Location.
package org.bukkit.util;

public class Vector implements Cloneable {

	private double x, y, z;

	/**
	 * Bukkit's Vector also has double and float constructors; this one takes only ints.
	 */
	public Vector(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {return x;}

	public double getY() {return y;}

	public double getZ() {return z;}

	public Vector add(Vector v) {
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}

	public Vector clone() {
		try {
			return (Vector) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

}
