/*
 * Drives the running Swing application through the App helpers and checks the stimulus tree, the
 * file table and the Properties dialogs. Each test starts from the state set up in start, then
 * selects rows, clicks buttons or drags, and asserts on tree nodes, their data, the last operation
 * message and dialog text. Tree positions are index paths from the root, so App.node(0, 0) is the
 * first child of the root's first child.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start, browsing a folder, building the stimulus list and the Properties of its nodes. */
class StimulusListTest {

    /**
     * Runs before every test, so each one begins with the main window open on App.folder.
     */
    @BeforeEach
    void start() throws Exception {
        App.start();
        App.openFolder(App.folder);
    }

    @Test
    void startShowsTheMainWindowWithItsParts() throws Exception {
        assertTrue(App.onEdt(() -> Stimuli.frame.isShowing()));
        assertEquals(2, App.all(Stimuli.frame, javax.swing.JTree.class).size());
        assertNotNull(App.fileTable());
        assertEquals(10, App.node().getChildCount());
        assertEquals("Reaction 10", App.data(9).getName());
        for (String button : new String[]{"New", "Run", "Help", "File+", "Delete Stimulus", "Properties"}) {
            App.button(Stimuli.frame, button);
        }
    }

    @Test
    void browsingAFolderListsItsStimuliAndShowsAFilesDetails() throws Exception {
        JTable table = App.fileTable();
        assertEquals(5, App.onEdt(() -> table.getRowCount()));
        App.selectFile(App.beep);
        assertTrue(App.onEdt(() -> App.all(Stimuli.frame, JLabel.class).stream()
                .anyMatch(l -> l.getText() != null && l.getText().equals(App.beep.length() + " bytes"))));
    }

    @Test
    void buttonsBuildTheList() throws Exception {
        // Builds stimulus (0, 0) holding red.png then beep.wav, which the checks below render and
        // rearrange.
        App.addStimulus(0, App.red, App.beep);
        // The list names a stimulus by its files, and paints none of them as missing
        javax.swing.tree.TreeCellRenderer renderer = StimTree.tree.getCellRenderer();
        javax.swing.tree.DefaultMutableTreeNode stimulus = App.node(0, 0);
        assertEquals("AV stimulus 2", App.onEdt(() -> ((JLabel) renderer.getTreeCellRendererComponent(StimTree.tree, stimulus, false, true, false, 1, false)).getText()));
        // Child 1 is beep.wav, an existing file, so the renderer must not paint it red.
        assertNotEquals(java.awt.Color.RED, App.onEdt(() -> renderer.getTreeCellRendererComponent(StimTree.tree, stimulus.getChildAt(1), false, true, true, 3, false).getForeground()));
        App.selectFile(App.blue);
        App.select(0, 0, 1);
        // With beep.wav selected, +File inserts the selected blue.png before it.
        App.click(Stimuli.frame, "+File");
        assertEquals("[red.png, blue.png, beep.wav]", java.util.Collections.list(App.node(0, 0).children()).toString());
        // The asserted orders fit blue.png staying selected: Move+ takes it one place down to
        // [red, beep, blue], and the two +Move clicks then lift it to the top.
        App.click(Stimuli.frame, "Move+");
        assertEquals("beep.wav", App.data(0, 0, 1).getName());
        App.click(Stimuli.frame, "+Move");
        App.click(Stimuli.frame, "+Move");
        assertEquals("blue.png", App.data(0, 0, 0).getName());
        App.click(Stimuli.frame, "Delete File");
        assertEquals(2, App.node(0, 0).getChildCount());
        App.select(0, 0);
        // +Stimulus puts a new empty stimulus at index 0, before the selected one, so node (0, 0)
        // has no children; deleting it then leaves one stimulus.
        App.click(Stimuli.frame, "+Stimulus");
        assertEquals(0, App.node(0, 0).getChildCount());
        App.click(Stimuli.frame, "Delete Stimulus");
        assertEquals(1, App.node(0).getChildCount());
        assertFalse(Stimuli.modelSaved);
        App.select(1);
        // With node 1 selected, File+ is refused with a message instead of adding a file.
        App.click(Stimuli.frame, "File+");
        assertTrue(App.lastOper().startsWith("In the Stimulus list you have to select"));
    }

