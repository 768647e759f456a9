import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator's headless device, started as org.microemu.app.Headless
 * does, with the suite's JAD and its MIDlet class on this class path.
 */
class Phone {

	static final int SOFT1 = -6;

	static GameData start(String... deviceArgs) throws Exception {
		String[] suite = {"--quiet", "--propertiesjad", "target/maze.jad", "--appclassloader", "system", "GameData"};
		String[] args = new String[deviceArgs.length + suite.length];
		System.arraycopy(deviceArgs, 0, args, 0, deviceArgs.length);
		System.arraycopy(suite, 0, args, deviceArgs.length, suite.length);
		Headless.main(args);
		return midlet();
	}

	/** Starts the suite and goes past the intro and the loading to the main menu. */
	static GameData startToMenu() throws Exception {
		GameData game = start();
		waitFor("the loading", () -> game.loaded && game.getGameScreen().loadProgress == 0);
		key(Canvas.KEY_NUM5);
		waitFor("the menu", () -> current() instanceof List);
		return game;
	}

	/** Picks an entry of the list shown, as the select key does. */
	static void choose(String label) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				command(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(label + " is not in the list");
	}

	static Common emulator() throws Exception {
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return (Common) instance.get(null);
	}

	/** Starts the suite again on the same phone, as a user does after leaving it. */
	static GameData restart() throws Exception {
		emulator().initMIDlet(true);
		return midlet();
	}

	/** The colour at the middle of an image. */
	static int colour(Image image) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	/** The colour the phone's screen shows at x, y. */
	static int screen(int x, int y) throws Exception {
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		Image shown = (Image) ((EmulatorContext) context.get(emulator())).getDisplayComponent().getDisplayImage();
		if (shown == null) {
			return -1; // nothing painted yet
		}
		int[] pixel = new int[1];
		shown.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	static GameData midlet() {
		return (GameData) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Holds the key down for a few frames of the game, then lets it go. */
	static void key(int code) throws Exception {
		display().keyPressed(code);
		Thread.sleep(300);
		display().keyReleased(code);
		Thread.sleep(100);
	}

	/** True when the screen shown offers the command on a key. */
	static boolean offers(Command command) {
		java.util.Vector shown = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < shown.size(); i++) {
			if (((org.microemu.device.ui.CommandUI) shown.elementAt(i)).getCommand() == command) {
				return true;
			}
		}
		return false;
	}

	/** Leaves the suite as the menu's Exit does. */
	static void exit(GameData game) throws Exception {
		command(game.exitCommand, game.menuList);
	}

	static void command(Command command, Displayable on) throws Exception {
		display().commandAction(command, on);
		Thread.sleep(100);
	}

	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited in vain for " + what);
			}
			Thread.sleep(50);
		}
	}
}
