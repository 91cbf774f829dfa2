package com.belvarex.plugin.ui.newcall.redenevlope;

import android.graphics.Bitmap;

/**
 * One falling confetti ribbon: its picture, position and turn.
 */
public class Flake {
	private final Bitmap pic;
	private float degree;
	private int x;
	private int y;

	public Flake(Bitmap pic) {
		this.pic = pic;
	}

	public Bitmap getPic() {
		return pic;
	}

	public float getDegree() {
		return degree;
	}

	public void setDegree(float degree) {
		this.degree = degree;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
