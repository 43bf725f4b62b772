package prg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Class for displaying and changing the correct keys on the keyboard
 * for each of the reactions.
 */
public class Keys extends JPanel {

/**
 * Static, so the close handlers can reach the single open window. Opening a second Keys window
 * replaces this reference.
 */
private static JFrame frame;
private static boolean mustSave;

public Keys() {
    super(new BorderLayout(3, 3));
    
    JTable table = new JTable(new MyTableModel());
    // Each new panel starts in save mode. Only Cancel sets this to false before it triggers the
    // close.
    mustSave = true;

        // Reaction keys
        int colCount = table.getColumnCount();
        // Every column gets its own non-editable combobox filled from Common.map, so a cell can
        // only take one of the map's key names.
        for (int i=0; i<colCount; i++) {
                TableColumn col = table.getColumnModel().getColumn(i);
                // Create combobox
                JComboBox cb = new JComboBox();
                // Add all keys
                for (String key : Common.map.keySet()) cb.addItem(key);
                // Set the combobox to cell
                col.setCellEditor(new DefaultCellEditor(cb));
        }
        // Set preferred column width
        Keys.setTableDesign(table);
        
        // Table in scroll panes
        JScrollPane tscroll = new JScrollPane(table);
     
        add(tscroll, BorderLayout.CENTER);
        
        // Create the first scroll panel
        JPanel bPanel = new JPanel();
        bPanel.setLayout(new BoxLayout(bPanel, BoxLayout.PAGE_AXIS));
        bPanel.setBorder(BorderFactory.createEtchedBorder());
        
        // Text helper: "Click on the text box below and press the desired key on the keyboard.
        // If the background color of the text box below changes to green while holding down
        // the keyboard key, probably you can use this key in research. When you release the key,
        // the detected keyboard key name will be printed."
        JTextArea txt = new JTextArea();
        txt.setText("Click on the text box below and press the desired key on the keyboard. "
                 +  "If the background color of the text box below changes to green "
                 +  "while holding down the keyboard key, probably you can use this key "
                 +  "in research. When you release the key, the detected keyboard key name "
                 +  "will be printed.");              
        txt.setBackground(new Color(240,240,240));
        txt.setLineWrap(true);
        txt.setWrapStyleWord(true);
     
        // Only selectable
        txt.setEditable(false);
        // Default font
        txt.setFont(new java.awt.Font(null, Font.PLAIN, 12));
        // Add a created text
        bPanel.add(txt);
        // Input text field
        final JTextField test = new JTextField("");
        test.addKeyListener(new java.awt.event.KeyAdapter() {
             @Override
             public void keyPressed(KeyEvent e) {
                 // The field is cleared on press so the name from the previous release does not
                 // stay next to the green highlight.
                 test.setText("");
                 test.setBackground(Color.GREEN);
             }
             @Override
             public void keyReleased(KeyEvent e) {
                 // The released key code is looked up in reverse in Common.map. Codes that are not
                 // in the map leave the field empty.
                 String key = Keys.getKeyByValue(Common.map, e.getKeyCode());
                 if(key != null) test.setText("Last detected keyboard key= " + key);
                 else test.setText("");
                 test.setBackground(Color.WHITE);    
           }
         });
        test.requestFocus();
        test.setFont(new java.awt.Font(null, Font.BOLD, 36));
        bPanel.add(test);
        
        // Three buttons
        JPanel cmdPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 50, 10));
        JButton bOK = new JButton("Save and close"); bOK.setToolTipText("Save and close");
        // Save changes and close this panel
        bOK.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent evt){
                // let the Window handle the closing ops
                Keys.frame.dispatchEvent(new WindowEvent(Keys.frame, WindowEvent.WINDOW_CLOSING));
            }});
        cmdPanel.add(bOK);   
        // Help button
        JButton bHelp = new JButton("Help"); bHelp.setToolTipText("Show Help");
        bHelp.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent evt){
                Utils.showHelp("keyboard.html");
            }});
        cmdPanel.add(bHelp);  
        JButton bCancel = new JButton("Cancel"); bCancel.setToolTipText("Cancel changes and close");
        // Cancel changes and close this panel
        bCancel.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent evt){
                // Do not save
                mustSave = false;
                // let the Window handle the closing ops
                Keys.frame.dispatchEvent(new WindowEvent(Keys.frame, WindowEvent.WINDOW_CLOSING));
            }});
        cmdPanel.add(bCancel); 
        bPanel.add(cmdPanel);
        
        // Scroll panel
        JScrollPane scroll = new JScrollPane(bPanel);
        add(scroll, BorderLayout.PAGE_END);
}
    
/**
 * The per-column combobox editors set in the constructor take precedence over this null default
 * editor, so the comboboxes stay the only way to edit.
 */
