package com.syvinex.VGirl3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.al.VGirl3.GameCanvas;
import com.al.VGirl3.ants.AntGameScene;
import com.al.VGirl3.bullriding.SurfingGame;
import com.al.VGirl3.exboyfriend.ExBoyFriendScene;
import com.al.VGirl3.minigame.bubblebath.BubbleBathGame;
import com.al.VGirl3.pipegame.PipeGameScreen;
import com.al.VGirl3.scuba.ScubaDivingScreen;
import com.al.VGirl3.scuba.SkiGameScene;
import com.al.VGirl3.scuba.SpeedFlyScreen;
import com.al.engine.Screen;
import com.al.engine.core.AssetLoader;
import com.al.engine.core.BaseCanvas;
import com.al.engine.core.RequestListener;

/**
 * Sends the screens' requests: the screens the client makes itself are queued at once, the others
 * are posted to the server at the MIDlet property Server-URL, whose answers are queued and
 * expanded into messages. The messages are handed on, on the frame thread, to the screens they
 * name or to the screens they open.
 */
public class RequestDispatcher {

	static final ContentQueue queue = new ContentQueue("answers");

	/**
	 * @return 1 when the request was taken (sent, or its screen opened), 0 when a held screen
	 *         answered it (it is shown again), -1 when nothing was done
	 */
	public static byte send(final AssetLoader request, Screen from, final BaseCanvas canvas) {
		if ("Main Menu".equals(request.getType())) {
			if (canvas.getScreen(MainMenuScreen.screenName) != null) {
				canvas.returnToScreen(MainMenuScreen.screenName);
				return 0;
			}
			queue.items.addElement(request);
			return 1;
		}
		final String url = canvas.getMidlet().getAppProperty("Server-URL");
		if (url == null) {
			return -1;
		}
		if (from != null) {
			canvas.showLoading(from.getScreenName());
		}
		new Thread() {
			public void run() {
				post(url, request, (GameCanvas) canvas);
			}
		}.start();
		return 1;
	}

