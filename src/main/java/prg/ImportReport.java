/*
 * Opens a read-only text window, in a scroll pane with a Close button, holding the lines of
 * Results.importList joined with the platform line separator. The list is read once, when the
 * window is built, so later changes to it are not shown.
 */
package prg;

import java.awt.BorderLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the report of the results read from files (Results.importList).
 */
public class ImportReport extends JFrame {

    public ImportReport() {
        super("Import report");
        // 20 rows by 60 columns set the preferred size that pack uses; longer text scrolls.
        JTextArea text = new JTextArea(String.join(System.lineSeparator(), Results.importList), 20, 60);
        text.setEditable(false);
        JButton close = new JButton("Close");
        close.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new ImportReport().setVisible(true));
    }
}
