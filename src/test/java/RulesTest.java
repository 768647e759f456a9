/*
 * Checks the rules by calling updateGame directly, one tick per call. The canvas belongs to a
 * suite whose loop was stopped by pausing into the menu, so no game thread races the test. Every
 * test starts from level 1, freshly loaded by load, with score 1000, no ghosts and no shield. tick
 * sets the key bits the loop would read, place puts the player on a tile at rest, and cell edits
 * the map.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play (jobs 5 to 8), stepped one tick at a time on the game screen of a started
 * suite, with the game loop held in the menu.
 */
public class RulesTest {

	/**
	 * Short names for the key bits that tick writes into keyState; 0 means no key.
	 */
	static final long LEFT = GameCanvas.BIT_LEFT, RIGHT = GameCanvas.BIT_RIGHT, UP = GameCanvas.BIT_UP,
			DOWN = GameCanvas.BIT_DOWN, FIRE = GameCanvas.BIT_FIRE;

	static GameData game;
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		// Starts one real game for the whole class, then pauses it with soft key 1; once
		// gameThread is null, the tests can call updateGame themselves.
		game = Phone.startToMenu();
		canvas = game.getGameScreen();
		Phone.choose("New game");
		Phone.waitFor("level 1", () -> canvas.gameState == GameCanvas.STATE_RUNNING);
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the menu", () -> canvas.gameThread == null);
	}

	@Before
	public void levelOne() {
		load(1);
	}

	/** Loads a level as the game does on its next tick, without its ghosts. */
	static void load(int level) {
		canvas.level = level;
		// Clearing the clock lets the level load set a fresh time, and a score of 1000 leaves room
		// for the point losses checked below.
		canvas.timeLeft = 0;
		canvas.pausedAt = 0;
		canvas.score = 1000;
		canvas.gameState = GameCanvas.STATE_LOAD_LEVEL;
		// In STATE_LOAD_LEVEL a single call builds the level and its ghosts, so the enemy lists
		// can only be emptied after it.
		canvas.updateGame(0);
		for (int i = 0; i < 4; i++) {
			canvas.enemies[i].removeAllElements();
		}
		// Cleared so that each test starts unshielded.
		canvas.shieldTimer = 0;
	}

	static void tick(long keys) {
		// 0 holds no key for this tick.
		canvas.keyState = keys;
		canvas.updateGame(0);
	}

	static void ticks(int n, long keys) {
		for (int i = 0; i < n; i++) {
			tick(keys);
		}
	}

	/**
	 * Leaves the player at rest with no queued turn, so a turn pressed earlier cannot carry over.
	 */
	static void place(int col, int row) {
		canvas.setTilePos(col, row);
		canvas.moveDir = GameCanvas.DIR_NONE;
		canvas.queuedDir = -1;
	}

	/**
	 * The map is row-major with cols cells per row; 1 is used below as a wall.
	 */
	static void cell(int col, int row, int value) {
		canvas.cells[row * canvas.cols + col] = (byte) value;
	}

	@Test
	public void turnsWaitForTheTileEdgeReversalsAreAtOnceAndWallsStop() {
		// row 14 of level 1 is open from column 1 to 22, with walls below
		place(5, 14);
		// Tile 5 is at x 80, and two ticks right reach 84.
		ticks(2, RIGHT);
		assertEquals(84, canvas.pixelX);
		// Left is the opposite way, so it acts on this tick without waiting for a tile edge and
		// brings x back to 80.
		tick(LEFT);
		assertEquals("reversed at once", 80, canvas.pixelX);
		assertEquals(GameCanvas.DIR_RIGHT, canvas.moveDir);

		// Down is a turn and waits for an edge: x goes on to 76 while y stays at 14 × 16 = 224.
		tick(DOWN);
		assertEquals("the turn waits", 76, canvas.pixelX);
		assertEquals(224, canvas.pixelY);
		// Three more ticks reach 64, the edge of tile 4, and the wall below ends the move there
		// instead of turning into it.
		ticks(3, 0);
		assertEquals("a wall below stops it at the edge", 64, canvas.pixelX);
		assertEquals(GameCanvas.DIR_NONE, canvas.moveDir);

		// near the edge a turn to a free cell snaps back onto the tile
		ticks(2, RIGHT);
		// Two ticks right leave x just past 64; up is free, so the turn is taken at once with x
		// snapped back to 64, and the next tick moves y from 224 to 220.
		tick(UP);
		assertEquals(64, canvas.pixelX);
		assertEquals(GameCanvas.DIR_DOWN, canvas.moveDir);
		tick(0);
		assertEquals(220, canvas.pixelY);

		place(5, 14);
		ticks(3, RIGHT);
		// Fire while moving right lets the player finish its tile and stop at x 96 (tile 6), where
		// three idle ticks leave it.
		tick(FIRE);
		ticks(4, 0);
		assertEquals("fire stops at the next tile", 96, canvas.pixelX);
		ticks(3, 0);
		assertEquals(96, canvas.pixelX);

		place(3, 14);
		// Twelve ticks left from tile 3 would pass x 0, so the wall at column 0 holds the player
		// at 16, which is tile 1.
		ticks(12, LEFT);
		assertEquals("the wall at column 0", 16, canvas.pixelX);
	}

	@Test
	public void tilesTallerThanWideLineUpOnTheirHeight() {
		// With tiles 20 high and 16 wide, five ticks right from tile 1 must still land on tile 2
		// and its dot; finally restores 16 so a failed assert does not change later tests.
		canvas.tileH = 20;
		try {
			place(1, 1);
			ticks(5, RIGHT);
			assertEquals("the dot on the next tile", 1005, canvas.score);
			assertEquals(2, canvas.tileX);
		} finally {
			canvas.tileH = 16;
		}
	}

	@Test
	public void dotsScoreAndTheLastOneBringsTheNextLevel() {
		int dots = canvas.coinsLeft;
		// Five ticks right from tile 1 collect the dot on tile 2: 5 points, one dot fewer, and the
		// effect timer set to effectTicks.
		place(1, 1);
		ticks(5, RIGHT);
		assertEquals(1005, canvas.score);
		assertEquals(dots - 1, canvas.coinsLeft);
		assertEquals(canvas.effectTicks, canvas.effectTimer);

		// With coinsLeft forced to 1, the next dot is the last: 1005 + 5 + 100 × (world 0 + 1) =
		// 1110, and the level moves to 2.
		canvas.coinsLeft = 1;
		ticks(4, 0);
		assertEquals("+5 and 100 x (world + 1)", 1110, canvas.score);
		assertEquals(2, canvas.level);
		// The new level is built on the following tick, which is when cols changes to 9.
		tick(0);
		assertEquals("level 2 is the smaller map", 9, canvas.cols);

		long before = canvas.timeLeft;
		int score = canvas.score;
		// Level 3 is world 1 with 120000 ms and a score of 1000 + 1000; level 5 is world 2 with
		// 90000 ms and 1000 + 2000, so the score grows by 1000 per world.
		load(3);
		assertEquals(1, canvas.world);
		assertEquals("the first level of world 1", 1000 + 1000, canvas.score);
		assertEquals(120000, canvas.timeLeft);
		load(5);
		assertEquals("world 2 gives a quarter less", 90000, canvas.timeLeft);
		assertEquals(1000 + 2000, canvas.score);
		assertTrue(before > 0 && score > 0);
	}

	/**
	 * Gathers the kind of every ghost in all four lists and sorts them, so the check does not
	 * depend on list order.
	 */
	static int[] ghostKinds() {
		int[] kinds = new int[0];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < canvas.enemies[i].size(); j++) {
				kinds = Arrays.copyOf(kinds, kinds.length + 1);
				kinds[kinds.length - 1] = ((Ghost) canvas.enemies[i].elementAt(j)).kind;
			}
		}
		Arrays.sort(kinds);
		return kinds;
	}

	@Test
	public void fromWorldOneOnTheGhostKindsStepUp() {
		// Keeps the ghosts that the load creates: level 1 has one of each kind, and level 3 has
		// six, with a second wanderer and a second stop-and-go.
		canvas.level = 1;
		canvas.gameState = GameCanvas.STATE_LOAD_LEVEL;
		canvas.updateGame(0);
		assertArrayEquals(new int[] {0, 1, 2, 3}, ghostKinds());
		canvas.level = 3;
		canvas.gameState = GameCanvas.STATE_LOAD_LEVEL;
		canvas.updateGame(0);
		assertArrayEquals(new int[] {0, 0, 1, 2, 3, 3}, ghostKinds());
	}

	@Test
	public void shieldReverseAndBonusTimeItems() throws Exception {
		// Cells 8, 9 and 13 are the shield, reverse and bonus items on row 14. Five ticks right
		// from tile 5 take the shield: minus 50 points, shieldTimer set to shieldDuration, and the
		// cell emptied.
		cell(6, 14, 8);
		cell(8, 14, 9);
		cell(10, 14, 13);
		place(5, 14);
		ticks(5, RIGHT);
		assertEquals("shield", 950, canvas.score);
		assertEquals(canvas.shieldDuration, canvas.shieldTimer);
		assertEquals(0, canvas.cells[14 * canvas.cols + 6]);

		// Eight more ticks reach column 8, where the reverse item adds 100 and starts
		// reverseTimer.
		ticks(8, 0);
		assertEquals("reverse", 1050, canvas.score);
		assertTrue(canvas.reverseTimer > 0);
		place(8, 14);
		ticks(2, RIGHT);
		// With the controls reversed, right moves left: two ticks from x 128 give 124.
		assertEquals("the controls are reversed", 124, canvas.pixelX);
		canvas.reverseTimer = 0;

		place(9, 14);
		// The walk from tile 9 reaches the bonus item on tile 10, which costs 50 and sets 10000 ms
		// of bonus time.
		ticks(5, RIGHT);
		assertEquals("bonus time", 1000, canvas.score);
		assertEquals(10000, canvas.bonusTimeLeft);
		long clock = canvas.timeLeft;
		// The 30 ms sleep lets real time pass before the tick, so the bonus shrinks while timeLeft
		// stays.
		Thread.sleep(30);
		tick(0);
		assertEquals("the clock stands still", clock, canvas.timeLeft);
		assertTrue(canvas.bonusTimeLeft < 10000);

		// A bonus of 8950 under the 9000 mark gives one beep: the mark drops to the whole second
		// below, 8000, and the effect timer restarts, already one tick down.
		canvas.bonusTimeLeft = 8950;
		canvas.bonusWarnAt = 9000;
		canvas.effectTimer = -1;
		tick(0);
		assertEquals("a beep each second", 8000, canvas.bonusWarnAt);
		assertEquals(canvas.effectTicks - 1, canvas.effectTimer);
	}

	@Test
	public void teleportersMoveWithinTheirGroupAndALoneOneIsRemoved() {
		// Level 1 has four teleporters in group 0 and none in group 1; the one on row 13, column 1
		// had no partner and is gone.
		assertEquals(4, canvas.teleporters[0].size());
		assertEquals(0, canvas.teleporters[1].size());
		assertEquals("the lone one", 0, canvas.cells[13 * canvas.cols + 1]);

		// Walking right from 7, 7 enters a teleporter and comes out at 18, 13; standing on the
		// exit for two ticks does not send the player back.
		place(7, 7);
		ticks(5, RIGHT);
		assertEquals(18, canvas.tileX);
		assertEquals(13, canvas.tileY);
		ticks(2, 0);
		assertEquals("no warp back while standing", 18, canvas.tileX);
	}

	/** A ghost one step before the tile, heading onto it. */
	static Ghost ghost(int kind, int col, int row, int direction) {
		Ghost ghost = new Ghost(canvas, kind);
		ghost.setTile(col, row);
		ghost.direction = direction;
		// Moves the ghost one step back against its direction, so its first update lands it
		// exactly on the tile, where it picks a way; NONE leaves it on the tile.
		if (direction == Ghost.LEFT || direction == Ghost.RIGHT) {
			ghost.pixelX -= (direction == Ghost.RIGHT ? 1 : -1) * ghost.stepX;
		} else if (direction != Ghost.NONE) {
			ghost.pixelY -= (direction == Ghost.DOWN ? 1 : -1) * ghost.stepY;
		}
		return ghost;
	}

	@Test
	public void theFourGhostKindsMoveByTheirRules() {
		canvas.level = 5;
		canvas.turnChance = 0;
		// The player stands at 1, 14, on the ghosts' row and to their left, which gives the
		// chasers a target.
		place(1, 14);

		Ghost wanderer = ghost(0, 6, 14, Ghost.RIGHT);
		wanderer.update();
		assertEquals("keeps its way", Ghost.RIGHT, wanderer.direction);
		// Walls to the right and above, together with the wall below row 14, leave only the way
		// back, so the wanderer turns left; both cells are reopened afterwards.
		cell(7, 14, 1);
		cell(6, 13, 1);
		wanderer = ghost(0, 6, 14, Ghost.RIGHT);
		wanderer.update();
		assertEquals("turns back in a dead end", Ghost.LEFT, wanderer.direction);
		cell(7, 14, 0);
		cell(6, 13, 0);

		// The hunter, heading up on the player's row, sees along open cells to column 1 and turns
		// left; a wall at column 3 blocks the sight, and it keeps going up.
		Ghost hunter = ghost(1, 6, 14, Ghost.UP);
		hunter.update();
		assertEquals("chases on sight", Ghost.LEFT, hunter.direction);
		cell(3, 14, 1);
		hunter = ghost(1, 6, 14, Ghost.UP);
		hunter.update();
		assertEquals("a wall between", Ghost.UP, hunter.direction);
		cell(3, 14, 0);

		// The greedy ghost heads left toward the player's smaller column, at half of halfTileW;
		// while a shield runs, it stops instead.
		Ghost greedy = ghost(2, 6, 14, Ghost.NONE);
		greedy.update();
		assertEquals(Ghost.LEFT, greedy.direction);
		assertEquals("half steps", canvas.halfTileW / 2, greedy.stepX);
		canvas.shieldTimer = 5;
		greedy = ghost(2, 6, 14, Ghost.NONE);
		greedy.update();
		assertEquals("no chase while shielded", Ghost.NONE, greedy.direction);
		canvas.shieldTimer = 0;

		// After two updates the stop-and-go ghost stands with stepX 0 and no direction; the third
		// update restores halfTileW and heads it left.
		Ghost stopAndGo = ghost(3, 6, 14, Ghost.NONE);
		stopAndGo.update();
		stopAndGo.update();
		assertEquals(0, stopAndGo.stepX);
		assertEquals(Ghost.NONE, stopAndGo.direction);
		stopAndGo.update();
		assertEquals(canvas.halfTileW, stopAndGo.stepX);
		assertEquals(Ghost.LEFT, stopAndGo.direction);

		// While bonus time runs, its update leaves x at 96, which is 6 × 16.
		canvas.bonusTimeLeft = 5000;
		stopAndGo.update();
		assertEquals("bonus time holds the ghosts", 96, stopAndGo.pixelX);
		canvas.bonusTimeLeft = 0;
	}

	@Test
	public void aGhostCostsTenSecondsAnd25PointsUnlessShielded() {
		// The ghost sits on the player's tile. Shielded, the touch costs nothing; unshielded, it
		// costs 25 points and 10 s, puts the player back on 1, 1 and starts a new shield.
		canvas.timeLeft = 60000;
		place(10, 14);
		Ghost ghost = ghost(0, 10, 14, Ghost.NONE);
		// The ghost's sprite is put on the player's pixels so that the two overlap.
		ghost.sprite.setPosition(canvas.pixelX, canvas.pixelY);
		canvas.enemies[0].addElement(ghost);
		canvas.shieldTimer = 3;
		tick(0);
		assertEquals(1000, canvas.score);
		canvas.shieldTimer = 0;
		ghost.sprite.setPosition(canvas.pixelX, canvas.pixelY);
		tick(0);
		assertEquals(975, canvas.score);
		// From 60000 ms, the hit takes 10000, plus at most a little real time spent in the tick.
		assertTrue(canvas.timeLeft <= 50000 && canvas.timeLeft > 49000);
		assertEquals("back at the start", 1, canvas.tileX);
		assertEquals(1, canvas.tileY);
		assertEquals(canvas.shieldDuration, canvas.shieldTimer);
	}

	@Test
	public void theClockBeepsEachSecondOfTheLastTenAndRunsOut() {
		// At 20500 ms the 21000 mark is passed: nearTimeout is set and warnAt drops to 20000, but
		// above ten seconds no beep starts.
		canvas.timeLeft = 20500;
		canvas.warnAt = 21000;
		canvas.effectTimer = -1;
		tick(0);
		assertTrue(canvas.nearTimeout);
		assertEquals(20000, canvas.warnAt);
		assertEquals("no beep before the last ten", -1, canvas.effectTimer);
		// At 9500 warnAt drops to 9000 and a beep starts; the next tick passes no mark and clears
		// nearTimeout.
		canvas.timeLeft = 9500;
		tick(0);
		assertEquals(9000, canvas.warnAt);
		assertEquals(canvas.effectTicks - 1, canvas.effectTimer);
		tick(0);
		assertFalse("once a second", canvas.nearTimeout);

		// At 0 the game dies, and the game-over image starts half its own height above the top.
		canvas.timeLeft = 0;
		tick(0);
		assertEquals(GameCanvas.STATE_DYING, canvas.gameState);
		assertEquals(-canvas.gameOverImage.getHeight() / 2, canvas.dropY);
	}

	@Test
	public void theCameraFollowsClampedAndASmallMapIsCentred() {
		// At 1, 1 the camera is clamped to 0, 0. At 12, 8 it centres: 88 − 8 − 12 × 16 and 100 − 8
		// − 8 × 16. At 22, 14 it clamps to the far edge: 176 − 24 × 16 and 200 − 256.
		place(1, 1);
		tick(0);
		assertEquals(0, canvas.offsetX);
		assertEquals(0, canvas.offsetY);
		place(12, 8);
		tick(0);
		assertEquals(88 - 8 - 192, canvas.offsetX);
		assertEquals(100 - 8 - 128, canvas.offsetY);
		place(22, 14);
		tick(0);
		assertEquals(176 - 384, canvas.offsetX);
		assertEquals(200 - 256, canvas.offsetY);
		// Offsets -208 and -56, plus 8 for a tile's middle, locate the corner wall at 23, 15 and
		// the floor at 21, 14, which must match the middle colours of images 48 and 32.
		Image screen = render();
		assertEquals("the corner wall", Phone.colour(game.loadImage(48)), pixel(screen, 23 * 16 - 208 + 8, 15 * 16 - 56 + 8));
		assertEquals("the floor beside the player", Phone.colour(game.loadImage(32)), pixel(screen, 21 * 16 - 208 + 8, 14 * 16 - 56 + 8));
		// Level 2's 144-pixel map is smaller than the view, so it is centred: (176 − 144) / 2 and
		// (200 − 144) / 2.
		load(2);
		assertEquals((176 - 144) / 2, canvas.offsetX);
		assertEquals((200 - 144) / 2, canvas.offsetY);
	}

	@Test
	public void theHudShowsMinutesSecondsAndFiveScoreDigits() {
		// digits 0 to 9 drawn in colours 0 to 9, to read them back
		Image digits = Image.createImage(60, 8);
		Graphics g = digits.getGraphics();
		for (int d = 0; d < 10; d++) {
			// Colour d is the value d itself, so the low four bits of a read pixel give the digit
			// back.
			g.setColor(d);
			g.fillRect(d * 6, 0, 6, 8);
		}
		Sprite font = canvas.digitFont;
		// A strip of 6 × 8 cells replaces the font, which finally restores.
		canvas.digitFont = new Sprite(digits, 6, 8);
		try {
			tick(0);
			// 754000 ms is 12 min 34 s; a negative score shows as 00000.
			canvas.timeLeft = 754000;
			canvas.score = 12345;
			assertEquals("12345", hud(canvas.scoreX, 5));
			assertEquals("1234", hud(canvas.minutesX, 2) + hud(canvas.secondsX, 2));
			canvas.score = -20;
			assertEquals("00000", hud(canvas.scoreX, 5));
		} finally {
			canvas.digitFont = font;
		}
	}

	/** The game screen as renderGame draws it. */
	static Image render() {
		Image screen = Image.createImage(176, 220);
		// currentScreen is SCREEN_GAME only for the render and then goes back to the menu, where
		// the paused suite sits.
		game.currentScreen = GameData.SCREEN_GAME;
		canvas.renderGame(screen.getGraphics());
		game.currentScreen = GameData.SCREEN_MENU;
		return screen;
	}

	static int pixel(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	/** Reads n digits from x on, on the row of the time or the score. */
	static String hud(int x, int n) {
		Image screen = render();
		int y = x == canvas.scoreX ? canvas.scoreY : canvas.timerY;
		String digits = "";
		for (int i = 0; i < n; i++) {
			// Samples one pixel inside each digit, 7 pixels apart and one pixel in from its top
			// left corner.
			digits += pixel(screen, x + i * 7 + 1, y + 1) & 0xF;
		}
		return digits;
	}
}
