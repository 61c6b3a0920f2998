package com.syvinex.VGirl3;

import com.al.engine.core.AssetLoader;

/** Expands the pending items into the queue. */
class ExpandThread extends Thread {
  private final ContentQueue owner;
  /** Creates a worker thread.
   * @param owner the queue to be processed */
  ExpandThread(ContentQueue owner){
    this.owner = owner;
  }
  public void run(){
    // One answer is expanded at a time, and an answer is added only between expansions.
    synchronized (owner) {
    // Items are expanded in order, and a null subtree adds nothing. pending is cleared only after
    // all items have been processed.
    for (int i=0; i<owner.pending.size(); i++){
      AssetLoader[] subtree = ItemExpander.expand((AssetLoader)(owner.pending.elementAt(i)));
      if (subtree != null)
        for (int j=0; j<subtree.length; j++)
          owner.items.addElement(subtree[j]);
    }
    owner.pending.removeAllElements();
    }
  }
}
