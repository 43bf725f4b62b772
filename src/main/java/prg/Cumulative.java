package prg;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Cumulative results form. This form displays the table of cumulative results to
 * which for the current session were added the test results
 * from the main STest frame and allows to export the displayed data.
 *
 */
public class Cumulative extends javax.swing.JFrame {

    /**
     * Rebuilt on every window open from Common.cumulativeData, so it always mirrors the rows
     * collected in this session.
     */
    DefaultTableModel model;
    /**
     * Header names in display order; each row of Common.cumulativeData is expected to hold values
     * in this same order, 76 columns in total.
     */
    ArrayList<Object> columns;
    /**
     * Static so the export dialog reopens in the last used folder for every Cumulative window
     * during the session.
     */
    private static File lastDir;
    /**
     * Index of the last export type chosen: 0 = HTML, 1 = XML, 2 = CSV. It decides which filter
     * the chooser lists first, so the dialog preselects it.
     */
    private static int lastType = 0;

    public Cumulative() {
        // The size set below replaces the size computed by pack() inside initComponents, so the
        // generated layout size is never the final one.
        initComponents();
        //set the form size and position
        if (Common.cumulativeData.isEmpty()) {
            this.setSize(new Dimension(400, 300));
        } else {
            this.setSize(new Dimension(800, 600));
        }
        // Centering must follow setSize, otherwise the window is centered using the old size.
        this.setLocationRelativeTo(null);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        topPanel = new javax.swing.JPanel();
        filler4 = new javax.swing.Box.Filler(new java.awt.Dimension(20, 0), new java.awt.Dimension(20, 0), new java.awt.Dimension(20, 32767));
        btnExport = new javax.swing.JButton();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(20, 0), new java.awt.Dimension(20, 0), new java.awt.Dimension(20, 32767));
        btnCopy = new javax.swing.JButton();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(20, 0), new java.awt.Dimension(20, 0), new java.awt.Dimension(20, 32767));
        btnHelp = new javax.swing.JButton();
        sp1 = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();

        // Dispose rather than hide; windowClosing still fires first, so formWindowClosing runs
        // before the frame goes away.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Cumulative results");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }

            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        topPanel.setPreferredSize(new java.awt.Dimension(100, 50));
        topPanel.add(filler4);

        btnExport.setMnemonic('E');
        btnExport.setText("Export");
        btnExport.setToolTipText("Transfers cumulative results for use in other Spreadsheet apps that support CSV file format (OpenOffice, Excel,..)");
        btnExport.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnExport.setMinimumSize(new java.awt.Dimension(50, 30));
        btnExport.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportActionPerformed(evt);
            }
        });
        topPanel.add(btnExport);
        topPanel.add(filler1);

        btnCopy.setMnemonic('C');
        btnCopy.setText("Copy");
        btnCopy.setToolTipText("Copies the data from the table below to the Clipboard");
        btnCopy.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnCopy.setMinimumSize(new java.awt.Dimension(50, 30));
        btnCopy.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        topPanel.add(btnCopy);
        topPanel.add(filler2);

        btnHelp.setText("Help");
        btnHelp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnHelpActionPerformed(evt);
            }
        });
        topPanel.add(btnHelp);

        getContentPane().add(topPanel, java.awt.BorderLayout.PAGE_START);

        // Placeholder model with 4 empty rows; loadTable replaces it when the window opens.
        table.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        sp1.setViewportView(table);

        getContentPane().add(sp1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>

    /**
     * The table is filled on open rather than in the constructor, so a frame built once shows the
     * data present when it becomes visible.
     */
    private void formWindowOpened(WindowEvent evt) {
        //load the table
        loadTable();
    }

    /**
     * Builds a fresh model each call. With no data, only the headers are shown and Export and Copy
     * are disabled, so those handlers are not reached for an empty table.
     */
    private void loadTable() {
        if (Common.cumulativeData.isEmpty()) {
            model = new DefaultTableModel(null, createTableHeader());
            //disable the buttons for Export and Copy
            this.btnExport.setEnabled(false);
            this.btnCopy.setEnabled(false);
        } else {
            model = new DefaultTableModel(convertTo2DArray(Common.cumulativeData), createTableHeader());
        }
        // The new model's columns must replace the 4 placeholder columns, so columns are created
        // from the model.
        table.setAutoCreateColumnsFromModel(true);
        table.setModel(model);
        model.fireTableDataChanged();
        // Column widths and sorting are only set up when rows exist, so the width calculation
        // always has data to measure.
        if (!Common.cumulativeData.isEmpty()) {
            this.setTableDesign();
        }
    }

    private void btnExportActionPerformed(ActionEvent evt) {
        saveAndExport();
    }

    /**
     * Builds tab-separated text with a header line followed by one line per row, which
     * spreadsheets accept when pasted.
     */
    private void btnCopyActionPerformed(java.awt.event.ActionEvent evt) {
        int rows = table.getRowCount();
        int cols = table.getColumnCount();
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        // The warning does not stop the copy, so in this case only the header line, or an empty
        // string, reaches the clipboard.
        if ((model == null) || (rows == 0) || (cols == 0)) {
            JOptionPane.showMessageDialog(this, "There is no data displayed in the table. You have nothing to copy.",
                    "Warning", JOptionPane.WARNING_MESSAGE);
        }
        StringBuilder sbf = new StringBuilder();

        //first we copy the column headers (names) into the clipboard
        for (int j = 0; j < cols; j++) {
            sbf.append(model.getColumnName(j));
            if (j < cols - 1) {
                sbf.append('\t');
            }
        }
        sbf.append(System.lineSeparator());

        //then we transfer all values, starting from the first row till the last one
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Values are read through the view, so the copied rows follow any sort the user
                // applied. A null cell is written as the text "null".
                sbf.append(table.getValueAt(i, j));
                if (j < cols - 1) {
                    sbf.append('\t');
                }
            }
            //adding the NEWLINE character at the end of the line !
            sbf.append(System.lineSeparator());
        }
        //copy the data to the system clipboard
        StringSelection stsel = new StringSelection(sbf.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().
                getSystemClipboard();
        // The selection also acts as its own ClipboardOwner.
        clipboard.setContents(stsel, stsel);
        JOptionPane.showMessageDialog(this, "The table is copied to the Clipboard.",
                "Table copied",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Re-enables the Stimuli frame, which is assumed to be disabled while this window is open.
     */
    private void formWindowClosing(WindowEvent evt) {
        Stimuli.enableFrame();
    }

    private void btnHelpActionPerformed(ActionEvent evt) {
        Utils.showHelp("cumulative-results.html");
    }

    /**
     * Order matters: row values are matched to these headers by position. 3 + 3 + 30 + 3 + 30 + 3
     * + 4 = 76 names.
     */
    private Object[] createTableHeader() {
        columns = new ArrayList<>();
        //here we create the ArrayList of table column names (headers)
        columns.add("ID");
        columns.add("Date");
        columns.add("Time");

        //RT scenario: main mean, standard deviation, number of responses
        columns.add("RT-M");
        columns.add("RT-SD");
        columns.add("RT-N");

        //RT scenario, first ten response-specific means only, standard deviations and number of responses
        for (int i = 1; i <= 10; i++) {
            columns.add("RT-R" + i + "-M");
            columns.add("RT-R" + i + "-SD");
            columns.add("RT-R" + i + "-N");
        }

        //principal percentage (all stimuli), standard deviations, number of responses
        columns.add("P-M");
        columns.add("P-SD");
        columns.add("P-N");

        //response-specific stimulus percentages for the first ten stimuli, standard deviations and numbers of responses
        for (int i = 1; i <= 10; i++) {
            columns.add("P-R" + i + "-M");
            columns.add("P-R" + i + "-SD");
            columns.add("P-R" + i + "-N");
        }

        //ILag, Delay/Duration, Error Rate
        columns.add("iLag");
        columns.add("DD");
        columns.add("err");

        //some session parameters
        columns.add("string1");
        columns.add("string2");
        columns.add("int1");
        columns.add("int2");

        return columns.toArray();
    }

    // Converts an ArrayList of <ArrayList<Object>> to a two-dimensional 
    // Object [][] array
    private Object[][] convertTo2DArray(ArrayList<ArrayList<Object>> arrList2d) {
        // Rows are copied one at a time, so rows of different lengths keep their own lengths;
        // DefaultTableModel pads short rows to the header count.
        Object[][] array = new Object[arrList2d.size()][];
        for (int i = 0; i < arrList2d.size(); i++) {
            ArrayList<Object> row = arrList2d.get(i);
            array[i] = row.toArray(new Object[row.size()]);
        }
        return array;
    }

    /**
     * Called only after setModel, because replacing the model recreates the columns and discards
     * the widths set here.
     */
    private void setTableDesign() {
        //first we make our table non-editable
        table.setDefaultEditor(Object.class, null);

        //define font
        Font font = new Font("Dialog", Font.PLAIN, 12);
        table.setFont(font);

        //define column widths automatically according to within-column data
        //and set this property for resizing (later)
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // The TableUtils constructor is kept for its side effect: calcColumnWidth is static and is
        // assumed to read the table passed in here.
        new TableUtils(table);
        // A width of 0 or less leaves that column at its default preferred width.
        for (int col = 0; col < table.getColumnCount(); col++) {
            int colWidth = TableUtils.calcColumnWidth(col);
            if (colWidth > 0) {
                table.getColumnModel().getColumn(col).setPreferredWidth(colWidth);
            }
        }

        //disable reordering columns
        table.getTableHeader().setReorderingAllowed(false);

        // allow sorting in the ascending or descending order by any column
        // by clicking on the correspondent column name (header)                
        table.setAutoCreateRowSorter(true);
    }

    /**
     * Asks for a target file and type, adds the matching extension, confirms an overwrite, then
     * writes the file through the exporter for that type.
     */
    private void saveAndExport() {
        File file;
        String path;
        try {
            JFileChooser fc = new JFileChooser(lastDir);
            fc.setMultiSelectionEnabled(false);
            final javax.swing.filechooser.FileNameExtensionFilter html = new javax.swing.filechooser.FileNameExtensionFilter("HTML file-web page (.html)", "html");
            final javax.swing.filechooser.FileNameExtensionFilter xml = new javax.swing.filechooser.FileNameExtensionFilter("XML file (.xml)", "xml");
            final javax.swing.filechooser.FileNameExtensionFilter csv = new javax.swing.filechooser.FileNameExtensionFilter("CSV file-delimited text file (*.csv)", "csv");
            // The filter added first becomes the chooser's initial selection, so the last used
            // type is added first.
            if (lastType == 2) {
                fc.addChoosableFileFilter(csv);
                fc.addChoosableFileFilter(html);
                fc.addChoosableFileFilter(xml);
            } else if (lastType == 1) {
                fc.addChoosableFileFilter(xml);
                fc.addChoosableFileFilter(html);
                fc.addChoosableFileFilter(csv);
            } else {
                fc.addChoosableFileFilter(html);
                fc.addChoosableFileFilter(xml);
                fc.addChoosableFileFilter(csv);
            }
            // Without the "All files" filter, every approved choice matches one of the three
            // types, and the else branch below acts only as a guard.
            fc.setAcceptAllFileFilterUsed(false);
            // Default base name; the extension is appended once a type is known.
            fc.setSelectedFile(new File("Cumulative results"));
            fc.setDialogTitle("Export");
            int option = fc.showDialog(this, "Export");
            if (option == JFileChooser.APPROVE_OPTION) {
                file = fc.getSelectedFile();
                // trim removes trailing spaces, so the extension is not added after them.
                path = file.getAbsolutePath().trim();
                lastDir = fc.getCurrentDirectory();
                int index = -1;
                //add '.html' extension if it is not present and if the HTML type was chosen
                if (fc.getFileFilter().equals(html)) {
                    index = 0;
                    if (!path.toLowerCase().endsWith(".html")) {
                        path = path + ".html";
                    }
                } //add '.xml' extension if it is not present and if the XML type was chosen
                else if (fc.getFileFilter().equals(xml)) {
                    index = 1;
                    if (!path.toLowerCase().endsWith(".xml")) {
                        path = path + ".xml";
                    }
                } //add '.csv' extension if it is not present and if the CSV type was chosen
                else if (fc.getFileFilter().equals(csv)) {
                    index = 2;
                    if (!path.toLowerCase().endsWith(".csv")) {
                        path = path + ".csv";
                    }
                } //unknown file type - exit the method
                else {
                    JOptionPane.showMessageDialog(this,
                            "Illegal file type." + System.lineSeparator()
                            + "You must choose one of the offered File types.",
                            "Error",
                            JOptionPane.ERROR);
                    return;
                }
                // Always true at this point, because the unknown-type branch has already returned.
                if (index != -1) {
                    lastType = index;
                }
                // Rebuilt so the existence check tests the name with its extension, not the one
                // typed.
                file = new File(path);
                //check if the file already exists                        
                if (file.exists()) {
                    //Ask the user whether to overwrite                       
                    int n = JOptionPane.showConfirmDialog(
                            null, "File exists. Do You Want to Overwrite File?",
                            "Confirm Overwrite", JOptionPane.YES_NO_OPTION);

                    if (n != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                switch (index) {
                    case 0:
                        Utils.exportHTML(table, path);
                        break;
                    case 1:
                        Utils.exportXML(table, path);
                        break;
                    case 2:
                        // CSV export hands the table and path to CSVSettings through static
                        // fields, which must be set before its main runs.
                        CSVSettings.table = this.table;
                        CSVSettings.path = path;
                        CSVSettings.main(null);
                        break;
                }//switch               
            }//if
        } catch (InvalidPathException e) {
            final String txt = "Invalid file name or path name."
                    + System.lineSeparator()
                    + "The most common cause of this error is an empty file name or the use of illegal characters within the file name or path.";
            JOptionPane.showMessageDialog(this, txt, "Error", JOptionPane.ERROR_MESSAGE);
        } catch (HeadlessException | IOException e) {
            //ignore
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            // Only used when this form is launched on its own; if Nimbus is missing, the default
            // look and feel stays in place.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(Cumulative.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(Cumulative.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(Cumulative.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(Cumulative.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Cumulative().setVisible(true);
            }
        });
    }

    // Variables declaration
    private javax.swing.JButton btnCopy;
    private javax.swing.JButton btnExport;
    private javax.swing.JButton btnHelp;
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.Box.Filler filler4;
    private javax.swing.JScrollPane sp1;
    private javax.swing.JTable table;
    private javax.swing.JPanel topPanel;
}
