/*
 * Drives the end of a game through the name box, the score table and the high-score form. endGame
 * sets the canvas score and runs gameOver on a thread of its own, because gameOver keeps running
 * while the name box waits. enter fills the box and sends a command, and scoresShown reads the
 * table back from the form. Other tests cover a refused name, cancelling, and the order and size
 * limit of insertHighscore.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 10 from gameOver on: the name box, the score table and the high-score form. */
public class ScoresTest {

	/** Ends the game as GameCanvas does from its own thread once the time is out. */
	static Thread endGame(GameData game, int score) throws Exception {
		game.getGameScreen().score = score;
		// Run off the test thread, since gameOver stays busy until the name box is answered and
		// would otherwise stall the test.
		Thread gameThread = new Thread(game::gameOver);
		gameThread.start();
		Phone.waitFor("the name box", () -> Phone.current() instanceof TextBox);
		return gameThread;
	}

	static void enter(String name, javax.microedition.lcdui.Command command) throws Exception {
		TextBox box = (TextBox) Phone.current();
		box.setString(name);
		Phone.command(command, box);
	}

	static String scoresShown() throws Exception {
		Phone.waitFor("the high-score form", () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals("High scores", form.getTitle());
		String text = "";
		for (int i = 0; i < form.size(); i++) {
			// Item texts are joined with nothing between them, so each expected string carries
			// every entry's own trailing newline, e.g. "Old 10\n".
			text += ((StringItem) form.get(i)).getText();
		}
		return text;
	}

	@Test
	public void aShortNameIsRefusedAndOkEntersAndSavesTheScore() throws Exception {
		GameData game = Phone.startToMenu();
		game.resetHighscores();
		Thread gameThread = endGame(game, 1234);
		TextBox box = (TextBox) Phone.current();
		assertTrue(Phone.offers(game.confirmCommand));
		assertTrue(Phone.offers(game.cancelCommand));
		// A name the game refuses: an alert with text 23 appears, and the score table stays empty.
		enter("A-1!", game.confirmCommand);
		Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
		assertEquals(game.getText(23), ((Alert) Phone.current()).getString());
		assertTrue("the box waits", gameThread.isAlive());
		assertEquals(0, game.entryCount);
		Phone.command(Alert.DISMISS_COMMAND, Phone.current());
		Phone.waitFor("the box again", () -> Phone.current() == box);

		// Accepted and shown as "Test", so the space and the exclamation mark are dropped from the
		// entered name.
		enter("Te st!", game.confirmCommand);
		assertEquals("Test 1234\n", scoresShown());
		// Gives gameOver up to two seconds to return once the form is up.
		gameThread.join(2000);
		assertFalse(game.gameRunning);

		Phone.exit(game);
		GameData next = Phone.restart();
		assertEquals(1, next.entryCount);
		assertEquals("Test", next.entryNames[0]);
		assertEquals(1234, next.entryScores[0]);
	}

	@Test
	public void cancelEntersNothing() throws Exception {
		GameData game = Phone.startToMenu();
		game.resetHighscores();
		game.insertHighscore(10, "Old");
		endGame(game, 99);
		enter("Nobody", game.cancelCommand);
		assertEquals("Old 10\n", scoresShown());
		assertEquals(1, game.entryCount);
	}

	@Test
	public void insertHighscoreKeepsHighToLowWithTiesAfterAndFiveAtMost() throws Exception {
		GameData game = Phone.startToMenu();
		game.resetHighscores();
		game.insertHighscore(30, "c");
		game.insertHighscore(50, "a");
		game.insertHighscore(40, "b");
		// A tie with the existing 40 goes after it, so b keeps second place and tie takes third.
		assertTrue(game.insertHighscore(40, "tie"));
		assertTrue(game.insertHighscore(20, "e"));
		assertArrayEquals(new String[] {"a", "b", "tie", "c", "e"}, game.entryNames);
		assertArrayEquals(new int[] {50, 40, 40, 30, 20}, game.entryScores);

		assertFalse("full and no higher", game.insertHighscore(20, "f"));
		// 45 goes between 50 and 40, which pushes the lowest entry e out and keeps the count at
		// five.
		assertTrue(game.insertHighscore(45, "g"));
		assertEquals(5, game.entryCount);
		assertArrayEquals(new String[] {"a", "g", "b", "tie", "c"}, game.entryNames);
	}
}
