/*
 * Takes over one display device in exclusive full-screen mode with a two-buffer strategy, and
 * keeps the device's starting mode so closeScreen can restore it. Drawing follows a fixed order.
 * blankScreen takes a fresh Graphics2D from the back buffer and paints it black, displayText and
 * drawImage draw into that same g, and updateScreen disposes g and shows the buffer. A draw method
 * or updateScreen called without a preceding blankScreen fails, because g is null then.
 */
package prg;

import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.awt.image.BufferStrategy;

/**
 * The full-screen window of one display, drawn actively: blankScreen starts a frame, the draw
 * methods paint into it and updateScreen shows it.
 */
public class FScreen {

    private final GraphicsDevice device;
    /**
     * The mode at construction, restored by closeScreen.
     */
    private final DisplayMode original;
    private final Frame window;
    private final BufferStrategy strategy;
    private Graphics2D g;

    public FScreen(int displayID) {
        // displayID indexes the environment's screen devices; an index outside them throws
        // ArrayIndexOutOfBoundsException.
        device = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[displayID];
        original = device.getDisplayMode();
        window = new Frame(device.getDefaultConfiguration());
        window.setUndecorated(true);
        window.setIgnoreRepaint(true);
        window.setBackground(Color.BLACK);
        device.setFullScreenWindow(window);
        window.setBounds(device.getDefaultConfiguration().getBounds());
        window.setVisible(true);
        // The strategy is created only after the window is full screen and visible, because a
        // buffer strategy needs a displayable component.
        window.createBufferStrategy(2);
        strategy = window.getBufferStrategy();
        // Focus is requested so that key events reach the listeners added through addKeyListener.
        window.requestFocus();
    }

    /** Switches to dm where the device allows display changes. */
    public void setDisplayMode(DisplayMode dm) {
        if (dm != null && device.isDisplayChangeSupported()) {
            try {
                device.setDisplayMode(dm);
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                // the device keeps its mode
            }
        }
    }

    public DisplayMode getDisplayMode() {
        return device.getDisplayMode();
    }

    public void blankScreen() {
        // A previous frame's Graphics that was never shown is released before a new one is taken.
        if (g != null) {
            g.dispose();
        }
        g = (Graphics2D) strategy.getDrawGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, window.getWidth(), window.getHeight());
    }

    public void displayText(String text) {
        // Options.fontSize is read on every call, so a changed size applies to the next text
        // drawn.
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Options.fontSize));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.WHITE);
        // Centres the text: e.g. a 1920-pixel-wide window and a 400-pixel string give x = 760; y
        // centres the line's box vertically and adds the ascent to reach the baseline.
        g.drawString(text, (window.getWidth() - fm.stringWidth(text)) / 2,
                (window.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
    }

    /** Draws an image as its FileData says: centred at natural size, full screen or into rect. */
    public void drawImage(Image image, FileData data) {
        int[] r = data.getRect();
        switch (data.getDraw()) {
            case 1:
                g.drawImage(image, 0, 0, window.getWidth(), window.getHeight(), null);
                break;
            case 2:
                // Case 2 reads rect as x, y, width and height and scales the image into that box.
                g.drawImage(image, r[0], r[1], r[2], r[3], null);
                break;
            default:
                // At natural size and centred; an image wider than the window gets a negative x
                // and is cropped on both sides.
                g.drawImage(image, (window.getWidth() - image.getWidth(null)) / 2,
                        (window.getHeight() - image.getHeight(null)) / 2, null);
        }
    }

    public void updateScreen() {
        g.dispose();
        g = null;
        strategy.show();
        // sync flushes the toolkit's drawing so the frame appears now rather than at the system's
        // next flush.
        Toolkit.getDefaultToolkit().sync();
    }

    public void addKeyListener(KeyListener listener) {
        window.addKeyListener(listener);
    }

    public String reportDisplayMode() {
        DisplayMode dm = device.getDisplayMode();
        return "Display device: " + device.getIDstring() + System.lineSeparator()
                + "Width= " + dm.getWidth() + " Height= " + dm.getHeight() + " Bits= " + dm.getBitDepth()
                + " Refresh rate (Hz)= " + dm.getRefreshRate();
    }

    public void closeScreen() {
        // The mode is switched back only when it changed, and before full-screen mode is left.
        if (!original.equals(device.getDisplayMode())) {
            setDisplayMode(original);
        }
        device.setFullScreenWindow(null);
        window.dispose();
    }
}
