/*
 * Covers the suite's launch: the intro on the canvas, the loading screen after it, and the menu
 * that a key press then opens. Screen pixels are compared with colours that Phone takes from the
 * game's own images, not with fixed values. A second test starts on a display of another size and
 * checks that the game stops on an error form whose Exit ends the suite.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the suite opens on the intro, then the loading screen, then a key opens the menu. */
public class StartTest {

	@Test
	public void introThenLoadingThenAKeyOpensTheMenuWithItsJingle() throws Exception {
		GameData game = Phone.start();
		GameCanvas canvas = game.getGameScreen();
		int intro = Phone.colour(game.loadImage(0));
		Phone.waitFor("the intro", () -> Phone.current() == canvas && Phone.screen(88, 110) == intro);

		// A key pressed during the intro must be ignored, so the canvas stays current.
		Phone.key(Canvas.KEY_NUM5);
		assertSame("no key leaves the intro before the loading ends", canvas, Phone.current());

		int loading = Phone.colour(game.loadImage(2));
		Phone.waitFor("the loading screen", () -> Phone.screen(88, 110) == loading);
		// Loading counts as done only once the game has set loaded and the canvas has put its
		// progress back to zero.
		Phone.waitFor("the loading", () -> game.loaded && canvas.loadProgress == 0);
		assertEquals("the bar's place is filled", loading, Phone.screen(170, 218));
		assertTrue(canvas.soundIds.contains(new Integer(249)));

		Phone.key(Canvas.KEY_NUM5);
		Phone.waitFor("the menu", () -> Phone.current() instanceof List);
		List menu = (List) Phone.current();
		String[] entries = {"New game", "Help", "Settings", "High scores", "About", "Exit"};
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], menu.getString(i));
		}
		assertTrue("the jingle", canvas.soundIds.contains(new Integer(160)));
	}

	@Test
	public void aDisplayOfAnotherSizeStopsOnTheErrorForm() throws Exception {
		Phone.start("--resizableDevice", "200", "240");
		Phone.waitFor("the error form", () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals("Error", form.getTitle());
		assertEquals("This phone's display is not supported. The game cannot start.",
				((StringItem) form.get(0)).getText());
		// Waits three seconds so the check shows the form stays up, not merely that it appeared
		// once.
		Thread.sleep(3000);
		assertSame(form, Phone.current());
		GameData game = Phone.midlet();
		assertNull("no menu is built", game.menuList);

		assertTrue("the form offers Exit", Phone.offers(game.backCommand));
		Phone.command(game.backCommand, form);
		// The back command on the error form ends the suite, so the current MIDlet is no longer
		// this game.
		Phone.waitFor("the suite to end", () -> MIDletBridge.getCurrentMIDlet() != game);
	}
}
