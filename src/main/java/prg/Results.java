/*
 * Shows the stimulus results held in the shared Common.details map as a Swing table, and rebuilds
 * that table from the current control settings. The constructor builds the controls and fills the
 * ID list. After that, opening the window and every control event go through doAction, which reads
 * the chosen ID, statistic, dependent variable and Reaction/Category filters, then calls one print
 * or group method that installs a new DefaultTableModel and TableRowSorter. Save writes
 * Common.details and Common.extra as semicolon-separated lines followed by a Properties block.
 * Open checks that block with isResultFile and appends the records through openResults under fresh
 * IDs, logging each step to importList. Export sends the displayed table to an HTML, XML or CSV
 * writer, Copy puts it on the clipboard, and Delete clears the shared maps.
 */
package prg;

import static java.lang.System.lineSeparator;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.RowFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The view state lives in the frame's own controls plus the field id, while the statics lastDir,
 * lastType and importList are shared by every Results frame in the program.
 */
public class Results extends javax.swing.JFrame {
/**
 * Displays Results.
 * Frame with a list of Results. Possible to display different types of statistics. It is possible to save the table on a CSV file.
 */
    private  static File lastDir;
    /**
     * Index of the last export type chosen in saveAndExport: 0 is HTML, 1 is XML, 2 is CSV. It
     * decides which file filter is added first the next time the Export dialog opens.
     */
    private static int lastType =0;//HTML, XML, CSV
    /**
     * Key into Common.details for the result set on display. doAction sets it from the ids combo
     * box, every print and group method reads it, and it stays 0 until results exist.
     */
    int id = 0;
    /**
     * Shared log: openResults and the Delete button append lines to it, and the Report button
     * opens ImportReport. Nothing in this class removes entries, so it grows for the whole run.
     */
    public static ArrayList<String> importList = new ArrayList<>(0);
    /**
     * Creates a Results JFrame.
     */
    public Results() {
        // Must run first, because myInit fills the ids combo box and hides panelVariable, and both
        // are created here.
        initComponents();
        // Passing null centres the frame on the screen.
        setLocationRelativeTo(null);
        // Replaces the placeholder ID list with the real keys and hides the dependent-variable
        // row.
        myInit();
    }
    /**
    * This method is called from within the constructor to initialize the form.
    */
   @SuppressWarnings("unchecked")
   private void initComponents() {

      jScrollPane3 = new javax.swing.JScrollPane();
      tPanel = new javax.swing.JPanel();
      panelID = new javax.swing.JPanel();
      jLabel1 = new javax.swing.JLabel();
      ids = new javax.swing.JComboBox<>();
      panelAction = new javax.swing.JPanel();
      jLabel4 = new javax.swing.JLabel();
      action = new javax.swing.JComboBox<>();
      panelVariable = new javax.swing.JPanel();
      labVariable = new javax.swing.JLabel();
      variable = new javax.swing.JComboBox<>();
      panelReaction = new javax.swing.JPanel();
      jLabel2 = new javax.swing.JLabel();
      reaction = new javax.swing.JComboBox<>();
      filterReaction = new javax.swing.JCheckBox();
      panelCategory = new javax.swing.JPanel();
      jLabel3 = new javax.swing.JLabel();
      category = new javax.swing.JSpinner();
      filterCategory = new javax.swing.JCheckBox();
      panelFile = new javax.swing.JPanel();
      btnOpen = new javax.swing.JButton();
      btnSave = new javax.swing.JButton();
      btnExport = new javax.swing.JButton();
      btnCopy = new javax.swing.JButton();
      btnReport = new javax.swing.JButton();
      btnDelete = new javax.swing.JButton();
      btnhelp = new javax.swing.JButton();
      panelRefresh = new javax.swing.JPanel();
      btnRefresh = new javax.swing.JButton();
      rowCnt = new javax.swing.JLabel();
      scrollTable = new javax.swing.JScrollPane();
      bPanel = new javax.swing.JPanel();
      jScrollPane1 = new javax.swing.JScrollPane();
      table = new javax.swing.JTable();

      // Closing disposes only this frame, not the application; the windowClosing handler below
      // also runs on close.
      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setTitle("Detailed results for each stimulus");
      addWindowListener(new java.awt.event.WindowAdapter() {
         public void windowClosing(java.awt.event.WindowEvent evt) {
            formWindowClosing(evt);
         }
         public void windowOpened(java.awt.event.WindowEvent evt) {
            formWindowOpened(evt);
         }
      });

      tPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
      tPanel.setToolTipText("");
      tPanel.setPreferredSize(new java.awt.Dimension(800, 300));
      tPanel.setLayout(new javax.swing.BoxLayout(tPanel, javax.swing.BoxLayout.Y_AXIS));

      panelID.setBorder(javax.swing.BorderFactory.createEtchedBorder());

      jLabel1.setText("Select ID:");
      panelID.add(jLabel1);

      // Placeholder IDs only; initIDs swaps in a model built from the keys of Common.details while
      // the frame is constructed.
      ids.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "1", "2", "3" }));
      ids.setEnabled(false);
      ids.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            idsActionPerformed(evt);
         }
      });
      panelID.add(ids);

      tPanel.add(panelID);

      panelAction.setBorder(javax.swing.BorderFactory.createEtchedBorder());

      jLabel4.setText("Choose a statistic:");
      panelAction.add(jLabel4);

      // doAction and actionActionPerformed both switch on the selected index, 0 to 9 in exactly
      // this order, so inserting or reordering entries means updating both switches and the index
      // tests next to them.
      action.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "All Items", "Valid Items", "Invalid Items", "Frequencies", "Percentiles - Valid times", "Descriptive statistics", "Descriptive statistics group by Reactions", "Descriptive statistics group by Categories", "Descriptive statistics group by Reactions, Categories", "Descriptive statistics group by Categories, Reactions" }));
      action.setEnabled(false);
      action.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            actionActionPerformed(evt);
         }
      });
      panelAction.add(action);

      tPanel.add(panelAction);

      panelVariable.setBorder(javax.swing.BorderFactory.createEtchedBorder());

      labVariable.setText("Dependent variable:");
      panelVariable.add(labVariable);

      // Index 0 means reaction time and index 1 means points; every method decides with
      // getSelectedIndex() == 0.
      variable.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Reaction time (ms)", "Points (0 or 1)" }));
      variable.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            variableActionPerformed(evt);
         }
      });
      panelVariable.add(variable);

      tPanel.add(panelVariable);

      panelReaction.setBorder(javax.swing.BorderFactory.createEtchedBorder());

      jLabel2.setText("Reaction:");
      panelReaction.add(jLabel2);

      // The reaction number used by the filters is the selected index + 1, so these ten entries
      // stand for reactions 1 to 10, the same range groupByReaction loops over.
      reaction.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Reaction 1", "Reaction 2", "Reaction 3", "Reaction 4", "Reaction 5", "Reaction 6", "Reaction 7", "Reaction 8", "Reaction 9", "Reaction 10" }));
      reaction.setEnabled(false);
      reaction.setPreferredSize(new java.awt.Dimension(205, 22));
      reaction.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            reactionActionPerformed(evt);
         }
      });
      panelReaction.add(reaction);

      filterReaction.setText("Turn on data filtering for Reaction");
      filterReaction.setEnabled(false);
      filterReaction.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            filterReactionActionPerformed(evt);
         }
      });
      panelReaction.add(filterReaction);

      tPanel.add(panelReaction);

      panelCategory.setBorder(javax.swing.BorderFactory.createEtchedBorder());

      jLabel3.setText("Category:");
      panelCategory.add(jLabel3);

      // Category values run from 1 to 32768 in steps of 1. The value is an Integer: printItems
      // compares it with equals and the other methods cast it to int.
      category.setModel(new javax.swing.SpinnerNumberModel(1, 1, 32768, 1));
      category.setEnabled(false);
      category.addChangeListener(new javax.swing.event.ChangeListener() {
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            categoryStateChanged(evt);
         }
      });
      panelCategory.add(category);

      filterCategory.setText("Turn on data filtering for Category");
      filterCategory.setEnabled(false);
      filterCategory.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            filterCategoryActionPerformed(evt);
         }
      });
      panelCategory.add(filterCategory);

      tPanel.add(panelCategory);

      panelFile.setBorder(javax.swing.BorderFactory.createEtchedBorder());

      btnOpen.setText("Open");
      btnOpen.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnOpenActionPerformed(evt);
         }
      });
      panelFile.add(btnOpen);

      btnSave.setText("Save");
      btnSave.setEnabled(false);
      btnSave.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnSaveActionPerformed(evt);
         }
      });
      panelFile.add(btnSave);

      btnExport.setText("Export");
      btnExport.setEnabled(false);
      btnExport.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnExportActionPerformed(evt);
         }
      });
      panelFile.add(btnExport);

      btnCopy.setText("Copy");
      btnCopy.setEnabled(false);
      btnCopy.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnCopyActionPerformed(evt);
         }
      });
      panelFile.add(btnCopy);

      btnReport.setText("Report");
      btnReport.setToolTipText("Displays a report on successfully imported data from the file");
      btnReport.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnReportActionPerformed(evt);
         }
      });
      panelFile.add(btnReport);

      btnDelete.setText("Delete");
      btnDelete.setToolTipText("Deletes all Results and all Cumulative results");
      btnDelete.setEnabled(false);
      btnDelete.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnDeleteActionPerformed(evt);
         }
      });
      panelFile.add(btnDelete);

      btnhelp.setText("Help");
      btnhelp.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnhelpActionPerformed(evt);
         }
      });
      panelFile.add(btnhelp);

      tPanel.add(panelFile);

      panelRefresh.setBorder(javax.swing.BorderFactory.createEtchedBorder());

      btnRefresh.setText("Refresh");
      btnRefresh.setEnabled(false);
      btnRefresh.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnRefreshActionPerformed(evt);
         }
      });
      panelRefresh.add(btnRefresh);

      rowCnt.setText("Number of displayed rows in the table:");
      panelRefresh.add(rowCnt);

      tPanel.add(panelRefresh);

      jScrollPane3.setViewportView(tPanel);

      getContentPane().add(jScrollPane3, java.awt.BorderLayout.PAGE_START);

      bPanel.setBackground(new java.awt.Color(204, 255, 204));
      bPanel.setLayout(new java.awt.BorderLayout());

      // A disabled table takes no selection or edits; setTableDesign also removes the Object
      // editor after each rebuild.
      table.setEnabled(false);
      table.getTableHeader().setReorderingAllowed(false);
      jScrollPane1.setViewportView(table);

      bPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

      scrollTable.setViewportView(bPanel);

      getContentPane().add(scrollTable, java.awt.BorderLayout.CENTER);

      pack();
   }// </editor-fold>//GEN-END:initComponents