    @Test
    void dragsAddMoveAndDeleteInTheList() throws Exception {
        JLabel empty = App.find(Stimuli.frame, JLabel.class, l -> "Empty stimulus".equals(l.getText()));
        // Dropping the Empty stimulus label on row 1 adds one stimulus under node 1.
        App.drag(App.center(empty), App.row(1));
        assertEquals(1, App.node(1).getChildCount());
        App.selectFile(App.red);
        JLabel path = App.find(Stimuli.frame, JLabel.class, l -> App.red.getPath().equals(l.getText()));
        App.drag(App.center(path), App.row(1, 0));
        assertEquals("red.png", App.data(1, 0, 0).getName());
        // A file dropped straight on node 1, not on one of its stimuli, is rejected.
        App.drag(App.center(path), App.row(1));
        assertTrue(App.lastOper().startsWith("Dragged file was rejected"));
        App.select(1, 0);
        // Dragging the selected stimulus to row 2 moves it, so node 1 is left empty and node 2
        // gains it.
        App.drag(App.row(1, 0), App.row(2));
        assertEquals(0, App.node(1).getChildCount());
        assertEquals(1, App.node(2).getChildCount());
        App.click(Stimuli.frame, "Locked");
        App.select(2, 0, 0);
        // Dropping the file on App.row() with no path removes it from the list; Locked and
        // Unlocked are clicked before and after the drag.
        App.drag(App.row(2, 0, 0), App.row());
        App.click(Stimuli.frame, "Unlocked");
        assertEquals(0, App.node(2, 0).getChildCount());
        assertEquals("File has been deleted from the Stimulus list", App.lastOper());
    }

    @Test
    void propertiesOfAFileAndAStimulusAreStored() throws Exception {
        App.addStimulus(0, App.red, App.beep);
        App.select(0, 0, 0);
        App.clickLater(Stimuli.frame, "Properties");
        Window dialog = App.window("Properties");
        App.clickLater(dialog, "Autocorrection");
        Window ac = App.window("Testing display time of visual stimuli");
        JFormattedTextField field = App.find(ac, JFormattedTextField.class, f -> true);
        App.onEdt(() -> {
            // The test window turns the entered 40 into 33, and NodeInfo.vtime shows that value
            // once the window closes.
            field.setText("40");
            App.button(ac, "Test").doClick();
            ac.dispatchEvent(new java.awt.event.WindowEvent(ac, java.awt.event.WindowEvent.WINDOW_CLOSING));
        });
        assertEquals("33", App.onEdt(() -> NodeInfo.vtime.getText()));
        // Ticking the dialog's checkbox and pressing OK stores the corrected time and sets the
        // trigger on red.png.
        App.onEdt(() -> App.find(dialog, javax.swing.JCheckBox.class, c -> true).setSelected(true));
        App.answer("Properties", "OK");
        assertEquals(33, App.data(0, 0, 0).getTime());
        assertTrue(App.data(0, 0, 0).getTrigger());

        App.select(0, 0, 1);
        App.clickLater(Stimuli.frame, "Properties");
        Window sound = App.window("Properties");
        App.onEdt(() -> App.find(sound, javax.swing.JCheckBox.class, c -> true).setSelected(true));
        App.answer("Properties", "OK");
        // Setting the trigger on beep.wav clears it on red.png in the same stimulus.
        assertFalse(App.data(0, 0, 0).getTrigger());
        assertTrue(App.data(0, 0, 1).getTrigger());

        App.select(0, 0);
        App.clickLater(Stimuli.frame, "Properties");
        Window stimulus = App.window("Properties");
        // The first formatted field in a stimulus's dialog holds its category.
        App.onEdt(() -> App.all(stimulus, JFormattedTextField.class).get(0).setText("200"));
        App.answer("Properties", "OK");
        assertEquals(200, App.data(0, 0).getCategory());

        App.select(0);
        App.clickLater(Stimuli.frame, "Properties");
        assertTrue(App.text(App.window("Properties")).contains("Key:\n1\n"));
        App.answer("Properties", "Cancel");
    }
}
