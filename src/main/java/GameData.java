/*
 * Runs a MIDP game's application shell: it loads localized strings and packed resources, keeps
 * player progress, settings and a high score table in a scrambled record store, and drives the
 * menu, help, about, settings and score screens around a GameCanvas. startApp calls
 * initializeScreens, which loads configuration and saved data before building any screen, so
 * getText and the resource readers are ready first. Resource access goes through static fields
 * that select one of three sources: a preloaded byte array, a record store index, or the resource
 * stream itself. A game ends through gameOver and submitScore, which may block on the name box
 * until a command arrives, then saves and shows the score list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameData extends MIDlet implements CommandListener {
   
   public static final int STATE_NONE = 0;

   /**
    * Written into every save and compared on load; a stored non-empty id that differs from this
    * value makes that record be skipped. A null id is saved as an empty string, which matches any
    * value on load.
    */
   public String primaryId = null;
   public String secondaryId;
   /**
    * Shown on the about form; the MIDlet-Version property, when present, is appended directly
    * after the trailing label.
    */
   public String aboutText = "\n(c) 2003\nSample Games\n\nwww.games.example\n\nVersion: ";
   /**
    * Names the store holding the single save record that saveData writes and loadData reads.
    */
   private final String recordStoreName = "DataHS2002";
   /**
    * Persisted as a fixed block of flags.length bytes, so the save record layout depends on this
    * length.
    */
   public byte[] flags = new byte[10];
   public Display display;
   public boolean musicOn = true;
   public boolean vibrationOn = true;
   public boolean soundOn = true;
   /**
    * True from the start of saveData until the new record is added; if saving throws before that,
    * it stays true and checkDisplay then shows text 26 instead of starting.
    */
   boolean saving = false;
   /**
    * Key bytes cycled by scramble; a record only unscrambles correctly with the same key it was
    * written with.
    */
   private String xorKey = "Afgh6Sg";
   public Command backCommand;
   /**
    * String key/value pairs persisted as a whole by saveData; binary values use keys of "_" plus
    * an index, and the option string uses "cfg".
    */
   Hashtable settings = new Hashtable();
   Alert alert;
   /**
    * Localized strings indexed by number; loadLocalizedStrings grows it as needed, and slots
    * absent from the file stay null.
    */
   String[] texts = new String[0];
   /**
    * Four bytes per entry, a big-endian 16-bit key then a 16-bit value, searched linearly by
    * lookupValue.
    */
   byte[] lookupTable;
   /**
    * resourceOwner and resourcePath name the packed resource read when neither cachedData nor
    * recordStore is set.
    */
   static Object resourceOwner;
   static String resourcePath;
   /**
    * Size of the entry last located on openEntryStream's stream paths; readEntry sizes its buffer
    * from it.
    */
   static int dataLength;
   /**
    * Type byte of the entry last located by openEntryStream or readEntry.
    */
   static int currentType;
   /**
    * Whole packed resource without its 4-byte size prefix when preloading: one count byte, then
    * ten-byte index entries, then the entry data.
    */
   static byte[] cachedData;
   /**
    * Three bytes per entry: entry id, type, and the record id in recordStore; consulted only while
    * recordStore is set.
    */
   static byte[] recordIndex;
   static RecordStore recordStore;
   static boolean preloadEnabled;
   /**
    * State of nextRandom's generator, seeded from the clock in the static initializer.
    */
   static long randomSeed;
   public String playerName;
   /**
    * Capacity of the score table; resetHighscores sizes entryNames and entryScores from it, so a
    * change takes effect only at the next reset.
    */
   public int maxEntries = 5;
   public int entryCount;
   /**
    * Milliseconds, but persisted as whole seconds in an int, so the sub-second part is lost on
    * each save and load.
    */
   public long savedTime;
   public String[] entryNames;
   public int[] entryScores;
   public int bonusCount;
   public int bestScore;
   int lives;
   /**
    * Persisted; updateBestScore clears it on a new highest value and submitScore sets it when a
    * qualifying score spends a life.
    */
   public boolean dirty = true;
   public Command enterCommand;
   public Command confirmCommand;
   public Command cancelCommand;
   private TextBox nameBox;
   /**
    * 0 while the name box awaits input, 1 after enterCommand, 2 after confirmCommand, 3 after
    * cancel; askName polls it.
    */
   private int inputResult;
   int startMode = STATE_NONE + 1;


   public boolean canUnlock(int i)
   {
      return true;
   }

   /**
    * Returning false means enterCommand is never created, so submitScore never reaches its lives
    * branch, which needs inputResult 1.
    */
   public boolean canEnterName()
   {
      return false;
   }


   public final boolean qualifies(int highScore)
   {
      return true;
   }

   /**
    * Seeds the random generator from the clock and turns preloading on; the constructor later
    * turns preloading off again.
    */
   static
   {
      System.gc();
      preloadEnabled = true;
      randomSeed = System.currentTimeMillis();
   }


   /**
    * Reads a language table: a block count, then per block a UTF id and an int size, stopping at
    * the first id that is a prefix of the device locale or else at the last block. Any failure,
    * including a null stream, ends loading silently and keeps the strings read so far.
    */
   public void loadLocalizedStrings(DataInputStream dataInputStream)
   {
      try
      {
         String locale;
         // A missing locale becomes empty, which only an empty block id can prefix, so otherwise
         // the last block is used.
         if ((locale = System.getProperty("microedition.locale")) == null)
         {
            locale = "";
         }
         int languageBlocks = dataInputStream.readInt();

         int index = 0;
         String blockId;
         int blockSize;
         
         do
         {
            blockId = dataInputStream.readUTF();
            blockSize = dataInputStream.readInt();
            index++;
         } while ( index < languageBlocks && !locale.startsWith(blockId));

         // The skip uses the size of the last header read, so it is tied to the chosen block; with
         // two headers read the amount is blockSize minus 20.
         dataInputStream.skipBytes(blockSize - (index * 8) - 4);

         // textCount strings follow, each tagged with its slot; maxIndex is the largest slot, so
         // texts is grown once before filling.
         int textCount = dataInputStream.readInt();
         int maxIndex = dataInputStream.readInt();

         // Growing keeps strings already loaded, so several files can be merged into one table, a
         // later file overwriting shared slots.
         if (maxIndex > texts.length-1)
         {
            String[] oldTexts = texts;
            texts = new String[maxIndex + 1];
            System.arraycopy(oldTexts, 0, texts, 0, oldTexts.length);
         }
         
         for (int i = 0; i < textCount; i++)
         {
            int stringIndex = dataInputStream.readInt();
            texts[stringIndex] = dataInputStream.readUTF();
         }
         
      }
      catch (Exception e)
      {
      }
   }


   /**
    * Plain array access: an index beyond texts throws, and a slot never loaded returns null.
    */
   public String getText(int index)
   {
      return texts[index];
   }


   public void loadLookupTable(int id)
   {
      lookupTable = readEntry(id);
   }


   /**
    * Returns the value of the first entry whose key matches, or -1 when none does; for example
    * entry bytes 0x01 0x02 0x00 0x03 map key 258 to 3. Needs loadLookupTable to have found its
    * entry, since a null table throws.
    */
   public int lookupValue(int key)
   {
      for (int i = 0; i < lookupTable.length; i += 4)
      {
         if (key == ((lookupTable[i] & 0xFF) << 8) + (lookupTable[i + 1] & 0xFF))
         {
            return ((lookupTable[i + 2] & 0xFF) << 8) + (lookupTable[i + 3] & 0xFF);
         }
      }

      return -1;
   }



   /**
    * Loads strings from /sr.ini, restores saved data only while the score arrays are unallocated
    * so a later call does not overwrite live state, then points resource reading at /res.raw.
    */
   public void loadConfiguration()
   {
      loadLocalizedStrings(new DataInputStream(this.getClass().getResourceAsStream("/sr.ini")));

      if (entryNames == null)
      {
         loadData();
      }
      setResourceSource(this, "/res.raw");
   }



   /**
    * Sets the flag at the given index if {@link #canUnlock(int)} allows it,
    * saving the data unless the index is 0.
    *
    * @return <code>false</code> if the index is out of range or unlocking is
    *         not allowed.
    */
   public boolean unlock(int key)
   {
      if (key >= flags.length)
      {
         return false;
      }
      else
      {
         if (canUnlock(key))
         {
            flags[key] = 1;
            // Flag 0 is not saved here; ensureLives, which unlocks it, saves after refilling
            // lives.
            if (key > 0)
            {
               saveData();
            }
            return true;
         }
         return false;
      }
   }




   /**
    * Replaces any earlier value for the key; with update true the whole save record is rewritten
    * at once.
    */
   public void putSetting(String key, String value, boolean update)
   {
      settings.put(key, value);
      if (update)
      {
         saveData();
      }
   }


   public String getSetting(String s)
   {
      return (String) settings.get(s);
   }


   /**
    * Stores the bytes as a String under "_" plus the index, so they are persisted with the other
    * settings; getBinarySetting turns them back with getBytes.
    */
   public void putBinarySetting(int index, byte[] data, boolean update)
   {
      putSetting("_" + index, new String(data), update);
   }


   public byte[] getBinarySetting(int index)
   {
      String s;
      if ((s = (String) settings.get("_" + index)) != null)
      {
         return s.getBytes();
      }
      return null;
   }


   /**
    * Restores our game state from the record store.
    */
   public final void loadData()
   {
      // Stays true unless a record parses fully; a missing store, an empty store or records that
      // all fail lead to a reset and a fresh save.
      boolean resetData = true;
      RecordStore recordStore = null;

      // Allocates the score arrays that stored entries are read into and clears playerName, so it
      // must run before parsing.
      createNameBox();

      try
      {
         recordStore = RecordStore.openRecordStore(recordStoreName, false);

         resetData = true;
         if (recordStore.getNumRecords() > 0)
         {
            // start with the newest record
            boolean foundValidRecord = false;
            boolean hasMore = true;
            // Ids are tried from the highest downward: i starts at getNextRecordID and is
            // decremented before use, so when the next id is 4, ids 3, 2 and 1 are tried, stopping
            // after id 1 or at the first record that parses.
            for (int i = recordStore.getNextRecordID(); hasMore && !foundValidRecord; )
            {
               try
               {
                  --i;
                  hasMore = (i > 0);
                  byte[] encData = recordStore.getRecord(i);
                  // scramble is its own inverse, so the same call that hid the data on save
                  // restores it here.
                  scramble(encData);
                  // The first two bytes hold the total record length patched in by saveData; any
                  // mismatch rejects the record.
                  DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(encData));

                  // invalid length?
                  if (dataInputStream.readShort() != encData.length)
                  {
                     throw new IOException();
                  }

                  // check IDs
                  String s;
                  // An empty stored id matches anything; the second id is read only when the first
                  // passes, and either mismatch rejects the record.
                  if (((s = dataInputStream.readUTF()).length() > 0 && !s.equals(primaryId)) || ((s = dataInputStream.readUTF()).length() > 0 && !s.equals(secondaryId)))
                  {
                     // no ID match
                     throw new IOException();
                  }

                   // compare the stored IMEI with the device's
                   String imei = dataInputStream.readUTF();
                   String systemIMEI;
                   if (System.getProperty("com.siemens.IMEI") == null)
                       systemIMEI = null;
                   else
                       systemIMEI = System.getProperty("com.siemens.IMEI");
                   
                   if (systemIMEI == null)
                   {
                       // no IMEI, don't do consistency check
                       resetData = false;
                   }
                   else
                   if (imei.equals(systemIMEI))
                   {
                       // IMEI matches, all OK
                       resetData = false;
                   }
                  
                  // The fields below are read in exactly the order saveData writes them; a change
                  // on one side must be mirrored on the other.
                  dataInputStream.readFully(flags);
                  savedTime = dataInputStream.readInt();
                  // Seconds are turned back into milliseconds, so a stored 1000 becomes 1000000.
                  savedTime *= 1000L;

                  entryCount = dataInputStream.readInt();
                  bestScore = dataInputStream.readInt();

                  bonusCount = dataInputStream.readInt();
                  // entryCount comes from the record and indexes arrays of maxEntries slots, so a
                  // stored count above maxEntries throws and rejects the record.
                  for (int j = 0; j < entryCount; j++)
                  {
                     entryNames[j] = dataInputStream.readUTF();
                     entryScores[j] = dataInputStream.readInt();
                  }

                  dirty = dataInputStream.readBoolean();
                  playerName = dataInputStream.readUTF();
                  lives = dataInputStream.readInt();
                  
                  int settingsCount = dataInputStream.readInt();
                  for (int j = 0; j < settingsCount; j++)
                  {
                     // Saved pairs are added to whatever the table already holds, overwriting
                     // equal keys.
                     settings.put(dataInputStream.readUTF(), dataInputStream.readUTF());
                  }
                  
                  recordStore.closeRecordStore();
                  foundValidRecord = true;
                  resetData = false;
               }
               catch (Exception e)
               {
                  // The record is skipped; the store stays open for the older ones.
               }
            }
         }
      }
      catch (Exception ignored)
      {
      }

      // Closing a null store throws and is ignored; the score table, saved time and all flags are
      // then reset and a fresh record is written so the next load finds valid data.
      if (resetData)
      {
         try
         {
            recordStore.closeRecordStore();
         }
         catch (Exception ignored)
         {
         }
         
         resetHighscores();
            
         // erase everything
         for (int i = 0; i < flags.length; i++)
         {
            flags[i] = 0;
         }
         
         // replace with new data
         saveData();
      }
   }
   

   /**
    * Serializes all persistent state into one scrambled record, adds it, then deletes every other
    * record so the store keeps only the newest save. Failures are swallowed after trying to close
    * the store.
    */
   public void saveData()
   {
      RecordStore recordStore = null;
      
      try
      {
         saving = true;
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

         // placeholder for length
         dataOutputStream.writeShort(0);

         // save IDs to ensure that this is still the same game
         dataOutputStream.writeUTF(primaryId != null ? primaryId : "");
         dataOutputStream.writeUTF(secondaryId != null ? secondaryId : "");

         // write the device IMEI
         String IMEI = System.getProperty("com.siemens.IMEI");
         if (IMEI == null)
             IMEI = "";
         dataOutputStream.writeUTF(IMEI);
         
         // The write order here defines the record layout that loadData reads back field by field.
         dataOutputStream.write(flags);
         // Stored as whole seconds in an int; 1000500 ms is saved as 1000.
         dataOutputStream.writeInt((int) (savedTime / 1000L));

         dataOutputStream.writeInt(entryCount);
         dataOutputStream.writeInt(bestScore);

         dataOutputStream.writeInt(bonusCount);
         for (int i = 0; i < entryCount; i++)
         {
            dataOutputStream.writeUTF(entryNames[i]);
            dataOutputStream.writeInt(entryScores[i]);
         }

         dataOutputStream.writeBoolean(dirty);
         dataOutputStream.writeUTF(playerName != null ? playerName : "");
         dataOutputStream.writeInt(lives);
         
         // The count goes first so loadData knows how many key/value pairs follow; an empty table
         // writes just 0.
         dataOutputStream.writeInt(settings.size());
         if (!settings.isEmpty())
         {
            for (Enumeration keys = settings.keys(), values = settings.elements(); keys.hasMoreElements();)
            {
               dataOutputStream.writeUTF((String) keys.nextElement());
               dataOutputStream.writeUTF((String) values.nextElement());
            }
         }

         byte[] data = byteArrayOutputStream.toByteArray();
         
         // The placeholder becomes the big-endian total length before scrambling; a 300-byte
         // record gets bytes 0x01 and 0x2C.
         data[0] = (byte) (data.length >> 8);
         data[1] = (byte) (data.length & 0xFF);
         
         scramble(data);

         recordStore = RecordStore.openRecordStore(recordStoreName, true);
         // The new record is added before any old one is removed, so a failure between the two
         // still leaves a loadable save.
         int newRecordId = recordStore.addRecord(data, 0, data.length);
         recordStore.closeRecordStore();
         saving = false;
         // Reopened to enumerate every record; numRecords bounds the loop and every id other than
         // the new one is deleted.
         recordStore = RecordStore.openRecordStore(recordStoreName, true);
         RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
         int numRecords = recordStore.getNumRecords();
         for (int i = 0; i < numRecords; i++)
         {
            int recordId = recordEnumeration.nextRecordId();
            if (recordId != newRecordId)
            {
               // newly saved record is OK, remove other records
               recordStore.deleteRecord(recordId);
            }
         }
         recordStore.closeRecordStore();
      }
      catch (Exception e)
      {
         try
         {
            if (recordStore != null)
            {
               recordStore.closeRecordStore();
            }
         }
         catch (RecordStoreException ex)
         {
         }
      }
   }
   

   /**
    * XORs each byte with the key byte at its position modulo the key length and with the low byte
    * of its index; applying the same XOR twice restores the input, so this both scrambles and
    * unscrambles.
    */
   private final void scramble(byte[] arr)
   {
      // XOR each byte with the key and its position
      byte[] xorBytes = xorKey.getBytes();

      for (int i = 0; i < arr.length; i++)
      {
         arr[i] ^= xorBytes[i % xorBytes.length] ^ i;
      }
   }
   

   /**
    * When no lives remain, sets flag 0 through unlock and refills to 10, saving once; returns
    * false only when unlock refuses, and lives then stay 0.
    */
   boolean ensureLives()
   {
      if (lives == 0)
      {
         if (!unlock(0))
         {
            return false;
         }
         lives = 10;
         saveData();
      }
      return true;
   }


   /**
    * Persists the new count immediately.
    */
   void decrementLives()
   {
      lives--;
      saveData();
   }


   public boolean requiresNameInput()
   {
      return true;
   }


   public String getStatusMessage()
   {
      return null;
   }


   public void handleOtherCommand(Command command, Displayable displayable)
   {
   }


   /**
    * Reuses the alert built in checkDisplay, so checkDisplay must have run first.
    */
   public void showAlert(String text)
   {
      alert.setString(text);
      Display.getDisplay(this).setCurrent(alert);
   }


   public final boolean isLicensed()
   {
      return true;
   }


   /**
    * Takes the first failing check in order, canvas size, licence, then an unfinished save, shows
    * its text on a form with backCommand and returns false; returns true only when none applies.
    * No new form is shown while a Form is already current, so repeated calls keep the one shown.
    */
   public boolean checkDisplay(Canvas canvas)
   {
      display = Display.getDisplay(this);

      alert = new Alert(getText(25), "", null, null);
      // 60000 ms, so the alert stays up to a minute unless dismissed.
      alert.setTimeout(60000);

      String s = null;
      
      if (!matchesImageSize(canvas))
      {
         s = getText(15) + " " + getText(17);
      }
      else
         if (!isLicensed())
         {
            if ((s = getStatusMessage()) == null)
            {
               s = getText(16) + " " + getText(17);
            }
         }
         else
            if (saving)
            {
               s = getText(26);
            }

      backCommand = new Command(getText(9), Command.CANCEL, 10);

      if (s != null)
      {
         if (!(display.getCurrent() instanceof Form))
         {
            Form form = new Form(getText(14));
            form.append(s);
            form.setCommandListener(this);
            form.addCommand(backCommand);
            display.setCurrent(form);
         }
         return false;
      }

      return true;
   }


   /**
    * Returns the contents of the specified resource.
    */
   public static byte[] readResource(Object resourceOwner, String resourceName)
   {
      try
      {
         DataInputStream dataInputStream = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourceName));
         int size = dataInputStream.readInt();

         // Collects garbage before allocating a buffer that may be as large as the whole resource.
         System.gc();

         byte[] arr = new byte[size];
         dataInputStream.readFully(arr);

         dataInputStream.close();
         
         return arr;
      }
      catch (Throwable e)
      {
         return null;
      }
   }
   

   /**
    * Copies at most arr.length bytes of the resource into the caller's array; a longer resource is
    * truncated, and errors are ignored.
    */
   public static void readResourceInto(Object resourceOwner, String resourceName, byte[] arr)
   {
      DataInputStream dataInputStream = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourceName));

      try
      {
         int size = dataInputStream.readInt();
         int length = Math.min(size, arr.length);
         dataInputStream.read(arr, 0, length);
         dataInputStream.close();
      }
      catch (Exception e)
      {
      }
   }


   public int getCurrentType()
   {
      return currentType;
   }


   public static void setPreloadEnabled(boolean enabled)
   {
      preloadEnabled = enabled;
   }



   /**
    * Releases the cached copy and record store first, then records the new owner and path; with
    * preloading on the whole resource is cached at once, otherwise each read reopens the stream.
    */
   public static void setResourceSource(Object owner, String name)
   {
      releaseResources();

      resourceOwner = owner;
      resourcePath = name;
      
      if (preloadEnabled)
      {
         cachedData = readResource(owner, name);
      }
   }


   public static void releaseResources()
   {
      cachedData = null;
      recordIndex = null;

      if (recordStore != null)
      {
         try
         {
            recordStore.closeRecordStore();
         }
         catch (Exception e)
         {
         }
      }

      System.gc();
   }


   /**
    * Returns a stream positioned at the start of entry id and sets currentType, plus dataLength on
    * the stream paths; null when the id is missing or anything fails. The index is one count byte,
    * then ten bytes per entry: id, type, a 4-byte offset measured from the end of the index, and a
    * 4-byte size.
    */
   public static InputStream openEntryStream(int id)
   {
      try
      {
         DataInputStream dataInputStream;
         if (cachedData != null)
         {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(cachedData));
         }
         else if (recordStore != null)
         {
            int offset = 0;
            for (; (recordIndex[offset] & 0xFF) != id && offset < recordIndex.length; offset += 3)
            {
            }
            if (offset >= recordIndex.length)
            {
               return null;
            }
            currentType = recordIndex[offset + 1] & 0xFF;
            // This path returns the whole record as the stream and leaves dataLength unchanged.
            return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordIndex[offset + 2] & 0xFF)));
         }
         else
         {
            dataInputStream = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
            // Skips the 4-byte size prefix that readResource strips, so both paths see the same
            // layout.
            dataInputStream.skipBytes(4);
         }
         int entryTotal = dataInputStream.read();
         int index = 0;
         do
         {
            int entryId = dataInputStream.readByte() & 0xFF;
            int type = dataInputStream.readByte() & 0xFF;
            int dataOffset = dataInputStream.readInt();
            int size = dataInputStream.readInt();
            index++;
            // The last index entry ends the search even when its id differs, which yields null.
            if (index >= entryTotal || id == entryId)
            {
               if (id != entryId)
               {
                  return null;
               }
               // skip the remaining index entries, then the data before this entry
               dataInputStream.skipBytes((entryTotal - index) * 10 + dataOffset);
               // With 4 entries and the match second, 20 bytes of index remain before dataOffset
               // is added; dataLength and currentType then describe this entry for the caller.
               dataLength = size;
               currentType = type;
               return dataInputStream;
            }
         } while (true);
      }
      catch (Exception e)
      {
      }
      return null;
   }
   
   
   /**
    * Returns a new array holding entry id's bytes, trying the record store, then the preloaded
    * copy, then the resource stream; null when the id is missing or reading fails.
    */
   public static byte[] readEntry(int id)
   {
      try
      {
         if (recordStore != null)
         {
            int offset = 0;
            for (; (recordIndex[offset] & 0xFF) != id && offset < recordIndex.length; offset += 3)
            {
            }
            if (offset >= recordIndex.length)
            {
               return null;
            }
            currentType = recordIndex[offset + 1] & 0xFF;
            return recordStore.getRecord(recordIndex[offset + 2] & 0xFF);
         }
         
         if (cachedData != null)
         {
            int offset = 0;

            // The count is the first byte of the cached copy, since readResource already dropped
            // the size prefix.
            int count = cachedData[offset];
            offset++;

            int index = 0;

            while (true)
            {
               index++;

               int realId      = cachedData[offset++] & 0xFF;
               int type        = cachedData[offset++] & 0xFF;
               int dataOffset  = (((cachedData[offset++] & 0xFF) << 24) | ((cachedData[offset++] & 0xFF) << 16) | ((cachedData[offset++] & 0xFF) << 8) | (cachedData[offset++] & 0xFF));
               int size        = (((cachedData[offset++] & 0xFF) << 24) | ((cachedData[offset++] & 0xFF) << 16) | ((cachedData[offset++] & 0xFF) << 8) | (cachedData[offset++] & 0xFF));

               if (index >= count || id == realId)
               {
                  if (id != realId)
                  {
                     return null;
                  }
                  currentType = type;
                  byte[] data = new byte[size];
                  // Data starts at the end of the current index entry, plus ten bytes per
                  // remaining entry, plus dataOffset; with 3 entries and the match second, offset
                  // is 21 after parsing, 10 more reach the index end at 31, then dataOffset is
                  // added.
                  System.arraycopy(cachedData, offset + (count - index) * 10 + dataOffset, data, 0, size);
                  return data;
               }
            }
         }
         else
         {
             // Relies on openEntryStream setting dataLength for this entry; a null stream throws
             // and ends in null.
             DataInputStream dataInputStream = (DataInputStream) openEntryStream(id);
             byte[] data = new byte[dataLength];
             dataInputStream.readFully(data);
             dataInputStream.close();
             return data;
         }
      }
      catch (Exception e)
      {
      }

      return null;
   }


   /**
    * Decodes the packed entry when found; otherwise loads a PNG named from the id in uppercase
    * hex, so id 26 gives /_1A.png, and returns null if that also fails.
    */
   public Image loadImage(int resourceId)
   {
      byte[] data;

      if ((data = readEntry(resourceId)) != null)
      {
         return Image.createImage(data, 0, data.length);
      }
      else
      {
         try
         {
            return Image.createImage("/_" + Integer.toHexString(resourceId).toUpperCase() + ".png");
         }
         catch (Exception e)
         {
         }
         return null;
      }
   }


   /**
    * Advances a 32-bit linear congruential generator and scales bits 16 to 31 to the range, so the
    * result lies from 0 to range minus 1; if those bits are 32768 and range is 10, it returns 5.
    */
   public static int nextRandom(int range)
   {
      return (int) ((((randomSeed = (randomSeed * 1091289595 + 2542161) & 0xFFFFFFFFL) >> 16) & 0xFFFF) * range / 65536);
   }


   /**
    * Reads until a carriage return or end of stream, dropping line feeds, so CR-LF and a bare CR
    * end a line but a bare LF does not. A char 0 or 1 is a prefix forming a 9-bit code with the
    * next char: 1 then 0x20 gives 0x120.
    */
   public static String readLine(InputStreamReader in) throws IOException
   {
      StringBuffer sb = new StringBuffer();

      for (int c = in.read(); c != -1 && c != '\r'; c = in.read())
      {
         if (c == '\n')
         {
            continue;
         }

         if (c == '\000' || c == '\001')
         {
            c = (c&1)<<8 | in.read();
         }
         sb.append(new String(new char[]{(char)c}));
      }

      return sb.toString();
   }



   /**
    * Builds the 12-character name box and its commands, then resets the score table; loadData
    * calls it before reading so restored entries land in fresh arrays.
    */
   public void createNameBox()
   {
      playerName = "";
      nameBox = new TextBox(getText(18), playerName, 12, TextField.EMAILADDR);

      if (canEnterName())
      {
         enterCommand = new Command(getText(20), Command.OK, 0);
         nameBox.addCommand(enterCommand);
      }
      confirmCommand = new Command(getText(21), Command.OK, 0);
      cancelCommand = new Command(getText(22), Command.BACK, 0);
      nameBox.addCommand(confirmCommand);
      nameBox.addCommand(cancelCommand);
      nameBox.setCommandListener(this);

      resetHighscores();
   }


   public void resetHighscores()
   {
      entryNames = new String[maxEntries];
      entryScores = new int[maxEntries];
      entryCount = 0;

      savedTime = System.currentTimeMillis();
   }


   /**
    * Keeps the largest value passed so far; a new maximum also clears dirty.
    */
   public final boolean updateBestScore(int highScore)
   {
      if (highScore > bestScore)
      {
         bestScore = highScore;
         dirty = false;
         return true;
      }
      return false;
   }


   /**
    * True once a result has been recorded in bestScore.
    */
   public boolean hasBestScore()
   {
      return bestScore > 0;
   }



   /**
    * Shows the name box, optionally behind an alert, and polls every 250 ms until
    * handleInputCommand sets inputResult. Returns true for the two accepting commands and false
    * for cancel or an interrupted wait; only a command callback ends the loop, so it must not run
    * on the thread that delivers those callbacks.
    */
   public boolean askName(Alert alert)
   {
      inputResult = 0;
      nameBox.setString(playerName != null ? playerName : "");
      if (alert != null)
      {
         display.setCurrent(alert, nameBox);
      }
      else
      {
         display.setCurrent(nameBox);
      }
      try
      {
         while (inputResult == 0)
         {
            Thread.sleep(250L);
         }
      }
      catch (Exception e)
      {
         return false;
      }
      return (inputResult < 3);
   }


   /**
    * A name shorter than 3 kept characters shows an alert and leaves inputResult at 0, so askName
    * keeps waiting; "A-1!" filters to "A1" and is rejected.
    */
   public void handleInputCommand(Command command, Displayable displayable)
   {
      if (command == enterCommand || command == confirmCommand)
      {
         playerName = filterName(nameBox.getString());
         if (playerName.length() < 3)
         {
            display.setCurrent(new Alert("Info", getText(23), null, null));
         }
         else
         {
            if (command == confirmCommand)
            {
               inputResult = 2;
            }
            else
            {
               inputResult = 1;
            }
         }
      }
      else
         if (command == cancelCommand)
         {
            inputResult = 3;
         }
         else
         {
            handleOtherCommand(command, displayable);
         }
   }

   // only allow alphanumeric and German characters
   private String filterName(String name)
   {
      // Characters outside the allowed set are dropped rather than replaced, so the result may be
      // shorter than the input or empty.
      String result = "";
      for (int i = 0; i < name.length(); i++)
      {
         char c = name.charAt(i);
         if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == 228 || c == 246 || c == 252)
         {
            result += c;
         }
      }
      return result;
   }


   /**
    * Records the highest value, asks for a name when required and tries to insert the score. Only
    * after enterCommand does it refill lives, check qualification and then spend a life or show
    * text 24; every path that gets this far saves at the end. Returns false when the prompt is
    * cancelled or lives cannot be refilled.
    */
   public final boolean submitScore(int score)
   {
      updateBestScore(score);

      if (requiresNameInput() && !askName(null))
      {
         return false;
      }

      String status;

      status = getStatusMessage();
      insertHighscore(score, playerName);

      boolean qualifies = true;

      if (canEnterName() && inputResult == 1)
      {
         if (!ensureLives())
         {
            return false;
         }

         qualifies = qualifies(score);
            
         if ((status = getStatusMessage()) == null)
         {
            if (qualifies)
            {
               dirty = true;
               decrementLives();
            }
            else
            {
               status = getText(24);
            }
         }

         if (status != null)
         {
            showAlert(status);
         }
      }

      saveData();
      return qualifies;
   }


   /**
    * Keeps scores sorted from high to low; with scores 50, 40, 30 and room for 5, inserting 40
    * gives 50, 40, 40, 30. Returns false only when the score is dropped.
    */
   public boolean insertHighscore(int score, String name)
   {
      int position;

      // Finds the first slot holding a lower score, so ties rank after existing equal scores.
      for (position = 0; position < entryCount && score <= entryScores[position]; position++);

      // Only when the table is full and every entry is at least as high is the score dropped.
      if (position == maxEntries)
      {
         return false;
      }

      if (entryCount < maxEntries)
      {
         entryCount++;
      }

      // Shifts lower entries down one place; when the table was already full, the last entry is
      // overwritten and lost.
      for (int i = entryCount-1; i > position; i--)
      {
         entryNames[i] = entryNames[i-1];
         entryScores[i] = entryScores[i-1];
      }

      entryScores[position] = score;
      entryNames[position] = name;
      
      return true;
   }


   /**
    * Must run before the settings form is built, since it restores the option flags from the "cfg"
    * setting; a missing setting turns all three on.
    */
   public void loadSettings()
   {
      loadConfiguration();
      loadLookupTable(255);

      String settings;

      if ((settings = getSetting("cfg")) == null)
      {
         settings = "111";
      }

      // Each '1' enables an option, so "101" turns on music and sound and turns off vibration.
      setOptions((settings.charAt(0) == '1'), (settings.charAt(1) == '1'), (settings.charAt(2) == '1'));
   }


   /**
    * Encodes the options as three '0'/'1' characters, the format loadSettings parses, and always
    * saves at once.
    */
   public void saveSettings(boolean updateStorage)
   {
      putSetting("cfg", (musicOn ? "1" : "0") + (vibrationOn ? "1" : "0") + (soundOn ? "1" : "0"), true);
   }


   public void setOptions(boolean musicEnabled, boolean vibrationEnabled, boolean soundEnabled)
   {
      musicOn = musicEnabled;
      vibrationOn = vibrationEnabled;
      soundOn = soundEnabled;
   }


   /**
    * Compares the canvas with the size of packed image 2; a missing image throws here.
    */
   public boolean matchesImageSize(Canvas canvas)
   {
      Image image = loadImage(2);
      if (canvas.getWidth() != image.getWidth() || canvas.getHeight() != image.getHeight())
      {
         return false;
      }
      return true;
   }


   public GameCanvas getGameScreen()
   {
      return gameScreen;
   }
   
   
   /**
    * Screen ids passed to navigateTo and showScreen and held in currentScreen and previousScreen.
    */
   public static final int SCREEN_MENU     = 1;
   public static final int SCREEN_GAME     = 2;
   public static final int SCREEN_SCORES   = 3;
   public static final int SCREEN_HELP     = 4;
   public static final int SCREEN_ABOUT    = 5;
   public static final int SCREEN_SETTINGS = 6;
   public static final int SCREEN_RESTART  = 7;

   GameCanvas gameScreen = null;
   Command newGameCommand, resumeCommand, helpCommand, aboutCommand, okCommand, settingsCommand, highscoreCommand, exitCommand;
   Form helpForm, aboutForm, settingsForm;
   ChoiceGroup settingsGroup;
   List menuList;

   /**
    * Set by showScreen to the screen being left, and to -1 when the app is restarted.
    */
   public int previousScreen;

   public int currentScreen = SCREEN_RESTART;
   /**
    * Chooses between new game and resume in the menu and whether SCREEN_GAME resets the game;
    * gameOver clears it.
    */
   public boolean gameRunning = false;


   boolean loaded = false;
   boolean firstRun = true;
   boolean canSave = true;
   boolean hasSettingsMenu = true;
   private boolean hasInfoCommand = true;
   
   /**
    * Positions of the three options inside settingsGroup, or -1 when that option is not shown.
    */
   int musicIndex = -1;
   int vibrationIndex = -1;
   int soundIndex = -1;


   /**
    * On the first call loads settings and resources, creates the game screen and stops before
    * building menus if checkDisplay fails. Later calls return to the screen shown last.
    */
   public void initializeScreens()
   {
      if (firstRun)
      {
         firstRun = false;
         loadSettings();

         gameScreen = createGameScreen();
         
         if (!checkDisplay(gameScreen))
         {
            return;
         }
         
         int menuFlags;
         // Bits 1, 2 and 4 select which options the settings form offers, all three when no entry
         // exists; 0x05 puts music at index 0 and sound at index 1 and leaves vibrationIndex at -1.
         if ((menuFlags = lookupValue(5009)) == -1)
         {
            menuFlags = (hasSettingsMenu ? 0x07 : 0x00);
         }
         

         newGameCommand = new Command(getText(31), Command.SCREEN, 0);
         resumeCommand = new Command(getText(0), Command.SCREEN, 0);
         helpCommand = new Command(getText(2), Command.SCREEN, 1);
         settingsCommand = new Command(getText(19), Command.SCREEN, 2);
         highscoreCommand = new Command(getText(1), Command.SCREEN, 5);
         aboutCommand = new Command(getText(10), Command.SCREEN, 6);
         exitCommand = new Command(getText(9), Command.SCREEN, 7);
         okCommand = new Command("OK", Command.OK, 0);
         
         helpForm = new Form(getText(2));
         helpForm.append(getText(200));
         helpForm.setCommandListener(this);
         helpForm.addCommand(okCommand);

         aboutForm = new Form(getText(10));
         aboutForm.append(aboutText);
         String version;
         if ((version = getAppProperty("MIDlet-Version")) != null)
         {
            aboutForm.append(version);
         }
         aboutForm.setCommandListener(this);
         aboutForm.addCommand(okCommand);
         
         settingsForm = new Form(getText(19));
         settingsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

         int itemIndex = 0;
         
         if ((menuFlags & 1) != 0)
         {
            settingsGroup.append(getText(4), null);
            settingsGroup.setSelectedIndex(itemIndex, musicOn);
            musicIndex = itemIndex++;
         }
         if ((menuFlags & 2) != 0)
         {
            settingsGroup.append(getText(6), null);
            settingsGroup.setSelectedIndex(itemIndex, vibrationOn);
            vibrationIndex = itemIndex++;
         }
         if ((menuFlags & 4) != 0)
         {
            settingsGroup.append(getText(8), null);
            settingsGroup.setSelectedIndex(itemIndex, soundOn);
            soundIndex = itemIndex++;
         }
         
         settingsForm.append(settingsGroup);
         settingsForm.setCommandListener(this);
         settingsForm.addCommand(okCommand);

         // The first screen shown is SCREEN_RESTART.
         navigateTo(SCREEN_RESTART);
      }
      else
      {
         previousScreen = -1;
         navigateTo(currentScreen);
      }
   }


   /**
    * Every switch pauses the game screen first; only the SCREEN_GAME and SCREEN_RESTART cases
    * resume it.
    */
   public void showScreen(int screen)
   {
      previousScreen = currentScreen;
      
      if (gameScreen != null)
      {
         gameScreen.pause();
      }
      
      switch (screen)
      {
         case SCREEN_MENU:
            display.setCurrent(gameScreen);
            showMenuList();
            break;
            
         case SCREEN_GAME:
            // A game is reset only when none is running, so returning from the menu resumes the
            // current one.
            if (previousScreen != SCREEN_GAME)
            { 
               display.setCurrent(gameScreen);
            }
            if (!gameRunning)
            {
               display.setCurrent(gameScreen);
               gameScreen.resetGame();
            }
            gameScreen.resume();
            gameRunning = true;
            break;
            
         case SCREEN_SCORES:
         {
            Form highscoreForm = new Form(getText(1));
            // Rebuilt on each visit so the form reflects the current table.
            for (int i=0; i < entryCount; i++)
            {
               highscoreForm.append(new StringItem("", entryNames[i] + " " + entryScores[i] + "\n"));
            }
            highscoreForm.addCommand(okCommand);
            highscoreForm.setCommandListener(this);
            display.setCurrent(highscoreForm);
         }
         break;
         
         case SCREEN_HELP:
            display.setCurrent(helpForm);
            break;
            
         case SCREEN_ABOUT:
            display.setCurrent(aboutForm);
            break;
            
         case SCREEN_SETTINGS:
            display.setCurrent(settingsForm);
            break;
            
         case SCREEN_RESTART:
            gameScreen.firstStart = true;
            display.setCurrent(gameScreen);
            gameScreen.resume();
            break;
      }
      
      currentScreen = screen;
   }


   public void showMenuList()
   {
      // Rebuilt each time so the first entry matches gameRunning; the settings, scores and about
      // entries depend on the three menu flags.
      menuList = new List("", Choice.IMPLICIT);

      if (gameRunning)
      {
         menuList.append(resumeCommand.getLabel(), null);
      }
      else
      {
         menuList.append(newGameCommand.getLabel(), null);
      }

      menuList.append(helpCommand.getLabel(), null);
      if (hasSettingsMenu)
      {
         menuList.append(settingsCommand.getLabel(), null);
      }
      if (canSave)
      {
         menuList.append(highscoreCommand.getLabel(), null);
      }
      if (hasInfoCommand)
      {
         menuList.append(aboutCommand.getLabel(), null);
      }
      menuList.append(exitCommand.getLabel(), null);

      menuList.setCommandListener(this);
      display.setCurrent(menuList);
   }


   /**
    * Handles form commands by reference first; then a selection in menuList is mapped to a screen
    * by matching the selected string against the command labels used to build the list. Commands
    * from every other screen, including those handled above, are also passed to
    * handleInputCommand.
    */
   public void commandAction(Command command, Displayable displayable)
   {
      if (command == exitCommand || command == backCommand)
      {
         destroyApp(false);
         notifyDestroyed();
      }
      else
         if (command == newGameCommand || command == resumeCommand)
         {
            navigateTo(SCREEN_GAME);
         }
         else
            if (command == resumeCommand)
            {
            }
            else
               if (command == helpCommand)
               {
                  navigateTo(SCREEN_HELP);
               }
               else
                  if (command == highscoreCommand)
                  {
                     navigateTo(SCREEN_SCORES);
                  }
                  else
                     if (command == aboutCommand)
                     {
                        navigateTo(SCREEN_ABOUT);
                     }
                     else
                        if (command == okCommand)
                        {
                           // Leaving the settings form copies the checked state back into the
                           // options; an option not shown reads as off, and muting follows the
                           // sound option when shown.
                           if (displayable == settingsForm)
                           {
                              boolean musicEnabled = (musicIndex != -1 ? settingsGroup.isSelected(musicIndex) : false);
                              boolean vibrationEnabled = (vibrationIndex != -1 ? settingsGroup.isSelected(vibrationIndex) : false);
                              boolean soundEnabled = (soundIndex != -1 ? settingsGroup.isSelected(soundIndex) : false);
                              setOptions(musicEnabled, vibrationEnabled, soundEnabled);
                              if (soundIndex != -1)
                              {
                                 gameScreen.setMuted(settingsGroup.isSelected(soundIndex));
                              }
                           }
                           navigateTo(SCREEN_MENU);
                        }
                        else
                           if (command == settingsCommand)
                           {
                              navigateTo(SCREEN_SETTINGS);
                           }

      if (displayable == menuList)
      {
         String label;
         if ((label = menuList.getString(menuList.getSelectedIndex())) == resumeCommand.getLabel() || label == newGameCommand.getLabel())
         {
            navigateTo(SCREEN_GAME);
         }
         if (label == helpCommand.getLabel())
         {
            navigateTo(SCREEN_HELP);
         }
         if (label == highscoreCommand.getLabel())
         {
            navigateTo(SCREEN_SCORES);
         }
         if (label == aboutCommand.getLabel())
         {
            navigateTo(SCREEN_ABOUT);
         }
         if (label == settingsCommand.getLabel())
         {
            navigateTo(SCREEN_SETTINGS);
         }
         if (label == exitCommand.getLabel())
         {
            destroyApp(false);
            notifyDestroyed();
         }
      }
      else
      {
         handleInputCommand(command, displayable);
      }
   }


   /**
    * Pauses the game screen and clears the display before saving the option string.
    */
   public void destroyApp(boolean unconditional)
   {
      if (gameScreen != null)
      {
         gameScreen.pause();
      }
      if (getGameScreen() != null)
      {
         getGameScreen().pause();
      }
      display.setCurrent(null);
      saveSettings(unconditional);
   }


   public void pauseApp()
   {
      destroyApp(false);
   }


   /**
    * Ends the running game: with canSave it submits the score, which may wait for a name, then
    * shows the score list and sets previousScreen to SCREEN_MENU after showScreen overwrote it.
    */
   public void gameOver()
   {
      gameRunning = false;
      
      if (canSave)
      {
         submitScore(gameScreen.getScore());
         navigateTo(SCREEN_SCORES);
         previousScreen = SCREEN_MENU;
      }
       else
       {
           navigateTo(SCREEN_RESTART);
       }
   }


   /**
    * Turns preloading off before any resource source is set, so entries are read from the stream
    * on demand.
    */
   public GameData()
   {
      setPreloadEnabled(false);
   }


   /**
    * Keeps the new canvas in createdScreen as well, which navigateTo uses when showing the menu.
    */
   public GameCanvas createGameScreen()
   {
      return createdScreen = new GameCanvas(this);
   }


   public void startApp()
   {
      initializeScreens();
   }


   /**
    * Shows the screen and, for the menu only, calls playSoundIfEnabled with 160 on createdScreen.
    */
   public void navigateTo(int screen)
   {
      showScreen(screen);
      if (screen == SCREEN_MENU)
      {
         createdScreen.playSoundIfEnabled(160);
      }
   }
   GameCanvas createdScreen = null;
}
