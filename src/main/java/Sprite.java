/*
 * Parses a binary resource into frame rectangles, animation step tables and a glyph map, then
 * draws frames cut from an image that loadImage supplies. load must run first: before it there are
 * no frames, so every draw does nothing. startAnimation or startMove fills one or two run slots,
 * each update call advances them by one tick and recomputes bounds, and paint draws the slots that
 * are still on to GameCanvas.screenGraphics. Text drawing and measuring share drawLine, which only
 * measures when given a null Graphics.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one PNG, their animations and, for font sheets, a glyph map. The data (big-endian):
 * u16 frame count, per frame s16 x, y, w, h in the PNG and s16 dx, dy of its top-left from the
 * reference point; u16 animation count, per animation u16 steps of (u16 frame, u8 ticks); u16 glyph
 * count, per glyph (u16 char, u16 frame, u8 advance); u8 line height. res/make_resources.py writes it.
 */
public class Sprite {
    /**
     * Written by measureText and shared by every Sprite, so they hold only the most recent
     * measurement.
     */
    public static int textWidth;
    public static int lineHeight;

    public int frameCount;
    public boolean playing;
    /**
     * The current step of each run slot; after a non-looping run ends it stays on the last step.
     */
    public int[] runStep = new int[2];
    /**
     * x, y, width and height of the running frames' union, filled by updateBounds.
     */
    public int[] bounds = new int[4];

    Image image;
    /**
     * Six ints per frame: source x, y, width and height in the image, then the dx and dy offset
     * from the reference point.
     */
    private int[] frames = new int[0];
    private int[][] animFrames = new int[0][];
    private int[][] animTicks = new int[0][];
    private char[] glyphChars = new char[0];
    /**
     * Still null before load, but glyphChars is empty then, so glyph returns -1 and these arrays
     * are never read.
     */
    private int[] glyphFrames;
    private int[] glyphAdvances;
    private int fontHeight;

    /**
     * Two run slots: startAnimation uses slot 0 only, and startMove uses both.
     */
    private int[] runAnim = new int[2];
    private int[] runX = new int[2];
    private int[] runY = new int[2];
    private int[] runTick = new int[2];
    private boolean[] runOn = new boolean[2];
    /**
     * One flag that covers both slots.
     */
    private boolean looping;

