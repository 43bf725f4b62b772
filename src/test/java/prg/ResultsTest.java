/*
 * Loads ROWS as a result and works the Results window through its controls. The statistic chosen
 * in the second combo box sets the shape and content of the table, and check boxes and a spinner
 * filter it. Save, Open, Delete, Export and Copy then move the same data through files, choosers
 * and the clipboard, and the Cumulative window is checked the same way. Each dialog is found and
 * answered by its title.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Results: statistics, filters, Save, Open, Report, Delete, Export and Copy; Cumulative. */
class ResultsTest {

    static final String TITLE = "Detailed results for each stimulus";
    // RT, points, non-valid code, reaction, category, trigger start, audio error
    static final long[][] ROWS = {
        {300, 1, 0, 0, 1, 0, 0},
        {350, 1, 0, 0, 200, 0, 0},
        {400, 0, 1, 1, 1, 0, 0},
        {450, 1, 0, 1, 200, 0, 1000},
        {500, 1, 0, 0, 1, 0, 0},
        {-20, 0, 2, 1, 1, 0, 0}};
    /**
     * Set by open() and read by the helpers below, so open() must run first.
     */
    Window results;
    JTable table;

    @BeforeEach
    void start() throws Exception {
        App.start();
    }

    private void open() throws Exception {
        App.clickLater(Stimuli.frame, "Results");
        results = App.window(TITLE);
        table = App.find(results, JTable.class, t -> true);
    }

