/*
 * Mutable 2D point in doubles, with copy, distance and per-axis difference helpers. Differences
 * are this point minus the target: (5,2) against (1,4) gives dx 4, dy -2 and distance sqrt(20),
 * about 4.47.
 */
package jp.peldavio.tacticsboss;

public class TacticsBossPoint2D {
	/**
	 * The field size is shared by every point and set through setFieldSize.
	 */
	protected static int FIELD_WIDTH;
	protected static int FIELD_HEIGHT;	
	public static void setFieldSize(int width, int height) {
		FIELD_WIDTH = width;
		FIELD_HEIGHT = height;
	}

	private double _x;
	private double _y;
	
	public TacticsBossPoint2D() {
		_x = 0;
		_y = 0;
	}
	public TacticsBossPoint2D(TacticsBossPoint2D src) {
		_x = src._x;
		_y = src._y;
	}
	public TacticsBossPoint2D(double x, double y) {
		_x = x;
		_y = y;
	}
	
	/**
	 * A null src leaves the point unchanged and returns false, while setPosition(null) moves the
	 * point to the origin.
	 */
	public boolean assign(TacticsBossPoint2D src) {
		if (src == null) {
			return false;
		}
		_x = src._x;
		_y = src._y;
		return true;
	}
	public void setPosition(TacticsBossPoint2D src) {
		if (src == null) {
			_x = 0;
			_y = 0;
		} else {
			_x = src._x;
			_y = src._y;
		}
	}
	public void setPosition(double x, double y) {
		_x = x;
		_y = y;
	}
	public double getX() { return _x; }
	public double getY() { return _y; }
	public double getSize() {
		return Math.sqrt(_x*_x + _y*_y);
	}
	/**
	 * A null target gives 0 here, in getDY and in getDistance.
	 */
	public double getDX(TacticsBossPoint2D target) {
		return (target == null) ? 0 : (_x - target._x);
	}
	public double getDY(TacticsBossPoint2D target) {
		return (target == null) ? 0 : (_y - target._y);
	}
	public double getDistance(TacticsBossPoint2D target) {
		if (target == null) {
			return 0;
		}
		double dx = _x - target._x;
		double dy = _y - target._y;
		return Math.sqrt(dx*dx + dy*dy);
	}
	public double getDistance(double x, double y) {
		double dx = _x - x;
		double dy = _y - y;
		return Math.sqrt(dx*dx + dy*dy);
	}
}
