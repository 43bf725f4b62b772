/*
 * Runs the input-lag measurement on a background thread once the window opens, filling samples one
 * key round trip at a time. When every sample is filled it hands the array to Common.calib and
 * shows Utils.getCalibrationReport. The key listener and the measuring thread share the released
 * latch: the thread makes a new latch before each press, and keyReleased counts it down. Closing
 * the window sets closed, which stops the loop and skips the report.
 */
package prg;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Robot;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Measures the keyboard and OS input lag. A Robot presses a harmless key sampleSize times; one
 * sample is the whole milliseconds from the press until this window receives the key's release,
 * which the Robot sends as soon as the press arrives: two trips through the OS input queue.
 */
public class Calib extends JFrame {

    static int sampleSize = 100;
    private static final int KEY = KeyEvent.VK_SHIFT;
    private static final long TIMEOUT_MS = 2000;
    private final Robot robot;
    /**
     * samples and progress are sized from sampleSize when the object is built, so any change to
     * sampleSize must happen before the constructor runs.
     */
    private final int[] samples = new int[sampleSize];
    private final JProgressBar progress = new JProgressBar(0, sampleSize);
    private volatile boolean closed = false;
    /**
     * Replaced before each sample; it is volatile so the listener on the Swing thread sees the
     * latch the measuring thread created last.
     */
    private volatile CountDownLatch released;

    private Calib(Robot robot) {
        super("Calibration");
        this.robot = robot;
        progress.setStringPainted(true);
        getContentPane().add(new JLabel("Measuring the input lag. Do not touch the keyboard or the mouse."), BorderLayout.NORTH);
        getContentPane().add(progress, BorderLayout.CENTER);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KEY) {
                    robot.keyRelease(KEY);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Read once into a local, so the latch that is checked for null is the same one
                // that is counted down.
                CountDownLatch latch = released;
                if (e.getKeyCode() == KEY && latch != null) {
                    latch.countDown();
                }
            }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Measuring starts only after the window is on screen; the thread itself then
                // waits for focus.
                new Thread(Calib.this::measure, "Calibration").start();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                closed = true;
            }
        });
        setSize(500, 120);
        setLocationRelativeTo(null);
    }

    private void measure() {
        try {
            for (int i = 0; i < sampleSize && !closed; i++) {
                // Key events reach only the focused window, so without focus the release would
                // never count the latch down.
                while (!isFocused() && !closed) {
                    Thread.sleep(50);
                }
                // A 20 ms pause before each press, taken before start is read, so it is not part
                // of the timed interval.
                Thread.sleep(20);
                released = new CountDownLatch(1);
                long start = System.nanoTime();
                robot.keyPress(KEY);
                // On a 2000 ms timeout the key is released and i-- repeats the same index, so a
                // lost event leaves no zero sample.
                if (!released.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    robot.keyRelease(KEY);
                    i--;
                    continue;
                }
                // Truncated to whole milliseconds: e.g. 7,900,000 ns elapsed gives 7.
                samples[i] = (int) ((System.nanoTime() - start) / 1_000_000);
                int done = i + 1;
                // done is copied into an effectively final local for the lambda, which runs later
                // on the Swing thread.
                SwingUtilities.invokeLater(() -> progress.setValue(done));
            }
        } catch (InterruptedException e) {
            // An interruption is handled like closing the window: no report is produced.
            closed = true;
        }
        if (!closed) {
            SwingUtilities.invokeLater(() -> {
                // Runs on the Swing thread, only after all sampleSize slots have been filled.
                Common.calib = samples;
                String report = Utils.getCalibrationReport();
                dispose();
                JOptionPane.showMessageDialog(null, report, "Input lag", JOptionPane.INFORMATION_MESSAGE);
            });
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                new Calib(new Robot()).setVisible(true);
            } catch (AWTException | SecurityException e) {
                // Without a Robot no window opens, and the reason is shown instead.
                JOptionPane.showMessageDialog(null, "The input lag cannot be measured on this system:"
                        + System.lineSeparator() + e.getMessage(), "Calibration", JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
