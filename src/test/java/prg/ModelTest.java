/*
 * Round-trips the research model through the toolbar: a tree and options set by hand are saved,
 * cleared with New, reset and opened again, while Stimuli.modelSaved is followed through edits and
 * saves. A file that is not a model, or one whose options have the wrong type, is refused with an
 * error. New and Exit ask before unsaved edits are dropped.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import javax.swing.JFrame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Save, Save As, Open and New of the research model, and Exit. */
class ModelTest {

    @BeforeEach
    void start() throws Exception {
        App.start();
        App.openFolder(App.folder);
    }

    @Test
    void savedModelOpensWithItsListAndOptions() throws Exception {
        App.addStimulus(0, App.red, App.beep);
        App.addStimulus(3, App.blue);
        App.data(0, 0).setCategory(200);
        App.data(0, 0, 0).setTime(500);
        App.data(0, 0, 1).setTrigger(true);
        // Values away from the defaults, so reading them back proves they came from the file.
        Options.order = 2;
        Options.selKeys[3] = "Q";
        File file = new File(App.folder, "model.json");
        Files.deleteIfExists(file.toPath());
        App.clickLater(Stimuli.frame, "Save As");
        App.choose("Save the research model to a file", file);
        assertTrue(Stimuli.modelSaved);
        assertTrue(Stimuli.frame.getTitle().endsWith("model.json"));
        assertTrue(Files.readString(file.toPath()).startsWith("{\"header\":{\"name\":\"PRG\""));

        App.click(Stimuli.frame, "New");
        assertEquals(0, App.node(0).getChildCount());
        // Resets the options, so the values checked after Open must come from the file.
        Options.initOptions();
        App.clickLater(Stimuli.frame, "Open");
        App.choose("Open the file with the saved research model", file);
        assertEquals(1, App.node(3).getChildCount());
        assertEquals(200, App.data(0, 0).getCategory());
        assertEquals(500, App.data(0, 0, 0).getTime());
        assertTrue(App.data(0, 0, 1).getTrigger());
        assertEquals(2, Options.order);
        // The key is kept under its name "Q" and comes back as its key code.
        assertEquals(java.awt.event.KeyEvent.VK_Q, Common.keys[3]);
        assertTrue(Stimuli.modelSaved);

        // Any edit after Open clears the saved flag; Save then writes to the opened file with no
        // chooser.
        App.addStimulus(5, App.blue);
        assertFalse(Stimuli.modelSaved);
        App.click(Stimuli.frame, "Save");
        assertTrue(Stimuli.modelSaved);
        assertTrue(Files.readString(file.toPath()).contains("blue.png"));
    }

    @Test
    void openRefusesAFileThatIsNotAModelOrHasBrokenOptions() throws Exception {
        App.clickLater(Stimuli.frame, "Open");
        App.choose("Open the file with the saved research model", App.notes);
        App.answer("Error", "OK");
        File broken = new File(App.folder, "broken.json");
        Files.writeString(broken.toPath(), "{\"header\":{\"name\":\"PRG\",\"type\":\"model\",\"version\":1.0},"
                + "\"options\":{\"order\":\"shuffle\"},\"tree\":\"\"}");
        App.clickLater(Stimuli.frame, "Open");
        App.choose("Open the file with the saved research model", broken);
        App.answer("Error", "OK");
        // The non-numeric order in the refused file does not reach Options.order.
        assertEquals(0, Options.order);
    }

    @Test
    void newAndExitWarnOfUnsavedWork() throws Exception {
        App.addStimulus(0, App.red);
        App.clickLater(Stimuli.frame, "New");
        App.answer("Warning: Data not saved", "No");
        assertEquals(1, App.node(0).getChildCount());

        // Queued with invokeLater because exitApp raises a modal prompt, which App.answer then
        // closes from the test thread.
        javax.swing.SwingUtilities.invokeLater(() -> Stimuli.exitApp(null));
        App.answer("PRG. Exit the application", "Cancel and return");
        assertEquals(JFrame.DO_NOTHING_ON_CLOSE, Stimuli.frame.getDefaultCloseOperation());

        App.clickLater(Stimuli.frame, "New");
        App.answer("Warning: Data not saved", "Yes");
        assertEquals(0, App.node(0).getChildCount());
        // With nothing unsaved after New, exitApp asks nothing and switches the frame to
        // EXIT_ON_CLOSE, so it can run directly on the event thread.
        App.onEdt(() -> Stimuli.exitApp(null));
        assertEquals(JFrame.EXIT_ON_CLOSE, Stimuli.frame.getDefaultCloseOperation());
        // Restores the close operation so a later close of the shared frame does not end the test
        // JVM.
        Stimuli.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }
}
