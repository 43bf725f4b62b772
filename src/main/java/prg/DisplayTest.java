package prg;

import java.awt.DisplayMode;

import javax.swing.JOptionPane;

/**
 * This class tests the selected Display Mode of the selected display device
 * in Full Screen mode.
 *
 */
public class DisplayTest {

    //Dialog properties
    static final String TXT
            = "Now we will start the diagnostics of the selected Display " + "device and the selected Resolution."
            + System.lineSeparator()
            + "The blank screen should automatically close after the test is completed."
            + System.lineSeparator()
            + "If the blank screen does not close by itself after a while, " + "press the ESC (ESCAPE) key."
            + System.lineSeparator()
            + "If the displayed text is too big or too small, you can later adjust "
            + "the font size in Options."
            + System.lineSeparator() + System.lineSeparator() + "Start testing?";

    /**
     * Set by the caller before main runs, together with testdm; main reads testdm without a null
     * check.
     */
    public static int displayID = 0;
    public static DisplayMode testdm = null;

    //generates a JOptionPane dialog with the given options
    public static int dialog(String message, String[] options) {
        // Returns the index of the chosen option, or -1 (CLOSED_OPTION) if the dialog is closed.
        int selectedValue = JOptionPane.showOptionDialog(null, message,
                "Information", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, options, options[0]);
        return selectedValue;
    }

    //generates simple message
    public static void dialog(String message) {
        JOptionPane.showMessageDialog(null, message);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        //messages
        String report = null;
        // Shows the requested mode; fs.getDisplayMode() below reports the mode actually applied,
        // which can differ.
        String s1 = "This Display Mode is being tested:"
                + System.lineSeparator() //width, height, bit depth, refresh rate
                + "Screen Width= "
                + testdm.getWidth()
                + " Screen Height= "
                + testdm.getHeight()
                + " Bits per pixel= "
                + testdm.getBitDepth()
                + " Refresh Rate (Hz)= "
                + testdm.getRefreshRate()
                + "."
                + System.lineSeparator()
                + System.lineSeparator();

        //generate the YES/NO dialog
        int option = dialog(s1 + TXT, new String[]{"YES", "NO"});

        //if NO was chosen we return to the caller without testing
        if (option == JOptionPane.YES_OPTION) {
            //if <<YES>> was chosen we start testing the Display Mode;            
            //creating FScreen object and trying to set this Display Mode
            FScreen fs = new FScreen(displayID);
            // The finally block restores the screen even if setting the mode or drawing fails,
            // because closeScreen always runs.
            try {
                //set the tested DisplayMode
                fs.setDisplayMode(testdm);
                //we read the set properties from the Display Mode tested                
                DisplayMode dm = fs.getDisplayMode();
                //getting the text and making the image with the text to be displayed
                fs.blankScreen();
                fs.displayText("Display device: " + displayID);
                fs.updateScreen();
                //the text is displayed for 2 seconds
                Thread.sleep(2000);
                fs.blankScreen();
                fs.displayText("Width= " + dm.getWidth() + " Height= "
                        + dm.getHeight() + " Bits= " + dm.getBitDepth() + " Hz= " + dm.getRefreshRate());
                fs.updateScreen();
                //the text is displayed for 2 seconds
                Thread.sleep(2000);
                //report the tested DisplayMode into a String
                report = fs.reportDisplayMode();
            } catch (InterruptedException e) {
                //ignore
            } finally {
                //close the screen
                fs.closeScreen();
            }
        }//if option
        // report stays null if the user declined or the sleeps were interrupted, and then no
        // summary is shown.
        if (report != null) {
            dialog("Tested done for Display Mode: " + System.lineSeparator() + report);
        }
    }//main
}
