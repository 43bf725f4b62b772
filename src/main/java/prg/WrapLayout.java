/*
 * Computes the size a FlowLayout needs once its components wrap at the container's current width,
 * from preferred or minimum component sizes; placing the components is still left to FlowLayout.
 */
package prg;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose preferred and minimum sizes count the rows that the components wrap onto at
 * the container's width, so a toolbar grows taller instead of hiding its buttons.
 */
public class WrapLayout extends FlowLayout {

    public WrapLayout(int align) {
        super(align);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return wrappedSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return wrappedSize(target, false);
    }

    private Dimension wrappedSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int edges = insets.left + insets.right + 2 * getHgap();
            // A container not yet sized has width 0, so all components are measured as one row.
            int maxWidth = target.getWidth() > 0 ? target.getWidth() - edges : Integer.MAX_VALUE;
            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // A row breaks only when it already holds a component, so one wider than maxWidth
                // sits alone on its row. With maxWidth 200, hgap 5 and three 80 pixel buttons, the
                // row reaches 80 and 165, and the third would make 250, so it starts a second row.
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            // The last row is counted after the loop; the insets and a gap on each outer side are
            // added to the widest row and the summed heights.
            return new Dimension(width + edges, height + insets.top + insets.bottom + 2 * getVgap());
        }
    }
}
