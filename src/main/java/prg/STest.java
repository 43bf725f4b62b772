/*
 * Runs the research on its own thread. It preloads every image of Common.stimList, opens a
 * full-screen FScreen and presents each stimulus in turn, collecting one long[] row per stimulus.
 * It then restores the display and hands the rows to Common.setResults on the Swing thread. The
 * key listener and the presenting thread share the response fields under lock: present arms
 * accepting, press records the first accepted key, and present waits for it. Escape interrupts the
 * presenter, which ends the run but keeps the rows collected so far.
 */
package prg;

import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The research run: presents Common.stimList full screen and records one result row for each
 * presentation, as Common.setResults expects.
 */
public class STest {

    /** Failures of the sounds of the current stimulus, 1000 each (DelaySound adds them). */
    public static AtomicInteger audioError = new AtomicInteger(0);
    /** Onset of the current stimulus's trigger, ms; 0 until the trigger begins. */
    public static volatile long t0;
    private final Object lock = new Object();
    /**
     * Key codes that press accepts as responses, fixed when the run starts.
     */
    private final List<Integer> usedKeys = Common.getUsedKeys();
    /**
     * Keyed by path, so an image used by several files is read only once; null marks an image that
     * could not be read, which is then left undrawn.
     */
    private final Map<String, Image> images = new HashMap<>();
    private Thread presenter;
    private FScreen screen;
    // The response to the current stimulus, guarded by lock.
    private boolean accepting = false;
    private boolean pressed;
    private boolean early;
    private long pressTime;
    private int pressKey;

    public static void main(String[] args) {
        // The main window stays disabled until the run re-enables it at the end.
        Stimuli.frame.setEnabled(false);
        STest test = new STest();
        // presenter is set before the thread starts, because press interrupts it on Escape.
        test.presenter = new Thread(test::run, "Research");
        test.presenter.start();
    }

