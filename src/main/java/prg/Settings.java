/*
 * Builds the Options window as label and field rows in one GridBagLayout panel, loaded from the
 * static Options and Common values. Choosing a display refills the display mode list with that
 * screen's modes, and the Test buttons hand the chosen screen and mode to DisplayTest or start
 * Autocorrection. OK snapshots the exported options, writes every field back into Options and
 * Common, and marks the stimulus model unsaved only when that export changed. OK and Cancel both
 * leave through a window closing event, so the main frame is re-enabled on either path.
 */
package prg;

import java.awt.BorderLayout;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The Options window: every option but the reaction keys (see Keys), and the display of the
 * research with its display mode. OK keeps the edits, Cancel drops them.
 */
public class Settings extends JFrame {

    /**
     * The selected index, not the text, is stored in Options.order, so reordering these entries
     * changes what a stored order value means.
     */
    private static final String[] ORDERS = {"As listed", "Shuffle all stimuli", "Shuffle the stimuli within each reaction"};
    private final JPanel fields = new JPanel(new GridBagLayout());
    /**
     * Screens as the local graphics environment reports them at construction; the display combo's
     * index is an index into this array.
     */
    private final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    private final JComboBox<String> display = new JComboBox<>();
    private final JComboBox<Object> mode = new JComboBox<>();

