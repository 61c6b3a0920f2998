/*
 * Picks the last main menu row and waits until GameMain is no longer the running MIDlet; six -2
 * presses are more than five rows take, so the pick relies on the selection stopping at the last
 * row.
 */
package com.syvinex.VGirl3;

import static com.al.engine.core.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.al.engine.core.GameMain;

public class ExitTest {

	@Test
	public void exitIsTheLastOfTheFiveRowsAndEndsTheMidlet() {
		startAtMainMenu();
		press(-2, -2, -2, -2, -2, -2, -5);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMain), 2000);
	}
}
