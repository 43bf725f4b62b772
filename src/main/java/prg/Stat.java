package prg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Descriptive statistics of whole-number samples (reaction times, points, calibration lags).
 * A statistic that is not defined for the sample is NaN.
 */
public class Stat {

    public static double m(int[] data) {
        double sum = 0;
        for (int x : data) {
            sum += x;
        }
        return data.length == 0 ? Double.NaN : sum / data.length;
    }

    /** Sample standard deviation (n - 1); NaN under two values. */
    public static double sd(int[] data, double mean) {
        if (data.length < 2) {
            return Double.NaN;
        }
        return Math.sqrt(centralSum(data, mean, 2) / (data.length - 1));
    }

    public static double median(int[] data) {
        return percentile(data, 50);
    }

    /** The most frequent values, ascending; empty when no value repeats. */
    public static ArrayList<Integer> mode(int[] data) {
        Map<Integer, Integer> counts = counts(data);
        int most = counts.values().stream().max(Integer::compare).orElse(0);
        ArrayList<Integer> result = new ArrayList<>();
        if (most > 1) {
            counts.forEach((value, count) -> {
                if (count == most) {
                    result.add(value);
                }
            });
        }
        return result;
    }

    /** Percentile p (1..100) by linear interpolation between the closest ranks of a sorted copy. */
    public static double percentile(int[] data, double p) {
        if (data.length == 0) {
            return Double.NaN;
        }
        int[] sorted = data.clone();
        Arrays.sort(sorted);
        double rank = (sorted.length - 1) * p / 100d;
        int low = (int) Math.floor(rank);
        int high = (int) Math.ceil(rank);
        return sorted[low] + (rank - low) * (sorted[high] - sorted[low]);
    }

    public static int min(int[] data) {
        return Arrays.stream(data).min().getAsInt();
    }

    public static int max(int[] data) {
        return Arrays.stream(data).max().getAsInt();
    }

    /** Sample skewness (adjusted Fisher-Pearson); NaN under three values or with no spread. */
    public static double skewness(int[] data) {
        int n = data.length;
        double mean = m(data);
        double s = sd(data, mean);
        if (n < 3 || s == 0) {
            return Double.NaN;
        }
        return n / ((n - 1d) * (n - 2d)) * centralSum(data, mean, 3) / Math.pow(s, 3);
    }

    /** Sample excess kurtosis; NaN under four values or with no spread. */
    public static double kurtosis(int[] data) {
        int n = data.length;
        double mean = m(data);
        double s = sd(data, mean);
        if (n < 4 || s == 0) {
            return Double.NaN;
        }
        double k = n * (n + 1d) / ((n - 1d) * (n - 2d) * (n - 3d)) * centralSum(data, mean, 4) / Math.pow(s, 4);
        return k - 3 * (n - 1d) * (n - 1d) / ((n - 2d) * (n - 3d));
    }

    /**
     * Value and count of each distinct value.
     *
     * @param byValue order by value (otherwise the values' own order is kept)
     * @param byCount order by count; with byValue too, count is the first key
     * @param ascending ascending order, otherwise descending
     */
    public static List<Map.Entry<Integer, Integer>> frequencies(int[] data, boolean byValue, boolean byCount, boolean ascending) {
        List<Map.Entry<Integer, Integer>> result = new ArrayList<>(counts(data).entrySet());
        Comparator<Map.Entry<Integer, Integer>> order = (a, b) -> 0;
        if (byCount) {
            order = Map.Entry.comparingByValue();
        }
        if (byValue) {
            order = order.thenComparing(Map.Entry.comparingByKey());
        }
        result.sort(ascending ? order : order.reversed());
        return result;
    }

    private static Map<Integer, Integer> counts(int[] data) {
        Map<Integer, Integer> counts = new TreeMap<>();
        for (int x : data) {
            counts.merge(x, 1, Integer::sum);
        }
        return counts;
    }

    private static double centralSum(int[] data, double mean, int power) {
        double sum = 0;
        for (int x : data) {
            sum += Math.pow(x - mean, power);
        }
        return sum;
    }
}
