/*
 * Accepts drops of plain text onto the stimulus tree and turns each one into a new tree node. The
 * tree is read by depth: the root, then reaction nodes (path length 2), then stimulus nodes (3),
 * then file nodes (4). The text "empty stimulus" adds a stimulus entry under the reaction. Any
 * other text is added as a file under a stimulus. Every outcome is reported through
 * Stimuli.lastOper and its colour, and the new node is selected.
 */
package prg;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

//the TransferHandler responsible for the stimulus tree data transfer by drag-drop
//inner components: JTree.DropLocation, TransferHandler.TransferSupport
class TextTransferHandler extends TransferHandler {
  /**
   * The handler only ever offers COPY, so a drag that starts from this tree never removes anything
   * from it.
   */
  public int getSourceActions(JComponent c) {
    return COPY;
  }

  //compatible data flavor check
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    boolean b = flavor.getPrimaryType().equals(flavor.getPrimaryType());
    return b || flavor.equals(DataFlavor.stringFlavor);
  }

  //retrieve data flavor of the expected representation class (e.g. String)
  private DataFlavor getPropertyDataFlavor(Class<?> type, DataFlavor[] flavors) {
    // Returns the first flavor that is a JVM-local object reference whose representation class can
    // be assigned to type, or null when no flavor matches. Because String is final, the
    // String.class lookup matches only flavors that carry a String itself.
    int len = flavors.length;
    for (int i = 0; i < len; i++) {
      DataFlavor flavor = flavors[i];
      if ("application".equals(flavor.getPrimaryType()) && "x-java-jvm-local-objectref".equals(flavor.getSubType())
          && type.isAssignableFrom(flavor.getRepresentationClass())) {
        return flavor;
      }
    }
    return null;
  }

  //if the expected representation class is supported, the method returns true
  public boolean canImport(TransferSupport support) {
    // A drop is accepted only when it offers a local String object reference, and this same lookup
    // is repeated in importData.
    return getPropertyDataFlavor(String.class, support.getDataFlavors()) != null;
  }

  //retrieve the data from the transfer support component
  public boolean importData(TransferSupport support) {
    // Pastes and other non-drop imports are refused, so the drop location read below is always
    // present.
    if (!support.isDrop() || !canImport(support))
      return false;
    support.setShowDropLocation(true);
    String data;
    DataFlavor flavor = getPropertyDataFlavor(String.class, support.getDataFlavors());
    try {
      data = (String) support.getTransferable().getTransferData(flavor);
    }
    catch (UnsupportedFlavorException | IOException e) {
      return false;
    }
    // This cast holds only while the handler is installed on a JTree.
    JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
    int childIndex = dl.getChildIndex();
    TreePath dest = dl.getPath();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) dest.getLastPathComponent();
    JTree tree = (JTree) support.getComponent();
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

    // The match ignores case and surrounding spaces, but the node stores data exactly as it was
    // received.
    if ("empty stimulus".equals(data.trim().toLowerCase())) {
      int cnt = dest.getPathCount();
      // A drop on a reaction (2), a stimulus (3) or a file (4) is allowed. Path component 1 is
      // always the reaction that owns the drop point.
      boolean ok = (cnt == 2) || (cnt == 3) || (cnt == 4);
      if (ok) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileData(false, data));
        DefaultMutableTreeNode reaction = (DefaultMutableTreeNode) dest.getPathComponent(1);
        // On a reaction the stimulus is appended. Otherwise it goes right after the stimulus in
        // the path: a drop on the stimulus at index 1 gives stimIndex 2.
        if (cnt == 2)
          model.insertNodeInto(node, reaction, reaction.getChildCount());
        else {
          DefaultMutableTreeNode stimNode = (DefaultMutableTreeNode) dest.getPathComponent(2);
          int stimIndex = reaction.getIndex(stimNode) + 1;
          model.insertNodeInto(node, reaction, stimIndex);
        }
        Stimuli.selectNode(node);
        Stimuli.lastOper.setText("Added a new Empty stimulus in the Stimulus list");
        Stimuli.lastOper.setForeground(Common.CLR_OK);
      }
      else {
        Stimuli.lastOper.setText("Dragged Empty stimulus was rejected. Probably wrong insertion location in the Stimulus list");
        Stimuli.lastOper.setForeground(Common.CLR_ER);
      }
      // The method returns true even when it rejects the drop, so the only sign of a rejection is
      // the status label.
      return true;
    }
    int index = childIndex;
    // A childIndex of -1 means the drop landed on the node itself, so the new node is appended
    // after the parent's existing children.
    if (childIndex == -1)
      // DropMode.ON
      index = parent.getChildCount();
    boolean ok = false;
    // dropped on a stimulus node - insert the file under it
    if (dest.getPathCount() == 3) {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileData(true, data));
      model.insertNodeInto(node, parent, index);
      Stimuli.selectNode(node);
      ok = true;
    }
    // dropped on a file node - need to insert under its parent, right after the file
    else if ((parent.getParent() instanceof MutableTreeNode) && (dest.getPathCount() == 4)) {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileData(true, data));
      MutableTreeNode stimulus = (MutableTreeNode) parent.getParent();
      model.insertNodeInto(node, stimulus, stimulus.getIndex(parent) + 1);
      Stimuli.selectNode(node);
      ok = true;
    }
    if (ok) {
      Stimuli.lastOper.setText("Inserted file: " + data);
      Stimuli.lastOper.setForeground(Common.CLR_OK);
    }
    else {
      Stimuli.lastOper.setText("Dragged file was rejected. Probably wrong insertion location in the Stimulus list");
      Stimuli.lastOper.setForeground(Common.CLR_ER);
    }
    // As with the empty-stimulus case, true is returned whether the file was inserted or rejected.
    return true;
  }
}
