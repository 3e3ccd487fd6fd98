package com.ev.minipool;

/**
 * Table for pool game.
 * 
 */
public class Table {

	/**
	 * Constructor
	 * 
	 */
	public Table(final Vec2 size, final int radius) {
		this.size = size;
		ballRadius = radius;
	}
	
	/**
	 * True, when given position is inside table.
	 * 
	 * @param x
	 * @param y
	 * @return TRUE if object can be placed inside table
	 */
	public final boolean isInside(final int x, final int y) {
		// All edges are exclusive, and the far edges are pulled in by one ball radius. For
		// example, with size 100 and radius 4, x is accepted from 1 to 95.
		return !(x <= 0 || y <= 0 || x >= size.x-getBallRadius() || y >= size.y-getBallRadius());
	}
	
	/**
	 * True, when given position is inside table.
	 * 
	 * @param v
	 * @return
	 */
	public final boolean isInside(final Vec2 v) {
		return isInside(v.x, v.y);
	}
	
	/**
	 * Gets table size
	 * 
	 * @return
	 */
	public final Vec2 getSize() {
		return size;
	}
	
	/**
	 * Gets list of balls
	 * 
	 * @return
	 */
	public final Ball[] getBalls() {
		return balls;
	}
	
	/**
	 * Gets size of ball
	 * @return
	 */
	public final int getBallRadius() {
		return ballRadius;
	}
	
	/**
	 * Gets inner radius
	 * @return
	 */
	public final int getInnerRadius() {
		// Always one unit less than the ball radius.
		return ballRadius - 1;
	}

    /**
     * Returns table size. All bounds are identical.
     * 
     */
    protected Vec2 size;
    
    /**
     * Stores balls
     * 
     */
    protected Ball[] balls;
    
    /**
     * Fixed at construction.
     */
    protected int ballRadius;
}
