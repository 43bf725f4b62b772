/*
 * Measures a column's width as the widest of its header and every rendered cell, plus a fixed
 * margin; the table is the one given to the most recently constructed TableUtils, held in a static
 * field.
 */
package prg;

import java.awt.Component;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Column widths of a table, measured from the header and the cells as they are rendered.
 */
public class TableUtils {

    private static final int MARGIN = 10;
    private static JTable table;

    public TableUtils(JTable table) {
        TableUtils.table = table;
    }

    public static int calcColumnWidth(int col) {
        TableColumn column = table.getColumnModel().getColumn(col);
        TableCellRenderer header = column.getHeaderRenderer() != null
                ? column.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
        // Row -1 asks the renderer for the header cell.
        Component c = header.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
        int width = c.getPreferredSize().width;
        for (int row = 0; row < table.getRowCount(); row++) {
            c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
            width = Math.max(width, c.getPreferredSize().width);
        }
        // For example a 40 pixel header and a widest cell of 85 give 95; an empty table gives the
        // header width plus 10.
        return width + MARGIN;
    }
}
