package com.ixvovo.commons.graphics;

import java.io.Serializable;

/**
 * A serializable integer point, as Polygon stores its vertices.
 */
public class SPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public int x;
	public int y;

	public SPoint() {}

	public SPoint(int x, int y) {
		this.x = x;
		this.y = y;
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
