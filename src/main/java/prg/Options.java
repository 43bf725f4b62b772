package prg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the research. They are edited in Settings (the keys in Keys) and saved as
 * "options" in the model file.
 */
public class Options {

    /** Key names (as in Common.map) of the ten reactions. */
    public static Object[] selKeys;
    /** Image display times are fitted to whole frames (Utils.getACTime). */
    public static boolean aCorrect;
    /** Show the instructions before the research runs. */
    public static boolean useIns;
    /** HTML file with the instructions. */
    public static String path;
    /** Instructions shown when there is no instructions file. */
    public static String defIns;
    /** 0 as listed, 1 shuffle all stimuli, 2 shuffle the stimuli within each reaction. */
    public static int order;
    /** 1 = subtract one frame (the display delay) from the reaction times. */
    public static int subDD;
    /** Defaults of a new stimulus. */
    public static int category = 1;
    public static int delay = 1000;
    public static int repeat = 1;
    /** Session fields copied into every cumulative row. */
    public static String string1;
    public static String string2;
    public static int int1;
    public static int int2;
    /** Font size of the text shown on the research screen. */
    public static int fontSize;

    public static void initOptions() {
        selKeys = new Object[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
        aCorrect = true;
        useIns = true;
        path = "";
        defIns = "Look at the screen and listen."
                + " As soon as a stimulus appears, press the key of its reaction as fast as you can."
                + " Press the Start button when you are ready.";
        order = 0;
        subDD = 0;
        category = 1;
        delay = 1000;
        repeat = 1;
        string1 = "";
        string2 = "";
        int1 = 0;
        int2 = 0;
        fontSize = 36;
    }

    public static Map<String, Object> exportOptions() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("selKeys", Arrays.asList(selKeys));
        map.put("aCorrect", aCorrect);
        map.put("useIns", useIns);
        map.put("path", path);
        map.put("defIns", defIns);
        map.put("order", order);
        map.put("subDD", subDD);
        map.put("category", category);
        map.put("delay", delay);
        map.put("repeat", repeat);
        map.put("string1", string1);
        map.put("string2", string2);
        map.put("int1", int1);
        map.put("int2", int2);
        map.put("fontSize", fontSize);
        return map;
    }

    /**
     * Reads the options saved by exportOptions.
     *
     * @return false, changing nothing, when a key is missing or of another type
     */
    public static boolean importOptions(Map.Entry<?, ?> entry) {
        if (!(entry.getValue() instanceof Map)) {
            return false;
        }
        Map<?, ?> map = (Map<?, ?>) entry.getValue();
        Map<String, Object> current = exportOptions();
        for (Map.Entry<String, Object> option : current.entrySet()) {
            Object value = map.get(option.getKey());
            if (value == null || !option.getValue().getClass().isInstance(value)
                    && !(option.getValue() instanceof List && value instanceof List)) {
                return false;
            }
        }
        List<?> keys = (List<?>) map.get("selKeys");
        if (keys.size() != selKeys.length) {
            return false;
        }
        aCorrect = (Boolean) map.get("aCorrect");
        useIns = (Boolean) map.get("useIns");
        path = (String) map.get("path");
        defIns = (String) map.get("defIns");
        order = (Integer) map.get("order");
        subDD = (Integer) map.get("subDD");
        category = (Integer) map.get("category");
        delay = (Integer) map.get("delay");
        repeat = (Integer) map.get("repeat");
        string1 = (String) map.get("string1");
        string2 = (String) map.get("string2");
        int1 = (Integer) map.get("int1");
        int2 = (Integer) map.get("int2");
        fontSize = (Integer) map.get("fontSize");
        Common.setSelected(new Object[][]{keys.toArray()});
        return true;
    }
}
