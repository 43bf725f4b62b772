/*
 * Builds and runs the main window: a file-system tree on the left fills a table of stimulus files,
 * and the selected file can be dragged or inserted into the Stimulus list in StimTree.tree, which
 * holds reactions, stimuli and files at path counts 2, 3 and 4. Toolbar handlers edit that list
 * through its DefaultTreeModel and report each outcome in the shared lastOper label. The list, the
 * options and a header are saved to and loaded from one JSON file through the Jackson mapper
 * created in main. Public static fields such as frame, lastOper, modelSaved, resSaved and
 * fastDelete are state that other classes can reach. Run removes invalid entries, validates and
 * sorts the list before a session starts.
 */
package prg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/*
 * Main method is here.
 * Shows main user interface.
 */
class Stimuli {

    /**
     * Main window, created in main; other windows are opened while it is disabled, and enableFrame
     * turns it back on.
     */
    public static JFrame frame = null;
    private Desktop desktop;
    private FileSystemView fileSystemView;
    /**
     * Last stimulus file shown by setFileDetails; File+, +File, Locate and Open all act on it, and
     * it stays null until a stimulus file has been selected.
     */
    private File currentFile;
    private JPanel gui;
    private JTree tree;
    private DefaultTreeModel treeModel;
    private JTable table;
    private JProgressBar progressBar;
    private FileTableModel fileTableModel;
    private ListSelectionListener listSelectionListener;
    /**
     * Set once the first table model exists, so that column widths are given only on the first
     * fill and a user's later resizing is kept.
     */
    private boolean cellSizesSet = false;
    private JPanel fileView;
    private JLabel fileName;
    private JLabel path;
    /**
     * Static so that the static tree-editing methods can report results; each handler sets its
     * text and colours it with Common.CLR_OK or Common.CLR_ER.
     */
    public static JLabel lastOper;
    private JLabel date;
    private JLabel size;
    /**
     * Created in main with MyModule registered; saveModel and readTree both depend on it, so
     * neither may run before main has built it.
     */
    private static ObjectMapper mapper = null;
    /**
     * Model file last opened or saved; it is the start folder of the Open chooser, and while it is
     * null Save falls back to Save As.
     */
    private File fileModel;
    /**
     * Cleared elsewhere when the list changes; set true here only after a successful save or open.
     * exitApp, New and Open also treat a list with no valid nodes as saved.
     */
    public static boolean modelSaved = true;
    /**
     * Unsaved-results flag; exitApp and New ask before discarding results when it is false.
     */
    public static boolean resSaved = true;
    /**
     * Toggled by the Locked/Unlocked button; the button text shows the current value.
     */
    public static boolean fastDelete = false;
    public static final String APP_TITLE = "PRG. Psychophysical research generator. File: ";
    /**
     * Used for the frame size and for a third of its width in the two left panels: 800 / 3 is
     * integer division, giving 266.
     */
    private static final Dimension startSize = new Dimension(800, 600);

    /**
     * JSON Header
     *
     */
    private class Header {

        public String name;
        public String type;
        public double version;

        /**
         * These values go into the "header" entry of a saved model, and getVersionFromHeader
         * accepts them after lowercasing and stripping, since "PRG" becomes "prg".
         */
        public Header() {
            this.name = "PRG";
            this.type = "model";
            this.version = 1.0;
        }
    } // end of Header

    /**
     * Non-valid code of a response, stored by its ordinal: 0 valid, 1 wrong key, 2 pressed before
     * the trigger began.
     */
    enum Response {
        /**
         * Only the ordinal is stored, so reordering or inserting constants changes the meaning of
         * stored codes.
         */
        VALID, WRONG_KEY, EARLY
    }

    public Stimuli() {
    }

