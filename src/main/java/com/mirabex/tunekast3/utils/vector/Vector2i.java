/*
 * Mutable pair of ints; UiCalculations uses it for a width and a height.
 */
package com.mirabex.tunekast3.utils.vector;

public class Vector2i {
	public int x;
	public int y;

	public Vector2i(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
