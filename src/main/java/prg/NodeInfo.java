/*
 * Builds its form lazily: each setVisible(true) calls build. build lays out rows for the node
 * according to its depth in the tree and prepares store, a closure that copies the edited fields
 * back into the node's FileData. OK runs store and tells the tree model that the node changed;
 * Cancel and closing drop the edits. The row, number and value helpers are static, so any
 * GridBagLayout panel can use them.
 */
package prg;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.ParseException;
import java.util.Enumeration;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Properties of the selected node of the stimulus list. A file's and a stimulus's values can be
 * edited; a reaction and the root show facts only. The caller sets node before setVisible.
 */
public class NodeInfo extends JDialog {

    public DefaultMutableTreeNode node;
    /** Time of the file shown; Autocorrection opened with caller "1" reads and writes it. */
    public static JFormattedTextField vtime;
    private static final String[] TYPES = {"Other", "Image", "Sound"};
    private static final String[] DRAWS = {"Centred, natural size", "Full screen", "Into the rectangle"};
    private static final String[] CHANNELS = {"Both", "Left", "Right"};
    private final JPanel fields = new JPanel(new GridBagLayout());
    /** Writes the edited values into the node's FileData; null for a node shown only. */
    private Runnable store = null;

    public NodeInfo(Frame parent, boolean modal) {
        super(parent, "Properties", modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The form is built when shown rather than in the constructor, because node is set
            // only after construction.
            build();
        }
        super.setVisible(visible);
    }

