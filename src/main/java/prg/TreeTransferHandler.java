/*
 * Moves single stimulus or file nodes within the stimulus tree by drag and drop. With
 * Stimuli.fastDelete set, it also deletes a node that is dropped on the root. createTransferable
 * records the dragged node in nodesToRemove. canImport and importData then read that field, so one
 * handler instance must serve as both the drag source and the drop target. importData inserts a
 * deep clone at the target. exportDone removes the original when the action was MOVE and then puts
 * a TextTransferHandler back on the tree.
 */
package prg;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

//the TransferHandler responsible for its JTree drag-drop operations with elements of the stimulus list
class TreeTransferHandler extends TransferHandler {
  /**
   * This stays null if the flavor could not be built in the constructor.
   */
  DataFlavor nodesFlavor;
  DataFlavor[] flavors = new DataFlavor[1];
  /**
   * This holds the single dragged original from the last createTransferable call. It is what
   * importData actually clones, and exportDone removes it.
   */
  DefaultMutableTreeNode[] nodesToRemove = null;

  public TreeTransferHandler() {
    try {
      // This builds a JVM-local flavor whose representation class is DefaultMutableTreeNode[], so
      // the node array crosses only within the same VM and is never serialized.
      String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=\""
          + javax.swing.tree.DefaultMutableTreeNode[].class.getName() + "\"";
      nodesFlavor = new DataFlavor(mimeType);
      flavors[0] = nodesFlavor;
    }
    catch (ClassNotFoundException e) {}
  }

  protected Transferable createTransferable(JComponent c) {
    JTree tree = (JTree) c;
    TreePath[] paths = tree.getSelectionPaths();
    // Only a single selection can be dragged. Returning null cancels the drag.
    if (paths == null || paths.length != 1)
      return null;
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
    // The root (level 0) and the reactions (level 1) cannot be dragged.
    if (node.getLevel() <= 1)
      return null;
    DefaultMutableTreeNode copy = copy(node);
    List<DefaultMutableTreeNode> copies = new ArrayList<DefaultMutableTreeNode>();
    List<DefaultMutableTreeNode> toRemove = new ArrayList<DefaultMutableTreeNode>();
    copies.add(copy);
    toRemove.add(node);
    // The transferable holds a wrapper for the node followed by one wrapper for each direct child.
    // importData does not read this data.
    if (node.getAllowsChildren()) {
      Enumeration children = node.children();
      if (children != null) {
        while (children.hasMoreElements()) {
          DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
          copy = copy(child);
          copies.add(copy);
        }
      }
    }
    DefaultMutableTreeNode[] nodes = copies.toArray(new DefaultMutableTreeNode[copies.size()]);
    nodesToRemove = toRemove.toArray(new DefaultMutableTreeNode[toRemove.size()]);
    return new NodesTransferable(nodes);
  }

  private DefaultMutableTreeNode copy(TreeNode node) {
    // The wrapper keeps the original TreeNode as its user object, so nothing is copied.
    return new DefaultMutableTreeNode(node);
  }

  public boolean canImport(TransferHandler.TransferSupport support) {
    if (!support.isDrop())
      return false;
    support.setShowDropLocation(true);
    if (!support.isDataFlavorSupported(nodesFlavor))
      return false;
    JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
    JTree tree = (JTree) support.getComponent();
    int dropRow = tree.getRowForPath(dl.getPath());
    int[] selRows = tree.getSelectionRows();
    if (selRows.length != 1)
      return false;
    for (int i = 0; i < selRows.length; i++) {
      // With exactly one selected row, this refuses a drop on the row being dragged.
      if (selRows[i] == dropRow)
        return false;
    }
    TreePath spath = tree.getPathForRow(selRows[0]);
    DefaultMutableTreeNode draggingNode = (DefaultMutableTreeNode) spath.getLastPathComponent();
    TreePath dest = dl.getPath();
    DefaultMutableTreeNode targetNode = (DefaultMutableTreeNode) dest.getLastPathComponent();
    int destcnt = dest.getPathCount();
    FileData fd = (FileData) nodesToRemove[0].getUserObject();
    if (fd == null) {
    	return false;
    }
    // A drop on the root is accepted only in fastDelete mode. It acts as a delete: importData
    // inserts nothing, and exportDone removes the original on MOVE.
    if (Stimuli.fastDelete && destcnt == 1) {
      return true;
    }
    // Path length 3 or more means the dragged node is a stimulus or a file. Files may land on a
    // stimulus (3) or a file (4). Stimuli may land on a reaction (2) or a stimulus (3).
    boolean ok = (spath.getPathCount() >= 3) && (draggingNode != targetNode);
    if (fd.isFile)
      ok = ok && (destcnt == 3 || destcnt == 4);
    else
      ok = ok && (destcnt == 2 || destcnt == 3);
    return ok;
  }

