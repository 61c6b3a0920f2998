package com.syvinex.VGirl3;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import com.al.engine.core.AssetLoader;

/** Expands a server's answer into the messages it holds. */
class ItemExpander {

	/** @return the messages of an answer (kind 3), the item itself otherwise; null when unreadable */
	static AssetLoader[] expand(AssetLoader item) {
		if (item.getKind() != 3) {
			return new AssetLoader[] { item };
		}
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(item.getData());
			Vector messages = new Vector();
			for (AssetLoader message = AssetLoader.read(in); message != null; message = AssetLoader.read(in)) {
				messages.addElement(message);
			}
			AssetLoader[] expanded = new AssetLoader[messages.size()];
			messages.copyInto(expanded);
			return expanded;
		} catch (Exception e) {
			return null;
		}
	}
}
