/*
 * Draws each table cell as a fresh label holding the value's text; a selected cell gets blue text
 * on a light gray background, and focus is ignored.
 */
package prg;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders selected cells with blue text on a light gray background.
 */
class KekecRenderer implements TableCellRenderer{
    @Override
    public Component getTableCellRendererComponent(JTable table,
      Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel txt = new JLabel("");
        // A null value leaves the label empty.
        if(value != null) txt.setText(value.toString());
        if (isSelected){
            txt.setForeground(Color.BLUE);
            // A label paints its background only when opaque.
            txt.setOpaque(true);
            txt.setBackground(new Color(229, 228, 226));
        }
        return txt;
    }
}
