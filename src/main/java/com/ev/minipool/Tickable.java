package com.ev.minipool;

/**
 * Interface implemented by elements that should be notified of time.
 * 
 */
public interface Tickable {

	/**
	 * Called by UpdateLoop object.
	 * 
	 */
	void tick();
}
