/*
 * Moves the owner's text down automatically from a background thread, calling scrollDown on every
 * tenth tick and then sleeping the longer step pause. Between steps it sleeps one short tick. It
 * keeps running while owner.scrollThread still refers to it, so stopScrolling or a newer thread
 * ends the loop.
 */
package com.syvinex.VGirl3;

import com.al.VGirl3.GameCanvas;

class AutoScrollThread extends Thread {

	private final ContentPlayer owner;

	AutoScrollThread(ContentPlayer owner) {
		this.owner = owner;
	}

	public void run() {

		Thread thisThread = Thread.currentThread();

		owner.scrollTick = 0;
		while (owner.scrollThread == thisThread) {

			owner.scrollTick++;
			try {
				if (owner.scrollThread == thisThread) {
					if (owner.scrollIndex >= owner.totalLines) {
						Thread.sleep(owner.scrollDelays[1]);
					} else {
						// Scrolls one step every tenth tick.
						if ((owner.scrollTick % 10) == 0) {

							owner.scrollDown();

							Thread.sleep(owner.scrollDelays[0]);

						} else {
							Thread.sleep(owner.scrollDelays[1]);
						}

					}
				} else {
					break;	
				}
			} catch (Exception e) {
				((GameCanvas) owner.getCanvas()).reportError(null,
						"[ContentPlayer]startAutoScrolling.thread - "
								+ e.toString());
			}
		}
	}

}
