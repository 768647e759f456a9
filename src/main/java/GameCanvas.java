/*
 * Runs a tile-maze game on a Nokia full-screen canvas. The player collects coins against a
 * countdown while ghosts roam, and there are teleporters, shield, reverse and bonus-time pickups.
 * On the first start(), an intro thread shows splash images and runs loadSprites, which reads
 * tuning values, sprites and sounds while a progress bar is drawn. Later starts run a game thread
 * that calls updateGame and renderGame once per frame. Key events are folded into the keyState
 * bitmask, which updateGame reads on each tick. The constructor must run before start(), and
 * loadSprites must finish before any level is loaded, because it creates the teleporter and enemy
 * lists and every sprite.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements
		Runnable {
	public void setResources(GameData resources) {
		this.resources = resources;
	}

	public void paint(Graphics g) {
		renderGame(g);
	}

	Vector spareList;

	public GameData resources;
	Vector pendingEffects = new Vector();

	public void playSoundFx(int soundId) {
		playSound(soundId, false);
	}

	/**
	 * soundIds and soundTypes grow together on each first request for an id. soundClips gains an
	 * entry only when a Sound object is actually built.
	 */
	Vector soundClips = new Vector();
	Vector soundIds = new Vector();
	Vector soundTypes = new Vector();

	/**
	 * Returns at once when sound is off. A cached id is replayed from its stored Sound. A new id
	 * is read from GameData and typed, recorded, then built and played. Any exception from
	 * building or playing is swallowed, so a bad clip stays silent without stopping the game.
	 */
	public void playSound(int soundId, boolean loop) {
		if (!resources.soundOn)
			return;

		// Stopping every cached clip first means at most one of these sounds plays at a time.
		stopSounds();
		int idx; 
		Sound clip = null;
		int pending = 0; 

		// indexOf matches Integer values by equals, so a fresh Integer finds the cached entry.
		if ((idx = soundIds.indexOf(new Integer(soundId))) > -1) {
			pending = ((Integer) soundTypes.elementAt(soundIds
					.indexOf(new Integer(soundId))))
					.intValue();
			try {
				clip = (Sound) soundClips.elementAt(soundIds.indexOf(new Integer(soundId)));
				clip.play(loop ? 0 : 1);
			} catch (Exception e) {

			}
			return;
		}

		// The clip type is read from resources right after the entry's bytes are read, and it is
		// stored with the id for later requests.
		byte[] sndData = GameData.readEntry(soundId);
		pending = resources.getCurrentType();

		soundIds.addElement(new Integer(soundId));
		soundTypes.addElement(new Integer(pending));

		// Type 2 builds its Sound with type 1 and type 4 with type 5; play gets 0 when loop is set
		// and 1 otherwise. An id of any other type is recorded in soundIds and soundTypes with no
		// clip built.
		if (pending == 2) {
			clip = new Sound(sndData, 1);
			try {
				soundClips.addElement(clip);
				clip.play(loop ? 0 : 1);
			} catch (Exception e) {

			}
		} else if (pending == 4) {
			clip = new Sound(sndData, 5);
			try {
				soundClips.addElement(clip);
				clip.play(loop ? 0 : 1);
			} catch (Exception e) {

			}
		}
	}

	public void stopSounds() {
		// Walks only soundClips, so every clip built so far is stopped, whichever one is playing.
		for (int i = 0; i < soundClips.size(); ++i) {
			((Sound) soundClips.elementAt(i)).stop();
		}
	}

	private int frameRate = 100;

	public Thread gameThread = null;
	int frameMillis = 0;

	public void setMuted(boolean muted) {

	}

	public boolean altKeys = false;
	public byte[] sinTable;

	/**
	 * Binds the resources, loads entry 5 into sinTable and reads the two soft-key codes from
	 * lookup ids 5000 and 5001.
	 */
	public void initKeys(GameData resources) {
		this.setResources(resources);
		sinTable = GameData.readEntry(5);

		for (int i = 0; i < SOFT_KEY_COUNT; i++) {
			keyCodes[i] = resources.lookupValue(5000 + i);
			// stored as unsigned 16-bit values, convert to signed
			if (keyCodes[i] > 32767) {
				// Example: a stored 65530 becomes -6.
				keyCodes[i] -= 65536;
			}
		}
	}

	/**
	 * Each key owns one bit of the long keyState, so several held keys can be tracked together.
	 * The alternate direction bits from 4194304 up are used only while altKeys is set.
	 */
	public static final int BIT_NUM0 = 1, BIT_NUM1 = 2, BIT_UP = 4, BIT_NUM3 = 8, BIT_LEFT = 16,
			BIT_FIRE = 32, BIT_RIGHT = 64, BIT_NUM7 = 128;
	public static final int BIT_DOWN = 256, BIT_NUM9 = 512, BIT_STAR = 1024, BIT_POUND = 2048,
			BIT_4096 = 4096, BIT_8192 = 8192, BIT_SOFT1 = 16384, BIT_SOFT2 = 32768;
	public static final int BIT_65536 = 65536, BIT_131072 = 131072, BIT_262144 = 262144,
			BIT_524288 = 524288, BIT_1048576 = 1048576, BIT_2097152 = 2097152, BIT_ALT_LEFT = 4194304, BIT_ALT_RIGHT = 8388608;
	public static final int BIT_ALT_UP = 16777216, BIT_ALT_DOWN = 33554432, BIT_ALT_FIRE = 67108864;
	public static final int SOFT_KEY_COUNT = 2;

	/**
	 * Soft-key codes read in initKeys; keyPressed and keyReleased compare against them after all
	 * the fixed keypad codes.
	 */
	public int[] keyCodes = new int[SOFT_KEY_COUNT];
	protected long keyState;

	public void setFrameRate(int fps) {
		// Example: 8 fps gives 125 ms per frame. An fps of 0 throws ArithmeticException.
		frameMillis = 1000 / fps;
	}

	/**
	 * The loop ends when gameThread is replaced or cleared by stop. Each frame sleeps for what is
	 * left of frameMillis, at least 5 ms. Example at 8 fps: 125 ms per frame, and 40 ms of work
	 * gives an 85 ms sleep.
	 */
	public void runLoop() {
		long last = System.currentTimeMillis();
		long minSleep = 5; 

		while (Thread.currentThread() == gameThread
				&& gameThread != null) {
			long now = System.currentTimeMillis();
			// elapsed is handed to updateGame, but updateGame keeps its own clock in lastTick and
			// does not time anything from this value.
			int elapsed = (int) (now - last);
			last = now;

			updateGame(elapsed);
			repaint();
			// serviceRepaints blocks until paint has run, so each frame is drawn before the loop
			// sleeps and updates again.
			serviceRepaints();
			try {
				Thread.sleep(Math.max(minSleep, frameMillis-(System.currentTimeMillis()-now)));
			} catch (Exception e) {

			}

		}
	}

	public void onTick(long keyState) {
		
	}

	public long getKeyState() {
		return keyState;
	}

	/**
	 * Keypad digits 2, 4, 5, 6 and 8 set the direction and fire bits; other digits, star and pound
	 * set their own bits. Soft keys are checked next, and only then the device game action.
	 */
	public void keyPressed(int code) {

		if (code == Canvas.KEY_NUM0) {
			keyState |= BIT_NUM0;
		} else if (code == Canvas.KEY_NUM1) {
			keyState |= BIT_NUM1;
		} else if (code == Canvas.KEY_NUM2) {
			keyState |= BIT_UP;
		} else if (code == Canvas.KEY_NUM3) {
			keyState |= BIT_NUM3;
		} else if (code == Canvas.KEY_NUM4) {
			keyState |= BIT_LEFT;
		} else if (code == Canvas.KEY_NUM5) {
			keyState |= BIT_FIRE;
		} else if (code == Canvas.KEY_NUM6) {
			keyState |= BIT_RIGHT;
		} else if (code == Canvas.KEY_NUM7) {
			keyState |= BIT_NUM7;
		} else if (code == Canvas.KEY_NUM8) {
			keyState |= BIT_DOWN;
		} else if (code == Canvas.KEY_NUM9) {
			keyState |= BIT_NUM9;
		} else if (code == Canvas.KEY_POUND) {
			keyState |= BIT_POUND;
		} else if (code == Canvas.KEY_STAR) {
			keyState |= BIT_STAR;
		} else if (code == keyCodes[0]) {
			keyState |= BIT_SOFT1;
		} else if (code == keyCodes[1]) {
			keyState |= BIT_SOFT2;
		} else {
			// If getGameAction throws, action stays 0, which equals none of the Canvas action
			// constants, so no bit is set.
			int action = 0;

			try {
				action = getGameAction(code);
			} catch (Exception e) {

			}

			if (action == (Canvas.LEFT)) {
				// altKeys sends game-action directions to the alternate bits, leaving the keypad
				// bits for the digit keys.
				if (altKeys) {
					keyState |= BIT_ALT_LEFT;
				} else {
					keyState |= BIT_LEFT;
				}
			} else if (action == (Canvas.RIGHT)) {
				if (altKeys) {
					keyState |= BIT_ALT_RIGHT;
				} else {
					keyState |= BIT_RIGHT;
				}
			} else if (action == (Canvas.UP)) {
				if (altKeys) {
					keyState |= BIT_ALT_UP;
				} else {
					keyState |= BIT_UP;
				}
			} else if (action == (Canvas.DOWN)) {
				if (altKeys) {
					keyState |= BIT_ALT_DOWN;
				} else {
					keyState |= BIT_DOWN;
				}
			} else if (action == (Canvas.FIRE)) {
				if (altKeys) {
					keyState |= BIT_ALT_FIRE;
				} else {
					keyState |= BIT_FIRE;
				}
			}
		}

		// handleKeys runs only when at least one bit is held, through dispatchKeys.
		if (keyState != 0)
			dispatchKeys(keyState);

	}

	/**
	 * Any release starts from zero, so after it no key bit stays set, whichever key was let go.
	 * The result then goes through onKeysReleased to onTick, whose body is empty.
	 */
	public final void keyReleased(int code) {
		keyState = 0;
		int action = 0;
		try {
			action = getGameAction(code);
		} catch (Exception e) {

		}

		if (action == (Canvas.LEFT)) {
			if (altKeys) {
				keyState &= ~BIT_ALT_LEFT;
			} else {
				keyState &= ~BIT_LEFT;
			}
		} else if (action == (Canvas.RIGHT)) {
			if (altKeys) {
				keyState &= ~BIT_ALT_RIGHT;
			} else {
				keyState &= ~BIT_RIGHT;
			}
		} else if (action == (Canvas.UP)) {
			if (altKeys) {
				keyState &= ~BIT_ALT_UP;
			} else {
				keyState &= ~BIT_UP;
			}
		} else if (action == (Canvas.DOWN)) {
			if (altKeys) {
				keyState &= ~BIT_ALT_DOWN;
			} else {
				keyState &= ~BIT_DOWN;
			}
		} else if (action == (Canvas.FIRE)) {
			if (altKeys) {
				keyState &= ~BIT_ALT_FIRE;
			} else {
				keyState &= ~BIT_FIRE;
			}
		}

		if (code == Canvas.KEY_NUM0) {
			keyState &= ~BIT_NUM0;
		} else if (code == Canvas.KEY_NUM1) {
			keyState &= ~BIT_NUM1;
		} else if (code == Canvas.KEY_NUM2) {
			keyState &= ~BIT_UP;
		} else if (code == Canvas.KEY_NUM3) {
			keyState &= ~BIT_NUM3;
		} else if (code == Canvas.KEY_NUM4) {
			keyState &= ~BIT_LEFT;
		} else if (code == Canvas.KEY_NUM5) {
			keyState &= ~BIT_FIRE;
		} else if (code == Canvas.KEY_NUM6) {
			keyState &= ~BIT_RIGHT;
		} else if (code == Canvas.KEY_NUM7) {
			keyState &= ~BIT_NUM7;
		} else if (code == Canvas.KEY_NUM8) {
			keyState &= ~BIT_DOWN;
		} else if (code == Canvas.KEY_NUM9) {
			keyState &= ~BIT_NUM9;
		} else if (code == Canvas.KEY_POUND) {
			keyState &= ~BIT_POUND;
		} else if (code == Canvas.KEY_STAR) {
			keyState &= ~BIT_STAR;
		} else if (code == keyCodes[0]) {
			keyState &= ~BIT_SOFT1;
		} else if (code == keyCodes[1]) {
			keyState &= ~BIT_SOFT2;
		}

		onKeysReleased(keyState);
	}

	public void init(GameData resources) {
		initKeys(resources);
	}

	/**
	 * On the restart screen any key, and on other screens soft key 1, goes back to the menu. Both
	 * only do so once loadProgress has returned to 0 at the end of loading.
	 */
	public void handleKeys(long keyState) {

		int screen = resources.currentScreen;

		if (screen == GameData.SCREEN_RESTART) {
			if (loadProgress == 0) {
				resources.navigateTo(GameData.SCREEN_MENU);
			}

			// The whole state is passed as a key code; keyReleased zeroes keyState either way.
			keyReleased((int) keyState);
		} else if ((keyState & BIT_SOFT1) > 0) {
			if (loadProgress == 0) {
				resources.navigateTo(GameData.SCREEN_MENU);
			}

			keyReleased((int) keyState);
		}

	}

	Thread introThread = null;
	/**
	 * loadProgress starts at 1, and loadSprites sets it back to 0 when loading ends. handleKeys
	 * treats 0 as loading finished.
	 */
	int loadProgress = 1;
	Image introImage = null;

	/**
	 * The first start() runs the intro and loading; every later start() runs the game loop.
	 */
	public boolean firstStart = true;

	/**
	 * A new thread is created on each call. Which of the two fields holds it decides what run()
	 * does.
	 */
	public void start() {
		if (firstStart) {
			firstStart = false;
			introThread = new Thread(this);
			introThread.start();

		} else {
			introThread = null;
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Clearing both thread fields ends runLoop at its next check and stops run() from matching
	 * either field.
	 */
	public void stop() {
		gameThread = null;
		introThread = null;
	}

	/**
	 * run() dispatches on the identity of the calling thread. A thread started before a later
	 * start() or stop() replaced the fields matches neither and does nothing.
	 */
	public void run() {
		Thread currentThread = Thread.currentThread();

		if (currentThread == introThread) {
			showIntro();
		} else if (currentThread == gameThread) {
			// The intro images are dropped and a collection is requested before the loop starts.
			introImage = null;
			introBar = null;
			System.gc();
			runLoop();
		}
	}

    boolean running= false;
	boolean introShown = false;
	Image introBar;

	/**
	 * Shows splash image 0 for two seconds, but only on the first pass. It then loads image 2,
	 * cuts its loading strip, and loads all assets once.
	 */
	public void showIntro() {

		try {
			// Any exception here, including an interrupted sleep, skips the rest of the splash but
			// not the loading below.
			if (!introShown) {
				introImage = resources.loadImage(0);

				if (introImage != null) {

					repaint();
						Thread.sleep(2000);
				}
				introShown = true;
			}
		} catch (Exception e) {

		}

		introImage = resources.loadImage(2);

		// bottom strip of the loading image, shown once loading is done
		introBar = Image.createImage(getWidth(), 4);
		// Drawing at y = 4 - height puts the image's last four rows at the top of the 4-pixel
		// strip. Example: on a 208-pixel screen the image is drawn at -204.
		introBar.getGraphics().drawImage(introImage, 0, -getHeight() + 4,
				Graphics.LEFT | Graphics.TOP);

		repaint();
		
		// resources.loaded guards against loading the sprites a second time on a repeated intro.
		if (!resources.loaded) {
			loadSprites();
			resources.loaded = true;
		}

		System.out.println("intro komplett");
	}

	/**
	 * The short sleep after the repaint gives the paint thread a chance to draw the new progress
	 * value while loading continues on this thread.
	 */
	public void setLoadProgress(int progress) {
		loadProgress = progress;
		repaint();

		try {
			Thread.sleep(10);
		} catch (Exception e) {

		}
	}

	/**
	 * Draws only on the restart screen: the centred intro image once, then a black bar along the
	 * bottom four pixels that grows with loadProgress.
	 */
	public void drawLoading(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());

		if (resources.currentScreen == GameData.SCREEN_RESTART) {
			if (introImage != null) {

				g.setColor(0);
				g
						.fillRect(0, 0, getWidth(),
								getHeight());

				g.drawImage(introImage, (getWidth() - introImage.getWidth()) / 2,
						(getHeight() - introImage.getHeight())
								/ 2, Graphics.LEFT | Graphics.TOP);

				// Dropping the reference means the image is painted only by the first repaint
				// after it is set.
				introImage = null;
			}

			// Example: progress 50 on a 240-pixel screen gives a bar (49 × 240) / 100 = 117 pixels
			// wide.
			if (loadProgress > 0) {
				g.setColor(0);
				g
						.fillRect(
								0,
								getHeight()
										- 4,
								((loadProgress - 1) * getWidth()) / 100,
								4);
			}

			// At 100 the saved strip covers the bar. loadSprites sets 100 and then 0 at once, so
			// this shows only as long as that one repaint.
			if (loadProgress == 100 && introBar != null) {

				g.drawImage(introBar, 0, getHeight() - 4,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * init binds resources and key codes. host keeps the same object and is used only to report
	 * game over.
	 */
	public GameCanvas(GameData resources) {
		init(resources);
		host = resources;

		System.gc();
	}

	/**
	 * playSoundFx also checks soundOn through playSound; this extra check skips the call entirely
	 * when sound is off.
	 */
	public void playSoundIfEnabled(int soundId) {
		if (resources.soundOn) {
			playSoundFx(soundId);
		}
	}

	GameData host;

	/**
	 * Each teleporter list holds flat Integer pairs (column, then row) for one teleporter code, 10
	 * to 12. enemies holds four Ghost lists, filled from ghost codes 4 to 7.
	 */
	Vector[] teleporters;
	Vector[] enemies;

	TileMap baseMap;
	TileMap overlayMap;
	Image tiles;
	Image altTiles;
	Image gameOverImage;
	Image hudImage;
	Sprite player;
	Sprite coin;
	Sprite shieldItem;
	Sprite reverseItem;
	Sprite[] teleporterSprites;
	Sprite[] ghostSprites;
	Sprite digitFont;
	Sprite bonusItem;
	/**
	 * gameState moves LOAD_LEVEL to LEVEL_START to RUNNING, and from RUNNING to DYING on timeout
	 * or back to LOAD_LEVEL on the last coin.
	 */
	static final int STATE_RUNNING = 1;
	static final int STATE_LEVEL_START = 2;
	static final int STATE_DYING = 3;
	static final int STATE_LOAD_LEVEL = 4;

	/**
	 * Reads the lookup values, builds every sprite, and creates each sound once while stepping the
	 * progress bar from 10 to 100. It must run before the first loadLevel, which clears the lists
	 * created here.
	 */
	public void loadSprites() {
	
		int i;

		teleporters = new Vector[3];
		teleporters[0] = new Vector();
		teleporters[1] = new Vector();
		teleporters[2] = new Vector();
		enemies = new Vector[4];

		for (i = 0; i < 4; ++i) {
			enemies[i] = new Vector();
		}

		setLoadProgress(10);
		setFrameRate(8);

		viewWidth = getWidth();
		viewHeight = getHeight();
		tileW = this.resources.lookupValue(1);
		tileH = this.resources.lookupValue(2);
		// These are quarter tiles, the player's step per tick. Example: with tileW 16 the step is
		// 4 pixels, so crossing one tile takes four ticks.
		halfTileW = tileW / 4;
		halfTileH = tileH / 4;
		// Rounds up, so a partly visible column counts. Example: width 128 with 12-pixel tiles
		// gives 10 + 1 = 11.
		visibleCols = (viewWidth % tileW == 0) ? (viewWidth / tileW)
				: ((viewWidth / tileW) + 1);
		visibleRows = (viewHeight % tileH == 0) ? (viewHeight / tileH)
				: ((viewHeight / tileH) + 1);
		hudHeight = this.resources.lookupValue(3);
		playBottom = viewHeight - hudHeight;
		framesPerDirection = this.resources.lookupValue(4);
		animFrame = 0;
		pausedAt = 0;
		// The idle frames start after the four walking blocks, and frameRunAlt starts after four
		// idle pairs (8 frames).
		frameRunBase = framesPerDirection * 4;
		frameRunAlt = (framesPerDirection * 4) + 8;
		teleporterFrameCount = this.resources.lookupValue(5);
		shieldDuration = this.resources.lookupValue(6);
		shieldItemFrameCount = this.resources.lookupValue(7);
		reverseDuration = this.resources.lookupValue(8);
		reverseItemFrameCount = this.resources.lookupValue(9);
		levelsPerWorld = this.resources.lookupValue(10);
		digitWidth = this.resources.lookupValue(11);
		digitHeight = this.resources.lookupValue(12);
		timerY = this.resources.lookupValue(13);
		minutesX = this.resources.lookupValue(14);
		secondsX = this.resources.lookupValue(15);
		scoreY = this.resources.lookupValue(16);
		scoreX = this.resources.lookupValue(17);
		// The HUD positions come relative to the HUD's top edge; adding viewHeight - hudHeight
		// makes them screen coordinates.
		timerY += viewHeight - hudHeight;
		scoreY += viewHeight - hudHeight;
		enemySpawnRate = this.resources.lookupValue(18);
		bombSpawnRate = this.resources.lookupValue(19);
		coinSpawnRate = this.resources.lookupValue(20);
		exitSpawnRate = this.resources.lookupValue(21);
		bonusItemFrameCount = this.resources.lookupValue(22);

		// effectTicks is read only when lookup 23 is 1. Otherwise it stays 0, effectTimer runs
		// below zero on the first tick, and the == 0 check in updateGame never stops sounds.
		if (this.resources.lookupValue(23) == 1) {
			cutsEffects = true;
		}

		if (cutsEffects) {
			effectTicks = this.resources.lookupValue(24);
		}

		setLoadProgress(20);
		player = new Sprite(resources.loadImage(21), tileW, tileH);
		// The collision box is the middle half of the tile. Example: for 16 × 16 tiles it spans 4
		// to 12 on both axes.
		player.setCollisionRect(halfTileW, halfTileH, halfTileW * 2, halfTileH * 2);
		coin = new Sprite(resources.loadImage(18), tileW, tileH);
		setLoadProgress(30);

		// Playing then stopping each id builds and caches its Sound during loading, so later calls
		// only replay it.
		playSoundIfEnabled(241);
		stopSounds();
		playSoundIfEnabled(242);
		stopSounds();
		playSoundIfEnabled(243);
		stopSounds();
		playSoundIfEnabled(243);
		stopSounds();
		playSoundIfEnabled(244);
		stopSounds();
		setLoadProgress(40);

		playSoundIfEnabled(245);
		stopSounds();
		playSoundIfEnabled(246);
		stopSounds();
		playSoundIfEnabled(248);
		stopSounds();
		playSoundIfEnabled(249);
		stopSounds();
		setLoadProgress(50);
		System.gc();
		gameOverImage = resources.loadImage(19);

		setLoadProgress(60);
		ghostSprites = new Sprite[4];

		for (i = 0; i < 4; ++i) {
			ghostSprites[i] = new Sprite(resources.loadImage(64 + i), tileW, tileH);
		}

		setLoadProgress(70);
		teleporterSprites = new Sprite[3];

		for (i = 0; i < 3; ++i) {
			teleporterSprites[i] = new Sprite(resources.loadImage(22 + i), tileW, tileH);
		}

		setLoadProgress(80);
		shieldItem = new Sprite(resources.loadImage(25), tileW, tileH);
		reverseItem = new Sprite(resources.loadImage(26), tileW, tileH);
		bonusItem = new Sprite(resources.loadImage(30), tileW, tileH);
		setLoadProgress(90);
		hudImage = resources.loadImage(20);
		digitFont = new Sprite(resources.loadImage(28), digitWidth,
				digitHeight);
		setLoadProgress(100);
		// Returning to 0 marks loading as finished for handleKeys. drawLoading then draws no bar.
		setLoadProgress(0);
	}

	/**
	 * Level and score restart, and the next updateGame loads level 1.
	 */
	public void resetGame() {
		level = 1;
		world = 0;
		score = 0;
		gameState = STATE_LOAD_LEVEL;
	}

	/**
	 * pausedAt is non-zero only if pause() came while the game was RUNNING.
	 */
	public void resume() {
		start();

		if (pausedAt != 0) {
			// The first tick after a pause still takes the whole wall-clock gap off timeLeft, or
			// off bonusTimeLeft while that runs. Adding the paused time here offsets that.
			if (bonusTimeLeft != 0) {
				bonusTimeLeft += System.currentTimeMillis() - pausedAt;
			} else {
				timeLeft += System.currentTimeMillis() - pausedAt;
			}
			pausedAt = 0;
		}
	}

	/**
	 * Only the first pause in a row records its time, so repeated pauses measure from the earliest
	 * one.
	 */
	public void pause() {
		stop();

		if (gameState == STATE_RUNNING) {
			if (pausedAt == 0) {
				pausedAt = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Every floor cell gets a base tile 25 plus GameData.nextRandom(3), so plain floors vary.
	 */
	byte randomCell() {
		return (byte) (GameData.nextRandom(3) + 25);
	}

	/**
	 * Any value other than the four directions, including DIR_NONE, gives 0.
	 */
	int opposite(int dir) {
		switch (dir) {
		case DIR_UP:
			return DIR_DOWN;
		case DIR_DOWN:
			return DIR_UP;
		case DIR_LEFT:
			return DIR_RIGHT;
		case DIR_RIGHT:
			return DIR_LEFT;
		}

		return 0;
	}

	int turnChance;
	int viewWidth;
	int viewHeight;
	int hudHeight;
	int playBottom;
	/**
	 * pixelX and pixelY are the player's position in map pixels. tileX and tileY are the last tile
	 * the player was aligned on, and offsetX and offsetY shift map pixels to the screen.
	 */
	int pixelX;
	int pixelY;
	int tileX;
	int tileY;
	int spawnCol;
	int spawnRow;
	int tileW;
	int tileH;
	int offsetX;
	int offsetY;
	int coinsLeft;
	int level;
	int spareCount;
	int cols;
	int rows;
	int mapPixelW;
	int mapPixelH;

	int halfTileW;
	int halfTileH;
	/**
	 * queuedDir -1 means no request; DIR_NONE as a queued value is a stop request from fire.
	 */
	int moveDir;
	int queuedDir;
	int gameState;
	int dropY;
	/**
	 * DIR_RIGHT moves pixelX down and DIR_LEFT moves it up. DIR_DOWN moves pixelY down and DIR_UP
	 * moves it up; updateGame maps each key to the constant that moves the way the key points.
	 */
	static final int DIR_DOWN = 2;
	static final int DIR_UP = 1;
	static final int DIR_RIGHT = 3;
	static final int DIR_LEFT = 4;
	static final int DIR_NONE = 0;
	int framesPerDirection;
	int animFrame;
	int teleporterFrameCount;
	int teleporterFrame;
	int shieldItemFrameCount;
	int shieldItemFrame;
	int reverseItemFrameCount;
	int reverseItemFrame;
	int bonusItemFrameCount;
	int bonusItemFrame;
	int frameRunBase;
	int frameRunAlt;
	int shieldTimer;
	int shieldDuration;
	int reverseTimer;
	int reverseDuration;
	int world;
	int levelsPerWorld;
	int digitWidth;
	int digitHeight;
	int enemySpawnRate;
	int bombSpawnRate;
	int minutesX;
	int secondsX;
	int timerY;
	int scoreX;
	int scoreY;
	int coinSpawnRate;
	int exitSpawnRate;
	int score;
	int effectTicks;
	int effectTimer;
	int visibleCols;
	int visibleRows;
	static final int SOUND_SPAWN_LIMIT = 6;
	static final int ITEM_BOMB = 3;
	static final int ITEM_COIN = 4;
	boolean scrollX;
	boolean scrollY;
	boolean warpBusy;
	boolean nearTimeout;
	boolean cutsEffects;
	/**
	 * These times are milliseconds. lastTick -1 means the next tick is the first one to measure
	 * from.
	 */
	long timeLeft;
	long lastTick;
	long warnAt;
	long bonusTimeLeft;
	long bonusWarnAt;
	long pausedAt;
	long lastLevelTime;
	/**
	 * Reads the level's map, time and skin, and builds cells, the two TileMaps, ghosts and
	 * teleporters. It also places the player and picks scrolling or centring for each axis.
	 * Exceptions are printed and leave whatever was built so far.
	 */
	void loadLevel(int level) {
		world = (level - 1) / levelsPerWorld;

		// The first level of each world adds world × 1000. Example: with 10 levels per world,
		// level 21 is world 2 and adds 2000.
		if ((level - 1) % levelsPerWorld == 0) {
			score += (world * 1000);
		}

		// Example: level 23 with 10 levels per world gives levelInWorld 3, so entry 130 is read.
		int levelInWorld = level - (world * levelsPerWorld);

		reverseTimer = 0;
		bonusTimeLeft = 0;
		bonusWarnAt = 0;

		int id = 0;

		moveDir = DIR_NONE;
		queuedDir = -1;
		coinsLeft = 0;
		gameState = STATE_LEVEL_START;
		warpBusy = false;

		teleporters[0].removeAllElements();
		teleporters[1].removeAllElements();
		teleporters[2].removeAllElements();

		for (int i = 0; i < 4; ++i) {
			enemies[i].removeAllElements();
		}

		// Clearing the old images, maps and cells before reading the new level lets their memory
		// be reclaimed first.
		tiles = null;
		altTiles = null;
		cells = null;
		overlayMap = null;
		baseMap = null;
		System.gc();

		try {
			byte[] levelData = GameData.readEntry(127 + levelInWorld);
			// The sizes are signed bytes, so at most 127 each. The entry holds 6 + 2 × cols × rows
			// bytes.
			cols = levelData[0];
			rows = levelData[1];
			// Layout: [0] cols, [1] rows, [2] and [3] time factors, [4] skin 1–3 (anything else
			// gives 0), [5] ghost turn chance, then cols × rows cells, then cols × rows overlay
			// cells.
			timeLeft += levelData[2] * levelData[3] * 1000;

			// later worlds get less time
			switch (world) {	
			// The cases fall through, so world 2 loses a quarter of the base time, world 3 half,
			// world 4 three quarters, and world 5 all of it. Example: factors 6 and 10 give 60000
			// ms, and world 3 subtracts 30000. The sum is added to what timeLeft already holds.
			case 5:
				timeLeft -= levelData[2] * levelData[3] * 250;
			case 4:
				timeLeft -= levelData[2] * levelData[3] * 250;
			case 3:
				timeLeft -= levelData[2] * levelData[3] * 250;
			case 2:
				timeLeft -= levelData[2] * levelData[3] * 250;
			}

			// One millisecond above timeLeft, so the warning branch runs on the first counted
			// tick.
			warnAt = timeLeft + 1;
			lastTick = -1;
			int skin = 0;

			if (levelData[4] > 0 && levelData[4] <= 3) {
				skin = levelData[4] - 1;
			}

			coin.setFrame(skin);
			turnChance = levelData[5];

			tiles = resources.loadImage(32 + skin);
			altTiles = resources.loadImage(48 + skin);
			cells = new byte[cols * rows];

			byte[] cellData = new byte[cols * rows];
			byte[] altCellData = new byte[cols * rows];
			// cells keeps the raw codes: 1 wall, 2 coin, 3 start, 4–7 ghosts, 8 shield, 9 reverse,
			// 10–12 teleporters, 13 bonus time. cellData only chooses the base tile to draw.
			System.arraycopy(levelData, 6, cells, 0, cells.length);

			// Cells are row-major: index i is column i % cols and row i / cols.
			for (int i = 0; i < cellData.length; ++i) {
				if (cells[i] == 0) {
					cellData[i] = randomCell();
				} else if (cells[i] == 1) {
					// wall tile index built from neighbouring walls: above 1, below 2, right 4, left 8
					int neighbor = 1;
					cellData[i] = (byte) neighbor;

					if (i >= cols && cells[i - cols] == neighbor) {
						cellData[i]++;
					}

					if (i < cellData.length - (cols)
							&& cells[i + (cols)] == neighbor) {
						cellData[i] += 2;
					}

					if (i % (cols) != (cols) - 1
							&& cells[i + 1] == neighbor) {
						cellData[i] += 4;
					}

					if (i % (cols) != 0 && cells[i - 1] == neighbor) {
						cellData[i] += 8;
					}

					// These two straight runs get a random variant: if nextRandom(5) is non-zero,
					// the tile becomes that value plus 16 or plus 20. A zero keeps the plain tile.
					if (cellData[i] == 4) {
						int pick = GameData.nextRandom(5);

						if (pick != 0) {
							cellData[i] = (byte) pick;
							cellData[i] += 16;
						}
					} else if (cellData[i] == 13) {
						int pick = GameData.nextRandom(5);

						if (pick != 0) {
							cellData[i] = (byte) pick;
							cellData[i] += 20;
						}
					}
				} else if (cells[i] == 2) {
					++coinsLeft;
					cellData[i] = randomCell();
				} else if (cells[i] == 3) {
					spawnCol = i % (cols);
					spawnRow = i / (cols);

					resetPlayer();

					cellData[i] = randomCell();
				} else if (cells[i] >= 4 && cells[i] < 8) {
					int size = cells[i] - 4;
					Ghost ghost;

					if (world > 0) {
						switch (size) {
						case 0:
						case 2:
							size++;

							break;
						case 3:
							ghost = new Ghost(this, size - 1);
							ghost.setTile(i % (cols), i / (cols));
							enemies[size].addElement(ghost);

							break;
						case 1:
							ghost = new Ghost(this, size - 1);
							ghost.setTile(i % (cols), i / (cols));
							enemies[size].addElement(ghost);
							--size;

							break;
						}
					}

					ghost = new Ghost(this, size);
					ghost.setTile(i % (cols), i / (cols));
					enemies[size].addElement(ghost);
					cellData[i] = randomCell();
				} else if (cells[i] >= 10 && cells[i] <= 12) {
					id = cells[i] - 10;

					teleporters[id].addElement(new Integer(i % (cols)));
					teleporters[id].addElement(new Integer(i / (cols)));
					cellData[i] = randomCell();
				} else if (cells[i] == -1) {
					// Code -1 gets base tile 0 instead of a random floor.
					cellData[i] = 0;
				} else {
					cellData[i] = randomCell();
				}
			}

			// a teleporter without a partner is removed
			for (int i = 0; i < 3; ++i) {
				// The lone pad's cell becomes 0, but its base tile chosen above is kept.
				if (teleporters[i].size() == 2) {
					Integer x = (Integer) teleporters[i]
							.elementAt(0);
					Integer y = (Integer) teleporters[i]
							.elementAt(1);
					cells[(y.intValue() * cols) + x.intValue()] = 0;
					teleporters[i].removeAllElements();
				}
			}

			// The overlay codes follow straight after the cell codes.
			System.arraycopy(levelData, 6 + altCellData.length,
					altCellData, 0, altCellData.length);

			// With skin 1, any cell whose overlay code is 1, 4, 5 or 10 gets base tile 28.
			if (skin == 1) {
				for (int i = 0; i < altCellData.length; ++i) {
					if (altCellData[i] == 4 || altCellData[i] == 1
							|| altCellData[i] == 10
							|| altCellData[i] == 5) {
						cellData[i] = 28;
					}
				}
			}

			overlayMap = new TileMap(cols, rows, altTiles, tileW, tileH,
					altCellData, viewWidth, playBottom);
			baseMap = new TileMap(cols, rows, tiles, tileW, tileH, cellData,
					viewWidth, playBottom);
			mapPixelW = tileW * (cols);
			mapPixelH = tileH * (rows);

			// Example: 6 columns of 16 pixels on a 128-pixel view give an offset of (128 - 96) / 2
			// = 16.
			if (mapPixelW > viewWidth) {
				scrollX = true;
			} else {
				scrollX = false;
				offsetX = (viewWidth - mapPixelW) / 2;
			}

			if (mapPixelH > playBottom) {
				scrollY = true;
			} else {
				scrollY = false;
				offsetY = (playBottom - mapPixelH) / 2;
			}

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	byte[] cells;

	/**
	 * Aligns the player exactly on a tile, so both pixel coordinates are multiples of the tile
	 * size.
	 */
	void setTilePos(int col, int row) {
		tileX = col;
		tileY = row;
		pixelX = tileX * (tileW);
		pixelY = tileY * (tileH);
	}

	/**
	 * Puts the player back on the start cell, idle. Every respawn restarts the shield for
	 * shieldDuration ticks.
	 */
	void resetPlayer() {
		setTilePos(spawnCol, spawnRow);

		moveDir = DIR_NONE;
		queuedDir = -1;
		animFrame = frameRunBase + (DIR_NONE * framesPerDirection)
				- (DIR_NONE * 2);
		shieldTimer = shieldDuration;
		reverseTimer = 0;
	}

	/**
	 * Takes the cell code, 10 to 12. With two pads it jumps to the one the player is not on. With
	 * three or more it picks a random other pad. warpBusy blocks another warp on arrival until the
	 * player moves.
	 */
	void warpPlayer(int cell) {
		playSoundIfEnabled(241);
		effectTimer = effectTicks;
		cell -= 10;
		warpBusy = true;

		if (teleporters[cell].size() == 4) {
			Integer a = (Integer) teleporters[cell].elementAt(0);
			Integer b = (Integer) teleporters[cell].elementAt(1);

			if (tileX == a.intValue() && tileY == b.intValue()) {
				a = (Integer) teleporters[cell].elementAt(2);
				b = (Integer) teleporters[cell].elementAt(3);
			}

			setTilePos(a.intValue(), b.intValue());
			animFrame = frameRunBase + (DIR_NONE * framesPerDirection)
					- (DIR_NONE * 2);
			moveDir = DIR_NONE;
			queuedDir = -1;
		} else if (teleporters[cell].size() > 4) {
			Integer a;
			Integer b;
			int pick;

			do {
				pick = GameData.nextRandom(teleporters[cell]
						.size() / 2) * 2;
				a = (Integer) teleporters[cell].elementAt(pick);
				b = (Integer) teleporters[cell].elementAt(pick + 1);
			} while (tileX == a.intValue() && tileY == b.intValue());

			setTilePos(a.intValue(), b.intValue());
			animFrame = frameRunBase + (DIR_NONE * framesPerDirection)
					- (DIR_NONE * 2);
			moveDir = DIR_NONE;
			queuedDir = -1;
		}
	}

	/**
	 * Every ghost updates each tick. While the game is not dying and the shield is down, touching
	 * one costs 10 seconds and 25 points.
	 */
	void updateEnemies() {
		int i, j;

		if (gameState != STATE_DYING) {
			for (i = 0; i < 4; ++i) {
				for (j = 0; j < enemies[i].size(); ++j) {
					Ghost e = (Ghost) enemies[i].elementAt(j);
					e.update();

					if (shieldTimer == 0 && e.sprite.collidesWith(player)) {
						timeLeft -= 10000;
						score -= 25;

						// A hit that empties the clock leaves the player in place. The timeout
						// check in the next tick then starts the dying state.
						if (timeLeft <= 0) {
							timeLeft = 0;
						} else {
							playSoundIfEnabled(243);
							effectTimer = effectTicks;

							resetPlayer();
						}
					}
				}
			}
		} else {
			for (i = 0; i < 4; ++i) {
				for (j = 0; j < enemies[i].size(); ++j) {
					Ghost e = (Ghost) enemies[i].elementAt(j);
					e.update();
				}
			}
		}
	}

	long frameStart;

	public int getScore() {
		return score;
	}

	public void onKeysReleased(long keyState) {
		onTick(keyState);
	}

	public void dispatchKeys(long keyState) {
		handleKeys(keyState);
	}

	/**
	 * Runs one tick: level loading, clock, input, a quarter-tile move, pickups, animation,
	 * scrolling, ghosts, and item frame counters. The delta argument is not used for timing.
	 */
	public void updateGame(long delta) {
		int use;

		frameStart = System.currentTimeMillis();
		long keyState = getKeyState();

		// STATE_LOAD_LEVEL loads the current level. It is set by resetGame and by
		// collecting the last coin, after level was already raised.
		if (gameState == STATE_LOAD_LEVEL) {
			loadLevel(level);
		}

		if (gameState == STATE_LEVEL_START) {
			gameState = STATE_RUNNING;
			stopSounds();
			// The level-start tick returns before lastTick is set, so it and the next tick take no
			// time off the clock.
			delta = 0;

			return;
		}

		if (lastTick != -1) {
			// While bonus time runs it is spent instead of timeLeft, and only when no pause is
			// pending.
			if (bonusTimeLeft == 0) {
				timeLeft -= System.currentTimeMillis() - lastTick;
			} else if (pausedAt == 0) {
				bonusTimeLeft -= System.currentTimeMillis() - lastTick;

				if (bonusTimeLeft <= 0) {
					bonusTimeLeft = 0;
					bonusWarnAt = 0;
				}

				// Same whole-second rounding as the main timer below, with a sound on each step.
				// Example: at 8950 bonusWarnAt becomes 8000.
				if (bonusTimeLeft < bonusWarnAt) {
					bonusWarnAt = ((bonusTimeLeft / 1000)) * 1000;
					playSoundIfEnabled(245);
					effectTimer = effectTicks;
				}
			}
		}

		lastTick = System.currentTimeMillis();
		nearTimeout = false;

		if (gameState == STATE_DYING) {
			timeLeft = 0;

			// The game-over image slides down 2 pixels a tick from half its height above the top.
			// Once it reaches mid-playfield, any held key ends the game through host.
			if (dropY < playBottom / 2) {
				dropY += 2;
			} else {
				if (keyState != 0) {
					stopSounds();
					host.gameOver();
				}
			}
		} else if (timeLeft <= 0 && pausedAt == 0) {
			gameState = STATE_DYING;
			dropY = (gameOverImage.getHeight()) / -2;
			timeLeft = 0;
			playSoundIfEnabled(248);
			effectTimer = effectTicks;
		} else if (timeLeft <= warnAt && pausedAt == 0) {
			// This rounds down to whole seconds, so the branch fires once per second. Example: at
			// 29950 warnAt becomes 29000, and it fires next when timeLeft reaches 29000 or
			// less. It was set to timeLeft + 1 at load, so the first tick always fires.
			warnAt = (timeLeft / 1000) * 1000;
			nearTimeout = true;

			// The sound and effect start only in the last ten seconds.
			if (warnAt <= 10000) {
				playSoundIfEnabled(245);
				effectTimer = effectTicks;
			}
		}

		if (gameState != STATE_DYING) {
			// effectTimer counts ticks since the last effect sound. Example: effectTicks 3 gives
			// 2, 1, then 0 on the third tick, which stops the sound.
			if (effectTimer >= 0) {
				--effectTimer;
			}

			if (effectTimer == 0) {
				stopSounds();
			}

			// while reverseTimer runs, the directions are reversed
			if (reverseTimer != 0) {
				// Only the first matching direction is swapped, and all other bits are dropped
				// from this tick's copy.
				if ((keyState & BIT_LEFT) > 0) {
					keyState = BIT_RIGHT;
				} else if ((keyState & BIT_RIGHT) > 0) {
					keyState = BIT_LEFT;
				} else if ((keyState & BIT_UP) > 0) {
					keyState = BIT_DOWN;
				} else if ((keyState & BIT_DOWN) > 0) {
					keyState = BIT_UP;
				}
			}

			if ((keyState & BIT_LEFT) > 0) {
				queuedDir = DIR_RIGHT;

				// Reversing along the current axis takes effect at once, even between tiles. Other
				// turns wait in queuedDir.
				if (moveDir == DIR_LEFT && pixelX % (tileW) != 0) {
					moveDir = DIR_RIGHT;
					animFrame = (moveDir - 1) * framesPerDirection;
					queuedDir = -1;
				}
			} else if ((keyState & BIT_UP) > 0) {
				queuedDir = DIR_DOWN;

				if (moveDir == DIR_UP && pixelY % (tileH) != 0) {
					moveDir = DIR_DOWN;
					animFrame = (moveDir - 1) * framesPerDirection;
					queuedDir = -1;
				}
			} else if ((keyState & BIT_DOWN) > 0) {
				queuedDir = DIR_UP;

				if (moveDir == DIR_DOWN && pixelY % (tileH) != 0) {
					moveDir = DIR_UP;
					animFrame = (moveDir - 1) * framesPerDirection;
					queuedDir = -1;
				}
			} else if ((keyState & BIT_RIGHT) > 0) {
				queuedDir = DIR_LEFT;

				if (moveDir == DIR_RIGHT && pixelX % (tileW) != 0) {
					moveDir = DIR_LEFT;
					animFrame = (moveDir - 1) * framesPerDirection;
					queuedDir = -1;
				}
			} else if ((keyState & BIT_FIRE) > 0) {
				// Fire queues a stop, applied at the next tile alignment.
				queuedDir = DIR_NONE;
			}

			if (moveDir != DIR_NONE) {
				// Any movement clears warpBusy, so arriving on a pad does not warp again until the
				// player steps off.
				warpBusy = false;

				switch (moveDir) {

				case DIR_UP:
					pixelY += halfTileH;

					break;
				case DIR_DOWN:
					pixelY -= halfTileH;

					break;
				case DIR_RIGHT:
					pixelX -= halfTileW;

					break;
				case DIR_LEFT:
					pixelX += halfTileW;

					break;
				}
			}
		}

		if (gameState != STATE_DYING) {
			if (shieldTimer > 0) {
				--shieldTimer;
			}

			if (reverseTimer > 0) {
				--reverseTimer;
			}

			// turning between tiles snaps to the nearer tile when the way is free
			if (pixelX % (tileW) != 0) {
				if (queuedDir == DIR_DOWN || queuedDir == DIR_UP) {
					use = (queuedDir == DIR_DOWN) ? (-1)
							: (1);

					// Example with tileW 16: moving toward lower x from tileX 3 at pixel 56, the
					// remainder 8 is at least half. The player snaps up to 64 and turns if the
					// cell beside tileX is not a wall.
					if (moveDir == DIR_RIGHT
							&& pixelX % (tileW) >= (tileW) / 2
							&& cells[tileX + ((tileY + use) * (cols))] != 1) {
						pixelX += (tileW) - (pixelX % (tileW));
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					}

					// Moving toward higher x, tileX is the tile just left. A remainder up to half
					// a tile snaps back to it, as in 52 becoming 48.
					if (moveDir == DIR_LEFT
							&& pixelX % (tileW) <= (tileW) / 2
							&& cells[tileX + ((tileY + use) * (cols))] != 1) {
						pixelX -= pixelX % (tileW);
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					}
				}
			} else if (pixelY % (tileH) != 0) {
				if (queuedDir == DIR_RIGHT || queuedDir == DIR_LEFT) {
					use = (queuedDir == DIR_RIGHT) ? (-1)
							: (1);

					if (moveDir == DIR_DOWN
							&& pixelY % (tileH) >= (tileH) / 2
							&& cells[tileX + use + (tileY * (cols))] != 1) {
						pixelY += (tileH) - (pixelY % (tileH));
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					}

					if (moveDir == DIR_UP && pixelY % (tileH) <= (tileH)/ 2
							&& cells[tileX + use + (tileY * (cols))] != 1) {
						pixelY -= pixelY % (tileH);
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					}
				}
			}

			// Tile logic runs only when aligned. A pending request turns the player, or stops it
			// if it was fire.
			if (pixelX % (tileW) == 0 && pixelY % (tileH) == 0) {
				tileX = pixelX / (tileW);
				tileY = pixelY / (tileH);
				use = tileX + (tileY * (cols));

				if (queuedDir != -1) {
					if (queuedDir != DIR_NONE) {
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					} else {
						animFrame = frameRunBase
								+ ((moveDir - 1) * framesPerDirection)
								- ((moveDir - 1) * 2);
						moveDir = DIR_NONE;
						queuedDir = -1;
					}
				}

				// Pickups: coin +5, shield adds shieldDuration for -50, reverse adds
				// reverseDuration for +100, bonus gives 10 s of bonus time for -50. Each clears
				// its cell.
				if (cells[use] == 2) {
					cells[use] = 0;
					--coinsLeft;
					score += 5;
					playSoundIfEnabled(246);
					effectTimer = effectTicks;

					// The last coin raises level and adds 100 × (world + 1). The next tick's
					// STATE_LOAD_LEVEL check loads the new level.
					if (coinsLeft == 0 && gameState == STATE_RUNNING) {
						gameState = STATE_LOAD_LEVEL;
						++level;
						score += 100 * (world + 1);
						playSoundIfEnabled(249);
						effectTimer = effectTicks;
					}
				} else if (cells[use] >= 10 && cells[use] <= 12) {
					if (!warpBusy) {
						warpPlayer(cells[use]);
					}
				} else if (cells[use] == 8) {
					shieldTimer += shieldDuration;
					cells[use] = 0;
					score -= 50;
					playSoundIfEnabled(242);
					effectTimer = effectTicks;
				} else if (cells[use] == 9) {
					reverseTimer += reverseDuration;
					cells[use] = 0;
					score += 100;
					playSoundIfEnabled(244);
					effectTimer = effectTicks;
				} else if (cells[use] == 13) {
					bonusTimeLeft = 10000;
					bonusWarnAt = 9000;
					cells[use] = 0;
					score -= 50;
					playSoundIfEnabled(245);
					effectTimer = effectTicks;
				}

				// A wall in the next cell stops the player on its idle frame. A coin there
				// switches to the frameRunAlt frames. Example: framesPerDirection 4 and moveDir 2
				// give 24 + 4 = 28.
				if (moveDir == DIR_RIGHT) {
					if (cells[use - 1] == 1) {
						animFrame = frameRunBase
								+ ((moveDir - 1) * framesPerDirection)
								- ((moveDir - 1) * 2);
						moveDir = DIR_NONE;
						queuedDir = -1;
					} else if (cells[use - 1] == 2) {
						animFrame = frameRunAlt
								+ ((moveDir - 1) * framesPerDirection);
					}
				} else if (moveDir == DIR_LEFT) {
					if (cells[use + 1] == 1) {
						animFrame = frameRunBase
								+ ((moveDir - 1) * framesPerDirection)
								- ((moveDir - 1) * 2);
						moveDir = DIR_NONE;
						queuedDir = -1;
					} else if (cells[use + 1] == 2) {
						animFrame = frameRunAlt
								+ ((moveDir - 1) * framesPerDirection);
					}
				} else if (moveDir == DIR_DOWN) {
					if (cells[((tileY - 1) * cols) + tileX] == 1) {
						animFrame = frameRunBase
								+ ((moveDir - 1) * framesPerDirection)
								- ((moveDir - 1) * 2);
						moveDir = DIR_NONE;
						queuedDir = -1;
					} else if (cells[((tileY - 1) * cols) + tileX] == 2) {
						animFrame = frameRunAlt
								+ ((moveDir - 1) * framesPerDirection);
					}
				} else if (moveDir == DIR_UP) {
					if (cells[((tileY + 1) * cols) + tileX] == 1) {
						animFrame = frameRunBase
								+ ((moveDir - 1) * framesPerDirection)
								- ((moveDir - 1) * 2);
						moveDir = DIR_NONE;
						queuedDir = -1;
					} else if (cells[((tileY + 1) * cols) + tileX] == 2) {
						animFrame = frameRunAlt
								+ ((moveDir - 1) * framesPerDirection);
					}
				}
			}

			// The sprite shows the frame chosen this tick; the counter then advances for the next
			// one.
			player.setPosition(pixelX, pixelY);
			player.setFrame(animFrame);
			++animFrame;

			// Walking frames cycle within their direction's block of framesPerDirection frames.
			// Idle frames from frameRunBase cycle in pairs. Example with framesPerDirection 4:
			// walking uses frames 0–15, the idle pairs are 16/17, 18/19, 20/21 and 22/23, and
			// frameRunAlt is 24.
			if (animFrame < frameRunBase) {
				if (animFrame % framesPerDirection == 0) {
					animFrame -= framesPerDirection;
				}
			} else if (animFrame <= frameRunAlt) {
				if (animFrame % 2 == 0) {
					animFrame -= 2;
				}
			}

			// Centres the player, then clamps so no area outside the map shows. Example: view 128,
			// tile 16, 320-pixel map, pixelX 200 gives 64 - 8 - 200 = -144, inside the range -192
			// to 0.
			if (scrollX) {
				offsetX = (viewWidth / 2) - (tileW / 2) - pixelX;

				if (offsetX > 0) {
					offsetX = 0;
				} else if (offsetX < (viewWidth - (mapPixelW))) {
					offsetX = viewWidth - (mapPixelW);
				}
			}

			if (scrollY) {
				offsetY = (playBottom / 2) - (tileH / 2) - pixelY;

				if (offsetY > 0) {
					offsetY = 0;
				} else if (offsetY < (playBottom - (mapPixelH))) {
					offsetY = playBottom - (mapPixelH);
				}
			}
		}

		// Ghosts update in every state; the item animations below also run while dying.
		updateEnemies();
		++shieldItemFrame;

		if (shieldItemFrame >= shieldItemFrameCount) {
			shieldItemFrame = 0;
		}

		shieldItem.setFrame(shieldItemFrame);
		++reverseItemFrame;

		if (reverseItemFrame >= reverseItemFrameCount) {
			reverseItemFrame = 0;
		}

		reverseItem.setFrame(reverseItemFrame);
		++bonusItemFrame;

		if (bonusItemFrame >= bonusItemFrameCount) {
			bonusItemFrame = 0;
		}

		bonusItem.setFrame(bonusItemFrame);
		++teleporterFrame;

		// The counter runs twice as fast as the shown frame, so each teleporter frame stays two
		// ticks.
		if ((teleporterFrame / 2) >= teleporterFrameCount) {
			teleporterFrame = 0;
		}

		teleporterSprites[0].setFrame(teleporterFrame / 2);
		teleporterSprites[1].setFrame(teleporterFrame / 2);
		teleporterSprites[2].setFrame(teleporterFrame / 2);
		// frameMs and the render timings are measured but not read by this class.
		frameMs = (System.currentTimeMillis() - frameStart);
	}

	long renderStart;
	long mapMs;
	long itemsMs;
	long enemiesMs;
	long playerMs;
	long hudMs;
	long frameMs;

	/**
	 * Off the game screen only the loading view is drawn. During level load or start a "Level n"
	 * card is drawn. Otherwise it draws map, items, teleporters, ghosts, player, overlay and HUD,
	 * in that order.
	 */
	public void renderGame(Graphics g) {
		try {
			if (resources.currentScreen != GameData.SCREEN_GAME) {
				drawLoading(g);

				return;
			}

			if (gameState == STATE_LEVEL_START || gameState == STATE_LOAD_LEVEL) {
				g.setColor(13421772);
				g.fillRect(0, 0, viewWidth, viewHeight);
				g.setColor(0);
				g.drawString("Level " + level, viewWidth / 2, viewHeight / 2,
						(Graphics.HCENTER | Graphics.BOTTOM));

				return;
			}

			renderStart = System.currentTimeMillis();
			g.setColor(0);
			baseMap.draw(g, offsetX, offsetY);
			mapMs = System.currentTimeMillis() - renderStart;
			renderStart = System.currentTimeMillis();

			int startCol;
			int endCol;

			// Only tiles in view are scanned when scrolling. Example: offsetX -144 with 16-pixel
			// tiles gives startCol 9; with no remainder, endCol is 9 + visibleCols, capped at
			// cols.
			if (!scrollX) {
				startCol = 0;
				endCol = cols;
			} else {
				startCol = ((-offsetX) / (tileW));

				if ((-offsetX) % (tileW) == 0) {
					endCol = startCol + (visibleCols);
				} else {
					endCol = startCol + (visibleCols + 1);
				}

				if (endCol > cols) {
					endCol = cols;
				}
			}

			int startRow;
			int endRow;

			if (!scrollY) {
				startRow = 0;
				endRow = rows;
			} else {
				startRow = ((-offsetY) / (tileH));

				if ((-offsetY) % (tileH) == 0) {
					endRow = startRow + (visibleRows);
				} else {
					endRow = startRow + (visibleRows + 1);
				}

				if (endRow > rows) {
					endRow = rows;
				}
			}

			int rIdx = 0;
			int cIdx = 0;
			int i;
			int y;
			int x;
			for (i = startRow; i < endRow; ++i) {
				// rIdx walks the cells of row i from startCol, so it advances together with cIdx.
				rIdx = (i * cols) + startCol;
				y = (rIdx / (cols) * (tileH)) + offsetY;

				for (cIdx = startCol; cIdx < endCol; ++cIdx) {
					if (cells[rIdx] != 0) {
						if (cells[rIdx] == 2) {
							coin.draw(g, (cIdx * (tileW))
									+ offsetX, y);
						} else if (cells[rIdx] == 8) {
							shieldItem.draw(g, (cIdx * (tileW))
									+ offsetX, y);
						} else if (cells[rIdx] == 9) {
							reverseItem.draw(g, (cIdx * (tileW))
									+ offsetX, y);
						} else if (cells[rIdx] == 13) {
							bonusItem.draw(g, (cIdx * (tileW))
									+ offsetX, y);
						}
					}

					++rIdx;
				}
			}

			// Pads draw from the teleporter lists, not from cells, so a lone pad removed at load
			// is not drawn.
			for (i = 0; i < 3; ++i) {
				for (int j = 0; j < teleporters[i].size(); j += 2) {
					x = ((Integer) teleporters[i].elementAt(j))
							.intValue();
					y = ((Integer) teleporters[i]
							.elementAt(j + 1)).intValue();
					teleporterSprites[i].draw(g, (x * (tileW)) + offsetX,
							(y * (tileH)) + offsetY);
				}
			}

			itemsMs = System.currentTimeMillis() - renderStart;
			renderStart = System.currentTimeMillis();

			for (i = 0; i < 4; ++i) {
				for (int j = 0; j < enemies[i].size(); ++j) {
					((Ghost) enemies[i].elementAt(j)).draw(g);
				}
			}

			enemiesMs = System.currentTimeMillis() - renderStart;
			renderStart = System.currentTimeMillis();

			// While dying the player is hidden and the game-over image is drawn with its vertical
			// centre at dropY.
			if (gameState == STATE_DYING) {
				overlayMap.draw(g, offsetX, offsetY);
				g.drawImage(gameOverImage, 0, dropY, Graphics.VCENTER
						| Graphics.LEFT);
			} else {
				// blink while the shield is active
				if (shieldTimer % 2 == 0) {
					player.draw(g, offsetX, offsetY);
				}

				overlayMap.draw(g, offsetX, offsetY);
			}

			// The full-screen clip is restored before the HUD is drawn.
			g.setClip(0, 0, viewWidth, viewHeight);
			playerMs = System.currentTimeMillis() - renderStart;
			renderStart = System.currentTimeMillis();
			g.drawImage(hudImage, 0, viewHeight, Graphics.BOTTOM
					| Graphics.LEFT);

			// The clock shows minutes and seconds with two digits each. Example: 754 s gives 1, 2,
			// 3 and 4, shown as 12:34.
			int time = (int) timeLeft / 1000;

			digitFont.setFrame(time / 600);
			digitFont.draw(g, minutesX, timerY);
			digitFont.setFrame((time % 600) / 60);
			digitFont.draw(g, minutesX + digitWidth + 1, timerY);
			digitFont.setFrame((time % 60) / 10);
			digitFont.draw(g, secondsX, timerY);
			digitFont.setFrame(time % 10);
			digitFont.draw(g, secondsX + (digitWidth + 1), timerY);

			int c = scoreX;

			// A negative score is reset to 0 here, so the five digits are never negative.
			if (score < 0) {
				score = 0;
			}

			// Five digits, from ten-thousands down. Example: 1234 shows as 0, 1, 2, 3, 4.
			digitFont.setFrame(score / 10000);
			digitFont.draw(g, c, scoreY);
			c = c + (digitWidth + 1);
			digitFont.setFrame((score % 10000) / 1000);
			digitFont.draw(g, c, scoreY);
			c = c + (digitWidth + 1);
			digitFont.setFrame((score % 1000) / 100);
			digitFont.draw(g, c, scoreY);
			c = c + (digitWidth + 1);
			digitFont.setFrame((score % 100) / 10);
			digitFont.draw(g, c, scoreY);
			c = c + (digitWidth + 1);
			digitFont.setFrame(score % 10);
			digitFont.draw(g, c, scoreY);

			hudMs = System.currentTimeMillis() - renderStart;
			renderStart = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
