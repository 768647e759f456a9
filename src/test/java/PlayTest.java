/*
 * Plays real games with the game loop running, through the phone's keys and commands, so every
 * check waits on the canvas state instead of stepping it. newGame starts level 1 and empties the
 * four enemy lists, so no ghost gets in the way. The tests steer to a wall, pause and resume
 * through the menu, and run the clock out to the name entry, the scores and a fresh game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Jobs 5, 9 and 10 in the running game: New game, steering, pause and game over. */
public class PlayTest {

	static GameCanvas newGame(GameData game) throws Exception {
		GameCanvas canvas = game.getGameScreen();
		Phone.choose("New game");
		// The enemy lists are emptied only after level 1 is running, because loading the level
		// fills them.
		Phone.waitFor("level 1", () -> canvas.gameState == GameCanvas.STATE_RUNNING && canvas.level == 1);
		for (int i = 0; i < 4; i++) {
			canvas.enemies[i].removeAllElements();
		}
		return canvas;
	}

	@Test
	public void theKeysSteerThePlayerUntilAWallAndTheMapScrolls() throws Exception {
		GameData game = Phone.startToMenu();
		GameCanvas canvas = newGame(game);
		assertSame(canvas, Phone.current());
		assertEquals(24, canvas.cols);
		assertEquals(0, canvas.score);
		Phone.key(Canvas.KEY_NUM6);
		// KEY_NUM6 is held for 300 ms, and the player keeps running right from the start tile
		// until the wall stops it on column 10.
		Phone.waitFor("the wall at column 11", () -> canvas.tileX == 10 && canvas.moveDir == GameCanvas.DIR_NONE);
		// Each dot is worth 5 points, so a score of 20 means four dots on the way.
		assertEquals("four dots", 20, canvas.score);
		// The camera centres the player: half the 176-pixel screen (88), less half a 16-pixel tile
		// (8), less the player's x of 10 × 16 = 160, gives -80.
		assertEquals("the map scrolls with the player", 88 - 8 - 160, canvas.offsetX);
	}

	@Test
	public void softKeyOnePausesAndResumeGoesOnWithoutChargingTheMenuTime() throws Exception {
		GameData game = Phone.startToMenu();
		GameCanvas canvas = newGame(game);
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the menu", () -> Phone.current() instanceof List);
		assertEquals("Resume", ((List) Phone.current()).getString(0));
		// The menu stays up for 2 s; after Resume, less than 1.5 s of time may be gone, so the
		// pause must not be charged to timeLeft.
		long left = canvas.timeLeft;
		Thread.sleep(2000);
		Phone.choose("Resume");
		Phone.waitFor("the game", () -> Phone.current() == canvas && canvas.gameThread != null);
		// Gives the loop a few frames after resuming before the clock is read.
		Thread.sleep(300);
		assertEquals(1, canvas.level);
		assertTrue("time left " + canvas.timeLeft + " of " + left, left - canvas.timeLeft < 1500);

		// paused in bonus time, the bonus keeps its time and the clock gains none
		canvas.bonusWarnAt = canvas.bonusTimeLeft = 9000;
		// Both bonus values are set to 9000 ms so that the pause happens during bonus time.
		Phone.key(Phone.SOFT1);
		Phone.waitFor("the menu", () -> Phone.current() instanceof List);
		left = canvas.timeLeft;
		long bonus = canvas.bonusTimeLeft;
		Thread.sleep(2000);
		Phone.choose("Resume");
		Phone.waitFor("the game", () -> Phone.current() == canvas && canvas.gameThread != null);
		Thread.sleep(300);
		// During bonus time the clock stands still, so timeLeft must not grow, and the bonus loses
		// under 1.5 s despite the 2 s spent in the menu.
		assertTrue("time left " + canvas.timeLeft + " of " + left, canvas.timeLeft <= left);
		assertTrue("bonus " + canvas.bonusTimeLeft + " of " + bonus, bonus - canvas.bonusTimeLeft < 1500);
	}

	@Test
	public void whenTheTimeIsOutAKeyAsksTheNameThenTheScoresShow() throws Exception {
		GameData game = Phone.startToMenu();
		GameCanvas canvas = newGame(game);
		canvas.score = 345;
		// With 1 ms left, the next tick runs the clock out; the test waits until the game-over
		// image has dropped at least halfway down the play area.
		canvas.timeLeft = 1;
		Phone.waitFor("the slide", () -> canvas.gameState == GameCanvas.STATE_DYING
				&& canvas.dropY >= canvas.playBottom / 2);
		assertSame(canvas, Phone.current());
		// A key then opens the name box, and the confirmed name and score become the first
		// high-score entry.
		Phone.key(Canvas.KEY_NUM5);
		Phone.waitFor("the name box", () -> Phone.current() instanceof TextBox);
		((TextBox) Phone.current()).setString("Player");
		Phone.command(game.confirmCommand, Phone.current());
		Phone.waitFor("the scores", () -> Phone.current() instanceof Form);
		assertEquals("Player", game.entryNames[0]);
		assertEquals(345, game.entryScores[0]);

		Phone.command(game.okCommand, Phone.current());
		Phone.waitFor("the menu", () -> Phone.current() instanceof List);
		// A second new game must start from score 0 and world 0, not from the values of the ended
		// game.
		newGame(game);
		assertEquals(0, canvas.score);
		assertEquals(0, canvas.world);
	}
}