    public void load(byte[] data, int offset) {
        playing = false;
        runOn[0] = false;
        runOn[1] = false;
        try {
            // Reading past the end throws EOFException, an IOException, which becomes the
            // IllegalArgumentException below.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            frameCount = in.readUnsignedShort();
            // Signed shorts, so a source x or y can be negative; drawBox trims that part away.
            frames = new int[frameCount * 6];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = in.readShort();
            }
            int count = in.readUnsignedShort();
            animFrames = new int[count][];
            animTicks = new int[count][];
            for (int a = 0; a < count; a++) {
                int steps = in.readUnsignedShort();
                animFrames[a] = new int[steps];
                animTicks[a] = new int[steps];
                for (int s = 0; s < steps; s++) {
                    animFrames[a][s] = in.readUnsignedShort();
                    animTicks[a][s] = in.readUnsignedByte();
                }
            }
            count = in.readUnsignedShort();
            glyphChars = new char[count];
            glyphFrames = new int[count];
            glyphAdvances = new int[count];
            for (int i = 0; i < count; i++) {
                glyphChars[i] = (char) in.readUnsignedShort();
                glyphFrames[i] = in.readUnsignedShort();
                glyphAdvances[i] = in.readUnsignedByte();
            }
            fontHeight = in.readUnsignedByte();
        } catch (IOException e) {
            throw new IllegalArgumentException("sprite data too short");
        }
    }

    public void loadImage(String path) {
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            // With no image, drawBox returns at once and nothing is drawn.
            image = null;
        }
    }

    public int sequenceLength(int anim) {
        // An unknown anim has length 0, so start leaves its slot off and stepFrame returns -1.
        return anim >= 0 && anim < animFrames.length ? animFrames[anim].length : 0;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        // Puts the frame's top-left at (x, y) with no offset; flags is not read.
        drawBox(g, frame, x, y);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int anchor) {
        if (frame >= 0 && frame < frameCount) {
            // Example: width 20, HCENTER and x 64 give a left edge of 54.
            drawBox(g, frame, alignX(x, frames[frame * 6 + 2], anchor), alignY(y, frames[frame * 6 + 3], anchor));
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
        if (frame >= 0 && frame < frameCount) {
            // (x, y) is the reference point: the frame's dx and dy place its top-left. a, b and c
            // are not read.
            drawBox(g, frame, x + frames[frame * 6 + 4], y + frames[frame * 6 + 5]);
        }
    }

    public void drawFrame(Graphics g, int anim, int step, int x, int y, int a, int b, int c) {
        // A bad anim or step gives frame -1, which draws nothing.
        drawFrame(g, stepFrame(anim, step), x, y, 0, 0, 0);
    }

    // Draws the frame's rectangle with its top-left at (x, y), cut to the image so that
    // placeholder art smaller than the data says draws what it has.
    private void drawBox(Graphics g, int frame, int x, int y) {
        if (image == null || frame < 0 || frame >= frameCount) {
            return;
        }
        int i = frame * 6;
        int sx = frames[i];
        int sy = frames[i + 1];
        int w = frames[i + 2];
        int h = frames[i + 3];
        if (sx < 0) {
            // Example: sx -3, w 10 and x 50 become sx 0, w 7 and x 53, so the visible columns stay
            // in place.
            x -= sx;
            w += sx;
            sx = 0;
        }
        if (sy < 0) {
            y -= sy;
            h += sy;
            sy = 0;
        }
        // Also trims the right and bottom edges to the image size.
        w = Math.min(w, image.getWidth() - sx);
        h = Math.min(h, image.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private int stepFrame(int anim, int step) {
        return step >= 0 && step < sequenceLength(anim) ? animFrames[anim][step] : -1;
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        // BASELINE is handled the same way as BOTTOM.
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
    }

    public void startAnimation(int anim, int x, int y) {
        startAnimation(anim, x, y, false);
    }

    public void startAnimation(int anim, int x, int y, boolean loop) {
        looping = loop;
        start(0, anim, x, y);
        // Turning slot 1 off leaves only this one animation running.
        runOn[1] = false;
        playing = runOn[0];
        // The bounds take in the first frame right away, before any update.
        updateBounds();
    }

    public void startMove(int a1, int x1, int y1, int a2, int x2, int y2) {
        looping = false;
        start(0, a1, x1, y1);
        start(1, a2, x2, y2);
        playing = runOn[0] || runOn[1];
        updateBounds();
    }

    private void start(int slot, int anim, int x, int y) {
        runAnim[slot] = anim;
        runX[slot] = x;
        runY[slot] = y;
        runTick[slot] = 0;
        runStep[slot] = 0;
        runOn[slot] = sequenceLength(anim) > 0;
    }

    public void update() {
        if (!playing) {
            return;
        }
        for (int s = 0; s < 2; s++) {
            // A step of 3 ticks shows for 3 updates. A step of 0 ticks still lasts one update,
            // because the incremented tick is 1.
            if (runOn[s] && ++runTick[s] >= animTicks[runAnim[s]][runStep[s]]) {
                runTick[s] = 0;
                if (++runStep[s] >= sequenceLength(runAnim[s])) {
                    if (looping) {
                        runStep[s] = 0;
                    } else {
                        // Steps back onto the last valid step and switches the slot off, so paint
                        // no longer draws it.
                        runStep[s]--;
                        runOn[s] = false;
                    }
                }
            }
        }
        // Once both slots are off, paint and update return at once.
        playing = runOn[0] || runOn[1];
        updateBounds();
    }

    public void paint(int dx, int dy) {
        Graphics g = GameCanvas.screenGraphics;
        if (g == null || !playing) {
            return;
        }
        for (int s = 0; s < 2; s++) {
            if (runOn[s]) {
                // dx and dy shift every slot by the same amount, for example a scroll offset.
                drawFrame(g, runAnim[s], runStep[s], runX[s] + dx, runY[s] + dy, 0, 0, 0);
            }
        }
    }

    // bounds = the union of the running frames' boxes; kept as it was once nothing runs.
    private void updateBounds() {
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        for (int s = 0; s < 2; s++) {
            // Uses the same dx and dy placement as the seven-argument drawFrame.
            int f = runOn[s] ? stepFrame(runAnim[s], runStep[s]) : -1;
            if (f >= 0 && f < frameCount) {
                int x = runX[s] + frames[f * 6 + 4];
                int y = runY[s] + frames[f * 6 + 5];
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x + frames[f * 6 + 2]);
                y1 = Math.max(y1, y + frames[f * 6 + 3]);
            }
        }
        // x0 <= x1 only when a slot added a frame; otherwise the earlier bounds are kept.
        if (x0 <= x1) {
            bounds[0] = x0;
            bounds[1] = y0;
            bounds[2] = x1 - x0;
            bounds[3] = y1 - y0;
        }
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int lines = 1;
        // One more line for each newline, so "a\nb" gives 2.
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        // Aligns the whole block. Example: 2 lines of height 10 with VCENTER at y 63 put the first
        // line at 53.
        y = alignY(y, lines * fontHeight, anchor);
        int start = 0;
        do {
            // Each line is first measured by drawLine with no Graphics, then drawn at the x its
            // anchor gives.
            drawLine(g, text, start, alignX(x, drawLine(null, text, start, 0, 0), anchor), y);
            y += fontHeight;
            // After the last line indexOf returns -1, so start becomes 0 and the loop ends.
            start = text.indexOf('\n', start) + 1;
        } while (start > 0);
    }

    public void measureText(String text) {
        int lines = 0;
        int width = 0;
        int start = 0;
        do {
            lines++;
            // The same walk as drawString without drawing; an empty string counts as one line of
            // width 0.
            width = Math.max(width, drawLine(null, text, start, 0, 0));
            start = text.indexOf('\n', start) + 1;
        } while (start > 0);
        textWidth = width;
        lineHeight = lines * fontHeight;
    }

    // Walks the line that begins at start, drawing it at (x, y) when g is not null; returns its width.
    private int drawLine(Graphics g, String text, int start, int x, int y) {
        int pen = x;
        for (int i = start; i < text.length() && text.charAt(i) != '\n'; i++) {
            int k = glyph(text.charAt(i));
            if (k >= 0) {
                if (g != null) {
                    // A glyph is drawn with its top-left at the pen position; the frame's dx and
                    // dy offsets are not used.
                    drawBox(g, glyphFrames[k], pen, y);
                }
                pen += glyphAdvances[k];
            } else if ((k = glyph(' ')) >= 0) {
                pen += glyphAdvances[k];
            }
        }
        return pen - x;
    }

    private int glyph(char c) {
        // A linear search, so with duplicate characters the first entry wins.
        for (int i = 0; i < glyphChars.length; i++) {
            if (glyphChars[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
