package com.al.engine.core;

/** A screen whose load() reports its progress while the canvas shows the loading popup. */
public interface Loadable {

	/** @return 0 to 100 */
	int getLoadingPercent();
}
