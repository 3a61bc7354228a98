import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameListener, CommandListener, PlayerListener {

    static GameCanvas instance;

    private static long startTime = 0L;

    private static boolean loadingPaused = false;
    private static int hoverX;
    private static int hoverY;
    private static int hoverZ;
    private static boolean confirmMode;
    private static int energy;

    private static int[] highScores = new int[10];

    private static long elapsedMillis;

    private static int currentPage;

    private static int doors;

    private static int[] cardFlipped = new int[40];

    private static boolean[] levelUnlocked = new boolean[40];

    private static boolean[] flags = new boolean[8];

    private static boolean cursorDirty;
    private static int cursorMax;
    private static int blinkCounter;

    private static byte cursorState;

    private static boolean allowUndo;
    private static boolean initialized;
    private static Sprite bgSprite;
    private static Sprite cursorTiles;
    private static Sprite currentView;
    private static Sprite altView;
    private static Sprite activeCursor;
    /**
     * Sprite used to draw text
     */
    public static Sprite font;
    public static Sprite boardSprite;
    private static Sprite arrowSprite;
    private static Sprite cursorLayer;
    private static int gameState;
    private static boolean needsRedraw;
    private static boolean gameOver;
    private static int layerCount;
    private static byte[][][] tileMap;
    private static int[] levelTileCounts;
    private static byte[][][][] levelData2;
    private static int[] levelIds;
    private static int optionCursor;
    private static int panelHeight;
    private static int cursorX2;
    private static int cursorY;
    private static int cursorRegion;
    private static int dialogId;

    private static int loadStep;
    private static int cursorRow;
    private static int menuPage;
    public static Graphics screenGraphics;
    private static int clipX;
    private static int clipY;
    public static String recordStoreName;
    public static boolean saveRequested;
    public static boolean loadRequested;
    static RecordStore recordStore;

    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] musicBytes;
    static byte[] resourceBytes;
    static byte[][] tileBytes;
    static short[][] tileIndices;
    static int[][] clipStack;
    static int clipDepth;
    static int[] clipRect;
    private static int barWidth;
    private static int barHeight;
    private static int barX;
    private static int barY;
    private static int barItems;
    private static int barSegment;
    private static int barHeightFull;
    private static int barYFull;

    private static int introFrames;

    private static long[] bestTimes2 = new long[40];

    private static boolean[] chapterUnlocked = new boolean[4];

    private static long bestTime;

    private static int movesLeft;
    private static int lastWorld;
    private static int attemptCount;

    static int pressedKeys;

    static boolean fireHeld;

    public static final void moveSelection() {
        if ((GameCanvas.pressedKeys & 0x400) != 0 || (GameCanvas.pressedKeys & 0x4) != 0) // up
        {
            if (GameCanvas.clipY > 0) {
                GameCanvas.clipY--;
                GameCanvas.cursorDirty = true;

            }
        } else if ((GameCanvas.pressedKeys & 0x800) != 0 || (GameCanvas.pressedKeys & 0x100) != 0) // down
        {
            // clipY stays within 0..cursorMax-1, and each move marks cursorDirty.
            if (GameCanvas.clipY < GameCanvas.cursorMax - 1) {
                GameCanvas.clipY++;
                GameCanvas.cursorDirty = true;

            }
        }
    }

    /**
     * Shows the selected page of a message, with blinking scroll arrows
     */
    public static final void showMessage(String arg1) {
        String page = GameCanvas.getPageText(arg1, GameCanvas.clipY);
        // In state 2 with undo allowed, on menu page 0 and the last page, the panel is drawn with
        // -1. No arrows are drawn and the blink counter does not advance.
        if (((GameCanvas.gameState == 2) && GameCanvas.allowUndo) && (GameCanvas.menuPage == 0) && (GameCanvas.clipY == GameCanvas.cursorMax - 1)) {
            GameCanvas.drawPromptPanel(page, false, -1);
        } else {
            GameCanvas.drawPromptPanel(page, false, -2);
            if (GameCanvas.clipY > 0) {
                // The frames alternate every two calls: counts 0 and 1 draw one frame, 2 and 3 the
                // other.
                if (GameCanvas.blinkCounter % 4 < 2) {
                    GameCanvas.arrowSprite.drawFrame(GameCanvas.screenGraphics, 8, 61, 93, 0);

                } else {
                    GameCanvas.arrowSprite.drawFrame(GameCanvas.screenGraphics, 8, 61, 92, 0);

                }
            }

            if (GameCanvas.clipY < GameCanvas.cursorMax - 1) {
                if (GameCanvas.blinkCounter % 4 < 2) {
                    GameCanvas.arrowSprite.drawFrame(GameCanvas.screenGraphics, 11, 61, 118, 0);

                } else {
                    GameCanvas.arrowSprite.drawFrame(GameCanvas.screenGraphics, 11, 61, 119, 0);

                }
            }

            GameCanvas.blinkCounter++;
            // The counter wraps from 999 to 0. Since 1000 is a multiple of 4, the blink phase is
            // not broken.
            if (GameCanvas.blinkCounter > 999) {
                GameCanvas.blinkCounter = 0;
            }
        }
    }

    /**
     * Reads the byte from a byte array
     *
     * @param data Byte array from which data is read
     * @param offset Offset of the read byte
     * @return The read byte
     */
    static final int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 255;
    }

    /**
     * Write a byte into a byte array
     *
     * @param data Byte array into which data is written
     * @param offset Offset of the write byte
     * @param value Value of the written byte
     */
    static final void writeUnsignedByte(byte[] data, int offset, int value) {
        data[offset] = (byte) (value & 255);
    }

    /**
     * Reads a word (two bytes in Big Endian format) from a byte array
     *
     * @param data Byte array from which data is read
     * @param offset Offset of the read word
     * @return The read word
     */
    static final int readUnsignedShort(byte[] data, int offset) {
        // Example: bytes 0x12 0x34 give 0x1234.
        return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
    }

    /**
     * This method writes the word into the byte array
     *
     * @param data Byte array into which data is written
     * @param offset Offset of the write word
     * @param value Value of the written word
     */
    static final void writeUnsignedShort(byte[] data, int offset, int value) {
        data[offset++] = (byte) ((value >> 8) & 255);
        data[offset] = (byte) (value & 255);
    }

    /**
     * reads an integer (four bytes in Big Endian format)
     *
     * @param data Byte array from which data is read
     * @param offset Offset of the read int
     * @return The read integer
     */
    static final int readInt(byte[] data, int offset) {
        // A first byte of 0x80 or more makes the result negative.
        return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8)
                + (data[offset + 3] & 255);
    }

    /**
     * This method writes an integer in the Big Endian format into the byte array
     *
     * @param data Byte array into which the data is written
     * @param offset Offset of the integer
     * @param value The written integer
     */
    static final void writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) ((value >> 24) & 255);
        data[offset++] = (byte) ((value >> 16) & 255);
        data[offset++] = (byte) ((value >> 8) & 255);
        data[offset] = (byte) (value & 255);
    }

    /**
     * reads a boolean from a position in the byte array
     *
     * @param data Byte array from which data is read
     * @param offset Offset of the read byte
     * @return The read boolean
     */
    static final boolean readBoolean(byte[] data, int offset) {
        // Only exactly 1 reads as true. Any other byte reads as false.
        return (data[offset] & 255) == 1;
    }

    /**
     * This method writes a boolean to a position in the byte array
     *
     * @param data Byte array into which data is written
     * @param offset Offset of the written boolean
     * @param value The written boolean
     */
    static final void writeBoolean(byte[] data, int offset, boolean value) {
        data[offset] = (byte) ((value ? 1 : 0) & 255);
    }

    static final void loadLevel(int levelId) {

        System.out.println("m_iLevelId=" + levelId);

        // Any failure is printed and swallowed, and tileMap keeps whatever rows were written
        // before it.
        try
        {
            InputStream resStream = "".getClass().getResourceAsStream("/LevelData");
            // Only the first 5120 bytes of the file are read, so the data for every level must lie
            // within them.
            byte buffer[] = new byte[5120];

            resStream.read(buffer, 0, buffer.length);
            resStream.close();

            int dataOffset, startOffset, levelCount, layerSize;

            byte layerData[];

            dataOffset = 0;
            layerSize = 5 * 7;

            levelCount = readInt(buffer, dataOffset);
            dataOffset += 4;

            startOffset = 0;

            if (levelId != 0) {
                // level is not first one, offset of previous level can be read
                dataOffset += 4 * (levelId - 1); // level multiplied by 4 (because int is 4 bytes long)
                startOffset = readInt(buffer, dataOffset); // level offset
                dataOffset += 4; // as we have already read previous level offset, we shift one integer forward.
            }

            // find the level we currently need and get the buffer offset
            dataOffset += 4 * (levelCount - levelId);
            // After the branch above, dataOffset is 4 + 4*levelId. Adding 4*(levelCount-levelId)
            // lands at 4 + 4*levelCount, the first byte after the offset table. Table entry i
            // therefore holds where level i+1 starts, measured from that point, and level 0 starts
            // right there. Example: with 3 levels and levelId 2, entry 1 is read at byte 8 and the
            // level begins at byte 16 plus that value.
            dataOffset += startOffset;

            layerCount = readInt(buffer, dataOffset); // layer count for current level
            dataOffset += 4;

            // Each layer is 5 rows of 7 tiles, 35 bytes, so the decoded length is layerCount*35.
            layerData = decompressRle(buffer, dataOffset, layerCount * layerSize);

            int idx = 0;

            for (int layerStep = 0; layerStep < layerCount; layerStep++) {
                for (int heightStep = 0; heightStep < 5; heightStep++) {
                    for (int widthStep = 0; widthStep < 7; widthStep++) {

                        // tileMap is not allocated here. It must already hold at least layerCount
                        // layers of 5 by 7.
                        tileMap[layerStep][heightStep][widthStep] = layerData[idx++];

                    }
                }
            }

            System.gc();
            Thread.yield();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Decompresses Run Length Encoded data. A negative byte repeats the value
     * 0xFF (low 7 bits + 1) times; a non-negative byte repeats its low 2 bits
     * (remaining bits + 1) times.
     *
     * @param rle The compressed RLE data
     * @param rleOff Offset of the compressed data
     * @param size Size of the uncompressed data
     * @return Uncompressed RLE data
     */
    static final byte[] decompressRle(byte rle[], int rleOff, int size) {
        byte[] data = new byte[size];

        int destOff = 0;

        while (destOff < data.length) {
            int _byte;
            try {
                // A negative byte gives a run of 0xFF bytes, (low 7 bits + 1) long, up to 128.
                // Example: 0x83 gives four 0xFF bytes.
                if ((_byte = rle[rleOff++]) < 0) {
                    int i = ((byte) (_byte & 0x7F)) + 1;

                    while (i-- != 0) {
                        data[destOff++] = (byte) 0xFF;
                    }
                } else {
                    byte bits = (byte) ((_byte) & 0x03);
                    // A non-negative byte repeats its low 2 bits (bits above them + 1) times, up
                    // to 32. Example: 0x0D gives four bytes of value 1.
                    int i = (int) (_byte >> 2) + 1;

                    while (i-- != 0) {
                        data[destOff++] = (byte) (bits);
                    }
                }
            } catch (Exception e) {
                System.out.println("Error: EOF detected");
            }
        }

        return data;
    }

    static final void loadLevelRange(int levelOffset, int lastLevel)
    {
        // There is one slot per level from levelOffset to lastLevel inclusive, so 10..14 gives 5
        // slots. Slots for levels at or past levelCount stay empty.
        levelData2 = new byte[lastLevel - levelOffset + 1][][][];
        levelTileCounts = new int[lastLevel - levelOffset + 1];
        levelIds = new int[lastLevel - levelOffset + 1];

        try
        {
            InputStream resStream = "".getClass().getResourceAsStream("/LevelData");
            byte buffer[] = new byte[5120];

            resStream.read(buffer, 0, buffer.length);
            resStream.close();

            int dataOffset, startOffset, levelCount, layerSize;
            int[] levelOffsets;

            byte layerData[];

            dataOffset = 0;
            layerSize = 5 * 7;

            levelCount = readInt(buffer, dataOffset);

            dataOffset += 4;

            levelOffsets = new int[levelCount];

            // read offsets for each level and add them to the array
            for (int levelStep = 0; levelStep < levelCount; levelStep++) {
                startOffset = readInt(buffer, dataOffset);

                levelOffsets[levelStep] = startOffset;

                dataOffset += 4;

            }

            for (int levelStep = 0; levelStep < levelCount; levelStep++) {
                if (levelStep >= levelOffset && levelStep <= lastLevel) {
                    layerCount = readInt(buffer, dataOffset); // layer count for current level

                    dataOffset += 4;

                    layerData = decompressRle(buffer, dataOffset, layerCount * layerSize);

                    // The level's 4-byte layer count has already been consumed, so 4 is taken off
                    // its size. A level's size is the difference of consecutive table entries, or
                    // entry 0 for the first level.
                    dataOffset += (levelStep > 0 ? levelOffsets[levelStep] - levelOffsets[levelStep - 1] : levelOffsets[levelStep]) - 4;

                    int idx = 0;

                    levelData2[levelStep - levelOffset] = new byte[layerCount][5][7];

                    for (int layerStep = 0; layerStep < layerCount; layerStep++) {
                        for (int heightStep = 0; heightStep < 5; heightStep++) {
                            for (int widthStep = 0; widthStep < 7; widthStep++) {

                                levelData2[levelStep - levelOffset][layerStep][heightStep][widthStep] = layerData[idx++];

                            }
                        }
                    }
                    levelTileCounts[levelStep - levelOffset] = layerCount;
                    // Example: levelStep 3 is stored with id 57.
                    levelIds[levelStep - levelOffset] = levelStep + 84 - 30;

                } else {
                    // Levels outside the range are skipped by their full size, so dataOffset
                    // always points at the next level's layer count.
                    dataOffset += (levelStep > 0 ? levelOffsets[levelStep] - levelOffsets[levelStep - 1] : levelOffsets[levelStep]);

                }
            }

            levelOffsets = null;

            System.gc();
            Thread.yield();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Requests to save game.
     */
    public static final void requestSave() {
        GameCanvas.saveRequested = true;
    }

    /**
     * Stores all the game progress in the record store, replacing the existing
     * record.
     */
    public static final void saveProgress() {
        int len = 0;
        byte data[] = new byte[512];
        int data_count = 0;

        // The record is 27 bytes of state, 52 of flags and 250 of stats, 329 in all, well within
        // 512. The write order must match the read order in loadProgress exactly.
        data_count = writeState(data, data_count);
        data_count = writeFlags(data, data_count);
        data_count = writeStats(data, data_count);

        if (data_count > data.length) {
            data_count = data.length;
        }

        try {
            if (GameCanvas.recordStore.getNumRecords() > 0) {
                RecordEnumeration rEnum = null;

                rEnum = GameCanvas.recordStore.enumerateRecords(null, null, false);

                if (rEnum.hasNextElement()) {
                    // With no filter and no comparator the enumeration order is unspecified, so
                    // the record that is overwritten is whichever id comes first.
                    GameCanvas.recordStore.setRecord(rEnum.nextRecordId(), data, 0, data_count);

                } else if (rEnum.hasPreviousElement()) {
                    GameCanvas.recordStore.setRecord(rEnum.previousRecordId(), data, 0, data_count);

                } else {
                    GameCanvas.recordStore.setRecord(1, data, 0, data_count);

                }

            } else {
                GameCanvas.recordStore.addRecord(data, 0, data_count);

            }
        } catch (Exception ex) {
            // On failure the store name gains an "S" suffix and the save is not retried.
            GameCanvas.recordStoreName = GameCanvas.recordStoreName + "S";
            ex.toString();
            ex.printStackTrace();
        }
    }

    public static final int writeState(byte levelData[], int data_count) {
        writeBoolean(levelData, data_count++, GameCanvas.fireHeld);
        writeBoolean(levelData, data_count++, GameCanvas.loadingPaused);
        writeBoolean(levelData, data_count++, GameCanvas.initialized);
        // Byte fields keep only their low 8 bits, so a value of 300 reads back as 44.
        writeUnsignedByte(levelData, data_count++, GameCanvas.cursorX2);
        writeUnsignedByte(levelData, data_count++, GameCanvas.hoverX);
        writeUnsignedByte(levelData, data_count++, GameCanvas.hoverY);
        writeUnsignedByte(levelData, data_count++, GameCanvas.hoverZ);
        writeUnsignedByte(levelData, data_count++, GameCanvas.currentPage);
        writeUnsignedByte(levelData, data_count++, GameCanvas.doors);
        writeBoolean(levelData, data_count++, GameCanvas.confirmMode);
        writeUnsignedByte(levelData, data_count++, GameCanvas.energy);
        // Only the low 32 bits of the long are stored.
        writeInt(levelData, data_count, (int) GameCanvas.elapsedMillis);
        data_count += 4;

        for (int i = 0; i < 10; i++) {
            writeUnsignedByte(levelData, data_count, GameCanvas.highScores[i]);
            data_count++;
        }
        writeUnsignedByte(levelData, data_count++, GameCanvas.menuPage);
        writeUnsignedByte(levelData, data_count++, GameCanvas.cursorRow);
        return data_count;
    }

    public static final int writeFlags(byte levelData[], int data_count) {
        for (int i = 0; i < 40; i++) {
            writeBoolean(levelData, data_count++, GameCanvas.levelUnlocked[i]);

        }

        for (int i = 0; i < 8; i++) {
            writeBoolean(levelData, data_count++, GameCanvas.flags[i]);

        }
        for (int i = 0; i < 4; i++) {
            writeBoolean(levelData, data_count++, GameCanvas.chapterUnlocked[i]);

        }

        return data_count;
    }

    public static final int writeStats(byte levelData[], int data_count) {
        for (int i = 0; i < 40; i++) {
            // Values are stored as unsigned 16-bit, keeping only 0..65535.
            writeUnsignedShort(levelData, data_count, GameCanvas.cardFlipped[i]);
            data_count += 2;
            writeInt(levelData, data_count, (int) GameCanvas.bestTimes2[i]);
            data_count += 4;

        }

        writeInt(levelData, data_count, (int) GameCanvas.bestTime);
        data_count += 4;

        writeUnsignedShort(levelData, data_count, GameCanvas.movesLeft);
        data_count += 2;
        writeUnsignedShort(levelData, data_count, GameCanvas.lastWorld);
        data_count += 2;
        writeUnsignedShort(levelData, data_count, GameCanvas.attemptCount);
        data_count += 2;
        return data_count;
    }

    /**
     * Requests to load game.
     */
    public static final void requestLoad() {
        GameCanvas.loadRequested = true;
    }

    public static final void loadProgress() {
        try {

            // Open the existing record store
            RecordStore store = RecordStore.openRecordStore("PMJRS", false);

            int len = 0;
            byte data[];
            int data_count = 0;

            // The store is closed before parsing, so a parse error leaves no store open.
            data = store.getRecord(1);
            store.closeRecordStore();

            data_count = readState(data, data_count);
            data_count = readFlags(data, data_count);
            data_count = readStats(data, data_count);

        } catch (Exception ex) {
            // Any failure, whether a missing store, a missing record or short data, marks the name
            // with "L", resets progress and queues a save.
            GameCanvas.recordStoreName = GameCanvas.recordStoreName + "L";
            ex.toString();
            GameCanvas.resetProgress();
            GameCanvas.requestSave();
        }
    }

    public static final int readState(byte levelData[], int data_count) {
        GameCanvas.fireHeld = readBoolean(levelData, data_count++);
        GameCanvas.loadingPaused = readBoolean(levelData, data_count++);
        GameCanvas.initialized = readBoolean(levelData, data_count++);
        GameCanvas.cursorX2 = readUnsignedByte(levelData, data_count++);
        GameCanvas.hoverX = readUnsignedByte(levelData, data_count++);
        GameCanvas.hoverY = readUnsignedByte(levelData, data_count++);
        GameCanvas.hoverZ = readUnsignedByte(levelData, data_count++);
        GameCanvas.currentPage = readUnsignedByte(levelData, data_count++);
        GameCanvas.doors = readUnsignedByte(levelData, data_count++);
        GameCanvas.confirmMode = readBoolean(levelData, data_count++);
        GameCanvas.energy = readUnsignedByte(levelData, data_count++);
        GameCanvas.elapsedMillis = readInt(levelData, data_count);
        data_count += 4;

        for (int i = 0; i < 10; i++) {
            GameCanvas.highScores[i] = (int) readUnsignedByte(levelData, data_count);
            data_count++;
        }
        GameCanvas.menuPage = readUnsignedByte(levelData, data_count++);
        GameCanvas.cursorRow = readUnsignedByte(levelData, data_count++);
        return data_count;
    }

    public static final int readFlags(byte levelData[], int data_count) {
        for (int i = 0; i < 40; i++) {
            GameCanvas.levelUnlocked[i] = readBoolean(levelData, data_count++);

        }

        for (int i = 0; i < 8; i++) {
            GameCanvas.flags[i] = readBoolean(levelData, data_count++);

        }
        for (int i = 0; i < 4; i++) {
            GameCanvas.chapterUnlocked[i] = readBoolean(levelData, data_count++);

        }
        return data_count;
    }

    public static final int readStats(byte levelData[], int data_count) {
        for (int i = 0; i < 40; i++) {
            GameCanvas.cardFlipped[i] = (int) readUnsignedShort(levelData, data_count);
            data_count += 2;
            GameCanvas.bestTimes2[i] = (int) readInt(levelData, data_count);
            data_count += 4;

        }
        GameCanvas.bestTime = readInt(levelData, data_count);
        data_count += 4;

        GameCanvas.movesLeft = (int) readUnsignedShort(levelData, data_count);
        data_count += 2;
        GameCanvas.lastWorld = (int) readUnsignedShort(levelData, data_count);
        data_count += 2;
        GameCanvas.attemptCount = readUnsignedShort(levelData, data_count);
        data_count += 2;
        return data_count;
    }

    private static boolean loadResourceIndex(String filename) {
        InputStream inputStream = null;

        GameCanvas.clearResources();
        try {
            System.gc();
            inputStream = "".getClass().getResourceAsStream(filename);
            System.gc();
            // Unlike the big-endian helpers, a bank header is little-endian: a 16-bit count
            // followed by 32-bit offsets.
            GameCanvas.resourceCount = inputStream.read() & 255;
            GameCanvas.resourceCount += (inputStream.read() & 255) << 8;

            //read resource offsets
            GameCanvas.resourceOffsets = new int[GameCanvas.resourceCount];

            for (int musicStep = 0; musicStep < GameCanvas.resourceCount; musicStep++) {
                GameCanvas.resourceOffsets[musicStep] = inputStream.read() & 255;
                GameCanvas.resourceOffsets[musicStep] += (inputStream.read() & 255) << 8;
                GameCanvas.resourceOffsets[musicStep] += (inputStream.read() & 255) << 16;
                GameCanvas.resourceOffsets[musicStep] += (inputStream.read() & 255) << 24;
            }

            //read resource data
            GameCanvas.musicBytes = new byte[GameCanvas.resourceCount][];

            // Entry i spans offsets[i] to offsets[i+1], so the last offset only marks an end and
            // at most resourceCount-1 entries get data. Entries are read in order directly after
            // the table, and zero-size entries stay null.
            for (int musicStep = 0; musicStep < GameCanvas.resourceCount - 1; musicStep++) {
                int size = GameCanvas.resourceOffsets[musicStep + 1] - GameCanvas.resourceOffsets[musicStep];

                if (size > 0) {
                    GameCanvas.musicBytes[musicStep] = new byte[size];
                    inputStream.read(GameCanvas.musicBytes[musicStep]);
                }
            }

            inputStream.close();

            System.gc();
            Thread.yield();
            return true;
        } catch (Exception e) {
            // The previous bank was already cleared on entry, so after a failure no bank is
            // loaded.
            return false;
        }
    }

    private static void clearResources() {
        GameCanvas.resourceOffsets = null;
        GameCanvas.musicBytes = (byte[][]) null;
        GameCanvas.resourceCount = 0;
        System.gc();
        Thread.yield();
    }

    private static byte[] getResourceData(int i) {
        // This matches the loader: the last index and zero-size entries return null.
        if (i < 0 || i >= GameCanvas.resourceCount - 1) {
            return null;
        } else {
            int size = GameCanvas.resourceOffsets[i + 1] - GameCanvas.resourceOffsets[i];

            if (size == 0) {
                return null;
            } else {
                return GameCanvas.musicBytes[i];
            }
        }
    }

    private static void loadLevelBlob(String filename, int idx) {
        InputStream inputStream = null;

        try {
            System.gc();
            inputStream = "".getClass().getResourceAsStream(filename);
            System.gc();
            // This overwrites resourceCount with the count of the bank being read.
            GameCanvas.resourceCount = inputStream.read() & 255;
            GameCanvas.resourceCount += (inputStream.read() & 255) << 8;

            //skip to the offsets of the wanted entry
            inputStream.skip(idx << 2);

            // read start and end offsets
            int iStart = inputStream.read() & 255;
            iStart += (inputStream.read() & 255) << 8;
            iStart += (inputStream.read() & 255) << 16;
            iStart += (inputStream.read() & 255) << 24;

            int iEnd = inputStream.read() & 255;
            iEnd += (inputStream.read() & 255) << 8;
            iEnd += (inputStream.read() & 255) << 16;
            iEnd += (inputStream.read() & 255) << 24;

            //read entry data
            int size = iEnd - iStart;

            if (size > 0) {
                GameCanvas.resourceBytes = new byte[size];
                // After the two offsets are read, the stream sits at 2 + 4*(idx+2). Skipping the
                // rest of the table, 4*(resourceCount-idx-2) bytes, reaches the data area, and
                // iStart counts from there. Example: with 5 entries and idx 1 the stream is at 14,
                // skips 8 to reach 22, which is the end of the table, then skips iStart more.
                inputStream.skip(((GameCanvas.resourceCount - idx - 2) << 2) + iStart);
                inputStream.read(GameCanvas.resourceBytes);
            }

            inputStream.close();
            System.gc();
            Thread.yield();
        } catch (Exception e) {
        }
    }

    private static void clearLevelBlob() {
        GameCanvas.resourceBytes = null;
        System.gc();
        Thread.yield();
    }

    static final boolean setTileLayer(int idx, byte data[], byte index[]) {
        // Only slot 0 is accepted.
        if (idx < 0 || idx >= 1) {
            throw new IllegalArgumentException();
        }

        if (data == null) {
            throw new IllegalArgumentException();
        }

        // A slot is set only once. Later calls return false and keep the first data.
        if (GameCanvas.tileBytes[idx] != null) {
            return false;
        }

        GameCanvas.tileBytes[idx] = data;

        if (index != null) {
            // A prebuilt index is a 16-bit little-endian count followed by that many 16-bit
            // little-endian entries, with the same meaning as the entries buildTileIndex produces.
            int size = (index[0] & 255) | ((index[1] & 255) << 8);

            GameCanvas.tileIndices[idx] = new short[size];

            for (int i = 0; i < size; i++) {
                GameCanvas.tileIndices[idx][i] = (short) ((index[i * 2 + 2] & 255) + ((index[i * 2 + 3] & 255) << 8));
            }
        } else {
            GameCanvas.buildTileIndex(idx);
        }

        return true;
    }

    static final void buildTileIndex(int idx) {
        int nstrings = 0;

        for (int i = 0; i < GameCanvas.tileBytes[idx].length; i++) {
            if (GameCanvas.tileBytes[idx][i] == 0) {
                nstrings++;
            }
        }

        GameCanvas.tileIndices[idx] = new short[nstrings];

        for (int i = 0, k = 0; i < GameCanvas.tileBytes[idx].length; i++) {
            if (GameCanvas.tileBytes[idx][i] == 0) {
                // Each entry is the position just past a zero terminator, which is where the next
                // string starts.
                GameCanvas.tileIndices[idx][k++] = (short) (i + 1);
            }
        }
    }

    static final String getText(int idx) {
        if (GameCanvas.tileBytes[0] == null) {
            return "";
        }

        if (idx < 0 || idx >= GameCanvas.tileIndices[0].length) {
            return "";
        }

        // Entries are masked to read as unsigned, so offsets up to 65535 work even though they are
        // stored as shorts. String idx runs from the previous entry, or 0, up to its own entry
        // minus the terminator. Example: bytes "AB\0C\0" give entries 3 and 5, so idx 0 is "AB"
        // and idx 1 is "C".
        int offset = idx == 0 ? 0 : GameCanvas.tileIndices[0][idx - 1] & 65535;
        int len = (GameCanvas.tileIndices[0][idx] & 65535) - offset - 1;

        if (len == 0) {
            return "";
        }

        return new String(GameCanvas.tileBytes[0], offset, len);
    }

    public static final String formatMessage(String strToFormat, String arg1, String arg2, String arg3, String arg4, String stringToFill) {
        String[] str = new String[5];
        String result = "";

        str[0] = arg1;
        str[1] = arg2;
        str[2] = arg3;
        str[3] = arg4;
        str[4] = stringToFill;

        int i = 0;
        int j = 0;

        // Every % must be followed by a character, or charAt throws. A placeholder consumes the %
        // and the character after it.
        while ((i = strToFormat.indexOf("%")) >= 0) {
            if (strToFormat.charAt(i + 1) == ' ') // if followed by a space
            {
                // A % followed by a space is kept literally as "% ".
                strToFormat = strToFormat.substring(i + 2, strToFormat.length()); // jump the % followed by space
                result = result + "% "; // keep the % and the space in the result
            } else if (!(i == 0) && strToFormat.charAt(i - 1) == '\\') {
                // A backslash before % is dropped and the % is kept, so 50\% reads 50%.
                result = result + strToFormat.substring(0, i - 1) + "%"; // strip the backslash and add the %
                strToFormat = strToFormat.substring(i + 1, strToFormat.length()); // escaped %, jump only one
            } else {
                if (str[j + 1] != null) // if the next was a real string, then fill in with string
                {
                    result += strToFormat.substring(0, i) + str[j++]; // fill in with the respected argument
                } else {
                    result = result + strToFormat.substring(0, i) + " "; // fill in with a space
                }
                strToFormat = strToFormat.substring(i + 2, strToFormat.length());
            }
        }
        result = result + strToFormat;
        return result;
    }

    static final void pushClip() {
        if (GameCanvas.clipDepth == 9) {
            for (int i = 0; i < 9; i++) {
                System.arraycopy(GameCanvas.clipStack[i], 0, GameCanvas.clipStack[i + 1], 0, 6);
            }
            GameCanvas.clipDepth--;
        }

        // Each stack row holds the six clipRect values. clipDepth indexes the top row and is below
        // 0 when the stack is empty, which popClip checks.
        System.arraycopy(GameCanvas.clipRect, 0, GameCanvas.clipStack[GameCanvas.clipDepth + 1], 0, 6);
        GameCanvas.clipDepth++;
    }

    static final void popClip() {

        if (GameCanvas.clipDepth < 0) {
            return;
        }

        System.arraycopy(GameCanvas.clipStack[GameCanvas.clipDepth], 0, GameCanvas.clipRect, 0, 6);

        GameCanvas.clipDepth--;

        // The Graphics clip takes x, y, width and height from slots 0, 1, 4 and 5. Slots 2 and 3
        // hold the right and bottom edges.
        GameCanvas.screenGraphics.setClip(GameCanvas.clipRect[0],
                GameCanvas.clipRect[1],
                GameCanvas.clipRect[4],
                GameCanvas.clipRect[5]);
    }

    static final void setClipRect(int x, int y, int width, int height) {
        int i;
        // The drawable area is 128 by 127. A rect starting at or beyond the right or bottom edge
        // zeros clipRect and leaves the Graphics clip unchanged.
        if (x >= 128 || y >= 127) {
            for (i = 0; i < GameCanvas.clipRect.length; i++) {
                GameCanvas.clipRect[i] = 0;
            }
        } else {
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }

            // Example: x 120 with width 20 is cut to width 8.
            if (x + width > 128) {
                width = 128 - x;
            }

            if (y + height > 127) {
                height = 127 - y;
            }

            // When nothing visible is left, clipRect is zeroed and the Graphics clip is left as it
            // was.
            if (width <= 0 || height <= 0) {
                for (i = 0; i < GameCanvas.clipRect.length; i++) {
                    GameCanvas.clipRect[i] = 0;
                }
            } else {
                GameCanvas.clipRect[4] = width;
                GameCanvas.clipRect[5] = height;

                GameCanvas.clipRect[0] = x;
                GameCanvas.clipRect[1] = y;

                GameCanvas.clipRect[2] = x + width;
                GameCanvas.clipRect[3] = y + height;

                GameCanvas.screenGraphics.setClip(x, y, width, height);
            }
        }
    }

    public static final void drawProgressBar() {
        GameCanvas.screenGraphics.setColor(0xFFFFFF);
        // The white frame extends one pixel beyond the bar on every side.
        GameCanvas.screenGraphics.fillRect(GameCanvas.barX - 1, GameCanvas.barY - 1, GameCanvas.barWidth + 2, GameCanvas.barHeight + 2);

        GameCanvas.screenGraphics.setColor(0xF77D21);

        // The last item fills the whole width, hiding any rounding shortfall in barSegment.
        if (GameCanvas.loadStep < GameCanvas.barItems - 1) {
            GameCanvas.screenGraphics.fillRect(GameCanvas.barX, GameCanvas.barY, GameCanvas.barSegment * GameCanvas.loadStep, GameCanvas.barHeight);
        } else {
            GameCanvas.screenGraphics.fillRect(GameCanvas.barX, GameCanvas.barY, GameCanvas.barWidth, GameCanvas.barHeight);
        }
    }

    public static final void refreshProgress() {
        GameCanvas.drawProgressFor(introFrames);

    }

    public static final void drawProgressFor(int totalSteps) {
        int percentage;
        int barWidth;

        // totalSteps must not be zero. The division truncates: 100 px over 3 steps gives 33 px per
        // step.
        barWidth = GameCanvas.barWidth / totalSteps;

        GameCanvas.screenGraphics.setColor(0x000000);
        GameCanvas.screenGraphics.fillRect(0, 0, 128, 127);

        // draw the progress bar
        GameCanvas.screenGraphics.setColor(0xFFFFFF);
        GameCanvas.screenGraphics.fillRect(GameCanvas.barX - 1, GameCanvas.barYFull - 1, GameCanvas.barWidth + 2, GameCanvas.barHeightFull + 2);
        GameCanvas.screenGraphics.setColor(0xF77D21);
        // At the last step the full width is drawn, so the gap left by truncation closes.
        if (GameCanvas.loadStep < totalSteps)
        {
            GameCanvas.screenGraphics.fillRect(GameCanvas.barX, GameCanvas.barYFull, barWidth * GameCanvas.loadStep, GameCanvas.barHeightFull);
        } else {
            GameCanvas.screenGraphics.fillRect(GameCanvas.barX, GameCanvas.barYFull, GameCanvas.barWidth, GameCanvas.barHeightFull);
        }
        GameCanvas.font.drawString(GameCanvas.screenGraphics,
                GameCanvas.getText(210),
                GameCanvas.barX - 2,
                GameCanvas.barYFull + 11,
                1 + 4 + 1);

        // The percentage per step is also truncated. With 3 steps it shows 33%, then 66%, and 100%
        // only at the last step.
        percentage = GameCanvas.loadStep == totalSteps ? 100 : GameCanvas.loadStep > 0 ? GameCanvas.loadStep * (100 / totalSteps) : 0;

        GameCanvas.font.drawString(GameCanvas.screenGraphics,
                percentage + "%",
                GameCanvas.barX + GameCanvas.barWidth + 2,
                GameCanvas.barYFull + 11,
                1 + 8 + 1);
        GameCanvas.needsRedraw = true;

    }

    /**
     * Loads the sprite of resource bank 10 together with its image.
     */
    static final void showResultScreen() {

        // bank 10
        GameCanvas.loadResourceIndex("/10");

        GameCanvas.cursorLayer = new Sprite();

        // The sprite takes entry 6 before clearResources drops this class's references to the
        // bank.
        GameCanvas.cursorLayer.loadData(GameCanvas.getResourceData(6), 0);

        // The image is loaded while the bank is still loaded.
        GameCanvas.cursorLayer.loadImage("/win_lose_EN.png");

        GameCanvas.clearResources();
    }

}