    private void build() {
        FileData data = (FileData) node.getUserObject();
        // Cleared first, so a field from an earlier dialog is not left in vtime when this node is
        // not a file.
        vtime = null;
        row("Name:", new JLabel(data.getName()));
        // Level counts the steps from the root: 1 is a reaction, 2 a stimulus and 3 a file.
        if (node.getLevel() == 3) {
            buildFile(data);
        } else if (node.getLevel() == 2) {
            // The ranges bound what each field accepts; e.g. a delay typed above 60000 is not
            // committed, so value returns the last valid number.
            JFormattedTextField category = number("Category:", 1, 32768, data.getCategory());
            JFormattedTextField delay = number("Blank screen before it (ms):", 0, 60000, data.getDelay());
            JFormattedTextField repeat = number("Times presented:", 0, 1000, data.getRepeat());
            row("Files:", new JLabel(String.valueOf(node.getChildCount())));
            store = () -> {
                data.setCategory(value(category));
                data.setDelay(value(delay));
                data.setRepeat(value(repeat));
            };
        } else {
            buildFacts();
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(evt -> {
            if (store != null) {
                store.run();
                ((DefaultTreeModel) StimTree.tree.getModel()).nodeChanged(node);
            }
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in any field triggers OK.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(getParent());
    }

    private void buildFile(FileData data) {
        row("Path:", new JLabel(data.getPath()));
        // type indexes TYPES, so it must be 0, 1 or 2.
        row("Type:", new JLabel(TYPES[data.getType()]));
        JFormattedTextField time = number(data.getType() == 2 ? "Start in the stimulus (ms):" : "Display time (ms):",
                0, 60000, data.getTime());
        vtime = time;
        if (data.getType() == 1) {
            JButton test = new JButton("Autocorrection");
            test.addActionListener(evt -> Autocorrection.main(new String[]{"1"}));
            row("Fit the time to whole frames:", test);
        }
        JCheckBox trigger = new JCheckBox("", data.getTrigger());
        row("Trigger (reaction time starts with it):", trigger);
        // A no-op by default, so a file of type "Other" stores only its time and trigger.
        Runnable typeFields = () -> {
        };
        if (data.getType() == 1) {
            JComboBox<String> draw = combo("Drawing:", DRAWS, data.getDraw());
            int[] rect = data.getRect();
            JFormattedTextField x = number("Rectangle x:", 0, 99999, rect[0]);
            JFormattedTextField y = number("Rectangle y:", 0, 99999, rect[1]);
            JFormattedTextField w = number("Rectangle width:", 0, 99999, rect[2]);
            JFormattedTextField h = number("Rectangle height:", 0, 99999, rect[3]);
            typeFields = () -> {
                data.setDraw(draw.getSelectedIndex());
                data.setRect(value(x), value(y), value(w), value(h));
            };
        } else if (data.getType() == 2) {
            JComboBox<String> channel = combo("Channel:", CHANNELS, data.getChannel());
            JFormattedTextField loop = number("Times played:", 1, 1000, data.getLoop());
            JFormattedTextField volume = number("Volume (1..100, 0 keeps the sound's):", 0, 100, data.getVolume());
            // Math.round gives whole milliseconds; e.g. a length of 1234.6 shows 1235.
            row("Length (ms):", new JLabel(String.valueOf(Math.round(Common.audioLength(new File(data.getPath()))))));
            typeFields = () -> {
                data.setChannel(channel.getSelectedIndex());
                data.setLoop(value(loop));
                data.setVolume(value(volume));
            };
        }
        // Copied into a final local, because typeFields is reassigned and a lambda can capture
        // only effectively final variables.
        Runnable kind = typeFields;
        store = () -> {
            data.setTime(value(time));
            data.setTrigger(trigger.isSelected());
            // Common.setOneTrigger is called with this node only when the box is ticked; unticking
            // changes only this file's own flag.
            if (trigger.isSelected()) {
                Common.setOneTrigger(node);
            }
            kind.run();
        };
    }

    private void buildFacts() {
        int stimuli = 0;
        int files = 0;
        // depthFirstEnumeration includes node itself, whose level here is 0 or 1, so it is not
        // counted; e.g. a reaction with two stimuli of three files each gives 2 and 6.
        Enumeration<TreeNode> nodes = node.depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            int level = ((DefaultMutableTreeNode) nodes.nextElement()).getLevel();
            stimuli += (level == 2) ? 1 : 0;
            files += (level == 3) ? 1 : 0;
        }
        if (node.isRoot()) {
            row("Reactions:", new JLabel(String.valueOf(node.getChildCount())));
            // The count of valid stimuli comes from Common.setValidNodes, run over the whole tree.
            row("Valid stimuli:", new JLabel(String.valueOf(Common.setValidNodes(StimTree.tree))));
        } else {
            // A reaction's key is the selKeys entry at the reaction's index among the root's
            // children, so the order of the reactions must match selKeys.
            row("Key:", new JLabel(String.valueOf(Options.selKeys[node.getParent().getIndex(node)])));
        }
        row("Stimuli:", new JLabel(String.valueOf(stimuli)));
        row("Files:", new JLabel(String.valueOf(files)));
    }

    private void row(String label, JComponent component) {
        row(fields, label, component);
    }

    private JFormattedTextField number(String label, int min, int max, int value) {
        return number(fields, label, min, max, value);
    }

    /** Adds a label and its field as the next row of a GridBagLayout panel. */
    static void row(JPanel fields, String label, JComponent component) {
        GridBagConstraints c = new GridBagConstraints();
        // Each row adds two components, so the component count halved is the next row index; e.g.
        // with 4 components already added, the new row is 2.
        c.gridy = fields.getComponentCount() / 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        fields.add(new JLabel(label), c);
        // Only the field column stretches; the label stays at its own width, anchored west.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        fields.add(component, c);
    }

    static JFormattedTextField number(JPanel fields, String label, int min, int max, int value) {
        JFormattedTextField field = new JFormattedTextField();
        field.setColumns(6);
        // Utils.setIntegerFormat sets the allowed range and the starting value.
        Utils.setIntegerFormat(field, min, max, value);
        row(fields, label, field);
        return field;
    }

    private JComboBox<String> combo(String label, String[] items, int selected) {
        JComboBox<String> box = new JComboBox<>(items);
        // selected must be a valid index of items, or setSelectedIndex throws
        // IllegalArgumentException.
        box.setSelectedIndex(selected);
        row(label, box);
        return box;
    }

    /** The field's number; text that is not a valid number keeps the last valid value. */
    static int value(JFormattedTextField field) {
        try {
            // Typed text counts only after commitEdit; without it, getValue would return the value
            // from before the edit.
            field.commitEdit();
        } catch (ParseException e) {
        }
        return ((Number) field.getValue()).intValue();
    }
}
