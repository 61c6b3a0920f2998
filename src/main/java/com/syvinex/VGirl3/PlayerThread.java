/*
 * Creates, sets up and starts the owner's media player off the UI thread, then clears
 * owner.startThread, which the owner's stop and release methods wait on. A non-null player is
 * reused and only started. A new one is realized, placed in the owner's inner video area, given
 * its volume and linked to the listener, but only while less than streamTimeout has passed since
 * streamStart.
 */
package com.syvinex.VGirl3;

import com.al.VGirl3.GameCanvas;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

class PlayerThread extends Thread {

	private final String url;

	private final PlayerListener listener;

	private final ContentPlayer owner;

	PlayerThread(ContentPlayer owner, String url, PlayerListener listener) {
		this.owner = owner;
		this.url = url;
		this.listener = listener;
	}

	public void run() {

		try {

			((GameCanvas) owner.getCanvas()).log("->START DL MOVIE");
			ContentPlayer.downloading = true;

			if (owner.player == null) {
				String urlx = url;
				owner.streamStart = System.currentTimeMillis();
				// The "?CustID=" query and everything after it are removed before the player is
				// created.
				int custIdStart = urlx.indexOf("?CustID=");

				if (custIdStart >= 0) {
					urlx = urlx.substring(0, custIdStart);
				}
				owner.player = Manager.createPlayer(urlx);
				owner.player.realize();

				long timeElapsed = System.currentTimeMillis() - owner.streamStart;

				if (timeElapsed < owner.streamTimeout) {

					VideoControl vc = (VideoControl) ((Controllable) owner.player)
							.getControl("VideoControl");

					if (vc != null) {
						vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
								owner.getCanvas());
						vc.setDisplaySize(owner.innerSize[0], owner.innerSize[1]);
						vc.setDisplayLocation(owner.innerPosition[0],
								owner.innerPosition[1]);
						vc.setVisible(true);
					}

					owner.applyVolume();
					if (listener != null) {
						owner.player.addPlayerListener(listener);
					}

				}

			}

			// The player starts only within the timeout. Setting streamStart back to 0 tells
			// update and playerUpdate that no load is pending.
			if ((System.currentTimeMillis() - owner.streamStart) < owner.streamTimeout) {
				owner.player.start();
				owner.streamStart = 0;
			}

		} catch (Exception e) {
			owner.startThread = null;
			((GameCanvas) owner.getCanvas()).reportError(null,
					"[ContentPlayer]startPlayer.thread||" + e.toString());
		}

		((GameCanvas) owner.getCanvas()).log("->END DL MOVIE");
		owner.startThread = null;
	}

}
