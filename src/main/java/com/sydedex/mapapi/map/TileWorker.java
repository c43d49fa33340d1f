package com.sydedex.mapapi.map;

/**
 * A thread that sleeps until it is woken and then runs one step of its layer's load queue or
 * draw queue.
 */
class TileWorker extends Thread {
	private final MapLayer layer;
	private final boolean loadQueue;
	/**
	 * Guarded by this; a wake before the thread waits is not lost, and several wakes fold into one
	 * step.
	 */
	private boolean woken = false;

	TileWorker(MapLayer layer, boolean loadQueue) {
		super(loadQueue ? "tile-loader" : "tile-drawer");
		this.layer = layer;
		this.loadQueue = loadQueue;
		// Daemon, so it never keeps the process alive.
		setDaemon(true);
	}

	synchronized void wake() {
		woken = true;
		notify();
	}

	@Override
	public void run() {
		try {
			// released is read after each step; MapView.destroy also interrupts the wait.
			while (!layer.released) {
				synchronized (this) {
					while (!woken) {
						wait();
					}
					woken = false;
				}
				if (loadQueue) {
					layer.processLoadQueue();
				} else {
					layer.processDrawQueue();
				}
			}
		} catch (InterruptedException e) {
			// the map view is gone
		}
	}
}