    private void close(Window w) throws Exception {
        App.onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    private JComboBox<?> combo(int index) {
        // Combo boxes are addressed by their position in the window; index 1 picks the statistic.
        return App.all(results, JComboBox.class).get(index);
    }

    private Object cell(int row, int column) throws Exception {
        return App.onEdt(() -> table.getValueAt(row, column));
    }

    private int rows() throws Exception {
        return App.onEdt(() -> table.getRowCount());
    }

    private void show(int action) throws Exception {
        App.onEdt(() -> combo(1).setSelectedIndex(action));
    }

    /**
     * Picks the chooser filter whose description starts with type, then approves the file; a CSV
     * export opens a settings dialog after this.
     */
    private static void exportAs(Window w, File file, String type) throws Exception {
        App.clickLater(w, "Export");
        Window dialog = App.window("Export");
        App.onEdt(() -> {
            JFileChooser fc = App.find(dialog, JFileChooser.class, c -> true);
            for (FileFilter f : fc.getChoosableFileFilters()) {
                if (f.getDescription().startsWith(type)) {
                    fc.setFileFilter(f);
                }
            }
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /**
     * Copy confirms with a dialog; the copied table is then read back from the system clipboard as
     * text.
     */
    private static String clipboard(Window w) throws Exception {
        App.clickLater(w, "Copy");
        App.answer("Table copied", "OK");
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    @Test
    void statisticsOfReactionTimeAndPointsWithFilters() throws Exception {
        Common.setResults(ROWS);
        open();
        // Row counts for statistic indexes 0 to 9: for example 0 shows all 6 rows, 1 the 4 with
        // non-valid code 0, 2 the other 2, and 4 a table of 100 rows.
        int[] expectedRows = {6, 4, 2, 4, 100, 1, 2, 2, 3, 3};
        for (int action = 0; action < expectedRows.length; action++) {
            show(action);
            assertEquals(expectedRows[action], rows(), "statistic " + action);
        }
        show(3);
        // Statistic 3 lists the valid times in ascending order.
        assertEquals(List.of(300, 350, 450, 500), List.of(cell(0, 0), cell(1, 0), cell(2, 0), cell(3, 0)));
        show(4);
        // Row 24 is the 25th of 100; 3 × 0.25 = 0.75 of the way from 300 to 350 gives 337.5.
        assertEquals(337.5, cell(24, 1));
        show(5);
        // The summary row: N 4, mean (300+350+450+500)/4 = 400, and no mode since all four times
        // differ.
        assertEquals(4, cell(0, 0));
        assertEquals(400.0, cell(0, 1));
        assertEquals("No Mode", cell(0, 4));
        App.onEdt(() -> {
            combo(3).setSelectedIndex(1);
            App.all(results, JCheckBox.class).get(0).doClick();
        });
        assertEquals(450.0, cell(0, 2));
        App.onEdt(() -> {
            // Unticks the first filter before ticking the second, so the next checks see the
            // category filter alone.
            App.all(results, JCheckBox.class).get(0).doClick();
            App.find(results, javax.swing.JSpinner.class, s -> true).setValue(200);
            App.all(results, JCheckBox.class).get(1).doClick();
        });
        // With the spinner at 200 only the valid category-200 times 350 and 450 remain: N 2, mean
        // 400, now one column to the right.
        assertEquals(2, cell(0, 1));
        assertEquals(400.0, cell(0, 2));
        App.onEdt(() -> {
            App.all(results, JCheckBox.class).get(1).doClick();
            combo(2).setSelectedIndex(1);
        });
        // The other value of combo box 2 takes all six rows for points: 1+1+0+1+1+0 = 4 of 6.
        assertEquals(6, cell(0, 0));
        assertEquals(4 / 6.0, (double) cell(0, 1), 1e-9);
        close(results);
    }

    @Test
    void savedResultsOpenAgainAndJoin() throws Exception {
        Common.setResults(ROWS);
        // Read before saving: it holds 1000, the only audio error in ROWS, and is compared again
        // after the reload.
        Object errors = Common.cumulativeData.get(0).get(Common.cumulativeData.get(0).size() - 5);
        File file = new File(App.folder, "results.csv");
        Files.deleteIfExists(file.toPath());
        open();
        App.clickLater(results, "Save");
        Window save = App.window("Save");
        // Cancelling the chooser saves nothing, so the results stay unsaved.
        App.onEdt(() -> App.find(save, JFileChooser.class, c -> true).cancelSelection());
        assertFalse(Stimuli.resSaved);
        App.clickLater(results, "Save");
        App.choose("Save", file);
        assertTrue(Stimuli.resSaved);
        // The same name typed without ".csv"
        App.clickLater(results, "Save");
        App.choose("Save", new File(App.folder, "results"));
        // The name gains .csv and matches the file just saved, which raises the overwrite prompt;
        // No keeps the file.
        App.answer("Confirm Overwrite", "No");

        App.clickLater(results, "Delete");
        App.answer("Delete all data?", "Yes");
        assertTrue(Common.details.isEmpty());
        assertTrue(Common.cumulativeData.isEmpty());

        App.clickLater(results, "Open");
        Window open = App.window("Open the PRG Results");
        // Open must show an open chooser, not a save one.
        assertEquals(JFileChooser.OPEN_DIALOG, App.onEdt(() -> App.find(open, JFileChooser.class, c -> true).getDialogType()));
        App.choose("Open the PRG Results", file);
        App.waitFor(() -> Common.details.size() == 1);
        assertEquals("1000", String.valueOf(errors));
        assertEquals(errors, Common.cumulativeData.get(0).get(Common.cumulativeData.get(0).size() - 5));
        assertEquals(6, rows());
        App.clickLater(results, "Open");
        // Loading the same file again clashes with id 1, so the second copy is stored under id 2.
        App.choose("Open the PRG Results", file);
        Window report = App.window("Import report");
        assertTrue(App.text(report).contains("Successfully imported id=1. Changed to new value id=2."));
        assertEquals(2, Common.details.size());
        close(report);

        App.clickLater(results, "Open");
        App.choose("Open the PRG Results", App.notes);
        App.answer("Error", "OK");
        assertEquals(2, Common.details.size());
        // A results file with a number that is not one
        File malformed = new File(App.folder, "malformed.csv");
        // Only the first ";300;" is changed, so one field fails to parse; the whole file is
        // refused and the count stays 2.
        Files.writeString(malformed.toPath(), Files.readString(file.toPath()).replaceFirst(";300;", ";3x0;"));
        App.clickLater(results, "Open");
        App.choose("Open the PRG Results", malformed);
        App.answer("Error", "OK");
        assertEquals(2, Common.details.size());
        close(results);
    }

    @Test
    void exportAndCopyFromResultsAndCumulative() throws Exception {
        Options.string1 = "<A & B>";
        Common.setResults(ROWS);
        // Two loads of the same rows give two cumulative rows.
        Common.setResults(ROWS);
        // A full disk: the export says that it failed
        File full = new File(App.folder, "full.html");
        Files.deleteIfExists(full.toPath());
        // Writes to /dev/full fail with no space left; the link already exists, so the chooser
        // asks to overwrite before the error.
        Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
        open();
        exportAs(results, full, "HTML");
        App.answer("Confirm Overwrite", "Yes");
        App.answer("Error", "OK");
        show(5);
        File html = new File(App.folder, "stats.html");
        exportAs(results, html, "HTML");
        App.waitFor(() -> html.exists() && html.length() > 0);
        assertTrue(Files.readString(html.toPath()).contains("<th>Mean</th><th>SD</th>"));
        assertTrue(clipboard(results).startsWith("N\tMean\tSD"));
        // Exports hold the rows that the table shows: invalid items 3 and 6 of 6
        show(2);
        File xml = new File(App.folder, "items.xml");
        exportAs(results, xml, "XML");
        App.waitFor(() -> xml.exists() && xml.length() > 0);
        String records = Files.readString(xml.toPath());
        // Splitting on the tag gives one more part than there are records, hence the minus 1.
        assertEquals(2, records.split("<record>").length - 1);
        assertTrue(records.contains("<record><Stimulus>3</Stimulus>") && records.contains("<record><Stimulus>6</Stimulus>"));
        // Reactions by categories: reaction 2 in category 1 has no valid time and is hidden
        show(8);
        File csv = new File(App.folder, "groups.csv");
        exportAs(results, csv, "CSV");
        Window settings = App.window("CSV export settings");
        App.onEdt(() -> {
            App.all(settings, JComboBox.class).get(0).setSelectedItem(",");
            App.all(settings, JComboBox.class).get(1).setSelectedIndex(1);
        });
        // Index 1 of the second box with a comma in the first is refused, and the settings dialog
        // stays open for another choice.
        App.clickLater(settings, "Export");
        App.answer("Error", "OK");
        assertTrue(settings.isShowing());
        App.onEdt(() -> App.all(settings, JComboBox.class).get(1).setSelectedIndex(2));
        App.answer("CSV export settings", "Export");
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("Reaction\tCategory\tN\tMean\t"));
        // Lines come out tab-separated with a decimal comma: reaction 1, category 1 holds 300 and
        // 500, so N 2 and mean 400,0.
        assertTrue(lines.get(1).startsWith("1\t1\t2\t400,0\t"));
        assertTrue(lines.get(3).startsWith("2\t200\t1\t450,0\t"));
        close(results);

        App.clickLater(Stimuli.frame, "Cumulative");
        Window cumulative = App.window("Cumulative results");
        JTable ctable = App.find(cumulative, JTable.class, t -> true);
        assertEquals(2, App.onEdt(() -> ctable.getRowCount()));
        // The mean of the valid times of one run, 400.
        assertEquals(400.0, Double.parseDouble(String.valueOf(App.onEdt(() -> ctable.getValueAt(0, 3)))));
        File chtml = new File(App.folder, "cumulative.html");
        exportAs(cumulative, chtml, "HTML");
        App.waitFor(() -> chtml.exists() && chtml.length() > 0);
        assertTrue(Files.readString(chtml.toPath()).contains("<th>RT-R10-N</th>"));
        // Session text 1 comes out HTML-escaped.
        assertTrue(Files.readString(chtml.toPath()).contains("<td>&lt;A &amp; B&gt;</td>"));
        // The same full-disk failure is reported from the Cumulative window.
        exportAs(cumulative, full, "HTML");
        App.answer("Confirm Overwrite", "Yes");
        App.answer("Error", "OK");
        assertTrue(clipboard(cumulative).startsWith("ID\tDate\tTime\tRT-M"));
        close(cumulative);
    }
}