//Initialize fields; called after the component is initialized
    private void myInit(){
        // Also called after Delete. Common.details is already empty then, so this empties the ids
        // combo box.
        initIDs();
        // The dependent-variable row starts hidden because the default statistic, All Items, shows
        // both the time and the points columns.
        panelVariable.setVisible(false);
    }
//Enable all fields when the form is displayed
    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        // The controls stay disabled when no results are loaded, so doAction never runs on an
        // empty map from here.
        if (Common.details != null && Common.details.size() > 0) {
            enableControls();  
            doAction();
        }
    }//GEN-LAST:event_formWindowOpened

    /**
     * Open and the window-open handler call this once results exist. panelVariable is not touched
     * because its visibility follows the chosen statistic in actionActionPerformed.
     */
    public void enableControls() {
        ids.setEnabled(true);
        action.setEnabled(true);
        variable.setVisible(true);
        reaction.setEnabled(true);
        filterReaction.setEnabled(true);
        category.setEnabled(true);
        filterCategory.setEnabled(true);
        panelRefresh.setEnabled(true);
        btnSave.setEnabled(true);
        btnExport.setEnabled(true);
        btnCopy.setEnabled(true);
        btnRefresh.setEnabled(true);
        scrollTable.setEnabled(true);
        btnDelete.setEnabled(true);
    }
    
    /**
     * Used after Delete so that no control can start a statistic on the cleared maps; Open
     * re-enables them after a successful load.
     */
    public void disableControls(){
        ids.setEnabled(false);
        action.setEnabled(false);
        variable.setVisible(false);
        reaction.setEnabled(false);
        filterReaction.setEnabled(false);
        category.setEnabled(false);
        filterCategory.setEnabled(false);
        panelRefresh.setEnabled(false);
        btnSave.setEnabled(false);
        btnExport.setEnabled(false);
        btnCopy.setEnabled(false);
        btnRefresh.setEnabled(false);
        scrollTable.setEnabled(false);
        btnDelete.setEnabled(false);
    }
    
    /**
     * Runs when the statistic changes. It first re-enables both filters and shows both panels so
     * that leaving a grouping restores them, then hides the ones the chosen grouping makes
     * redundant.
     */
    private void actionActionPerformed(java.awt.event.ActionEvent evt) {                                              
        int index = action.getSelectedIndex();
        //Enable filters, then hide those not used by the grouping
        filterReaction.setEnabled(true);
        filterCategory.setEnabled(true);
        panelReaction.setVisible(true);
        panelCategory.setVisible(true);
        switch(index){
                // Group by Reactions already yields one row per reaction, so the reaction filter
                // is hidden and disabled; the category filter can still narrow every row to one
                // category.
                case 6:
                 panelReaction.setVisible(false);
                 filterReaction.setEnabled(false);
                 break;    
                // Group by Categories gives one row per category, so only the reaction filter
                // stays available.
                case 7:
                 panelCategory.setVisible(false);
                 filterCategory.setEnabled(false); 
                 break;
                // Both cross groupings list every reaction/category pair, so neither filter
                // applies.
                case 8:
                case 9:
                 panelReaction.setVisible(false);
                 panelCategory.setVisible(false);
                 filterReaction.setEnabled(false);
                 filterCategory.setEnabled(false); 
                 break;
        }
        //Show dependent variable
        if(index==3 || index>=5){
            panelVariable.setVisible(true);                    
        }else{
            panelVariable.setVisible(false);
        }        
        // Rebuild the table for the new statistic with the filters just set.
        doAction();
    }                                             
//Adding numbers id stimuli to IDs combobox
    private void initIDs() {
       // Lists the IDs in the order Common.details iterates its keys and selects the last one.
       // With no results the combo box is emptied, and doAction then keeps the previous id.
       if (Common.details != null && Common.details.size()>0) {
            //Collect ids into arraylist
            ArrayList<Integer> al = new ArrayList<>();            
            for(Integer key : Common.details.keySet()){
                al.add(key);
            }  
            
            DefaultComboBoxModel dml = new DefaultComboBoxModel(); 
            for(int i=0;i<al.size();i++){
                dml.addElement(al.get(i).toString());
            }
            ids.setModel(dml);            
            // Selects the final item; with keys 1, 2 and 3 this selects "3".
            ids.setSelectedIndex(ids.getItemCount()-1);
        }
        else{
            ids.removeAllItems();
        }
    }
