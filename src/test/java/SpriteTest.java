/*
 * Builds a small sprite in memory, draws it on a headless MicroEmulator device, and checks its
 * pixels, text measuring and animation timing. setUpDevice has to run before any Image is made,
 * because images resolve through DeviceFactory's device. makeSprite writes the sprite's binary
 * description with a DataOutputStream, hands it to Sprite.load, and attaches the 8x4 picture. The
 * test then checks anchoring and clipping, text width and line height, and the animation's five
 * ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class SpriteTest {
    // sprite_test.png is 8x4: columns 0-3 red, 4-7 blue.
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    /**
     * Colours carry no alpha, since pixel() masks the top byte away before comparing.
     */
    private static final int WHITE = 0xFFFFFF;

    // MIDP's Image goes through DeviceFactory's device, whose display comes from the context that
    // DeviceImpl.init stores (as MicroEmulator's Headless app does). Image.createImage(path) reads
    // the resource through the current MIDlet's class, so a MIDlet is created on this thread too.
    @BeforeClass
    public static void setUpDevice() {
        // Lets the AWT-backed J2SE device classes run without a screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come from the test classpath, where sprite_test.png sits.
            public InputStream getResourceAsStream(String name) { return SpriteTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        };
    }

    // frame 0: the blue half, reference point at its centre; frame 1: the red half.
    // anim 0: frame 0 for 2 ticks, frame 1 for 3. Glyphs 'A' (frame 1, advance 5),
    // 'B' (frame 0, advance 3), ' ' (no picture, advance 2); line height 7.
    private static Sprite makeSprite() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(99);
        // Frame count, followed by six shorts per frame.
        out.writeShort(2);
        // Frame 0 starts at column 4 (the blue half) with offset -2,-2 to centre its 4x4 box;
        // frame 1 starts at column 0 with no offset.
        short[] frames = {4, 0, 4, 4, -2, -2, 0, 0, 4, 4, 0, 0};
        for (int i = 0; i < frames.length; i++) {
            out.writeShort(frames[i]);
        }
        // One animation of two steps, each step a frame short and a tick-count byte.
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(0);
        out.writeByte(2);
        out.writeShort(1);
        out.writeByte(3);
        // Three glyphs, each a char, a frame short (0xFFFF for no picture) and an advance byte.
        out.writeShort(3);
        out.writeShort('A');
        out.writeShort(1);
        out.writeByte(5);
        out.writeShort('B');
        out.writeShort(0);
        out.writeByte(3);
        out.writeShort(' ');
        out.writeShort(0xFFFF);
        out.writeByte(2);
        out.writeByte(7);
        Sprite sprite = new Sprite();
        sprite.load(bytes.toByteArray(), 1);
        sprite.loadImage("/sprite_test.png");
        return sprite;
    }

    /**
     * Reads a single pixel through getRGB and drops its alpha byte.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void drawsMeasuresAndAnimates() throws IOException {
        Sprite sprite = makeSprite();
        assertEquals(2, sprite.frameCount);
        assertEquals(2, sprite.sequenceLength(0));

        Image target = Image.createImage(20, 20);
        Graphics g = target.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 20, 20);
        // Anchored bottom-right at (20,20), the 4x4 frame covers 16..19, so column 15 stays white.
        sprite.drawFrame(g, 0, 20, 20, 0, Graphics.BOTTOM | Graphics.RIGHT);
        // Anchor 0 puts the red frame's corner at (2,2), covering 2..5.
        sprite.drawFrame(g, 1, 2, 2, 0, 0, 0);
        g.setClip(0, 0, 10, 20);
        // The centre offset places the frame at 8..11, and the clip cuts it off at x 10.
        sprite.drawFrame(g, 0, 10, 10, 0, 0, 0);
        assertEquals(BLUE, pixel(target, 16, 16));
        assertEquals(BLUE, pixel(target, 19, 19));
        assertEquals(WHITE, pixel(target, 15, 16));
        assertEquals(RED, pixel(target, 2, 2));
        assertEquals(RED, pixel(target, 5, 5));
        assertEquals(WHITE, pixel(target, 6, 5));
        assertEquals(BLUE, pixel(target, 8, 8));
        assertEquals(BLUE, pixel(target, 9, 11));
        assertEquals(WHITE, pixel(target, 10, 8));

        // Two lines give 2 × 7 = 14 in height; the width is that of the widest line, above the 5 +
        // 3 = 8 of "AB".
        sprite.measureText("AB\nAxA");
        assertEquals(12, Sprite.textWidth);
        assertEquals(14, Sprite.lineHeight);

        // Frame 0's -2 offset puts the bounds at 28,38.
        sprite.startAnimation(0, 30, 40);
        assertTrue(sprite.playing);
        assertEquals(28, sprite.bounds[0]);
        assertEquals(38, sprite.bounds[1]);
        // After four ticks the two ticks of frame 0 are spent, so frame 1 shows, and with no
        // offset its bounds start at 30.
        for (int i = 0; i < 4; i++) {
            sprite.update();
        }
        assertTrue(sprite.playing);
        assertEquals(1, sprite.runStep[0]);
        assertEquals(30, sprite.bounds[0]);
        // The fifth tick ends the 2 + 3 ticks of the sequence.
        sprite.update();
        assertFalse(sprite.playing);
    }
}