    public Settings() {
        super("Options");
        for (int i = 0; i < devices.length; i++) {
            display.addItem(i + ": " + devices[i].getIDstring());
        }
        // Registered before the stored display is selected, so setSelectedIndex fires it and the
        // mode list is filled for that screen before the stored resolution is looked up.
        display.addActionListener(evt -> listModes());
        display.setSelectedIndex(Common.displayID);
        if (Common.resolution != null) {
            // A non-editable combo selects only an item equal to one already in its list, so a
            // stored mode the screen does not offer leaves Current mode selected.
            mode.setSelectedItem(Common.resolution);
        }
        row("Display:", display);
        row("Display mode:", mode);
        JButton testDisplay = new JButton("Test");
        testDisplay.addActionListener(evt -> {
            DisplayTest.displayID = display.getSelectedIndex();
            DisplayMode dm = selectedMode();
            // With Current mode chosen, the test uses the screen's present mode; for example
            // display 1 with Current mode tests devices[1].getDisplayMode().
            DisplayTest.testdm = (dm != null) ? dm : devices[DisplayTest.displayID].getDisplayMode();
            DisplayTest.main(null);
        });
        row("Test the display and mode:", testDisplay);
        JCheckBox aCorrect = check("Autocorrection of image display times:", Options.aCorrect);
        JButton testAC = new JButton("Test");
        testAC.addActionListener(evt -> Autocorrection.main(null));
        row("Test the autocorrection:", testAC);
        // The option is kept as 1 or 0 rather than a boolean, converted both here and in the OK
        // handler.
        JCheckBox subDD = check("Subtract the display delay (one frame) from reaction times:", Options.subDD == 1);
        JComboBox<String> order = new JComboBox<>(ORDERS);
        order.setSelectedIndex(Options.order);
        row("Order of the stimuli:", order);
        // The min and max are passed to NodeInfo.number as the field's range, for example a delay
        // from 0 to 60000 ms.
        JFormattedTextField category = number("Category of a new stimulus:", 1, 32768, Options.category);
        JFormattedTextField delay = number("Delay of a new stimulus (ms):", 0, 60000, Options.delay);
        JFormattedTextField repeat = number("Repeats of a new stimulus:", 0, 1000, Options.repeat);
        JFormattedTextField fontSize = number("Font size of the screen text:", 8, 400, Options.fontSize);
        JCheckBox useIns = check("Show the instructions before the research:", Options.useIns);
        JTextField path = new JTextField(Options.path, 20);
        row("Instructions file (HTML):", path);
        JButton browse = new JButton("Choose...");
        browse.addActionListener(evt -> {
            JFileChooser fc = new JFileChooser(path.getText());
            fc.setFileFilter(new FileNameExtensionFilter("HTML files (*.html, *.htm)", "html", "htm"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                path.setText(fc.getSelectedFile().getPath());
            }
        });
        row("", browse);
        JTextArea defIns = new JTextArea(Options.defIns, 4, 20);
        defIns.setLineWrap(true);
        defIns.setWrapStyleWord(true);
        row("Instructions when there is no file:", new JScrollPane(defIns));
        JTextField string1 = new JTextField(Options.string1);
        row("Session text 1:", string1);
        JTextField string2 = new JTextField(Options.string2);
        row("Session text 2:", string2);
        JFormattedTextField int1 = number("Session number 1:", -99999, 99999, Options.int1);
        JFormattedTextField int2 = number("Session number 2:", -99999, 99999, Options.int2);

        JButton ok = new JButton("OK");
        ok.addActionListener(evt -> {
            // Snapshot taken before any field is written, so the comparison below sees the old
            // values; equal maps leave the model's saved state as it was.
            Map<String, Object> before = Options.exportOptions();
            Options.aCorrect = aCorrect.isSelected();
            Options.subDD = subDD.isSelected() ? 1 : 0;
            Options.order = order.getSelectedIndex();
            Options.category = NodeInfo.value(category);
            Options.delay = NodeInfo.value(delay);
            Options.repeat = NodeInfo.value(repeat);
            Options.fontSize = NodeInfo.value(fontSize);
            Options.useIns = useIns.isSelected();
            // The path is trimmed, but the instruction text and the session texts are stored
            // exactly as typed.
            Options.path = path.getText().trim();
            Options.defIns = defIns.getText();
            Options.string1 = string1.getText();
            Options.string2 = string2.getText();
            Options.int1 = NodeInfo.value(int1);
            Options.int2 = NodeInfo.value(int2);
            Common.displayID = display.getSelectedIndex();
            // Null stands for keeping the screen's current mode.
            Common.resolution = selectedMode();
            Utils.emptyStimuliSetDefaults();
            if (!before.equals(Options.exportOptions())) {
                Stimuli.modelSaved = false;
            }
            // Closing goes through the closing event rather than dispose, so the window listener
            // below still re-enables the main frame.
            close();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(evt -> close());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(new JScrollPane(fields), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Runs for OK, Cancel and the title bar close alike, before DISPOSE_ON_CLOSE disposes the
        // window.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                Stimuli.enableFrame();
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * The shortest display time of an image with autocorrection: one frame.
     */
    static int getMinimumDisplayTime() {
        return Utils.getACTime(1);
    }

    /**
     * Posts a WINDOW_CLOSING event instead of disposing directly, so the same listener and default
     * close operation handle every way of leaving.
     */
    private void close() {
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Index 0 is always the Current mode string and the screen's modes follow from index 1, which
     * selectedMode relies on.
     */
    private void listModes() {
        mode.removeAllItems();
        mode.addItem("Current mode");
        for (DisplayMode dm : devices[display.getSelectedIndex()].getDisplayModes()) {
            mode.addItem(dm);
        }
    }

    /** The chosen display mode, or null for the current one. */
    private DisplayMode selectedMode() {
        // Index 0 is Current mode and -1 means an empty list; both give null, so only a real
        // DisplayMode is cast.
        return (mode.getSelectedIndex() > 0) ? (DisplayMode) mode.getSelectedItem() : null;
    }

    /**
     * Rows are appended to the fields panel in call order, so the order of these calls in the
     * constructor is the order on screen.
     */
    private void row(String label, JComponent component) {
        NodeInfo.row(fields, label, component);
    }

    private JCheckBox check(String label, boolean selected) {
        JCheckBox box = new JCheckBox("", selected);
        row(label, box);
        return box;
    }

    private JFormattedTextField number(String label, int min, int max, int value) {
        return NodeInfo.number(fields, label, min, max, value);
    }

    public static void main(String[] args) {
        // The window is built on the event thread, as Swing components must be.
        SwingUtilities.invokeLater(() -> new Settings().setVisible(true));
    }
}
