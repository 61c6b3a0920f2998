package com.al.VGirl3.scene;

import com.al.engine.Screen;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;
import com.al.engine.core.Loadable;
import com.syvinex.VGirl3.RequestDispatcher;

/** The base of the minigames, and of the results that they and the love letter hand on. */
public abstract class GameScene extends Screen implements Loadable {

	/** The result table: row 0 after a win, row 1 otherwise, six values each. */
	public static int[][] keyTable = new int[2][6];

	public static void setSpeedTable(int[][] table) {
		keyTable = table;
	}

	/**
	 * Hands the result row on to the server as a "Request Result": its six values, then whether
	 * the game ends with it.
	 */
	public static void show(int row, Screen from, BaseCanvas canvas, boolean last) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < keyTable[row].length; i++) {
			result.append(keyTable[row][i]).append('\n');
		}
		result.append(last ? 1 : 0).append('\n');
		RequestDispatcher.send(new AssetLoader(1, "Request Result", result.toString().getBytes(), null), from, canvas);
	}
}