    private void run() {
        ArrayList<long[]> rows = new ArrayList<>();
        for (DefaultMutableTreeNode stimulus : Common.stimList) {
            for (int i = 0; i < stimulus.getChildCount(); i++) {
                FileData data = (FileData) ((DefaultMutableTreeNode) stimulus.getChildAt(i)).getUserObject();
                if (data.getType() == 1 && !images.containsKey(data.getPath())) {
                    try {
                        images.put(data.getPath(), ImageIO.read(new File(data.getPath())));
                    } catch (IOException e) {
                        images.put(data.getPath(), null);
                    }
                }
            }
        }
        screen = new FScreen(Common.displayID);
        // A null Common.resolution keeps the current mode, since FScreen.setDisplayMode ignores
        // null.
        screen.setDisplayMode(Common.resolution);
        screen.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                press(e.getKeyCode());
            }
        });
        try {
            for (DefaultMutableTreeNode stimulus : Common.stimList) {
                rows.add(present(stimulus));
            }
        } catch (InterruptedException e) {
            // Escape: the rows of the stimuli presented so far are kept
        }
        screen.closeScreen();
        SwingUtilities.invokeLater(() -> {
            Stimuli.enableFrame();
            if (rows.isEmpty()) {
                Stimuli.lastOper.setText("The research was stopped before the first response.");
                Stimuli.lastOper.setForeground(Common.CLR_ER);
            } else {
                int id = Common.setResults(rows.toArray(new long[0][]));
                Stimuli.lastOper.setText("The research ended. Results ID=" + id);
                Stimuli.lastOper.setForeground(Common.CLR_OK);
            }
        });
    }

    private void press(int code) {
        // The time is read before waiting for the lock, so contention does not add to the reaction
        // time.
        long now = System.currentTimeMillis();
        synchronized (lock) {
            if (code == KeyEvent.VK_ESCAPE) {
                presenter.interrupt();
            } else if (accepting && !pressed && usedKeys.contains(code)) {
                pressed = true;
                pressTime = now;
                pressKey = code;
                // A press before the trigger's onset, while t0 is still 0, is marked early.
                early = (t0 == 0);
                lock.notifyAll();
            }
        }
    }

    private long[] present(DefaultMutableTreeNode stimulus) throws InterruptedException {
        FileData data = (FileData) stimulus.getUserObject();
        screen.blankScreen();
        screen.updateScreen();
        audioError.set(0);
        // t0 is reset and accepting is armed before the delay, so a key pressed during the blank
        // screen is recorded as early.
        t0 = 0;
        synchronized (lock) {
            pressed = false;
            accepting = true;
        }
        Thread.sleep(data.getDelay());
        // In each entry, the first element is a child index and the second is kept as triggerStart
        // for the trigger file.
        int[][] order = Stimuli.sortFiles(stimulus, 2);
        int trigger = Common.getTriggerIndex(stimulus);
        int triggerStart = 0;
        List<Thread> sounds = new ArrayList<>();
        for (int[] file : order) {
            FileData fd = (FileData) ((DefaultMutableTreeNode) stimulus.getChildAt(file[0])).getUserObject();
            boolean isTrigger = (file[0] == trigger);
            triggerStart = isTrigger ? file[1] : triggerStart;
            if (fd.getType() == 2) {
                // DelaySound's constructor sleeps the sound's start time, so it is built here,
                // off the presenting thread.
                Thread sound = new Thread(() -> {
                    try {
                        DelaySound ds = new DelaySound(fd, isTrigger, Thread.MAX_PRIORITY);
                        ds.start();
                        ds.join();
                    } catch (InterruptedException | RuntimeException e) {
                        // DelaySound has counted the failure in audioError
                    }
                });
                sound.start();
                sounds.add(sound);
            }
        }
        // Images are shown one after another in the sorted order, each for its time, while the
        // sounds run on their own threads.
        for (int[] file : order) {
            FileData fd = (FileData) ((DefaultMutableTreeNode) stimulus.getChildAt(file[0])).getUserObject();
            if (fd.getType() == 1) {
                screen.blankScreen();
                if (images.get(fd.getPath()) != null) {
                    screen.drawImage(images.get(fd.getPath()), fd);
                }
                screen.updateScreen();
                if (file[0] == trigger) {
                    // Onset is taken right after the trigger image is shown.
                    t0 = System.currentTimeMillis();
                }
                // With aCorrect, the time goes through Utils.getACTime before sleeping.
                Thread.sleep(Options.aCorrect ? Utils.getACTime(fd.getTime()) : fd.getTime());
            }
        }
        screen.blankScreen();
        screen.updateScreen();
        // Waiting for every sound thread means audioError holds all failures before it goes into
        // the row.
        for (Thread sound : sounds) {
            sound.join();
        }
        synchronized (lock) {
            // Waits without a limit: the presenter moves on only after a used key, or leaves on
            // Escape, whose interrupt makes wait throw.
            while (!pressed) {
                lock.wait();
            }
            accepting = false;
        }
        int reaction = data.getReaction();
        // Common.keys, indexed by the stimulus's reaction, holds the expected key code.
        boolean correct = (pressKey == Common.keys[reaction]);
        Stimuli.Response code = early ? Stimuli.Response.EARLY
                : (correct ? Stimuli.Response.VALID : Stimuli.Response.WRONG_KEY);
        // Reaction time in ms: e.g. a press at 5400, t0 at 5000, iLag 12 and subDD 1 with a 16 ms
        // display delay give 5400 - 5000 - 12 - 16 = 372; after an early press t0 is 0.
        long rt = pressTime - t0 - Common.iLag - (Options.subDD == 1 ? Common.getDisplayDelay() : 0);
        // Row layout: reaction time, 1 or 0 for correct, response code ordinal, reaction index,
        // category, trigger start and audio error total.
        return new long[]{rt, correct ? 1 : 0, code.ordinal(), reaction, data.getCategory(), triggerStart, audioError.get()};
    }
}