//Perform selected action
    @SuppressWarnings("static-access")
    private void doAction() {
       // The ID is parsed back from its String item. When there is no data or no item, id keeps
       // its last value.
       if(!Objects.isNull(Common.details) && !Common.details.isEmpty() && ids.getItemCount()>0){
            id = Integer.parseInt((String) ids.getSelectedItem());        
       }
        int index = action.getSelectedIndex();
        //Enable dependent variable menu for statistics other than items and percentiles
        if(index>2 && index!=4){
            panelVariable.setEnabled(true);
        }else{
            panelVariable.setEnabled(false);
        }
        boolean isRT = (variable.getSelectedIndex() == 0 ? true : false);//If dependent variable = Reaction Time
        int[] rt = null;
        // For every statistic past the item lists, when time is the variable, the set must contain
        // at least one valid time. A null from Common.getValidRT clears the table and returns
        // before the row-count label is updated.
        if(isRT && index>2){
            rt = Common.getValidRT(id);
            if(rt==null){
                String txt="There are no valid results."+lineSeparator()+"All loaded results have Error > 0.";
                javax.swing.JOptionPane.showMessageDialog(this, txt , "No valid data", javax.swing.JOptionPane.INFORMATION_MESSAGE);  
                table.setModel(new javax.swing.table.DefaultTableModel());
                return;
            }
        }
        // Each branch replaces the table model and row sorter with new ones; nothing from the
        // previous view is kept.
        switch(index){
                case 0: //All Items
                case 1://Valid Items
                case 2://Invalid items
                    printItems(index); 
                    break;
                case 3://Frequencies
                    printFrequencies();
                    break;
                case 4://Percentiles
                    printPercentiles();
                    break;
                case 5://Descriptive
                    printDescriptive();
                    break;
                case 6://Group by reactions
                    groupByReaction();
                    break;
                case 7://Group by categories
                    groupByCategory();
                    break;            
                case 8://Group by reactions, categories
                case 9://Group by categories, reactions
                    groupByReactionCategory(index);
                    break;
        }  
        // Reapplied after every rebuild because each branch installs a new model.
        setTableDesign();
        // With a row sorter installed, getRowCount counts only rows left after the filter, so
        // hidden null rows and filtered-out items are not counted.
        int cnt = table.getRowCount();
        if(cnt>0){
            rowCnt.setText("Number of displayed rows in the table: "+table.getRowCount());
        }else{
            rowCnt.setText("No data");
        }
        String txt = rowCnt.getText();
        boolean isFilter = filterOn();
        // The filter note is appended to whichever text was just set, giving for example "No data.
        // Filter is turned off."
        if(isFilter){
            rowCnt.setText(txt+". Filter is on.");
        }else{
            rowCnt.setText(txt+". Filter is turned off.");
        }        
    }
