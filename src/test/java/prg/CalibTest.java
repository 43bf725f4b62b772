/*
 * Drives the calibration dialog from the main frame's toolbar and checks what it leaves in
 * Common.calib and Common.iLag: a finished run stores one value per sample and a lag of zero or
 * more, closing early stores nothing, and the report derives the lag from the stored values.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import javax.swing.JComboBox;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Calibration from the toolbar. */
class CalibTest {

    @BeforeEach
    void start() throws Exception {
        App.start();
        // Null and -1 mark the uncalibrated state, so each test can tell whether calibration wrote
        // anything.
        Common.calib = null;
        Common.iLag = -1;
    }

    private void calibrate(int sample) throws Exception {
        App.clickLater(Stimuli.frame, "Calibration");
        Window dialog = App.window("Keyboard and OS delay calibration.");
        App.onEdt(() -> App.find(dialog, JComboBox.class, c -> true).setSelectedItem(String.valueOf(sample)));
        App.answer("Keyboard and OS delay calibration.", "Calibration");
    }

    @Test
    void calibrationMeasuresTheInputLagAndReportsIt() throws Exception {
        calibrate(200);
        Window report = App.window("Input lag");
        assertEquals(200, Common.calib.length);
        assertTrue(Common.iLag >= 0);
        assertTrue(App.text(report).contains("Sample size = 200"));
        App.answer("Input lag", "OK");
    }

    @Test
    void closingTheCalibrationEarlyChangesNothing() throws Exception {
        calibrate(1000);
        Window w = App.window("Calibration");
        App.onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        // Gives any work still running after the close time to write before the checks.
        Thread.sleep(500);
        assertNull(Common.calib);
        assertEquals(-1, Common.iLag);
    }

    @Test
    void reportTakesHalfTheValueWithTheSmallestTotalDeviation() {
        // The median 10 deviates by 0+0+0+30 = 30 in total and the mean 17.5 by 3×7.5+22.5 = 45,
        // so the median wins and half of it gives 5.
        Common.calib = new int[]{10, 10, 10, 40};
        assertTrue(Utils.getCalibrationReport().contains("(best match): Median"));
        assertEquals(5, Common.iLag);
    }
}
