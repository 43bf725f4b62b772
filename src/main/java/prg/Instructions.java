/*
 * Shows the research instructions in a read-only editor pane, with a Start button below it. When
 * the window opens, formWindowOpened loads the file named by Options.path, or shows the text in
 * Options.defIns if that path is unset, unreadable or fails to load. Start sends a synthetic
 * WINDOW_CLOSING event so the normal closing path runs, and then calls STest.main. Each close runs
 * formWindowClosing, which calls Stimuli.enableFrame. main tries to switch to the Nimbus look and
 * feel and then builds the window on the event dispatch thread.
 */
package prg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Class for displaying instructions in HTML format.
 */
public class Instructions extends JFrame {

/**
 * Creates new form Instructions.
 */
public Instructions() {
   
    // initComponents ends with pack(), so the 800x600 size set next replaces the packed size and
    // must come after it.
    initComponents();
    
    // Dimension and location
    this.setSize(new Dimension(800, 600));
    // A null reference component centres the frame on the screen.
    this.setLocationRelativeTo(null);
}   

/**                
 * This instructions uses variable tInstructions           
 */                          
private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        btnStart = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        tInstructions = new javax.swing.JEditorPane();

        // Closing disposes only this frame and leaves the JVM running, so the program can go on to
        // another window.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Instructions");
        // The page is loaded on windowOpened, so content is read only once the frame is shown.
        // windowClosing fires both for the title-bar close and for the event that Start
        // dispatches.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

        btnStart.setText("Start");
        btnStart.setToolTipText("Starts research");
        btnStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartAction(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Both container gaps prefer 162 pixels and can grow to Short.MAX_VALUE, so they share any
        // extra width equally and keep the button centred.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap(162, Short.MAX_VALUE)
                .addComponent(btnStart)
                .addContainerGap(162, Short.MAX_VALUE))
        );
        // The fixed gaps of 34 above and 43 below set the height of the button bar.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(34, 34, 34)
                .addComponent(btnStart)
                .addGap(43, 43, 43))
        );

        getContentPane().add(jPanel1, BorderLayout.PAGE_END);

        jPanel2.setBorder(BorderFactory.createEtchedBorder());
        // A null preferred size lets Swing compute the size from the contents, so the centre
        // region takes whatever space the bottom bar leaves.
        jPanel2.setPreferredSize(null);
        jPanel2.setLayout(new java.awt.BorderLayout());

        jScrollPane2.setPreferredSize(null);

        // The pane only displays text; the user cannot change it.
        tInstructions.setEditable(false);
        jScrollPane2.setViewportView(tInstructions);

        jPanel2.add(jScrollPane2, BorderLayout.CENTER);

        getContentPane().add(jPanel2, BorderLayout.CENTER);

        pack();
    }                    

private void btnStartAction(java.awt.event.ActionEvent evt) {                                        
    // dispatchEvent sends the event through the window listener, so formWindowClosing runs and
    // DISPOSE_ON_CLOSE disposes the frame, exactly as for a title-bar close. Only then is
    // STest.main called, with null arguments.
    this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    STest.main(null);
}                                       

private void formWindowOpened(java.awt.event.WindowEvent evt) {                                  
    String path = Options.path;
    // The null test must come first so isBlank and Paths.get never see null. Options.defIns is
    // shown whenever Files.isReadable reports false, including for a file that does not exist.
    if((path == null)||(path.isBlank())||(!Files.isReadable(Paths.get(path)))) tInstructions.setText(Options.defIns);    
    else {
        try {   
            File file = new File(path);
            // setPage picks the content type from the URL, so an .html file is rendered as HTML. A
            // file that passed the readable check can still fail to load here, which is why the
            // catch repeats the fallback.
            this.tInstructions.setPage(file.toURI().toURL());
        } catch (java.io.IOException e) {
            tInstructions.setText(Options.defIns);
        }
    }
}                                 

private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
    // Runs for every close, both the title-bar close and Start, so the frame that opened these
    // instructions is re-enabled in either case.
    Stimuli.enableFrame();
}                                  

public static void main(String args[]) {
    try {
        // Scans the installed look and feels and applies the first one named Nimbus. If none is
        // installed, the default stays.
        for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
            if ("Nimbus".equals(info.getName())) {
                UIManager.setLookAndFeel(info.getClassName());
                break;
            }
        }
    } catch (ClassNotFoundException ex) {
        // Each failure is only logged, and the window still opens with the current look and feel.
        java.util.logging.Logger.getLogger(Instructions.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    } catch (InstantiationException ex) {
        java.util.logging.Logger.getLogger(Instructions.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    } catch (IllegalAccessException ex) {
        java.util.logging.Logger.getLogger(Instructions.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    } catch (javax.swing.UnsupportedLookAndFeelException ex) {
        java.util.logging.Logger.getLogger(Instructions.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    }
    // Builds and shows the frame on the event dispatch thread, as Swing requires.
    EventQueue.invokeLater(new Runnable() {
        public void run() {
            new Instructions().setVisible(true);
        }});
    }

    // Variables declaration         
    private javax.swing.JButton btnStart;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JEditorPane tInstructions;
    
}
