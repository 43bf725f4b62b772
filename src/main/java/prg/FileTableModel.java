/*
 * Table model that shows an array of files as rows, with three columns: the system icon, the
 * system display name and the full path. setFiles swaps the whole array and fires a full data
 * change, so the table reads every cell again.
 */
package prg;

import java.io.File;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;

/**
 * The files of the folder chosen in the main window: icon, name and path.
 */
class FileTableModel extends AbstractTableModel {

    private final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
    private final String[] columns = {"Icon", "File", "Path"};
    /**
     * Starts empty, so the table has zero rows before any folder is set; setFiles must not get
     * null, because getRowCount reads its length.
     */
    private File[] files = new File[0];

    public void setFiles(File[] files) {
        this.files = files;
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return files.length;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Declaring Icon for column 0 makes JTable draw the icon instead of its text.
        return column == 0 ? Icon.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        File file = files[row];
        switch (column) {
            case 0:
                return fileSystemView.getSystemIcon(file);
            case 1:
                return fileSystemView.getSystemDisplayName(file);
            default:
                return file.getPath();
        }
    }
}
