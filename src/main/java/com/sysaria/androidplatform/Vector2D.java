/*
 * Mutable integer pair that GetScreenWH fills with the reduced screen ratio.
 */
package com.sysaria.androidplatform;

class Vector2D {
	public int x = 0;
	public int y = 0;

	public void Set(int x2, int y2) {
		x = x2;
		y = y2;
	}
}
