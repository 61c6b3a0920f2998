package com.al.engine.core;

/** A screen that takes the content delivered for it (messages of kind 2). */
public interface RequestListener {

	void onIncomingRequest(AssetLoader content);
}
