/*
 * Checks the Options and Keyboard dialogs by their effects on shared state. While a dialog is open
 * the main frame is disabled. Accepted values reach the stimulus data, the order of
 * Common.stimList and the session fields of cumulative results, and a cancelled dialog changes
 * nothing. The display and autocorrection tests are judged by the text of their reports, and key
 * names are mapped to key codes per reaction.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Options window with its display and autocorrection tests, and the Keyboard window. */
class OptionsTest {

    @BeforeEach
    void start() throws Exception {
        App.start();
        App.openFolder(App.folder);
    }

    @Test
    void optionsAreKeptAndUsed() throws Exception {
        App.addStimulus(0, App.red);
        App.addStimulus(1, App.blue);
        App.select(0);
        App.click(Stimuli.frame, "Stimulus+");
        App.clickLater(Stimuli.frame, "Options");
        Window w = App.window("Options");
        // The main frame stays disabled while Options is open and is enabled again after OK.
        assertFalse(Stimuli.frame.isEnabled());
        App.onEdt(() -> {
            ((JComboBox<?>) App.field(w, "Order of the stimuli:")).setSelectedIndex(1);
            ((JFormattedTextField) App.field(w, "Category of a new stimulus:")).setText("7");
            ((JFormattedTextField) App.field(w, "Repeats of a new stimulus:")).setText("10");
            ((JTextField) App.field(w, "Session text 1:")).setText("group A");
            ((JFormattedTextField) App.field(w, "Session number 2:")).setText("42");
            return null;
        });
        App.answer("Options", "OK");
        assertTrue(Stimuli.frame.isEnabled());
        assertFalse(Stimuli.modelSaved);
        assertEquals(7, App.data(0, 1).getCategory());
        assertEquals(1, App.data(0, 0).getCategory());
        App.data(0, 0).setRepeat(10);
        App.data(1, 0).setRepeat(10);
        // Rebuilds the run list from the tree with the new repeats, on the event thread.
        App.onEdt(() -> {
            Common.setValidNodes(StimTree.tree);
            Common.setStimList();
        });
        List<Integer> reactions = new ArrayList<>();
        for (DefaultMutableTreeNode n : Common.stimList) {
            reactions.add(((FileData) n.getUserObject()).getReaction());
        }
        assertEquals(20, reactions.size());
        // A sorted list would mean the entries run grouped by reaction; with 20 entries that order
        // is very unlikely by chance, so an unsorted list shows the order at index 1 was applied.
        assertNotEquals(reactions.stream().sorted().toList(), reactions);

        Common.setResults(new long[][]{{300, 1, 0, 0, 7, 0, 0}});
        List<Object> row = Common.cumulativeData.get(0);
        // The last four values of a cumulative row are the session fields: text 1, the empty text
        // 2, and numbers 1 and 2.
        assertEquals("[group A, , 0, 42]", row.subList(row.size() - 4, row.size()).toString());
    }

    @Test
    void displayTestShowsTheModeFullScreen() throws Exception {
        App.clickLater(Stimuli.frame, "Options");
        Window w = App.window("Options");
        // The Test button sits beside the labelled field, so it is looked up in the field's
        // parent.
        App.clickLater((java.awt.Container) App.field(w, "Test the display and mode:").getParent(), "Test");
        App.answer("Information", "YES");
        Window report = App.window("Message");
        assertTrue(App.text(report).contains("Width= 1024 Height= 768 Bits= -1 Refresh rate (Hz)= 60"));
        App.answer("Message", "OK");
        App.answer("Options", "Cancel");
    }

    @Test
    void autocorrectionTestAllowsWholeFrames() throws Exception {
        App.clickLater(Stimuli.frame, "Options");
        Window w = App.window("Options");
        App.onEdt(() -> ((javax.swing.AbstractButton) App.field(w, "Test the autocorrection:")).doClick());
        Window ac = App.window("Testing display time of visual stimuli");
        // At the 60 Hz reported by the display test one frame lasts 1000/60 ≈ 16.7 ms, so whole
        // frames round to 17, 33, 50 and so on, and the smallest is accepted.
        assertTrue(App.text(ac).contains("Allowed values: 17,33,50,67,83,100,"));
        assertTrue(App.text(ac).contains("Accepted value is= 17"));
        App.onEdt(() -> ac.dispose());
        App.answer("Options", "Cancel");

        // A display mode whose refresh rate is unknown has no frame to fit times to
        Common.resolution = new java.awt.DisplayMode(1024, 768, 32, java.awt.DisplayMode.REFRESH_RATE_UNKNOWN);
        assertEquals(40, Utils.getACTime(40));
        assertEquals(0, Common.getDisplayDelay());
        // Clears the mode so later tests do not inherit the unknown rate.
        Common.resolution = null;
    }

    @Test
    void keyboardKeepsAKeyPerReactionAndRefusesAUsedOne() throws Exception {
        String title = "Keys.Specify the correct keys on the keyboard for each of the 10 reactions";
        App.clickLater(Stimuli.frame, "Keyboard");
        Window w = App.window(title);
        JTable table = App.find(w, JTable.class, t -> true);
        // Column 0 gets an unused key, A, which is taken with no warning.
        App.onEdt(() -> table.setValueAt("A", 0, 0));
        // Column 4 gets 2, already the key of another reaction; the warning it raises is modal, so
        // the edit is queued and the warning answered from the test thread.
        javax.swing.SwingUtilities.invokeLater(() -> table.setValueAt("2", 0, 4));
        App.answer("Warning", "OK");
        App.answer(title, "Save and close");
        assertEquals(KeyEvent.VK_A, Common.keys[0]);
        // The refused edit leaves reaction 5 on its earlier key 5, and saving the keys marks the
        // model unsaved.
        assertEquals(KeyEvent.VK_5, Common.keys[4]);
        assertFalse(Stimuli.modelSaved);
        assertTrue(Stimuli.frame.isEnabled());

        App.clickLater(Stimuli.frame, "Keyboard");
        Window again = App.window(title);
        JTable table2 = App.find(again, JTable.class, t -> true);
        App.onEdt(() -> table2.setValueAt("B", 0, 0));
        // Cancel drops B: both the key code and the stored name stay A.
        App.answer(title, "Cancel");
        assertEquals(KeyEvent.VK_A, Common.keys[0]);
        assertEquals("A", Options.selKeys[0]);
    }

    @Test
    void anUnknownKeyNameLeavesTheOtherReactionsOnTheirKeys() {
        Object[] keys = {"1", "2", "NO SUCH KEY", "4", "5", "6", "7", "8", "9", "0"};
        // One table row of ten key names, one per reaction.
        Common.setSelected(new Object[][]{keys});
        assertEquals(KeyEvent.VK_4, Common.keys[3]);
        assertEquals(KeyEvent.VK_0, Common.keys[9]);
        // The unknown name maps to 0 without shifting the keys after it.
        assertEquals(0, Common.keys[2]);
    }
}
