/*
 * Runs a full-screen game canvas with five modes: a timed splash, a sliding title menu, a
 * scrolling score table, a wrapped help text, and a tile maze in which a player moves cell by cell
 * among ghosts, portals and pickups. One Runnable serves every thread. run() picks the loop by
 * matching the current thread against the five thread fields, and each loop ends once its field is
 * cleared or replaced. Key events fold into the keyState bitmask: processKeys handles it for the
 * menu, score and help screens, and updateGame polls it once per game frame. paint always draws
 * through backBuffer into paintGame, which either draws the maze or hands off to paintSplash to
 * copy the offscreen image that the menu, score and help loops draw into. initLayout must run
 * before startGame, because loadLevel and updateGame use the vectors, sprites and sizes it sets
 * up.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MazeCanvas extends FullCanvas implements Runnable {
	/**
	 * Set by newLayer to the vector it last added to layers; addToLayer and paintLayer reach
	 * layers by index instead.
	 */
	Vector currentLayer;
	/**
	 * Off-screen image the size of the canvas, made by setResources. paint renders each frame into
	 * it and then copies it to the screen in one draw.
	 */
	public Image backBuffer = null;
	Graphics backGraphics = null;
	public GameData resources;
	Vector layers = new Vector();
	/**
	 * players, soundIds and soundTypes are parallel: entry i of each belongs to the same sound id,
	 * so they must always grow together. A players entry stays null when no resource or player
	 * could be made.
	 */
	Vector players = new Vector();
	Vector soundIds = new Vector();
	Vector soundTypes = new Vector();
	private int frameLimit = 100;
	public Thread gameThread = null;
	/**
	 * Target milliseconds per game frame, set by setFrameRate. While it is 0 the game loop sleeps
	 * only its 5 ms minimum.
	 */
	int frameMillis = 0;
	/**
	 * When true, game-action arrows and fire set the BIT_ALT_* bits instead of the keypad bits.
	 * updateGame tests only the non-ALT bits, while processKeys also accepts the ALT left, right
	 * and fire bits.
	 */
	public boolean alternateKeys = false;
	/**
	 * Filled by loadSettings from GameData entry 5. runTitleLoop indexes it with angles from 0 to
	 * 255 and scales each entry by ringRadius / 127.
	 */
	public byte[] sinTable;
	/**
	 * One bit per key. Keypad 2, 4, 5, 6 and 8 set the same bits as the up, left, fire, right and
	 * down game actions, so either key set moves the player.
	 */
	public static final int BIT_NUM0 = 0x00000001;
	public static final int BIT_NUM1 = 0x00000002;
	public static final int BIT_UP = 0x00000004;
	public static final int BIT_NUM3 = 0x00000008;
	public static final int BIT_LEFT = 0x00000010;
	public static final int BIT_FIRE = 0x00000020;
	public static final int BIT_RIGHT = 0x00000040;
	public static final int BIT_NUM7 = 0x00000080;
	public static final int BIT_DOWN = 0x00000100;
	public static final int BIT_NUM9 = 0x00000200;
	public static final int BIT_STAR = 0x00000400;
	public static final int BIT_POUND = 0x00000800;
	public static final int BIT_4096 = 0x00001000;
	public static final int BIT_8192 = 0x00002000;
	public static final int BIT_SOFT1 = 0x00004000;
	public static final int BIT_SOFT2 = 0x00008000;
	public static final int BIT_65536 = 0x00010000;
	public static final int BIT_131072 = 0x00020000;
	public static final int BIT_262144 = 0x00040000;
	public static final int BIT_524288 = 0x00080000;
	public static final int BIT_1048576 = 0x00100000;
	public static final int BIT_2097152 = 0x00200000;
	public static final int BIT_ALT_LEFT = 0x00400000;
	public static final int BIT_ALT_RIGHT = 0x00800000;
	public static final int BIT_ALT_UP = 0x01000000;
	public static final int BIT_ALT_DOWN = 0x02000000;
	public static final int BIT_ALT_FIRE = 0x04000000;
	public static final int BIT_2_ALT = 0x00000002;
	/**
	 * Raw key codes of the two soft keys, read by loadSettings. keyPressed compares unmatched
	 * codes against them before asking for a game action.
	 */
	public int[] softKeyCodes = new int[2];
	/**
	 * Bits of the keys currently held, built by keyPressed and cleared by keyReleased; updateGame
	 * reads it through getKeyState each frame.
	 */
	protected long keyState;
	public static final int VALUE_7 = 0x7;
	public static final int VALUE_20 = 0x14;
	public static final int VALUE_10 = 0xA;
	/**
	 * Each thread field names the loop that run() enters for that thread. Setting a field to null,
	 * as stopThreads does, makes its loop exit at its next check.
	 */
	Thread titleThread = null;
	Thread scoreThread = null;
	Thread splashThread = null;
	Thread helpThread = null;
	/**
	 * Percent from 0 to 100, set by setLoadProgress; paintSplash draws a bar covering this share
	 * of the screen width.
	 */
	int loadProgress = 0;
	/**
	 * Index into both commands and items of the selected menu entry; processKeys wraps it between
	 * 0 and itemCount - 1.
	 */
	int menuIndex = 0;
	/**
	 * 0 for still, 1 to scroll the help text up, 6 to scroll it down. runHelpLoop moves 8 pixels
	 * per pass while it is nonzero, and stopScrolling resets it.
	 */
	int scrollDirection = 0;
	Image titleImage = null;
	Image spareImage = null;
	/**
	 * First holds the splash picture, which runSplash clears. startTitleThread then reuses the
	 * field for a canvas-sized offscreen image that the menu, score and help loops draw into
	 * through offGraphics.
	 */
	Image splashImage = null;
	Graphics offGraphics = null;
	Command[] commands;
	Command selectedCommand;
	long animTick = 0;
	/**
	 * Time the current menu slide began; runTitleLoop derives the slide step from the time elapsed
	 * since then.
	 */
	long keyPressTime = -1;
	/**
	 * 0 when no slide runs. 5 when a left or up press slides the items one spacing to the right, 2
	 * when a right or down press slides them to the left. processKeys ignores keys until
	 * runTitleLoop resets it to 0.
	 */
	int slideState = 0;
	int itemCount;
	/**
	 * False until the first key press on the menu screen; until then runTitleLoop draws only the
	 * title image.
	 */
	boolean started = false;
	boolean needsInit = true;
	Font boldFont;
	Vector items;
	/**
	 * X position of each item when the current slide started. Every slide step is an offset from
	 * these values, so positions do not drift.
	 */
	int[] startXs;
	/**
	 * Leftmost and rightmost item slots, set by initMenu; an item pushed past either one by a
	 * slide wraps to the other.
	 */
	int minX;
	int maxX;
	/**
	 * Twice the width of the last menu image loaded, and the distance one slide moves each item.
	 */
	int spacing;
	/**
	 * Position in items of the first of the three option toggles; setCommands sets frames on it
	 * and on the next two.
	 */
	int toggleBaseIndex;
	int layerIndex;
	int textColor = 0;
	int bgColor = 0;
	/**
	 * Computed while the object is built, from the canvas size at that moment; the help view keeps
	 * these values after that.
	 */
	int textWidth = getWidth() - 6;
	int listHeight = getHeight() - 26;
	int lineWidth;
	int lineHeight;
	int textY = 2;
	int textPos;
	int lineLen;
	int charIndex;
	int spaceIndex;
	/**
	 * Largest scrollOffset in pixels, set by buildHelpText.
	 */
	int maxScroll = 0;
	Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
	Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	String helpText;
	String remainingText;
	String lineText;
	String titleText;
	Vector helpLines;
	/**
	 * Pixels the help text is scrolled, kept between 0 and maxScroll by runHelpLoop.
	 */
	int scrollOffset = 0;
	static final int STATE_2 = 2;
	static final int STATE_1 = 1;
	static final int STATE_3 = 3;
	static final int STATE_4 = 4;
	static final int STATE_0 = 0;
	static final int STATE_6 = 6;
	static final int STATE_3B = 3;
	static final int STATE_4B = 4;
	int levelNumber;
	/**
	 * Number of code 2 cells not yet reached. When it drops to 0 during phase 1, the level is
	 * complete.
	 */
	int dotsLeft;
	GameData owner;
	int turnChance;
	int screenWidth;
	int screenHeight;
	int bottomBarHeight;
	int playAreaHeight;
	/**
	 * Pixel offset at which the map is drawn. loadLevel centres an axis where the map fits in the
	 * play area; otherwise updateGame follows the player and clamps the offset to the map edges.
	 */
	int mapOffsetX;
	int mapOffsetY;
	/**
	 * Player position in map pixels. It lies on a cell boundary only when both values are
	 * multiples of cellWidth and cellHeight.
	 */
	int playerPixelX;
	int playerPixelY;
	/**
	 * Player cell, refreshed by updateGame only when the player is aligned with a cell. Between
	 * cells it still names the cell last aligned with.
	 */
	int playerCellX;
	int playerCellY;
	/**
	 * Cell of the code 3 start position found by loadLevel; resetPlayer sends the player back
	 * here.
	 */
	int cellColumn;
	int cellRow;
	int cellWidth;
	int cellHeight;
	int mapOffsetXArrayStart;
	int levelWidth;
	int levelHeight;
	int mapPixelWidth;
	int mapPixelHeight;
	/**
	 * A quarter of a cell, the distance moved per frame. A move between neighbouring cells
	 * therefore takes four frames when the cell size is a multiple of 4.
	 */
	int stepX;
	int stepY;
	/**
	 * moveDir is 0 for standing, 1 down, 2 up, 3 left and 4 right. queuedDir holds a wanted
	 * direction applied at the next cell boundary, 0 for a stop request, and -1 for none.
	 */
	int moveDir;
	int queuedDir;
	/**
	 * 1 while playing, 2 while a level waits for a key to start, 3 during the game-over sequence.
	 * 4 after the last code 2 cell is reached, until the next updateGame loads the following
	 * level.
	 */
	int phase;
	/**
	 * Y of the game-over image during phase 3. It moves down 2 pixels per frame, from half the
	 * image height above the top to half the play area height.
	 */
	int deathOffsetY;
	int framesPerDirection;
	int animFrame;
	int portalFrames;
	int portalFrame;
	int powerFrames;
	int powerFrame;
	int boostFrames;
	int boostFrame;
	int bonusFrames;
	int bonusFrame;
	/**
	 * frameBase is the first stop frame. bodyFrame is the first of the frames shown when the next
	 * cell holds code 2; see initLayout.
	 */
	int frameBase;
	int bodyFrame;
	/**
	 * Frames of protection left. While it is nonzero, ghost contact costs nothing and the player
	 * blinks. It counts down by one per game frame.
	 */
	int powerTimer;
	int powerDuration;
	/**
	 * Frames left during which updateGame swaps left with right and up with down.
	 */
	int boostTimer;
	int boostDuration;
	/**
	 * Zero-based stage of the current level, (levelNumber - 1) / levelsPerStage. Later stages cut
	 * the time limit and change how ghost codes are read.
	 */
	int stage;
	int levelsPerStage;
	int digitWidth;
	int digitHeight;
	int levelDigitWidth;
	int levelDigitHeight;
	int minutesX;
	int secondsX;
	int timerY;
	int scoreX;
	int scoreY;
	int levelTextX;
	int levelTextY;
	int score;
	/**
	 * soundDuration is how many frames an effect may play before updateGame stops it; it stays 0
	 * unless cutsSounds. soundCountdown is set to it after each effect. With 5 it reaches 0 on the
	 * fifth following frame and stopAllSounds runs. With 0 it goes straight to -1 and the sound is
	 * never cut.
	 */
	int soundDuration;
	int soundCountdown;
	int mapColumns;
	int mapRows;
	boolean mapWiderThanScreen;
	boolean mapTallerThanScreen;
	boolean onPortal;
	boolean cutsSounds;
	/**
	 * Milliseconds left on the level clock. loadLevel adds each level's allowance to it, so time
	 * not used carries over.
	 */
	long timeLeft;
	/**
	 * Time of the previous updateGame; -1 after a level loads, so the first frame charges nothing.
	 */
	long lastTickTime;
	/**
	 * Time the game paused in phase 1, or 0; resumeGame credits the pause back and clears it.
	 */
	long pausedAt;
	/**
	 * Next clock value at which a warning effect plays. Each crossing lowers it to the whole
	 * second below timeLeft: at 9,870 ms it becomes 9,000. The effect therefore repeats about once
	 * a second over the last ten seconds.
	 */
	long warningTime;
	/**
	 * Milliseconds left on the bonus clock started by a code 13 cell; while it is nonzero,
	 * timeLeft is frozen. bonusWarnTime drives the same per-second warnings for it.
	 */
	long bonusTime;
	long bonusWarnTime;
	long unusedTime;
	/**
	 * One code per cell, row-major with levelWidth cells per row; updateGame sets collected cells
	 * to 0.
	 */
	byte[] levelMap;
	/**
	 * For each portal type, a flat list of Integer column and row pairs, so pair k sits at indexes
	 * 2k and 2k + 1.
	 */
	Vector[] portals;
	/**
	 * Ghosts grouped into four lists by the kind slot that loadLevel chose.
	 */
	Vector[] enemies;
	TileMap wallLayer;
	TileMap floorLayer;
	Image[] wallImages;
	Image[] floorImages;
	Image gameOverImage;
	Image winImage;
	Image statusBarImage;
	Sprite playerSprite;
	Sprite dotSprite;
	Sprite powerSprite;
	Sprite boostSprite;
	Sprite[] portalSprites;
	Sprite[] ghostSprites;
	Sprite scoreDigits;
	Sprite levelDigits;
	Sprite bonusSprite;

	/**
	 * Also builds backBuffer at the current canvas size, so it must run before the first paint.
	 */
	public void setResources(GameData gs) {
		resources = gs;
		backBuffer = Image.createImage(getWidth(), getHeight());
		backGraphics = backBuffer.getGraphics();
	}

	/**
	 * Makes the new vector the current layer and returns its index for addToLayer and paintLayer.
	 */
	public int newLayer() {
		currentLayer = new Vector();
		layers.addElement(currentLayer);
		return layers.size() - 1;
	}

	/**
	 * The clip is reset first because paintGame and paintSplash narrow or move it during a frame.
	 */
	public void paint(Graphics g) {
		backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		paintGame(backGraphics);
		g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public void playOnce(int id) {
		playSound(id, false);
	}

	/**
	 * Does nothing when sound is off. Otherwise every player is stopped first, so only one sound
	 * plays at a time. A known id restarts its cached player, which keeps the loop count it was
	 * made with; the loop flag only matters on the first call for an id.
	 */
	public void playSound(int id, boolean loop) {
		if (!resources.soundOn)
			return;
		stopAllSounds();
		InputStream stream = null;
		int type = 0;
		// A new Integer key is built for each lookup; Vector.indexOf compares with equals, so it
		// matches the stored value.
		if (soundIds.indexOf(new Integer(id)) > -1) {
			type = ((Integer)soundTypes.elementAt(soundIds.indexOf(new Integer(id))))
					.intValue();
			try {
				// A null entry means no player was made for this id, so the call plays nothing.
				Player p = (Player)players.elementAt(soundIds.indexOf(new Integer(id)));
				if (p != null)
					p.start();
			}
			catch (Exception e) {

			}
		}
		else {
			// sound resources are named "/_" followed by the id in upper-case hex
			stream = getClass().getResourceAsStream(
					"/_" + Integer.toHexString(id).toUpperCase() + ".mid");
			// The MIDI resource is tried first, and the WAV one only if no MIDI resource exists;
			// type stays 0 when neither does.
			if (stream != null) {
				type = 3;
			}
			else {
				stream = getClass().getResourceAsStream(
						"/_" + Integer.toHexString(id).toUpperCase() + ".wav");
				if (stream != null) {
					type = 4;
				}
			}
			// The id is recorded, with an empty player slot, even when neither resource exists or
			// no player is made, so later calls do not search again and the lists share indexes.
			soundIds.addElement(new Integer(id));
			soundTypes.addElement(new Integer(type));
			players.addElement(null);
			if (type == 3) {
				try {
					Player p = Manager.createPlayer(stream, "audio/midi");
					players.setElementAt(p, players.size() - 1);
					// A loop count of -1 repeats the sound until it is stopped.
					p.setLoopCount(loop ? -1 : 1);
					// If realize, prefetch or start throws, the player stays stored but silent. If
					// createPlayer throws, the slot stays null.
					p.realize();
					p.prefetch();
					p.start();
				}
				catch (Exception e) {
				}
			}
			else if (type == 4) {
				try {
					Player p = Manager.createPlayer(stream, "audio/x-wav");
					players.setElementAt(p, players.size() - 1);
					p.setLoopCount(loop ? -1 : 1);
					p.realize();
					p.prefetch();
					p.start();
				}
				catch (Exception e) {
				}
			}
		}
	}

	public void stopAllSounds() {
		try {
			// An exception from any stop ends the whole pass, so the players after it keep
			// playing.
			for (int i = 0; i < players.size(); i++) {
				Player p = (Player)players.elementAt(i);
				if (p != null)
					p.stop();
			}
		}
		catch (Exception e) {
		}
	}

	public void addToLayer(int layerId, Object item) {
		((Vector)layers.elementAt(layerId)).addElement(item);
	}

	/**
	 * Items are painted from last added to first, so the first item added ends up on top. Objects
	 * other than Sprite and TileMap are ignored.
	 */
	public void paintLayer(int layerIndex, Graphics g, int dx, int dy) {
		Vector layer = (Vector)layers.elementAt(layerIndex);
		for (int i = layer.size() - 1; i >= 0; i--) {
			Object item = layer.elementAt(i);
			if (item instanceof Sprite) {
				((Sprite)item).draw(g, dx, dy);
			}
			else if (item instanceof TileMap) {
				((TileMap)item).draw(g, dx, dy);
			}
		}
	}

	public void onVisibilityChanged(boolean visible) {

	}

	public void loadSettings(GameData gs) {
		setResources(gs);
		sinTable = GameData.readEntry(5);
		// soft key codes are stored as unsigned 16-bit values
		for (int i = 0; i < 2; i++) {
			softKeyCodes[i] = gs.lookupValue(5000 + i);
			if (softKeyCodes[i] > Short.MAX_VALUE) {
				// A stored 65530 becomes 65530 - 65536 = -6.
				softKeyCodes[i] -= 65536;
			}
		}
	}

	/**
	 * Integer division: 8 frames per second gives 125 ms. A rate of 0 throws ArithmeticException.
	 */
	public void setFrameRate(int fps) {
		frameMillis = 1000 / fps;
	}

	/**
	 * Each pass updates the game, repaints and waits for the repaint to finish, then sleeps for
	 * what remains of frameMillis, never less than 5 ms. With a 125 ms frame, a pass that took 40
	 * ms sleeps 85 ms, and one that took 140 ms sleeps 5 ms.
	 */
	public void runGameLoop() {
		long lastFrame = System.currentTimeMillis();
		long frameDelta;
		long thresholdMillis = 5L;
		// The loop ends once gameThread is cleared or set to another thread, as stopThreads and
		// startGameLoop do.
		while (Thread.currentThread() == gameThread && gameThread != null) {
			long now = System.currentTimeMillis();
			frameDelta = (int)(now - lastFrame);
			lastFrame = now;
			updateGame(frameDelta);
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(
					Math.max(thresholdMillis, 
						(frameMillis - (System.currentTimeMillis() - now))));
			}
			catch (Exception e) {

			}
		}
	}

	public long getKeyState() {
		return keyState;
	}

	/**
	 * Keypad digits, star and pound map straight to bits. Any other code is compared with the two
	 * soft keys and then converted to a game action. getGameAction may throw for a code it does
	 * not know; action then stays 0 and no bit is set.
	 */
	public void keyPressed(int keyCode) {
		int action = 0;
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			keyState |= BIT_NUM0;
			break;
		case Canvas.KEY_NUM1:
			keyState |= BIT_NUM1;
			break;
		case Canvas.KEY_NUM2:
			keyState |= BIT_UP;
			break;
		case Canvas.KEY_NUM3:
			keyState |= BIT_NUM3;
			break;
		case Canvas.KEY_NUM4:
			keyState |= BIT_LEFT;
			break;
		case Canvas.KEY_NUM5:
			keyState |= BIT_FIRE;
			break;
		case Canvas.KEY_NUM6:
			keyState |= BIT_RIGHT;
			break;
		case Canvas.KEY_NUM7:
			keyState |= BIT_NUM7;
			break;
		case Canvas.KEY_NUM8:
			keyState |= BIT_DOWN;
			break;
		case Canvas.KEY_NUM9:
			keyState |= BIT_NUM9;
			break;
		case Canvas.KEY_POUND:
			keyState |= BIT_POUND;
			break;
		case Canvas.KEY_STAR:
			keyState |= BIT_STAR;
			break;
		default:
			if (keyCode == softKeyCodes[0]) {
				keyState |= BIT_SOFT1;
				break;
			}
			else if (keyCode == softKeyCodes[1]) {
				keyState |= BIT_SOFT2;
				break;
			}
			else {
				try {
					action = getGameAction(keyCode);
				}
				catch (Exception e) {

				}
				if (action == Canvas.LEFT) {
					if (alternateKeys)
						keyState |= BIT_ALT_LEFT;
					else
						keyState |= BIT_LEFT;
				}
				else if (action == Canvas.RIGHT) {
					if (alternateKeys)
						keyState |= BIT_ALT_RIGHT;
					else
						keyState |= BIT_RIGHT;
				}
				else if (action == Canvas.UP) {
					if (alternateKeys)
						keyState |= BIT_ALT_UP;
					else
						keyState |= BIT_UP;
				}
				else if (action == Canvas.DOWN) {
					if (alternateKeys)
						keyState |= BIT_ALT_DOWN;
					else
						keyState |= BIT_DOWN;
				}
				else if (action == Canvas.FIRE) {
					if (alternateKeys)
						keyState |= BIT_ALT_FIRE;
					else
						keyState |= BIT_FIRE;
				}
			}
			break;
		}
		// processKeys runs through dispatchKeys only when some bit is set, so unknown keys are
		// ignored.
		if (keyState != 0)
			dispatchKeys(keyState);
	}

	/**
	 * The whole mask is zeroed first, so releasing any key clears every held bit. Other methods
	 * call keyReleased(0) to drop all held keys after a screen change.
	 */
	public final void keyReleased(int keyCode) {
		keyState = 0;
		int action = 0;
		try {
			action = getGameAction(keyCode);
		}
		catch (Exception e) {

		}
		if (action == Canvas.LEFT) {
			if (alternateKeys)
				keyState &= ~BIT_ALT_LEFT;
			else
				keyState &= ~BIT_LEFT;
		}
		else if (action == Canvas.RIGHT) {
			if (alternateKeys)
				keyState &= ~BIT_ALT_RIGHT;
			else
				keyState &= ~BIT_RIGHT;
		}
		else if (action == Canvas.UP) {
			if (alternateKeys)
				keyState &= ~BIT_ALT_UP;
			else
				keyState &= ~BIT_UP;
		}
		else if (action == Canvas.DOWN) {
			if (alternateKeys)
				keyState &= ~BIT_ALT_DOWN;
			else
				keyState &= ~BIT_DOWN;
		}
		else if (action == Canvas.FIRE) {
			if (alternateKeys)
				keyState &= ~BIT_ALT_FIRE;
			else
				keyState &= ~BIT_FIRE;
		}

		switch (keyCode) {
		case Canvas.KEY_NUM0:
			keyState &= ~BIT_NUM0;
			break;
		case Canvas.KEY_NUM1:
			keyState &= ~BIT_NUM1;
			break;
		case Canvas.KEY_NUM2:
			keyState &= ~BIT_UP;
			break;
		case Canvas.KEY_NUM3:
			keyState &= ~BIT_NUM3;
			break;
		case Canvas.KEY_NUM4:
			keyState &= ~BIT_LEFT;
			break;
		case Canvas.KEY_NUM5:
			keyState &= ~BIT_FIRE;
			break;
		case Canvas.KEY_NUM6:
			keyState &= ~BIT_RIGHT;
			break;
		case Canvas.KEY_NUM7:
			keyState &= ~BIT_NUM7;
			break;
		case Canvas.KEY_NUM8:
			keyState &= ~BIT_DOWN;
			break;
		case Canvas.KEY_NUM9:
			keyState &= ~BIT_NUM9;
			break;
		case Canvas.KEY_POUND:
			keyState &= ~BIT_POUND;
			break;
		case Canvas.KEY_STAR:
			keyState &= ~BIT_STAR;
			break;
		}
		if (keyCode == softKeyCodes[0]) {
			keyState &= ~BIT_SOFT1;
		}
		else if (keyCode == softKeyCodes[1]) {
			keyState &= ~BIT_SOFT2;
		}
		// onKeyState receives the mask as it stands after the release.
		onKeyState(keyState);
	}

	/**
	 * Builds the title carousel: one sprite per shown menu slot, laid out side by side with item 0
	 * at the horizontal centre, plus the two menu colours. Must run before runTitleLoop or
	 * setCommands, both of which read items.
	 */
	public void initMenu(GameData gs) {
		int menuX = 0;
		loadSettings(gs);
		layerIndex = newLayer();
		items = new Vector();
		int itemIndex = 0;
		int totalItems = 0;
		Image sprImage = null;
		// Slots 0 to 6 use images 6 to 12. Slot 1 is skipped when canSave is false, and slots 3, 4
		// and 5 are skipped together when there is no settings menu.
		while (itemIndex < 7) {
			if (itemIndex == 1 && !gs.canSave) {
				itemIndex++;
			}
			else {
				if (itemIndex == 3) {
					// the three option toggles are shown or skipped together
					if (!gs.hasSettingsMenu) {
						itemIndex += 3;
						continue;
					}
					toggleBaseIndex = totalItems;
				}
				// Both size arguments are the image's smaller side: 32 for a 96 by 32 image.
				Image spriteImg = gs.loadImage(6 + itemIndex);
				Sprite spr = new Sprite(spriteImg, Math.min(spriteImg.getWidth(),
						spriteImg.getHeight()), Math.min(spriteImg.getWidth(), spriteImg
						.getHeight()));
				items.addElement(spr);
				// Recomputed for each item, so menuX and spacing end up taken from the last image
				// loaded.
				menuX = (getWidth() - spriteImg.getWidth()) / 2;
				spacing = spriteImg.getWidth() * 2;
				addToLayer(layerIndex, spr);
				totalItems++;
				itemIndex++;
			}
		}
		itemCount = totalItems;
		// minX and maxX bound the ring of slots around menuX. With 5 items, menuX 40 and spacing
		// 32: minX = 40 - 2 * 32 = -24 and maxX = 40 + (5 - 1 - 2) * 32 = 104.
		minX = (menuX - ((totalItems / 2) * spacing));
		maxX = menuX + ((totalItems - 1 - totalItems / 2) * spacing);
		// Items are laid out from the centre rightwards and wrap to minX. With the numbers above
		// they sit at 40, 72, 104, -24 and 8: item 0 in the centre and the last items to its left.
		int xPos = menuX;
		for (int k = 0; k < itemCount; k++) {
			Sprite sprItem = (Sprite)items.elementAt(k);
			sprItem.setPosition(xPos, gs.lookupValue(5002));
			xPos += spacing;
			if (xPos > maxX) {
				xPos = minX;
			}
		}
		// Colours are packed as 0xRRGGBB from three lookups each; a component above 255 would
		// spill into the next channel.
		textColor = (gs.lookupValue(5003) << 16) + (gs.lookupValue(5004) << 8)
				+ gs.lookupValue(5005);
		bgColor = (gs.lookupValue(5006) << 16) + (gs.lookupValue(5007) << 8)
				+ gs.lookupValue(5008);
	}

	/**
	 * commands needs at least itemCount entries, in the same order as items, because menuIndex
	 * indexes both. The three toggle items show frame 1 for on and 0 for off.
	 */
	public void setCommands(Command[] cmds) {
		commands = cmds;
		if (resources.hasSettingsMenu) {
			((Sprite)items.elementAt(toggleBaseIndex)).setFrame(
				resources.soundOn ? 1 : 0);
			((Sprite)items.elementAt(toggleBaseIndex + 1)).setFrame(
				resources.musicOn ? 1 : 0);
			((Sprite)items.elementAt(toggleBaseIndex + 2)).setFrame(
				resources.vibrationOn ? 1 : 0);
		}
		selectedCommand = commands[menuIndex];
	}

	public void startGameLoop() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Only clears the fields. The running loops exit at their next check, and nothing waits for
	 * them.
	 */
	public void stopThreads() {
		helpThread = null;
		scoreThread = null;
		gameThread = null;
		splashThread = null;
		titleThread = null;
	}

	/**
	 * A started thread whose field has since changed matches none of the fields and ends at once.
	 */
	public void run() {
		Thread me = Thread.currentThread();
		if (me == splashThread)
			runSplash();
		else if (me == titleThread)
			runTitleLoop();
		else if (me == gameThread)
			runGameLoop();
		else if (me == scoreThread)
			runScoreLoop();
		else if (me == helpThread)
			runHelpLoop();
	}

	public void startSplashThread() {
		splashThread = new Thread(this);
		splashThread.start();
	}

	/**
	 * Shows resource image 0 for two seconds, then moves to the menu screen even if loading
	 * failed.
	 */
	public void runSplash() {
		try {
			splashImage = resources.loadImage(0);
			if (splashImage != null) {
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(2000);
				}
				catch (Exception e) {

				}
			}
		}
		catch (Exception e) {

		}
		splashImage = null;

		resources.showScreen(GameData.SCREEN_MENU);
	}

	/**
	 * The offscreen image and its Graphics are made only once per canvas; later calls reuse them.
	 */
	public void startTitleThread() {
		if (needsInit) {
			splashImage = Image.createImage(getWidth(), getHeight());
			offGraphics = splashImage.getGraphics();
			needsInit = false;
		}
		titleThread = new Thread(this);
		titleThread.start();
	}

	/**
	 * Every 50 ms redraws the title image into the offscreen image and asks for a repaint. Once
	 * started, it also draws the carousel, two circling dot trails and the selected command's
	 * label.
	 */
	public void runTitleLoop() {
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		int centerX = getWidth() / 2;
		// The trails circle the middle of the item row: the Y from lookupValue(5002), where
		// initMenu placed the items, plus half an item height.
		int centerY = resources.lookupValue(5002) + ((Sprite)items
				.elementAt(0)).getHeight() / 2;
		// A quarter of the smaller screen side: 44 on a 176 by 208 screen.
		int ringRadius = Math.min(screenWidth, screenHeight) / 4;
		animTick = 0;
		// Loaded once and kept across menu visits.
		if (titleImage == null) {
			titleImage = resources.loadImage(2);
		}
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		while (titleThread != null) {
			offGraphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			if (started) {
				boolean spinning = slideState != 0;
				if (spinning) {
					int direction = -1;
					if (slideState == 5) {
						direction = 1;
					}
					// One step per 20 ms and ten steps per slide, so a slide takes 200 ms. At 130
					// ms the step is 6, and each item sits 6 tenths of spacing from its start.
					int animStep = (int)((System.currentTimeMillis() - keyPressTime) / 20);
					if (animStep <= 10) {
						for (int j = 0; j < itemCount; j++) {
							Sprite itm = (Sprite)items.elementAt(j);
							itm.setPosition(startXs[j] + direction * spacing * animStep / 10,
									itm.getY());
						}
					}
					// The final pass places every item exactly one spacing from its start, or
					// moves it to the far slot when it ended beyond minX or maxX. Clearing
					// slideState then lets processKeys accept keys again.
					if (animStep > 10) {
						// items that slid past either end wrap around to the other end
						for (int k = 0; k < itemCount; k++) {
							Sprite itm2 = (Sprite)items.elementAt(k);
							if (itm2.getX() < minX) {
								itm2.setPosition(maxX, itm2.getY());
							}
							else if (itm2.getX() > maxX) {
								itm2.setPosition(minX, itm2.getY());
							}
							else {
								itm2.setPosition(startXs[k] + direction * spacing,
										itm2.getY());
							}
						}
						slideState = 0;
					}
				}
				paintLayer(layerIndex, offGraphics, 0, 0);
				// Angle units run from 0 to 255 for a full turn. At 4 units per 50 ms tick, a turn
				// takes 64 ticks, about 3.2 s.
				int angle = (int)(animTick * 4 % 256);
				int ringType = 0;
				int baseAngle = angle;
				// two opposite trails of five dots circling the selected item
				while (ringType < 2) {
					int dotIndex = 0;
					while (dotIndex < 5) {
						// Dot i of five is drawn in grey level 127 + 32i, from 127 to 255, at 2 +
						// i pixels across. Each trail therefore brightens and grows towards its
						// highest angle, with dots 10 units apart.
						offGraphics.setColor((127 + (dotIndex) * 32) << 16 | (127 + (dotIndex) * 32) << 8 | (127 + (dotIndex) * 32));
						// The X coordinate comes from the same table at a quarter turn (64 units)
						// past the Y index.
						int arcStartAngle = (angle + 64) % 256;
						offGraphics.fillArc(
							centerX + (sinTable[arcStartAngle] * ringRadius / 127) + -1
									- (dotIndex) / 2,
							centerY + (sinTable[angle] * ringRadius / 127) + -1
									- (dotIndex) / 2, 2 + (dotIndex),
							2 + (dotIndex), 0, 360);
						angle = (angle + 10) % 256;
						dotIndex++;
					}
					ringType++;
					// The second trail starts half a turn (128 units) from the first.
					angle = (baseAngle + 128) % 256;
				}
				// The selected command's label is centred on a bar one line tall at the bottom
				// edge.
				int menuY = getHeight() - boldFont.getHeight() - 1;
				offGraphics.setFont(boldFont);
				String leftOption = commands[menuIndex].getLabel();
				offGraphics.setColor(bgColor);
				offGraphics.fillRect(0, menuY - 1, getWidth(),
						boldFont.getHeight());
				offGraphics.setColor(textColor);
				offGraphics.drawString(leftOption, screenWidth / 2, menuY,
						Graphics.HCENTER | Graphics.TOP);
			}
			repaint();
			animTick += 1;
			try {
				Thread.sleep(50);
			}
			catch (Exception e) {

			}
		}
	}

	public void startScoreThread() {
		scoreThread = new Thread(this);
		scoreThread.start();
	}

	/**
	 * Builds all text lines once, then every 100 ms redraws them into the offscreen image,
	 * scrolling them upward once there are entries.
	 */
	public void runScoreLoop() {
		Font scoreFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		int lineHeight = scoreFont.getHeight();
		offGraphics.setFont(scoreFont);
		int maxScrollHeight = 10000;
		int scrollY = 0;
		// Holds the title, the best score line, then three lines per entry (rank, name, score) or
		// two message lines when there are no entries. 25 slots fit seven entries.
		String[] lines = new String[25];
		int lCount = 0;
		int bestScore = resources.bestScore;
		lines[lCount++] = resources.getText(1);

		lines[lCount++] = resources.getText(30) + " " + bestScore;

		if (resources.entryCount != 0) {
			int index = 0;

			while (index < resources.entryCount) {

				lines[lCount++] = "" + (index + 1);

				// Names longer than 12 characters are cut to their first 10 plus "..", so a
				// 15-character name shows as 12 characters.
				if (resources.entryNames[index].length() > 12) {
					lines[lCount++] = resources.entryNames[index].substring(0, 10) + "..";
				}
				else {
					lines[lCount++] = resources.entryNames[index];
				}

				lines[lCount++] = "" + resources.entryScores[index];
				index++;
			}
		}
		else {
			// split the message into two lines at a space near its middle
			String noRecords = resources.getText(29);
			// The search for a space starts one place before the middle. For "abcde fgh ijk" (13
			// characters) it starts at index 5, finds the space there, and gives "abcde" and "fgh
			// ijk".
			int brk = noRecords.indexOf(' ', noRecords.length() / 2 - 1);
			if (brk != -1) {
				lines[lCount++] = noRecords.substring(0, brk);
				lines[lCount++] = noRecords.substring(brk + 1);
			}
			else {
				lines[lCount++] = noRecords;
				lines[lCount++] = "";
			}
		}
		animTick = 0;
		int clipX = 5;
		int clipWidth = screenWidth - 10;
		int clipY = 10;
		int clipHeight = screenHeight - 20;
		while (scoreThread != null) {
			offGraphics.setColor(bgColor);
			offGraphics.fillRect(0, 0, getWidth(), getHeight());
			offGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
			offGraphics.setColor(textColor);
			int lineIndex = 0;
			// the table starts scrolling after a short pause and restarts from below
			if (resources.entryCount > 0 && animTick > 50) {
				// maxScrollHeight keeps the lowest final drawY seen. Once scrollY passes it plus
				// the screen height and top margin, scrollY jumps to -clipHeight, and the text
				// re-enters from just below the clip.
				if (scrollY < maxScrollHeight + screenHeight + clipY) {
					scrollY++;
				}
				else {
					scrollY = -clipHeight;
				}
			}
			// First baseline: one line below the clip top, moved up by scrollY.
			int drawY = clipY + lineHeight - scrollY;
			offGraphics.drawString(lines[lineIndex++], getWidth() / 2, drawY,
					Graphics.HCENTER | Graphics.BASELINE);
			// The gaps after the title and the best score are one and a half lines: 13-pixel lines
			// give 19.
			drawY += lineHeight * 15 / 10;
			// Without a best score, its prepared line is skipped so lineIndex stays in step with
			// the array.
			if (resources.hasBestScore()) {
				offGraphics.drawString(lines[lineIndex++], getWidth() / 2, drawY,
						Graphics.HCENTER | Graphics.BASELINE);
				drawY += lineHeight * 15 / 10;
			}
			else {
				lineIndex++;
			}
			if (resources.entryCount != 0) {
				int entryIndex = 0;
				while (entryIndex < resources.entryCount) {
					offGraphics.setColor(textColor);
					// Each entry takes two rows. The rank is right-aligned at clipX + 10 and the
					// name left-aligned at clipX + 20. The score is right-aligned to the clip's
					// right edge one line lower.
					offGraphics.drawString(lines[lineIndex++], clipX + 10, drawY,
							Graphics.RIGHT | Graphics.BASELINE);
					offGraphics.drawString(lines[lineIndex++], clipX + 20, drawY,
							Graphics.LEFT | Graphics.BASELINE);
					drawY += lineHeight;
					offGraphics.drawString(lines[lineIndex++], clipX + clipWidth,
							drawY, Graphics.RIGHT | Graphics.BASELINE);
					drawY += lineHeight;
					entryIndex++;
				}
			}
			else {
				offGraphics.drawString(lines[lineIndex++], screenWidth / 2, drawY,
						Graphics.HCENTER | Graphics.BASELINE);
				drawY += lineHeight;
				offGraphics.drawString(lines[lineIndex++], screenWidth / 2, drawY,
						Graphics.HCENTER | Graphics.BASELINE);
			}
			if (drawY < maxScrollHeight) {
				maxScrollHeight = drawY;
			}
			offGraphics.setClip(0, 0, screenWidth, screenHeight);
			repaint();
			animTick += 1;
			try {
				Thread.sleep(100); 
			}
			catch (Exception e) {

			}
		}
	}

	public void startHelpThread() {
		helpThread = new Thread(this);
		helpThread.start();
	}

	/**
	 * Joins three texts, turns each backslash into a line break, and wraps the result into
	 * helpLines that fit textWidth. It then sets maxScroll and starts a help thread itself;
	 * replacing helpThread makes any earlier help loop stop.
	 */
	public void buildHelpText() {
		helpLines = new Vector();
		// The pieces are text 200, aboutText and the MIDlet-Version property of the application.
		helpText = resources.getText(200)
				+ resources.aboutText
				+ resources.getAppProperty("MIDlet-Version");
		titleText = resources.getText(2);
		lineHeight = labelFont.getHeight();
		helpText = helpText.replace('\\', '\n');
		textPos = 0;
		// wrap the text into lines that fit the text width
		while (textPos < helpText.length()) {
			lineWidth = 0;
			remainingText = helpText.substring(textPos);
			charIndex = remainingText.indexOf('\n');
			// A piece up to the next line break is taken whole when it fits, and lineLen then
			// counts the break too so it is consumed. A piece that is too wide falls through to
			// word wrapping.
			if (charIndex != -1
					&& (lineWidth = labelFont.stringWidth(remainingText.substring(0,
							charIndex))) <= textWidth) {
				lineLen = charIndex;
				lineText = remainingText.substring(0, lineLen);
				lineLen++;
			}
			else {
				// charIndex moves from space to space while lineLen trails one step behind. The
				// loop therefore ends with lineLen at the last boundary whose prefix still fit, or
				// at the end of the text.
				charIndex = remainingText.indexOf(' ');
				if (charIndex != -1) {
					do {
						lineLen = charIndex;
						if (charIndex >= remainingText.length()
								|| (spaceIndex = remainingText.substring(charIndex)
										.indexOf(' ')) == -1) {
							charIndex = remainingText.length();
						}
						else {
							charIndex += spaceIndex + 1;
						}
					}
					while (lineLen < remainingText.length()
							&& (boldFont.stringWidth(remainingText.substring(0,
									charIndex)) <= textWidth));
				}
				else {
					// With no space left, the line grows one character at a time while it fits.
					// lineLen starts at 1, so every line takes at least one character and the
					// outer loop always advances.
					lineLen = 0;
					do {
						lineLen++;
					}
					while (
							lineLen < remainingText.length()
									&& (remainingText.charAt(lineLen - 1) == '\\')
								|| (lineLen < remainingText.length()
									&& (boldFont.stringWidth(remainingText.substring(
										0, lineLen)) <= textWidth)));
				}
				lineText = remainingText.substring(0, lineLen);
			}
			helpLines.addElement(lineText);
			textPos += lineLen;
		}
		// One extra line of margin. With 30 lines of 12 pixels and listHeight 294: 360 - 294 = 66.
		// Text that fits gives 0, and the view does not scroll.
		maxScroll = Math.max(0, (helpLines.size() + 1) * lineHeight - listHeight);
		helpThread = new Thread(this);
		helpThread.start();
	}

	/**
	 * Runs while helpThread is this thread, redrawing every 50 ms: the title bar, the scroll bar,
	 * and as many lines as fit below the 16-pixel header.
	 */
	public void runHelpLoop() {
		while (helpThread == Thread.currentThread()) {
			offGraphics.setColor(bgColor);
			offGraphics.fillRect(0, 0, getWidth(), getHeight());
			// Each pass moves 8 pixels, clamped to 0 and maxScroll.
			if (scrollDirection == 1) {
				scrollOffset = Math.max(0, scrollOffset - 8);
			}
			else if (scrollDirection == 6) {
				scrollOffset = Math.min(maxScroll, scrollOffset + 8);
			}
			offGraphics.setColor(textColor);
			offGraphics.setFont(labelFont);
			offGraphics.setClip(0, 0, getWidth(), getHeight());
			// The title bar is filled in textColor and its text drawn in bgColor, the reverse of
			// the body colours.
			offGraphics.fillRect(0, 0, getWidth(),
					labelFont.getHeight() + 1);
			offGraphics.setColor(bgColor);
			offGraphics
					.drawString(titleText, 2, 2, Graphics.LEFT | Graphics.TOP);
			offGraphics.setColor(textColor);
			offGraphics.drawRect(getWidth() - 6, 16, 4, listHeight);
			// The thumb is 16 pixels tall and slides along the track in proportion to scrollOffset
			// / maxScroll. With listHeight 294, maxScroll 66 and offset 33, its top is 16 + 33 *
			// 278 / 66 = 155. With nothing to scroll it stays at the top and no division happens.
			offGraphics.fillRect(getWidth() - 6,
				16 + (maxScroll > 0 ? scrollOffset * (listHeight - 16) / maxScroll : 0), 4, 16);
			offGraphics.setClip(2, 16, textWidth, listHeight);
			textY = 16;
			// The first line drawn is scrollOffset / lineHeight, and each line is drawn at a
			// whole-line Y. The text therefore moves in line steps: with 12-pixel lines, offsets 0
			// to 11 look the same.
			charIndex = scrollOffset / lineHeight;
			offGraphics.setFont(plainFont);
			while (textY < 16 + listHeight && charIndex < helpLines.size()) {
				offGraphics.drawString((String)helpLines.elementAt(charIndex), 2,
						textY, Graphics.LEFT | Graphics.TOP);
				charIndex++;
				textY += lineHeight;
			}
			offGraphics.setClip(0, 0, getWidth(), getHeight());
			repaint();
			try {
				Thread.sleep(50);
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * Repaints synchronously, so progress shows while initLayout blocks the calling thread with
	 * loading.
	 */
	public void setLoadProgress(int val) {
		loadProgress = val;
		repaint();
		serviceRepaints();
	}

	/**
	 * On the menu, copies the offscreen image and draws a progress bar, but only once boldFont,
	 * set by runTitleLoop, exists. On the score, help and 0 screens, it centres splashImage on
	 * black.
	 */
	public void paintSplash(Graphics g) {
		int state = resources.currentScreen;
		g.setClip(0, 0, getWidth(), getHeight());
		if (state == GameData.SCREEN_MENU && splashImage != null && boldFont != null) {
			offGraphics.setClip(0, 0, getWidth(), getHeight());
			g.drawImage(splashImage, 0, 0, 0);
			int barY = getHeight() - boldFont.getHeight() - 1;
			// The bar background is filled only once progress has started.
			if (loadProgress > 0) {
				g.setColor(bgColor);
				g.fillRect(0, barY - 1, getWidth(), boldFont.getHeight());
			}
			g.setColor(textColor);
			// The filled width is width * loadProgress / 100: 72 pixels at 30 percent on a
			// 240-pixel screen.
			g.fillRect(0, barY - 1, getWidth() * loadProgress / 100,
				boldFont.getHeight());
		}
		else if ((state == GameData.SCREEN_SCORES || state == GameData.SCREEN_HELP || state == 0)
				&& splashImage != null) {
			offGraphics.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x00000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2,
					(getHeight() - splashImage.getHeight()) / 2, 0);
		}
	}

	/**
	 * Handles menu, score and help navigation for keyPressed. The first press on the menu only
	 * reveals it, and presses during a slide are dropped. In the game, only soft key 1 is handled
	 * here.
	 */
	public void processKeys(long keys) {
		// the first key press on the menu only reveals it
		if (!started && resources.currentScreen == GameData.SCREEN_MENU) {
			started = true;
			return;
		}
		if (slideState != 0) {
			return;
		}
		// Soft key 1 leaves the game for the menu; keyReleased(0) clears held keys so the press
		// does not carry over.
		if ((keys & BIT_SOFT1) > 0 && resources.currentScreen == GameData.SCREEN_GAME) {
			resources.showScreen(GameData.SCREEN_MENU);
			keyReleased(0);
			return;
		}
		// Other game keys are left for updateGame, which polls keyState.
		if (resources.currentScreen == GameData.SCREEN_GAME) {
			return;
		}
		if ((keys & BIT_LEFT) > 0 || (keys & BIT_UP) > 0 || (keys & BIT_ALT_LEFT) > 0) {
			if (resources.currentScreen == GameData.SCREEN_MENU) {
				slideState = 5;
				// Moving left from item 0 wraps to the last item, and moving right from the last
				// item wraps to 0.
				if (menuIndex == 0) {
					menuIndex = itemCount - 1;
				}
				else {
					menuIndex--;
				}
			}
			else if (resources.currentScreen == GameData.SCREEN_HELP) {
				scrollDirection = 1;
			}
		}
		else if ((keys & BIT_RIGHT) > 0 || (keys & BIT_DOWN) > 0 || (keys & BIT_ALT_RIGHT) > 0) {
			if (resources.currentScreen == GameData.SCREEN_MENU) {
				slideState = 2;
				if (menuIndex == itemCount - 1) {
					menuIndex = 0;
				}
				else {
					menuIndex++;
				}
			}
			else if (resources.currentScreen == GameData.SCREEN_HELP) {
				scrollDirection = 6;
			}
			// After a right or down move, keys is cleared, so a press with fire also held does not
			// select.
			keys = 0;
		}
		// Records the new command and every item's current X; runTitleLoop offsets from these
		// during the slide.
		if (slideState > 0) {
			selectedCommand = commands[menuIndex];
			startXs = new int[itemCount];
			keyPressTime = System.currentTimeMillis();
			int copyIndex = 0;
			while (copyIndex < itemCount) {
				startXs[copyIndex] = ((Sprite)items.elementAt(copyIndex)).getX();
				copyIndex++;
			}
		}
		if ((keys & BIT_FIRE) > 0 || (keys & BIT_ALT_FIRE) > 0
				|| (keys & BIT_SOFT1) > 0 || (keys & BIT_SOFT2) > 0) {
			// Fire, alt fire or either soft key returns to the menu from the score or help screen.
			// Otherwise, when splashThread is null, it runs the selected command through
			// resources.commandAction.
			if (scoreThread != null || helpThread != null) {

				resources.showScreen(GameData.SCREEN_MENU);
				keyReleased(0);
			}

			else if (splashThread == null) {

				resources.commandAction(selectedCommand, this);
				keyReleased(0);
			}
		}
	}

	/**
	 * Reached through onKeyState on every key release, so help scrolling lasts only while a key is
	 * held.
	 */
	public void stopScrolling(long param) {
		scrollDirection = 0;
	}

	/**
	 * Checks soundOn, then plays the effect once.
	 */
	public void playEffect(int id) {
		if (resources.soundOn) {
			playOnce(id);
		}
	}

	/**
	 * Builds the menu at once; owner is the object that updateGame calls gameOver on.
	 */
	public MazeCanvas(GameData gs) {
		initMenu(gs);
		// initMenu has already set resources to the same object through loadSettings.
		owner = gs;
	}

	/**
	 * Reads sizes and timings from lookupValue 1 to 24, loads images and sprites, and creates each
	 * sound player once, reporting progress from 10 to 100. Must run before startGame.
	 */
	public void initLayout() {
		GameData gs = resources;
		portals = new Vector[3];
		portals[0] = new Vector();
		portals[1] = new Vector();
		portals[2] = new Vector();
		enemies = new Vector[4];
		for (int i = 0; i < 4; i++) {
			enemies[i] = new Vector();
		}
		setLoadProgress(10);
		setFrameRate(8);
		screenWidth = getWidth();
		screenHeight = getHeight();
		cellWidth = resources.lookupValue(1);
		cellHeight = resources.lookupValue(2);
		stepX = cellWidth / 4;
		stepY = cellHeight / 4;
		// Cells needed to cover the screen, rounded up: a 176-pixel width with 16-pixel cells
		// gives 11, a 180-pixel width gives 12. paintGame uses these to limit the cells it draws.
		mapColumns = screenWidth % cellWidth == 0 ? screenWidth / cellWidth
				: (screenWidth / cellWidth) + 1;
		mapRows = screenHeight % cellHeight == 0 ? screenHeight / cellHeight
				: (screenHeight / cellHeight) + 1;
		bottomBarHeight = resources.lookupValue(3);
		// The play area is the part of the screen above the bottom bar.
		playAreaHeight = screenHeight - bottomBarHeight;
		framesPerDirection = (resources.lookupValue(4));
		animFrame = 0;
		pausedAt = 0;
		// Sprite frames: four walking runs of framesPerDirection frames, one per direction 1..4,
		// then stop frames from frameBase, with bodyFrame 8 past it. framesPerDirection 3 gives
		// frameBase 12 and bodyFrame 20.
		frameBase = (framesPerDirection * 4);
		bodyFrame = (framesPerDirection * 4 + 8);
		portalFrames = (resources.lookupValue(5));
		powerDuration = (resources.lookupValue(6));
		powerFrames = (resources.lookupValue(7));
		boostDuration = (resources.lookupValue(8));
		boostFrames = (resources.lookupValue(9));
		levelsPerStage = (resources.lookupValue(10));
		digitWidth = (resources.lookupValue(11));
		digitHeight = (resources.lookupValue(12));
		timerY = (resources.lookupValue(13));
		minutesX = (resources.lookupValue(14));
		secondsX = (resources.lookupValue(15));
		scoreY = (resources.lookupValue(16));
		scoreX = (resources.lookupValue(17));
		// Timer and score Y values are given relative to the top of the bottom bar and are
		// converted here to screen coordinates.
		timerY += screenHeight - bottomBarHeight;
		scoreY += screenHeight - bottomBarHeight;
		levelDigitWidth = resources.lookupValue(18);
		levelDigitHeight = resources.lookupValue(19);
		levelTextX = resources.lookupValue(20);
		levelTextY = resources.lookupValue(21);
		bonusFrames = resources.lookupValue(22);
		// Sound cutting is on only when value 23 is exactly 1; otherwise soundDuration stays 0.
		if (resources.lookupValue(23) == 1) {
			cutsSounds = true;
		}
		if (cutsSounds) {
			soundDuration = resources.lookupValue(24);
		}
		setLoadProgress(20);
		wallImages = new Image[3];
		for (int k = 0; k < 3; k++) {
			wallImages[k] = gs.loadImage(32 + k);
		}
		setLoadProgress(30);
		floorImages = new Image[3];
		for (int m = 0; m < 3; ++m) {
			floorImages[m] = gs.loadImage(48 + m);
		}
		setLoadProgress(40);
		playerSprite = new Sprite(gs.loadImage(21),
				cellWidth, cellHeight);
		// With 16-pixel cells, the collision rectangle arguments are 4, 4, 8 and 8.
		playerSprite.setCollisionRect(stepX, stepY, stepX * 2, stepY * 2);
		dotSprite = new Sprite(gs.loadImage(18),
				cellWidth, cellHeight);
		// play each effect once so its player is created up front
		playEffect(241);
		// Calling stopAllSounds after each effect cuts it off at once, so only the players are
		// made. When sound is off, no players are made here.
		stopAllSounds();
		playEffect(242);
		stopAllSounds();
		playEffect(243);
		stopAllSounds();
		playEffect(244);
		stopAllSounds();
		playEffect(245);
		stopAllSounds();
		playEffect(246);
		stopAllSounds();
		playEffect(248);
		stopAllSounds();
		playEffect(249);
		stopAllSounds();
		setLoadProgress(50);
		gameOverImage = gs.loadImage(19);
		winImage = gs.loadImage(27);
		setLoadProgress(60);
		ghostSprites = new Sprite[4];
		for (int k = 0; k < 4; k++) {
			ghostSprites[k] = new Sprite(gs.loadImage(64 + k),
					cellWidth, cellHeight);
		}
		setLoadProgress(70);
		portalSprites = new Sprite[3];
		for (int k = 0; k < 3; k++) {
			portalSprites[k] = new Sprite(gs
					.loadImage(22 + k), cellWidth, cellHeight);
		}
		setLoadProgress(80);
		powerSprite = new Sprite(gs.loadImage(25), cellWidth,
				cellHeight);
		boostSprite = new Sprite(gs.loadImage(26),
				cellWidth, cellHeight);
		bonusSprite = new Sprite(gs.loadImage(30),
				cellWidth, cellHeight);
		setLoadProgress(90);
		statusBarImage = gs.loadImage(20);
		scoreDigits = new Sprite(gs.loadImage(28),
				digitWidth, digitHeight);
		levelDigits = new Sprite(gs.loadImage(29),
				levelDigitWidth, levelDigitHeight);
		setLoadProgress(100);
	}

	/**
	 * Starts at level 1 in phase 1 with score 0; loadLevel keeps phase 1 for this first level, so
	 * play begins without a key. timeLeft is not set here, because loadLevel adds to it.
	 */
	public void startGame() {
		levelNumber = 1;
		stage = 0;
		score = 0;
		warningTime = 10 * 1000;
		phase = 1;
		loadLevel(levelNumber);
	}

	/**
	 * Starts a new game loop and credits the paused time to whichever clock was running.
	 */
	public void resumeGame() {
		startGameLoop();
		if (pausedAt != 0) {
			// Time spent paused is added back to the clock that runs, bonusTime while it lasts, so
			// a pause costs no time.
			if (bonusTime != 0) {
				// A 4 s pause with 3,000 ms of bonus left gives 7,000.
				bonusTime += System.currentTimeMillis() - pausedAt;
			}
			else {
				timeLeft += System.currentTimeMillis() - pausedAt;
			}
			pausedAt = 0;
		}
	}

	/**
	 * Stops all loops. The pause time is recorded only in phase 1 and only once, so repeated
	 * pauses keep the first time.
	 */
	public void pauseGame() {
		stopThreads();
		if (phase == 1 && pausedAt == 0) {
			pausedAt = System.currentTimeMillis();
		}
	}

	/**
	 * Used for every open cell of the wall layer; the offset from 25 comes from
	 * GameData.nextRandom, so open cells vary in tile.
	 */
	byte randomTileCode() {
		return (byte)(25 + GameData.nextRandom(3));
	}

	/**
	 * Pairs the moveDir codes: down with up and left with right. Any other value gives 0.
	 */
	int oppositeDirection(int dir) {
		switch (dir) {
		case 1:
			return 2;
		case 2:
			return 1;
		case 3:
			return 4;
		case 4:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * Resets per-level state, reads the layout for the level's position within its stage, and
	 * builds levelMap, the two tile layers, the portals and the ghosts. Layout entries are 127 +
	 * lvlInStage, so every stage replays the same layouts with less time.
	 */
	void loadLevel(int lvlNumber) {
		stage = (lvlNumber - 1) / levelsPerStage;
		// Entering a new stage adds 1000 points per stage number. With 8 levels per stage, level 9
		// gives stage 1 and (9 - 1) % 8 = 0, so 1000 points. Level 10 gives lvlInStage 2 and no
		// bonus.
		if ((lvlNumber - 1) % levelsPerStage == 0)
			score += stage * 1000;
		int lvlInStage = lvlNumber - stage * levelsPerStage;
		boostTimer = 0;
		bonusTime = 0;
		bonusWarnTime = 0;
		moveDir = 0;
		queuedDir = -1;
		dotsLeft = 0;
		// Every level except the first of stage 0 waits in phase 2 for a key.
		if (lvlInStage != 1 || stage != 0)
			phase = 2;
		onPortal = false;
		portals[0].removeAllElements();
		portals[1].removeAllElements();
		portals[2].removeAllElements();
		for (int i = 0; i < 4; i++) {
			enemies[i].removeAllElements();
		}
		try {
			byte[] levelData = GameData.readEntry(127 + lvlInStage);
			levelWidth = levelData[0];
			levelHeight = levelData[1];
			warningTime = 10 * 1000;
			// Byte 2 times byte 3 seconds are added: bytes 3 and 20 add 60,000 ms.
			timeLeft += levelData[2] * levelData[3] * 1000;
			int timePenalty = 250;
			// later stages shorten the time limit
			switch (stage) {

			// The cases fall through, so stage n from 2 to 5 removes n - 1 quarters of this
			// level's allowance. With 60,000 ms, stage 3 removes 30,000 and stage 5 removes all of
			// it. Other stages keep the allowance whole.
			case 5:
				timeLeft = (timeLeft - levelData[2] * levelData[3] * timePenalty);
			case 4:
				timeLeft = (timeLeft - levelData[2] * levelData[3] * timePenalty);
			case 3:
				timeLeft = (timeLeft - levelData[2] * levelData[3] * timePenalty);
			case 2:
				timeLeft = (timeLeft - levelData[2] * levelData[3] * timePenalty);
				break;

			default:
				break;
			}
			// Set to -1 so the first frame after loading charges no time.
			lastTickTime = -1;
			int floorType = 0;
			// Byte 4 from 1 to 3 selects set 0 to 2 for dotSprite's frame and for the wall and
			// floor images; any other value uses set 0.
			if (levelData[4] > 0 && levelData[4] <= 3) {
				floorType = levelData[4] - 1;
			}
			dotSprite.setFrame(floorType);
			turnChance = levelData[5];
			levelMap = new byte[levelWidth * levelHeight];
			byte[] wallMap = new byte[levelWidth * levelHeight];
			byte[] floorMap = new byte[levelWidth * levelHeight];
			// The cell codes start at byte 6, and the floor codes follow directly after them.
			System.arraycopy(levelData, 6, levelMap, 0, levelMap.length);
			for (int i = 0; i < wallMap.length; i++) {
				if (levelMap[i] == 0) {
					wallMap[i] = randomTileCode();
				}
				else if (levelMap[i] == 1) {
					// wall tile chosen from which neighbours are walls too
					wallMap[i] = 1;
					// A wall code adds 1 for a wall above, 2 below, 4 to the right and 8 to the
					// left; each neighbour is checked only away from the matching map edge. A wall
					// with walls above and to the left becomes 1 + 1 + 8 = 10.
					if (i >= levelWidth && levelMap[i - levelWidth] == 1)
						wallMap[i] += 1;
					if (i < wallMap.length - levelWidth
							&& levelMap[i + levelWidth] == 1)
						wallMap[i] += 2;
					if (i % levelWidth != levelWidth - 1
							&& levelMap[i + 1] == 1)
						wallMap[i] += 4;
					if (i % levelWidth != 0 && levelMap[i - 1] == 1)
						wallMap[i] += 8;
					// 4 is a wall between walls above and below, and 13 a wall between walls left
					// and right. When GameData.nextRandom(5) is not 0, the first becomes that pick
					// plus 16 and the second that pick plus 20.
					if (wallMap[i] == 4) {
						int pick = GameData.nextRandom(5);
						if (pick != 0) {
							wallMap[i] = (byte)pick;
							wallMap[i] += 16;
						}
					}
					else if (wallMap[i] == 13) {
						int pick = GameData.nextRandom(5);
						if (pick != 0) {
							wallMap[i] = (byte)pick;
							wallMap[i] += 20;
						}
					}
				}
				else if (levelMap[i] == 2) {
					dotsLeft++;
					wallMap[i] = randomTileCode();
				}
				else if (levelMap[i] == 3) {
					cellColumn = i % levelWidth;
					cellRow = i / levelWidth;
					resetPlayer();
					wallMap[i] = randomTileCode();
				}
				else if (levelMap[i] >= 4 && levelMap[i] < 8) {
					// Codes 4 to 7 give kinds 0 to 3. From stage 1 on, kinds 0 and 2 become 1 and
					// 3. Kind 3 also adds a kind 2 ghost to list 3. Kind 1 adds a kind 0 ghost to
					// list 1, then places its own ghost as kind 0 in list 0. The cell keeps its
					// code in levelMap.
					int kind = levelMap[i] - 4;
					if (stage > 0) {
						if (kind == 0 || kind == 2) {
							kind++;
						}
						else if (kind == 3) {
							MazeGhost extraGhost = new MazeGhost(this, kind - 1);
							extraGhost.setCell(i % levelWidth, i / levelWidth);
							enemies[kind].addElement(extraGhost);
						}
						else if (kind == 1) {
							MazeGhost extraGhost = new MazeGhost(this, kind - 1);
							extraGhost.setCell(i % levelWidth, i / levelWidth);
							enemies[kind].addElement(extraGhost);
							kind--;
						}
					}
					MazeGhost ghost = new MazeGhost(this, kind);
					ghost.setCell(i % levelWidth, i / levelWidth);
					enemies[kind].addElement(ghost);
					wallMap[i] = randomTileCode();
					continue;
				}
				else if (levelMap[i] >= 10 && levelMap[i] <= 12) {
					// Codes 10 to 12 keep their code in levelMap, so reaching the cell calls
					// teleport, and the cell is recorded in portals.
					int type = levelMap[i] - 10;
					Integer pColumn = new Integer(i % levelWidth);
					portals[type].addElement(pColumn);
					Integer pRow = new Integer(i / levelWidth);
					portals[type].addElement(pRow);
					wallMap[i] = randomTileCode();
				}
				else if (levelMap[i] == -1) {
					wallMap[i] = 0;
				}
				else {
					wallMap[i] = randomTileCode();
				}
			}
			// a portal without a partner becomes an empty cell
			for (int i = 0; i < 3; i++) {
				// Size 2 means a single portal of that type; it is removed from both the map and
				// the list.
				if (portals[i].size() == 2) {
					int col = ((Integer)portals[i].elementAt(0)).intValue();
					int row = ((Integer)portals[i].elementAt(1)).intValue();
					levelMap[row * levelWidth + col] = 0;
					portals[i].removeAllElements();
				}
			}
			System.arraycopy(levelData, 6 + floorMap.length, floorMap, 0,
					floorMap.length);
			// For set 1, floor codes 4, 1, 10 and 5 also put tile 28 in the wall layer at that
			// cell.
			if (floorType == 1) {
				for (int i = 0; i < floorMap.length; i++) {
					if (floorMap[i] == 4 || floorMap[i] == 1
							|| floorMap[i] == 10 || floorMap[i] == 5) {
						wallMap[i] = 28;
					}
				}
			}
			// Both layers are given the play area size, not the whole screen height.
			floorLayer = new TileMap(levelWidth, levelHeight,
					floorImages[floorType], cellWidth, cellHeight, floorMap,
					screenWidth, playAreaHeight);
			wallLayer = new TileMap(levelWidth, levelHeight,
					wallImages[floorType], cellWidth, cellHeight, wallMap,
					screenWidth, playAreaHeight);
			mapPixelWidth = cellWidth * levelWidth;
			mapPixelHeight = cellHeight * levelHeight;
			// A map narrower than the screen is centred: 10 cells of 16 pixels on a 176-pixel
			// screen give offset 8. For a wider map, updateGame sets the offset.
			if (mapPixelWidth > screenWidth) {
				mapWiderThanScreen = true;
			}
			else {
				mapWiderThanScreen = false;
				mapOffsetX = (screenWidth - mapPixelWidth) / 2;
			}
			if (mapPixelHeight > playAreaHeight)
				mapTallerThanScreen = true;
			else {
				mapTallerThanScreen = false;
				mapOffsetY = (playAreaHeight - mapPixelHeight) / 2;
			}
			// Requests a garbage collection after the level arrays are built, so the previous
			// level's arrays can be reclaimed.
			System.gc();
		}
		catch (Exception e) {
			// Errors are printed, and the level stays as far as it was loaded.
			e.printStackTrace();
		}
	}

	/**
	 * Puts the player exactly on a cell, so the next updateGame treats it as aligned.
	 */
	void setPlayerCell(int col, int row) {
		playerCellX = col;
		playerCellY = row;
		playerPixelX = playerCellX * cellWidth;
		playerPixelY = playerCellY * cellHeight;
	}

	/**
	 * Returns the player to the start cell, standing, with the first stop frame (frameBase) and a
	 * full powerTimer. The player is thus protected for powerDuration frames after each reset.
	 */
	void resetPlayer() {
		setPlayerCell(cellColumn, cellRow);
		moveDir = 0;
		queuedDir = -1;
		animFrame = 4 * framesPerDirection + 0 * framesPerDirection - 0;
		powerTimer = powerDuration;
		boostTimer = 0;
	}

	/**
	 * Map codes 10..12 select portals 0..2. With two portals the player goes to the other one.
	 * With more, the do-while picks at random until it lands on a different one. That loop ends
	 * because every pair comes from a different cell.
	 */
	void teleport(int type) {
		playEffect(241);
		soundCountdown = soundDuration;
		// Map codes 10 to 12 become list indexes 0 to 2.
		type -= 10;
		// onPortal keeps the arrival portal from sending the player straight back; updateGame
		// clears it at the next step.
		onPortal = true;
		if (portals[type].size() == 4) {
			int col = ((Integer)portals[type].elementAt(0)).intValue();
			int row = ((Integer)portals[type].elementAt(1)).intValue();
			if (playerCellX == col && playerCellY == row) {
				col = ((Integer)portals[type].elementAt(2)).intValue();
				row = ((Integer)portals[type].elementAt(3)).intValue();
			}
			setPlayerCell(col, row);
			// The stop frame for direction 1, equal to frameBase.
			animFrame = frameBase + 0 * framesPerDirection - 0;
			moveDir = 0;
			queuedDir = -1;
		}
		else if (portals[type].size() > 4) {
			int col;
			int row;
			// pick a random portal of this type other than the current one
			do {
				int randIdx = GameData.nextRandom(portals[type].size() / 2) * 2;
				col = ((Integer)portals[type].elementAt(randIdx)).intValue();
				row = ((Integer)portals[type].elementAt(randIdx + 1)).intValue();
			}
			while (playerCellX == col && playerCellY == row);
			setPlayerCell(col, row);
			animFrame = frameBase + 0 * framesPerDirection - 0;
			moveDir = 0;
			queuedDir = -1;
		}
	}

	/**
	 * Moves every ghost each frame. Outside phase 3, contact while powerTimer is 0 costs 10
	 * seconds and 25 points. If time remains, the player is sent back to the start with new
	 * protection; otherwise the clock is pinned at 0 and updateGame starts the game-over sequence.
	 */
	void updateEnemies() {
		if (phase != 3) {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < enemies[i].size(); j++) {
					MazeGhost ghost = (MazeGhost)enemies[i].elementAt(j);
					ghost.update();
					// After the first hit in a frame, resetPlayer sets powerTimer, so other ghosts
					// that frame cost nothing unless the clock ran out.
					if (powerTimer == 0
							&& ghost.sprite.collidesWith(playerSprite)) {
						timeLeft -= 10 * 1000;
						score -= 25;
						if (timeLeft <= 0) {
							timeLeft = 0l;
						}
						else {
							playEffect(243);
							soundCountdown = soundDuration;
							resetPlayer();
						}
					}
				}
			}
		}
		else {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < enemies[i].size(); j++) {
					MazeGhost ghost = (MazeGhost)enemies[i].elementAt(j);
					ghost.update();
				}
			}
		}
	}

	/**
	 * Per frame: reloads after a cleared level, holds in phase 2 until a key, charges time, and
	 * handles game over or time warnings. It then moves the player, applies cell effects, animates
	 * the player, scrolls the map, moves ghosts and advances the pickup and portal animations.
	 * Time comes from System.currentTimeMillis.
	 */
	public void updateGame(long dt) {
		long keys = getKeyState();
		// loadLevel puts every level after the first into phase 2, so the next lines wait for a
		// key.
		if (phase == 4) {
			loadLevel(levelNumber);
		}
		// The key that starts the level is consumed, so it does not also steer.
		if (phase == 2) {
			if (keys == 0) {
				return;
			}
			phase = 1;
			stopAllSounds();
			keys = 0;
		}
		// lastTickTime is -1 right after a level loads, so loading time is never charged. While
		// bonusTime is nonzero the level clock is frozen and bonusTime counts down instead.
		if (lastTickTime != -1) {
			// With timeLeft 30,000 and 120 ms since the last frame, timeLeft becomes 29,880.
			if (bonusTime == 0) {
				timeLeft -= System.currentTimeMillis() - lastTickTime;
			}
			else if (pausedAt == 0) {
				bonusTime -= System.currentTimeMillis() - lastTickTime;
				if (bonusTime <= 0) {
					bonusTime = 0;
					bonusWarnTime = 0;
				}
				// bonusWarnTime starts at 9,000 and drops to the whole second below bonusTime at
				// each crossing, so warnings sound about once a second.
				if (bonusTime < bonusWarnTime) {
					bonusWarnTime = bonusTime / 1000 * 1000;
					playEffect(245);
					soundCountdown = soundDuration;
				}
			}
		}
		lastTickTime = System.currentTimeMillis();
		if (phase == 3) {
			timeLeft = 0;
			// The game-over image moves 2 pixels per frame until it reaches half the play area
			// height. After that, any held key ends the game through owner.gameOver.
			if (deathOffsetY < playAreaHeight / 2) {
				deathOffsetY += 2;
			}
			else if (keys != 0) {
				stopAllSounds();
				owner.gameOver();
			}
		}
		else {
			// While pausedAt is set, the clock cannot trigger game over or warnings.
			if (timeLeft <= 0 && pausedAt == 0) {
				phase = 3;
				deathOffsetY = gameOverImage.getHeight() / -2;
				timeLeft = 0;
				playEffect(248);
				soundCountdown = soundDuration;
			}
			else if (timeLeft <= warningTime && pausedAt == 0) {
				warningTime = timeLeft / 1000 * 1000;
				playEffect(245);
				soundCountdown = soundDuration;
			}
		}
		if (phase != 3) {
			// The countdown stops the effect only when it reaches exactly 0.
			if (soundCountdown >= 0) {
				soundCountdown--;
			}
			if (soundCountdown == 0) {
				stopAllSounds();
			}
			// the controls are reversed while the boost timer runs
			if (boostTimer != 0) {
				if ((keys & BIT_LEFT) > 0) {
					keys = BIT_RIGHT;
				}
				else if ((keys & BIT_RIGHT) > 0) {
					keys = BIT_LEFT;
				}
				else {
					if ((keys & BIT_UP) > 0) {
						keys = BIT_DOWN;
					}
					else if ((keys & BIT_DOWN) > 0) {
						keys = BIT_UP;
					}
				}
			}
			// A press opposite the current motion reverses at once when the player is between
			// cells. Any other direction is only queued for the next corner or boundary.
			if ((keys & BIT_LEFT) > 0) {
				queuedDir = 3;
				if (moveDir == 4 && playerPixelX % cellWidth != 0) {
					moveDir = 3;
					animFrame = (moveDir - 1) * framesPerDirection;
					queuedDir = -1;
				}
			}
			else if ((keys & BIT_UP) > 0) {
				queuedDir = 2;
				if (moveDir == 1 && playerPixelY % cellHeight != 0) {
					moveDir = 2;
					animFrame = (moveDir - 1) * framesPerDirection;
					queuedDir = -1;
				}
			}
			else if ((keys & BIT_DOWN) > 0) {
				queuedDir = 1;
				if (moveDir == 2 && playerPixelY % cellHeight != 0) {
					moveDir = 1;
					animFrame = (moveDir - 1) * framesPerDirection;
					queuedDir = -1;
				}
			}
			else if ((keys & BIT_RIGHT) > 0) {
				queuedDir = 4;
				if (moveDir == 3 && playerPixelX % cellWidth != 0) {
					moveDir = 4;
					animFrame = (moveDir - 1) * framesPerDirection;
					queuedDir = -1;
				}
			}
			else if ((keys & BIT_FIRE) > 0) {
				// Fire queues a stop at the next cell boundary.
				queuedDir = 0;
			}
			// Moving clears onPortal, so the next portal reached teleports again.
			if (moveDir != 0) {
				onPortal = false;
				switch (moveDir) {

				case 1:
					playerPixelY = playerPixelY + stepY;
					break;
				case 2:
					playerPixelY = playerPixelY - stepY;
					break;
				case 3:
					playerPixelX = playerPixelX - stepX;
					break;
				case 4:
					playerPixelX = playerPixelX + stepX;
					break;
				}
			}
		}
		if (phase != 3) {
			// Both timers count frames, not milliseconds.
			if (powerTimer > 0) {
				powerTimer--;
			}
			if (boostTimer > 0) {
				boostTimer--;
			}
			// turning between cells snaps the player to the nearer cell edge
			if (playerPixelX % cellWidth != 0) {
				// With 16-pixel cells, moving left at x 40 (8 past 32, so at least half a cell)
				// rounds x back up to 48. Moving right at x 36 (4 past 32) rounds back down to 32.
				// Either turn happens only if the cell above or below the last aligned cell is not
				// a wall.
				if (queuedDir == 2 || queuedDir == 1) {
					int offset;
					if (queuedDir == 2) {
						offset = -1;
					}
					else {
						offset = 1;
					}
					if (moveDir == 3
						&& playerPixelX % cellWidth >= cellWidth / 2
						&& levelMap[playerCellX
							+ (playerCellY + offset) * levelWidth] != 1) {
						playerPixelX += cellWidth - (playerPixelX % cellWidth);
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					}
					if (moveDir == 4 && playerPixelX % cellWidth <= cellWidth / 2
							&& levelMap[playerCellX + (playerCellY + offset) * levelWidth] != 1) {
						playerPixelX -= (playerPixelX % cellWidth);
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					}
				}
			}
			else if (playerPixelY % cellHeight != 0) {

				// Applies the same rule to vertical motion turning left or right, using the row
				// last aligned with.
				if (queuedDir == 3 || queuedDir == 4) {
					int offset;
					if (queuedDir == 3) {
						offset = -1;
					}
					else {
						offset = 1;
					}
					if (moveDir == 2
						&& playerPixelY % cellHeight >= cellHeight / 2
						&& levelMap[playerCellX + offset
						+ playerCellY * levelWidth] != 1) {
						playerPixelY += cellHeight - (playerPixelY % cellHeight);
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					}
					if (moveDir == 1 && playerPixelY % cellHeight <= cellHeight / 2
							&& levelMap[playerCellX + offset + playerCellY * levelWidth] != 1) {
						playerPixelY -= (playerPixelY % cellHeight);
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					}
				}
			}
			// Only on exact alignment are the cell, queued turns and cell codes processed.
			if (playerPixelX % cellWidth == 0 && playerPixelY % cellHeight == 0) {
				playerCellX = playerPixelX / cellWidth;
				playerCellY = playerPixelY / cellHeight;
				int cell = playerCellX + playerCellY * levelWidth;
				// A queued direction is applied without checking for a wall; the wall test below
				// then stops the player at once if needed.
				if (queuedDir != -1) {
					if (queuedDir != 0) {
						moveDir = queuedDir;
						animFrame = (moveDir - 1) * framesPerDirection;
					}
					else {
						animFrame = frameBase + (moveDir - 1)
								* framesPerDirection - (moveDir - 1) * 2;
						moveDir = 0;
						queuedDir = -1;
					}
				}
				// Code 2 scores 5. The last one in phase 1 also adds 100 × (stage + 1) and sets
				// phase 4, so the next frame loads levelNumber + 1.
				if (levelMap[cell] == 2) {
					levelMap[cell] = 0;
					dotsLeft--;
					score += 5;
					if (dotsLeft == 0 && phase == 1) {
						phase = 4;
						levelNumber++;
						score += 100 * (stage + 1);
						playEffect(249);
						soundCountdown = soundDuration;
					}
					else {
						playEffect(246);
						soundCountdown = soundDuration;
					}
				}
				else if (levelMap[cell] >= 10 && levelMap[cell] <= 12) {
					if (!onPortal) {
						teleport(levelMap[cell]);
					}
				}
				else if (levelMap[cell] == 8) {
					// Code 8 adds protection frames and costs 50 points. Code 9 gives 100 points
					// and reversed controls. Code 13 starts a 10-second bonus clock and costs 50
					// points.
					powerTimer += powerDuration;
					levelMap[cell] = 0;
					score -= 50;
					playEffect(242);
					soundCountdown = soundDuration;
				}
				else if (levelMap[cell] == 9) {
					boostTimer += boostDuration;
					levelMap[cell] = 0;
					score += 100;
					playEffect(244);
					soundCountdown = soundDuration;
				}
				else if (levelMap[cell] == 13) {
					bonusTime = 10 * 1000;
					bonusWarnTime = 9 * 1000;
					levelMap[cell] = 0;
					score -= 50;
					playEffect(245);
					soundCountdown = soundDuration;
				}
				// stop in front of a wall, open the mouth in front of a dot
				if (moveDir == 3) {
					if (levelMap[cell - 1] == 1) {
						// Stop frame: frameBase + (d - 1) * framesPerDirection - (d - 1) * 2. With
						// framesPerDirection 3 (frameBase 12) and d = 3 this is 12 + 6 - 4 = 14.
						animFrame = frameBase + (moveDir - 1)
								* framesPerDirection - (moveDir - 1) * 2;
						moveDir = 0;
						queuedDir = -1;
					}
					else if (levelMap[cell - 1] == 2) {
						// When the next cell in the direction of travel is code 2, the walk frames
						// switch to that direction's block past bodyFrame.
						animFrame = bodyFrame + (moveDir - 1) * framesPerDirection;
					}
				}
				else if (moveDir == 4) {
					if (levelMap[cell + 1] == 1) {
						animFrame = frameBase + (moveDir - 1)
								* framesPerDirection - (moveDir - 1) * 2;
						moveDir = 0;
						queuedDir = -1;
					}
					else if (levelMap[cell + 1] == 2) {
						animFrame = bodyFrame + (moveDir - 1) * framesPerDirection;
					}
				}
				else if (moveDir == 2) {
					if (levelMap[(playerCellY - 1) * levelWidth
							+ playerCellX] == 1) {
						animFrame = frameBase + (moveDir - 1)
								* framesPerDirection - (moveDir - 1) * 2;
						moveDir = 0;
						queuedDir = -1;
					}
					else if (levelMap[(playerCellY - 1) * levelWidth
							+ playerCellX] == 2) {
						animFrame = bodyFrame + (moveDir - 1) * framesPerDirection;
					}
				}
				else if (moveDir == 1) {
					if (levelMap[(playerCellY + 1) * levelWidth
							+ playerCellX] == 1) {
						animFrame = frameBase + (moveDir - 1)
								* framesPerDirection - (moveDir - 1) * 2;
						moveDir = 0;
						queuedDir = -1;
					}
					else if (levelMap[(playerCellY + 1) * levelWidth
							+ playerCellX] == 2) {
						animFrame = bodyFrame + (moveDir - 1) * framesPerDirection;
					}
				}
			}
			playerSprite.setPosition(playerPixelX, playerPixelY);
			playerSprite.setFrame(animFrame);
			// Walk runs loop inside their own framesPerDirection block; with framesPerDirection 3,
			// direction 2 cycles 3, 4, 5 and 6 wraps back to 3. Between frameBase and bodyFrame,
			// the frames alternate in pairs that start on an even number.
			animFrame++;
			if (animFrame < frameBase) {
				if (animFrame % framesPerDirection == 0) {
					animFrame -= framesPerDirection;
				}
			}
			else if (animFrame <= bodyFrame) {
				if (animFrame % 2 == 0) {
					animFrame -= 2;
				}
			}
			// Centres the player on screen, clamped to the map. With a 176-pixel screen, 16-pixel
			// cells and a 320-pixel map, x 40 gives 88 - 8 - 40 = 40, clamped to 0. x 250 gives
			// -170, clamped to 176 - 320 = -144.
			if (mapWiderThanScreen) {
				mapOffsetX = screenWidth / 2 - cellWidth / 2 - playerPixelX;
				if (mapOffsetX > 0) {
					mapOffsetX = 0;
				}
				else if (mapOffsetX < screenWidth - mapPixelWidth) {
					mapOffsetX = screenWidth - mapPixelWidth;
				}
			}
			if (mapTallerThanScreen) {
				mapOffsetY = playAreaHeight / 2 - cellHeight / 2 - playerPixelY;
				if (mapOffsetY > 0) {
					mapOffsetY = 0;
				}
				else if (mapOffsetY < playAreaHeight - mapPixelHeight) {
					mapOffsetY = playAreaHeight - mapPixelHeight;
				}
			}
		}
		updateEnemies();
		// Each counter wraps to 0 at its frame count; a count of 0 or 1 keeps frame 0.
		powerFrame++;
		if (powerFrame >= powerFrames) {
			powerFrame = 0;
		}
		powerSprite.setFrame(powerFrame);
		boostFrame++;
		if (boostFrame >= boostFrames) {
			boostFrame = 0;
		}
		boostSprite.setFrame(boostFrame);
		bonusFrame++;
		if (bonusFrame >= bonusFrames) {
			bonusFrame = 0;
		}
		bonusSprite.setFrame(bonusFrame);
		portalFrame++;
		// Portal frames change every second update.
		if (portalFrame / 2 >= portalFrames) {
			portalFrame = 0;
		}
		portalSprites[0].setFrame(portalFrame / 2);
		portalSprites[1].setFrame(portalFrame / 2);
		portalSprites[2].setFrame(portalFrame / 2);
	}

	/**
	 * Off the game screen, draws the menu, score or help image through paintSplash. In the game,
	 * phases 2 and 4 show the level-complete picture with the level number. Other phases draw the
	 * maze, pickups, portals, ghosts, player and status bar.
	 */
	public void paintGame(Graphics g) {
		if (resources.currentScreen != GameData.SCREEN_GAME)
			paintSplash(g);
		else {
			if (phase == 2 || phase == 4) {
				g.drawImage(winImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// levelNumber was already advanced, so levelNumber - 1 is the level just cleared.
				int shownLevel = levelNumber - 1;
				// The number is drawn in up to three digit slots. 7 goes in the middle slot, 42
				// draws 4 then 2, and numbers of 100 or more use all three slots, showing the last
				// three digits.
				if (shownLevel < 10) {
					levelDigits.setFrame(shownLevel);
					levelDigits.draw(g,
							levelTextX + (levelDigitWidth + 2),
							levelTextY);
				}
				else if (shownLevel < 100) {
					levelDigits.setFrame(shownLevel / 10);
					levelDigits.draw(g, levelTextX, levelTextY);
					levelDigits.setFrame(shownLevel % 10);
					levelDigits.draw(g,
							levelTextX + (levelDigitWidth + 2),
							levelTextY);
				}
				else {
					levelDigits.setFrame(shownLevel % 1000 / 100);
					levelDigits.draw(g, levelTextX, levelTextY);
					levelDigits.setFrame(shownLevel % 100 / 10);
					levelDigits.draw(g,
							levelTextX + (levelDigitWidth + 2),
							levelTextY);
					levelDigits.setFrame(shownLevel % 10);
					levelDigits.draw(g, levelTextX + (2 * (levelDigitWidth + 2)),
							levelTextY);
				}
			}
			else {
				// The whole screen is cleared to black before drawing is clipped.
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, getHeight());
				g.setClip(0, 0, screenWidth, screenHeight);
				// floorLayer is drawn after the pickups, ghosts and player, so its tiles cover
				// them.
				wallLayer.draw(g, mapOffsetX, mapOffsetY);
				// only the visible cells are drawn
				int startCol;
				int endCol;
				if (!mapWiderThanScreen) {
					startCol = 0;
					endCol = levelWidth;
				}
				else {
					// With mapOffsetX -40 and 16-pixel cells, startCol is 2. Because 40 is not a
					// multiple of 16, one extra column beyond mapColumns is drawn for the partly
					// shown cell.
					startCol = -mapOffsetX / cellWidth;
					endCol = -mapOffsetX % cellWidth == 0 ? startCol
							+ mapColumns : startCol + mapColumns + 1;
					if (endCol > levelWidth) {
						endCol = levelWidth;
					}
				}
				int startRow;
				int endRow;
				if (!mapTallerThanScreen) {
					startRow = 0;
					endRow = levelHeight;
				}
				else {
					startRow = -mapOffsetY / cellHeight;
					endRow = -mapOffsetY % cellHeight == 0 ? startRow
							+ mapRows : startRow + mapRows + 1;
					if (endRow > levelHeight) {
						endRow = levelHeight;
					}
				}
				// startCell walks each row from startCol; each sprite's column and row are
				// recovered with % and / to place it.
				for (int row = startRow; row < endRow; row++) {
					int startCell = row * levelWidth + startCol;
					for (int col = startCol; col < endCol; col++) {
						if (levelMap[startCell] == 2) {
							dotSprite.draw(g,
									startCell % levelWidth * cellWidth + mapOffsetX,
									startCell / levelWidth * cellHeight
											+ mapOffsetY);
						}
						else if (levelMap[startCell] == 8) {
							powerSprite.draw(g,
									startCell % levelWidth * cellWidth + mapOffsetX,
									startCell / levelWidth * cellHeight
											+ mapOffsetY);
						}
						else if (levelMap[startCell] == 9) {
							boostSprite.draw(g,
									startCell % levelWidth * cellWidth + mapOffsetX,
									startCell / levelWidth * cellHeight
											+ mapOffsetY);
						}
						else if (levelMap[startCell] == 13) {
							bonusSprite.draw(g,
									startCell % levelWidth * cellWidth + mapOffsetX,
									startCell / levelWidth * cellHeight
											+ mapOffsetY);
						}
						startCell++;
					}
				}
				// Every recorded portal pair is drawn with its type's sprite.
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < portals[i].size(); j += 2) {
						int col = ((Integer)portals[i].elementAt(j)).intValue();
						int row = ((Integer)portals[i].elementAt(j + 1)).intValue();
						portalSprites[i].draw(g, mapOffsetX + col * cellWidth, mapOffsetY
								+ row * cellHeight);
					}
				}
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < enemies[i].size(); j++) {
						MazeGhost ghost = (MazeGhost)enemies[i].elementAt(j);
						ghost.paint(g);
					}
				}
				// In phase 3 the player is not drawn. The game-over image goes on top, centred
				// vertically on deathOffsetY.
				if (phase == 3) {
					g.setClip(0, 0, screenWidth, screenHeight);
					floorLayer.draw(g, mapOffsetX, mapOffsetY);
					g.drawImage(gameOverImage, 0, deathOffsetY,
							Graphics.LEFT | Graphics.VCENTER);
				}
				else {
					// the player blinks while the power timer runs
					if (powerTimer % 2 == 0) {
						playerSprite.draw(g, mapOffsetX, mapOffsetY);
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					floorLayer.draw(g, mapOffsetX, mapOffsetY);
				}
				// The status bar is anchored to the bottom of the screen.
				g.drawImage(statusBarImage, 0, screenHeight,
						Graphics.BOTTOM | Graphics.LEFT);
				// Shown as MM:SS from whole seconds: 754 seconds draws 1, 2, then 3, 4, that is
				// 12:34.
				int seconds = (int)timeLeft / 1000;
				scoreDigits.setFrame(seconds / 600);
				scoreDigits.draw(g, minutesX, timerY);
				scoreDigits.setFrame(seconds % 600 / 60);
				scoreDigits.draw(g, minutesX + (digitWidth + 1), timerY);
				scoreDigits.setFrame(seconds % 60 / 10);
				scoreDigits.draw(g, secondsX, timerY);
				scoreDigits.setFrame(seconds % 10);
				scoreDigits.draw(g, secondsX + (digitWidth + 1), timerY);
				int scoreStartX = scoreX;
				// A negative score is set to 0 here, which also changes the stored value.
				if (score < 0) {
					score = 0;
				}
				// Five digits with leading zeros: 1234 draws 0, 1, 2, 3, 4.
				scoreDigits.setFrame(score / 10000);
				scoreDigits.draw(g, scoreStartX, scoreY);
				scoreStartX += (digitWidth + 1);
				scoreDigits.setFrame(score % 10000 / 1000);
				scoreDigits.draw(g, scoreStartX, scoreY);
				scoreStartX += (digitWidth + 1);
				scoreDigits.setFrame(score % 1000 / 100);
				scoreDigits.draw(g, scoreStartX, scoreY);
				scoreStartX += (digitWidth + 1);
				scoreDigits.setFrame(score % 100 / 10);
				scoreDigits.draw(g, scoreStartX, scoreY);
				scoreStartX += (digitWidth + 1);
				scoreDigits.setFrame(score % 10);
				scoreDigits.draw(g, scoreStartX, scoreY);
			}
		}
	}

	public int getScore() {
		return score;
	}

	/**
	 * Called by keyReleased with the mask left after the release.
	 */
	public void onKeyState(long keys) {
		stopScrolling(keys);
	}

	/**
	 * Called by keyPressed whenever a bit is set.
	 */
	public void dispatchKeys(long keys) {
		processKeys(keys);
	}
}
