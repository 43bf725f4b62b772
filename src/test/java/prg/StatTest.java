/*
 * Checks Stat on small data sets whose results can be worked by hand. It covers sample spread and
 * shape, which give NaN below their minimum sizes, interpolated percentiles that leave the input
 * unsorted, and ascending mode and frequency lists.
 */
package prg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The rules of the statistics that Results, Cumulative and the calibration report rest on. */
class StatTest {

    @Test
    void spreadAndShapeAreSampleStatisticsAndNaNWhereUndefined() {
        // The mean is 5 and the squared deviations sum to 32, so the sample (n-1) variance is 32/7
        // = 4.571, whose root is 2.138.
        assertEquals(2.138089935, Stat.sd(new int[]{2, 4, 4, 4, 5, 5, 7, 9}, 5), 1e-9);
        int[] data = {1, 2, 3, 4, 10};
        // The deviations -3, -2, -1, 0 and 6 give an adjusted skewness of 1.697 and an excess
        // kurtosis of 11.152 - 8 = 3.152.
        assertEquals(1.697056275, Stat.skewness(data), 1e-9);
        assertEquals(3.152, Stat.kurtosis(data), 1e-9);
        assertTrue(Double.isNaN(Stat.sd(new int[]{5}, 5)));
        assertTrue(Double.isNaN(Stat.skewness(new int[]{1, 2})));
        assertTrue(Double.isNaN(Stat.kurtosis(new int[]{1, 2, 3})));
        assertTrue(Double.isNaN(Stat.skewness(new int[]{4, 4, 4, 4})));
    }

    @Test
    void positionStatisticsSortACopyAndInterpolate() {
        int[] data = {500, 300, 450, 350};
        assertEquals(400.0, Stat.median(data));
        // Sorted, the data is 300, 350, 450, 500, so rank 0.25 × 3 = 0.75 lies between 300 and 350
        // and gives 337.5; data[0] still being 500 shows the sort used a copy.
        assertEquals(337.5, Stat.percentile(data, 25));
        assertEquals(500.0, Stat.percentile(data, 100));
        assertEquals(300, Stat.min(data));
        assertEquals(500, Stat.max(data));
        assertEquals(500, data[0]);
    }

    @Test
    void modeAndFrequenciesListValuesAscending() {
        assertEquals(List.of(1, 3), Stat.mode(new int[]{3, 1, 3, 1, 2}));
        assertTrue(Stat.mode(new int[]{3, 1, 2}).isEmpty());
        assertEquals(List.of(Map.entry(1, 1), Map.entry(3, 1), Map.entry(5, 2)),
                Stat.frequencies(new int[]{5, 3, 5, 1}, true, false, true));
    }
}
