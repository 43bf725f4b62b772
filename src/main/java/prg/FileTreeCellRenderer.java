/*
 * Tree cell renderer that first lets the default renderer set the colours and label. Then, for a
 * node whose user object is a File, it replaces the text and icon with the system's display name
 * and icon. Every other node keeps the default rendering.
 */
package prg;

import java.awt.Component;
import java.io.File;
import javax.swing.JTree;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows the folders of the file tree by their system name and icon.
 */
class FileTreeCellRenderer extends DefaultTreeCellRenderer {

    private final FileSystemView fileSystemView = FileSystemView.getFileSystemView();

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Every value is cast to DefaultMutableTreeNode, so the tree must hold only nodes of that
        // type.
        Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
        if (userObject instanceof File) {
            File file = (File) userObject;
            setText(fileSystemView.getSystemDisplayName(file));
            setIcon(fileSystemView.getSystemIcon(file));
        }
        return this;
    }
}