	private static void post(String url, AssetLoader request, GameCanvas canvas) {
		HttpConnection connection = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Session", AssetLoader.getSessionId());
			OutputStream out = connection.openOutputStream();
			request.write(out);
			out.close();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			AssetLoader answer = new AssetLoader(3, request.getType(), AssetLoader.readAll(connection.openInputStream()), null);
			synchronized (queue) {
				queue.pending.addElement(answer);
			}
			queue.expandItems();
		} catch (Exception e) {
			canvas.reportError(null, "[RequestDispatcher]send " + request.getType() + " - " + e.toString());
		} finally {
			try {
				connection.close();
			} catch (Exception e) {
				// not open
			}
		}
	}

	/** Hands the queued messages on; the canvas calls this once a frame. */
	public static void handOn(GameCanvas canvas) {
		if (queue.items.isEmpty()) {
			return;
		}
		AssetLoader[] messages = queue.drainItems();
		for (int i = 0; i < messages.length; i++) {
			try {
				receive(messages[i], canvas);
			} catch (IOException e) {
				canvas.reportError(null, "[RequestDispatcher]" + messages[i].getType() + " - " + e.toString());
			}
		}
	}

	private static void receive(AssetLoader message, GameCanvas canvas) throws IOException {
		String type = message.getType();
		String[] targets = message.getTargets();
		if ("Main Menu".equals(type)) {
			open(canvas, new MainMenuScreen(type, null, null, null, GameCanvas.selectedGirl != 0));
		} else if ("Session".equals(type)) {
			String id = message.readString();
			if (!id.equals(AssetLoader.getSessionId())) {
				AssetLoader.setSessionId(id);
				queue.sendOperatorPing();
			}
			GameCanvas.nickName = message.readString();
			GameCanvas.loginState = GameCanvas.nickName.length() > 0 ? 1 : -1;
		} else if ("Character Select".equals(type)) {
			CharacterSelectScreen.currentName = message.readString();
			for (int i = 0; i < CharacterSelectScreen.girlNames.length; i++) {
				CharacterSelectScreen.girlNames[i] = message.readString();
			}
			open(canvas, new CharacterSelectScreen(type));
		} else if ("Map".equals(type)) {
			canvas.showMap(message);
		} else if ("Love Letter".equals(type)) {
			open(canvas, new LoveLetterScreen(message, targets[0]));
		} else if ("Minigame".equals(type)) {
			GameCanvas.minigameRequested = false;
			open(canvas, minigame(message.readString(), message.readInt(), message.readInt(), canvas));
		} else if ("Content".equals(type)) {
			open(canvas, new ContentPlayer(message));
		} else if ("Status".equals(type)) {
			canvas.setStatus(message);
		} else if ("List".equals(type)) {
			// the title, the count of rows to come, then the request that goes back from the list
			message.readString();
			message.readString();
			AssetLoader back = AssetLoader.forName(message.readString());
			message.reset();
			ItemScreen list = new ItemScreen(message, targets[0], back);
			canvas.addScreen(list);
			if (list.getExpectedCount() == 0) {
				canvas.showScreen(targets[0]);
			}
		} else if (targets != null) {
			for (int i = 0; i < targets.length; i++) {
				Screen screen = canvas.getScreen(targets[i]);
				if (screen instanceof RequestListener && message.getKind() == 2) {
					((RequestListener) screen).onIncomingRequest(message);
					canvas.returnToScreen(targets[i]);
				} else if (screen != null) {
					screen.deliver(message, screen.isPrepared());
				}
			}
		}
	}

	/** The minigame of that name, at the level, with the girl of the games that have two. */
	private static Screen minigame(String game, int level, int girl, BaseCanvas canvas) throws IOException {
		if ("Surfing".equals(game)) {
			return new SurfingGame(game, canvas, stream(game, level, SurfingGame.surfingFrames, SurfingGame.surfingSongs));
		} else if ("Bubble Bath".equals(game)) {
			return new BubbleBathGame(game, girl, stream(game, level, BubbleBathGame.bubbleFrames[girl],
					BubbleBathGame.songPaths[girl]));
		} else if ("Pipes".equals(game)) {
			return new PipeGameScreen(game, GameCanvas.getFont(), stream(game, level, PipeGameScreen.pipeImagePaths,
					PipeGameScreen.pipeMusicPaths));
		} else if ("Ants".equals(game)) {
			return new AntGameScene(game, GameCanvas.getFont(), stream(game, level, AntGameScene.bugImagePaths,
					AntGameScene.bugSoundPaths));
		} else if ("Ex-Boyfriend".equals(game)) {
			return new ExBoyFriendScene(game, GameCanvas.getFont(), stream(game, level, ExBoyFriendScene.imagePaths,
					ExBoyFriendScene.midiPaths));
		} else if ("Scuba Diving".equals(game)) {
			return new ScubaDivingScreen(game, canvas, stream(game, level, ScubaDivingScreen.imagePaths,
					ScubaDivingScreen.music));
		} else if ("Ski".equals(game)) {
			return new SkiGameScene(game, canvas, stream(game, level, SkiGameScene.FRAME_PATHS,
					SkiGameScene.MUSIC_PATHS));
		} else if ("Speed Fly".equals(game)) {
			return new SpeedFlyScreen(game, canvas, stream(game, level, SpeedFlyScreen.frameNames,
					SpeedFlyScreen.songNames));
		}
		throw new IOException("no minigame " + game);
	}

	/**
	 * A minigame's asset stream: its level, its name, the count of its images and each image's
	 * bytes, then the count of its sounds and each sound's bytes.
	 */
	private static AssetLoader stream(String game, int level, String[] images, String[] sounds) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write((level + "\n" + game + "\n").getBytes());
		String[][] parts = { images, sounds };
		for (int i = 0; i < parts.length; i++) {
			stream.write((parts[i].length + "\n").getBytes());
			for (int j = 0; j < parts[i].length; j++) {
				byte[] resource = AssetLoader.readAll(RequestDispatcher.class.getResourceAsStream(parts[i][j]));
				stream.write((resource.length + "\n").getBytes());
				stream.write(resource);
			}
		}
		return new AssetLoader(1, game, stream.toByteArray(), null);
	}

	/** Holds a new screen and shows it when its content is complete. */
	private static void open(BaseCanvas canvas, Screen screen) {
		canvas.addScreen(screen);
		if (screen.isLoaded()) {
			canvas.showScreen(screen.getScreenName());
		}
	}
}
