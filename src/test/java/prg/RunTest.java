/*
 * Runs the research end to end with keys typed by java.awt.Robot, then reads the recorded rows in
 * Common.details. Each step waits for STest.t0 to change, so presses land at known points: after
 * an onset, in the gap between stimuli, or in a blank delay. Other tests play a DelaySound on its
 * own thread and open Instructions on a chosen HTML file.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Run: the instructions, then the full-screen research that records each response. */
class RunTest {

    @BeforeEach
    void start() throws Exception {
        App.start();
        App.openFolder(App.folder);
        // A fixed delay and a zeroed STest.t0 give each test the same start.
        Options.delay = 200;
        STest.t0 = 0;
    }

    private static void press(Robot robot, int key) {
        robot.keyPress(key);
        robot.keyRelease(key);
    }

    /** Waits for the onset of a trigger after the one at previous, and returns it. */
    private static long waitForTrigger(long previous) throws Exception {
        // Skips both 0 and the value already seen, so two calls in a row return two different
        // onsets.
        App.waitFor(() -> STest.t0 != 0 && STest.t0 != previous);
        return STest.t0;
    }

    @Test
    void runRecordsACorrectAWrongAndAnEarlyKey() throws Exception {
        App.addStimulus(0, App.red);
        App.addStimulus(1, App.beep);
        App.addStimulus(0, App.blue, App.red);
        App.addStimulus(1, App.red);
        App.data(1, 1).setDelay(1000);
        App.data(0, 0, 0).setTime(300);
        App.data(0, 1, 0).setTime(800);
        App.data(0, 1, 1).setTime(300);
        App.clickLater(Stimuli.frame, "Run");
        // Without calibration Run first asks for it; cancelling the calibration does not start the
        // run.
        App.answer("Calibration not done", "OK");
        App.answer("Keyboard and OS delay calibration.", "Cancel");
        // Sets calibration directly so the second Run goes ahead without the dialog.
        Common.calib = new int[]{10, 12, 10};
        Common.iLag = 5;

        App.clickLater(Stimuli.frame, "Run");
        Window instructions = App.window("Instructions");
        assertTrue(App.onEdt(() -> App.find(instructions, JEditorPane.class, e -> true).getText()).contains("Look at the screen"));
        App.clickLater(instructions, "Start");
        Robot robot = new Robot();
        // Reaction 1 (key 1): red, then blue and red; reaction 2 (key 2): the sound, then red.
        long first = waitForTrigger(0);
        Thread.sleep(100);
        press(robot, KeyEvent.VK_1);
        // Once STest.t0 is back to 0 the press lands during the blue, before the red trigger at
        // 800, and is recorded as early.
        App.waitFor(() -> STest.t0 == 0);
        Thread.sleep(150);
        press(robot, KeyEvent.VK_1);
        // Skips two more onsets, the red after blue and the sound, so the next press answers the
        // sound with the wrong key.
        waitForTrigger(waitForTrigger(first));
        Thread.sleep(100);
        press(robot, KeyEvent.VK_1);
        // During the blank delay before the last red: early, though red is its first file
        App.waitFor(() -> STest.t0 == 0);
        press(robot, KeyEvent.VK_2);
        App.waitFor(() -> Stimuli.lastOper.getText().startsWith("The research ended"));
        assertEquals("The research ended. Results ID=1", App.lastOper());
        assertTrue(Stimuli.frame.isEnabled());

        Object[][] rows = (Object[][]) Common.details.get(1);
        assertEquals(4, rows.length);
        // Points, Error, Reaction, Category, Trigger, SysErr
        assertEquals("[1, 0, 1, 1, 0, 0]", Arrays.toString(Arrays.copyOfRange(rows[0], 2, 8)));
        // The press came about 100 ms after the onset, so the time is checked within a wide band
        // around that.
        int rt = (int) rows[0][1];
        assertTrue(rt >= 60 && rt < 400, "reaction time " + rt);
        // Second row: the point is kept, but Error is 2 for the early press, and the Trigger
        // column holds 800, the time of the blue before the red.
        assertEquals("[1, 2, 1, 1, 800, 0]", Arrays.toString(Arrays.copyOfRange(rows[1], 2, 8)));
        // Third row: key 1 for the sound of reaction 2 is wrong, so Error is 1 and there is no
        // point.
        assertEquals("[0, 1, 2, 1, 0, 0]", Arrays.toString(Arrays.copyOfRange(rows[2], 2, 8)));
        assertEquals("[1, 2, 2, 1, 0, 0]", Arrays.toString(Arrays.copyOfRange(rows[3], 2, 8)));

        App.clickLater(Stimuli.frame, "Results");
        Window results = App.window("Detailed results for each stimulus");
        // The new result shows four rows in Results and one in Cumulative.
        App.waitFor(() -> App.find(results, JTable.class, t -> true).getRowCount() == 4);
        App.onEdt(() -> results.dispatchEvent(new java.awt.event.WindowEvent(results, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        App.clickLater(Stimuli.frame, "Cumulative");
        Window cumulative = App.window("Cumulative results");
        App.waitFor(() -> App.find(cumulative, JTable.class, t -> true).getRowCount() == 1);
        App.onEdt(() -> cumulative.dispatchEvent(new java.awt.event.WindowEvent(cumulative, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    void aSoundThatFailsCountsInSysErrAndEscapeEndsTheRun() throws Exception {
        App.addStimulus(0, App.broken, App.red);
        App.data(0, 0, 1).setTrigger(true);
        App.addStimulus(0, App.unplayable, App.red);
        App.data(0, 1, 1).setTrigger(true);
        App.addStimulus(0, App.blue);
        // With useIns false no Instructions window is answered and the run starts at once.
        Options.useIns = false;
        Common.calib = new int[]{10};
        Common.iLag = 0;
        App.clickLater(Stimuli.frame, "Run");
        Robot robot = new Robot();
        long first = waitForTrigger(0);
        press(robot, KeyEvent.VK_1);
        long second = waitForTrigger(first);
        press(robot, KeyEvent.VK_1);
        waitForTrigger(second);
        // Escape during the third stimulus ends the run; only the two answered stimuli are
        // recorded.
        press(robot, KeyEvent.VK_ESCAPE);
        App.waitFor(() -> Stimuli.lastOper.getText().startsWith("The research ended"));
        Object[][] rows = (Object[][]) Common.details.get(1);
        assertEquals(2, rows.length);
        // Error, SysErr: the first sound's stream failed, the second one's clip
        assertEquals(0, rows[0][3]);
        // Column 7 is SysErr, and each failed sound adds 1000.
        assertEquals(1000, rows[0][7]);
        assertEquals(1000, rows[1][7]);
    }

    @Test
    void aSoundPlaysOnlyWhenItsThreadRunsAndOneThatIsNoSoundEnds() throws Exception {
        FileData twice = new FileData(true, App.beep.getPath());
        twice.setLoop(2);
        DelaySound sound = new DelaySound(twice, true, Thread.NORM_PRIORITY);
        // The sound has not started yet, so STest.t0 must still be 0 after the wait.
        Thread.sleep(300);
        assertEquals(0, STest.t0);
        long begin = System.currentTimeMillis();
        sound.start();
        sound.join();
        assertTrue(STest.t0 >= begin);
        // setLoop(2) makes two plays, so the thread must run at least 350 ms.
        assertTrue(System.currentTimeMillis() - begin >= 350, "played twice");

        DelaySound broken = new DelaySound(new FileData(true, App.broken.getPath()), false, Thread.NORM_PRIORITY);
        broken.start();
        // A file that is not a sound ends its thread within the 5 second join.
        broken.join(5000);
        assertFalse(broken.isAlive());
    }

    @Test
    void instructionsShowTheChosenFile() throws Exception {
        File page = new File(App.folder, "instructions.html");
        Files.writeString(page.toPath(), "<html><body><p>Press 1 for red.</p></body></html>");
        Options.path = page.getPath();
        Instructions.main(null);
        Window w = App.window("Instructions");
        App.waitFor(() -> {
            try {
                return App.find(w, JEditorPane.class, e -> true).getText().contains("Press 1 for red.");
            } catch (RuntimeException stillLoading) {
                return false;
            }
        });
        App.onEdt(() -> w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    }
}