//Return true if data filter is on
    private boolean filterOn(){
        // A filter counts only when its panel is shown, its checkbox is enabled and it is ticked.
        // So a ticked reaction filter is ignored under Group by Reactions, where its panel is
        // hidden. The print and group methods repeat the same three-part test.
        return (panelReaction.isVisible() && filterReaction.isEnabled() && filterReaction.isSelected()) || (panelCategory.isVisible() && filterCategory.isEnabled() && filterCategory.isSelected());
    }
    
    private void filterReactionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterReactionActionPerformed
       // The selector can be used only while its filter is ticked; the table is rebuilt in both
       // cases.
       if(filterReaction.isSelected()){
            reaction.setEnabled(true);
        }else{
            reaction.setEnabled(false);
        }
        doAction();
    }//GEN-LAST:event_filterReactionActionPerformed

    private void filterCategoryActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterCategoryActionPerformed
       // Same pattern for the category spinner.
       if(filterCategory.isSelected()){
            category.setEnabled(true);
        }else{
            category.setEnabled(false);
        }
        doAction();        
    }//GEN-LAST:event_filterCategoryActionPerformed

    private void btnRefreshActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRefreshActionPerformed
        doAction();
    }//GEN-LAST:event_btnRefreshActionPerformed
    
    private void btnOpenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOpenActionPerformed
        // Starts in the folder of the last Open, Save or Export, which is kept in the static
        // lastDir.
        JFileChooser fc = new JFileChooser(lastDir);
        fc.setMultiSelectionEnabled(false);
        fc.setDialogTitle("Open the PRG Results");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Comma-separated values files (*.csv)", "csv");
        fc.setFileFilter(filter);
        fc.setAcceptAllFileFilterUsed(false);
        int option = fc.showOpenDialog(this);    
        if (option == JFileChooser.APPROVE_OPTION) {
            lastDir = fc.getCurrentDirectory();
            File file = fc.getSelectedFile();
            // Taken before loading. The import report is opened afterwards only when results were
            // already present, because the new records are then renumbered.
            boolean isJoin = !Common.details.isEmpty();

            //Is results file
            int[] dim = null;
            try{
                // isResultFile returns the rec and col values from the file's properties, or null
                // when the file is not a results file or does not have 8 columns.
                dim = isResultFile(file.getPath());  
                if(dim == null || dim.length != 2){
                    String txt = "The file is not valid." + System.lineSeparator();
                    txt += "This is not a PRG Results file." + System.lineSeparator();
                    txt += "Within this Dialog you can load only those results that have been previously saved using the Save button.";
                    txt+= System.lineSeparator()+"Make sure you are not trying to load previously saved results with the Export button.";
                    javax.swing.JOptionPane.showMessageDialog(this,txt ,"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }                
            } catch(IOException iox){                
            }        
            try{
                String path = file.getAbsolutePath();
                // openResults reads exactly dim[0] records of dim[1] columns each and returns how
                // many it stored.
                int cnt = openResults(path,dim[0],dim[1]);         
                if(cnt>0){
                    // Rebuilt so the new IDs appear in the list; initIDs then selects the last
                    // key.
                    initIDs();
                    enableControls();  
                    doAction();
                    if(isJoin){
                        ImportReport.main(null);//Displays a report on successfully imported data from the file
                    }
                }else{
                    javax.swing.JOptionPane.showMessageDialog(this, "An error occurred while reading the file."+lineSeparator()+"Results not loaded.","Error",javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            } catch(IOException | RuntimeException iox){
                // A malformed or unreadable file; the whole records read before the error stay
                // loaded and are shown.
                if(!Common.details.isEmpty()){
                    initIDs();
                    enableControls();
                    doAction();
                }
                javax.swing.JOptionPane.showMessageDialog(this, "An error occurred while reading the file."+lineSeparator()+iox.getMessage(),"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }   
    }//GEN-LAST:event_btnOpenActionPerformed

    @SuppressWarnings("static-access")
    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
        try{
            JFileChooser fc = new JFileChooser(lastDir);
            fc.setMultiSelectionEnabled(false);
            FileNameExtensionFilter filter = new FileNameExtensionFilter("PRG Results CSV file format (*.csv)", "csv");
            fc.setFileFilter(filter);
            fc.setAcceptAllFileFilterUsed(false);
            // Proposed name; if the user deletes the extension, .csv is appended below before the
            // overwrite question.
            fc.setSelectedFile(new File("Results.csv"));
            fc.setDialogTitle("Save");
            int option = fc.showDialog(this,"Save");    
            if (option == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                lastDir = fc.getCurrentDirectory();
                String filePath = file.getAbsolutePath().trim();
                if(Objects.isNull(file) || Objects.isNull(filePath) && filePath.length()==0){
                    javax.swing.JOptionPane.showMessageDialog(this,"Invalid (empty) file name!", "Error",javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The question is about the file that saveResults writes.
                if(!filePath.toLowerCase().endsWith(".csv")) filePath += ".csv";
                if (new File(filePath).exists()) {
                    int n = javax.swing.JOptionPane.showConfirmDialog(
                        this,
                        "File exists. Do You Want to Overwrite File?",
                        "Confirm Overwrite",
                        javax.swing.JOptionPane.YES_NO_OPTION);
                    if (n != javax.swing.JOptionPane.YES_OPTION) return;
                }
                // Built at save time so rec equals the number of IDs about to be written.
                Properties prop = setResultProperties();
                // saveResults shows its own dialog for write errors; a failure to close the file
                // propagates to the catch below.
                saveResults(filePath,prop);                
            }
        }catch(java.awt.HeadlessException | IOException | java.nio.file.InvalidPathException e){
            String txt = "Invalid file name or path name."+lineSeparator()+"The most common cause of this error is an empty file name or the use of illegal characters within the file name or path.";
            javax.swing.JOptionPane.showMessageDialog(this, txt ,"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnSaveActionPerformed

    private void btnExportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExportActionPerformed
        saveAndExport();
    }

    private void saveAndExport() {
        try{
            JFileChooser fc = new JFileChooser(lastDir);
            fc.setMultiSelectionEnabled(false);
            FileNameExtensionFilter html = new FileNameExtensionFilter("HTML file-web page (.html)", "html");
            FileNameExtensionFilter xml = new FileNameExtensionFilter("XML file (.xml)", "xml");
            FileNameExtensionFilter csv = new FileNameExtensionFilter("CSV file-delimited text file (*.csv)", "csv");
            // Filters are added with the last used type first, so that type heads the list of
            // choices.
            if(lastType==2){
                fc.addChoosableFileFilter(csv);
                fc.addChoosableFileFilter(html);
                fc.addChoosableFileFilter(xml);                
            }else if(lastType == 1){
                fc.addChoosableFileFilter(xml);
                fc.addChoosableFileFilter(html);
                fc.addChoosableFileFilter(csv);
            }else{//0
                fc.addChoosableFileFilter(html);
                fc.addChoosableFileFilter(xml);   
                fc.addChoosableFileFilter(csv);                
            }
            // Without the accept-all filter, getFileFilter below is expected to be one of the
            // three, and the else branch reports anything else.
            fc.setAcceptAllFileFilterUsed(false);
            // The default name has no extension; the extension of the selected filter is appended
            // below.
            fc.setSelectedFile(new File("Exported results"));
            fc.setDialogTitle("Export");
            int option = fc.showDialog(this,"Export");    
            if(option == JFileChooser.APPROVE_OPTION)
            {
                File file = fc.getSelectedFile();
                String path = file.getAbsolutePath().trim();
                lastDir = fc.getCurrentDirectory();
                int index = -1;
                // The selected filter decides the format, not the typed name, so "data.xml" under
                // the HTML filter becomes "data.xml.html".
                if(fc.getFileFilter().equals(html)){
                    index = 0;
                    if(!path.toLowerCase().endsWith(".html")) path += ".html"; 
                }else if(fc.getFileFilter().equals(xml)){
                    index=1; 
                    if(!path.toLowerCase().endsWith(".xml")) path += ".xml";                    
                }else{
                    if(fc.getFileFilter().equals(csv)){
                        index=2;
                        if(!path.toLowerCase().endsWith(".csv")) path += ".csv";
                    }else{
                        javax.swing.JOptionPane.showMessageDialog(this, 
                        "Illegal file type."+lineSeparator()+"You must choose one of the offered File types.","Error", javax.swing.JOptionPane.ERROR);
                        return;
                        }
                }
                // index is 0 to 2 here, because the else branch above returned.
                if(index != -1) lastType = index;  
                //Exists 
                file = new File(path);
                // The check uses the name with its extension, which is the file that will actually
                // be written.
                if (file.exists()) {
                    int n = javax.swing.JOptionPane.showConfirmDialog(null,"File exists. Do You Want to Overwrite File?","Confirm Overwrite", javax.swing.JOptionPane.YES_NO_OPTION);
                    if (n != javax.swing.JOptionPane.YES_OPTION) return;
                }                
                //Export
                switch (index) {
                    case 0:
                        Utils.exportHTML(table, path);
                        return;
                    case 1:
                        Utils.exportXML(table, path);
                        return;
                    case 2:
                        // The CSV dialog reads its table and target path from static fields, so
                        // both must be set before main opens it.
                        CSVSettings.table = table;
                        CSVSettings.path = path;
                        CSVSettings.main(null);
                        return;
                }
            }
        }catch(java.nio.file.InvalidPathException pathEx){
            String txt = "Invalid file name or path name."+lineSeparator()+"The most common cause of this error is an empty file name or the use of illegal characters within the file name or path.";
            javax.swing.JOptionPane.showMessageDialog(this, txt ,"Error",javax.swing.JOptionPane.ERROR_MESSAGE);
        }catch(java.awt.HeadlessException | IOException iox){
        }
    }
//Saving: ID; number of rows; all result values; and on the next line the extra information 
    public void saveResults(String path,Properties prop) throws IOException {        
        if(Objects.isNull(Common.details) || Common.details.isEmpty()){
            javax.swing.JOptionPane.showMessageDialog(this, "No data to save.","Warning", javax.swing.JOptionPane.WARNING_MESSAGE);
        }
        
        final String IO_DEL = ";";
        final String error="An error occurred while saving data to a file."+lineSeparator()+"Error details:"+lineSeparator();
        // The extension is forced to .csv; Save adds it before it asks about an existing file.
        if(!path.toLowerCase().endsWith(".csv")) path += ".csv";
        FileWriter csv = null;
        try{
            csv = new FileWriter(new File(path));  
            // Entries are written in the map's iteration order. The stored IDs are only labels,
            // since openResults gives each record a new ID on load.
            Iterator<Map.Entry<Integer, Object>> iterator = Common.details.entrySet().iterator();           
            while(iterator.hasNext()){
                Map.Entry<Integer, Object> entry = iterator.next();
                Integer id = entry.getKey();
                // The cast requires an Object[][] per entry. A null cell throws in toString and
                // ends the save in the generic catch below, leaving a partial file.
                Object[][] result = (Object[][]) entry.getValue();             
                //Result
                csv.write(id.intValue() + IO_DEL + result.length + IO_DEL);
                for(int i=0;i<result.length;i++){
                    for(int j=0;j<result[i].length;j++){
                        csv.write(result[i][j].toString() + IO_DEL);
                    }
                }
                csv.write(System.lineSeparator());
                //Extra
                Object[] plus = (Object[]) Common.extra.get(id);
                int len = plus.length;
                for(int j=0;j<len;j++){
                    csv.write(plus[j].toString() + IO_DEL);
                }
                csv.write(System.lineSeparator());  
            }
            // store appends a comment line, a timestamp comment and key=value lines after the
            // data. isResultFile later loads the whole file as Properties and looks only at those
            // keys.
            if(prop != null){
                prop.store(csv, "PRG properties");   
                // Reached only when every line was written.
                Stimuli.resSaved = true;
                java.util.Date time = new java.util.Date(System.currentTimeMillis());
                Stimuli.lastOper.setText("Results saved:" + new java.text.SimpleDateFormat("HH:mm:ss").format(time));                
                Stimuli.lastOper.setForeground(Common.CLR_OK);
            }
        } catch (IOException e) {
            javax.swing.JOptionPane.showMessageDialog(null, error+e.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);     
        } catch(Exception e){
            javax.swing.JOptionPane.showMessageDialog(null, error+e.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);            
        } finally{
            // Closing in finally also flushes the writer; a failure here is thrown to the caller.
            if(csv != null) csv.close();
        }
    }
//Opens Results from file .csv. Convert data in Object[][] and put in Common.details  
//Each loaded result gets a new ID based on the number of results already loaded
    public int openResults(String path,int records,int cols) throws FileNotFoundException, IOException {
        // Counts records actually stored; the caller treats 0 as a failed load.
        int cnt = 0;
        // Only the wording of the log depends on this; records are renumbered either way.
        boolean isJoin = !Common.details.isEmpty();
        if(isJoin){
            importList.add("Joining data. File: "+path);
        }else{
            importList.add("Import data. File: "+path);
        }
        final String IO_DEL = ";";
        try(FileReader fr = new FileReader(path)){
            BufferedReader br = new BufferedReader(fr);
            try {       
                // Reads exactly records pairs of lines, so the Properties block that follows the
                // data is never parsed as a record.
                for(int rec=1;rec<=records;rec++){
                    String line = br.readLine();
                    // A file that ends early returns the count so far. Records stored before stay
                    // in Common.details, and the summary line below is skipped.
                    if(line == null){
                        br.close();
                        return cnt;
                    }
                    // split drops trailing empty strings, so the final ";" written by saveResults
                    // leaves no empty field.
                    String[] all = line.split(IO_DEL);
                    int oldID = Integer.parseInt(all[0]);
                    int rows = Integer.parseInt(all[1]);
                    // Every field after the ID and row count must be an integer; anything else
                    // throws NumberFormatException, which Open reports as a read error.
                    int[] data = new int[all.length-2];
                    for(int i=2;i<all.length;i++){
                        data[i-2] = Integer.parseInt(all[i]);
                    }
                    Object[][] result = new Object[rows][cols];
                    int totErrors = 0;
                    int r = 0,n=0;
                    // Cells fill row by row from data. With rows=2 and cols=8, row 0 takes
                    // data[0..7] and row 1 takes data[8..15]; a line with fewer than rows*cols
                    // values throws ArrayIndexOutOfBoundsException.
                    for(int j=1;j<=rows;j++){
                        int c = 0;
                        for(int k=1;k<=cols;++k){
                            result[r][c] = data[n++];
                            // Column 8 of each row (index 7, "SysErr" in printItems order) is
                            // summed as the error total passed to setCumulativeResults, as
                            // Common.setResults sums it; the sum depends on that column position.
                            if(k==Common.RESULT_COL) totErrors += data[n-1];
                            c++;
                        }
                        r++;
                    }
                    //Extra
                    line = br.readLine();
                    if(line == null){
                        br.close();
                        return cnt;
                    }
                    // Extra fields come back as Strings, whatever type they had when saved. Only
                    // the first Common.EXT_LEN are kept, and a shorter line throws.
                    Object[] tmp = line.split(IO_DEL);
                    Object[] extra = new Object[Common.EXT_LEN];
                    for(int m=0;m<Common.EXT_LEN;m++) extra[m] = tmp[m];
                    // The new ID is size+1; for example, with IDs 1, 2 and 3 present the first
                    // loaded record becomes 4. This stays unique only while the existing keys run
                    // from 1 to size.
                    int newID = Common.details.size()+1;
                    Common.details.put(newID,result);
                    //Adding an id and details
                    Common.setExtra(newID,extra); 
                    Common.setCumulativeResults(newID,totErrors);
                    if(isJoin){
                        importList.add("Successfully imported id="+oldID+". Changed to new value id="+newID+".");
                    }else{
                        importList.add("Successfully imported id="+oldID+".");
                    }
                    cnt++;
                }                
            } catch (Throwable e) {
                try {
                    br.close();
                } catch (Throwable e1) {
                    e.addSuppressed(e1);
                }
                throw e;
            }
            br.close();
        }
        // The summary is written only when the loop ran to the end; a blank separator line follows
        // every import.
        if(cnt>0) importList.add(cnt + " results were successfully imported.");
        importList.add(System.lineSeparator());            
        return cnt;
    }
//Test file properties. Is the file Results and what are the dimensions? 
    /**
     * Returns dimensions of data (number of records and columns) in the file if the file is a Results file, else null.
     */
    public int[] isResultFile(String fileName) throws FileNotFoundException, IOException,NumberFormatException {
        int[] res=null;
        FileReader reader = null;
        try{     
            Properties prop = new Properties(); 
            // Properties.load reads the entire file. The data lines become keys nobody looks up,
            // and the block written by saveResults supplies application, type, rec and col.
            reader = new FileReader(fileName);
            prop.load(reader);
            if(Objects.isNull(prop) || prop.isEmpty()){
                return null;
            }
            String app = prop.getProperty("application");
            String type = prop.getProperty("type");
            if(app == null || type == null){
                return null;
            }

            app = app.toLowerCase();
            type = type.toLowerCase();
            // Matching ignores case, so "PRG" and "Result" are accepted too.
            boolean ok = "prg".equals(app) && "result".equals(type);
            if(ok){
                res = new int[2];
                // A missing or non-numeric rec or col makes parseInt throw NumberFormatException,
                // which the catch below turns into null.
                res[0] = Integer.parseInt(prop.getProperty("rec"));//number of IDs (stimuli sets)
                res[1] = Integer.parseInt(prop.getProperty("col"));//number of columns (time, points...)
            }
        } catch(IOException | NumberFormatException e){
            return null;
        } finally{
            if(reader != null) reader.close();            
        } 
        // Only 8-column files pass, the width setResultProperties writes. For example, col=7
        // returns null and Open reports an invalid file.
        if(res==null || res[1] != 8) return null;
        return res;
    } 
//Copy the table to the clipboard
    private void btnCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCopyActionPerformed
        int rows = table.getRowCount();
        int cols = table.getColumnCount();
        // Every view in this class installs a DefaultTableModel, so the cast holds for any table
        // shown here.
        javax.swing.table.DefaultTableModel model = (javax.swing.table.DefaultTableModel) table.getModel();
        if(!table.isVisible() || model==null || rows==0 || cols==0){
            javax.swing.JOptionPane.showMessageDialog(this, "There is no data displayed in the table."+lineSeparator()+"You have nothing to copy.","Warning", javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }
        StringBuilder sbf=new StringBuilder();
        // Row and columns
        int i,j;
        // Header names come from the model and cells come from the table view, so only rows
        // passing the current filter are copied, in view order, tab-separated.
        for (j=0; j<cols; j++) {
            sbf.append(model.getColumnName(j));
            if (j < cols-1) sbf.append('\t');
        }
        sbf.append(lineSeparator());
        for (i = 0; i < rows; i++){ 
            for (j=0; j<cols; j++){
                // A null cell is appended as the text "null".
                sbf.append(table.getValueAt(i, j));
                if (j < cols-1) sbf.append('\t');
            }
            sbf.append(lineSeparator());
        }
        StringSelection stsel = new StringSelection(sbf.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection also serves as its own clipboard owner.
        clipboard.setContents(stsel, stsel);
        javax.swing.JOptionPane.showMessageDialog(this, "The table is copied to the Clipboard.", "Table copied", javax.swing.JOptionPane.INFORMATION_MESSAGE);                      
    }//GEN-LAST:event_btnCopyActionPerformed

    private void variableActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_variableActionPerformed
        doAction();
    }//GEN-LAST:event_variableActionPerformed

    private void idsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_idsActionPerformed
        doAction();
    }//GEN-LAST:event_idsActionPerformed

    private void btnReportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnReportActionPerformed
        ImportReport.main(null);
    }//GEN-LAST:event_btnReportActionPerformed

    private void reactionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_reactionActionPerformed
        doAction();
    }//GEN-LAST:event_reactionActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Runs on every close of this frame, through the window listener set in initComponents.
        Stimuli.enableFrame();
    }//GEN-LAST:event_formWindowClosing

    private void categoryStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_categoryStateChanged
        doAction();
    }//GEN-LAST:event_categoryStateChanged

    private void btnhelpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnhelpActionPerformed
        Utils.showHelp("results.html");
    }//GEN-LAST:event_btnhelpActionPerformed
//Delete all Results and Cumulative data
    private void btnDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteActionPerformed
        // Checks the shared map, not the table, so an empty table with loaded results still allows
        // Delete.
        if(Common.details.isEmpty()){
            javax.swing.JOptionPane.showMessageDialog(this, "The table of Results is empty."+lineSeparator()+" There is nothing to delete.","Warning", javax.swing.JOptionPane.WARNING_MESSAGE);
        }else{
            String msg="";
            // The extra warning appears when Stimuli.resSaved shows the current results were not
            // saved; saveResults sets it after a complete write.
            if(!Stimuli.resSaved){
                msg+="Warning: You have not saved research results."+lineSeparator()+"The research results will be permanently lost."+lineSeparator();
            }
            msg+="Press Yes (or ENTER key) to confirm Delete."+lineSeparator();
            msg+="Press No (x or ESC button) to cancel."+lineSeparator()+lineSeparator();
            msg+="Delete all research results?";
            int n = javax.swing.JOptionPane.showConfirmDialog(this, msg, "Delete all data?", javax.swing.JOptionPane.YES_NO_OPTION);
            if(n==javax.swing.JOptionPane.YES_OPTION) {
                // Count taken before clearing, for the log line below.
                int cnt = Common.details.size();
                // All three shared maps are cleared together so that no extra or cumulative entry
                // outlives its ID.
                Common.details.clear();
                Common.extra.clear();
                Common.cumulativeData.clear();
                // Runs after the clearing, so initIDs finds no keys and empties the ID list.
                myInit();
                table.setModel(new javax.swing.table.DefaultTableModel());
                disableControls();
                java.util.Date time = new java.util.Date(System.currentTimeMillis());
                Stimuli.lastOper.setText("All results have been deleted:" + new java.text.SimpleDateFormat("HH:mm:ss").format(time)); 
                importList.add("A total of "+cnt+" research results were deleted.");
            }
        }
    }//GEN-LAST:event_btnDeleteActionPerformed
//Properties stored with saved Results, used to recognize the file when opening
    private Properties setResultProperties(){
        // The application, type and col values are exactly what isResultFile checks. rec is the
        // number of IDs, which is the number of line pairs openResults will read.
        Properties prop = new Properties();
        prop.setProperty("application", "prg");
        prop.setProperty("version", "1.0");
        prop.setProperty("type", "result");
        prop.setProperty("rec",  String.valueOf(Common.details.size()));
        // Fixed at 8 because isResultFile rejects any other width.
        prop.setProperty("col", String.valueOf(8));
        return prop;
    }
    /**
     * Print list of all reaction/error and other data for all stimuli.
     * @param index = 0, Show all items
     * index = 1, Show valid items
     * index = 2, Show invalid items
     */
 private void printItems(int index){
     // Names the 8 values of each row in Common.details; the filter below reads column 3 as Error,
     // 4 as Reaction and 5 as Category.
     final Object[] columns={"Stimulus","Time","Points","Error","Reaction","Category","Trigger","SysErr"};
     // The ID's Object[][] rows become the table rows directly.
     DefaultTableModel model = new DefaultTableModel((Object[][]) Common.details.get(Integer.valueOf(this.id)),columns);
     table.setModel(model);
     
     // Filter flags and values are captured once. Changing a filter calls doAction, which builds a
     // new filter with the new values.
     boolean fReaction = panelReaction.isVisible() && filterReaction.isEnabled() && filterReaction.isSelected();
     boolean fCategory = panelCategory.isVisible() && filterCategory.isEnabled() && filterCategory.isSelected();
     int react = reaction.getSelectedIndex()+1;
     Object categ = category.getValue();

    RowFilter<Object, Object> filter = new RowFilter<Object, Object>() {                
         public boolean include(Entry entry) {           
            switch(index){
                case 1:
                    // Valid means Error equals 0; the int cast needs Integer cells, which
                    // openResults stores.
                    if((int) entry.getValue(3) !=0) return false;
                    break;
                case 2:
                    if((int) entry.getValue(3) ==0) return false;
                    break;
                }
            if(fReaction && react!=(int)entry.getValue(4)){
                return false;
            }
            // equals compares the spinner's Integer with the cell, so a cell of another type never
            // matches.
            if(fCategory && !categ.equals(entry.getValue(5))){
                return false;
            }
           return true; 
         }  
       }; 
    TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
    sorter.setRowFilter(filter);
    table.setRowSorter(sorter);
    model.fireTableDataChanged(); 
}
 /**
  * Print frequencies of time/points.
  */
 private void printFrequencies(){
     // Names the first column after the chosen variable.
     boolean isRT = (variable.getSelectedIndex() == 0 ? true : false);//If dependent variable = Reaction Time
     String depVar = isRT ? "Time":"Points";
     //Filter
     boolean fReaction = panelReaction.isVisible() && filterReaction.isEnabled() && filterReaction.isSelected();
     boolean fCategory = panelCategory.isVisible() && filterCategory.isEnabled() && filterCategory.isSelected();
     int react = reaction.getSelectedIndex()+1;
     int categ = (int) category.getValue();
     int[] arr = null;
     List<Map.Entry<Integer,Integer>> freq = null;
     Object[] columns = null;
     Object[][] data = null;
     // Each filter combination picks its own columns. A filter that is off is passed to
     // Common.getFilterData as -1 with a false flag.
     if(fReaction && fCategory){   
            columns = new Object[]{depVar,"Frequency","Reaction","Category"};
            arr = Common.getFilterData(this.id, isRT, react, categ,true,true);
            if(arr != null){
                freq = Stat.frequencies(arr,true,false,true);
                if(freq!=null) data = new Object[freq.size()][4];
            }
        }else if(fReaction && !fCategory){
            columns = new Object[]{depVar,"Frequency","Reaction"};
            arr = Common.getFilterData(this.id, isRT, react, -1,true,false);
            if(arr != null){
                freq = Stat.frequencies(arr,true,false,true);
                if(freq!=null) data = new Object[freq.size()][3];
            }            
        }else if(fCategory && !fReaction){
            columns = new Object[]{depVar,"Frequency","Category"};
            arr = Common.getFilterData(this.id, isRT, -1, categ,false,true);
            if(arr != null){
                freq = Stat.frequencies(arr,true,false,true);
                if(freq!=null) data = new Object[freq.size()][3];
            }
        }else{
            columns = new Object[]{depVar,"Frequency"};
            arr = Common.getFilterData(this.id, isRT, -1, -1,false,false);
            if(arr != null){
                freq = Stat.frequencies(arr,true,false,true);
                if(freq!=null) data = new Object[freq.size()][2];
            }
        }
       // When there is no data, data stays null and DefaultTableModel shows only the headers.
       if(freq!=null && freq.size()>0){
            int i=0;
            for(Map.Entry<Integer,Integer> elem:freq){
                data[i][0] = elem.getKey();
                data[i][1] = elem.getValue();
                // The active filter values are repeated in every row so that copied or exported
                // tables keep their context.
                if(fReaction && fCategory){   
                    data[i][2] = react;
                    data[i][3] = categ;
                }else if(fReaction && !fCategory){
                    data[i][2] = react;                
                }else if(fCategory && !fReaction){
                    data[i][2] = categ;
                }
                ++i;
            }
        }
      
    DefaultTableModel model = new DefaultTableModel(data,columns);
    table.setModel(model);
    // Accept-all filter; installing the new sorter drops the previous view's filter and sort.
    RowFilter<Object, Object> dummy = new RowFilter<Object, Object>() {                
        @Override
         public boolean include(Entry entry) {
            return true;
         }  
       }; 

    TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
    sorter.setRowFilter(dummy);
    table.setRowSorter(sorter);
    model.fireTableDataChanged(); 
}
 /**
  * Print table of percentiles.
  * Percentiles are from 1 to 100. Based on valid reaction time.
  */
 private void printPercentiles(){
     //Filter     
     boolean fReaction = panelReaction.isVisible() && filterReaction.isEnabled() && filterReaction.isSelected();
     boolean fCategory = panelCategory.isVisible() && filterCategory.isEnabled() && filterCategory.isSelected();
     // Reaction number is the combo index + 1, as in the other methods.
     int react = reaction.getSelectedIndex()+1;
     int categ = (int) category.getValue();
     int[] rt = null;
     Object[] columns = null;
     Object[][] data = null;
    if(fReaction && fCategory){
        columns = new Object[]{"Percentile","Value","Reaction","Category"};
        // Always reaction times (true), whatever the dependent-variable setting.
        rt = Common.getFilterData(this.id, true, react, categ,true,true);
        if(rt!=null) data = new Object[100][4];
    }else if(fReaction && !fCategory){
        columns = new Object[]{"Percentile","Value","Reaction"};
        rt = Common.getFilterData(this.id, true, react, -1,true,false);
        if(rt!=null) data = new Object[100][3];
    }else if(fCategory && !fReaction){
        columns = new Object[]{"Percentile","Value","Category"};
        rt = Common.getFilterData(this.id, true, -1, categ,false,true);
        if(rt!=null) data = new Object[100][3];
    }else{
        columns = new Object[]{"Percentile","Value"};
        // Without filters the times come from Common.getValidRT, the same source doAction checked
        // before calling.
        rt = Common.getValidRT(this.id); 
        data = new Object[100][2];
    }
    if(rt!=null && rt.length>0){
        // Sorting changes the array returned by Common.
        Arrays.sort(rt);
        //Calculate percentiles (1 to 100)
        double p ;
        int pcs;
        int i=0;
        // Row i holds percentile i+1, so row 24 holds the 25th percentile, computed by
        // Stat.percentile on the sorted times.
        for(pcs=1;pcs<=100;pcs++){
            p = Stat.percentile(rt,pcs);
            data[i][0] = pcs;
            data[i][1] = p;
            if(fReaction && fCategory){   
                   data[i][2] = react;
                   data[i][3] = categ;
            }else if(fReaction && !fCategory){
                   data[i][2] = react;                
            }else if(!fReaction && fCategory){
                data[i][2] = categ;
            }
        ++i;
        }
    }   
    
    DefaultTableModel model = new DefaultTableModel(data,columns);
    table.setModel(model);
    RowFilter<Object, Object> dummy = new RowFilter<Object, Object>() {                
        @Override
         public boolean include(Entry entry) {
            return true;
         }  
       }; 

    TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
    sorter.setRowFilter(dummy);
    table.setRowSorter(sorter);
    model.fireTableDataChanged(); 
}
 /**
  * Prints descriptive statistics for data (RT or Points) based on the Reaction/Category filters.
  * Data (RT or Points) depends on variable.getSelectedIndex()==0 or 1.
  * Row contents (after the filtered Reaction/Category columns):
  * N;Mean;SD;Median;Mode;Min;Max;Q1;Q3;IQR;Skewness;Kurtosis.
  */
 private void printDescriptive(){
     // Reads time when variable index is 0, points otherwise.
     boolean isRT = (variable.getSelectedIndex() == 0 ? true : false);//If dependent variable = Reaction Time
     boolean fReaction = panelReaction.isVisible() && filterReaction.isEnabled() && filterReaction.isSelected();
     boolean fCategory = panelCategory.isVisible() && filterCategory.isEnabled() && filterCategory.isSelected();
     int react = reaction.getSelectedIndex()+1;
     int categ = (int) category.getValue();
     Object[] columns = null;
     Object[][] data = null;     
     int[] ar;
     if(fReaction && fCategory){
        columns = new Object[]{"Reaction","Category","N","Mean","SD","Median","Mode","Min","Max","Q1","Q3","IQR","Skewness","Kurtosis"};
        ar = Common.getFilterData(this.id, isRT, react, categ,true,true);
        if(ar!=null) data = new Object[1][columns.length];
    }else if(fReaction && !fCategory){
        columns = new Object[]{"Reaction","N","Mean","SD","Median","Mode","Min","Max","Q1","Q3","IQR","Skewness","Kurtosis"};
        ar = Common.getFilterData(this.id, isRT, react, -1,true,false);
        if(ar!=null) data = new Object[1][columns.length];
    }else if(!fReaction && fCategory){
        columns = new Object[]{"Category","N","Mean","SD","Median","Mode","Min","Max","Q1","Q3","IQR","Skewness","Kurtosis"};
        ar = Common.getFilterData(this.id, isRT, -1, categ,false,true);
        if(ar!=null) data = new Object[1][columns.length];
    }else{
        columns = new Object[]{"N","Mean","SD","Median","Mode","Min","Max","Q1","Q3","IQR","Skewness","Kurtosis"};
        // With no filter, times come from Common.getValidRT, while points go through
        // Common.getFilterData with both filters off.
        if(isRT) ar = Common.getValidRT(this.id); else ar = Common.getFilterData(this.id, isRT, -1, -1,false,false);
        if(ar != null) data = new Object[1][columns.length];
    }
   
    // Null or empty data gives a table with headers and no rows.
    boolean notEmpty = ar!=null && ar.length>0;    
    DefaultTableModel model;
    if(notEmpty){
        Object[] stat = getStatistics(ar);
         if(stat!=null){   
          // startCol skips the filter columns. With only the reaction filter on and reaction 2,
          // data[0][0] is 2, N lands in column 1 and Kurtosis in column 12.
          int startCol = 0;
          if(fReaction && fCategory){
               data[0][0] = react;
               data[0][1] = categ;
               startCol = 2;
          }else if(fReaction && !fCategory){
               data[0][0] = react;
               startCol = 1;
          }else if(!fReaction && fCategory){
               data[0][0] = categ;
               startCol = 1;
          }
          for(int col=0;col!=stat.length;col++) data[0][startCol + col] = stat[col];
      }
       model = new DefaultTableModel(data,columns);
    }else{
        model = new DefaultTableModel(null,columns);
    }    
   
    table.setModel(model);
    //Setup model
    RowFilter<Object, Object> dummy = new RowFilter<Object, Object>() {                
        @Override
         public boolean include(Entry entry) {
            return true;
         }  
       };
    TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
    sorter.setRowFilter(dummy);
    table.setRowSorter(sorter);
    model.fireTableDataChanged();    
}
 /**
  * Returns statistics for the given data (RT or Points), or null if there is no data.
  * Row contents:
  * N;Mean;SD;Median;Mode;Min;Max;Q1;Q3;IQR;Skewness;Kurtosis.
  * @param data Reaction/Points
  */
 private Object[] getStatistics(int[] data){
     //Statisics data
    if(data == null || data.length == 0) return null;
        
    // Twelve slots, in the same order as the statistic column names of every descriptive view.
    final Object[] result = new Object[12];
    result[0] = data.length;//N
    result[1] = Stat.m(data);//Mean
    // The cast needs the mean stored as a Double, so Stat.m must return a double value.
    result[2] = Stat.sd(data,(double)result[1]);//sd
    result[3] = Stat.median(data);//Median
    //Mode
    ArrayList<Integer> tmp = Stat.mode(data);
    // An empty list shows "No Mode", one mode shows that value, and several show the list text,
    // e.g. "[400, 450]".
    if(tmp.size()==0) result[4] = "No Mode";
    else if(tmp.size()==1) result[4] = tmp.get(0).toString();
    else result[4] = tmp.toString();
    result[5] = Stat.min(data);//Min
    result[6] = Stat.max(data);//Max
    //IQR
    double q1 = Stat.percentile(data,25.0);
    result[7] = q1;
    double q3 = Stat.percentile(data,75.0);
    result[8] = q3;
    // For example, Q1 350.0 and Q3 420.0 give IQR 70.0.
    result[9] = (q3 - q1);
    //Skewness
    result[10] = Stat.skewness(data);
    //Kurtosis
    result[11] = Stat.kurtosis(data);  
    return result;
}
/**
 * Grouping all data by reactions, optionally filtered by one category.
 */
 private void groupByReaction(){
    boolean isRT = (variable.getSelectedIndex() == 0 ? true : false);
    Object[] columns = new Object[]{"Reaction","Category","N","Mean","SD","Median","Mode","Min","Max","Q1","Q3","IQR","Skewness","Kurtosis"};
    // Eleven rows for ten reactions; the last row is never filled, so its cells stay null and the
    // filter below hides it.
    Object[][] data = new Object[11][columns.length];
    //Filter by one category of all
    boolean isFilter = panelCategory.isVisible() && filterCategory.isEnabled() && filterCategory.isSelected();
    // Reactions 1 to 10, the same numbers the reaction combo box offers.
    for(int row=0;row<10;row++){
        final int[] rt;
        int categ = -1;
        if(isFilter){
            categ = (int) category.getValue();//category
            rt = Common.getFilterData(this.id, isRT, row+1, categ,true,true);
        }else{
            rt = Common.getFilterData(this.id, isRT, row+1, -1,true,false);
        }
        Object[] stat = getStatistics(rt);
        // A reaction with no data gets a null row, which DefaultTableModel turns into a row of
        // null cells that the filter below hides.
        if(stat==null) data[row] = null;
        else{
            data[row][0] = row+1;//reaction
            // "All" marks that no category filter was applied.
            data[row][1] =  isFilter ? categ : "All";//category
            for(int col=0;col!=stat.length;col++) data[row][col+2] = stat[col];
        }
    }
    
    DefaultTableModel model = new DefaultTableModel(data,columns);
    table.setModel(model);
    RowFilter<Object, Object> filter = new RowFilter<Object, Object>() {                
        @Override
         public boolean include(Entry entry) {
           // Rows whose first cell is null are hidden, so only reactions with data are shown.
           return (entry.getValue(0)!=null);  //Show not null objects in row
         }  
       }; 
    TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
    sorter.setRowFilter(filter);
    table.setRowSorter(sorter);
    model.fireTableDataChanged();
}
/**
* Grouping all data by category, optionally filtered by one reaction.
*/
private void groupByCategory(){
    boolean isRT = (variable.getSelectedIndex() == 0 ? true : false);
    Object[] columns = new Object[]{"Category","Reaction","N","Mean","SD","Median","Mode","Min","Max","Q1","Q3","IQR","Skewness","Kurtosis"};
    // One row per category used in this ID's data, in the order Common.getUsedCategories returns
    // them.
    ArrayList<Integer> allCat = Common.getUsedCategories(id);
    
    Object[][] data;
    // No categories give a headers-only table.
    if(allCat==null || allCat.isEmpty()){
        data = new Object[0][columns.length];
    }else{
        int N = allCat.size();
        data = new Object[N][columns.length];
        //Filter by one reaction of all
        boolean isFilter = panelReaction.isVisible() && filterReaction.isEnabled() && filterReaction.isSelected();
        for(int row=0;row<N;row++){
            final int[] rt;
            int react = -1;
            int categ = allCat.get(row);
            if(isFilter){
                react = reaction.getSelectedIndex()+1;//reaction
                rt = Common.getFilterData(this.id, isRT, react, categ,true,true);
            }else{
                rt = Common.getFilterData(this.id, isRT, -1, categ,false,true);
            }
            Object[] stat = getStatistics(rt);
            // Categories with no data under the reaction filter become null rows and are hidden
            // below.
            if(stat==null) data[row] = null;
            else{
                data[row][0] = categ;//category
                data[row][1] =  isFilter ? react : "All";//reaction
                for(int col=0;col!=stat.length;col++) data[row][col+2] = stat[col];
            }
        }
    }
    DefaultTableModel model = new DefaultTableModel(data,columns);
    table.setModel(model);
    RowFilter<Object, Object> filter = new RowFilter<Object, Object>() {                
        @Override
         public boolean include(Entry entry) {
           return (entry.getValue(0)!=null);  //Show not null objects in row
         }  
       }; 
    TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
    sorter.setRowFilter(filter);
    table.setRowSorter(sorter);
    model.fireTableDataChanged();
}
/**
* Grouping all data by reactions/categories (or categories/reactions).
 * @param index = 8, reactionFirst by default; 9, categoryFirst
 */
private void groupByReactionCategory(int index){
    boolean isRT = (variable.getSelectedIndex() == 0 ? true : false);
    boolean reactionFirst = true;
    Object[] columns;
    if(index==8){//Reactions first
        columns = new Object[]{"Reaction","Category","N","Mean","SD","Median","Mode","Min","Max","Q1","Q3","IQR","Skewness","Kurtosis"};
    }else{
        columns = new Object[]{"Category","Reaction","N","Mean","SD","Median","Mode","Min","Max","Q1","Q3","IQR","Skewness","Kurtosis"};
        reactionFirst = false;
    }
    ArrayList<Integer> allRea = Common.getUsedReactions(id);
    ArrayList<Integer> allCat = Common.getUsedCategories(id);
    
    Object[][] data;
    if(allRea==null || allRea.isEmpty() || allCat==null || allCat.isEmpty()){
        data = new Object[0][columns.length];
    }else{
        // One row per reaction/category pair. The two indexes act as a flattened nested loop: with
        // reactions [1, 2] and categories [5, 7], reactions first gives (1,5), (1,7), (2,5),
        // (2,7).
        int N = allRea.size() * allCat.size();
        data = new Object[N][columns.length];
        //Indexes for selecting rows in data
        int indFirst = 0;
        int indSecond = 0;
        for(int row=0;row<N;row++){
            // The wrap check comes before the values are read. At row 2 in that example indSecond
            // is 2, so it resets to 0 and indFirst moves to reaction 2.
            if(reactionFirst && (indSecond >= allCat.size()) ){
                indSecond = 0;
                indFirst++;//Next reaction
            }
            else if(!reactionFirst && (indSecond >= allRea.size()) ){
                indSecond = 0;
                indFirst++;//Next category
            }
            int react,categ;
            if(reactionFirst){//allRea.get(indFirst) - one reaction, while the second changes
                react = allRea.get(indFirst);
                categ = allCat.get(indSecond);
            }else{//allCat.get(indFirst) - one category, while the second changes
                react = allRea.get(indSecond);
                categ = allCat.get(indFirst);
            }
            indSecond++;
            // Both filters are applied to select just this pair.
            final int[] rt = Common.getFilterData(this.id, isRT, react, categ,true,true);
            Object[] stat = getStatistics(rt);
            // Pairs with no data become null rows and are hidden by the filter below.
            if(stat==null) data[row] = null;
            else{
                if(reactionFirst){//Reaction and Category columns
                    data[row][0] = react;
                    data[row][1] = categ;
                }else{//Category and reaction
                    data[row][0] = categ;
                    data[row][1] = react;
                }
                for(int col=0;col!=stat.length;col++) data[row][col+2] = stat[col];
            }
        }
    }
    DefaultTableModel model = new DefaultTableModel(data,columns);
    table.setModel(model);
    RowFilter<Object, Object> filter = new RowFilter<Object, Object>() {                
        @Override
         public boolean include(Entry entry) {
           return (entry.getValue(0)!=null);  //Show not null objects in row
         }  
       }; 
    TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
    sorter.setRowFilter(filter);
    table.setRowSorter(sorter);
    model.fireTableDataChanged();
}
 /**
  * Setting the table design
  */
private void setTableDesign(){
    // Removing the default Object editor keeps cells from being edited even if the table is
    // enabled.
    table.setDefaultEditor(Object.class, null);
    Font font = new Font("Dialog", Font.PLAIN, 12);
    table.setFont(font);
    // Thirty-pixel rows for the 12-point font.
    table.setRowHeight(30);    
}
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Uses Nimbus when it is installed; otherwise the default look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(Results.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(Results.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(Results.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Results.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The frame is created on the event dispatch thread.
                new Results().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JComboBox<String> action;
   private javax.swing.JPanel bPanel;
   private javax.swing.JButton btnCopy;
   private javax.swing.JButton btnDelete;
   private javax.swing.JButton btnExport;
   private javax.swing.JButton btnOpen;
   private javax.swing.JButton btnRefresh;
   private javax.swing.JButton btnReport;
   private javax.swing.JButton btnSave;
   private javax.swing.JButton btnhelp;
   /**
    * Category spinner shared by the filters and printItems.
    */
   private javax.swing.JSpinner category;
   private javax.swing.JCheckBox filterCategory;
   private javax.swing.JCheckBox filterReaction;
   /**
    * Holds IDs as Strings; doAction parses the selected one back to an int.
    */
   private javax.swing.JComboBox<String> ids;
   private javax.swing.JLabel jLabel1;
   private javax.swing.JLabel jLabel2;
   private javax.swing.JLabel jLabel3;
   private javax.swing.JLabel jLabel4;
   private javax.swing.JScrollPane jScrollPane1;
   private javax.swing.JScrollPane jScrollPane3;
   private javax.swing.JLabel labVariable;
   private javax.swing.JPanel panelAction;
   private javax.swing.JPanel panelCategory;
   private javax.swing.JPanel panelFile;
   private javax.swing.JPanel panelID;
   private javax.swing.JPanel panelReaction;
   private javax.swing.JPanel panelRefresh;
   private javax.swing.JPanel panelVariable;
   private javax.swing.JComboBox<String> reaction;
   private javax.swing.JLabel rowCnt;
   private javax.swing.JScrollPane scrollTable;
   private javax.swing.JPanel tPanel;
   /**
    * Every view replaces this table's model and row sorter.
    */
   private javax.swing.JTable table;
   private javax.swing.JComboBox<String> variable;
   // End of variables declaration//GEN-END:variables
}
