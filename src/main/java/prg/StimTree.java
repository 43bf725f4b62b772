/*
 * Holds the stimulus list as a JTree whose model starts with a root and ten reaction nodes, shared
 * through the static tree field so other classes can read and replace it. Drops go to a
 * TextTransferHandler, while a mouse drag of a stimulus or file swaps in a TreeTransferHandler for
 * that drag. Every model change marks the stimuli unsaved, and resetTree or treeFromRoot replace
 * the whole root and expand it.
 */
package prg;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import javax.swing.DropMode;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The stimulus list: root, ten reactions, their stimuli and the stimuli's files.
 */
public class StimTree {

    public static JTree tree;
    JScrollPane stim;
    private static final int REACTIONS = 10;

    public StimTree() {
        DefaultTreeModel model = new DefaultTreeModel(newRoot());
        tree = new JTree(model);
        tree.setCellRenderer(new MyTreeCellRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setDropMode(DropMode.ON_OR_INSERT);
        tree.setTransferHandler(new TextTransferHandler());
        // A drag of a stimulus or a file moves it: the drag is served by a TreeTransferHandler,
        // whose exportDone puts the TextTransferHandler back.
        tree.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                TreePath path = tree.getSelectionPath();
                // Path count 1 is the root and 2 a reaction, so only stimuli and their files can
                // be dragged; the instanceof check keeps a drag already in progress from
                // installing a second handler.
                if (tree.isEnabled() && path != null && path.getPathCount() > 2
                        && tree.getTransferHandler() instanceof TextTransferHandler) {
                    TreeTransferHandler handler = new TreeTransferHandler();
                    tree.setTransferHandler(handler);
                    handler.exportAsDrag(tree, e, TransferHandler.MOVE);
                }
            }
        });
        // Any change, including the setRoot done by resetTree, clears the saved flag, so a caller
        // that wants a fresh tree counted as saved sets the flag after the reset.
        model.addTreeModelListener(new TreeModelListener() {
            @Override
            public void treeNodesChanged(TreeModelEvent e) {
                Stimuli.modelSaved = false;
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
                Stimuli.modelSaved = false;
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
                Stimuli.modelSaved = false;
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                Stimuli.modelSaved = false;
            }
        });
        // Enabled by Stimuli.setTableData once a folder with stimuli is shown.
        tree.setEnabled(false);
        stim = new JScrollPane(tree);
    }

    private static DefaultMutableTreeNode newRoot() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new FileData(false, "Stimulus list"));
        for (int i = 1; i <= REACTIONS; i++) {
            root.add(new DefaultMutableTreeNode(new FileData(false, "Reaction " + i)));
        }
        return root;
    }

    public static void resetTree() {
        treeFromRoot(newRoot());
    }

    public static void treeFromRoot(DefaultMutableTreeNode root) {
        ((DefaultTreeModel) tree.getModel()).setRoot(root);
        // getRowCount is read again on each pass and grows as rows expand, so the loop also
        // reaches the rows it has just revealed and opens every level.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }
}