    /**
     * Adds the toolbar to gui at NORTH, so gui must already exist; getGui calls this right after
     * creating the panel. Each button only forwards to its handler method.
     */
    public void createMainToolBar() {
        JToolBar bar = new JToolBar();
        bar.setLayout(new WrapLayout(FlowLayout.LEFT));
        JButton bNew = new JButton("New");
        bNew.setToolTipText("Start a new research");
        bNew.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bNewActionPerformed(evt);
            }
        });
        bar.add(bNew);
        JButton bOpen = new JButton("Open");
        bOpen.setToolTipText("Open the file with the saved research model");
        bOpen.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bOpenActionPerformed(evt);
            }
        });
        bar.add(bOpen);
        JButton bSave = new JButton("Save");
        bSave.setToolTipText("Save this research model to a file");
        bSave.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bSaveActionPerformed(evt);
            }
        });
        bar.add(bSave);
        JButton bSaveAs = new JButton("Save As");
        bSaveAs.setToolTipText("Save this research model to a new file");
        bSaveAs.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bSaveAsActionPerformed(evt);
            }
        });
        bar.add(bSaveAs);
        JButton bOptions = new JButton("Options");
        bOptions.setToolTipText("Adjusting research settings");
        bOptions.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bOptionsActionPerformed(evt);
            }
        });
        bar.add(bOptions);
        JButton bKeys = new JButton("Keyboard");
        bKeys.setToolTipText("Set the correct keyboard keys for all Reactions");
        bKeys.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bKeysActionPerformed(evt);
            }
        });
        bar.add(bKeys);
        JButton bCalibrate = new JButton("Calibration");
        bCalibrate.setToolTipText("Measure OS and keyboard latency (Input lag)");
        bCalibrate.addActionListener((java.awt.event.ActionEvent evt) -> {
            bCalibrateActionPerformed(evt);
        });
        bar.add(bCalibrate);
        JButton bStart = new JButton("Run");
        bStart.setToolTipText("Start research");
        bStart.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bStartActionPerformed(evt);
            }
        });
        bar.add(bStart);
        JButton bResults = new JButton("Results");
        bResults.setToolTipText("Detailed results for each stimulus");
        bResults.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bResultsActionPerformed(evt);
            }
        });
        bar.add(bResults);
        JButton bCumulative = new JButton("Cumulative");
        bCumulative.setToolTipText("Cumulative results. Shows all the results since the program started");
        bCumulative.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bCumulativeActionPerformed(evt);
            }
        });
        bar.add(bCumulative);
        JButton bAbout = new JButton("About");
        bAbout.setToolTipText("About PRG. Version info");
        bAbout.addActionListener((java.awt.event.ActionEvent evt) -> {
            About.main(null);
        }
        );
        bar.add(bAbout);
        JButton bHelp = new JButton("Help");
        bHelp.setToolTipText("Show help");
        bHelp.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bHelpActionPerformed(evt);
            }
        });
        bar.add(bHelp);
        gui.add(bar, BorderLayout.NORTH);
    }

    /**
     * Builds the whole panel on first call and returns the same panel after that. The build order
     * matters: the toolbar needs gui, the Locate/Open buttons need desktop, and the stimulus
     * toolbar reads StimTree.tree, so the StimTree is created before anyone can press them.
     */
    public Container getGui() {
        if (gui == null) {
            gui = new JPanel(new BorderLayout(3, 3));
            gui.setBorder(new EmptyBorder(5, 5, 5, 5));

            createMainToolBar();

            // Both are needed below: the file tree is filled through fileSystemView, and the
            // Locate/Open buttons are enabled from desktop support.
            fileSystemView = FileSystemView.getFileSystemView();
            desktop = Desktop.getDesktop();

            JPanel detailView = new JPanel();
            detailView.setLayout(new BoxLayout(detailView, BoxLayout.PAGE_AXIS));
            // Gives 266 by 600 for the starting 800 by 600 size.
            detailView.setPreferredSize(new Dimension(Math.round(startSize.width / 3), startSize.height));

            table = new JTable();
            // Single selection and a fixed column order, because the handlers read the path from
            // column 2 of the one selected row.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setAutoCreateRowSorter(false);
            table.getTableHeader().setReorderingAllowed(false);
            table.setDefaultRenderer(Object.class, new KekecRenderer());
            table.setToolTipText("Select row and Drag and drop a row onto the Stimulus list");
            table.setDragEnabled(true);
            table.setTransferHandler(new TransferHandler("text")); // prvi argument property, selection value.
            MouseListener ma = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // A press copies the path in column 2 into the path label and starts the drag
                    // from that label, so the text dropped on the Stimulus list is the file path.
                    JTable target = (JTable) e.getSource();
                    int row = target.getSelectedRow();
                    Object value = table.getValueAt(row, 2);
                    path.setText(value.toString());
                    JComponent c = path;
                    TransferHandler th = c.getTransferHandler();
                    th.exportAsDrag(c, e, TransferHandler.COPY);
                }
            };
            table.addMouseListener(ma);
            // Removing the drop target means the table accepts no drops; it can only be a drag
            // source.
            table.setDropTarget(null); // remove any previous dropTarget

            listSelectionListener = new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent lse) {
                    // Ignores the -1 sent when the selection is cleared; otherwise it shows
                    // details for the path in column 2, which hides the details panel for
                    // non-stimulus files.
                    int index = table.getSelectedRow();
                    if (index != -1) { // row selected
                        Object filePath = table.getValueAt(index, 2);
                        setFileDetails(new File(filePath.toString()));
                    }
                }
            };
            table.getSelectionModel().addListSelectionListener(listSelectionListener);
            JScrollPane tableScroll = new JScrollPane(table);
            detailView.add(tableScroll, "Center");

            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            treeModel = new DefaultTreeModel(root);

            TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
                @Override
                public void valueChanged(TreeSelectionEvent tse) {
                    // Every node under the hidden root holds a File, so the cast holds for
                    // anything the user can select; showChildren loads the folder and
                    // setFileDetails shows its details.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tse.getPath().getLastPathComponent();
                    showChildren(node);
                    setFileDetails((File) node.getUserObject());
                }
            };

            // show the file system roots.
            File[] roots = fileSystemView.getRoots();
            // Each file-system root gets one level of subfolders ahead of time; showChildren adds
            // deeper levels only when a selected node is still a leaf.
            for (File fileSystemRoot : roots) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(fileSystemRoot);
                root.add(node);
                File[] files = fileSystemView.getFiles(fileSystemRoot, true);
                for (File file : files) {
                    if (file.isDirectory()) {
                        node.add(new DefaultMutableTreeNode(file));
                    }
                }
            }

            tree = new JTree(treeModel);
            // The root node holds no File and is hidden; expanding row 0 opens the first
            // file-system root.
            tree.setRootVisible(false);
            tree.addTreeSelectionListener(treeSelectionListener);

            tree.setCellRenderer(new FileTreeCellRenderer());
            tree.expandRow(0);
            tree.setVisibleRowCount(15);
            tree.setToolTipText("File tree");
            JScrollPane treeScroll = new JScrollPane(tree);
            treeScroll.setPreferredSize(new Dimension(Math.round(startSize.width / 3), startSize.height));

            // details for a File
            // screen top
            JPanel fileMainDetails = new JPanel(new BorderLayout(4, 2));
            fileMainDetails.setBorder(new EmptyBorder(0, 6, 0, 6));

            // The two one-column grids line up row by row, so every label added to
            // fileDetailsLabels must be matched by exactly one value in fileDetailsValues, in the
            // same order.
            JPanel fileDetailsLabels = new JPanel(new GridLayout(0, 1, 2, 2));
            fileMainDetails.add(fileDetailsLabels, BorderLayout.WEST);
            JPanel fileDetailsValues = new JPanel(new GridLayout(0, 1, 2, 2));
            fileMainDetails.add(fileDetailsValues, BorderLayout.CENTER);

            fileDetailsLabels.add(new JLabel("Last action:", JLabel.TRAILING));
            lastOper = new JLabel("None");
            fileDetailsValues.add(lastOper);

            // Blank label that keeps the Empty stimulus row aligned with its value.
            fileDetailsLabels.add(new JLabel("", JLabel.TRAILING));
            JLabel newStim = new JLabel("Empty stimulus");
            newStim.setForeground(Color.blue);
            newStim.setToolTipText("Drag and drop this blue text Empty stimulus onto the Stimulus list");
            fileDetailsValues.add(newStim);
            // The "text" property is exported, so dragging this label drops the words Empty
            // stimulus; a press starts the drag, and the null drop target keeps the label from
            // receiving drops.
            newStim.setTransferHandler(new TransferHandler("text")); // prvi argument property, selection value.

            MouseListener ml = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    JComponent c = (JComponent) e.getSource();
                    TransferHandler th = c.getTransferHandler();
                    th.exportAsDrag(c, e, TransferHandler.COPY);
                }
            };
            newStim.addMouseListener(ml);

            newStim.setDropTarget(null);

            fileDetailsLabels.add(new JLabel("File path:", JLabel.TRAILING));
            path = new JLabel();
            path.setForeground(Color.blue);
            path.setToolTipText("Drag and drop this blue file path to the Stimulus list");
            // Same drag setup as the Empty stimulus label; its text is the current stimulus path,
            // set by setFileDetails or by a press in the table.
            path.setTransferHandler(new TransferHandler("text")); // prvi argument property, selection value.
            ml = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    JComponent c = (JComponent) e.getSource();
                    TransferHandler th = c.getTransferHandler();
                    th.exportAsDrag(c, e, TransferHandler.COPY);
                }
            };
            path.addMouseListener(ml);
            path.setDropTarget(null);
            fileDetailsValues.add(path);

            fileDetailsLabels.add(new JLabel("File:", JLabel.TRAILING));
            fileName = new JLabel();
            fileDetailsValues.add(fileName);
            fileDetailsLabels.add(new JLabel("Last Modified:", JLabel.TRAILING));
            date = new JLabel();
            fileDetailsValues.add(date);
            fileDetailsLabels.add(new JLabel("File size:", JLabel.TRAILING));
            size = new JLabel();
            fileDetailsValues.add(size);

            JToolBar toolBar = new JToolBar();
            toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            // Replaces the FlowLayout set on the line before; only the last layout is used.
            toolBar.setLayout(new WrapLayout(FlowLayout.LEFT));

            toolBar.setFloatable(true);
            JButton aFile = new JButton("File+");
            aFile.setToolTipText("Insert file AFTER selected file in Stimulus list");
            // File+ adds currentFile as a file node, using only the first selected path; any
            // failure, including no stimulus file chosen yet, is shown by showThrowable.
            aFile.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        TreePath[] paths = StimTree.tree.getSelectionPaths();
                        if (paths != null) {
                            // A count below 3 means the root or a reaction is selected, neither of
                            // which holds files directly.
                            if (paths[0].getPathCount() < 3) {
                                lastOper.setText("In the Stimulus list you have to select a stimulus or a file within a stimulus.");
                                lastOper.setForeground(Common.CLR_ER);
                            } else if (paths[0].getPathCount() == 3 || paths[0].getPathCount() == 4) { //add after the selected
                                MutableTreeNode selNode = (MutableTreeNode) paths[0].getLastPathComponent();
                                // FileData(true, ...) marks a file node, which sortFiles checks
                                // through isFile; FileData(false, ...) is used for stimulus nodes.
                                DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileData(true, currentFile.toString()));
                                DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
                                if (paths[0].getPathCount() == 3) {
                                    model.insertNodeInto(node, selNode, selNode.getChildCount());
                                } else {
                                    // Example: a stimulus with files A and B, with A at index 0
                                    // selected, gives index 1, so the new file goes between A and
                                    // B.
                                    int index = model.getIndexOfChild(selNode.getParent(), selNode) + 1;
                                    model.insertNodeInto(node, (MutableTreeNode) selNode.getParent(), index);
                                }
                                // Selecting the new node scrolls to it and leaves it selected for
                                // the next insert.
                                Stimuli.selectNode(node);
                                lastOper.setText("Inserted file: " + fileName.getText());
                                lastOper.setForeground(Common.CLR_OK);
                            }
                        } else {
                            lastOper.setText("Nothing selected in Stimulus list");
                            lastOper.setForeground(Common.CLR_ER);
                        }
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(aFile);
            JButton bFile = new JButton("+File");
            bFile.setToolTipText("Insert file BEFORE selected file in Stimulus list");
            // +File works only when a file (path count 4) is selected, and inserts at that file's
            // own index, which moves the selected file one place down.
            bFile.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        TreePath[] paths = StimTree.tree.getSelectionPaths();
                        if (paths == null) {
                            lastOper.setText("Nothing selected in Stimulus list");
                            lastOper.setForeground(Common.CLR_ER);
                        } else if (paths[0].getPathCount() != 4) {
                            lastOper.setText("In the Stimulus list you have to select a file within a stimulus.");
                            lastOper.setForeground(Common.CLR_ER);
                        } else { //add
                            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileData(true, currentFile.toString()));
                            DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
                            MutableTreeNode selNode = (MutableTreeNode) paths[0].getLastPathComponent();
                            int index = model.getIndexOfChild(selNode.getParent(), selNode);
                            model.insertNodeInto(node, (MutableTreeNode) selNode.getParent(), index);
                            Stimuli.selectNode(node);
                            lastOper.setText("Inserted file: " + fileName.getText());
                            lastOper.setForeground(Common.CLR_OK);
                        }
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(bFile);

            JButton aStim = new JButton("Stimulus+");
            aStim.setToolTipText("Insert new empty Stimulus AFTER selected Stimulus");
            // The logic is in the static addStimulusAfter; this only adds error display and
            // repaint.
            aStim.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        addStimulusAfter(ae);
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(aStim);

            JButton bStim = new JButton("+Stimulus");
            bStim.setToolTipText("Insert new empty Stimulus BEFORE selected Stimulus");
            // +Stimulus needs a selected stimulus (count 3) and inserts the new empty stimulus at
            // its index under the same reaction, before it.
            bStim.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        TreePath[] paths = StimTree.tree.getSelectionPaths();
                        if (paths == null) {
                            lastOper.setText("Nothing selected in Stimulus list");
                            lastOper.setForeground(Common.CLR_ER);
                        } else if (paths[0].getPathCount() == 3) { //add
                            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileData(false, "Empty stimulus"));
                            DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
                            MutableTreeNode selNode = (MutableTreeNode) paths[0].getLastPathComponent();
                            int index = model.getIndexOfChild(selNode.getParent(), selNode);
                            model.insertNodeInto(node, (MutableTreeNode) selNode.getParent(), index);
                            Stimuli.selectNode(node);
                            lastOper.setText("Inserted a new empty stimulus");
                            lastOper.setForeground(Common.CLR_OK);
                        } else {
                            lastOper.setText("In the Stimulus list you have to select a Stimulus");
                            lastOper.setForeground(Common.CLR_ER);
                        }
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(bStim);

            JButton moveDown = new JButton("Move+");
            moveDown.setToolTipText("Move the selected file or Stimulus DOWN (after)");
            // Moves the first selected node one place toward the end within its parent; it works
            // at stimulus and file level, and the node stays selected afterwards.
            moveDown.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        TreePath[] paths = StimTree.tree.getSelectionPaths();
                        if (paths == null) {
                            lastOper.setText("Nothing selected in Stimulus list");
                            lastOper.setForeground(Common.CLR_ER);
                        } else if (paths[0].getPathCount() != 3 && paths[0].getPathCount() != 4) {
                            lastOper.setText("You have to select a file or a Stimulus in Stimulus list");
                            lastOper.setForeground(Common.CLR_ER);
                        } else { // 3 ili 4
                            DefaultMutableTreeNode selNode = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
                            DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
                            int index = model.getIndexOfChild(selNode.getParent(), selNode);
                            // Example: with three siblings and index 1 selected, 1 < 2, so the
                            // node is removed and reinserted at 2; with index 2 selected nothing
                            // moves and an error is shown.
                            if (index < (selNode.getParent().getChildCount() - 1)) {
                                // The node is detached and reinserted under the same parent, so a
                                // node never moves into another stimulus or reaction.
                                MutableTreeNode parent = (MutableTreeNode) selNode.getParent();
                                model.removeNodeFromParent(selNode);
                                model.insertNodeInto(selNode, parent, index + 1);
                                Stimuli.selectNode(selNode);
                                lastOper.setText("Moved down (after): " + selNode.toString());
                                lastOper.setForeground(Common.CLR_OK);
                            } else {
                                lastOper.setText("File or Stimulus is last in the list");
                                lastOper.setForeground(Common.CLR_ER);
                            }
                        }
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(moveDown);

            JButton moveUp = new JButton("+Move");
            moveUp.setToolTipText("Move the selected file or Stimulus UP (before)");
            moveUp.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        TreePath[] paths = StimTree.tree.getSelectionPaths();
                        if (paths == null) {
                            lastOper.setText("Nothing selected in Stimulus list");
                            lastOper.setForeground(Common.CLR_ER);
                        } else if (paths[0].getPathCount() != 3 && paths[0].getPathCount() != 4) {
                            lastOper.setText("You have to select a file or a stimulus in Stimulus list");
                            lastOper.setForeground(Common.CLR_ER);
                        } else { // 3 ili 4
                            DefaultMutableTreeNode selNode = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
                            DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
                            int index = model.getIndexOfChild(selNode.getParent(), selNode);
                            // Example: the node at index 2 is reinserted at 1; index 0 is already
                            // first and only reports an error.
                            if (index > 0) {
                                MutableTreeNode parent = (MutableTreeNode) selNode.getParent();
                                model.removeNodeFromParent(selNode);
                                model.insertNodeInto(selNode, parent, index - 1);
                                Stimuli.selectNode(selNode);
                                lastOper.setText("Moved up (before): " + selNode.toString());
                                lastOper.setForeground(Common.CLR_OK);
                            } else {
                                lastOper.setText("File or Stimulus is first in the list");
                                lastOper.setForeground(Common.CLR_ER);
                            }
                        }
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(moveUp);

            JButton dFile = new JButton("Delete File");
            dFile.setToolTipText("Deletes selected file in the Stimulus list");
            dFile.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        // Deleting and the checks for it are in the static deleteFile; the same
                        // pattern is used for deleteStimulus below.
                        Stimuli.deleteFile(ae);
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(dFile);

            JButton dStim = new JButton("Delete Stimulus");
            dStim.setToolTipText("Deletes the whole stimulus in the Stimulus list");
            dStim.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        Stimuli.deleteStimulus(ae);
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(dStim);

            JButton bFastDel = new JButton("Locked");
            bFastDel.setToolTipText("Drag and Drop deletion is disabled within the Stimulus list");
            bFastDel.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    // Flips the shared flag first, then sets the button text and tooltip from the
                    // new value.
                    fastDelete = !fastDelete;
                    if (fastDelete) {
                        bFastDel.setText("Unlocked");
                        bFastDel.setToolTipText("Drag and Drop deletion is ENABLED within the Stimulus list");
                    } else {
                        bFastDel.setText("Locked");
                        bFastDel.setToolTipText("Drag and Drop deletion is DISABLED within the Stimulus list");
                    }
                }
            });
            toolBar.add(bFastDel);

            JButton bProp = new JButton("Properties");
            bProp.setToolTipText("Displays Properties for the selected item in the Stimulus list (File, Stimulus, Reaction)");
            bProp.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    try {
                        TreePath[] paths = StimTree.tree.getSelectionPaths();
                        if (paths == null) {
                            lastOper.setText("Nothing selected in Stimulus list");
                            lastOper.setForeground(Common.CLR_ER);
                        } else {
                            DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
                            MutableTreeNode selNode = (MutableTreeNode) paths[0].getLastPathComponent();
                            if (selNode != null) {
                                // The dialog gets the first selected node through its node field
                                // before it is shown. The check on selNode is made against the
                                // last path component, which a selected path has.
                                NodeInfo prop = new NodeInfo(frame, true);
                                DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
                                prop.node = node;
                                prop.setVisible(true);
                                lastOper.setText("Properties for selected item in the Stimulus list are displayed");
                                lastOper.setForeground(Common.CLR_OK);
                            }
                        }
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                }
            });
            toolBar.add(bProp);

            JButton locateFile = new JButton("Locate");
            locateFile.setToolTipText("Locates the currently selected file from the table above");
            // Both file buttons are usable only where the platform Desktop supports the OPEN
            // action.
            locateFile.setEnabled(desktop.isSupported(Desktop.Action.OPEN));
            locateFile.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        // Opens the folder that holds currentFile, not the file itself.
                        desktop.open(currentFile.getParentFile());
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(locateFile);

            JButton openFile = new JButton("Open");
            openFile.setToolTipText("Opens the currently selected file from the table above");
            openFile.setEnabled(desktop.isSupported(Desktop.Action.OPEN));
            openFile.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    try {
                        desktop.open(currentFile);
                    } catch (Throwable t) {
                        showThrowable(t);
                    }
                    gui.repaint();
                }
            });
            toolBar.add(openFile);

            fileView = new JPanel(new BorderLayout(3, 3));
            fileView.add(toolBar, BorderLayout.NORTH);
            fileView.add(fileMainDetails, BorderLayout.CENTER);
            // detailView uses BoxLayout, which ignores the "Center" and SOUTH constraints; the
            // table and the file panel are simply stacked in the order they were added.
            detailView.add(fileView, BorderLayout.SOUTH);

            // The file tree and detail column share the left split evenly, and the outer split
            // then puts that pair beside the Stimulus list.
            JSplitPane splitPaneLeft = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                    treeScroll, detailView);
            splitPaneLeft.setResizeWeight(0.5);
            // Adding splitPaneLeft to splitPaneRight below takes it out of gui, and splitPaneRight
            // then fills CENTER.
            gui.add(splitPaneLeft);

            JPanel simpleOutput = new JPanel(new BorderLayout(3, 3));
            progressBar = new JProgressBar();
            simpleOutput.add(progressBar, BorderLayout.EAST);
            progressBar.setVisible(false);
            gui.add(simpleOutput, BorderLayout.SOUTH);

            // StimTree.tree is used just after construction, both here and by every stimulus-list
            // handler.
            StimTree stimTree = new StimTree();
            JScrollPane stim = stimTree.stim;
            StimTree.tree.setToolTipText("Stimulus list");
            splitPaneLeft.setBorder(null);

            JSplitPane splitPaneRight = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                    splitPaneLeft, stim);
            splitPaneRight.setResizeWeight(0.5);
            gui.add(splitPaneRight, BorderLayout.CENTER);
        }

        return gui;
    }

    /**
     * Inserts a new empty stimulus after the selected stimulus, or at the end
     * of the selected reaction.
     *
     * @param evt
     */
    public static void addStimulusAfter(ActionEvent evt) {
        // Reads only the first selected path: count 2 is a reaction and count 3 is a stimulus.
        TreePath[] paths = StimTree.tree.getSelectionPaths();
        if (paths == null) {
            lastOper.setText("Nothing selected in Stimulus list");
            lastOper.setForeground(Common.CLR_ER);
        } else if (paths[0].getPathCount() != 2 && paths[0].getPathCount() != 3) {
            lastOper.setText("In the Stimulus list you have to select a Stimulus or a Reaction.");
            lastOper.setForeground(Common.CLR_ER);
        } else { //add after the selected
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileData(false, "Empty stimulus"));
            DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
            MutableTreeNode selNode = (MutableTreeNode) paths[0].getLastPathComponent();
            // A selected reaction gets the new stimulus as its last child. A selected stimulus at
            // index 1 gets the new one at index 2 in the same reaction.
            if (paths[0].getPathCount() == 2) {
                model.insertNodeInto(node, selNode, selNode.getChildCount());
            } else {
                int index = model.getIndexOfChild(selNode.getParent(), selNode) + 1;
                model.insertNodeInto(node, (MutableTreeNode) selNode.getParent(), index);
            }
            Stimuli.selectNode(node);
            lastOper.setText("Inserted a new empty stimulus");
            lastOper.setForeground(Common.CLR_OK);
        }
    }

    /**
     * Removes the selected file node (path count 4) through the model so that the tree view
     * updates; anything else only gets an error message.
     */
    public static void deleteFile(ActionEvent e) {
        TreePath[] paths = StimTree.tree.getSelectionPaths();
        if (paths == null) {
            lastOper.setText("Nothing selected in Stimulus list");
            lastOper.setForeground(Common.CLR_ER);
        } else if (paths[0].getPathCount() == 4) {
            DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
            MutableTreeNode selNode = (MutableTreeNode) paths[0].getLastPathComponent();
            // A node with no parent is not removed, but the success message is still shown.
            if (selNode.getParent() != null) {
                model.removeNodeFromParent(selNode);
            }
            lastOper.setText("File deleted in Stimulus list: " + selNode.toString());
            lastOper.setForeground(Common.CLR_OK);
        } else {
            lastOper.setText("In the Stimulus list you have to select a file");
            lastOper.setForeground(Common.CLR_ER);
        }

    }

    /**
     * Removes the selected stimulus (path count 3) along with all of its file nodes, because the
     * whole subtree is detached from its reaction.
     */
    public static void deleteStimulus(ActionEvent e) {
        TreePath[] paths = StimTree.tree.getSelectionPaths();
        if (paths == null) {
            lastOper.setText("Nothing selected in Stimulus list");
            lastOper.setForeground(Common.CLR_ER);
        } else if (paths[0].getPathCount() == 3) {
            DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
            MutableTreeNode selNode = (MutableTreeNode) paths[0].getLastPathComponent();
            if (selNode.getParent() != null) {
                model.removeNodeFromParent(selNode);
            }
            lastOper.setText("Stimulus deleted in Stimulus list");
            lastOper.setForeground(Common.CLR_OK);
        } else {
            lastOper.setText("In the Stimulus list you have to select a Stimulus");
            lastOper.setForeground(Common.CLR_ER);
        }
    }

    /**
     * Selecting row 0 fires the tree listener, which loads the first root folder into the table
     * and sets StimTree.tree enabled or disabled through setTableData.
     */
    public void showRootFile() {
        // ensure the main files are displayed
        tree.setSelectionInterval(0, 0);
    }

    /**
     * The stack trace goes to standard error; the dialog shows the exception's toString as the
     * message and its getMessage as the title.
     */
    private void showThrowable(Throwable t) {
        t.printStackTrace();
        JOptionPane.showMessageDialog(gui, t.toString(), t.getMessage(), JOptionPane.ERROR_MESSAGE);
        gui.repaint();
    }

    /**
     * Builds the path from the tree root to the node, scrolls it into view, then makes it the only
     * selection.
     */
    public static void selectNode(DefaultMutableTreeNode node) {
        TreePath pat = new TreePath(node.getPath());
        StimTree.tree.scrollPathToVisible(pat);
        StimTree.tree.setSelectionPath(pat);

    }

    /**
     * Sorts files sorts files within the stimulus by type and ascending
     * TriggerTime, which is internal time in the stimulus (Do not change this
     * order)
     *
     * @return how many stimuli are sorted
     */
    public int sortAll() {
        // Visits every node breadth first and sorts each stimulus that has children; the return
        // value counts the stimuli that were reordered, which is only those with an audio file.
        int result = 0;
        DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        // iterate over all nodes
        Enumeration e = root.breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            // Level 0 is the root and 1 a reaction, so level 2 nodes are stimuli.
            if (node.getLevel() == 2 && node.getChildCount() > 0) {
                if (sortStimulus(node, model)) {
                    result++;
                    // A reordered stimulus is expanded so that its new file order can be seen.
                    int row = StimTree.tree.getRowForPath(new TreePath(node.getPath()));
                    StimTree.tree.expandRow(row);
                }
            }
        }
        return result;
    }

    /**
     * Sorts files within a stimulus by type and ascending TriggerTime
     *
     * @param node
     * @param model
     * @return true if Stimulus is sorted
     */
    public boolean sortStimulus(TreeNode node, DefaultTreeModel model) {
        // Gets the sorted order from sortFiles with audio (type 2) as the priority type, then
        // gathers the child nodes in that order.
        int[][] asc = sortFiles(node, 2); // triggerPriority
        ArrayList files = new ArrayList(0);        //the order that should be set for the child node
        boolean audio = false; // whether this stimulus contains an audio file
        int N = asc.length;
        for (int i = 0; i < N; i++) {
            int key = asc[i][0];
            DefaultMutableTreeNode file = (DefaultMutableTreeNode) node.getChildAt(key);
            files.add(file);
            FileData data = (FileData) file.getUserObject();
            if (data.getType() == 2) {
                audio = true;
            }
        }
        // The children are rebuilt only when the stimulus contains an audio file; otherwise the
        // tree is left as it is and false is returned.
        if (audio) { //sort file nodes
            // All children are detached first, then reinserted at indexes 0 to N-1 in sorted
            // order, so every index is valid while inserting.
            removeAllChildren(model, (DefaultMutableTreeNode) node);
            int LEN = files.size();
            for (int i = 0; i < LEN; i++) {
                DefaultMutableTreeNode file = (DefaultMutableTreeNode) files.get(i);
                model.insertNodeInto(file, (MutableTreeNode) node, i);
            }
        }
        return audio;
    }

    /**
     * Sorts files within the stimulus by type and ascending TriggerTime (Do not
     * change this order)
     *
     * @param stimulus
     * @param triggerPriority which image or audio file has priority when
     * triggerTime of two files are same
     * @return
     */
    public static int[][] sortFiles(TreeNode stimulus, int triggerPriority) {
        // Returns rows of {child index, rounded key}. Audio files (type 2) use their own time as
        // the key; other files are laid out one after another, each starting when the previous one
        // ends. Files of the priority type gain 0.01 so that they come after a file with the same
        // key. Arrays.sort on object arrays is stable, so equal keys keep the child order.
        int N = stimulus.getChildCount();
        double[][] res = new double[N][2];
        int v_time = 0; //the time for non-audio files, which variables are added when video files added
        for (int i = 0; i < N; i++) {
            DefaultMutableTreeNode file = (DefaultMutableTreeNode) stimulus.getChildAt(i);
            FileData nodeData = (FileData) file.getUserObject();
            // Children that are not files keep the default row {0, 0}.
            if ((nodeData != null) && nodeData.isFile) {
                res[i][0] = i; // key
                int fileType = nodeData.getType();
                // Example with triggerPriority 2: image 500, audio 200, image 300 give keys 0,
                // 200.01 and 500, because the second image starts after the first one's 500.
                if (fileType == 2) {
                    res[i][1] = nodeData.getTime();
                } else {
                    res[i][1] = v_time;
                    v_time += nodeData.getTime();
                }
                if (fileType == triggerPriority) {
                    res[i][1] += 0.01; // files of the priority type get a slightly larger key,
                    // so they sort after other files with the same time
                }
            }
        }
        // Sort by trigger time
        Arrays.sort(res, (a, b) -> Double.compare(a[1], b[1]));
        int[][] result = new int[N][2];
        for (int i = 0; i < N; i++) {
            result[i][0] = (int) res[i][0]; // key
            // Rounding removes the priority bonus: 200.01 is stored as 200.
            result[i][1] = (int) Math.round(res[i][1]); //value
        }
        return result;
    }

    /**
     * Removes all children of the specified node and fires a
     * nodesWereRemoved event.
     *
     * @param model
     * @param node     the node whose children are removed
     */
    public static void removeAllChildren(DefaultTreeModel model, DefaultMutableTreeNode node) {
        // Both arguments are required, and a null one is reported at once.
        if (model == null) {
            throw new NullPointerException("model == null");
        }
        if (node == null) {
            throw new NullPointerException("node == null");
        }
        // The lock is held on the model object while the children are counted, removed and the
        // event is sent.
        synchronized (model) {
            // Children and their indexes 0 to count-1 are recorded before removal, because
            // node.removeAllChildren empties the list the event needs. With no children the event
            // carries empty arrays.
            int count = node.getChildCount();
            List<TreeNode> children = new ArrayList<>(count);
            int[] indices = new int[count];
            for (int i = 0; i < count; i++) {
                children.add(node.getChildAt(i));
                indices[i] = i;
            }
            node.removeAllChildren();
            // One removal event updates the view for all children at once, where
            // removeNodeFromParent would send one event per child.
            model.nodesWereRemoved(node, indices, children.toArray());
        }
    }

    /**
     * Row filter for the file table in the main window: shows only stimulus
     * files.
     */
    RowFilter<Object, Object> filter = new RowFilter<Object, Object>() {
        // Column 2 holds the file path, so the table shows only rows whose path Common.isStimulus
        // accepts.
        @Override
        public boolean include(RowFilter.Entry entry) {
            String path = (String) entry.getValue(2);
            return (Common.isStimulus(path));
        }
    };

    private void setTableData(File[] files) {
        // Called from a SwingWorker background thread, so all table work is posted to the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (fileTableModel == null) {
                    fileTableModel = new FileTableModel();
                    table.setModel(fileTableModel);
                }
                // The selection listener is detached while the sorter and data are replaced, so
                // that setFileDetails does not run on rows that are only half updated; it is
                // reattached before the first row is selected.
                table.getSelectionModel().removeListSelectionListener(listSelectionListener);
                // A new sorter with the stimulus filter is installed on each call, so getRowCount
                // below counts only stimulus rows.
                TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
                sorter.setRowFilter(filter);
                table.setRowSorter(sorter);
                fileTableModel.setFiles(files);
                table.getSelectionModel().addListSelectionListener(listSelectionListener);
                // Column 0 is sized to its header text, and columns 1 and 2 get 100 and 200
                // pixels, once for the table's lifetime.
                if (!cellSizesSet) {
                    setColumnWidth(0, -1);
                    setColumnWidth(1, 100);
                    setColumnWidth(2, 200);

                    cellSizesSet = true;
                }
                // Selecting row 0 fires the listener reattached above and shows that file's
                // details. StimTree.tree is enabled only when the folder has stimulus files, and
                // New checks this before it proceeds.
                if (table.getRowCount() > 0) { // at least one row is filtered (stimulus)
                    table.setRowSelectionInterval(0, 0);
                    StimTree.tree.setEnabled(true);
                } else { // no stimulus files
                    StimTree.tree.setEnabled(false);
                }
            }
        });
    }

    /**
     * A negative width means the column is sized to its header text.
     */
    private void setColumnWidth(int column, int width) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        if (width < 0) {
            // use the preferred width of the header..
            JLabel label = new JLabel((String) tableColumn.getHeaderValue());
            Dimension preferred = label.getPreferredSize();
            // The header label's preferred width plus 14 pixels of padding.
            width = (int) preferred.getWidth() + 14;
        }
        tableColumn.setPreferredWidth(width);
    }

    /**
     * The tree is locked and an indeterminate progress bar is shown while the folder is read off
     * the event thread. done restores both, whether or not the folder was a directory.
     */
    private void showChildren(final DefaultMutableTreeNode node) {
        tree.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);

        SwingWorker<Void, File> worker = new SwingWorker<Void, File>() {
            @Override
            public Void doInBackground() {
                // A non-directory node does nothing and leaves the table as it is.
                File file = (File) node.getUserObject();
                if (file.isDirectory()) {
                    File[] files = fileSystemView.getFiles(file, true);
                    // Subfolders are added only while the node has no children, so folders
                    // preloaded at startup or opened before are not added twice. A folder without
                    // subfolders stays a leaf and is scanned again on each selection.
                    if (node.isLeaf()) {
                        for (File child : files) {
                            if (child.isDirectory()) {
                                publish(child);
                            }
                        }
                    }
                    // The table is refilled with every entry of the folder, including non-stimulus
                    // files, which the table filter hides.
                    Stimuli.this.setTableData(files);
                }
                return null;
            }

            @Override
            protected void process(List<File> chunks) {
                for (File child : chunks) {
                    node.add(new DefaultMutableTreeNode(child));
                }
            }

            @Override
            protected void done() {
                progressBar.setIndeterminate(false);
                progressBar.setVisible(false);
                tree.setEnabled(true);
            }
        };
        worker.execute();
    }

    /**
     * Only stimulus files update currentFile and the labels; any other file hides the details
     * panel and leaves currentFile on the previous stimulus.
     */
    private void setFileDetails(File file) {
        String filePath = file.getPath();
        if (Common.isStimulus(filePath)) {
            currentFile = file;
            path.setText(filePath);
            fileName.setText(fileSystemView.getSystemDisplayName(file));
            Icon icon = fileSystemView.getSystemIcon(file);
            fileName.setIcon(icon);
            date.setText(new Date(file.lastModified()).toString());
            size.setText(file.length() + " bytes");
            fileView.setVisible(true);

        } else {
            fileView.setVisible(false); // hide if no stimulus selected
        }
        gui.repaint();
    }

    /**
     * All setup runs on the event thread. Options are initialised before the GUI is built, and the
     * mapper is created before the window is shown, because Open and Save need it.
     */
    public static void main(String[] args) {
        // Use the event dispatch thread for Swing components
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // If the system look and feel cannot be set, Swing's default is used.
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception ignore) {
                }

                // The title ends in None until a model is opened or saved, when it gets the model
                // file name.
                frame = new JFrame(APP_TITLE + "None");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                Options.initOptions();
                Stimuli stimuli = new Stimuli();

                frame.setContentPane(stimuli.getGui());
                Common.initMap();

                mapper = new ObjectMapper();
                mapper.registerModule(new MyModule());

                frame.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // JFrame runs the window listeners before it applies the default close
                        // operation, so the close operation that exitApp sets here decides whether
                        // this close exits.
                        exitApp(e);
                    }
                }
                );
                // Missing or unreadable icon resources leave the default frame icon.
                try {
                    URL urlBig = ClassLoader.getSystemResource("icon-32.png");
                    URL urlSmall = ClassLoader.getSystemResource("icon-16.png");
                    ArrayList<Image> images = new ArrayList<>();
                    images.add(ImageIO.read(urlBig));
                    images.add(ImageIO.read(urlSmall));
                    frame.setIconImages(images);
                } catch (Exception ignore) {
                }
                frame.setSize(Stimuli.startSize);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                // Called after the frame is visible; it loads the first root folder into the
                // table.
                stimuli.showRootFile();
            }
        }
        );
    }

    /**
     * Close application. If stimuli list is changed, and not saved, ask the
     * user, save or not ?
     *
     * @param e
     */
    public static void exitApp(WindowEvent e) {
        // With no valid nodes in the list, Common.setValidNodes returns zero and the model counts
        // as saved, so an empty list never triggers the prompt.
        boolean isModelSaved = modelSaved || (Common.setValidNodes(StimTree.tree) == 0);
        // Both saved: EXIT_ON_CLOSE lets the close go ahead. Otherwise the user is asked, and only
        // option 1, Exit without save, exits; Cancel and closing the dialog (-1) choose
        // DO_NOTHING_ON_CLOSE.
        if (resSaved && isModelSaved) {
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else {
            String txt = isModelSaved ? "" : "You have not saved the research content (model)." + System.lineSeparator();
            if (!resSaved) {
                txt += "You have not saved research results." + System.lineSeparator();
            }
            txt += "Exit the program without saving?";
            JPanel content = new JPanel();
            content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
            JPanel row1 = new JPanel();
            JTextArea msg = new JTextArea(txt, 3, 0);
            msg.setEditable(false);
            msg.setFont(new Font(null, Font.BOLD, 12));
            row1.setSize(msg.getSize());
            row1.add(msg);
            content.add(row1);
            String[] options = new String[]{"Cancel and return", "Exit without save"};
            String title = "PRG. Exit the application";
            int result = JOptionPane.showOptionDialog(null, //    the parent that the dialog blocks
                    content, //    the dialog message array
                    title, //    the title of the dialog window
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null, options, options[0]);
            switch (result) {
                case 1:
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    break;
                default:
                    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                    break;
            }
        }
    }

    /**
     * Enables the main frame when one of the called frames is closing.
     */
    public static void enableFrame() {
        frame.setEnabled(true);
    }

    /**
     * New is refused until the file tree has shown a folder with stimulus files, because
     * setTableData enables StimTree.tree only then.
     */
    private void bNewActionPerformed(java.awt.event.ActionEvent evt) {
        if (!StimTree.tree.isEnabled()) {
            JOptionPane.showMessageDialog(null,
                    "Using File tree located in left column, select a directory that contains at least one image or audio file supported by PRG." + System.lineSeparator()
                    + "Then repeat this action.",
                    "PRG", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        boolean isModelSaved = modelSaved || (Common.setValidNodes(StimTree.tree) == 0);
        // Unlike exitApp, unsaved results prompt here only when there are result records in
        // Common.details.
        if ((!isModelSaved) || (!resSaved && Common.details.size() > 0)) {
            String txt = isModelSaved ? "" : "You have not saved the research content (model)." + System.lineSeparator();
            if (!resSaved && Common.details.size() > 0) {
                txt += "You have not saved research results." + System.lineSeparator();
            }
            txt += "If you start a new research, you will lose this data." + System.lineSeparator()
                    + "If you want to save this data, click the No button (or the ESC key)." + System.lineSeparator()
                    + "If you want to start a new research, without saving this data, click on the Yes button (or the ENTER button)." + System.lineSeparator()
                    + System.lineSeparator() + System.lineSeparator()
                    + "Start a new research without saving this data?" + System.lineSeparator()
                    + System.lineSeparator() + System.lineSeparator();
            int res = JOptionPane.showConfirmDialog(null, txt, "Warning: Data not saved", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (res != JOptionPane.YES_OPTION) { // can be 0=YES_OPTION, 1=NO_OPTION, -1=CLOSED_OPTION (Esc)
                return; // No or Esc
            }
        }

        // Clears the Stimulus list and all three result collections, so cumulative data is also
        // lost.
        StimTree.resetTree();
        Common.details.clear();
        Common.extra.clear();
        Common.cumulativeData.clear();
        java.util.Date time = new java.util.Date(System.currentTimeMillis());
        lastOper.setText("New research created:" + new java.text.SimpleDateFormat("HH:mm:ss").format(time));
        lastOper.setForeground(Common.CLR_OK);
    }

    /**
     * A warning is shown when the model is unsaved or results exist. Existing results are kept,
     * not cleared, and new runs add to them.
     */
    private void bOpenActionPerformed(java.awt.event.ActionEvent evt) {
        boolean isModelSaved = modelSaved || (Common.setValidNodes(StimTree.tree) == 0);
        int rec = Common.details.size();
        if ((!isModelSaved) || (rec > 0)) {
            String txt
                    = "This message will not appear if you delete the existing data in the Results table and save research model."
                    + System.lineSeparator();
            if (!isModelSaved) {
                txt += "You have not saved the research content (model)." + System.lineSeparator();
            }
            if (rec > 0) {
                txt += "The result table is not empty. Contains: " + rec + ". records."
                        + System.lineSeparator()
                        + "Research results will not be deleted, but new results will be added to the existing ones."
                        + System.lineSeparator()
                        + "Do not join the results from different research models in the same PRG csv file."
                        + System.lineSeparator();
            }
            txt += "If you want to save this data, click the No button (or the ESC key)." + System.lineSeparator()
                    + "If you want to continue, without saving this data, click on the Yes button (or the ENTER button).";
            int res = JOptionPane.showConfirmDialog(null, txt, "Warning: Data not saved", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (res != JOptionPane.YES_OPTION) { // can be 0=YES_OPTION, 1=NO_OPTION, -1=CLOSED_OPTION (Esc)
                return; // No or Esc
            }
        }

        String txt = "This file is not valid." + System.lineSeparator()
                + "Make sure you are trying to load the correct Research model json file." + System.lineSeparator()
                + "Invalid file:" + System.lineSeparator();
        // Starts in the last model file's folder, or in the chooser's default folder while
        // fileModel is null; only .json files are offered.
        JFileChooser fc = new JFileChooser(fileModel);
        fc.setMultiSelectionEnabled(false);
        fc.setDialogTitle("Open the file with the saved research model");
        javax.swing.filechooser.FileNameExtensionFilter ofilter
                = new javax.swing.filechooser.FileNameExtensionFilter("JSON Files (*.json)", "json");
        fc.setFileFilter(ofilter);
        fc.setAcceptAllFileFilterUsed(false); // Remove "ALL FILE" option
        int option = fc.showOpenDialog(null);
        if (option == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            boolean headerOK = false;
            boolean optionsOK = false;
            boolean error = false;
            try {
                // Jackson reads JSON objects into LinkedHashMap, so entries are handled in file
                // order. The "tree" entry replaces the current list as soon as it is read, before
                // the header and options results are checked.
                Map<String, LinkedHashMap<String, Object>> map = mapper.readValue(file, Map.class);
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    switch (entry.getKey().toString()) {
                        case "header":
                            double version = getVersionFromHeader(entry);
                            // A zero version means the header is not valid; see
                            // getVersionFromHeader.
                            headerOK = (version != 0);
                            break;
                        case "options":
                            optionsOK = Options.importOptions(entry);
                            break;
                        case "tree":
                            // The tree was saved as a JSON string inside the file, so its value is
                            // parsed a second time by readTree.
                            readTree(entry.getValue().toString());
                            break;
                        default:
                    }
                }
            } catch (IOException ex) {
                error = true;
            }
            // JsonProcessingException extends IOException, so parse errors from the outer read and
            // from readTree both set error. Success needs a valid header and options, and only
            // then are fileModel and the title updated.
            if (headerOK && optionsOK && !error) {
                fileModel = file;
                Stimuli.frame.setTitle(APP_TITLE + fileModel.getName());
                modelSaved = true;
                lastOper.setText("Open file:" + fileModel.getName());
                lastOper.setForeground(Common.CLR_OK);
            } else {
                JOptionPane.showMessageDialog(null, txt + fc.getSelectedFile().getPath(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Get data from JSON header. Is it type = "model" and name = "PRG"
     *
     * @param input Input for version
     * @return 0 if not valid, real number if valid version
     */
    private double getVersionFromHeader(Map.Entry input) {
        // Counts the three required checks: name "prg", type "model" and a version present, with
        // name and type compared in lower case without surrounding spaces. Example: {"name":" PRG
        // ","type":"Model","version":1.0} gives count 3 and returns 1.0.
        Map<String, Object> map = (Map<String, Object>) input.getValue();
        double result = 0;
        int cnt = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            switch (entry.getKey()) {
                case "name":
                    String app = value.toString().toLowerCase().strip();
                    if (app.equals("prg")) {
                        cnt++;
                    }
                    break;
                case "type":
                    String myType = value.toString().toLowerCase().strip();
                    if (myType.equals("model")) {
                        cnt++;
                    }
                    break;
                case "version":
                    // The value is cast straight to double, which expects Jackson to have read the
                    // version as a floating-point number such as 1.0.
                    result = (double) value;
                    cnt++;
                    break;
            }
        }
        // A missing key or a wrong name or type leaves the count below 3 and returns 0, even if a
        // version was read.
        if (cnt == 3) {
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Deserialises the nested tree JSON with the mapper set up in main and, when it gets a root,
     * hands it to StimTree.treeFromRoot.
     */
    private void readTree(String json) throws IOException {
        // A parse error goes to Open, which reports the file as not a model.
        DefaultMutableTreeNode root = mapper.readValue(json, DefaultMutableTreeNode.class);
        if (root != null) {
            StimTree.treeFromRoot(root);
        }
    }

    private void bSaveActionPerformed(java.awt.event.ActionEvent evt) {
        // Invalid files and empty stimuli are removed first, so the list that is checked and saved
        // holds only readable image or audio files.
        clearAll();
        // Nothing is saved when the cleaned list has no valid nodes.
        if (Common.setValidNodes(StimTree.tree) == 0) {
            JOptionPane.showMessageDialog(null, "You do not have any valid stimuli in the Stimuli list." + System.lineSeparator()
                    + "The Stimulus list is empty.",
                    "An empty list of stimuli", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The first save goes through Save As; later saves overwrite fileModel without asking.
        if (fileModel == null) {
            bSaveAsActionPerformed(evt);
        } else {
            saveModel(fileModel, false);
        }
    }

    /**
     * Offers "Research model.json" on the first save and the current model file after that;
     * saveModel is told to ask before overwriting.
     */
    private void bSaveAsActionPerformed(java.awt.event.ActionEvent evt) {
        clearAll();
        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(false);
        fc.setDialogTitle("Save the research model to a file");
        javax.swing.filechooser.FileNameExtensionFilter filter
                = new javax.swing.filechooser.FileNameExtensionFilter("JSON Files (*.json)", "json");
        fc.setFileFilter(filter);
        fc.setAcceptAllFileFilterUsed(false); // Remove "ALL FILE" option
        if (fileModel == null) {
            fc.setSelectedFile(new File("Research model.json"));
        } else {
            fc.setSelectedFile(fileModel);
        }
        int option = fc.showSaveDialog(null);
        if (option == JFileChooser.APPROVE_OPTION) {
            saveModel(fc.getSelectedFile(), true);
        }
    }

    /**
     * Saves the header, options and tree in that order as one JSON object; on success the model
     * counts as saved and becomes the current model file.
     */
    private void saveModel(File file, boolean isWarning) {
        String filePath = file.toString();
        // Example: "study" becomes "study.json", while "A.JSON" is kept as it is.
        if (!filePath.toLowerCase().endsWith(".json")) { // nema u nazivu .json
            file = new File(filePath + ".json");
        }
        // Only Save As asks about overwriting; a plain Save writes over fileModel.
        if (file.exists() && isWarning) {
            int n = JOptionPane.showConfirmDialog(
                    null, "File exists. Do You Want to Overwrite File?",
                    "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (n != JOptionPane.YES_OPTION) {
                return;
            }
        }
        try {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("header", new Header());
            Object root = StimTree.tree.getModel().getRoot();
            // The tree is turned into a JSON string first and stored as a string value, which is
            // why readTree parses it a second time when the file is opened.
            String json = mapper.writeValueAsString(root);
            map.put("options", Options.exportOptions());
            map.put("tree", json);
            // Both write failures show the same message and return before any saved state changes.
            mapper.writeValue(file, map);
        } catch (JsonProcessingException ex) {
            JOptionPane.showMessageDialog(null, "An error occurred while writing data to a file:" + file.getPath(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "An error occurred while writing data to a file:" + file.getPath(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Reached only after a successful write.
        modelSaved = true;
        fileModel = file;
        Stimuli.frame.setTitle(APP_TITLE + fileModel.getName());
        java.util.Date time = new java.util.Date(System.currentTimeMillis());
        lastOper.setText("Model saved:" + new java.text.SimpleDateFormat("HH:mm:ss").format(time));
        lastOper.setForeground(Common.CLR_OK);
    }

    /**
     * The settings window opens and the main frame is disabled until it is closed; Keyboard,
     * Results and Cumulative follow the same pattern.
     */
    private void bOptionsActionPerformed(java.awt.event.ActionEvent evt) {
        Settings.main(null);
        frame.setEnabled(false);
    }

    private void bKeysActionPerformed(java.awt.event.ActionEvent evt) {
        Keys.main(null);
        frame.setEnabled(false);
    }

    /**
     * Asks for a sample size and shows the last calibration report if there is one. Button 0
     * starts calibration, 2 opens help, and Cancel or closing the dialog does nothing.
     */
    private void bCalibrateActionPerformed(java.awt.event.ActionEvent evt) {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
        JPanel row1 = new JPanel();
        JLabel lab = new JLabel("Sample size", JLabel.LEFT);
        row1.add(lab);
        String[] sample = new String[]{"100", "200", "300", "500", "1000"};
        JComboBox<String> combo = new JComboBox<>(sample);
        combo.setSelectedIndex(0);
        combo.setEditable(false);
        row1.add(combo);
        content.add(row1);

        if (Common.calib != null && Common.calib.length > 0) {
            JPanel row3 = new JPanel();
            row3.setBorder(BorderFactory.createTitledBorder("Results of the last calibration"));
            JTextArea txt = new JTextArea(Utils.getCalibrationReport(), 4, 0);
            txt.setEditable(false);
            row3.setSize(txt.getSize());
            row3.add(txt);
            content.add(row3);
        }
        String[] options = new String[]{"Calibration", "Cancel", "Help"};
        String title = "Keyboard and OS delay calibration.";
        int result = JOptionPane.showOptionDialog(gui, //    the parent that the dialog blocks
                content, //    the dialog message array
                title, //    the title of the dialog window
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null, options, options[0]);
        switch (result) {
            case 0:
                // The combo box is not editable, so the item is always one of the listed numbers
                // and parseInt cannot fail.
                Calib.sampleSize = Integer.parseInt(combo.getItemAt(combo.getSelectedIndex()));
                doCalibration();
                break;
            case 2:
                Utils.showHelp("calibrate.html");
                break;
            default:
        }
    }

    private void doCalibration() {
        Calib.main(null);
    }

    /**
     * Run removes invalid entries, checks and sorts the list, and builds Common.stimList. A
     * session starts only when that list is non-empty and calibration has been done.
     */
    private void bStartActionPerformed(java.awt.event.ActionEvent evt) {
        clearAll();
        int cnt = Common.setValidNodes(StimTree.tree);
        boolean valid = false;
        // Sorting and building the list happen only when setValidNodes finds something valid.
        if (cnt > 0) {
            sortAll();
            Common.setStimList();
            valid = Common.stimList != null && Common.stimList.size() > 0;
        }
        if (valid) {
            // An iLag of -1 or a null calib counts as not calibrated; the user is sent to the
            // calibration dialog and must press Run again afterwards.
            if (Common.iLag != -1 && Common.calib != null) {
                // The instructions window disables the main frame; a direct test start leaves it
                // enabled.
                if (Options.useIns) {
                    Instructions.main(null);
                    frame.setEnabled(false);
                } else {
                    STest.main(null);
                }
            } else {
                JOptionPane.showMessageDialog(gui, "Calibration not done."
                        + System.lineSeparator() + "After successfully completed Calibration, click the Run button again to start the research.",
                        "Calibration not done", JOptionPane.INFORMATION_MESSAGE);
                bCalibrateActionPerformed(null);
            }
        } else {
            JOptionPane.showMessageDialog(null, // Stimulus list is empty  
                    "Unable to start research." + System.lineSeparator()
                    + "The number of valid stimuli is zero.",
                    "List of stimuli is empty", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void bResultsActionPerformed(java.awt.event.ActionEvent evt) {
        Results.main(null);
        frame.setEnabled(false);
    }

    private void bCumulativeActionPerformed(java.awt.event.ActionEvent evt) {
        Cumulative.main(null);
        frame.setEnabled(false);
    }

    private void bHelpActionPerformed(java.awt.event.ActionEvent evt) {
        Utils.showHelp("main.html");
    }

    /**
     * Clear invalid files and stimuli from Tree. Valid are files of type 1 or
     * 2 (image or audio).
     */
    private void clearAll() {
        // Removes every file that is not readable or is not of type 1 or 2, and every stimulus
        // left without files; reaction nodes are never removed.
        DefaultTreeModel model = (DefaultTreeModel) StimTree.tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        int rCnt = root.getChildCount(); // Reaction
        for (int i = 0; i < rCnt; i++) {
            DefaultMutableTreeNode reaction = (DefaultMutableTreeNode) root.getChildAt(i);
            int sCnt = reaction.getChildCount(); //Stimulus
            // Stimuli and files are walked from the last index down, so a removal shifts only
            // nodes that have already been visited. Example: removing index 2 of 0 to 3 leaves 0
            // and 1 still to be checked at the same indexes.
            for (int j = sCnt - 1; j >= 0; j--) {
                DefaultMutableTreeNode stimulus = (DefaultMutableTreeNode) reaction.getChildAt(j);
                int validCnt = 0;
                int fCnt = stimulus.getChildCount(); //files
                if (fCnt == 0) { // no files
                    model.removeNodeFromParent(stimulus);
                } else { // some files
                    for (int k = fCnt - 1; k >= 0; k--) {
                        DefaultMutableTreeNode file = (DefaultMutableTreeNode) stimulus.getChildAt(k);
                        FileData data = (FileData) file.getUserObject();
                        // A file counts only if its path is readable now and its type is 1 or 2.
                        boolean isValid = Files.isReadable(Paths.get(data.getPath())) && (data.getType() == 1 || data.getType() == 2);
                        if (isValid) {
                            validCnt++;
                        } else { //Delete Invalid file
                            model.removeNodeFromParent(file);
                        }
                    }
                    // A stimulus is removed when none of its files were valid.
                    if ((validCnt == 0) || (stimulus.getChildCount() == 0)) {
                        model.removeNodeFromParent(stimulus);
                    }
                }
            }
        }
    }

}
