/*
 * Starts the program once per test run and resets its shared static state before each test, after
 * building a temporary folder of stimulus files. Calls that touch Swing run on the event thread
 * through onEdt, and waitFor polls a condition there until it holds or a minute passes. Tests find
 * windows by title and buttons or labels by text, click either blocking or later when a modal
 * dialog will open, and drive the folder tree, file table and stimulus list by the same selections
 * and buttons a user would, including real mouse drags through Robot.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Test helper: starts the program once (as its main does) and drives its windows as a user
 * would, with buttons, dialogs and the mouse.
 */
class App {

    static File folder;
    static File red;
    static File blue;
    static File beep;
    /** A .wav file that is not a sound. */
    static File broken;
    /** A sound of 64-bit float samples: the stream opens, the clip does not. */
    static File unplayable;
    static File notes;

    /** Starts the program, and makes a folder with two images, three sounds and a text file. */
    static synchronized void start() throws Exception {
        // Only the first call builds the folder and starts the program; every call, first or
        // later, runs the reset below.
        if (Stimuli.frame == null) {
            // The temporary folder is created under target in the working directory.
            folder = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "test-stimuli").toFile();
            red = image("red.png", 0xff0000);
            blue = image("blue.png", 0x0000ff);
            beep = new File(folder, "beep.wav");
            AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            // Four bytes per frame (two 16-bit channels), so 35280 bytes are 8820 frames, a fifth
            // of a second at 44100 frames per second.
            byte[] pcm = new byte[44100 * 4 / 5];
            for (int i = 0; i < pcm.length; i += 4) {
                // i / 4 is the frame index, so the sine advances 880 cycles per 44100 frames with
                // amplitude 8000.
                short s = (short) (8000 * Math.sin(i / 4 * 2 * Math.PI * 880 / 44100));
                // Both channels get the same sample, low byte first, matching the little-endian
                // format above.
                pcm[i] = pcm[i + 2] = (byte) s;
                pcm[i + 1] = pcm[i + 3] = (byte) (s >> 8);
            }
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 4),
                    AudioFileFormat.Type.WAVE, beep);
            unplayable = new File(folder, "float64.wav");
            AudioFormat float64 = new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, 44100, 64, 2, 16, 44100, false);
            // 16000 zero bytes at 16 bytes per frame (two 64-bit samples) make the 1000 frames
            // given.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), float64, 1000),
                    AudioFileFormat.Type.WAVE, unplayable);
            broken = new File(folder, "broken.wav");
            Files.writeString(broken.toPath(), "not a sound");
            notes = new File(folder, "notes.txt");
            Files.writeString(notes.toPath(), "not a stimulus");
            Stimuli.main(null);
            // The frame may appear after Stimuli.main returns, so the test waits until it shows
            // and the stimulus tree exists.
            waitFor(() -> Stimuli.frame != null && Stimuli.frame.isShowing() && StimTree.tree != null);
        }
        onEdt(() -> {
            // Closes every window but the main one, so a dialog left open by an earlier test does
            // not reach the next.
            for (Window w : Window.getWindows()) {
                if (w != Stimuli.frame && w.isShowing()) {
                    w.dispose();
                }
            }
            Options.initOptions();
            Common.setSelected(Common.getSelected());
            // Resetting the tree fires a model change that clears Stimuli.modelSaved, so the saved
            // flags are set after it.
            StimTree.resetTree();
            Common.details.clear();
            Common.extra.clear();
            Common.cumulativeData.clear();
            Stimuli.modelSaved = true;
            Stimuli.resSaved = true;
            // A test starts with the main frame usable even if an earlier one left it disabled.
            Stimuli.frame.setEnabled(true);
        });
    }

    private static File image(String name, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        File file = new File(folder, name);
        ImageIO.write(img, "png", file);
        return file;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        // A checked exception from the callable is wrapped, since the Runnable cannot throw it;
        // invokeAndWait then reports it as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /**
     * Checks on the event thread every 50 ms and fails the test after 60 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Depth first through nested containers; the root itself is never included.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> which) {
        return all(root, type).stream().filter(which).findFirst().orElse(null);
    }

    static AbstractButton button(Container root, String text) {
        // Matches the first button, toggle or menu item with exactly this text, and fails the test
        // when there is none.
        AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
        assertNotNull(b, text);
        return b;
    }

    /** Clicks a button whose action does not open a modal dialog. */
    static void click(Container root, String text) throws Exception {
        // Runs and waits on the event thread, which would not return while a modal dialog opened
        // by the action is showing.
        onEdt(() -> button(root, text).doClick());
    }

    /** Clicks a button later, for an action that opens a modal dialog. */
    static void clickLater(Container root, String text) {
        // Returns at once; callers then wait for the dialog through window and answer it.
        SwingUtilities.invokeLater(() -> button(root, text).doClick());
    }

    /** The showing window, dialog or frame, with this title. */
    static Window window(String title) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only dialogs and frames have titles here; any other window gets null and never
                // matches.
                String t = (w instanceof Dialog) ? ((Dialog) w).getTitle() : (w instanceof Frame) ? ((Frame) w).getTitle() : null;
                if (w.isShowing() && title.equals(t)) {
                    found.set(w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Answers the dialog with this title by its button. */
    static void answer(String title, String button) throws Exception {
        Window w = window(title);
        clickLater(w, button);
        // Waits until the dialog is gone, so the next step does not find it still showing.
        waitFor(() -> !w.isShowing());
    }

    /** Picks a file in the file chooser dialog with this title. */
    static void choose(String title, File file) throws Exception {
        Window w = window(title);
        onEdt(() -> {
            JFileChooser fc = find(w, JFileChooser.class, x -> true);
            // approveSelection closes the chooser as an accepted choice, with this file as its
            // result.
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
        waitFor(() -> !w.isShowing());
    }

    /** The field beside a label in a window of label and field pairs. */
    static Component field(Window w, String label) {
        JLabel l = find(w, JLabel.class, x -> label.equals(x.getText()));
        Container parent = l.getParent();
        // Takes the component added right after the label in the same parent, which is the field
        // only where a row adds its label then its field; a missing label throws a
        // NullPointerException.
        return parent.getComponent(java.util.Arrays.asList(parent.getComponents()).indexOf(l) + 1);
    }

    static String text(Window w) throws Exception {
        return onEdt(() -> {
            StringBuilder sb = new StringBuilder();
            for (JLabel l : all(w, JLabel.class)) {
                sb.append(l.getText()).append('\n');
            }
            for (javax.swing.text.JTextComponent t : all(w, javax.swing.text.JTextComponent.class)) {
                sb.append(t.getText()).append('\n');
            }
            return sb.toString();
        });
    }

    static String lastOper() throws Exception {
        return onEdt(() -> Stimuli.lastOper.getText());
    }

    /** Shows a folder in the main window, as choosing it in the folder tree does. */
    static void openFolder(File dir) throws Exception {
        JTree files = find(Stimuli.frame, JTree.class, t -> t != StimTree.tree);
        List<File> chain = new ArrayList<>();
        // Builds the chain from the filesystem root down to the folder, outermost first, so each
        // level can be opened in turn.
        for (File f = dir.getAbsoluteFile(); f != null; f = f.getParentFile()) {
            chain.add(0, f);
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) files.getModel().getRoot();
        for (File f : chain) {
            // parent and selected are fresh copies so the lambdas capture fixed values while node
            // moves down.
            DefaultMutableTreeNode parent = node;
            // Each level waits until its child node has appeared and the folder tree is enabled
            // before that child is selected.
            waitFor(() -> child(parent, f) != null && files.isEnabled());
            node = child(parent, f);
            DefaultMutableTreeNode selected = node;
            onEdt(() -> files.setSelectionPath(new TreePath(selected.getPath())));
        }
        // The stimulus list is enabled once a folder with stimuli is shown, so this marks the end
        // of opening.
        waitFor(() -> files.isEnabled() && StimTree.tree.isEnabled());
    }

    private static DefaultMutableTreeNode child(DefaultMutableTreeNode parent, File f) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode) parent.getChildAt(i);
            // Nodes are matched by File.equals on their user objects, so the path forms must
            // agree.
            if (f.equals(c.getUserObject())) {
                return c;
            }
        }
        return null;
    }

    static JTable fileTable() {
        return find(Stimuli.frame, JTable.class, t -> true);
    }

    /** Chooses the row of a file in the file table. */
    static void selectFile(File file) throws Exception {
        onEdt(() -> {
            JTable table = fileTable();
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 2 holds the path; with no match the selection stays as it was, and with
                // duplicates the last matching row wins.
                if (file.getPath().equals(table.getValueAt(row, 2))) {
                    table.setRowSelectionInterval(row, row);
                }
            }
        });
    }

    /** The node of the stimulus list at these child indexes from the root. */
    static DefaultMutableTreeNode node(int... indexes) throws Exception {
        return onEdt(() -> {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) StimTree.tree.getModel().getRoot();
            for (int i : indexes) {
                n = (DefaultMutableTreeNode) n.getChildAt(i);
            }
            return n;
        });
    }

    static FileData data(int... indexes) throws Exception {
        // The cast expects a FileData user object, as newRoot builds for the root and the
        // reactions.
        return (FileData) node(indexes).getUserObject();
    }

    static void select(int... indexes) throws Exception {
        DefaultMutableTreeNode n = node(indexes);
        onEdt(() -> Stimuli.selectNode(n));
    }

    /** Adds a stimulus to a reaction with these files, through Stimulus+ and File+. */
    static void addStimulus(int reaction, File... files) throws Exception {
        select(reaction);
        click(Stimuli.frame, "Stimulus+");
        for (File f : files) {
            selectFile(f);
            // The new stimulus is taken to be the reaction's last child, and it is selected again
            // before every File+ click.
            int[] stimulus = {reaction, node(reaction).getChildCount() - 1};
            select(stimulus);
            click(Stimuli.frame, "File+");
        }
    }

    /** Drags with the mouse from one point to another, both on screen. */
    static void drag(Point from, Point to) throws Exception {
        Robot robot = new Robot();
        // A 20 ms pause after each Robot event, with the move split into 20 steps, gives drag
        // recognition a series of moves to see.
        robot.setAutoDelay(20);
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 20; i++) {
            robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
        }
        // Pauses before and after the release let the drop and its repaint finish before
        // waitForIdle.
        robot.delay(300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(300);
        robot.waitForIdle();
    }

    /** The screen point in the middle of a row of the stimulus list. */
    static Point row(int... indexes) throws Exception {
        DefaultMutableTreeNode n = node(indexes);
        return onEdt(() -> {
            TreePath path = new TreePath(n.getPath());
            StimTree.tree.scrollPathToVisible(path);
            Rectangle r = StimTree.tree.getPathBounds(path);
            Point p = StimTree.tree.getLocationOnScreen();
            // The point stays at most 30 pixels right of the row's left edge, on the row's label
            // rather than far across a wide row; scrolling first puts the row on screen.
            return new Point(p.x + r.x + Math.min(r.width / 2, 30), p.y + r.y + r.height / 2);
        });
    }

    static Point center(Component c) throws Exception {
        return onEdt(() -> {
            Point p = c.getLocationOnScreen();
            // The centre of the component in screen coordinates, as drag needs.
            return new Point(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        });
    }
}
