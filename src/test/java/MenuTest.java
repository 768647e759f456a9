/*
 * Drives the started suite the way a user would, through the phone's display. Each test starts at
 * the main menu through Phone, picks list entries or sends commands, and waits until the expected
 * screen is current. It then checks GameData's fields and stored settings. The settings test and
 * the pause test end or destroy the suite and restart it on the same phone, so that a fresh
 * GameData has to read back what was saved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 3, 4 and 12: the menu and its screens, the settings, and leaving. */
public class MenuTest {

	/**
	 * Returns the text only when the item is a StringItem and null for any other item, so the
	 * asserts below compare texts without a failing cast.
	 */
	static String text(Form form, int item) {
		return form.get(item) instanceof StringItem ? ((StringItem) form.get(item)).getText() : null;
	}

	@Test
	public void eachEntryOpensItsScreenAndOkComesBack() throws Exception {
		GameData game = Phone.startToMenu();
		String[] entries = {"Help", "Settings", "High scores", "About"};
		String[] titles = {"Help", "Settings", "High scores", "About"};
		for (int i = 0; i < entries.length; i++) {
			Phone.choose(entries[i]);
			// Choosing an entry switches screens asynchronously, so the loop waits for a Form
			// before reading it; the label only names the wait in the failure message.
			Phone.waitFor(titles[i], () -> Phone.current() instanceof Form);
			Form form = (Form) Phone.current();
			assertEquals(titles[i], form.getTitle());
			// Only the help and about forms get content checks; the other two forms are checked
			// for their title and their OK command.
			if (form == game.helpForm) {
				assertEquals(game.getText(200), text(form, 0));
			}
			if (form == game.aboutForm) {
				// The about text is split over two items, the second holding the version, so the
				// two are joined before comparing.
				assertEquals(game.aboutText + "1.0.0", text(form, 0) + text(form, 1));
			}
			assertTrue(Phone.offers(game.okCommand));
			Phone.command(game.okCommand, form);
			// Waiting for the list again makes sure the next entry is chosen from the menu and not
			// from the form.
			Phone.waitFor("the menu", () -> Phone.current() instanceof List);
		}
		Phone.choose("New game");
		// New game comes last because it leaves the menu for the game screen.
		Phone.waitFor("the game", () -> Phone.current() == game.getGameScreen());
		assertTrue(game.gameRunning);
	}

	@Test
	public void settingsApplyOnOkAndComeBackAfterExit() throws Exception {
		GameData game = Phone.startToMenu();
		GameCanvas canvas = game.getGameScreen();
		Phone.choose("Settings");
		Phone.waitFor("settings", () -> Phone.current() == game.settingsForm);
		ChoiceGroup group = (ChoiceGroup) game.settingsForm.get(0);
		assertEquals(3, group.size());
		assertEquals("Music", group.getString(0));
		assertEquals("Vibration", group.getString(1));
		assertEquals("Sound effects", group.getString(2));
		// The flags follow the group's order (music, vibration, sound effects), so only vibration
		// is on; OK applies them to the three boolean fields at once.
		group.setSelectedFlags(new boolean[] {false, true, false});
		Phone.command(game.okCommand, game.settingsForm);
		assertFalse(game.musicOn);
		assertTrue(game.vibrationOn);
		assertFalse(game.soundOn);

		// sound effects are handed to the phone only while the sound option is on
		canvas.soundIds.removeAllElements();
		canvas.soundClips.removeAllElements();
		// With soundOn false, id 246 must not reach soundIds; with soundOn true, one clip is
		// queued. The flag is set back to false so that the saved value stays 010.
		canvas.playSoundIfEnabled(246);
		assertTrue(canvas.soundIds.isEmpty());
		game.soundOn = true;
		canvas.playSoundIfEnabled(246);
		assertEquals(1, canvas.soundClips.size());
		game.soundOn = false;

		Phone.waitFor("the menu", () -> Phone.current() instanceof List);
		Phone.choose("Exit");
		// The settings are read after Exit has ended the suite, which shows they were saved on the
		// way out, one character per option: 0 for off, 1 for on.
		Phone.waitFor("the suite to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameData));
		assertEquals("010", game.getSetting("cfg"));

		// A new GameData on the same emulator must put cfg back into both the fields and the
		// ChoiceGroup's selection.
		GameData next = Phone.restart();
		assertNotSame(game, next);
		assertEquals("010", next.getSetting("cfg"));
		assertFalse(next.musicOn);
		assertTrue(next.vibrationOn);
		assertFalse(next.soundOn);
		ChoiceGroup shown = (ChoiceGroup) next.settingsForm.get(0);
		assertFalse(shown.isSelected(0));
		assertTrue(shown.isSelected(1));
		assertFalse(shown.isSelected(2));
	}

	@Test
	public void pauseAppSavesAndStartAppShowsTheSameScreen() throws Exception {
		GameData game = Phone.startToMenu();
		Phone.choose("About");
		Phone.waitFor("about", () -> Phone.current() == game.aboutForm);
		// setOptions changes the options without the form; pauseApp must store them at once, which
		// the value 011 shows.
		game.setOptions(false, true, true);
		MIDletBridge.getMIDletAccess(game).pauseApp();
		assertEquals("011", game.getSetting("cfg"));
		// After a pause, startApp must show the screen that was current, here the about form.
		MIDletBridge.getMIDletAccess(game).startApp();
		Phone.waitFor("about again", () -> Phone.current() == game.aboutForm);
		assertEquals(GameData.SCREEN_ABOUT, game.currentScreen);

		// the save went into the record store: a new start reads it back
		MIDletBridge.getMIDletAccess(game).destroyApp(true);
		// After destroyApp, a restarted suite reads musicOn as false from the saved cfg.
		assertFalse(Phone.restart().musicOn);
	}
}
