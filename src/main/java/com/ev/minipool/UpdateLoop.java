package com.ev.minipool;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements game timer for physics.
 * 
 */
public final class UpdateLoop extends Thread {

	/**
	 * Constructor
	 * 
	 * @param interval
	 */
	public UpdateLoop(int interval) {
		setPriority(Thread.MAX_PRIORITY);
		
		stopped = false;
		paused = false;
		
		this.interval = interval;
	}
	
	/**
	 * Adds tickable object...
	 * 
	 * @param listener
	 */
	public final void addListener(Tickable listener) {
		synchronized (listeners) {
			listeners.addElement(listener);
		}
	}
	
	/**
	 * Pauses timer loop
	 * 
	 */
	public final void pause() {
		paused = true;
	}
	
	/**
	 * Resumes timer loop
	 * 
	 */
	public final void unpause() {
		// The flag is cleared under the monitor before notify, so the wait loop in run rechecks it
		// and cannot miss the wake-up.
		synchronized (this) {		
			paused = false;
			notify();
		}
	}
	
	/**
	 * Runs loop
	 */
	public final void run() {
		while (!stopped) {
			if (paused) {
				synchronized (this) {
					// The loop rechecks paused after each wake-up; an interrupt ends the thread
					// only when stopped is set.
					while (paused) {
						try {
							wait();
						} catch (InterruptedException e) {
							if (stopped) {
								return;
							}
						}
					}
				}
			}
			
			long t = System.currentTimeMillis();
			
			// The list is locked for a whole tick pass, so addListener from another thread waits
			// until the pass ends.
			synchronized (listeners) {
				for (Enumeration en = listeners.elements(); en.hasMoreElements(); ) {
					Tickable listener = (Tickable)en.nextElement();
					
					listener.tick();
				}
			}
			
			long now;
			// Sleeps only for the rest of the interval. For example, with interval 50 and a 20 ms
			// pass, it sleeps 30 ms; a pass longer than the interval starts the next one
			// immediately.
			if ((now=System.currentTimeMillis())-t < interval) {
				try {
					sleep(interval - now + t);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Main interval, for changing update frequency
	 * 
	 */
	protected int interval;
	
	/**
	 * Flag showing that loop should be stopped
	 * 
	 */
	protected boolean stopped;
	
	/**
	 * Flag showing that loop is paused
	 * 
	 */
	protected boolean paused;
	
	/**
	 * Content of type {@link Tickable}.
	 * 
	 */
	protected Vector listeners = new Vector();
}
