package com.syvinex.VGirl3;

import com.al.engine.core.AssetLoader;
import com.al.engine.core.ItemQueue;

/** Keeps the trail of content to be loaded. */
public class ContentQueue extends ItemQueue {
  public ContentQueue(String aSubtitle) {
    super(aSubtitle);
  }
  /** Expands the pending items into the queue in a background thread. */
  public synchronized void expandItems(){
    // Returns at once, so a drain right after this may not yet see the expanded items.
    new ExpandThread(this).start();
  }
  /** @return all items in the queue; flushes the queue. */
  public synchronized AssetLoader[] drainItems() {
    // Items come out in queue order, and the queue is left empty.
    AssetLoader[] drainedContent = new AssetLoader[items.size()];
    items.copyInto(drainedContent);
    items.removeAllElements();
    return drainedContent;
  }
  /** Sends a request to the server in a background thread. */
  public void sendOperatorPing(){
    new PingThread(this).start();
  }
}
