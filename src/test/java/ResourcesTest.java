import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: GameData's resource readers, strings, values, random numbers, flags and settings. */
public class ResourcesTest {

	static GameData game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.startToMenu();
	}

	static String head(byte[] data) throws Exception {
		return new String(data, 0, 4, "ISO-8859-1");
	}

	@Test
	public void packedEntriesAreFoundByIdToTheLastOne() throws Exception {
		byte[] whole = GameData.readResource(game, "/res.raw");
		int count = whole[0];
		assertEquals("the id of the last index entry", 249, whole[1 + (count - 1) * 10] & 0xFF);

		byte[] first = new byte[5];
		GameData.readResourceInto(game, "/res.raw", first);
		assertArrayEquals(java.util.Arrays.copyOf(whole, 5), first);

		byte[] last = GameData.readEntry(249);
		assertEquals("RIFF", head(last));
		assertEquals(4, game.getCurrentType());
		assertEquals("\u0089PNG", head(GameData.readEntry(2)));
		assertEquals(0, game.getCurrentType());
		assertNull(GameData.readEntry(99));

		byte[] streamed = new byte[last.length];
		InputStream in = GameData.openEntryStream(249);
		new DataInputStream(in).readFully(streamed);
		assertArrayEquals(last, streamed);
		assertNull(GameData.openEntryStream(99));

		// the same entries from a copy held in memory
		GameData.cachedData = whole;
		try {
			assertArrayEquals(last, GameData.readEntry(249));
			assertNull(GameData.readEntry(99));
		} finally {
			GameData.cachedData = null;
		}
	}

	@Test
	public void imagesComeFromTheEntriesOrElseFromAPngNamedInHex() throws Exception {
		assertEquals(176, game.loadImage(2).getWidth());
		assertEquals(220, game.loadImage(2).getHeight());
		assertNull(GameData.readEntry(0));
		assertEquals("/_0.png", 176, game.loadImage(0).getWidth());
		assertNull(game.loadImage(0x5A));
	}

	static String line(String text) throws Exception {
		return GameData.readLine(new InputStreamReader(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), "ISO-8859-1"));
	}

	@Test
	public void readLineEndsAtCarriageReturnsAndJoinsPrefixCodes() throws Exception {
		InputStreamReader in = new InputStreamReader(new ByteArrayInputStream("ab\r\ncd\re".getBytes("ISO-8859-1")), "ISO-8859-1");
		assertEquals("ab", GameData.readLine(in));
		assertEquals("cd", GameData.readLine(in));
		assertEquals("e", GameData.readLine(in));
		assertEquals("a bare line feed is dropped", "ab", line("a\nb"));
		assertEquals("\u0120\u0041", line("\u0001\u0020\u0000A"));
	}

	@Test
	public void valuesRandomNumbersFlagsAndSettings() throws Exception {
		assertEquals(16, game.lookupValue(1));
		assertEquals(65530, game.lookupValue(5000));
		assertEquals(-1, game.lookupValue(4711));

		boolean[] seen = new boolean[7];
		for (int i = 0; i < 500; i++) {
			int n = GameData.nextRandom(7);
			assertTrue(n >= 0 && n < 7);
			seen[n] = true;
		}
		for (boolean b : seen) {
			assertTrue("every value comes up", b);
		}

		assertFalse(game.unlock(game.flags.length));
		assertTrue(game.unlock(5));
		assertEquals(1, game.flags[5]);

		game.putSetting("level", "7", false);
		game.putBinarySetting(1, new byte[] {9, 8}, true);
		assertEquals("7", game.getSetting("level"));
		assertNull(game.getSetting("none"));
		assertNull(game.getBinarySetting(3));

		Phone.exit(game);
		GameData next = Phone.restart();
		assertEquals(1, next.flags[5]);
		assertEquals("7", next.getSetting("level"));
		assertArrayEquals(new byte[] {9, 8}, next.getBinarySetting(1));
		game = next;
	}

	/**
	 * A strings file of two blocks, as DATA.md lays it out, buffered as the game's resource stream
	 * is; the small buffer stands for a file larger than the stream's.
	 */
	static DataInputStream strings() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2);
		out.writeUTF("de");
		out.writeInt(20);
		out.writeUTF("en");
		out.writeInt(20 + 4 + 4 + 4 + 7);
		out.writeInt(1);
		out.writeInt(3);
		out.writeInt(3);
		out.writeUTF("Hallo");
		out.writeInt(1);
		out.writeInt(2);
		out.writeInt(2);
		out.writeUTF("Hello");
		return new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()), 16));
	}

	@Test
	public void theStringsComeFromTheLocalesBlockOrElseTheLast() throws Exception {
		game.texts = new String[0];
		game.loadLocalizedStrings(strings());
		assertEquals("Hello", game.getText(2));
		assertEquals(3, game.texts.length);

		System.setProperty("microedition.locale", "de-DE");
		try {
			game.loadLocalizedStrings(strings());
		} finally {
			System.clearProperty("microedition.locale");
		}
		assertEquals("Hallo", game.getText(3));
		assertEquals("the strings read before stay", "Hello", game.getText(2));
	}
}
