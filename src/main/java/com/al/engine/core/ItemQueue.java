package com.al.engine.core;

import java.util.Vector;

/** A queue of content: items waiting to be expanded, and the expanded items. */
public class ItemQueue {

	/** Items waiting to be expanded. */
	public final Vector pending = new Vector();

	/** Items ready to be handed on. */
	public final Vector items = new Vector();

	/** @param name names the queue */
	public ItemQueue(String name) {
	}
}