  public boolean importData(TransferHandler.TransferSupport support) {
    if (!canImport(support) || nodesToRemove == null) {
      Stimuli.lastOper.setText("Dragged Stimulus or file was rejected. Probably wrong insertion location in the Stimulus list");
      Stimuli.lastOper.setForeground(Common.CLR_ER);
      return false;
    }
    JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
    int index = dl.getChildIndex();
    TreePath dest = dl.getPath();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) dest.getLastPathComponent();
    JTree tree = (JTree) support.getComponent();
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    FileData fd = (FileData) nodesToRemove[0].getUserObject();
    // In delete mode only the message is set here, because the actual removal happens in
    // exportDone.
    if (fd != null && Stimuli.fastDelete && dest.getPathCount() == 1) {
      if (fd.isFile)
        Stimuli.lastOper.setText("File has been deleted from the Stimulus list");
      else
        Stimuli.lastOper.setText("Stimulus has been deleted from the Stimulus list");
      Stimuli.lastOper.setForeground(Common.CLR_OK);
      return true;
    }

    // The clone is inserted while the original is still in the tree. So within one parent holding
    // A,B,C, moving A to index 3 gives A,B,C,A, and exportDone then leaves B,C,A.
    DefaultMutableTreeNode clone = cloneNode(nodesToRemove[0]);
    int destcnt = dest.getPathCount();
    boolean inserted = false;
    try {
      if (fd.isFile && (destcnt == 3 || destcnt == 4)) {
        // An index of -1 (a drop onto the node) or an index past the end both become an append.
        if (destcnt == 3) {
          // Dropped on a stimulus node: keep the index within its children
          if (index == -1 || index > parent.getChildCount())
            index = parent.getChildCount();
        }
        else {
          // Dropped on a file node: append under its parent stimulus
          parent = (DefaultMutableTreeNode) parent.getParent();
          index = parent.getChildCount();
        }
        model.insertNodeInto(clone, parent, index);
        inserted = true;
      }
      else if (!fd.isFile && (destcnt == 2 || destcnt == 3)) {
        if (destcnt == 2) {
          if (index == -1 || index > parent.getChildCount())
            index = parent.getChildCount();
        }
        else {
          // Dropped on a stimulus node: append under its parent
          parent = (DefaultMutableTreeNode) parent.getParent();
          index = parent.getChildCount();
        }
        model.insertNodeInto(clone, parent, index);
        inserted = true;
      }
    }
    catch (Exception e) {}

    if (inserted) {
      if (fd.isFile)
        Stimuli.lastOper.setText("File has been moved to a new position: " + clone.toString());
      else
        Stimuli.lastOper.setText("Stimulus has been moved to a new position within the Stimulus list");
      Stimuli.lastOper.setForeground(Common.CLR_OK);
      Stimuli.selectNode(clone);
    }
    else {
      if (fd.isFile)
        Stimuli.lastOper.setText("An error occurred while moving the File: " + clone.toString());
      else
        Stimuli.lastOper.setText("An error occurred while moving the Stimulus within the Stimulus list");
      Stimuli.lastOper.setForeground(Common.CLR_ER);
    }
    // Returning true even on failure leads Swing to call exportDone with the drag action. A failed
    // MOVE can therefore still remove the original.
    return true;
  }

  public DefaultMutableTreeNode cloneNode(DefaultMutableTreeNode node) {
    // This is a recursive deep copy of the tree structure. The clone and the original share the
    // same user objects.
    DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(node.getUserObject());
    int iChildren = node.getChildCount();
    for (int i = 0; i < iChildren; i++)
      newNode.add(cloneNode((DefaultMutableTreeNode) node.getChildAt(i)));
    return newNode;
  }

  // Remove the Nodes if the action performed is MOVE
  protected void exportDone(JComponent source, Transferable data, int action) {
    // The handler is replaced after every drag, whether it succeeded or not, so later drops on the
    // tree go to the text handler.
    StimTree.tree.setTransferHandler(new TextTransferHandler());
    // A COPY leaves the original in place, so a copy-drag duplicates the node.
    if (nodesToRemove != null && action == TransferHandler.MOVE) {
      JTree tree = (JTree) source;
      DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
      int len = nodesToRemove.length;
      for (int i = 0; i < len; i++)
        model.removeNodeFromParent(nodesToRemove[i]);
    }
  }

  public int getSourceActions(JComponent c) {
    return COPY_OR_MOVE;
  }

  public String toString() {
    return getClass().getName();
  }

  public class NodesTransferable implements Transferable {
    DefaultMutableTreeNode[] nodes;

    public NodesTransferable(DefaultMutableTreeNode[] nodes) {
      this.nodes = nodes;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      if (!isDataFlavorSupported(flavor))
        throw new UnsupportedFlavorException(flavor);
      return nodes;
    }

    public DataFlavor[] getTransferDataFlavors() {
      return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      // Only the node-array flavor is served. getTransferData throws for any other flavor, such as
      // stringFlavor.
      return nodesFlavor.equals(flavor);
    }
  }
}
