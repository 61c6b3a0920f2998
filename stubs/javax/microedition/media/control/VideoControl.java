/*
 * Stand-in for the phone's video control, which MicroEmulator lacks: only the members that the
 * game calls. No player of MicroEmulator's hands out such a control, so the game's video path
 * ends at its reported error.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayLocation(int x, int y);

	void setVisible(boolean visible);
}
