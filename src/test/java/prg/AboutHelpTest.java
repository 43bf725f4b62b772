/*
 * Tests the About dialog and the Help button, using App to start the program and answer its
 * dialogs.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** About, and the help pages of every window with a Help button. */
class AboutHelpTest {

    @BeforeEach
    void start() throws Exception {
        App.start();
    }

    @Test
    void aboutShowsTheProgramAndCloses() throws Exception {
        // Clicked later because the About dialog is modal and a blocking click would not return
        // while it shows.
        App.clickLater(Stimuli.frame, "About");
        assertTrue(App.text(App.window("About PRG")).contains("Version=1.0"));
        App.answer("About PRG", "Close");
    }

    @Test
    void helpPagesStandWhereHelpLooks() throws Exception {
        // The pages are read from a help folder under the working directory, and each must contain
        // an h1 heading.
        for (String page : new String[]{"main.html", "keyboard.html", "calibrate.html", "results.html", "cumulative-results.html"}) {
            File file = new File(new File(System.getProperty("user.dir"), "help"), page);
            assertTrue(Files.readString(file.toPath()).contains("<h1>"), page);
        }
        // Where the desktop can browse, the rest is skipped, so the error dialog is checked only
        // on systems without a browse action.
        assumeFalse(Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        App.clickLater(Stimuli.frame, "Help");
        assertTrue(App.text(App.window("Error")).contains("You cannot view Help files within this application."));
        App.answer("Error", "OK");
    }
}