private static void setTableDesign(JTable table){
    // Edit cells only by choosing keys from the combobox
    table.setDefaultEditor(Object.class, null);
    
    // Set column width so that it fits one value for each row
    table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
    table.getTableHeader().setReorderingAllowed(false);
   
    // Width starts from "Reaction10", the widest header, and grows to the widest key name in
    // Common.map. Every column gets that one width.
    Dimension rect = Utils.getTextDim(table, "Reaction10");
    Dimension dim = rect;
    for (String key : Common.map.keySet()) { 
        rect = Utils.getTextDim(table, key);
        if(rect.width > dim.width) dim.width = rect.width;
        if(rect.height > dim.height) dim.height = rect.height;
    }
    int width = dim.width;
    table.setRowHeight(rect.height);
    
    int colCnt = table.getColumnCount();
    for(int j=0; j < colCnt; j++) {
        TableColumn col = table.getColumnModel().getColumn(j);
        col.setPreferredWidth(width);
    }
}

/**
 * data and copy are static, so formWindowClosing can read them without a model instance. A new
 * model replaces both.
 */
class MyTableModel extends AbstractTableModel{
    
    private String[] columnNames = {"Reaction1", "Reaction2", "Reaction3", "Reaction4", "Reaction5",
     "Reaction6", "Reaction7", "Reaction8", "Reaction9", "Reaction10"};
    final int colCnt = columnNames.length;
    
    public static Object[][] data;
    public static Object [][] copy;
    
    public MyTableModel(){
        data = Common.getSelected();
        copy = Common.getSelected();
    }
    
    @Override
    public int getColumnCount() { return columnNames.length; }

    @Override
    public int getRowCount() { return data.length; }
    
    @Override
    public String getColumnName(int col) { return columnNames[col]; }

    @Override
    public Object getValueAt(int row, int col) { return data[row][col]; }

    @Override
    public Class getColumnClass(int c) {
        // Needs at least one row with a non-null value in column c. An empty table throws here.
        return getValueAt(0, c).getClass();
    }
    
    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }
    
    @Override
    public void setValueAt(Object value, int row, int col) {
        /*
         * If the same keyboard key were selected for two reactions,
         * only one of them would remain usable, so the user is warned
         * and the value is not accepted.
         */
        // Value that does not pass the uniqueness check
        boolean invalid = false;
        int j;
        // Keys are checked against Options.selKeys rather than data, across all ten columns. The
        // edited column is skipped, so choosing its current key again is accepted.
        for (j=0; j<colCnt; j++) {
            // Options.selKeys must hold at least colCnt non-null entries.
            if(Options.selKeys[j].equals(value) && (j != col)){
                invalid = true;
                break;
            }
        }
        if(invalid){
            // Reactions are numbered from 1. A conflict at index j = 2 reports "Reaction: 3".
            String msg = "This keyboard key is already selected for Reaction: "
                       + String.valueOf(j+1)
                       + System.lineSeparator()
                       + "Select another key on the keyboard.";
            JOptionPane.showMessageDialog(null, msg, "Warning", JOptionPane.WARNING_MESSAGE);
        }
        else{
            data[row][col] = value;
            // data and Options.selKeys are updated together so that later uniqueness checks see
            // the new key.
            Options.selKeys[col] = value;
            fireTableCellUpdated(row, col);
        }
    }
}

private static void createAndShowGUI() {
        //Create and set up the window.
        frame = new JFrame("Keys.Specify the correct keys on the keyboard for each of the 10 reactions");
        frame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                Keys.formWindowClosing(evt);
            }});
 
        //Create and set up the content pane.
        Keys newContentPane = new Keys();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);
        frame.setPreferredSize(new Dimension(800, 600));
        frame.pack();
        frame.setLocationRelativeTo(null); //center of the screen
            
            //Display the window.
        frame.setVisible(true);
    }
    
private static void formWindowClosing(java.awt.event.WindowEvent evt) {
    try{
        // Save writes the edited data and clears Stimuli.modelSaved. Cancel writes back copy, the
        // state loaded when the model was built.
        if(mustSave) {
           Common.setSelected(MyTableModel.data);
           Stimuli.modelSaved = false;
        } else{
           Common.setSelected(MyTableModel.copy);
        }
    } finally {
        // Runs even if setSelected throws, so the calling frame is always enabled again.
        Stimuli.enableFrame();
    }
}
    
public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
            createAndShowGUI();
        }
    });
}
    
/**
 * Linear scan that returns the first matching entry in the map's iteration order, or null if none
 * matches. Objects.equals makes a null value safe to compare.
 */
public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
    for (Map.Entry<T, E> entry : map.entrySet()) {
        if (Objects.equals(value, entry.getValue())) return entry.getKey();
    }
    return null;
}
    
}
