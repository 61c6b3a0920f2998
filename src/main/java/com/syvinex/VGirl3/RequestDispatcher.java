package com.syvinex.VGirl3;

import com.al.VGirl3.GameCanvas;
import com.al.engine.Screen;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;

/** Sends the screens' requests: the screens the client makes itself are opened here. */
public class RequestDispatcher {

	/**
	 * @return 1 when the request was taken, 0 when a held screen answered it (it is shown again),
	 *         -1 when nothing was done
	 */
	public static byte send(AssetLoader request, Screen from, BaseCanvas canvas) {
		if ("Main Menu".equals(request.getType())) {
			if (canvas.getScreen(MainMenuScreen.screenName) != null) {
				canvas.returnToScreen(MainMenuScreen.screenName);
				return 0;
			}
			canvas.addScreen(new MainMenuScreen(request.getType(), null, null, null, GameCanvas.selectedGirl != 0));
			canvas.showScreen(MainMenuScreen.screenName);
			return 1;
		}
		return -1;
	}
}
