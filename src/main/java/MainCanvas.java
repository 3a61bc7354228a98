/*
 * A static toolkit for a 240x297 canvas game. It unpacks run-length coded level grids from
 * /LevelData.bin into cellData, and saves or loads settings, unlocks and player statistics in
 * three record stores chosen by a bit mask. It also reads packed resource files either whole or
 * one block at a time, keeps the text of a single language and fills placeholders in it, keeps a
 * small clip stack, and paints fixed-size panels. All state lives in static fields shared by these
 * methods, so each save method and its load method must write and read the same fields in the same
 * order and widths. The graphics field must be set before any clip or drawing call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable, GameListener {
   private static SpriteSheet boardSprite;
   private static SpriteSheet bgSprites;
   private static SpriteSheet arrowSprite;
   private static SpriteSheet buttonSprite;
   private static SpriteSheet overlaySprite;
   private static SpriteSheet iconSprites;
   private static SpriteSheet arrowSprite2;
   private static SpriteSheet boxLeft;
   /**
    * Frame count of the level decoded last; loadLevels also copies it into levelFrameCounts for
    * each level.
    */
   private static int layerCount;
   private static int[] levelFrameCounts;
   /**
    * Indexed [level - levelA][frame][x 0..5][y 0..8], with -1 marking an empty cell as decoded by
    * decompressRle.
    */
   private static byte[][][][] cellData;
   /**
    * Holds 53 plus the absolute level number for each loaded level.
    */
   private static int[] levelIds;
   private static boolean musicEnabled = false;
   private static int lastHintCell;
   private static int bonus;
   private static int ammo;
   private static boolean hintShown;
   private static int animX;
   /**
    * Ten ints stored in the general record, between totalTime and extraSetting.
    */
   private static int[] levelStars = new int[10];
   private static long totalTime;
   private static int animY;
   private static int animSpeed;
   /**
    * This and bestTimes2 are stored interleaved per index in the player record, 8 bytes per index.
    */
   private static int[] cellVisits = new int[40];
   private static long[] bestTimes2 = new long[40];
   private static boolean confirmFlag;
   private static String labelText;
   /**
    * These four arrays are stored back to back in the unlocked record: 40 + 4 + 20 + 7 = 71
    * one-byte booleans.
    */
   private static boolean[] cellUnlocked = new boolean[40];
   private static boolean[] flags4 = new boolean[4];
   private static boolean[] layerUnlocked = new boolean[20];
   private static boolean[] carUnlocked = new boolean[7];
   private static long bestTime2;
   private static int attemptCount;
   private static int animFrame;
   private static int restartCount;
   static boolean soundEnabled = true;
   private static boolean dialogOpen = false;
   private static int bearSwitchXPos2;
   private static int extraSetting = 0;
   private static boolean firstRunFlag;
   private static int coinCount;
   public static Graphics graphics;
   private static int languageIndex = 0;
   static int resourceCount;
   /**
    * Filled by loadResourceFile: one offset per table entry, and one block per pair of
    * neighbouring offsets.
    */
   static int[] resourceOffsets;
   static byte[][] resourceData2;
   /**
    * Single block filled by loadResource and released by clearExtra; it is separate from the
    * resourceData2 table.
    */
   static byte[] resourceData;
   /**
    * Six language slots, of which loadLanguage keeps at most one filled.
    */
   static byte[][] textData = new byte[6][];
   static short[][] textOffsets = new short[6][];
   /**
    * Each slot and clip use the layout {x, y, right, bottom, width, height}; pushClip writes to
    * slot clipStackTop + 1, so slot 0 is reached only after the stack shifts.
    */
   static int[][] clipStack = new int[10][6];
   static int clipStackTop;
   static int[] clip = new int[6];
   public static int bottomBarColor = 16776421;
   public static int panelColor = 2265189;
   public static int dialogColor = 1532228;

   /**
    * Bit flags for saveData and loadData; they can be combined, so 1 | 4 = 5 selects the general
    * and player records.
    */
   static final private int SDATA_GENERAL = 1;
   static final private int SDATA_UNLOCKED = 2;
   static final private int SDATA_PLAYERINFO = 4;

   // A negative byte is a run of (b & 0x7F) + 1 empty cells (-1);
   // otherwise the low 2 bits are the value and the rest the run length minus one.
   static final byte[] decompressRle(byte[] src, int pos, int size) {
      // Each control byte in src makes one run, and the loop ends once out is full. A run longer
      // than the remaining space stops at the array store, and the loop exits. Example: 0x0D gives
      // value 13 & 3 = 1 repeated (13 >> 2) + 1 = 4 times, and 0x82 gives (2) + 1 = 3 cells of -1.
      byte[] out = new byte[size];
      int outPos = 0;
      while (outPos < out.length) {
         try {
            byte b;
            if ((b = src[pos++]) < 0) {
               // Empty runs are 1 to 128 cells long, and value runs are 1 to 32, since b is 0..127
               // here.
               int count = (byte)(b & 0x7F) + 1;
               for (int i = 0; i < count; i++)
                  out[outPos++] = (byte)-1;
               continue;
            }
            byte value = (byte)(b & 0x3);
            int count = (b >> 2) + 1;
            for (int i = 0; i < count; i++)
               out[outPos++] = value;
         } catch (Exception e) {
         }
      }
      return out;
   }

   static final void loadLevels(int levelA, int levelB) {
      // Arrays are sized for the inclusive range levelA..levelB. A level past the end of the file
      // leaves its slot null.
      cellData = new byte[levelB - levelA + 1][][][];
      levelFrameCounts = new int[levelB - levelA + 1];
      levelIds = new int[levelB - levelA + 1];
      final int cellCountX = 6;
      final int cellCountY = 9;
      try {
         InputStream unzip = "".getClass().getResourceAsStream("/LevelData.bin");
         // Only the first 5120 bytes of the file are read; the loop stops when the buffer is full
         // or read returns no more data.
         byte[] dataZip = new byte[5 * 1024];
         for (int read = 0, n; read < dataZip.length && (n = unzip.read(dataZip, read, dataZip.length - read)) > 0; read += n)
            ;
         unzip.close();
         int index = 0;
         // Header: a level count, then one cumulative end offset per level. A level's block length
         // is its offset minus the previous one; with offsets {100, 250}, level 0 spans 100 bytes
         // and level 1 spans 150.
         int levelCount = readInt(dataZip, 0);
         index += 4;
         int[] levelSize = new int[levelCount];
         for (int level = 0; level < levelCount; level++) {
            levelSize[level] = readInt(dataZip, index);
            index += 4;
         }
         for (int level = 0; level < levelCount; level++) {
            if (level >= levelA && level <= levelB) {
               // Each block opens with a 4-byte frame count followed by 54 RLE-coded cells per
               // frame.
               layerCount = readInt(dataZip, index);
               index += 4;
               byte[] tmp = decompressRle(dataZip, index, layerCount * cellCountX * cellCountY);
               // The 4 bytes of the frame count were already consumed, so they are subtracted from
               // the block length.
               index += (level > 0 ? (levelSize[level] - levelSize[level - 1]) : levelSize[level]) - 4;
               int tmpPos = 0;
               cellData[level - levelA] = new byte[layerCount][cellCountX][cellCountY];
               // The decoded bytes are ordered by frame, then column x, then row y, and are copied
               // back in that same order.
               for (int frame = 0; frame < layerCount; frame++)
                  for (int x = 0; x < cellCountX; x++)
                     for (int y = 0; y < cellCountY; y++)
                        cellData[level - levelA][frame][x][y] = tmp[tmpPos++];
               levelFrameCounts[level - levelA] = layerCount;
               levelIds[level - levelA] = 53 + level;
            } else
               index += level > 0 ? (levelSize[level] - levelSize[level - 1]) : levelSize[level];
         }
         dataZip = null;
         System.gc();
         Thread.yield();
      } catch (Exception exception) {
         // A failure only prints the stack trace; levels decoded before it stay loaded and the
         // rest stay null.
         exception.printStackTrace();
      }
   }

   public static final void saveData(int item) {
      // Each set bit saves one record store on its own, so a failure in one store does not stop
      // the others.
      if ((item & SDATA_GENERAL) != 0)
         saveGeneral();
      if ((item & SDATA_UNLOCKED) != 0)
         saveUnlocked();
      if ((item & SDATA_PLAYERINFO) != 0)
         savePlayerInfo();
   }

   public static final void saveGeneral() {
      // Layout is 4 booleans, 7 ints, 2 booleans, 2 ints, 10 ints and 2 ints, which is 90 bytes;
      // loadGeneral reads it back in the same order.
      int pos = 0;
      byte[] data = new byte[1024];
      writeBool(data, pos++, soundEnabled);
      writeBool(data, pos++, musicEnabled);
      writeBool(data, pos++, dialogOpen);
      writeBool(data, pos++, firstRunFlag);
      writeInt(data, pos, coinCount);
      pos += 4;
      writeInt(data, pos, languageIndex);
      pos += 4;
      writeInt(data, pos, lastHintCell);
      pos += 4;
      writeInt(data, pos, bonus);
      pos += 4;
      writeInt(data, pos, ammo);
      pos += 4;
      writeInt(data, pos, animY);
      pos += 4;
      writeInt(data, pos, animSpeed);
      pos += 4;
      writeBool(data, pos++, confirmFlag);
      writeBool(data, pos++, hintShown);
      writeInt(data, pos, animX);
      pos += 4;
      // Only the low 32 bits of totalTime are stored.
      writeInt(data, pos, (int)totalTime);
      pos += 4;
      for (int i = 0; i < 10; i++) {
         writeInt(data, pos, levelStars[i]);
         pos += 4;
      }
      writeInt(data, pos, extraSetting);
      pos += 4;
      writeInt(data, pos, bearSwitchXPos2);
      pos += 4;
      try {
         RecordStore rs = RecordStore.openRecordStore("PMJ_GENERAL_DATA", true);
         // A next ID above 1 means a record was added before, so record 1 is overwritten; on a new
         // store addRecord creates record 1, which the load methods read.
         if (rs.getNextRecordID() > 1)
            rs.setRecord(1, data, 0, pos);
         else
            rs.addRecord(data, 0, pos);
         rs.closeRecordStore();
         System.gc();
         Thread.yield();
      } catch (Exception e) {
         e.printStackTrace();
      }
      System.gc();
      Thread.yield();
   }

   public static final void saveUnlocked() {
      // Writes the 71 unlock flags in the order loadUnlocked expects.
      int pos = 0;
      byte[] data = new byte[1024];
      for (int i = 0; i < 40; i++) {
         writeBool(data, pos++, cellUnlocked[i]);
      }
      for (int i = 0; i < 4; i++) {
         writeBool(data, pos++, flags4[i]);
      }
      for (int i = 0; i < 20; i++) {
         writeBool(data, pos++, layerUnlocked[i]);
      }
      for (int i = 0; i < 7; i++) {
         writeBool(data, pos++, carUnlocked[i]);
      }
      try {
         RecordStore rs = RecordStore.openRecordStore("PMJ_UNLOCKED_ITEMS", true);
         if (rs.getNextRecordID() > 1)
            rs.setRecord(1, data, 0, pos);
         else
            rs.addRecord(data, 0, pos);
         rs.closeRecordStore();
         System.gc();
         Thread.yield();
      } catch (Exception e) {
         e.printStackTrace();
      }
      System.gc();
      Thread.yield();
   }

   public static final void savePlayerInfo() {
      // Writes 40 pairs of visit count and time, then 4 ints, which is 336 bytes. The long times
      // keep only their low 32 bits.
      int pos = 0;
      byte[] data = new byte[1024];
      for (int i = 0; i < 40; i++) {
         writeInt(data, pos, cellVisits[i]);
         pos += 4;
         writeInt(data, pos, (int)bestTimes2[i]);
         pos += 4;
      }
      writeInt(data, pos, (int)bestTime2);
      pos += 4;
      writeInt(data, pos, attemptCount);
      pos += 4;
      writeInt(data, pos, animFrame);
      pos += 4;
      writeInt(data, pos, restartCount);
      pos += 4;
      try {
         RecordStore rs = RecordStore.openRecordStore("PMJ_PLAYER_INFO", true);
         if (rs.getNextRecordID() > 1)
            rs.setRecord(1, data, 0, pos);
         else
            rs.addRecord(data, 0, pos);
         rs.closeRecordStore();
         System.gc();
         Thread.yield();
      } catch (Exception e) {
         e.printStackTrace();
      }
      System.gc();
      Thread.yield();
   }

   public static final void loadData(int item) {
      // Mirrors saveData: each set bit loads one record store.
      if ((item & SDATA_GENERAL) != 0)
         loadGeneral();
      if ((item & SDATA_UNLOCKED) != 0)
         loadUnlocked();
      if ((item & SDATA_PLAYERINFO) != 0)
         loadPlayerInfo();
   }

   public static final void loadGeneral() {
      // The store is opened without creating it, so on the first run the open throws and every
      // field keeps its default. Any failure is ignored, and fields read before it keep their new
      // values.
      try {
         RecordStore rs = RecordStore.openRecordStore("PMJ_GENERAL_DATA", false);
         int pos = 0;
         byte data[] = rs.getRecord(1);
         soundEnabled = readBool(data, pos++);
         musicEnabled = readBool(data, pos++);
         dialogOpen = readBool(data, pos++);
         firstRunFlag = readBool(data, pos++);
         coinCount = readInt(data, pos);
         pos += 4;
         languageIndex = readInt(data, pos);
         pos += 4;
         lastHintCell = readInt(data, pos);
         pos += 4;
         bonus = readInt(data, pos);
         pos += 4;
         ammo = readInt(data, pos);
         pos += 4;
         animY = readInt(data, pos);
         pos += 4;
         animSpeed = readInt(data, pos);
         pos += 4;
         confirmFlag = readBool(data, pos++);
         hintShown = readBool(data, pos++);
         animX = readInt(data, pos);
         pos += 4;
         // The stored int is sign-extended back into the long.
         totalTime = readInt(data, pos);
         pos += 4;
         for (int i = 0; i < 10; i++) {
            levelStars[i] = readInt(data, pos);
            pos += 4;
         }
         extraSetting = readInt(data, pos);
         pos += 4;
         bearSwitchXPos2 = readInt(data, pos);
         rs.closeRecordStore();
         System.gc();
         Thread.yield();
      } catch (Exception exception) {
      }
   }

   public static final void loadUnlocked() {
      try {
         // Reads the 71 flags in the same order saveUnlocked wrote them; a missing store is
         // ignored.
         RecordStore rs = RecordStore.openRecordStore("PMJ_UNLOCKED_ITEMS", false);
         int pos = 0;
         byte data[] = rs.getRecord(1);
         for (int i = 0; i < 40; i++) {
            cellUnlocked[i] = readBool(data, pos++);
         }
         for (int i = 0; i < 4; i++) {
            flags4[i] = readBool(data, pos++);
         }
         for (int i = 0; i < 20; i++) {
            layerUnlocked[i] = readBool(data, pos++);
         }
         for (int i = 0; i < 7; i++) {
            carUnlocked[i] = readBool(data, pos++);
         }
         rs.closeRecordStore();
         System.gc();
         Thread.yield();
      } catch (Exception exception) {
      }
   }

   public static final void loadPlayerInfo() {
      try {
         // The pairs are read in the order savePlayerInfo wrote them; a missing store leaves the
         // fields unchanged.
         RecordStore rs = RecordStore.openRecordStore("PMJ_PLAYER_INFO", false);
         int pos = 0;
         byte data[] = rs.getRecord(1);
         for (int i = 0; i < 40; i++) {
            cellVisits[i] = readInt(data, pos);
            pos += 4;
            bestTimes2[i] = readInt(data, pos);
            pos += 4;
         }
         bestTime2 = readInt(data, pos);
         pos += 4;
         attemptCount = readInt(data, pos);
         pos += 4;
         animFrame = readInt(data, pos);
         pos += 4;
         restartCount = readInt(data, pos);
         rs.closeRecordStore();
         System.gc();
         Thread.yield();
      } catch (Exception exception) {
      }
   }

   // File layout: 16-bit little-endian count, then count 32-bit little-endian offsets, then the data blocks
   private static boolean loadResourceFile(String file) {
      // Earlier tables are dropped first, so a failed load does not leave the previous file's
      // blocks in place.
      clearResources();
      int lev, size;
      InputStream in;
      try {
         System.gc();
         in = "".getClass().getResourceAsStream(file);
         System.gc();
         resourceCount = in.read() & 0xFF;
         resourceCount += (in.read() & 0xFF) << 8;
         resourceOffsets = new int[resourceCount];
         for (lev = 0; lev < resourceCount; lev++) {
            resourceOffsets[lev] = in.read() & 0xFF;
            resourceOffsets[lev] += (in.read() & 0xFF) << 8;
            resourceOffsets[lev] += (in.read() & 0xFF) << 16;
            resourceOffsets[lev] += (in.read() & 0xFF) << 24;
         }
         resourceData2 = new byte[resourceCount][];
         // The stream is never repositioned, so blocks are read one after another right after the
         // table. With count n there are only n - 1 blocks, and the last offset marks the end.
         // Example: offsets {0, 10, 10, 25} give a 10-byte block 0, a null block 1 and a 15-byte
         // block 2.
         for (lev = 0; lev < resourceCount - 1; lev++) {
            if ((size = resourceOffsets[lev + 1] - resourceOffsets[lev]) > 0) {
               resourceData2[lev] = new byte[size];
               new DataInputStream(in).readFully(resourceData2[lev]);
            }
         }
         in.close();
         System.gc();
         Thread.yield();
      } catch (Exception e) {
         // Any read error makes the load report false.
         return false;
      }
      return true;
   }

   private static void clearResources() {
      resourceOffsets = null;
      resourceData2 = null;
      resourceCount = 0;
      System.gc();
      Thread.yield();
   }

   private static byte[] getResource(int res) {
      // Valid ids run from 0 to resourceCount - 2, because the last offset only ends the final
      // block; empty blocks also give null.
      if (res < 0 || res >= resourceCount - 1)
         return null;
      if (resourceOffsets[res + 1] - resourceOffsets[res] == 0)
         return null;
      return resourceData2[res];
   }

   // Reads a single data block of a resource file without loading the others
   private static void loadResource(String file, int res) {
      InputStream in;
      try {
         System.gc();
         in = "".getClass().getResourceAsStream(file);
         System.gc();
         // The count is kept apart from resourceCount, so a table loaded by loadResourceFile stays
         // as it was.
         int count = in.read() & 0xFF;
         count += (in.read() & 0xFF) << 8;
         // Each table entry is 4 bytes, so this lands on entry res; entries res and res + 1 then
         // give the block's start and end.
         in.skip(res << 2);
         int start = in.read() & 0xFF;
         start += (in.read() & 0xFF) << 8;
         start += (in.read() & 0xFF) << 16;
         start += (in.read() & 0xFF) << 24;
         int end = in.read() & 0xFF;
         end += (in.read() & 0xFF) << 8;
         end += (in.read() & 0xFF) << 16;
         end += (in.read() & 0xFF) << 24;
         int size;
         // With an empty or negative size nothing is read, and resourceData keeps whatever it held
         // before.
         if ((size = end - start) > 0) {
            resourceData = new byte[size];
            // The table holds count entries and res + 2 have been read, so this skips the
            // rest of the table plus start. Offsets count from the end of the table. Example: 5
            // entries and res 1 skip 4, read 8, then skip 8 + start.
            in.skip(((count - res - 2) << 2) + start);
            new DataInputStream(in).readFully(resourceData);
         }
         in.close();
         System.gc();
         Thread.yield();
      } catch (Exception e) {
      }
   }

   private static void clearExtra() {
      resourceData = null;
      System.gc();
      Thread.yield();
   }

   // Keeps only the given language's text; offsets holds a 16-bit count followed by 16-bit end offsets
   static final boolean loadLanguage(int lang, byte[] text, byte[] offsets) {
      // An out-of-range language or null text throws IllegalArgumentException.
      if (lang >= 0 && lang < 6 && text != null) {
         // Loading a language that is already held changes nothing and returns false.
         if (textData[lang] != null)
            return false;
         // Every other language is dropped first, so at most one text table stays in memory.
         for (int i = 0; i < 6; i++)
            textData[i] = null;
         System.gc();
         Thread.yield();
         textData[lang] = text;
         if (offsets != null) {
            // The count and each offset are little-endian 16-bit values, with the offsets starting
            // at byte 2.
            int count = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
            textOffsets[lang] = new short[count];
            for (int i = 0; i < count; i++)
               textOffsets[lang][i] = (short)((offsets[i * 2 + 2] & 0xFF) + ((offsets[i * 2 + 3] & 0xFF) << 8));
         } else
            buildTextOffsets(lang);
         return true;
      }
      throw new IllegalArgumentException();
   }

   // Strings are zero-terminated; each offset points just past a terminator
   static final void buildTextOffsets(int lang) {
      // Two passes: the first counts terminators to size the array, the second records the
      // position after each one. Example: "Hi\0Yo\0" gives {3, 6}.
      int count = 0;
      for (int i = 0; i < textData[lang].length; i++) {
         if (textData[lang][i] == 0)
            count++;
      }
      textOffsets[lang] = new short[count];
      int idx = 0;
      for (int i = 0; i < textData[lang].length; i++) {
         if (textData[lang][i] == 0)
            textOffsets[lang][idx++] = (short)(i + 1);
      }
   }

   /**
    * Uses the language picked by languageIndex; an unknown language, an unloaded table or a bad id
    * gives "".
    */
   static final String getText(int id) {
      int lang;
      if ((lang = languageIndex) >= 0 && lang < 6 && textData[lang] != null) {
         if (id >= 0 && id < textOffsets[lang].length) {
            // A string starts at the previous string's end offset, or at 0 for id 0. Masking with
            // 0xFFFF reads the shorts as unsigned, so offsets up to 65535 work.
            int start = id == 0 ? 0 : textOffsets[lang][id - 1] & 0xFFFF;
            int length;
            // Length excludes the terminator. With offsets {3, 6}, id 1 starts at 3 with length 6
            // - 3 - 1 = 2.
            if ((length = (textOffsets[lang][id] & 0xFFFF) - start - 1) == 0)
               return "";
            String text;
            try {
               // Bytes are decoded with the platform's default encoding.
               text = new String(textData[lang], start, length);
            } catch (Exception e) {
               text = "";
            }
            return text;
         }
         return "";
      }
      return "";
   }

   // Each "%x" takes the next argument, "% " stays a literal "% " and "\%" gives a plain "%"
   public static final String format(String text, String arg0, String arg1, String arg2, String arg3, String arg4) {
      String[] args = {arg0, arg1, arg2, arg3, arg4};
      String result = "";
      int argIndex = 0;
      int pos;
      while ((pos = text.indexOf("%")) >= 0) {
         // "% " is copied through and scanning resumes after it, without using an argument.
         if (text.charAt(pos + 1) == ' ') {
            result = new StringBuffer().append(result).append(text.substring(0, pos)).append("% ").toString();
            text = text.substring(pos + 2, text.length());
            continue;
         }
         // The backslash is removed and the percent kept, and scanning resumes just after the
         // percent.
         if (pos != 0 && text.charAt(pos - 1) == '\\') {
            result = new StringBuffer().append(result).append(text.substring(0, pos - 1)).append("%").toString();
            text = text.substring(pos + 1, text.length());
            continue;
         }
         // The specifier and the letter after it are replaced. A null argument writes one space
         // and argIndex does not advance, so later specifiers also meet that null. Example: "%s of
         // %d" with "3" and "5" gives "3 of 5".
         if (args[argIndex] != null)
            result = new StringBuffer().append(result).append(text.substring(0, pos)).append(args[argIndex++]).toString();
         else
            result = new StringBuffer().append(result).append(text.substring(0, pos)).append(" ").toString();
         text = text.substring(pos + 2, text.length());
      }
      // Text after the last percent is appended unchanged.
      return new StringBuffer().append(result).append(text).toString();
   }

   static final void pushClip() {
      // The stack holds 10 slots; when the top reaches 9, slots 1..9 shift down to 0..8 and the
      // oldest saved clip is lost.
      if (clipStackTop == 9) {
         for (int i = 0; i < 9; i++)
            System.arraycopy(clipStack[i + 1], 0, clipStack[i], 0, 6);
         clipStackTop--;
      }
      System.arraycopy(clip, 0, clipStack[clipStackTop + 1], 0, 6);
      clipStackTop++;
   }

   static final void popClip() {
      // Popping below -1 is refused; from the initial top of 0, the first pop without a push
      // restores slot 0.
      if (clipStackTop < 0)
         return;
      System.arraycopy(clipStack[clipStackTop], 0, clip, 0, 6);
      clipStackTop--;
      // The stored x, y, width and height go back to graphics, even when the stored clip is all
      // zeros.
      graphics.setClip(clip[0], clip[1], clip[4], clip[5]);
   }

   // Clips to the 240x297 screen; an empty result clears the stored clip
   static final void setClip(int x, int y, int w, int h) {
      if (x < 240 && y < 297) {
         // Clamping x or y to 0 shortens w or h by as much, so x -10 with w 50 becomes x 0 with w 40.
         if (x < 0) {
            w += x;
            x = 0;
         }
         if (y < 0) {
            h += y;
            y = 0;
         }
         // The right and bottom edges are cut to the screen, so x 200 with w 100 becomes w 40.
         if (x + w > 240)
            w = 240 - x;
         if (y + h > 297)
            h = 297 - y;
         if (w > 0 && h > 0) {
            clip[4] = w;
            clip[5] = h;
            clip[0] = x;
            clip[1] = y;
            clip[2] = x + w;
            clip[3] = y + h;
            graphics.setClip(x, y, w, h);
            return;
         }
         // A clip with no area zeroes the stored clip but leaves the graphics clip as it was.
         for (int i = 0; i < clip.length; i++)
            clip[i] = 0;
         return;
      }
      for (int i = 0; i < clip.length; i++)
         clip[i] = 0;
   }

   /**
    * Unlike the other panels, this one uses bottomBarColor and the boxLeft sprite, and its fill
    * runs from y 220 to the screen bottom at 297.
    */
   public static final void drawBottomPanel() {
      graphics.setColor(bottomBarColor);
      graphics.fillRect(0, 220, 240, 77);
      boxLeft.drawFrame(graphics, 0, 120, 148, 0, 0, 0);
   }

   /**
    * Each panel method fills a full-width band in panelColor, then draws one buttonSprite frame
    * over it; this band covers y 80 to 239.
    */
   public static final void drawCenterPanel() {
      graphics.setColor(panelColor);
      graphics.fillRect(0, 80, 240, 160);
      buttonSprite.drawFrame(graphics, 0, 120, 148, 0, 0, 0);
   }

   /**
    * Same fill as drawCenterPanel but 139 rows high, ending at y 218, with frame 14.
    */
   public static final void drawShortCenterPanel() {
      graphics.setColor(panelColor);
      graphics.fillRect(0, 80, 240, 139);
      buttonSprite.drawFrame(graphics, 14, 120, 148, 0, 0, 0);
   }

   /**
    * Covers y 48 to 247 with frame 2.
    */
   public static final void drawTallPanel() {
      graphics.setColor(panelColor);
      graphics.fillRect(0, 48, 240, 200);
      buttonSprite.drawFrame(graphics, 2, 120, 148, 0, 0, 0);
   }

   /**
    * Covers y 67 to 226 with frame 3.
    */
   public static final void drawMidPanel() {
      graphics.setColor(panelColor);
      graphics.fillRect(0, 67, 240, 160);
      buttonSprite.drawFrame(graphics, 3, 120, 148, 0, 0, 0);
   }

   /**
    * Covers y 22 to 271, the tallest of the panels.
    */
   public static final void drawFullPanel() {
      graphics.setColor(panelColor);
      graphics.fillRect(0, 22, 240, 250);
      buttonSprite.drawFrame(graphics, 6, 120, 148, 0, 0, 0);
   }

   /**
    * Covers y 148 to 271 with frame 8.
    */
   public static final void drawLowerPanel() {
      graphics.setColor(panelColor);
      graphics.fillRect(0, 148, 240, 124);
      buttonSprite.drawFrame(graphics, 8, 120, 148, 0, 0, 0);
   }

   public static final void drawPanelAt(int y) {
      graphics.setColor(panelColor);
      // The fill starts 84 above the frame's y, so y 148 puts the fill at 64.
      graphics.fillRect(0, y - 84, 240, 104);
      buttonSprite.drawFrame(graphics, 9, 120, y, 0, 0, 0);
   }

   /**
    * Covers y 53 to 242 with frame 10.
    */
   public static final void drawListPanel() {
      graphics.setColor(panelColor);
      graphics.fillRect(0, 53, 240, 190);
      buttonSprite.drawFrame(graphics, 10, 120, 148, 0, 0, 0);
   }

   /**
    * drawListPanel moved up 8 pixels: the fill starts at 45 instead of 53 and the frame is drawn
    * at y 140 instead of 148.
    */
   public static final void drawRaisedListPanel() {
      graphics.setColor(panelColor);
      graphics.fillRect(0, 45, 240, 190);
      buttonSprite.drawFrame(graphics, 10, 120, 140, 0, 0, 0);
   }

   /**
    * Uses dialogColor and a narrower fill, x 24 to 215 and y 120 to 199.
    */
   public static final void drawDialogBox() {
      graphics.setColor(dialogColor);
      graphics.fillRect(24, 120, 192, 80);
      buttonSprite.drawFrame(graphics, 11, 120, 148, 0, 0, 0);
   }

   /**
    * Uses dialogColor, and the frame is drawn at the fill's top-left corner (110, 107) rather than
    * at x 120.
    */
   public static final void drawSidePanel() {
      graphics.setColor(dialogColor);
      graphics.fillRect(110, 107, 120, 157);
      buttonSprite.drawFrame(graphics, 12, 110, 107, 0, 0, 0);
   }

   /**
    * Covers y 85 to 197, with the frame drawn at y 198, just below the fill.
    */
   public static final void drawInfoPanel() {
      graphics.setColor(panelColor);
      graphics.fillRect(0, 85, 240, 113);
      buttonSprite.drawFrame(graphics, 13, 120, 198, 0, 0, 0);
   }
}
