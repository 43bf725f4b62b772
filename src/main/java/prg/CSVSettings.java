/*
 * Collects the two separators of a CSV export in a small window and passes them to
 * Utils.exportCSV, together with the static table and path set beforehand. The Export button
 * refuses a pair in which both separators are the same character. Any outcome other than that
 * refusal, including a failed export, closes the window.
 */
package prg;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Asks for the decimal separator and the delimiter of a CSV export, then exports.
 * The caller sets table and path first.
 */
public class CSVSettings extends JFrame {

    static JTable table;
    static String path;
    /**
     * DELIMITER_NAMES and DELIMITERS are parallel arrays: the combo shows a name, and its selected
     * index picks the character at the same position, so both arrays must keep the same order and
     * length.
     */
    private static final String[] DELIMITER_NAMES = {"Semicolon ;", "Comma ,", "Tab"};
    private static final String[] DELIMITERS = {";", ",", "\t"};

    public CSVSettings() {
        super("CSV export settings");
        JComboBox<String> decSep = new JComboBox<>(new String[]{".", ","});
        JComboBox<String> delimiter = new JComboBox<>(DELIMITER_NAMES);
        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.add(new JLabel("Decimal separator:"));
        fields.add(decSep);
        fields.add(new JLabel("Delimiter:"));
        fields.add(delimiter);
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        JButton export = new JButton("Export");
        export.addActionListener(evt -> {
            String separator = (String) decSep.getSelectedItem();
            String chosen = DELIMITERS[delimiter.getSelectedIndex()];
            // Only the comma appears in both lists; e.g. decimal "," with "Comma ," gives index 1,
            // DELIMITERS[1] is ",", and the export is refused while the window stays open for
            // another choice.
            if (separator.equals(chosen)) {
                JOptionPane.showMessageDialog(this, "The decimal separator and the delimiter must differ.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            try {
                Utils.exportCSV(table, path, separator, chosen);
            } catch (IOException e) {
                // The export error is shown and the window is still disposed below, so the user
                // must open it again to retry.
                JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(export);
        buttons.add(cancel);
        getContentPane().add(fields, "Center");
        getContentPane().add(buttons, "South");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new CSVSettings().setVisible(true));
    }
}
