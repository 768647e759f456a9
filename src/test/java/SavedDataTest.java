/*
 * Checks that the game keeps its saved state in one record of its record store, that the state
 * comes back after the suite restarts, and how loading handles records it must reject. Each test
 * drives GameData through Phone. It sets high scores, best score, bonus count, options, a binary
 * setting and an unlock, then saves or exits. It then reads or alters the store directly before
 * restarting. The second test checks that a rejected newer record leaves the older good one in
 * use, and that with no good record everything is reset and one fresh record is written.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: everything lives in one scrambled record that comes back at the next start. */
public class SavedDataTest {

	static RecordStore store() throws Exception {
		// Opens the existing store without creating it, so a missing store throws instead of
		// letting the test pass on an empty one; each caller closes it again.
		return RecordStore.openRecordStore("DataHS2002", false);
	}

	/** The newest record of the store. */
	static byte[] newest(RecordStore store) throws Exception {
		// Takes the record just below the next id the store will hand out, which is the newest
		// only while no record above it has been deleted.
		return store.getRecord(store.getNextRecordID() - 1);
	}

	@Test
	public void everythingTheRecordHoldsComesBackAtTheNextStart() throws Exception {
		GameData game = Phone.startToMenu();
		game.resetHighscores();
		game.insertHighscore(700, "Ann");
		game.insertHighscore(900, "Bob");
		game.updateBestScore(900);
		game.bonusCount = 3;
		game.setOptions(true, false, true);
		game.putBinarySetting(2, new byte[] {1, 2, 3}, false);
		assertTrue(game.unlock(4));
		game.saveSettings(true);

		RecordStore store = store();
		assertEquals("one record only", 1, store.getNumRecords());
		byte[] record = newest(store);
		store.closeRecordStore();
		// ISO-8859-1 maps each byte to one char, so a name stored as plain text would show up here
		// as a substring.
		assertFalse("scrambled", new String(record, "ISO-8859-1").contains("Bob"));

		Phone.exit(game);
		GameData next = Phone.restart();
		assertEquals(2, next.entryCount);
		assertEquals("Bob", next.entryNames[0]);
		assertEquals(900, next.entryScores[0]);
		assertEquals("Ann", next.entryNames[1]);
		assertEquals(700, next.entryScores[1]);
		assertEquals(900, next.bestScore);
		assertEquals(3, next.bonusCount);
		assertEquals(1, next.flags[4]);
		assertArrayEquals(new byte[] {1, 2, 3}, next.getBinarySetting(2));
		assertTrue(next.musicOn);
		assertFalse(next.vibrationOn);
		assertTrue(next.soundOn);
		// Compared in whole seconds, so the time read back need only keep second precision.
		assertEquals(game.savedTime / 1000, next.savedTime / 1000);
	}

	@Test
	public void aRecordFailingItsLengthOrIdIsSkippedAndWithNoGoodOneAllIsReset() throws Exception {
		GameData game = Phone.startToMenu();
		game.resetHighscores();
		game.insertHighscore(500, "Cid");
		Phone.exit(game);

		// a newer record of another length is skipped, and the older good one is read
		RecordStore store = store();
		byte[] good = newest(store);
		// Equal to the good record plus one trailing zero byte, so only its length can get it
		// rejected.
		byte[] longer = new byte[good.length + 1];
		System.arraycopy(good, 0, longer, 0, good.length);
		store.addRecord(longer, 0, longer.length);
		store.closeRecordStore();
		game = Phone.restart();
		assertEquals(1, game.entryCount);
		assertEquals("Cid", game.entryNames[0]);

		// saved under another id: skipped, and with no good record all is reset and saved afresh
		game.primaryId = "another game";
		game.unlock(3);
		Phone.exit(game);
		store = store();
		byte[] rejected = newest(store);
		store.closeRecordStore();
		game = Phone.restart();
		assertEquals(0, game.entryCount);
		assertEquals(0, game.flags[3]);
		store = store();
		assertEquals(1, store.getNumRecords());
		// The record written after the reset differs from the rejected one, so loading wrote a new
		// record instead of keeping the one it refused.
		assertFalse(java.util.Arrays.equals(rejected, newest(store)));
		store.closeRecordStore();
	}
}
